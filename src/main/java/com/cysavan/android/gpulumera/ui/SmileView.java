/*
 * Adds a smile to a photo by pulling both mouth corners outward and upward through a 20 × 20
 * bitmap mesh warp. setData scales the photo to the preview size, builds the mesh in Smile,
 * creates two corner markers (ManualImg) and posts a Play Services face detection (LoadData),
 * which places the markers on the mouth landmarks or on fixed spots. setProgress reads the marker
 * centres back into bitmap coordinates and has Smile warp the mesh. onDraw renders that mesh with
 * drawBitmapMesh under the PhotoViewAttacher zoom matrix, then draws the markers and minimap in
 * view coordinates. Touches either pan and zoom through the attacher or drag and rotate the
 * selected marker. saveBitmap repeats the warp at full resolution on AppConfig.resultBitmap, and
 * destory releases bitmaps, markers and references.
 */
package com.cysavan.android.gpulumera.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.common.DensityHelper;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.cysavan.android.gpulumera.edit.beauty.FaceDetectWrapper;
import com.cysavan.android.gpulumera.edit.beauty.MinimapView;
import com.elvaren.base.BaseActivity;
import com.elvaren.base.helper.MemoryUtil;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.tint.TintManager;
import com.elvaren.base.ui.CustomAlertDialog;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SmileView extends ImageView {

	/**
	 * Preview-size working copy of the photo, owned by this view: setData creates it, and
	 * saveBitmap and destory recycle it.
	 */
	private Bitmap mBitmap;
	/**
	 * Bounds for a marker's initial scale: setInitScale skips any factor outside 0.5 to 2.
	 */
	public float MAX_SCALE_SIZE = 2.f;
	public float MIN_SCALE_SIZE = 0.5f;

	private Point mLayoutPoint;
	/**
	 * Layout centre minus half the bitmap size; onDraw only checks it for null before drawing.
	 */
	private PointF mCenterPoint;
	private int mWidth;
	private int mHeight;

	private Smile mSmile;
	/**
	 * Number of history slots after slot 0. A progress value names the slot that processSmile
	 * fills and onDraw draws, so progress has to stay within the list, since ArrayList.set throws
	 * past its end.
	 */
	private int mArraySize;
	private int mMeshWidth;
	private int mMeshHeight;

	private boolean mIsEditable;
	/**
	 * When true, touches go to PhotoViewAttacher for pan and zoom, and onDraw hides the markers.
	 */
	private boolean mIsMoving;

	private Activity mActivity;

	private ProgressBar pb_beauty;

	private Face mCurrentFace;
	private SparseArray<Face> mFaces;
	/**
	 * Mouth corners in preview-bitmap coordinates, filled from the landmarks and, in setProgress,
	 * from the marker centres; saveBitmap scales them to the result size.
	 */
	private PointF mLeftMouth;
	private PointF mRightMouth;

	private RectF mViewRect;

	private CandyDialog mAlertDialog;

	private Paint mFacePaint;
	private Paint mBeautyBitPaint;

	/**
	 * Marker hit at ACTION_DOWN, or null when the touch missed both.
	 */
	private ManualImg mSelectedImg;
	/**
	 * True while the gesture started on a rotate control, so moves rotate instead of drag and the
	 * minimap stays hidden.
	 */
	private boolean mInController;
	/**
	 * Previous touch position; drag offsets and rotation angles are measured from it.
	 */
	private float mLastPointX;
	private float mLastPointY;
	/**
	 * The two corner markers, created in setData but loaded only later by face detection or
	 * failedDetectFace.
	 */
	private ManualImg[] mImg;

	private boolean mIsHiding;
	private boolean mIsSaving;
	private boolean mIsShowOriginal;
	private PhotoViewAttacher mAttacher;
	/**
	 * While set, onDraw draws Smile's latest warped mesh instead of the history slot.
	 */
	private boolean mIsProcessing;

	private final float TOUCH_TOLERANCE = 4;
	private boolean mIsShowMinimap;
	private MinimapView mCrop;
	private boolean mIsTouchDown;
	/**
	 * Given in dp and turned into pixels once in setData.
	 */
	private int CIRCLE_SIZE = 15;

	/**
	 * Set once a marker moves more than 5 px, or after detection places the markers; with it set,
	 * onDraw hides the markers whenever mIsModified is set, unless mIsAreaMoving.
	 */
	private boolean mIsAreaMoved;
	private int mCurrentFaceKey;
	/**
	 * Set by setProgress; the next ACTION_DOWN reports onEditReset and clears it, and setBalance
	 * resets the mesh while it is set.
	 */
	private boolean mIsModified;

	/**
	 * Screen size ordered by orientation; markers are sized and bounded against it.
	 */
	private int mDisplayWidth;
	private int mDisplayHeight;

	/**
	 * Extra 5 dp added to the right and bottom of a rotate control's touch area.
	 */
	private int mRegionPadding;

	private int mProgress;
	/**
	 * Per-side strength multipliers, each at least 1.
	 */
	private float mLeftBalance;
	private float mRightBalance;
	private boolean mIsAreaMoving;
	/**
	 * Preview size given to setData; the fixed marker spot uses its height.
	 */
	private int[] mResizeSize;
	/**
	 * Horizontal distance between the mouth corners; half of it is the warp radius.
	 */
	private float mMouthSize;

	private BeautyCallback mCallback;

	/**
	 * mLayoutPoint starts at 0,0 and no activity is set: onDraw draws nothing until setData has
	 * set the bitmap and centre point, and setActivity supplies the dialog that failedDetectFace
	 * shows.
	 */
	public SmileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLayoutPoint = new Point();
		initView();
	}

	public SmileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mLayoutPoint = new Point();
		initView();
	}

	/**
	 * The activity is set before setData, so the dialog exists and Smile gets the activity as its
	 * context; mLayoutPoint starts at the preview size.
	 */
	public SmileView(Activity target, Bitmap original, int[] resizeSize, int arraySize, ProgressBar progress, BeautyCallback callback) {
		super(target);
		setActivity(target);
		mLayoutPoint = new Point(resizeSize[0], resizeSize[1]);
		setData(original, resizeSize, arraySize, progress, callback);
		initView();
	}

	private void initView() {
		initBooleanVariables();
		initPaint();
	}

	public void setActivity(Activity target) {
		mActivity = target;
		if (mActivity != null)
			initDialog();
	}

	/**
	 * Only the first call takes effect, since an existing mBitmap returns at once. Smile receives
	 * mActivity as its context.
	 */
	public void setData(Bitmap original, int[] resizeSize, int arraySize, ProgressBar progress, BeautyCallback callback) {
		if (mBitmap != null)
			return;

		mCallback = callback;
		pb_beauty = progress;

		// A mismatched size is rescaled with the width rounded up to even, so 721 × 960 becomes
		// 722 × 960; a matching size is copied as mutable ARGB_8888 and keeps an odd width as it
		// is.
		if (original.getWidth() != resizeSize[0] || original.getHeight() != resizeSize[1])
			mBitmap = Bitmap.createScaledBitmap(original, (resizeSize[0] % 2 == 1 ? resizeSize[0] + 1 : resizeSize[0]), resizeSize[1], true);
		else
			mBitmap = original.copy(Bitmap.Config.ARGB_8888, true);

		// The mesh is built on the resized bitmap, so mouth points and mesh share its coordinates.
		mSmile = new Smile(mActivity);
		mArraySize = arraySize;
		mSmile.initVetex(mBitmap, mArraySize);
		mMeshWidth = mSmile.getMeshWidth();
		mMeshHeight = mSmile.getMeshHeight();

		// Created before any marker loads, because marker placement and getMouthPoint read its
		// display rect and scale.
		mAttacher = new PhotoViewAttacher(this);

		setSize(resizeSize[0], resizeSize[1]);
		initDisplay();

		mImg = new ManualImg[2];
		for (int i = 0; i < mImg.length; i++)
			mImg[i] = new ManualImg();

		CIRCLE_SIZE = (int) DensityHelper.getInstance(getContext()).dpToPx(CIRCLE_SIZE);

		setImageBitmap(mBitmap);

		mResizeSize = resizeSize;

		// Neutral balance, so both corners get equal strength until setBalance runs.
		mRightBalance = 1;
		mLeftBalance = 1;

		mLeftMouth = new PointF();
		mRightMouth = new PointF();

		setOnTouchListener(mOnTouchListener);
		// Any click that reaches this listener sets mIsAreaMoving, which makes onDraw show the
		// markers; ACTION_UP clears it again.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsAreaMoving = true;
			}
		});

		mCrop = new MinimapView(getContext(), resizeSize[0]);

		// Face detection runs last, after the handles, mouth points and minimap it fills in exist,
		// and once the view is laid out: the handles are placed in the photo's display rect.
		post(new Runnable() {
			@Override
			public void run() {
				new LoadData().execute();
			}
		});
	}

	/**
	 * Splits one signed value into per-side multipliers that never drop below 1: 30 gives left 0.7
	 * clamped to 1 and right 1.3, -20 gives left 1.2 and right 0.8 clamped to 1. Left scales the
	 * pull on the corner with the smaller x, right the other. A modified mesh is reset but not
	 * reprocessed, so the new balance shows only after the next setProgress.
	 */
	public void setBalance(int progress) {
		float minus = progress / 100.0f;
		mLeftBalance = 1.0f - minus;
		mRightBalance = 1.0f + minus;

		if(mLeftBalance < 1.0f)
			mLeftBalance = 1.0f;
		if(mRightBalance < 1.0f)
			mRightBalance = 1.0f;

		if (mIsModified) {
			mSmile.reset();
			mIsModified = false;
		}
	}

	/**
	 * mBitmap must already be set, because initSize reads its size.
	 */
	public void setSize(int width, int height) {
		mLayoutPoint.set(width, height);

		initSize();
	}

	private void initBooleanVariables() {
		mIsProcessing = false;
		mIsEditable = true;
		mIsShowOriginal = false;
		mIsTouchDown = false;
		mIsModified = false;
	}

	private void initDialog() {
		mAlertDialog = new CandyDialog(mActivity);
		mAlertDialog.setDialogType(CustomAlertDialog.AlertType.CUSTOM);
		mAlertDialog.setCustomType(CandyDialog.CustomType.FACE_DETECT_FAILED.toString());
	}

	public void setColorType(TintManager.TintMode mode) {
		if (mAlertDialog != null)
			mAlertDialog.setColorType(mode);
	}

	/**
	 * Integer arithmetic: a 1080 × 1440 layout with a 1080 × 1200 bitmap gives 0, 120.
	 */
	private void initSize() {
		if(mLayoutPoint != null)
			mCenterPoint = new PointF(mLayoutPoint.x / 2 - mBitmap.getWidth() / 2, mLayoutPoint.y / 2 - mBitmap.getHeight() / 2);
	}

	/**
	 * mFacePaint is the 4 px white stroke the minimap circle uses.
	 */
	private void initPaint() {
		mFacePaint = new Paint();
		mFacePaint.setAntiAlias(true);
		mFacePaint.setFilterBitmap(true);
		mFacePaint.setColor(0xFFFFFFFF);
		mFacePaint.setStrokeWidth(4);
		mFacePaint.setStyle(Paint.Style.STROKE);

		mBeautyBitPaint = new Paint();
		mBeautyBitPaint.setAntiAlias(true);
		mBeautyBitPaint.setDither(true);
		mBeautyBitPaint.setFilterBitmap(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas == null || isInEditMode() || mLayoutPoint == null || mCenterPoint == null)
			return;

		// While saving, mBitmap is the full-size copy that saveBitmap swapped in.
		if ((mBitmap == null || mBitmap.isRecycled()) && !mIsSaving) {
			Logger.error("Bitmap is null or recycled");
			return;
		}

		if (mSmile == null) {
			Logger.error("Error : Smile Object is null");
		}
		else {
			canvas.save();

			Matrix matrix = null;
			if (mAttacher != null) {
				matrix = new Matrix();
				matrix.set(mAttacher.getDisplayMatrix());
			}

			if (mAttacher != null && matrix != null) {
				// Saving draws onto the result bitmap at 1:1, so the zoom matrix is left out.
				if (!mIsSaving) {
					canvas.setMatrix(matrix);
				}

				if (mIsShowOriginal) {
					canvas.drawBitmap(mBitmap, 0, 0, null);
				}
				else {
					// Mesh choice: the live warp while processing, else the history slot for the
					// current progress, else the undistorted bitmap.
					if (mSmile.getMatrixAfterMove() != null && mIsProcessing) {
						canvas.drawBitmapMesh(mBitmap, mMeshWidth, mMeshHeight, mSmile.getMatrixAfterMove(), 0, null, 0, mBeautyBitPaint);
					}
					else if (mSmile.getMeshHistory() != null && mSmile.getMeshHistory().get(mSmile.getCurrentIndex()) != null) {
						canvas.drawBitmapMesh(mBitmap, mMeshWidth, mMeshHeight, mSmile.getMeshHistory().get(mSmile.getCurrentIndex()), 0, null, 0, mBeautyBitPaint);
					}
					else {
						canvas.drawBitmap(mBitmap, 0, 0, null);
					}

					// Dropping the zoom matrix before the overlays keeps them in view coordinates,
					// which the markers' touch tests use.
					canvas.restore();

					canvas.save();

					if (!mIsSaving) {
						// Markers show only when not panning and either untouched since placement
						// without processing, or after a click set mIsAreaMoving, or while no
						// progress is applied.
						if (!mIsMoving && ((mImg != null && !mIsProcessing && !mIsAreaMoved) || mIsAreaMoving || !mIsModified)) {
							for (int i = 0; i < mImg.length; i++)
								mImg[i].draw(canvas);

							// Only the selected marker gets its border and rotate control;
							// drawRect relies on draw having just refreshed the content rect.
							if (mSelectedImg != null)
								mSelectedImg.drawRect(canvas);
						}

						// The minimap stays hidden while a rotate control is held.
						if (mCrop != null && !mInController)
							mCrop.draw(canvas);
					}

					canvas.restore();
				}
			}
			else {
				canvas.restore();
			}
		}
	}

	/**
	 * Each call restarts from the original mesh, reads both marker centres into bitmap coordinates
	 * and warps with progress + 1 smudge passes. Example: centres at x 300 and 500 give mMouthSize
	 * 200 and a warp radius of 100.
	 */
	public void setProgress(int progress) {
		mIsModified = true;
		mProgress = progress;
		if (mSmile != null)
			mSmile.reset();

		if (mImg != null && mImg[0] != null && mImg[1] != null) {
			if (mImg[0].getMouthPoint() != null)
				mLeftMouth.set(mImg[0].getMouthPoint().x, mImg[0].getMouthPoint().y);

			if (mImg[1].getMouthPoint() != null)
				mRightMouth.set(mImg[1].getMouthPoint().x, mImg[1].getMouthPoint().y);
		}

		if(mLeftMouth != null && mRightMouth != null)
			mMouthSize = Math.abs(mRightMouth.x - mLeftMouth.x);

		// A zero width leaves no radius to warp, as when both corners share an x, so the call is
		// skipped and the mesh stays reset.
		if (mLeftMouth == null || mRightMouth == null || mMouthSize == 0) {}
		else
			mSmile.processSmile(mBitmap, progress, mLeftMouth, mRightMouth, mMouthSize, 1.f , mLeftBalance, mRightBalance);

		invalidate();
	}

	/**
	 * Drops the warp back to the original mesh without moving the markers.
	 */
	public void clearBitmap() {
		mIsEditable = true;
		mIsModified = false;
		if(mSmile != null) {
			mSmile.reset();
		}
	}

	/**
	 * Rebuilds the mesh for the preview, then unloads and reloads both markers at the stored mouth
	 * points; unloading first lets load start from a fresh matrix instead of compounding onto the
	 * old one.
	 */
	public void reset(boolean isFace) {
		if (mSmile != null && mBitmap != null && !mBitmap.isRecycled())
			mSmile.initVetex(mBitmap, mArraySize);

		for (ManualImg manualImg : mImg) {
			if (manualImg != null) {
				manualImg.unload();
			}
		}

		reloadImg();

		clearBitmap();
	}

	/**
	 * Non-null points go through setPos_auto; a point still at 0,0 is moved to a fixed spot first.
	 */
	public void reloadImg() {
		mImg[0].load(true, mLeftMouth);
		mImg[1].load(false, mRightMouth);
	}

	public void setProcessingFlag(boolean isProcess) {
		this.mIsProcessing = isProcess;
		invalidate();
	}

	/**
	 * Needs setActivity, which the activity constructor calls, to have created the dialog. The
	 * handles go to the fixed spots.
	 */
	private void failedDetectFace() {
		mCurrentFace = null;
		mAlertDialog.show();
		mCallback.onFaceDetectFailed();
		// Null points send load to the fixed spots and to setPos.
		mImg[0].load(true, null);
		mImg[1].load(false, null);
	}

	/**
	 * measure(0, 0) passes UNSPECIFIED specs, so the result is the view's own preferred size, not
	 * a parent constraint.
	 */
	public void setLayoutSize() {
		measure(0, 0);
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();

		mViewRect = new RectF(0, 0, mWidth, mHeight);
		invalidate();
	}

	/**
	 * Searches from the last marker down, the one drawn on top, so where the two overlap the upper
	 * one wins; containsPoint pads each rect by 25 dp.
	 */
	public ManualImg getSelectedImg(float x, float y) {
		ManualImg img = null;
		ManualImg result = null;

		for (int i = mImg.length - 1; i >= 0; i--) {
			img = mImg[i];
			if (img.containsPoint(x, y)) {
				result = img;
				break;
			}
		}

		return result;
	}

	public void setAreaMoved(boolean value) {
		mIsAreaMoved = value;
	}

	/**
	 * Redoes the distortion at full resolution on AppConfig.resultBitmap. The preview bitmap is
	 * recycled along the way, so the preview cannot be drawn afterwards.
	 */
	public boolean saveBitmap() {
		if(mIsShowOriginal)
			return false;

		if(mBitmap == null || mBitmap.isRecycled() || AppConfig.resultBitmap == null || AppConfig.resultBitmap.isRecycled() || mResizeSize == null || mRightMouth == null || mLeftMouth == null || mSmile == null) {
			Logger.error("Save error : " + mBitmap + " / " + AppConfig.resultBitmap + " / " + mResizeSize + " / " + mSmile);
			return false;
		}

		mIsSaving = true;

		// With mFacePaint null, the path form of setCropView returns early from now on.
		mFacePaint = null;

		// Result-to-preview ratio, for example 3000 / 1000 = 3; mouth points, radius and the
		// per-pass shift are all multiplied by it.
		float scale = (float) AppConfig.resultBitmap.getWidth() / mBitmap.getWidth();

		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		mAttacher.setScale(1.0f);

		MemoryUtil.clear();

		Canvas canvas = new Canvas(AppConfig.resultBitmap);

		// The mesh is rebuilt on the result size so its vertex coordinates match the scaled mouth
		// points.
		mSmile.initVetex(AppConfig.resultBitmap, mArraySize);
		mSmile.reset();

		PointF right = new PointF(mRightMouth.x * scale, mRightMouth.y * scale);
		PointF left = new PointF(mLeftMouth.x * scale, mLeftMouth.y * scale);
		float size = mMouthSize * scale;

		mSmile.processSmile(AppConfig.resultBitmap, mProgress, left, right, size, scale, mLeftBalance, mRightBalance);

		// Runs with mIsSaving set, so onDraw skips the view matrix, the handles and the minimap.
		// The warp is drawn from a full-size copy of the result: the preview is too small (or recycled).
		Bitmap preview = mBitmap;
		mBitmap = AppConfig.resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
		draw(canvas);
		mBitmap.recycle();
		mBitmap = preview;

		mIsSaving = false;
		return true;
	}

	public void setHideStatus(boolean status) {
		this.mIsHiding = status;
	}

	public void setMoving(boolean isMoving) {
		mIsMoving = isMoving;
		invalidate();
	}

	public void showOriginalBitmap(boolean isShow) {
		this.mIsShowOriginal = isShow;
		invalidate();
	}

	/**
	 * Releases the preview, both markers' bitmaps, the attacher and the minimap, and clears
	 * references; onDraw returns at once afterwards because mLayoutPoint is null.
	 */
	public void destory() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}

		for (ManualImg manualImg : mImg) {
			if (manualImg != null) {
				manualImg.unload();
			}
		}

		if (mAttacher != null)
			mAttacher.cleanup();

		mSmile = null;
		mOnTouchListener = null;
		mViewRect = null;
		mCenterPoint = null;
		mLeftMouth = null;
		mRightMouth = null;
		mLayoutPoint = null;

		if (mFaces != null) {
			mFaces.clear();
			mFaces = null;
		}

		mAlertDialog = null;

		mCurrentFace = null;
		mFacePaint = null;
		mBeautyBitPaint = null;
		mCallback = null;
		pb_beauty = null;

		if (mAttacher != null) {
			mAttacher.cleanup();
			mAttacher = null;
		}

		if (mCrop != null) {
			mCrop.release();
			mCrop = null;
		}
	}

	/**
	 * Returns early once saveBitmap has nulled mFacePaint. The value passed with the path is 25 sp
	 * divided by the attacher's scale, so 75 px at zoom 1.5 becomes 50; the CIRCLE_SIZE circle
	 * marks the point only when isSetPath is set.
	 */
	private void setCropView(Bitmap bitmap, PointF point, Path path, Paint paint, boolean isSetPath) {
		if(mAttacher == null || mFacePaint == null || mCrop == null)
			return;

		mCrop.setBitmap(bitmap);
		mCrop.setPoint(point);
		mCrop.setScale(mAttacher.getScale());
		mCrop.setPath(path, paint, DensityHelper.getInstance(getContext()).spToPx(25) / mAttacher.getScale());
		mCrop.setViewSize(getWidth(), getHeight());
		if(isSetPath)
			mCrop.setCircle(point, CIRCLE_SIZE, mFacePaint);
		else
			mCrop.setCircle(null, 0, null);
	}

	/**
	 * Centres the minimap on the finger and hands it the selected marker as a ManualArea, which
	 * draws itself through drawOnMinimap.
	 */
	private void setCropView(Bitmap bitmap, float x, float y) {
		if(mSelectedImg == null || mAttacher == null || mCrop == null)
			return;

		mCrop.setBitmap(bitmap);
		mCrop.setManualAreaBitmap(mSelectedImg);
		mCrop.setCenter(x, y);
		mCrop.setScale(mAttacher.getScale());
		mCrop.setPhotoAttacher(mAttacher);
		mCrop.setViewSize(getWidth(), getHeight());
	}

	/**
	 * Holds a 21 × 21 vertex grid over the bitmap, an untouched copy, the warp in progress and a
	 * history list indexed by progress; each processSmile starts from the untouched values.
	 */
	public static class Smile {
		private final int MESH_WIDTH = 20;
		private final int MESH_HEIGHT = 20;

		/**
		 * 441 vertices, stored as x,y pairs, so every mesh array holds 882 floats.
		 */
		private final int COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);

		private Context mContext;
		private int mMaxWidth;
		private int mMaxHeight;
		/**
		 * Input to the next smudge pass; processSmile and reset point it back at mMatrixOriginal,
		 * which stays unmodified because each pass writes a new array.
		 */
		private float[] mMatrixBeforeMove;
		private float[] mMatrixOriginal;
		private float[] mMatrixAfterMove;

		/**
		 * Slot 0 holds the original grid and the other slots start as null; processSmile stores a
		 * copy of its result in the slot named by the progress.
		 */
		private ArrayList<float[]> mMeshHistory;
		private int mCurrentIndex;
		/**
		 * Moved in steps of 2 by addCurrentIndex, redo and undo, with undo stopping at 0.
		 */
		private int mDataHistoryIndex;
		private int mArraySize;

		public Smile(Context context) {
			mContext = context;

		}

		/**
		 * Coordinates use integer division before the float store, so the last row and column land
		 * exactly on the bitmap size, which smudgeSmile's border test depends on. A 1080-wide
		 * bitmap gives x = 0, 54, …, 1080.
		 */
		public void initVetex(Bitmap bitmap, int arraySize) {
			mMaxWidth = bitmap.getWidth();
			mMaxHeight = bitmap.getHeight();
			mArraySize = arraySize;

			mMatrixBeforeMove = new float[COUNT * 2];
			mMatrixOriginal = new float[COUNT * 2];
			mMeshHistory = new ArrayList<float []>();

			int index = 0;
			for (int y = 0; y <= MESH_HEIGHT; y++) {
				float y1 = mMaxHeight * y / MESH_HEIGHT;
				for (int x = 0; x <= MESH_WIDTH; x++) {
					float x1 = mMaxWidth * x / MESH_WIDTH;
					setXY(mMatrixBeforeMove, index, x1, y1);
					setXY(mMatrixOriginal, index, x1, y1);

					index += 1;
				}
			}

			resetFaceHistory();
		}

		/**
		 * Appends a copy of the original grid, then inserts arraySize nulls at indices 1 to
		 * arraySize, pushing that copy to the end. A fresh list becomes [original, null ×
		 * arraySize]; after reset, which adds one copy first, it becomes [original, null ×
		 * arraySize, original].
		 */
		private void resetFaceHistory() {
			float[] array = new float[COUNT * 2];
			for (int i = 0; i < array.length; i++)
				array[i] = mMatrixOriginal[i];

			mMeshHistory.add(array);

			for(int i = 1; i <= mArraySize; i++) {
				mMeshHistory.add(i, null);
			}
		}

		private void setXY(float[] array, int index, float x, float y) {
			array[index * 2 + 0] = x;
			array[index * 2 + 1] = y;
		}

		/**
		 * Runs radius + 1 passes, so progress 0 still warps once; each pass smudges both corners
		 * in turn, each from the previous result. Whichever argument holds it, the corner with the
		 * smaller x is pushed toward smaller x and the other toward larger x. The result is copied
		 * into the history slot numbered radius, which onDraw reads through mCurrentIndex.
		 */
		public float[] processSmile(Bitmap bitmap, int radius, PointF left, PointF right, float mouthSize, float scale, float leftBalance, float rightBalance) {
			mCurrentIndex = radius;

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			for(int count = 0; count <= mCurrentIndex; count++) {
				if(left.x > right.x) {
					mMatrixAfterMove = smudgeSmile(mMatrixBeforeMove, COUNT, width, height, mouthSize / 2, left.x, left.y, false, scale, leftBalance, rightBalance);
					mMatrixBeforeMove = mMatrixAfterMove;

					mMatrixAfterMove = smudgeSmile(mMatrixBeforeMove, COUNT, width, height, mouthSize / 2, right.x, right.y, true, scale, leftBalance, rightBalance);
					mMatrixBeforeMove = mMatrixAfterMove;
				}
				else {
					mMatrixAfterMove = smudgeSmile(mMatrixBeforeMove, COUNT, width, height, mouthSize / 2, left.x, left.y, true, scale, leftBalance, rightBalance);
					mMatrixBeforeMove = mMatrixAfterMove;

					mMatrixAfterMove = smudgeSmile(mMatrixBeforeMove, COUNT, width, height, mouthSize / 2, right.x, right.y, false, scale, leftBalance, rightBalance);
					mMatrixBeforeMove = mMatrixAfterMove;
				}
			}

			// The next call starts from the original again; the returned array is the live one and
			// the history keeps a copy.
			mMatrixBeforeMove = mMatrixOriginal;
			float[] temp = new float[COUNT * 2];
			System.arraycopy(mMatrixAfterMove, 0, temp, 0, mMatrixAfterMove.length);
			mMeshHistory.set(mCurrentIndex, temp);

			return mMatrixAfterMove;
		}

		/**
		 * Moves each non-border vertex closer than size to the centre and copies the rest. With p
		 * = (size - d) / size, the factor is p - 0.15·sin(2πp): d = size/4 gives 0.9, d = size/2
		 * gives 0.5, d = 3·size/4 gives 0.1. That factor times 0.03 dp (x) or 0.05 dp (y), times
		 * scale and the side's balance, is the shift; it always points up, and left when
		 * isRightFace.
		 */
		private float[] smudgeSmile(float[] beforeMesh, int count, int maxWidth, int maxHeight, float size, float centerX, float centerY, boolean isRightFace, float scale, float leftBalance, float rightBalance) {
			float[] afterMesh = new float[count * 2];

			for (int i = 0; i < count * 2; i += 2) {
				float nMX = beforeMesh[i + 0];
				float nMY = beforeMesh[i + 1];

				// mesh points on the image border are never moved
				if (nMX == 0 || nMY == 0 || nMX == maxWidth || nMY == maxHeight) {
					afterMesh[i + 0] = nMX;
					afterMesh[i + 1] = nMY;
					continue;
				}

				float Dx = Math.abs(centerX - nMX);
				float Dy = Math.abs(centerY - nMY);

				float distance = (float) Math.sqrt((Dx * Dx) + (Dy * Dy));

				float w = size - distance;
				float p = w / size;

				float pp = (2 * p);
				float pw = (float) Math.sin((pp * Math.PI));
				float pw1 = -pw * 0.15f;

				if (distance < size) {
					if(isRightFace) {
						afterMesh[i + 0] = nMX - DensityHelper.getInstance(mContext).dpToPx(0.03f * (p + pw1) * scale * leftBalance);
						afterMesh[i + 1] = nMY - DensityHelper.getInstance(mContext).dpToPx((p + pw1) * 0.05f * scale * leftBalance);
					}
					else {
						afterMesh[i + 0] = nMX + DensityHelper.getInstance(mContext).dpToPx(0.03f * (p + pw1) * scale * rightBalance);
						afterMesh[i + 1] = nMY - DensityHelper.getInstance(mContext).dpToPx((p + pw1) * 0.05f * scale * rightBalance);
					}
				}
				else {
					afterMesh[i + 0] = nMX;
					afterMesh[i + 1] = nMY;
				}
			}

			return afterMesh;
		}

		/**
		 * Rebuilds the history as resetFaceHistory describes and points both working grids at the
		 * original, so onDraw shows an unwarped mesh until the next processSmile.
		 */
		public void reset() {
			if (mMeshHistory != null) {
				mMeshHistory.clear();

				float[] tempArray = new float[COUNT * 2];
				if (mMatrixOriginal != null)
					System.arraycopy(mMatrixOriginal, 0, tempArray, 0, tempArray.length);

				mMeshHistory.add(tempArray);
				resetFaceHistory();
			}

			mMatrixBeforeMove = mMatrixOriginal;
			mMatrixAfterMove = mMatrixOriginal;
			mCurrentIndex = 0;
		}

		public int getMeshWidth() { return MESH_WIDTH; }

		public int getMeshHeight() { return MESH_HEIGHT; }

		public ArrayList<float[]> getMeshHistory() { return mMeshHistory; }

		public int getCurrentIndex() { return mCurrentIndex; }

		private int getHistoryIndex() { return mDataHistoryIndex; }

		public float[] getMatrixAfterMove() { return mMatrixAfterMove; }

		private void undo() {
			if(mDataHistoryIndex != 0)
				mDataHistoryIndex -= 2;
		}

		private void redo() {
			mDataHistoryIndex += 2;
		}

		private void addCurrentIndex() {
			mDataHistoryIndex = mDataHistoryIndex + 2;
		}
	}

	/**
	 * A draggable, rotatable marker for one mouth corner: an area bitmap placed by mAreaMatrix in
	 * view coordinates, with a rotate control at its bottom-right while selected. Its centre,
	 * mapped back through the attacher, is the mouth point setProgress uses.
	 */
	public class ManualImg implements MinimapView.ManualArea {

		/**
		 * Placement is refused when the marker would lie wholly beyond this many pixels outside
		 * the display.
		 */
		private final float SCREEN_MARGIN = 7.0f;
		private final int BUTTON_PADDING = DensityHelper.getInstance(getContext()).dpToPx(7);
		/**
		 * Padding for hit tests, the selection border and the edge limit while dragging.
		 */
		private final int MARGIN_SELECT_AREA = DensityHelper.getInstance(getContext()).dpToPx(25);

		private Paint mBorderPaint;
		private Paint mPaint;
		private Bitmap mAreaBitmap;
		private Bitmap mControllerBitmap;
		private float mControllerWidth;
		private float mControllerHeight;
		private int mWidth;
		private int mHeight;

		/**
		 * Four corners clockwise from top-left plus the centre, in bitmap space; draw maps them
		 * into mPoints, so indices 8 and 9 hold the on-screen centre used as pivot.
		 */
		private float[] mOriginPoints;
		private RectF mOriginContentRect;

		private float[] mPoints;
		private float[] mLastPoints;
		private RectF mContentRect;

		private Matrix mAreaMatrix;

		private float mMinX;
		private float mMinY;

		private PointF mMouthPoint;

		private ManualImg() {
			mBorderPaint = new Paint();
			mBorderPaint.setAntiAlias(true);
			mBorderPaint.setColor(0xFFFFFFFF);
			mBorderPaint.setStrokeWidth(4);
			mBorderPaint.setStyle(Paint.Style.STROKE);

			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setFilterBitmap(true);

			mMouthPoint = new PointF();
		}

		/**
		 * Decodes the bitmaps only when absent, picks a centre, then post-applies scale and
		 * translation to the existing matrix, so a second load without unload compounds them. A
		 * landmark point is in preview-bitmap coordinates and is shifted by the attacher's display
		 * rect into view coordinates.
		 */
		public void load(boolean isLeft, PointF faceCenter) {
			if (mAreaBitmap == null) {
				if(isLeft)
					mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_smile_manual_left);
				else
					mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_smile_manual_right);
			}
			mWidth = mAreaBitmap.getWidth();
			mHeight = mAreaBitmap.getHeight();

			if (mControllerBitmap == null)
				mControllerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sticker_roate);
			mControllerWidth = mControllerBitmap.getWidth();
			mControllerHeight = mControllerBitmap.getHeight();

			float centerX = 0;
			float centerY = 0;

			// Missing points, or a landmark left at 0,0, use fixed spots: 2/5 and 4/5 of the
			// display width, and 2/3 of the resized height plus mAttacher.getDisplayRect().top. For 1080 × 1440
			// that gives x 432 or 864 and y 960 before the offset.
			if(faceCenter == null || faceCenter.x == 0 || faceCenter.y == 0) {
				if (isLeft)
					centerX = (AppConfig.screenSize.x / 5 * 2);
				else
					centerX = (AppConfig.screenSize.x / 5 * 4);

				centerY = (mResizeSize[1] / 3 * 2) + mAttacher.getDisplayRect().top;
			}
			else {
				centerX = faceCenter.x + mAttacher.getDisplayRect().left;
				centerY = faceCenter.y + mAttacher.getDisplayRect().top;
			}

			// Not applied to the matrix: setPos uses it only for the bounds check and the top-left
			// offset. A 1920 px long display side and a 200 px marker give 1920 / 200 × 0.2 =
			// 1.92.
			float scaleX = (float) (((float) Math.max(mDisplayWidth, mDisplayHeight) / Math.max(mWidth, mHeight)) * 0.2);
			float scaleY = scaleX;

			float width = mWidth;
			float height = mHeight;

			if (mOriginPoints == null) {
				mOriginPoints = new float[] {
						0, 0,
						width, 0,
						width, height,
						0, height,
						width / 2, height / 2
				};
			}

			if (mOriginContentRect == null) {
				mOriginContentRect = new RectF(0, 0, width, height);
			}

			if (mPoints == null)
				mPoints = new float[5 * 2];

			if (mLastPoints == null)
				mLastPoints = new float[5 * 2];

			if (mContentRect == null) {
				mContentRect = new RectF();
			}

			if (mAreaMatrix == null)
				mAreaMatrix = new Matrix();

			float widthRatio = (float) mWidth / mDisplayWidth;
			float heightRatio = (float) mHeight / mDisplayHeight;

			if (widthRatio < 0.25f && heightRatio < 0.25f) {
				// Both ratios are under 0.25 here, so 0.25 over the larger exceeds 1 and the clamp
				// yields 1.
				float scale = Math.min(0.25f / ((widthRatio < heightRatio) ? heightRatio : widthRatio), 1.0f);
				setInitScale(scale);
			}
			else if (widthRatio >= 0.5f || heightRatio >= 0.5f) {

				// The width ratio is used when at least 0.5, else the height ratio: 0.6 gives 0.5,
				// while 0.75 gives 0.4, which setInitScale drops as below MIN_SCALE_SIZE.
				float scale = widthRatio >= 0.5f ? Math.min(0.3f / widthRatio, 1.0f) : Math.min(0.3f / heightRatio, 1.0f);
				setInitScale(scale);
			}

			// Only a null point uses setPos, which puts the top-left at the centre minus half the
			// marker size times scaleX; any non-null point, even a 0,0 one given a fixed spot,
			// goes through setPos_auto, which centres the unscaled bitmap on it.
			if (faceCenter == null)
				setPos(centerX, centerY, scaleX, scaleY);
			else
				setPos_auto(centerX, centerY, scaleX, scaleY);
		}

		/**
		 * Recycles both bitmaps and drops the geometry, so the next load decodes again and starts
		 * from a new identity matrix.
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
		 * Returns false with the matrix unchanged when the marker would fall wholly outside the
		 * display by more than SCREEN_MARGIN.
		 */
		private boolean setPos(float x, float y, float width, float height) {
			float areaWidth = (mWidth / 2) * width;
			float areaHeight = (mHeight / 2) * height;

			if (x - areaWidth > mDisplayWidth - SCREEN_MARGIN || x + areaWidth < SCREEN_MARGIN || y - areaHeight > mDisplayHeight - SCREEN_MARGIN || y + areaHeight < SCREEN_MARGIN) {

			}
			else {
				mMinX = x - areaWidth;
				mMinY = y - areaHeight;
				mAreaMatrix.postTranslate(mMinX, mMinY);
				return true;
			}

			return false;
		}

		private boolean setPos_auto(float x, float y, float width, float height) {
			float areaWidth = (mWidth / 2) * width;
			float areaHeight = (mHeight / 2) * height;

			if (x - areaWidth > mDisplayWidth - SCREEN_MARGIN || x + areaWidth < SCREEN_MARGIN || y - areaHeight > mDisplayHeight - SCREEN_MARGIN || y + areaHeight < SCREEN_MARGIN) {

			}
			else {
				mMinX = x - areaWidth;
				mMinY = y - areaHeight;
				mAreaMatrix.postTranslate(x - (mAreaBitmap.getWidth() / 2), y - (mAreaBitmap.getHeight() / 2));

				return true;
			}

			return false;
		}

		/**
		 * On a first load mPoints is still zero, so the scale pivots on 0,0 before the translation
		 * is applied.
		 */
		private void setInitScale(float scale) {
			if (scale >= MIN_SCALE_SIZE && scale <= MAX_SCALE_SIZE)
				mAreaMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
		}

		private void setController(MotionEvent event) {
			mAreaMatrix.postRotate(rotation(event), mPoints[8], mPoints[9]);
		}

		/**
		 * Angle change around the marker centre since the last touch point, damped by 5: moving
		 * from 0° to 30° rotates by 6°.
		 */
		private float rotation(MotionEvent event) {
			float angle1 = calculateDegree(mLastPointX, mLastPointY);
			float angle2 = calculateDegree(event.getX(), event.getY());

			return (angle2 - angle1) / 5.0f;
		}

		private float calculateDegree(float x1, float y1) {
			double delta_x = x1 - mPoints[8];
			double delta_y = y1 - mPoints[9];

			double radians = Math.atan2(delta_y, delta_x);

			return (float) Math.toDegrees(radians);
		}

		/**
		 * Tests a tentative drag on a copy of the matrix, checking only the mapped top-left and
		 * bottom-right corners against the view bounds less 25 dp.
		 */
		private boolean isAreaOutOfRange(float dx, float dy) {
			float[] points = new float[5 * 2];
			Matrix matrix = new Matrix(mAreaMatrix);

			matrix.postTranslate(dx, dy);
			matrix.mapPoints(points, mOriginPoints);

			return points[0] - MARGIN_SELECT_AREA < 0 || points[1] - MARGIN_SELECT_AREA < 0 || points[4] + MARGIN_SELECT_AREA > getWidth() || points[5] + MARGIN_SELECT_AREA > getHeight();
		}

		public void setMove(float dx, float dy) {
			mAreaMatrix.postTranslate(dx, dy);
		}

		/**
		 * The hit area is centred on the content rect's bottom-right corner, where drawRect puts
		 * the control: half the control size plus 7 dp each way, and a further 5 dp to the right
		 * and bottom.
		 */
		private boolean isInController(float x, float y) {
			boolean result = false;

			if (mContentRect != null) {
				float left = mContentRect.right - mControllerWidth / 2 - BUTTON_PADDING;
				float top = mContentRect.bottom - mControllerHeight / 2 - BUTTON_PADDING;
				float right = mContentRect.right + mControllerWidth / 2 + BUTTON_PADDING + mRegionPadding;
				float bottom = mContentRect.bottom + mControllerHeight / 2 + BUTTON_PADDING + mRegionPadding;

				RectF rect = new RectF(left, top, right, bottom);
				if (rect.contains(x, y))
					result = true;
			}

			return result;
		}

		/**
		 * For the selected marker, drawRect has already grown mContentRect, so the pad is applied
		 * twice there.
		 */
		private boolean containsPoint(float x, float y) {
			RectF rect = new RectF(mContentRect);
			rect.left -= MARGIN_SELECT_AREA;
			rect.right += MARGIN_SELECT_AREA;
			rect.top -= MARGIN_SELECT_AREA;
			rect.bottom += MARGIN_SELECT_AREA;

			return rect.contains(x, y);
		}

		private float caculateLength(float x, float y) {
			float l = x - mPoints[8];
			float m = y - mPoints[9];

			return (float) Math.sqrt(l * l + m * m);
		}

		/**
		 * Uses the caller's paint but the marker's own matrix.
		 */
		public void drawOnMinimap(Canvas canvas, Paint paint) {
			if (mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null || mPaint == null) {
			}
			else {
				canvas.save();
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);

				canvas.drawBitmap(mAreaBitmap, mAreaMatrix, paint);

				canvas.restore();
			}
		}

		/**
		 * Refreshes mPoints and mContentRect from the matrix each frame; hit tests, rotation and
		 * getMouthPoint read these cached values, so they lag until the next draw.
		 */
		public void draw(Canvas canvas) {
			if (mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null || mPaint == null) {
			}
			else {
				canvas.save();

				mAreaMatrix.mapPoints(mPoints, mOriginPoints);
				mAreaMatrix.mapRect(mContentRect, mOriginContentRect);

				canvas.drawBitmap(mAreaBitmap, mAreaMatrix, mPaint);

				canvas.restore();
			}
		}

		/**
		 * Grows mContentRect in place by 25 dp; this lasts until the next draw remaps it, so touch
		 * tests between frames see the grown rectangle with the control on its corner.
		 */
		public void drawRect(Canvas canvas) {
			if (mControllerBitmap == null || mControllerBitmap.isRecycled() || mAreaMatrix == null) {
			}
			else {
				mContentRect.left -= MARGIN_SELECT_AREA;
				mContentRect.top -= MARGIN_SELECT_AREA;
				mContentRect.right += MARGIN_SELECT_AREA;
				mContentRect.bottom += MARGIN_SELECT_AREA;

				canvas.drawRect(mContentRect, mBorderPaint);
				canvas.drawBitmap(mControllerBitmap, mContentRect.right - mControllerWidth / 2, mContentRect.bottom - mControllerHeight / 2, null);
			}
		}

		/**
		 * Maps the handle centre back by dividing by mAttacher.getScale() and removing the getDisplayRect() offset.
		 * This puts the mouth points in the coordinates processSmile works in.
		 */
		private PointF getMouthPoint() {
			// With mContentRect null after unload, the last point is returned unchanged. Example:
			// centre x 540 at scale 2 with a display rect left of -100 gives 270 + 50 = 320.
			if(mMouthPoint != null && mContentRect != null)
				mMouthPoint.set((mContentRect.centerX() / mAttacher.getScale()) - mAttacher.getDisplayRect().left / mAttacher.getScale(), (mContentRect.centerY() / mAttacher.getScale()) - mAttacher.getDisplayRect().top / mAttacher.getScale());

			return mMouthPoint;
		}

		public Bitmap getBitmap() {
			return mAreaBitmap;
		}
	}

	/**
	 * Returns false while hidden or showing the original, so the view's own handling gets the
	 * event; otherwise everything goes to the attacher when mIsMoving, or edits the markers.
	 */
	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(mIsHiding || mIsShowOriginal)
				return false;

			boolean isTouch = true;

			if (mViewRect == null) {
				mViewRect = new RectF(0, 0, mWidth, mHeight);
			}

			if (mIsMoving)
				mAttacher.onTouch(v, event);
			else {
				float x = event.getX();
				float y = event.getY();

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						if (mImg != null) {
							mSelectedImg = getSelectedImg(x, y);

							// Touching the photo after a warp reports onEditReset and clears
							// mIsModified, so onDraw shows the markers again for repositioning.
							if(mIsModified) {
								mCallback.onEditReset();
								mIsModified = false;
							}

							if (mSelectedImg != null) {
								mLastPointY = y;
								mLastPointX = x;

								// Any marker's control counts, not only the selected one's, though
								// only the selected one has a control drawn.
								for (int i = 0; i < mImg.length; i++) {
									if (mImg[i] == null)
										continue;

									if (mImg[i].isInController(x, y))
										mInController = true;
								}

								// Dragging shows the minimap around the finger; rotating keeps it
								// hidden.
								if (mCrop != null && mBitmap != null && !mInController) {
									setCropView(mBitmap, x, y);
									mIsTouchDown = true;
									mCrop.show(SmileView.this);
									mCrop.updatePosition(event.getX(), event.getY());
								}
							}
							else
								isTouch = false;
						}
						else
							isTouch = false;
					}
					break;

					case MotionEvent.ACTION_UP: {
						if (mCrop != null && mSelectedImg != null && !mInController)
							mCrop.hide(SmileView.this);

						// Clears the gesture state and mIsModified, so the markers are drawn
						// again.
						mInController = false;
						mIsAreaMoving = false;
						mIsModified = false;
						invalidate();
					}
					break;

					case MotionEvent.ACTION_MOVE: {
						if (mSelectedImg != null) {
							float offsetX = event.getX() - mLastPointX;
							float offsetY = event.getY() - mLastPointY;

							// A move past 5 px on either axis marks the markers as moved.
							if (Math.abs(offsetX) > 5.0f || Math.abs(offsetY) > 5.0f) {
								mIsAreaMoved = true;
							}

							if (mInController) {
								mSelectedImg.setController(event);

								mLastPointX = x;
								mLastPointY = y;
							}
							else {
								mInController = false;

								// A drag that would cross the edge is dropped, and the last point
								// still updates, so the blocked distance is not carried over.
								if (!mSelectedImg.isAreaOutOfRange(offsetX, offsetY)) {
									mSelectedImg.setMove(offsetX, offsetY);
									invalidate();
								}

								mLastPointX = x;
								mLastPointY = y;
							}

							if (mBitmap != null && mCrop != null) {
								mCrop.updatePosition(event.getX(), event.getY());
								setCropView(mBitmap, x, y);
							}

							invalidate();
						}
						else
							isTouch = false;
					}
					default: break;
				}
			}

			return isTouch;
		}
	};

	/**
	 * Orders the screen size by orientation: a 1080 × 1920 screen gives 1080 wide and 1920 high in
	 * portrait, and 1920 × 1080 in landscape.
	 */
	private void initDisplay() {
		mRegionPadding = DensityHelper.getInstance(getContext()).dpToPx(5);

		mDisplayWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(AppConfig.screenSize.x, AppConfig.screenSize.y) : Math.min(AppConfig.screenSize.x, AppConfig.screenSize.y);
		mDisplayHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(AppConfig.screenSize.x, AppConfig.screenSize.y) : Math.max(AppConfig.screenSize.x, AppConfig.screenSize.y);

		setLayoutSize();
	}

	/**
	 * Runs face detection off the main thread on the preview bitmap, then places the markers on
	 * the main thread and reports onImageReady.
	 */
	private class LoadData extends AsyncTask<Void, Void, Void> {
		private boolean mIsAvailablePlayService = true;

		@Override
		protected void onPreExecute() {
			// Without Play Services the task still runs: doInBackground skips detection, and
			// onPostExecute, finding mFaces null, takes the failure path and reports onImageReady
			// again.
			if(mActivity != null && mActivity instanceof BaseActivity && !((BaseActivity) mActivity).checkPlayService(false, true)) {
				mIsAvailablePlayService = false;
				if(mCallback != null) {
					mCallback.onDetectUnavailable();

					if(mCallback != null)
						mCallback.onImageReady(mBitmap.getWidth(), mBitmap.getHeight());
				}
			}
			else {
				if(pb_beauty != null)
					pb_beauty.setVisibility(VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(!mIsAvailablePlayService)
				return null;

			if(mBitmap == null || mBitmap.isRecycled()) {
				Logger.error("FaceDetector : bitmap is null or recycled");
			}
			else {
				// Landmarks are needed for the mouth corners; their positions come in mBitmap's
				// pixel coordinates, the same space the markers map into.
				FaceDetector detector = new FaceDetector.Builder(mActivity)
						.setTrackingEnabled(true)
						.setLandmarkType(FaceDetector.ALL_LANDMARKS)
						.build();

				FaceDetectWrapper wrapper = new FaceDetectWrapper(detector);

				// Construct a frame using the bitmap.
				Frame frame = new Frame.Builder().setBitmap(mBitmap).build();

				mFaces = wrapper.detect(frame);

				wrapper.release();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if(mFaces != null && mFaces.size() > 0) {
				Logger.error("Success. Face size : " + mFaces.size());

				// Only Detect One Face
				mCurrentFace = mFaces.valueAt(0);

				if(mCurrentFace != null) {
					// A missing corner landmark leaves that point at its previous value, 0,0 on a
					// first run, which load replaces with a fixed spot.
					for(Landmark mark : mCurrentFace.getLandmarks()) {
						if(mark != null) {
							switch (mark.getType()) {
								case Landmark.LEFT_MOUTH:
									if(mLeftMouth != null && mark.getPosition() != null)
										mLeftMouth.set(mark.getPosition().x, mark.getPosition().y);

									break;

								case Landmark.RIGHT_MOUTH:
									if(mRightMouth != null && mark.getPosition() != null)
										mRightMouth.set(mark.getPosition().x, mark.getPosition().y);
									break;

								default:
									break;
							}
						}
					}

					if(mLeftMouth == null || mRightMouth == null) {
						Logger.error("Failed detect mouth");
						failedDetectFace();
					}
					else {
						if(mImg != null && mImg[0] != null && mImg[1] != null) {
							mImg[0].load(false, mLeftMouth);
							mImg[1].load(true, mRightMouth);
						}

						if(mSmile != null)
							mSmile.addCurrentIndex();

						mIsAreaMoved = true;
					}
				}
				else {
					failedDetectFace();
				}
			}
			else {
				Logger.error("Face detect failed");
				failedDetectFace();
			}

			if(pb_beauty != null)
				pb_beauty.setVisibility(GONE);

			// Reported on every outcome, failure included, as long as the bitmap is still usable.
			if(mCallback != null && mBitmap != null && !mBitmap.isRecycled())
				mCallback.onImageReady(mBitmap.getWidth(), mBitmap.getHeight());

			invalidate();
		}
	}
}
