/*
 * Shows a photo and warps it sideways around a movable overlay area, using a drawBitmapMesh grid.
 * setData scales the input bitmap, builds the Pelvis mesh, attaches PhotoViewAttacher for pan and
 * zoom, and loads ManualImg, the area that can be dragged, rotated and scaled. Touches move or
 * resize the area and show MinimapView. setProgress then asks Pelvis for the mesh of that step,
 * which is computed once per step and cached in its history list, and onDraw draws it. setBalance
 * and a touch-down after an edit clear that cache, and saveBitmap rebuilds the mesh at
 * AppConfig.resultBitmap size and draws into that bitmap.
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
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.helper.MemoryUtil;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PelvisView extends ImageView {
	/**
	 * Weights for the two warp passes, each clamped to at least 1 by setBalance and passed to
	 * Pelvis as lb and rb.
	 */
	private float mLeftBalance;
	private float mRightBalance;
	/**
	 * View bounds from the measured size; the touch listener rebuilds it on the first touch if it
	 * is still null.
	 */
	private RectF mViewRect;

	private Bitmap mBitmap;
	private Pelvis mPelvis;
	private Point mLayoutPoint;
	private PointF mCenterPoint;
	/**
	 * Progress step last passed to setProgress; saveBitmap reuses it to rebuild the same step at
	 * full size.
	 */
	private int mIndex;

	/**
	 * The bitmap given to setData; reset rebuilds mBitmap from it.
	 */
	private Bitmap mBitmapOriginal;

	/**
	 * Grid cell counts from Pelvis, passed to drawBitmapMesh, which reads (width + 1) * (height +
	 * 1) vertices.
	 */
	private int mMeshWidth;
	private int mMeshHeight;

	private Paint mPaint;
	private Paint mBeautyBitPaint;

	private boolean mIsProcessing;
	private ManualImg mImg;
	private MinimapView mCrop;
	private boolean mIsShowOriginal;
	private boolean mIsHiding;
	private boolean mIsMoving;
	/**
	 * Set by setProgress and setBalance and cleared on touch-up; together with mIsProcessing and
	 * the area flags it decides in onDraw whether the area frame shows.
	 */
	private boolean mIsModified;
	private boolean mIsTouchDown;
	private boolean mIsAreaMoving;

	/**
	 * Target preview size as {width, height}; index 0 also fixes the output ratio in saveBitmap.
	 */
	private int[] mResizeSize;

	/**
	 * Screen size in the current orientation, used by ManualImg.setPos to keep the area on screen.
	 */
	private int mDisplayWidth;
	private int mDisplayHeight;
	private int mRegionPadding;
	private int mWidth;
	private int mHeight;
	/**
	 * Set once a drag exceeds 5 px and kept until setAreaMoved(false).
	 */
	private boolean mIsAreaMoved;
	private boolean mInController;
	/**
	 * Last touch point; move deltas and rotation angles are measured against it.
	 */
	private float mLastPointY;
	private float mLastPointX;
	/**
	 * Number of progress steps; Pelvis keeps one cached mesh per step plus the unwarped one at
	 * index 0.
	 */
	private int mArraySize;
	private boolean mIsSaving;

	/**
	 * Routes touches: while mIsMoving every event goes to PhotoViewAttacher for pan and zoom;
	 * otherwise a drag moves the area, a drag starting on the controller handle rotates and scales
	 * it, and the minimap follows the area centre.
	 */
	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if(mIsHiding || mIsShowOriginal) return false;
			if(mViewRect == null) mViewRect = new RectF(0, 0, mWidth, mHeight);
			if(mIsMoving) {
				mAttacher.onTouch(view, event);
				return true;
			}
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Returning false on ACTION_DOWN stops Android from delivering the rest of
					// this gesture.
					if(mImg == null) return false;
					mIsAreaMoving = true;
					// A touch after a warp drops every cached step and tells the callback, so the
					// next setProgress recomputes for the area's new place.
					if(mIsModified) {
						mPelvis.reset();
						mCallback.onEditReset();
					}
					mLastPointY = event.getY();
					mLastPointX = event.getX();
					if(mImg != null) {
						// The hit test uses mContentRect from the last drawRect, so it matches
						// where the handle was last painted.
						if(mImg.isInController(mLastPointX, mLastPointY)) mInController = true;
						else if(mCrop != null && mImg != null && !mInController) {
							setCropView(mBitmap, mImg.getX(), mImg.getY());
							mIsTouchDown = true;
							mCrop.show(PelvisView.this);
							mCrop.updatePosition(mImg.getX(), mImg.getY());
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if(mImg == null) return false;
					float dx = event.getX() - mLastPointX;
					float dy = event.getY() - mLastPointY;
					// Example: a 3 px drift keeps mIsAreaMoved false and a 6 px drag sets it; it
					// is never cleared here.
					if(Math.abs(dx) > 5 || Math.abs(dy) > 5) mIsAreaMoved = true;
					if(mCrop != null) mCrop.updatePosition(mImg.getX(), mImg.getY());

					// Controller drags rotate and scale instead of moving, and they update the
					// last point so the next rotation step measures only the new motion.
					if(mInController) {
						mImg.setController(event);
						invalidate();
						mLastPointX = event.getX();
						mLastPointY = event.getY();
						return true;
					}
					mInController = false;
					if(mImg != null) setCropView(mBitmap, mImg.getX(), mImg.getY());
					// The move is tried on a matrix copy first and dropped whole if a corner would
					// cross the margin, so the area stops at the edge.
					if(!mImg.isAreaOutOfRange(dx, dy)) {
						mImg.setMove(dx, dy);
						invalidate();
					}
					mLastPointX = event.getX();
					mLastPointY = event.getY();
					return true;
				case MotionEvent.ACTION_UP:
					// The minimap stays up if the gesture ended on the controller.
					if(mCrop != null && !mInController) mCrop.hide(PelvisView.this);
					mInController = false;
					mIsAreaMoving = false;
					mIsModified = false;
					mIsTouchDown = false;
					if(mImg == null) break;
					return true;
			}
			// getAction is not masked, so secondary-pointer actions land here and are consumed.
			return true;
		}
	};

	private BeautyCallback mCallback;
	private Activity mActivity;
	private PhotoViewAttacher mAttacher;

	/**
	 * Limits for the area's accumulated scale, checked in setInitScale and setController.
	 */
	public float MAX_SCALE_SIZE = 3f;
	public float MIN_SCALE_SIZE = 0.7f;

	public PelvisView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLayoutPoint = new Point();
		init();
	}

	public PelvisView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mLayoutPoint = new Point();
		init();
	}

	/**
	 * mActivity is set before setData because Pelvis and MinimapView are built from it; the XML
	 * constructors need setActivity before setData.
	 */
	public PelvisView(Activity activity, Bitmap bit, int[] resizeSize, int arraySize, BeautyCallback callback) {
		super(activity);
		mActivity = activity;
		mLayoutPoint = new Point(resizeSize[0], resizeSize[1]);
		setData(bit, resizeSize, arraySize, callback);
		init();
	}

	private void init() {
		initBooleanVariables();
		initPaint();
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Only the first call with a non-null size takes effect, since mBitmap then stays set. A
	 * bitmap already at the target size is copied as mutable ARGB_8888.
	 */
	public void setData(Bitmap bit, int[] resizeSize, int arraySize, BeautyCallback callback) {
		if(mBitmap != null || resizeSize == null) return;

		mCallback = callback;
		mResizeSize = resizeSize;
		if(bit.getWidth() == resizeSize[0] && bit.getHeight() == resizeSize[1]) {
			mBitmap = bit.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			// An odd target width is rounded up before scaling, e.g. 721x1000 becomes 722x1000.
			int resizeWidth = resizeSize[0] % 2 == 1 ? resizeSize[0] + 1 : resizeSize[0];
			mBitmap = Bitmap.createScaledBitmap(bit, resizeWidth, resizeSize[1], true);
		}
		mBitmapOriginal = bit;

		mPelvis = new Pelvis(mActivity);
		// setSize reads mBitmap, so it must follow the bitmap assignment.
		setSize(resizeSize[0], resizeSize[1]);

		mArraySize = arraySize;
		// The grid is laid over mBitmap, so mesh coordinates are preview pixels.
		mPelvis.initVetex(mBitmap, mArraySize);
		mPelvis.reset();
		mMeshWidth = mPelvis.getMeshWidth();
		mMeshHeight = mPelvis.getMeshHeight();

		mAttacher = new PhotoViewAttacher(this);
		setImageBitmap(mBitmap);
		mImg = new ManualImg();
		setOnTouchListener(mOnTouchListener);

		mRightBalance = 1;
		mLeftBalance = 1;

		mCrop = new MinimapView(mActivity, resizeSize[0]);
		// initDisplay must run before load, since ManualImg.setPos checks the area against
		// mDisplayWidth and mDisplayHeight.
		initDisplay();
		mImg.load();
		// mWidth and mHeight come from the unspecified measure in setLayoutSize.
		mCallback.onImageReady(mWidth, mHeight);
	}

	/**
	 * Pushes the bitmap, area, centre, zoom and view size into the minimap so its inset matches
	 * the view.
	 */
	private void setCropView(Bitmap bitmap, float x, float y) {
		if(mCrop == null || mImg == null || mAttacher == null) return;
		mCrop.setBitmap(bitmap);
		mCrop.setManualAreaBitmap(mImg);
		mCrop.setCenter(x, y);
		mCrop.setScale(mAttacher.getScale());
		mCrop.setPhotoAttacher(mAttacher);
		mCrop.setViewSize(getWidth(), getHeight());
	}

	/**
	 * Clamping each weight to at least 1 strengthens only one side: 30 gives left 1 and right 1.3,
	 * and -30 gives left 1.3 and right 1. The reset also returns the current index to 0, so the
	 * view shows the unwarped mesh until setProgress runs again.
	 */
	public void setBalance(int balance) {
		mIsModified = true;
		float leftWeight = 1.0f - (balance / 100f);
		float rightWeight = 1.0f + (balance / 100f);
		mLeftBalance = leftWeight;
		mRightBalance = rightWeight;
		if(mLeftBalance < 1) mLeftBalance = 1;
		if(mRightBalance < 1) mRightBalance = 1;
		if(mIsModified) mPelvis.reset();
		invalidate();
	}

	/**
	 * Precondition: mBitmap is set, since initSize reads its size.
	 */
	public void setSize(int width, int height) {
		if(mLayoutPoint != null) {
			mLayoutPoint.set(width, height);
			initSize();
		}
	}

	private void initBooleanVariables() {
		mIsProcessing = false;
		mIsShowOriginal = false;
	}

	private void initSize() {
		// Integer math: a 1080x1920 layout with a 1000x1600 bitmap gives (40, 160). The point is
		// otherwise only checked for null in onDraw.
		if(mLayoutPoint != null) mCenterPoint = new PointF(mLayoutPoint.x / 2 - mBitmap.getWidth() / 2, mLayoutPoint.y / 2 - mBitmap.getHeight() / 2);
	}

	private void initPaint() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(4f);
		mPaint.setStyle(Paint.Style.STROKE);

		mBeautyBitPaint = new Paint();
		mBeautyBitPaint.setAntiAlias(true);
		mBeautyBitPaint.setDither(true);
		mBeautyBitPaint.setFilterBitmap(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// While saving, mBitmap may be absent, so only the other fields gate the draw.
		if(isInEditMode() || mLayoutPoint == null || mCenterPoint == null ||
				((mBitmap == null || mBitmap.isRecycled()) && !mIsSaving) || mPelvis == null) return;
		canvas.save();
		Matrix matrix = null;
		// A copy of the attacher's display matrix applies its pan and zoom to the mesh.
		if(mAttacher != null) {
			matrix = new Matrix();
			matrix.set(mAttacher.getDisplayMatrix());
		}
		if(mAttacher == null || matrix == null) {
			canvas.restore();
			return;
		}
		// While saving, drawing stays in bitmap coordinates, so the result bitmap is filled 1:1.
		if(!mIsSaving) canvas.setMatrix(matrix);
		if(mIsShowOriginal) canvas.drawBitmap(mBitmap, 0, 0, null);
		else {
			// The cached mesh for the current step is drawn; a step not yet computed falls back to
			// the plain bitmap.
			if(mPelvis != null && mPelvis.getHistory() != null && mPelvis.getHistory().get(mPelvis.getCurrentIndex()) != null) {
				canvas.drawBitmapMesh(mBitmap, mMeshWidth, mMeshHeight, mPelvis.getHistory().get(mPelvis.getCurrentIndex()), 0, null, 0, mBeautyBitPaint);
			} else canvas.drawBitmap(mBitmap, 0, 0, null);
			// Restoring drops the zoom matrix, so the area and its frame are drawn in view
			// coordinates, the same ones touch events use.
			canvas.restore();
			canvas.save();
			if(!mIsSaving) {
				if(!mIsMoving) {
					// The area is hidden only when mIsModified is set, no drag is active, and
					// either mIsProcessing or mIsAreaMoved is set.
					if((mImg != null && !mIsProcessing && !mIsAreaMoved) || (mImg != null && mIsAreaMoving) || (mImg != null && !mIsModified)) {
						mImg.draw(canvas);
						mImg.drawRect(canvas);
					}
				}
				if(mCrop != null) mCrop.draw(canvas);
			}
			canvas.restore();
		}
	}

	/**
	 * Computes or reuses the mesh for this step at ratio 1, from the area's two side points
	 * converted to preview-bitmap coordinates. Precondition: 0 <= progress <= arraySize, since
	 * Pelvis reads its history at that index.
	 */
	public void setProgress(int progress) {
		if(mPelvis == null) return;
		mIsModified = true;
		mIndex = progress;
		mPelvis.processResizing(mBitmap, mIndex, mImg.getLeft(), mImg.getRight(), mImg.getSize(), mAttacher.getScale(), 1.0f, mLeftBalance, mRightBalance);
		invalidate();
	}

	/**
	 * Resetting returns the current index to 0, so the unwarped mesh shows.
	 */
	public void clearBitmap() {
		if(mPelvis != null) {
			mPelvis.reset();
			invalidate();
		}
	}

	public void setProcessingFlag(boolean status) {
		mIsProcessing = status;
		invalidate();
	}

	/**
	 * onDraw then draws mBitmap without the mesh, and the listener ignores touches.
	 */
	public void showOriginalBitmap(boolean status) {
		mIsShowOriginal = status;
		invalidate();
	}

	public void setAreaMoved(boolean status) {
		mIsAreaMoved = status;
	}

	/**
	 * Releases the preview bitmap, the area bitmaps, the attacher and the mesh; mBitmapOriginal,
	 * received from the caller, is not recycled.
	 */
	public void destory() {
		if(mBitmap != null && ! mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
		if(mAttacher != null) mAttacher.cleanup();
		if(mImg != null) {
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

		if(mPelvis != null) {
			mPelvis.destory();
			mPelvis = null;
		}
		if(mAttacher != null) {
			mAttacher.cleanup();
			mAttacher = null;
		}
	}

	/**
	 * Rebuilds mBitmap from mBitmapOriginal the same way setData does, and reloads the area so it
	 * returns to screen centre at scale 1.3. Nothing happens if the original is gone.
	 */
	public void reset() {
		if(mBitmapOriginal == null || mBitmapOriginal.isRecycled()) return;
		if(mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
		if(mImg != null) mImg.unload();
		if(mBitmapOriginal.getWidth() == mResizeSize[0] && mBitmapOriginal.getHeight() == mResizeSize[1]) {
			mBitmap = mBitmapOriginal.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			int resizeWidth = mResizeSize[0] % 2 == 1 ? mResizeSize[0] + 1 : mResizeSize[0];
			mBitmap = Bitmap.createScaledBitmap(mBitmapOriginal, resizeWidth, mResizeSize[1], true);
		}
		if(mImg != null) mImg.load();
		MemoryUtil.clearMemory();
	}

	private void initDisplay() {
		// Example: a 1080x1920 screen gives 1080 by 1920 in portrait and 1920 by 1080 in
		// landscape.
		mRegionPadding = DensityHelper.getInstance(getContext()).dpToPx(5);
		mDisplayWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
				Math.max(AppConfig.screenSize.x, AppConfig.screenSize.y) :
				Math.min(AppConfig.screenSize.x, AppConfig.screenSize.y);
		mDisplayHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
				Math.min(AppConfig.screenSize.x, AppConfig.screenSize.y) :
				Math.max(AppConfig.screenSize.x, AppConfig.screenSize.y);

		setLayoutSize();
	}

	public void setLayoutSize() {
		// measure(0, 0) passes UNSPECIFIED specs, so the measured size follows the drawable rather
		// than the parent.
		measure(0, 0);
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		mViewRect = new RectF(0, 0, mWidth, mHeight);
		invalidate();
	}

	/**
	 * Rebuilds the mesh at the size of AppConfig.resultBitmap and draws into it. The area positions
	 * are read before mAttacher.setScale(1f) runs.
	 */
	public boolean saveBitmap() {
		if(mIsShowOriginal) return false;
		if(mBitmap == null || mBitmap.isRecycled() || mBitmapOriginal == null || mBitmapOriginal.isRecycled() ||
				mAttacher == null || AppConfig.resultBitmap == null || AppConfig.resultBitmap.isRecycled() ||
				mPelvis == null) {
			Logger.error("Save error : " + mBitmap + " / " + mBitmapOriginal + " / " + mAttacher + " / " + mPelvis);
			return false;
		}
		mIsSaving = true;
		mPaint = null;
		// Scale from preview to result: a result 2160 wide over a preview 1080 wide gives 2. It
		// enlarges the area positions, the radius and the shift in Pelvis.
		float ratio = (float) AppConfig.resultBitmap.getWidth() / (float) mResizeSize[0];
		if(mBitmap != null && !mBitmap.isRecycled()) mBitmap.recycle();
		MemoryUtil.clearMemory();
		Canvas canvas = new Canvas(AppConfig.resultBitmap);
		// Rebuilding the grid at result size drops every cached preview step; only the saved step
		// is recomputed.
		mPelvis.initVetex(AppConfig.resultBitmap, mArraySize);
		mPelvis.reset();
		mPelvis.processResizing(AppConfig.resultBitmap, mIndex, mImg.getLeft(), mImg.getRight(), mImg.getSize(), mAttacher.getScale(), ratio, mLeftBalance, mRightBalance);
		mAttacher.setScale(1f);
		// The warp is drawn from a full-size copy of the result: the preview is too small (or recycled).
		Bitmap preview = mBitmap;
		mBitmap = AppConfig.resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
		// draw reaches onDraw with mIsSaving set, so no zoom matrix and no overlay are applied,
		// and the warped copy is painted onto the result bitmap itself.
		draw(canvas);
		mBitmap.recycle();
		mBitmap = preview;
		mIsSaving = false;
		return true;
	}

	public void setMoving(boolean status) {
		mIsMoving = status;
		invalidate();
	}

	public void setHideStatus(boolean status) {
		mIsHiding = status;
	}

	/**
	 * Overlay area: an image placed by mAreaMatrix, with a controller handle at its framed
	 * bottom-right corner. mPoints holds the mapped corners (top-left, top-right, bottom-right,
	 * bottom-left) and the centre at indices 8 and 9, refreshed on each draw.
	 */
	public class ManualImg implements MinimapView.ManualArea {
		private RectF mContentRect;
		private Matrix mAreaMatrix;
		private float[] mOriginPoints;
		private float[] mLastPoints;
		private float[] mPoints;
		private RectF mOriginContentRect;
		private Bitmap mAreaBitmap;
		private Bitmap mControllerBitmap;
		private float mHeight;
		private float mWidth;
		private float mMinX;
		private float mMinY;
		private float mControllerWidth;
		private float mControllerHeight;
		private final float SCREEN_MARGIN = 10f;
		/**
		 * Touch slack around the handle and the gap kept between the area and the view edge, both
		 * in pixels.
		 */
		private final int BUTTON_PADDING = DensityHelper.getInstance(getContext()).dpToPx(10);
		private final int MARGIN_SELECT_AREA = DensityHelper.getInstance(getContext()).dpToPx(25);
		private float mScaleSize = 1.0f;
		private Paint mPaint;
		private Paint mBorderPaint;

		/**
		 * mLeft and mRight are reused by getLeft and getRight, so callers get the same objects
		 * each time.
		 */
		private ManualImg() {
			mBorderPaint = new Paint();
			mBorderPaint.setAntiAlias(true);
			mBorderPaint.setColor(Color.WHITE);
			mBorderPaint.setStrokeWidth(4f);
			mBorderPaint.setStyle(Paint.Style.STROKE);
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setFilterBitmap(true);
			mLeft = new PointF();
			mRight = new PointF();
		}

		/**
		 * Decodes the area and handle images once, then places the area centred horizontally and
		 * centred in the space above the bottom menu, at scale 1.3. Because mPoints is still all
		 * zeros, the scale pivots at the origin and the translation then moves the scaled image
		 * into place. Example: a 200x100 area on a 1080x1920 screen with a 320 px menu scales to
		 * 260x130 and shifts by (410, 735), so its centre lands at (540, 800).
		 */
		public void load() {
			if(mAreaBitmap == null) mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_pelvis_manual);
			mWidth = mAreaBitmap.getWidth();
			mHeight = mAreaBitmap.getHeight();

			if(mControllerBitmap == null) mControllerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_noselift_manual_move);
			mControllerWidth = mControllerBitmap.getWidth();
			mControllerHeight = mControllerBitmap.getHeight();

			float xPos = AppConfig.screenSize.x / 2;
			float yPos = (AppConfig.screenSize.y - AppConfig.bottomMenuHeight) / 2;

			mScaleSize = 1.3f;

			float width = mWidth;
			float height = mHeight;

			if(mOriginPoints == null) {
				mOriginPoints = new float[] {
						0, 0,
						width, 0,
						width, height,
						0, height,
						width / 2.0f, height / 2.0f
				};
			}

			if(mOriginContentRect == null) mOriginContentRect = new RectF(0, 0, width, height);

			if(mPoints == null) mPoints = new float[10];
			if(mLastPoints == null) mLastPoints = new float[10];
			if(mContentRect == null) mContentRect = new RectF();

			if(mAreaMatrix == null) mAreaMatrix = new Matrix();

			setInitScale(mScaleSize);
			setPos(xPos, yPos, mScaleSize, mScaleSize);
		}

		/**
		 * Also nulls the matrix and point arrays, so the next load starts from a fresh identity
		 * matrix and zeroed points.
		 */
		private void unload() {
			if(mAreaBitmap != null && !mAreaBitmap.isRecycled()) {
				mAreaBitmap.recycle();
				mAreaBitmap = null;
			}
			if(mControllerBitmap != null && !mControllerBitmap.isRecycled()) {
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
		 * Returns false, leaving the matrix unmoved, when the scaled area would lie wholly beyond
		 * SCREEN_MARGIN of the display.
		 */
		private boolean setPos(float posX, float posY, float scaleX, float scaleY) {
			float halfWidth = mWidth / 2 * scaleX;
			float halfHeight = mHeight / 2 * scaleY;
			float relativeX = posX - halfWidth;
			float relativeY = posY - halfHeight;

			if(relativeX > mDisplayWidth - SCREEN_MARGIN ||
					halfWidth + posX < SCREEN_MARGIN ||
					relativeY > mDisplayHeight - SCREEN_MARGIN ||
					halfHeight + posY < SCREEN_MARGIN) {
				return false;
			}

			mMinX = relativeX;
			mMinY = relativeY;

			mAreaMatrix.postTranslate(mMinX, mMinY);
			// Mapping the zeroed mPoints in place yields the translation (mMinX, mMinY) for every
			// point.
			mAreaMatrix.mapPoints(mPoints);
			return true;
		}

		private void setInitScale(float scale) {
			// Out-of-range scales are ignored rather than clamped.
			if(scale < MIN_SCALE_SIZE || scale > MAX_SCALE_SIZE) return;
			mAreaMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
			mScaleSize = scale;
		}

		/**
		 * Rotates the area about its centre, and the rotation stays even if the scale below is
		 * refused. The scale factor compares the touch's distance from the centre with that of the
		 * framed bottom-right corner: 200 versus 220 gives 1.1, taking scale 1.3 to 1.43. It is
		 * kept only within the limits and while the top-left and bottom-right corners stay a
		 * margin inside the view.
		 */
		private void setController(MotionEvent event) {
			mAreaMatrix.postRotate(rotation(event), mPoints[8], mPoints[9]);

			float lastLength = caculateLength(mPoints[4] + MARGIN_SELECT_AREA, mPoints[5] + MARGIN_SELECT_AREA);
			float curLength = caculateLength(event.getX(), event.getY());
			if(!(Math.sqrt((lastLength - curLength) * (lastLength - curLength)) > 0)) {
				return;
			} else {
				float scale = curLength / lastLength;
				float curScaleSize = mScaleSize * scale;
				if(curScaleSize < MIN_SCALE_SIZE || curScaleSize > MAX_SCALE_SIZE) return;

				float[] tempPoints = new float[10];
				Matrix tempMatrix = new Matrix(mAreaMatrix);
				tempMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
				tempMatrix.mapPoints(tempPoints, mOriginPoints);

				if(tempPoints[0] - MARGIN_SELECT_AREA < 0 || tempPoints[1] - MARGIN_SELECT_AREA < 0 || tempPoints[4] + MARGIN_SELECT_AREA > getWidth() || tempPoints[5] + MARGIN_SELECT_AREA > getHeight()) {
					return;
				} else {
					mAreaMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
					mScaleSize = curScaleSize;
				}
			}
		}

		private float rotation(MotionEvent event) {
			float lastDegree = calculateDegree(mLastPointX, mLastPointY);
			float degree = calculateDegree(event.getX(), event.getY());

			// atan2 gives -180 to 180 degrees about the area centre; dividing by 5 slows the turn,
			// so a 25 degree sweep turns the area 5 degrees.
			return (degree - lastDegree) / 5.0f;
		}

		private float calculateDegree(float eventX, float eventY) {
			double tx = eventX - mPoints[8];
			double ty = eventY - mPoints[9];
			return (float) Math.toDegrees(Math.atan2(ty, tx));
		}

		/**
		 * Checks only the mapped top-left and bottom-right corners against the view size, with
		 * MARGIN_SELECT_AREA.
		 */
		private boolean isAreaOutOfRange(float dx, float dy) {
			float[] tempPoints = new float[10];
			Matrix tempMatrix = new Matrix(mAreaMatrix);
			tempMatrix.postTranslate(dx, dy);
			tempMatrix.mapPoints(tempPoints, mOriginPoints);
			return tempPoints[0] - MARGIN_SELECT_AREA < 0 ||
					tempPoints[1] - MARGIN_SELECT_AREA < 0 ||
					tempPoints[4] + MARGIN_SELECT_AREA > getWidth() ||
					tempPoints[5] + MARGIN_SELECT_AREA > getHeight();
		}

		private void setMove(float dx, float dy) {
			mAreaMatrix.postTranslate(dx, dy);
		}

		/**
		 * The hit box is the handle image centred on mContentRect's bottom-right, grown by
		 * BUTTON_PADDING on all sides and by mRegionPadding more to the right and below.
		 */
		private boolean isInController(float x, float y) {
			if(mContentRect != null) {
				float contentRight = mContentRect.right;
				float contentBottom = mContentRect.bottom;
				RectF ctRect = new RectF(
						contentRight - mControllerWidth / 2.0f - BUTTON_PADDING,
						contentBottom - mControllerHeight / 2.0f - BUTTON_PADDING,
						contentRight + mControllerWidth / 2.0f + BUTTON_PADDING + mRegionPadding,
						contentBottom + mControllerHeight / 2.0f + BUTTON_PADDING + mRegionPadding
				);
				return ctRect.contains(x, y);
			} else return false;
		}

		private float caculateLength(float x, float y) {
			float dx = x - mPoints[8];
			float dy = y - mPoints[9];
			return (float) Math.sqrt(dx * dx + dy * dy);
		}

		/**
		 * Besides drawing, refreshes mPoints and mContentRect from the matrix; hit tests and
		 * getLeft, getRight and getSize read these, so they lag until the next draw.
		 */
		public void draw(Canvas canvas) {
			if(mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null || mPaint == null) return;
			canvas.save();
			mAreaMatrix.mapPoints(mPoints, mOriginPoints);
			mAreaMatrix.mapRect(mContentRect, mOriginContentRect);
			canvas.drawBitmap(mAreaBitmap, mAreaMatrix, mPaint);
			canvas.restore();
		}

		/**
		 * Must follow draw: it grows the mContentRect that draw just mapped by MARGIN_SELECT_AREA
		 * on each side, and isInController relies on that grown rect.
		 */
		public void drawRect(Canvas canvas) {
			if(mControllerBitmap == null || mControllerBitmap.isRecycled() || mAreaMatrix == null) return;
			mContentRect.left = mContentRect.left - MARGIN_SELECT_AREA;
			mContentRect.top = mContentRect.top - MARGIN_SELECT_AREA;
			mContentRect.right = mContentRect.right + MARGIN_SELECT_AREA;
			mContentRect.bottom = mContentRect.bottom + MARGIN_SELECT_AREA;
			canvas.drawRect(mContentRect, mBorderPaint);
			canvas.drawBitmap(
					mControllerBitmap,
					mContentRect.right - mControllerWidth / 2.0f,
					mContentRect.bottom - mControllerHeight / 2.0f,
					null
			);
		}

		/**
		 * Fades the area and frame paints from 255 to 0 over 200 ms; nothing here restores the
		 * alpha, so both stay transparent afterwards.
		 */
		public void startAlphaAnimation() {
			ValueAnimator alphaAnimator = ValueAnimator.ofInt(255, 0);
			alphaAnimator.setDuration(200l);
			alphaAnimator.setInterpolator(new DecelerateInterpolator());
			alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int alpha = (int) animation.getAnimatedValue();
					mPaint.setAlpha(alpha);
					mBorderPaint.setAlpha(alpha);
					invalidate();
				}
			});
			alphaAnimator.start();
		}

		private PointF mLeft;
		private PointF mRight;

		/**
		 * Centre shifted by half of getSize() toward +x, then offset by mAttacher.getDisplayRect() and divided
		 * by mAttacher.getScale(). getRight shifts toward -x.
		 */
		private PointF getLeft() {
			if(mLeft == null || mPoints == null || mAttacher == null) return null;
			// Example: centre x 540, size 200, display left 40 and scale 2 give (540 + 100 - 40) /
			// 2 = 300.
			mLeft.set(
					(mPoints[8] + getSize() / 2 - mAttacher.getDisplayRect().left) / mAttacher.getScale(),
					(mPoints[9] - mAttacher.getDisplayRect().top) / mAttacher.getScale()
			);
			return mLeft;
		}

		private PointF getRight() {
			if(mRight == null || mPoints == null || mAttacher == null) return null;
			// With the same values, (540 - 100 - 40) / 2 = 200.
			mRight.set(
					(mPoints[8] - getSize() / 2 - mAttacher.getDisplayRect().left) / mAttacher.getScale(),
					(mPoints[9] - mAttacher.getDisplayRect().top) / mAttacher.getScale()
			);
			return mRight;
		}

		private int getX() {
			return mPoints != null ? (int) mPoints[8] : 0;
		}

		private int getY() {
			return mPoints != null ? (int) mPoints[9] : 0;
		}

		/**
		 * Draws the area with its view matrix onto the minimap canvas, turning on anti-aliasing
		 * and filtering on the caller's paint.
		 */
		public void drawOnMinimap(Canvas co, Paint itemP) {
			if(mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null || mPaint == null) return;
			co.save();
			itemP.setAntiAlias(true);
			itemP.setFilterBitmap(true);
			co.drawBitmap(mAreaBitmap, mAreaMatrix, itemP);
			co.restore();
		}

		/**
		 * Horizontal span of the bottom edge; unrotated it equals the scaled width, e.g. 260 at
		 * scale 1.3 for a 200 px image.
		 */
		private float getSize() {
			return mPoints != null ? mPoints[4] - mPoints[6] : 0;
		}

		public Bitmap getBitmap() {
			return mAreaBitmap;
		}
	}

	/**
	 * Vertex grid over the bitmap plus a cache of warps per step. initVetex lays out a 21x21
	 * regular grid and fills the history with the unwarped grid at index 0 and empty slots for
	 * steps 1 to arraySize; processResizing fills a slot by running that many paired smudge
	 * passes. initVetex must run before reset or processResizing, since they use the list it
	 * creates.
	 */
	public static class Pelvis {
		private final int MESH_WIDTH = 20;
		private final int MESH_HEIGHT = 20;
		private final int COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1); // 441

		/**
		 * Working vertex arrays for the passes; mMatrixOriginal keeps the regular grid that each
		 * step starts from.
		 */
		private float[] mMatrixBeforeMove;
		private float[] mMatrixAfterMove;
		private float[] mMatrixOriginal;

		private int mCurrentIndex;
		private int mMaxWidth;
		private int mMaxHeight;

		private Context mContext;
		/**
		 * Mesh per progress step, index 0 unwarped; null marks a step not yet computed.
		 */
		private ArrayList<float[]> mHistory;
		private ArrayList<SmudgeData> mDataHistory;
		private int mArraySize;

		public Pelvis(Context context) {
			mContext = context;
			mDataHistory = new ArrayList<>();
		}

		public void destory() {
			mMatrixAfterMove = null;
			mMatrixBeforeMove = null;
			mMatrixOriginal = null;
			for(float[] h : mHistory) h = null;
			mHistory = null;
			for(SmudgeData d : mDataHistory) d = null;
			mDataHistory = null;
		}

		/**
		 * Coordinates use integer division before conversion: a 721 px wide bitmap puts column 1
		 * at 36 and column 20 at exactly 721. smudge relies on the outer row and column equalling
		 * 0 and the full size exactly to pin the border.
		 */
		public void initVetex(Bitmap bitmap, int size) {
			mMaxWidth = bitmap.getWidth();
			mMaxHeight = bitmap.getHeight();
			mArraySize = size;
			int index = 0;
			mMatrixBeforeMove = new float[2 * COUNT];
			mMatrixOriginal = new float[2 * COUNT];
			mHistory = new ArrayList<>(); // 변화 기록 저장.
			for(int i = 0; i <= MESH_HEIGHT; i++) {
				float y = mMaxHeight * i / MESH_HEIGHT;
				for(int j = 0; j <= MESH_WIDTH; j++, index += 1) {
					float x = mMaxWidth * j / MESH_WIDTH;
					setXY(mMatrixBeforeMove, index, x, y);
					setXY(mMatrixOriginal, index, x, y);
				}
			}
			resetFaceHistory();
		}

		private void setXY(float[] array, int index, float x, float y) {
			array[index * 2 + 0] = x;
			array[index * 2 + 1] = y;
		}

		/**
		 * Leaves arraySize + 1 entries, e.g. 11 for arraySize 10.
		 */
		private void resetFaceHistory() {
			if(mHistory != null) {
				mHistory.clear();
				float[] origin = new float[2 * COUNT];
				System.arraycopy(mMatrixOriginal, 0, origin, 0, origin.length);
				mHistory.add(origin); // 시작전 원본을 복사
				// 각 단계는 처음 요청될 때 계산되도록 null로 비워둔다
				for(int i = 1; i <= mArraySize; i++) mHistory.add(i, null);
			}
		}

		/**
		 * A cached step returns at once, so the first computation for an index stands until reset;
		 * index 0 always returns early since it holds the unwarped grid. Step n runs n rounds of a
		 * left pass then a right pass, each on the previous result, then mMatrixBeforeMove goes
		 * back to the regular grid so the next step starts fresh.
		 */
		private void processResizing(Bitmap bitmap, int index, PointF left, PointF right, float size, float scale, float ratio, float lb, float rb) {
			mCurrentIndex = index;
			if(mHistory.get(mCurrentIndex) != null) return;

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// 마스크 크기 계산
			float adjustSize = size / scale * ratio;
			float leftX = left.x * ratio;
			float leftY = left.y * ratio;
			float rightX = right.x * ratio;
			float rightY = right.y * ratio;
			// 마스크 씌우기 시작
			for(int i = 0; i < mCurrentIndex; i++) {
				mMatrixAfterMove = smudge(mMatrixBeforeMove, COUNT, width, height, adjustSize, leftX, leftY, ratio, lb, rb, true);
				mMatrixBeforeMove = mMatrixAfterMove;
				mMatrixAfterMove = smudge(mMatrixBeforeMove, COUNT, width, height, adjustSize, rightX, rightY, ratio, lb, rb, false);
				mMatrixBeforeMove = mMatrixAfterMove;
			}
			// 원본으로 되돌리고 결과를 기록에 저장
			mMatrixBeforeMove = mMatrixOriginal;
			float[] result = new float[2 * COUNT];
			System.arraycopy(mMatrixAfterMove, 0, result, 0, result.length);
			mHistory.set(mCurrentIndex, result);
		}

		/**
		 * Pushes vertices inside radius / 1.7 of the point sideways: +x in the left pass weighted
		 * by rb, -x in the right pass weighted by lb. The shift is dpToPx of (value + wave) * 0.05
		 * * scale * weight, where value = (de - distance) / de, wave = -0.15 sin(2 pi value), and
		 * scale is the save ratio. Example: at the centre value is 1 and wave 0, giving 0.05; at
		 * value 0.25 the wave is -0.15, giving 0.1 * 0.05 = 0.005.
		 */
		private float[] smudge(float[] verts, int numOfPoint, int width, int height, float radius, float eyePosX, float eyePosY, float scale, float lb, float rb, boolean isLeft) {
			float de = (float) (radius / 1.7);
			float[] waveVerts = new float[numOfPoint * 2];

			for(int i = 0; i < numOfPoint * 2; i += 2) {
				float vertX = verts[i + 0];
				float vertY = verts[i + 1];

				// The exact match holds because initVetex places the outer row and column at 0 and
				// the full size.
				if(vertX == 0 || vertY == 0 || vertX == width || vertY == height) {
					waveVerts[i + 0] = vertX;
					waveVerts[i + 1] = vertY;
					continue;
				}

				float distX = Math.abs(eyePosX - vertX);
				float distY = Math.abs(eyePosY - vertY);
				float distance = (float) Math.sqrt(distX * distX + distY * distY);
				float value = (de - distance) / de;
				float _max = 1;
				float _range = 0.15f;
				double x = 2 * value * Math.PI;
				float dley = (float) -Math.sin(x) * _max * _range;

				if(distance < de) {
					if(isLeft) {
						waveVerts[i + 0] = vertX + DensityHelper.getInstance(mContext).dpToPx((value + dley) * 0.05f * scale * rb);
						waveVerts[i + 1] = vertY;
					} else {
						waveVerts[i + 0] = vertX - DensityHelper.getInstance(mContext).dpToPx((value + dley) * 0.05f * scale * lb);
						waveVerts[i + 1] = vertY;
					}
				} else {
					waveVerts[i + 0] = vertX;
					waveVerts[i + 1] = vertY;
				}
			}
			return waveVerts;
		}

		/**
		 * Leaves the regular grid at index 0 with empty slots after it. Both working arrays point
		 * at mMatrixOriginal, and smudge returns a new array rather than writing into its input.
		 */
		public void reset() {
			mHistory.clear();
			float[] origin = new float[2 * COUNT];
			System.arraycopy(mMatrixOriginal, 0, origin, 0, origin.length);
			mHistory.add(origin);
			resetFaceHistory();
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

		public ArrayList<float[]> getHistory() {
			return mHistory;
		}

		public int getCurrentIndex() {
			return mCurrentIndex;
		}

		private ArrayList<SmudgeData> getDataHistory() {
			return mDataHistory;
		}

		private void addDataHistory(int progress, PointF left, PointF right, float size, float scale) {
			mDataHistory.add(new SmudgeData(progress, left, right, size, scale));
		}

		/**
		 * Inputs of one warp step; the points are stored by reference.
		 */
		private class SmudgeData {
			private int mIndex;
			private PointF mLeft;
			private PointF mRight;
			private float mSize;
			private float mScale;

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
	}
}
