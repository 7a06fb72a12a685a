/*
 * Shows a photo in a zoomable ImageView and slims a region of it by warping a 21×21-vertex mesh
 * that is drawn with drawBitmapMesh. The user drags, rotates and scales a marker bitmap
 * (ManualImg) over the photo. The marker's center and half width, converted to bitmap pixels, give
 * two points and a radius. Waist uses them to push nearby vertices horizontally toward the center,
 * repeating the push once per strength step picked through setProgress, and caches one mesh per
 * step. setData has to run once before anything else, because it builds the preview bitmap, the
 * mesh, the marker and the minimap in an order where each step reads fields set by the one before.
 * saveBitmap repeats the same warp at the full size of AppConfig.resultBitmap and draws it into
 * that bitmap.
 */
package com.cysavan.android.gpulumera.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.common.DensityHelper;
import com.cysavan.android.gpulumera.edit.beauty.MinimapView;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.elvaren.base.helper.MemoryUtil;
import com.elvaren.base.helper.log.Logger;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class WaistView extends ImageView {
	/**
	 * Supplies the zoom/pan display matrix used in onDraw, and the scale that divides marker
	 * positions from view pixels into bitmap pixels.
	 */
	private PhotoViewAttacher		mAttacher;
	private Activity				mActivity;
	/**
	 * Preview copy scaled to mResizeSize, with an odd width rounded up to even; the mesh is sized
	 * from it and it is the source for drawBitmapMesh.
	 */
	private Bitmap					mBitmap;
	/**
	 * Bitmap as passed to setData; reset rebuilds mBitmap from it, and no code in this class
	 * recycles it.
	 */
	private Bitmap					mBitmapOriginal;
	private Paint					mPaint;
	private Paint					mBeautyBitPaint;
	private Point					mLayoutPoint;
	/**
	 * Top-left at which the bitmap would sit centered in the layout; onDraw only checks it for
	 * null.
	 */
	private PointF					mCenterPoint;

	// 매뉴얼 영역
	private ManualImg				mImg;
	/**
	 * While true, the touch listener returns false without handling the event.
	 */
	private boolean					mIsHiding;
	private RectF					mViewRect;
	/**
	 * True from a down press on the resize handle until the up; move events then rotate and scale
	 * the marker instead of dragging it.
	 */
	private boolean					mInController;
	/**
	 * Set once a move goes more than 5 px from the last point (or through setAreaMoved); it feeds
	 * the onDraw test that decides whether the marker is drawn.
	 */
	private boolean					mIsAreaMoved;
	/**
	 * Minimap shown while the marker is dragged, centered on the marker.
	 */
	private MinimapView				mCrop;
	private boolean					mIsTouchDown;
	/**
	 * Set by setProgress and setBalance; the next touch down then drops all cached meshes and
	 * calls onEditReset, and the up clears it.
	 */
	private boolean					mIsModified;
	/**
	 * True between a down and the following up, which keeps the marker visible in onDraw even
	 * after a warp.
	 */
	private boolean					mIsAreaMoving;

	// box 리사이징 관련
	private Waist					mWaist;
	/**
	 * Both balances stay at 1.0 or more; setBalance raises at most one of them above 1.
	 */
	private float					mLeftBalance;
	private float					mRightBalance;
	private int[]					mResizeSize;
	/**
	 * Number of strength steps; the Waist history holds mArraySize + 1 entries, so valid step
	 * indexes run from 0 to mArraySize.
	 */
	private int						mArraySize;
	/**
	 * Last step passed to setProgress; saveBitmap reapplies this same step at full size.
	 */
	private int						mIndex;
	/**
	 * Pan/zoom mode: touches go straight to mAttacher and the marker is not drawn.
	 */
	private boolean					mIsMoving;
	/**
	 * True only inside saveBitmap, while onDraw renders into the result bitmap in bitmap pixels.
	 */
	private boolean					mIsSaving;
	private int						mMeshWidth;
	private int						mMeshHeight;
	private boolean					mIsProcessing;
	private boolean					mIsShowOriginal;

	/**
	 * Last touch position; rotation() reads it as the previous angle, so it must be updated after
	 * each handled move.
	 */
	private float					mLastPointX;
	private float					mLastPointY;

	private BeautyCallback			mCallback;

	private int						mDisplayWidth;
	private int						mDisplayHeight;
	/**
	 * 5 dp added to the right and bottom of the resize handle's hit rectangle.
	 */
	private int						mRegionPadding;

	/**
	 * Measured by setLayoutSize; mViewRect is built from these.
	 */
	private int						mWidth;
	private int						mHeight;

	/**
	 * Bounds for the marker's cumulative scale, checked both at load and while dragging the
	 * handle.
	 */
	public float					MAX_SCALE_SIZE	= 3f;
	public float					MIN_SCALE_SIZE	= 0.7f;

	public static class Waist {
		/**
		 * Parameters of one warp step; addDataHistory is the only code that stores them.
		 */
		private class SmudgeData {
			private int		mIndex;
			private PointF	mLeft;
			private PointF	mRight;
			private float	mSize;
			private float	mScale;

			public SmudgeData(int index, PointF left, PointF right, float size, float scale) {
				mIndex = index;
				mLeft = left;
				mRight = right;
				mSize = size;
				mScale = scale;
			}

			public int getIndex() {
				return mIndex;
			}

			public PointF getLeft() {
				return mLeft;
			}

			public PointF getRight() {
				return mRight;
			}

			public float getSize() {
				return mSize;
			}

			public float getScale() {
				return mScale;
			}
		}

		/**
		 * 20×20 mesh cells give 21×21 = 441 vertices, so each mesh array holds 882 floats, with x
		 * at even indexes and y at odd ones, row by row.
		 */
		private final int				MESH_WIDTH	= 20;
		private final int				MESH_HEIGHT	= 20;
		private final int				COUNT		= (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);

		/**
		 * Input of the next smudge pass; between calls it points at mMatrixOriginal, which
		 * smudgeWaist only reads, so the original grid is never changed after initVetex.
		 */
		private float[]				mMatrixBeforeMove;
		private float[]				mMatrixOriginal;
		private float[]				mMatrixAfterMove;
		private int						mCurrentIndex;
		private int						mArraySize;
		/**
		 * Entry k is the mesh after k left/right pass pairs, or null until processResizing
		 * computes it; entry 0 is the unwarped grid.
		 */
		private ArrayList<float[]>		mHistory;
		private int						mMaxWidth;
		private int						mMaxHeight;
		private Context					mContext;
		private ArrayList<SmudgeData>	mDataHistory;

		public Waist(Context context) {
			mContext = context;
			mDataHistory = new ArrayList<>();
		}

		public void destory() {
			mMatrixAfterMove = null;
			mMatrixBeforeMove = null;
			mMatrixOriginal = null;
			for (float[] array : mHistory) {
			}
			mHistory = null;

			for (SmudgeData data : mDataHistory) {
			}
			mDataHistory = null;
		}

		/**
		 * Builds the unwarped grid in pixels of the given bitmap. The coordinates use int
		 * division, so they are whole numbers: for width 1002, column 1 gets 1002*1/20 = 50, and
		 * column 20 gets exactly 1002. That exactness is what lets smudgeWaist recognise border
		 * vertices with ==.
		 */
		public void initVetex(Bitmap bitmap, int size) {
			mMaxWidth = bitmap.getWidth();
			mMaxHeight = bitmap.getHeight();
			mArraySize = size;

			mMatrixBeforeMove = new float[2 * COUNT];
			mMatrixOriginal = new float[2 * COUNT];

			mHistory = new ArrayList<float[]>();

			int index = 0;
			for (int y = 0; y <= MESH_HEIGHT; y++) {
				float fy = mMaxHeight * y / MESH_HEIGHT;
				for (int x = 0; x <= MESH_WIDTH; x++) {
					float fx = mMaxWidth * x / MESH_WIDTH;
					setXY(mMatrixBeforeMove, index, fx, fy);
					setXY(mMatrixOriginal, index, fx, fy);
					index++;
				}
			}

			resetHistory();
		}

		private void setXY(float[] array, int index, float x, float y) {
			array[index * 2 + 0] = x;
			array[index * 2 + 1] = y;
		}

		// 히스토리 기록용
		private void resetHistory() {
			if (mHistory != null) {
				mHistory.clear();
				float[] points = new float[2 * COUNT];
				System.arraycopy(mMatrixOriginal, 0, points, 0, points.length);
				mHistory.add(points);

				for (int i = 1; i <= mArraySize; i++) {
					mHistory.add(i, null);
				}
			}
		}

		private void processResizing(Bitmap bitmap, int index, PointF left, PointF right, float size, float scale,
				float bitScale, float leftBalance, float rightBalance) {
			// Recorded even when the step is already cached, so onDraw shows that step's mesh.
			mCurrentIndex = index;

			// A cached step is reused as it is, so changing the marker or balance has no effect
			// until reset() empties the history.
			if (mHistory.get(mCurrentIndex) == null) {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// size is in view pixels at zoom scale; dividing by scale gives bitmap pixels of
				// the preview, and bitScale carries points and radius to the target bitmap (1 for
				// the preview, result width / preview width when saving).
				float newSize = size / scale * bitScale;
				float leftX = left.x * bitScale;
				float leftY = left.y * bitScale;
				float rightX = right.x * bitScale;
				float rightY = right.y * bitScale;

				// Each iteration runs one pass around the left point and one around the right,
				// each feeding its output to the next, so step 3 means six accumulated passes.
				for (int i = 0; i < mCurrentIndex; i++) {
					mMatrixAfterMove = smudgeWaist(mMatrixBeforeMove, COUNT, width, height, newSize, leftX, leftY,
							bitScale, leftBalance, rightBalance, true);
					mMatrixBeforeMove = mMatrixAfterMove;
					mMatrixAfterMove = smudgeWaist(mMatrixBeforeMove, COUNT, width, height, newSize, rightX, rightY,
							bitScale, leftBalance, rightBalance, false);
					mMatrixBeforeMove = mMatrixAfterMove;
				}

				// Restarts the chain from the unwarped grid, so every uncached step is computed
				// from scratch rather than on top of the last one.
				mMatrixBeforeMove = mMatrixOriginal;
				float[] points = new float[2 * COUNT];
				System.arraycopy(mMatrixAfterMove, 0, points, 0, points.length);
				mHistory.set(mCurrentIndex, points);
			}
		}

		// 기준점 주변의 메쉬 정점을 좌우로 밀어 변형한다
		private float[] smudgeWaist(float[] a, int count, int width, int height, float scale, float root_x,
				float root_y, float ratio, float leftBalance, float rightBalance, boolean isLeft) {
			// Returns a new array and never writes into a, which keeps mMatrixOriginal and cached
			// history entries intact.
			float[] result = new float[count * 2];

			for (int i = 0; i < count * 2; i += 2) {
				float inner_x = a[i + 0];
				float inner_y = a[i + 1];

				// Border vertices stay fixed so the bitmap outline does not move; exact float
				// equality works because initVetex produced whole-number edges.
				if (inner_x == 0 || inner_y == 0 || inner_x == width || inner_y == height) {
					// 꼭지점영역은 손대면 안됨
					result[i + 0] = inner_x;
					result[i + 1] = inner_y;
					continue;
				}

				float x_diff = Math.abs(root_x - inner_x);
				float y_diff = Math.abs(root_y - inner_y);

				float length = (float) Math.sqrt(x_diff * x_diff + y_diff * y_diff);
				// Falloff from 1 at the root to 0 at the radius: a vertex halfway out gets 0.5,
				// and vertices at or beyond the radius are left alone below.
				float newscale = (scale - length) / scale;
				// A ripple added to the falloff: at newscale 0.75 it is +0.15 (total 0.9), at 0.25
				// it is -0.15 (total 0.1), and at 0.5 or 1 it is 0.
				float deformation = (float) -Math.sin((newscale) * (2 * Math.PI)) * 0.15f;

				// 최대 스케일 위치까지만 처리한다.
				if (length < scale) {
					// Left pass moves x toward smaller values, scaled by mRightBalance; with ratio
					// 1 and balance 1 a vertex at the root moves dpToPx(0.05) per pass. Only x
					// changes.
					if (isLeft) {
						result[i + 0] = inner_x
								- DensityHelper.getInstance(mContext).dpToPx((newscale + deformation) * 0.05f * ratio * rightBalance);
						result[i + 1] = inner_y;
					} else {
						result[i + 0] = inner_x
								+ DensityHelper.getInstance(mContext).dpToPx((newscale + deformation) * 0.05f * ratio * leftBalance);
						result[i + 1] = inner_y;
					}
				} else {
					result[i + 0] = inner_x;
					result[i + 1] = inner_y;
				}
			}

			return result;
		}

		/**
		 * Afterwards every step is uncached, and the next processResizing starts from the unwarped
		 * grid at index 0.
		 */
		public void reset() {
			mHistory.clear();
			float[] points = new float[2 * COUNT];
			System.arraycopy(mMatrixOriginal, 0, points, 0, points.length);
			mHistory.add(points);

			resetHistory();

			mMatrixBeforeMove = mMatrixOriginal;
			mMatrixAfterMove = mMatrixOriginal;
			mCurrentIndex = 0;
		}

		public int getMeshWidth() {
			return MESH_WIDTH;
		}

		public int getMeshHeight() {
			return MESH_HEIGHT;
		}

		/**
		 * Live list, not a copy; onDraw draws entry getCurrentIndex(), or the plain bitmap when
		 * that entry is null.
		 */
		public ArrayList<float[]> getHistory() {
			return mHistory;
		}

		public int getCurrentIndex() {
			return mCurrentIndex;
		}

		@SuppressWarnings("unused")
		private ArrayList<SmudgeData> getDataHistory() {
			return mDataHistory;
		}

		@SuppressWarnings("unused")
		private void addDataHistory(int index, PointF left, PointF right, float size, float scale) {
			mDataHistory.add(new SmudgeData(index, left, right, size, scale));
		}
	}

	/**
	 * Draggable marker in view coordinates. mOriginPoints holds the four corners clockwise from
	 * top-left, then the center at indexes 8 and 9. mPoints and mContentRect are refreshed only in
	 * draw(), so hit tests, getLeft/getRight/getSize and getX/getY all use the positions from the
	 * last frame.
	 */
	public class ManualImg implements MinimapView.ManualArea {
		private final float		SCREEN_MARGIN		= 10.0f;
		/**
		 * Both paddings are converted from dp to whole pixels once, when the marker is created.
		 */
		private final int		BUTTON_PADDING		= (int) DensityHelper.getInstance(getContext()).dpToPx(10.0f);
		private final int		MARGIN_SELECT_AREA	= (int) DensityHelper.getInstance(getContext()).dpToPx(25.0f);
		private float			mMinX;
		private float			mMinY;

		// 표시되는 요소들
		private Bitmap			mControllerBitmap;
		private float			mControllerWidth;
		private float			mControllerHeight;

		private Bitmap			mAreaBitmap;
		private float			mWidth;
		private float			mHeight;

		private Matrix			mAreaMatrix;
		private float[]			mPoints;
		private float[]			mOriginPoints;

		private float[]			mLastPoints;

		/**
		 * Cumulative marker scale; setController multiplies it and rejects values outside
		 * MIN_SCALE_SIZE..MAX_SCALE_SIZE.
		 */
		private float			mScaleSize			= 1.0f;

		private RectF			mContentRect;
		private RectF			mOriginContentRect;

		private Paint			mBorderPaint;
		private Paint			mPaint;

		private PointF			mLeft;
		private PointF			mRight;

		private ManualImg() {
			mBorderPaint = new Paint();
			mBorderPaint.setAntiAlias(true);
			mBorderPaint.setColor(Color.WHITE);
			mBorderPaint.setStrokeWidth(4);
			mBorderPaint.setStyle(Paint.Style.STROKE);

			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setFilterBitmap(true);

			mLeft = new PointF();
			mRight = new PointF();
		}

		/**
		 * Arrays and matrix are allocated before setInitScale and setPos, which use them. With a
		 * freshly allocated mPoints the center is (0,0), so the scale is about the origin. The
		 * translation then puts the center on the start point: a 200 px wide area at 1.3 gives
		 * halfWidth 130, so a start x of 540 puts the left edge at 410.
		 */
		public void load() {
			if (mAreaBitmap == null) {
				mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_waist_manual);
			}
			mWidth = mAreaBitmap.getWidth();
			mHeight = mAreaBitmap.getHeight();

			if (mControllerBitmap == null) {
				mControllerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_noselift_manual_move);
			}
			mControllerWidth = mControllerBitmap.getWidth();
			mControllerHeight = mControllerBitmap.getHeight();

			// Horizontal screen center, and the vertical center of the space above the bottom
			// menu.
			float startBoxX = AppConfig.screenSize.x / 2;
			float startBoxY = (AppConfig.screenSize.y - AppConfig.bottomMenuHeight) / 2;

			mScaleSize = 1.3f;

			float width = mWidth;
			float height = mHeight;

			if (mOriginPoints == null) {
				mOriginPoints = new float[] {
						0, 0, width, 0, width, height, 0, height, width / 2, height / 2
				};
			}

			if (mOriginContentRect == null) {
				mOriginContentRect = new RectF(0, 0, width, height);
			}

			if (mPoints == null) {
				mPoints = new float[10];
			}

			if (mLastPoints == null) {
				mLastPoints = new float[10];
			}

			if (mContentRect == null) {
				mContentRect = new RectF();
			}

			if (mAreaMatrix == null) {
				mAreaMatrix = new Matrix();
			}

			setInitScale(mScaleSize);
			setPos(startBoxX, startBoxY, mScaleSize, mScaleSize);
		}

		/**
		 * Recycles both marker bitmaps and drops the arrays, so the next load() rebuilds the
		 * marker at its start position and scale.
		 */
		private void unload() {
			if (mAreaBitmap != null && !mAreaBitmap.isRecycled()) {
				mAreaBitmap.recycle();
				mAreaBitmap = null;
			}

			if (mControllerBitmap != null && !mControllerBitmap.isRecycled()) {
				mControllerBitmap.recycle();
				mControllerBitmap = null;
			}

			mAreaMatrix = null;
			mOriginPoints = null;
			mOriginContentRect = null;
			mPoints = null;
			mLastPoints = null;
			mContentRect = null;
		}

		/**
		 * Refuses the position only when the whole box would lie more than SCREEN_MARGIN off the
		 * display, using the display size from initDisplay.
		 */
		private boolean setPos(float x, float y, float scaleW, float scaleH) {
			boolean result;

			float halfWidth = mWidth / 2 * scaleW;
			float halfHeight = mHeight / 2 * scaleH;
			float startPosX = x - halfWidth;
			float startPosY = y - halfHeight;

			if (startPosX > mDisplayWidth - SCREEN_MARGIN || halfWidth + x < SCREEN_MARGIN
					|| startPosY > mDisplayHeight - SCREEN_MARGIN || halfHeight + y < SCREEN_MARGIN) {
				result = false;
			} else {
				mMinX = startPosX;
				mMinY = startPosY;

				mAreaMatrix.postTranslate(mMinX, mMinY);

				mAreaMatrix.mapPoints(mPoints);

				result = true;
			}

			return result;
		}

		private void setInitScale(float scale) {
			if (scale >= MIN_SCALE_SIZE && scale <= MAX_SCALE_SIZE) {
				mAreaMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);

				this.mScaleSize = scale;
			}
		}

		/**
		 * Rotation is applied on every call. Scaling follows the ratio of the touch distance to
		 * the handle distance from the center: a handle 200 px from the center dragged to 220 px
		 * gives scale 1.1, turning mScaleSize 1.3 into 1.43.
		 */
		private void setController(MotionEvent event) {
			float rotation = rotation(event);

			mAreaMatrix.postRotate(rotation, mPoints[8], mPoints[9]);

			// Handle distance is measured to the bottom-right corner pushed out by
			// MARGIN_SELECT_AREA, where drawRect places the handle.
			float originLength = caculateLength(mPoints[4] + MARGIN_SELECT_AREA, mPoints[5] + MARGIN_SELECT_AREA);
			float currentLength = caculateLength(event.getX(), event.getY());
			// Absolute difference of the two lengths, so any change in distance, growing or
			// shrinking, passes the > 0 test.
			float diff = (float) Math.sqrt((originLength - currentLength) * (originLength - currentLength));

			if (diff > 0) {
				float scale = currentLength / originLength;
				float finalScale = mScaleSize * scale;

				if (finalScale >= MIN_SCALE_SIZE && finalScale <= MAX_SCALE_SIZE) {
					float[] result = new float[10];
					// A trial matrix is scaled first, and the real one only if the trial's
					// top-left and bottom-right corners stay a margin inside the view.
					Matrix matrix = new Matrix(mAreaMatrix);
					matrix.postScale(scale, scale, mPoints[8], mPoints[9]);
					matrix.mapPoints(result, mOriginPoints);

					if (result[0] - MARGIN_SELECT_AREA < 0 || result[1] - MARGIN_SELECT_AREA < 0
							|| result[4] + MARGIN_SELECT_AREA > getWidth() ||
							result[5] + MARGIN_SELECT_AREA > getHeight()) {
						// out
					} else {
						mAreaMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
						mScaleSize = finalScale;
					}
				}
			}
		}

		/**
		 * Angle change around the marker center since the last touch, divided by 5 to damp
		 * rotation: a 50° sweep rotates the marker 10°.
		 */
		private float rotation(MotionEvent event) {
			float degrees = calculateDegree(mLastPointX, mLastPointY);
			float currentDegrees = calculateDegree(event.getX(), event.getY());

			return (currentDegrees - degrees) / 5f;
		}

		private float calculateDegree(float x, float y) {
			double deltaX = x - mPoints[8];
			double deltaY = y - mPoints[9];
			double radians = Math.atan2(deltaY, deltaX);

			return (float) Math.toDegrees(radians);
		}

		/**
		 * Applies the proposed move to a copy of the matrix and reports whether the top-left or
		 * bottom-right corner would come within MARGIN_SELECT_AREA of the view edge.
		 */
		private boolean isAreaOutOfRange(float x, float y) {
			boolean result;

			float[] position = new float[10];
			Matrix matrix = new Matrix(mAreaMatrix);
			matrix.postTranslate(x, y);
			matrix.mapPoints(position, mOriginPoints);

			if (position[0] - MARGIN_SELECT_AREA < 0 || position[1] - MARGIN_SELECT_AREA < 0
					|| position[4] + MARGIN_SELECT_AREA > getWidth() ||
					position[5] + MARGIN_SELECT_AREA > getHeight()) {
				result = true;
			} else {
				result = false;
			}

			return result;
		}

		private void setMove(float x, float y) {
			mAreaMatrix.postTranslate(x, y);
		}

		/**
		 * The handle sits at the bottom-right of mContentRect as drawRect left it expanded; the
		 * hit rectangle is the handle size plus BUTTON_PADDING on each side and mRegionPadding
		 * more to the right and bottom.
		 */
		private boolean isInController(float touchX, float touchY) {
			boolean result;

			if (mContentRect == null) {
				result = false;
			} else {
				float controllerX = mContentRect.right;
				float controllerY = mContentRect.bottom;
				RectF buttonRect = new RectF(controllerX - mControllerWidth / 2 - BUTTON_PADDING, controllerY
						- mControllerHeight / 2 - BUTTON_PADDING, controllerX + mControllerWidth / 2
						+ BUTTON_PADDING + mRegionPadding, controllerY + mControllerHeight / 2
						+ BUTTON_PADDING + mRegionPadding);

				if (buttonRect.contains(touchX, touchY)) {
					result = true;
				} else {
					result = false;
				}
			}

			return result;
		}

		private float caculateLength(float x, float y) {
			float aside = x - mPoints[8];
			float bside = y - mPoints[9];

			return (float) Math.sqrt(aside * aside + bside * bside);
		}

		/**
		 * Besides drawing, this is where mPoints and mContentRect are re-mapped from the originals
		 * each frame.
		 */
		public void draw(Canvas canvas) {
			if (mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null || mPaint == null)
				return;

			canvas.save();

			mAreaMatrix.mapPoints(mPoints, mOriginPoints);
			mAreaMatrix.mapRect(mContentRect, mOriginContentRect);

			canvas.drawBitmap(mAreaBitmap, mAreaMatrix, mPaint);

			canvas.restore();
		}

		/**
		 * Grows mContentRect in place; this does not accumulate only because draw() re-maps it
		 * earlier in the same frame.
		 */
		public void drawRect(Canvas canvas) {
			if (mControllerBitmap == null || mControllerBitmap.isRecycled() || mAreaMatrix == null) {
				return;
			}

			mContentRect.left -= MARGIN_SELECT_AREA;
			mContentRect.top -= MARGIN_SELECT_AREA;
			mContentRect.right += MARGIN_SELECT_AREA;
			mContentRect.bottom += MARGIN_SELECT_AREA;

			canvas.drawRect(mContentRect, mBorderPaint);

			canvas.drawBitmap(mControllerBitmap, mContentRect.right - mControllerWidth / 2, mContentRect.bottom
					- mControllerHeight / 2, null);
		}

		/**
		 * Fades the marker and border paints from 255 to 0 over 200 ms, invalidating each frame;
		 * the handle is drawn with a null paint, so it is not faded.
		 */
		public void startAlphaAnimation() {
			ValueAnimator anim = ValueAnimator.ofInt(255, 0);
			anim.setDuration(200);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int alpha = (Integer) animation.getAnimatedValue();
					mPaint.setAlpha(alpha);
					mBorderPaint.setAlpha(alpha);
					invalidate();
				}
			});

			anim.start();
		}

		/**
		 * Returns a shared PointF at the marker center shifted right by half of getSize();
		 * processResizing's first pass pushes vertices around it toward smaller x, so toward the
		 * center.
		 */
		private PointF getLeft() {
			PointF result;

			if (mLeft == null || mPoints == null || mAttacher == null) {
				result = null;
			} else {
				// Subtracting the display rect's top-left and dividing by mAttacher.getScale() turns view
				// coordinates into bitmap coordinates. Each call overwrites and returns the shared
				// mLeft.
				mLeft.set((mPoints[8] + getSize() / 2 - mAttacher.getDisplayRect().left) / mAttacher.getScale(),
						(mPoints[9] - mAttacher.getDisplayRect().top) / mAttacher.getScale());

				result = mLeft;
			}

			return result;
		}

		/**
		 * Mirror of getLeft, shifted left by half of getSize(); its pass pushes toward larger x,
		 * so both passes pull vertices toward the marker center.
		 */
		private PointF getRight() {
			PointF result;

			if (mRight == null || mPoints == null || mAttacher == null) {
				result = null;
			} else {
				mRight.set((mPoints[8] - getSize() / 2 - mAttacher.getDisplayRect().left) / mAttacher.getScale(),
						(mPoints[9] - mAttacher.getDisplayRect().top) / mAttacher.getScale());

				result = mRight;
			}

			return result;
		}

		/**
		 * Marker center in view pixels, truncated, or 0 before any points exist.
		 */
		private int getX() {
			int result;

			if (mPoints == null) {
				result = 0;
			} else {
				result = (int) mPoints[8];
			}

			return result;
		}

		private int getY() {
			int result;

			if (mPoints == null) {
				result = 0;
			} else {
				result = (int) mPoints[9];
			}

			return result;
		}

		/**
		 * Draws with the caller's paint so the minimap's paint, not the marker's fading alpha,
		 * controls the result.
		 */
		public void drawOnMinimap(Canvas canvas, Paint paint) {
			if (mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null || mPaint == null)
				return;

			canvas.save();

			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			canvas.drawBitmap(mAreaBitmap, mAreaMatrix, paint);

			canvas.restore();
		}

		/**
		 * Half the horizontal gap between the mapped bottom-right and bottom-left corners: an
		 * unrotated 200 px area at scale 1.3 gives 260 / 2 = 130, so the two warp points sit 65 px
		 * from the center with a 130 px radius.
		 */
		private float getSize() {
			float result;

			if (mPoints == null) {
				result = 0;
			} else {
				result = (mPoints[4] - mPoints[6]) / 2;
			}

			return result;
		}

		public Bitmap getBitmap() {
			return mAreaBitmap;
		}
	}

	public WaistView(Activity activity, Bitmap bitmap, int[] resizeSize, int arraySize, BeautyCallback callback) {
		super(activity);
		// Set before setData so the Waist and minimap built there receive this activity.
		mActivity = activity;
		mLayoutPoint = new Point(resizeSize[0], resizeSize[1]);
		setData(bitmap, resizeSize, arraySize, callback);
		init();
	}

	/**
	 * XML constructors do not call setData; setActivity must run before setData so mActivity is
	 * not null when Waist and MinimapView are created.
	 */
	public WaistView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLayoutPoint = new Point();
		init();
	}

	public WaistView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mLayoutPoint = new Point();
		init();
	}

	private void init() {
		initBooleanVariables();
		initPaint();
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	// 비트맵, 크기, 히스토리 단계 수, 콜백
	public void setData(Bitmap bitmap, int[] resizeSize, int n, BeautyCallback callback) {
		// Only the first call with a size does anything. Later calls are ignored while mBitmap
		// exists.
		if (mBitmap == null && resizeSize != null) {
			mCallback = callback;
			mResizeSize = resizeSize;

			if (bitmap.getWidth() == resizeSize[0] && bitmap.getHeight() == resizeSize[1]) {
				mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			} else {
				// drawBitmapMesh source width is made even: 1001 becomes 1002, while the height is
				// kept.
				int targetWidth = resizeSize[0] % 2 == 1 ? resizeSize[0] + 1 : resizeSize[0];
				mBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, resizeSize[1], true);
			}

			mBitmapOriginal = bitmap;
			mWaist = new Waist(mActivity);
			// Must come after mBitmap is assigned, because initSize reads its size.
			setSize(resizeSize[0], resizeSize[1]);
			mArraySize = n;
			// The mesh is sized from mBitmap, so its edge coordinates match the width passed to
			// smudgeWaist in setProgress.
			mWaist.initVetex(mBitmap, mArraySize);
			mWaist.reset();
			mMeshWidth = mWaist.getMeshWidth();
			mMeshHeight = mWaist.getMeshHeight();

			mAttacher = new PhotoViewAttacher(this);
			setImageBitmap(mBitmap);

			mImg = new ManualImg();

			setOnTouchListener(mOnTouchListener);

			// 좌우비율
			mRightBalance = 1.0f;
			mLeftBalance = 1.0f;

			mCrop = new MinimapView(mActivity, resizeSize[0]);

			// Sets the display size that mImg.load() relies on through setPos, and the measured
			// size reported through onImageReady.
			initDisplay();

			mImg.load();
			mCallback.onImageReady(mWidth, mHeight);
		}
	}

	/**
	 * Refreshes the minimap with the current zoom scale and view size each time, since both can
	 * change between drags.
	 */
	private void setCropView(Bitmap bit, float x, float y) {
		if (mCrop == null || mImg == null || mAttacher == null) {
			return;
		}

		mCrop.setBitmap(bit);
		mCrop.setManualAreaBitmap(mImg);
		mCrop.setCenter(x, y);
		mCrop.setScale(mAttacher.getScale());
		mCrop.setPhotoAttacher(mAttacher);
		mCrop.setViewSize(getWidth(), getHeight());
	}

	/**
	 * progress 30 gives left 0.7 raised to 1.0 and right 1.3; progress -20 gives left 1.2 and
	 * right 0.8 raised to 1.0. Cached meshes are dropped so the new balance takes effect at the
	 * next step.
	 */
	public void setBalance(int progress) {
		mIsModified = true;
		mLeftBalance = 1.0f + (-progress / 100.0f);
		mRightBalance = 1.0f + (progress / 100.0f);

		if (mLeftBalance < 1.0f) {
			mLeftBalance = 1.0f;
		}
		if (mRightBalance < 1.0f) {
			mRightBalance = 1.0f;
		}

		if (mIsModified) {
			mWaist.reset();
		}
		invalidate();
	}

	public void setSize(int width, int height) {
		if (mLayoutPoint == null) {
			return;
		}

		mLayoutPoint.set(width, height);
		initSize();
	}

	private void initBooleanVariables() {
		mIsProcessing = false;
		mIsShowOriginal = false;
	}

	private void initSize() {
		if (mLayoutPoint == null) {
			return;
		}

		mCenterPoint = new PointF(mLayoutPoint.x / 2 - mBitmap.getWidth() / 2, mLayoutPoint.y / 2
				- mBitmap.getHeight() / 2);
	}

	private void initPaint() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(4);
		mPaint.setStyle(Paint.Style.STROKE);

		mBeautyBitPaint = new Paint();
		mBeautyBitPaint.setAntiAlias(true);
		mBeautyBitPaint.setDither(true);
		mBeautyBitPaint.setFilterBitmap(true);
	}

	/**
	 * Because of operator precedence, the recycled-bitmap check is skipped while saving.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode() || mLayoutPoint == null || mCenterPoint == null || (mBitmap == null || mBitmap.isRecycled())
				&& !mIsSaving || mWaist == null) {
			return;
		}

		canvas.save();

		Matrix matrix = null;
		if (mAttacher != null) {
			matrix = new Matrix();
			matrix.set(mAttacher.getDisplayMatrix());
		}

		if (mAttacher == null || matrix == null) {
			canvas.restore();
			return;
		}

		// When saving, no zoom matrix is set, so the mesh lands in bitmap pixels on the result
		// canvas.
		if (!mIsSaving) {
			canvas.setMatrix(matrix);
		}

		// 원본 보여주기를 먼저 처리
		if (mIsShowOriginal) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		} else {
			if (mWaist == null || mWaist.getHistory() == null || mWaist.getHistory().get(mWaist.getCurrentIndex()) == null) {
				canvas.drawBitmap(mBitmap, 0, 0, null);
			} else {
				canvas.drawBitmapMesh(mBitmap, mMeshWidth, mMeshHeight,
						mWaist.getHistory().get(mWaist.getCurrentIndex()), 0, null, 0, mBeautyBitPaint);
			}

			// Restores to view coordinates, since the marker and minimap positions are in view
			// pixels.
			canvas.restore();
			canvas.save();

			if (!mIsSaving) {
				// 메쉬를 움직이는 중이 아닐 때, 상태에 따라 매뉴얼 영역을 그린다
				if (!mIsMoving
						&& (mImg != null && !mIsProcessing && !mIsAreaMoved || mImg != null && mIsAreaMoving || mImg != null
								&& !mIsModified)) {
					// draw() must come first: it refreshes the points and rectangle that drawRect
					// expands.
					mImg.draw(canvas);
					mImg.drawRect(canvas);
				}
				if (mCrop != null) {
					mCrop.draw(canvas);
				}
			}

			canvas.restore();
		}
	}

	/**
	 * index should lie in 0..mArraySize; a step already cached is drawn without being recomputed.
	 */
	public void setProgress(int index) {
		mIsModified = true;
		mIndex = index;
		mWaist.processResizing(mBitmap, mIndex, mImg.getLeft(), mImg.getRight(), mImg.getSize(), mAttacher.getScale(), 1.0f,
				mLeftBalance, mRightBalance);
		invalidate();
	}

	/**
	 * Drops every cached mesh, so the unwarped bitmap shows until the next setProgress.
	 */
	public void clearBitmap() {
		if (mWaist != null) {
			mWaist.reset();
			invalidate();
		}
	}

	public void setProcessingFlag(boolean flag) {
		mIsProcessing = flag;
		invalidate();
	}

	// 원본 보여주기
	public void showOriginalBitmap(boolean flag) {
		mIsShowOriginal = flag;
		invalidate();
	}

	/**
	 * 메모리를 해제한다.
	 */
	public void destory() {
		// Releases the preview bitmap, marker, mesh and zoom helper; the view cannot draw or take
		// touches after this.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}

		if (mAttacher != null) {
			mAttacher.cleanup();
		}

		if (mImg != null) {
			mImg.unload();
			mImg = null;
		}

		mOnTouchListener = null;

		mViewRect = null;
		mResizeSize = null;
		mCenterPoint = null;
		mLayoutPoint = null;
		mPaint = null;
		mBeautyBitPaint = null;
		mCallback = null;

		if (mWaist != null) {
			mWaist.destory();
			mWaist = null;
		}

		if (mAttacher != null) {
			mAttacher.cleanup();
			mAttacher = null;
		}
	}

	/**
	 * 최초 백업본을 불러온다.
	 */
	public void reset() {
		// Rebuilds the preview from mBitmapOriginal the same way setData does and recreates the
		// marker at its start position. The mesh history is left untouched.
		if (mBitmapOriginal != null && !mBitmapOriginal.isRecycled()) {
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
				mBitmap = null;
			}

			if (mImg != null) {
				mImg.unload();
			}

			if (mBitmapOriginal.getWidth() == mResizeSize[0] && mBitmapOriginal.getHeight() == mResizeSize[1]) {
				mBitmap = mBitmapOriginal.copy(Bitmap.Config.ARGB_8888, true);
			} else {
				int targetWidth = mResizeSize[0] % 2 == 1 ? mResizeSize[0] + 1 : mResizeSize[0];
				mBitmap = Bitmap.createScaledBitmap(mBitmapOriginal, targetWidth, mResizeSize[1], true);
			}

			if (mImg != null) {
				mImg.load();
			}

			MemoryUtil.releaseMemory();
		}
	}

	/**
	 * Landscape takes the longer screen side as width and portrait takes it as height, whichever
	 * way AppConfig.screenSize was recorded.
	 */
	private void initDisplay() {
		mRegionPadding = (int) DensityHelper.getInstance(getContext()).dpToPx(5.0f);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mDisplayWidth = Math.max(AppConfig.screenSize.x, AppConfig.screenSize.y);
			mDisplayHeight = Math.min(AppConfig.screenSize.x, AppConfig.screenSize.y);
		} else {
			mDisplayWidth = Math.min(AppConfig.screenSize.x, AppConfig.screenSize.y);
			mDisplayHeight = Math.max(AppConfig.screenSize.x, AppConfig.screenSize.y);
		}

		setLayoutSize();
	}

	public void setAreaMoved(boolean flag) {
		mIsAreaMoved = flag;
	}

	public void setLayoutSize() {
		// measure(0, 0) passes unspecified specs, so the size is what the view asks for by itself,
		// not what a parent would allow.
		measure(0, 0);
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();

		mViewRect = new RectF(0, 0, mWidth, mHeight);
		invalidate();
	}

	public void setHideStatus(boolean flag) {
		mIsHiding = flag;
	}

	// 변형 결과를 출력 비트맵에 그린다.
	public boolean saveBitmap() {
		// Returns false while the original is shown or when any needed object is missing or
		// recycled. Otherwise it writes the warped image into AppConfig.resultBitmap itself.
		boolean result;

		if (mIsShowOriginal) {
			result = false;
		} else if (mBitmap == null || mBitmap.isRecycled() || mBitmapOriginal == null || mBitmapOriginal.isRecycled()
				|| mWaist == null || AppConfig.resultBitmap == null || AppConfig.resultBitmap.isRecycled() || mResizeSize == null
				|| mAttacher == null) {
			Logger.e("Save error : " + mBitmap + " / " + mBitmapOriginal + " / " + mWaist + " / " + AppConfig.resultBitmap + " / "
					+ mResizeSize + " / " + mAttacher);
			result = false;
		} else {
			mIsSaving = true;

			mPaint = null;

			// Result 3000 px wide over a 1000 px preview gives 3, which multiplies the warp points
			// and radius.
			float originalBitScale = (float) AppConfig.resultBitmap.getWidth() / mResizeSize[0];

			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
			}

			MemoryUtil.releaseMemory();
			Canvas canvas = new Canvas(AppConfig.resultBitmap);

			// The mesh is rebuilt in result-bitmap pixels and the history emptied, so step mIndex
			// is recomputed at full size.
			mWaist.initVetex(AppConfig.resultBitmap, mArraySize);
			mWaist.reset();
			mWaist.processResizing(AppConfig.resultBitmap, mIndex, mImg.getLeft(), mImg.getRight(), mImg.getSize(),
					mAttacher.getScale(), originalBitScale, mLeftBalance, mRightBalance);

			// Zoom is set to 1 before drawing; the warp itself was computed above with the scale
			// read before this call.
			mAttacher.setScale(1.0f);

			// onDraw runs with mIsSaving set, so only the warped image is drawn.
			// The warp is drawn from a full-size copy of the result: the preview is too small (or recycled).
			Bitmap preview = mBitmap;
			mBitmap = AppConfig.resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
			draw(canvas);
			mBitmap.recycle();
			mBitmap = preview;

			mIsSaving = false;

			result = true;
		}

		return result;
	}

	public void setMoving(boolean flag) {
		mIsMoving = flag;
		invalidate();
	}

	/**
	 * In pan/zoom mode every event goes to the PhotoViewAttacher; otherwise events drag the marker
	 * or, from its handle, rotate and scale it.
	 */
	private OnTouchListener	mOnTouchListener	= new OnTouchListener() {
													@Override
													public boolean onTouch(View v, MotionEvent event) {
														boolean result;

														// Returning false leaves the event unhandled here.
														if (mIsHiding || mIsShowOriginal) {
															result = false;
														} else {
															boolean touch = true;

															if (mViewRect == null) {
																mViewRect = new RectF(0, 0, mWidth, mHeight);
															}

															if (mIsMoving) {
																mAttacher.onTouch(v, event);
															} else {
																float x = event.getX();
																float y = event.getY();

																switch (event.getAction()) {
																case MotionEvent.ACTION_DOWN:
																	if (mImg == null) {
																		touch = false;
																	} else {
																		mIsAreaMoving = true;
																		// A touch after a change drops the warp, so the user
																		// repositions the marker on the unwarped image.
																		if (mIsModified) {
																			mWaist.reset();
																			mCallback.onEditReset();
																		}

																		mLastPointY = y;
																		mLastPointX = x;

																		// Handle hits take priority; any other touch starts
																		// a drag and opens the minimap at the marker center.
																		if (mImg != null && mImg.isInController(x, y)) {
																			mInController = true;
																		} else if (mCrop != null && mImg != null
																				&& !mInController) {
																			setCropView(mBitmap, mImg.getX(),
																					mImg.getY());
																			mIsTouchDown = true;
																			mCrop.show(WaistView.this);
																			mCrop.updatePosition(mImg.getX(), mImg.getY());
																		}
																	}
																	break;
																case MotionEvent.ACTION_MOVE:
																	if (mImg == null) {
																		touch = false;
																	} else {
																		float deltaX = event.getX() - mLastPointX;
																		float deltaY = event.getY() - mLastPointY;
																		// The 5 px is compared against the last handled
																		// point, not the down position.
																		if (Math.abs(deltaX) > 5
																				|| Math.abs(deltaY) > 5) {
																			mIsAreaMoved = true;
																		}

																		if (mCrop != null) {
																			mCrop.updatePosition(mImg.getX(), mImg.getY());
																		}

																		if (mInController) {
																			mImg.setController(event);
																			invalidate();

																			mLastPointX = x;
																			mLastPointY = y;
																			touch = true;
																		} else {
																			mInController = false;

																			if (mImg != null) {
																				setCropView(mBitmap, mImg.getX(),
																						mImg.getY());
																			}

																			// A move that would bring the marker too close to an
																			// edge is dropped, but the last point still
																			// advances, so the finger does not catch up later.
																			if (!mImg
																					.isAreaOutOfRange(deltaX, deltaY)) {
																				mImg.setMove(deltaX, deltaY);
																				invalidate();
																			}
																			mLastPointX = x;
																			mLastPointY = y;
																			touch = true;
																		}
																	}
																	break;
																// Clears all gesture state, including mIsModified,
																// so the next down keeps the warp unless a new
																// change happens first.
																case MotionEvent.ACTION_UP:
																	if (mCrop != null && !mInController) {
																		mCrop.hide(WaistView.this);
																	}
																	mInController = false;
																	mIsAreaMoving = false;
																	mIsModified = false;
																	mIsTouchDown = false;
																	touch = true;
																	break;
																}
															}
															result = touch;
														}
														return result;
													}
												};
}
