/*
 * A photo view for enlarging eyes. setData copies or scales the bitmap, creates two draggable eye
 * markers (EyeManualImg) and runs Play Services face detection on an io thread. The markers are
 * then placed on the detected eye landmarks, or at default screen spots when detection fails.
 * Touch events either pan and zoom through the shared PhotoViewAttacher or move, rotate and scale
 * the selected marker while a MinimapView magnifier follows the finger. processBulgeEye applies
 * the JPBeauty bulge once per marker on a copy of the preview into mBitmapAfter. saveBitmap
 * records the marker state in history and replays every entry on the full-size
 * AppConfig.resultBitmap. destory releases bitmaps, markers and the native instance.
 */
package com.cysavan.android.gpulumera.ui;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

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
import com.cysavan.android.gpulumera.edit.beauty.MinimapView;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.cysavan.android.gpulumera.edit.beauty.FaceDetectWrapper;
import com.cysavan.android.jni.JPBeauty;
import com.elvaren.base.BaseActivity;
import com.elvaren.base.tint.TintManager;
import com.elvaren.base.ui.CustomAlertDialog;
import com.elvaren.base.helper.MemoryUtil;
import com.elvaren.base.helper.log.Logger;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class BulgeEyeView extends ImageView {
	/**
	 * Detection result from the io thread; only the face at index 0 is read.
	 */
	private SparseArray<Face> mFaces;
	private RectF mViewRect;
	private Bitmap mBitmap;
	private Bitmap mBitmapAfter;
	private int[] mResizeSize;
	private BeautyCallback mCallback;
	private PhotoViewAttacher mAttacher;
	/**
	 * Set through setHideStatus; while true the touch listener returns false and passes every
	 * event on.
	 */
	private boolean mIsHiding;

	private int mWidth;
	private int mHeight;
	/**
	 * Layout size that initSize centers the bitmap in; onDraw returns early while this or
	 * mCenterPoint is null.
	 */
	private Point mLayoutPoint;
	private PointF mCenterPoint;

	/**
	 * Two markers: index 0 is loaded with the right-eye landmark and paired with mRightBalance in
	 * processBulgeEye, and index 1 with the left eye.
	 */
	private EyeManualImg[] mImg;
	/**
	 * Marker hit by the last ACTION_DOWN, or null, which makes ACTION_MOVE report the event as
	 * unhandled.
	 */
	private EyeManualImg mSelectedImg;

	private PointF mLeftEye;
	private PointF mRightEye;
	/**
	 * Per-eye strength multipliers kept at 1.0 or above by setBalance.
	 */
	private float mRightBalance;
	private float mLeftBalance;

	/**
	 * Bounds for a marker's cumulative scale, checked by setInitScale and setController.
	 */
	public float MAX_SCALE_SIZE = 2.0f;
	public float MIN_SCALE_SIZE = 0.5f;
	/**
	 * Strength last given to processBulgeEye, truncated to int; saveBitmap stores it in history.
	 */
	private int mProgress;

	private Face mCurrentFace;
	/**
	 * Gating flags: onDraw uses them to decide whether the marker overlays are painted.
	 */
	private boolean mIsDetected;
	private boolean mIsProcessing;
	private boolean mIsAreaMoved;
	private boolean mIsMoving;

	private Activity mActivity;
	private CandyDialog mAlertDialog;
	private ProgressBar pb_beauty;

	/**
	 * Pointer position from the previous event, used for move deltas and as the previous angle in
	 * rotation().
	 */
	private float mLastPointX;
	private float mLastPointY;
	private Paint mEyePaint;

	private MinimapView mCrop;
	/**
	 * True while the gesture began on a marker's rotate/scale handle; ACTION_MOVE then calls
	 * setController instead of translating, and ACTION_UP clears it.
	 */
	private boolean mInController;

	/**
	 * Screen size ordered by orientation. EyeManualImg uses it for default marker size, initial
	 * scale ratios and the bounds in setPos.
	 */
	private int mDisplayWidth;
	private int mDisplayHeight;
	/**
	 * 5dp added to the right and bottom edges of the controller hit rect.
	 */
	private int mRegionPadding;
	/**
	 * Factor applied to landmark positions and handed to each marker, which divides by it again in
	 * getEyeCoords.
	 */
	private float mScale = 1.0f;
	private boolean mIsShowOriginal;
	/**
	 * True only inside saveBitmap; onDraw then skips the display matrix and the overlays.
	 */
	private boolean mIsSaving;
	/**
	 * Set by the click listener and cleared on ACTION_UP; while true onDraw paints the markers.
	 */
	private boolean mIsAreaMoving;
	/**
	 * Set by setBalance and processBulgeEye and cleared on ACTION_UP, so markers hide after
	 * processing until the next touch ends.
	 */
	private boolean mIsModified;
	/**
	 * Count of saves; processBulgeEyeFromHistory replays nothing while it is 0.
	 */
	private int mDataCurrentIndex;
	private ArrayList<EyeData> mDataHistory;

	/**
	 * mLayoutPoint must exist before setData, because setData calls setSize, which writes into it.
	 * mActivity is set first because the detector and MinimapView read it.
	 */
	public BulgeEyeView(Activity activity, Bitmap bitmap, int[] size, ProgressBar progressBar, BeautyCallback callback) {
		super(activity);
		mActivity = activity;
		mLayoutPoint = new Point(size[0], size[1]);

		setData(bitmap, size, progressBar, callback);
		init();
	}

	/**
	 * Leaves the bitmap unset; setData must run later, and setActivity should run before it
	 * because setData reads mActivity for detection and the minimap.
	 */
	public BulgeEyeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLayoutPoint = new Point();
		init();
	}

	public BulgeEyeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mLayoutPoint = new Point();
		init();
	}

	/**
	 * Resets the flags, builds the overlay paint and the empty history; the bitmaps are untouched.
	 */
	private void init() {
		initBooleanVariables();
		initPaint();
		mDataHistory = new ArrayList<>();
	}

	/**
	 * Creates the face-detect-failed dialog that failedGetFace shows; without this call that
	 * dialog is never shown.
	 */
	public void setActivity(Activity activity) {
		mActivity = activity;
		if (mActivity != null) {
			initDialog();
		}
	}

	/**
	 * Runs once: the mBitmap null guard makes later calls no-ops. A bitmap already at the
	 * requested size is copied to a mutable ARGB_8888 bitmap; otherwise it is scaled with the
	 * width rounded up to even, e.g. size {1081, 720} gives 1082x720.
	 */
	public void setData(Bitmap bitmap, final int[] size, final ProgressBar progressBar, final BeautyCallback beautyCallback) {
		if (mBitmap == null) {
			mCallback = beautyCallback;
			pb_beauty = progressBar;

			mResizeSize = size;
			if (bitmap.getWidth() == size[0] && bitmap.getHeight() == size[1])
				mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			else
				mBitmap = Bitmap.createScaledBitmap(bitmap, size[0] % 2 == 1 ? size[0] + 1 : size[0], size[1], true);

			// Must follow the bitmap assignment, since initSize reads mBitmap's size.
			setSize(size[0], size[1]);

			mImg = new EyeManualImg[2];
			for (int i = 0; i < mImg.length; i++) {
				mImg[i] = new EyeManualImg();
			}

			// The attacher must exist before any EyeManualImg.load, which reads its display rect
			// and scale.
			mAttacher = new PhotoViewAttacher(this);

			setImageBitmap(mBitmap);
			setOnTouchListener(mOnTouchListener);
			setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mIsAreaMoving = true;
				}
			});

			mCrop = new MinimapView(mActivity, size[0]);
			mRightBalance = mLeftBalance = 1.0f;

			// Fills mDisplayWidth/mDisplayHeight, which marker loading needs before detection
			// completes.
			initDisplay();

			// face detection
			if (mActivity != null && mActivity instanceof BaseActivity) {
				// When no detector is available, the callback is told, the image is reported ready
				// at once and markers fall back to defaults via failedGetFace; all three steps run
				// only when a callback is set.
				if (!((BaseActivity) mActivity).isDetectorAvailable(false, true)) {
					if (mCallback != null) {
						mCallback.onDetectUnavailable();
						if (mCallback != null) {
							mCallback.onImageReady(mBitmap.getWidth(), mBitmap.getHeight());
						}
						failedGetFace();
					}
				} else {
					// A detector is built and released per run on the io thread. When the bitmap
					// is missing or recycled nothing is emitted, so onNext and its onImageReady
					// never run.
					Observable.create(new ObservableOnSubscribe<SparseArray<Face>>() {
						@Override
						public void subscribe(ObservableEmitter<SparseArray<Face>> e) throws Exception {
							if (mBitmap != null && !mBitmap.isRecycled()) {
								SparseArray<Face> faces = new SparseArray<>();
								FaceDetector detector = new FaceDetector.Builder(mActivity).setTrackingEnabled(true).setLandmarkType(FaceDetector.ALL_LANDMARKS).build();
								FaceDetectWrapper wrapper = new FaceDetectWrapper(detector);
								faces = wrapper.detect(new Frame.Builder().setBitmap(mBitmap).build());
								wrapper.release();

								e.onNext(faces);
								e.onComplete();
							} else {
								Logger.e("FaceDetector : bitmap is null or recycled");
							}
						}
					}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<Face>>() {
						@Override
						public void onSubscribe(Disposable d) {
							if (pb_beauty != null)
								pb_beauty.setVisibility(VISIBLE);
						}

						@Override
						public void onNext(SparseArray<Face> value) {
							// Runs on the main thread. Landmark positions are multiplied by
							// mScale, both eyes must be found for mIsDetected, and a face with
							// only one eye counts as a failure.
							mFaces = value;

							if (mFaces != null && mFaces.size() > 0) {
								Logger.e("Success. Face size : " + mFaces.size());
								mCurrentFace = mFaces.valueAt(0);

								for (Landmark landmark : mCurrentFace.getLandmarks()) {
									switch (landmark.getType()) {
										case Landmark.LEFT_EYE:
											mLeftEye = new PointF(landmark.getPosition().x * mScale, landmark.getPosition().y * mScale);
											break;
										case Landmark.RIGHT_EYE:
											mRightEye = new PointF(landmark.getPosition().x * mScale, landmark.getPosition().y * mScale);
											break;
									}
								}

								mIsDetected = mLeftEye != null && mRightEye != null;

								if (mIsDetected && mImg != null) {
									if (mImg[0] != null && mRightEye != null)
										mImg[0].load(true, mRightEye, mScale);
									if (mImg[1] != null && mLeftEye != null)
										mImg[1].load(false, mLeftEye, mScale);

									// Marks the markers as placed; whether they are painted
									// follows the onDraw condition.
									mIsAreaMoved = true;
								} else {
									Logger.e("Face detected. But Eye elements can't detect");
									failedGetFace();
								}
							} else {
								Logger.e("Face detect failed");
								failedGetFace();
							}

							if (pb_beauty != null) {
								pb_beauty.setVisibility(GONE);
							}
							// Reported for every outcome, success or failure, with the preview
							// bitmap's size.
							if (mCallback != null)
								mCallback.onImageReady(mBitmap.getWidth(), mBitmap.getHeight());
							invalidate();
						}

						@Override
						public void onError(Throwable e) {

						}

						@Override
						public void onComplete() {

						}
					});
				}
			}
		}
	}

	/**
	 * Splits value/100 between the eyes and clamps the smaller side at 1.0: value 30 gives left
	 * 1.3 and right 1.0; value -20 gives right 1.2 and left 1.0. It only stores the factors;
	 * processBulgeEye must run again to apply them.
	 */
	public void setBalance(int value) {
		mIsModified = true;
		float level = (float) value / 100.0f;
		mRightBalance = 1.0f - level;
		mLeftBalance = 1.0f + level;
		if (mLeftBalance < 1.0f)
			mLeftBalance = 1.0f;
		if (mRightBalance < 1.0f)
			mRightBalance = 1.0f;
	}

	public void setSize(int width, int height) {
		mLayoutPoint.set(width, height);
		initSize();
	}

	private void initBooleanVariables() {
		mIsProcessing = false;
		mIsShowOriginal = false;
	}

	private void initDialog() {
		mAlertDialog = new CandyDialog(mActivity);
		mAlertDialog.setDialogType(CustomAlertDialog.AlertType.CUSTOM);
		mAlertDialog.setCustomType(CandyDialog.CustomType.FACE_DETECT_FAILED.toString());
	}

	public void setColorType(TintManager.TintMode colorType) {
		if (mAlertDialog != null) {
			mAlertDialog.setColorType(colorType);
		}
	}

	/**
	 * Integer offset centering the bitmap in the layout: layout width 1080 with bitmap width 1082
	 * gives 540 - 541 = -1.
	 */
	private void initSize() {
		if (mLayoutPoint != null) {
			mCenterPoint = new PointF((mLayoutPoint.x / 2) - (mBitmap.getWidth() / 2), (mLayoutPoint.y / 2) - (mBitmap.getHeight() / 2));
		}
	}

	/**
	 * White 4px anti-aliased stroke paint; saveBitmap drops it.
	 */
	private void initPaint() {
		mEyePaint = new Paint();
		mEyePaint.setAntiAlias(true);
		mEyePaint.setFilterBitmap(true);
		mEyePaint.setColor(Color.WHITE);
		mEyePaint.setStrokeWidth(4.0f);
		mEyePaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Feeds the minimap the unprocessed mBitmap, the selected marker, the touch point, the current
	 * zoom and the attacher; it does nothing with no selection.
	 */
	private void setCropView(Bitmap bitmap, float x, float y) {
		if (mCrop != null && mSelectedImg != null && mAttacher != null) {
			mCrop.setBitmap(bitmap);
			mCrop.setManualAreaBitmap(mSelectedImg);
			mCrop.setCenter(x, y);
			mCrop.setScale(mAttacher.getScale());
			mCrop.setPhotoAttacher(mAttacher);
			mCrop.setViewSize(getWidth(), getHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode() || mLayoutPoint == null || mCenterPoint == null || mBitmap == null || mBitmap.isRecycled())
			return;

		canvas.save();

		// The attacher's display matrix places the bitmap drawn at 0,0 where the user has zoomed
		// and panned.
		Matrix mat = null;
		if (mAttacher != null) {
			mat = new Matrix();
			mat.set(mAttacher.getDisplayMatrix());
		}
		if (mAttacher != null && mat != null) {
			if (!mIsSaving)
				canvas.setMatrix(mat);

			if (mIsShowOriginal) {
				canvas.drawBitmap(mBitmap, 0f, 0f, null);
			} else {
				if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
					canvas.drawBitmap(mBitmapAfter, 0f, 0f, null);
				} else {
					canvas.drawBitmap(mBitmap, 0f, 0f, null);
				}
				// Restored before the overlays so markers and the minimap draw in plain view
				// coordinates, the same space the touch hit tests use.
				canvas.restore();
				canvas.save();

				if (!mIsSaving && !mIsMoving) {
					// Markers and the selected frame are painted when idle and not marked moved,
					// during a click-started area move, or while nothing is modified since the
					// last touch-up.
					if (mImg != null && (!mIsProcessing && !mIsAreaMoved) || mIsAreaMoving || !mIsModified) {
						for (int i = 0; i < mImg.length; i++) {
							mImg[i].draw(canvas);
						}
						if (mSelectedImg != null) {
							mSelectedImg.drawRect(canvas);
						}
					}

					if (mCrop != null)
						mCrop.draw(canvas);
				}

				canvas.restore();
			}
		} else {
			canvas.restore();
		}
	}

	public void setAreaMoved(boolean isAreaMoved) {
		mIsAreaMoved = isAreaMoved;
		invalidate();
	}

	public void setHideStatus(boolean isHiding) {
		mIsHiding = isHiding;
	}

	/**
	 * Works on a copy of mBitmap on the io thread, so the original stays intact and repeated calls
	 * never stack. Each marker's center is converted to bitmap pixels, and its drawn width divided
	 * by the zoom gives the size argument: 300px at zoom 1.5 gives 200.
	 */
	public void processBulgeEye(final double progress) {
		Observable.create(new ObservableOnSubscribe<Object>() {
			@Override
			public void subscribe(ObservableEmitter<Object> e) throws Exception {
				mProgress = (int) progress;
				// The copy keeps mBitmap's mutability flag.
				Bitmap after = mBitmap.copy(Bitmap.Config.ARGB_8888, mBitmap.isMutable());
				mIsModified = true;

				JPBeauty jpBeauty = JPBeauty.getInstance();
				// Each pass stores the current result, so the second eye is applied on top
				// of the first. Strength is progress / 800 times the eye's balance: progress 80
				// with balance 1.3 gives 0.13.
				synchronized (jpBeauty) {
				for (int i = 0; i < 2; i++) {
					float balance = (i == 0 ? mRightBalance : mLeftBalance);

					jpBeauty.storeBitmap(after, false);
					jpBeauty.initBulgeEye();
					// A marker without coordinates is skipped, and the result from the previous
					// pass carries forward unchanged.
					if (mImg != null && mImg[i].getEyeCoords() != null) {
						jpBeauty.applyBulgeEye((int) mImg[i].getEyeCoords().x, (int) mImg[i].getEyeCoords().y, (progress / 800.0) * balance, (int) (mImg[i].getEyeSize() / mAttacher.getScale()));
						after = jpBeauty.getBitmap();
					}
					jpBeauty.uninitBulgeEye();
				}
				}

				e.onNext(after);
				e.onComplete();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
			@Override
			public void onSubscribe(Disposable d) {
				if (pb_beauty != null)
					pb_beauty.setVisibility(VISIBLE);
				// Hides the markers in onDraw until the result arrives.
				mIsProcessing = true;
			}

			@Override
			public void onNext(Object value) {
				// The previous result is recycled before being replaced, so only one processed
				// bitmap is held.
				if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
					mBitmapAfter.recycle();
					MemoryUtil.freeMemory();
				}
				mBitmapAfter = (Bitmap) value;
				if (mCallback != null) {
					mCallback.onProcessed(0, 0, 0, 0);
				}
				if (pb_beauty != null) {
					pb_beauty.setVisibility(GONE);
				}
				mIsProcessing = false;
				invalidate();
			}

			@Override
			public void onError(Throwable e) {

			}

			@Override
			public void onComplete() {

			}
		});
	}

	public void setProcessingFlag(boolean isRunning) {
		mIsProcessing = isRunning;
	}

	/**
	 * Reloading with a null point puts the markers at default spots: with a 1080px-wide screen the
	 * right marker sits at x 432 and the left at 864, vertically centered above the bottom menu.
	 */
	private void failedGetFace() {
		mCurrentFace = null;
		if (mAlertDialog != null) mAlertDialog.show();
		if (mCallback != null) {
			mCallback.onFaceDetectFailed();
		}
		if (mImg != null) {
			mImg[0].load(true, null, mScale);
			mImg[1].load(false, null, mScale);
		}
	}

	/**
	 * Refuses while the original is shown or any needed bitmap is missing. The history entry is
	 * built before the zoom is reset, so EyeData divides sizes by the zoom the user had. The
	 * factor is full-size width over preview width: 3000 / 1082 gives about 2.77.
	 */
	public boolean saveBitmap() {
		if (mIsShowOriginal) return false;
		if (mDataHistory == null || AppConfig.resultBitmap == null || AppConfig.resultBitmap.isRecycled() ||
				mImg[0] == null || mImg[1] == null || mBitmap == null || mBitmap.isRecycled() ||
				mBitmapAfter == null || mBitmapAfter.isRecycled()) {
			Logger.e("Save error : " + mDataHistory + " / " + mImg[0] + " / " + mImg[1] + " / " + mBitmap + " / " + mBitmapAfter);
			return false;
		}

		mDataHistory.add(new EyeData(mImg[0], mImg[1], mProgress, mLeftBalance, mRightBalance));
		mDataCurrentIndex++;
		mAttacher.setScale(1f);

		mIsSaving = true;

		mEyePaint = null;

		float scale = (float) AppConfig.resultBitmap.getWidth() / mBitmap.getWidth();

		// Both preview bitmaps are recycled here, so afterwards onDraw returns early and draws
		// nothing.
		if (mBitmap != null && !mBitmap.isRecycled())
			mBitmap.recycle();
		if (mBitmapAfter != null && !mBitmapAfter.isRecycled())
			mBitmapAfter.recycle();
		MemoryUtil.freeMemory();

		// The replay starts from the full-size original and recycles it after the first eye, so
		// AppConfig.resultBitmap must be reassigned from the result on the next line.
		mBitmapAfter = AppConfig.resultBitmap;
		AppConfig.resultBitmap = processBulgeEyeFromHistory(scale);

		mBitmapAfter = null;
		mIsSaving = false;

		return true;
	}

	/**
	 * Replays every history entry in order, two passes each, so two saves apply two cumulative
	 * bulges. Each pass reads mBitmapAfter, stores the result back into it and recycles the input.
	 * Coordinates and sizes are multiplied by scale, and strength is level / 800 times a stored
	 * balance. It returns null when no save was counted.
	 */
	private Bitmap processBulgeEyeFromHistory(float scale) {
		Bitmap after = null;

		JPBeauty jpBeauty = JPBeauty.getInstance();
		if (mDataCurrentIndex != 0) {
			for (int i = 0; i < mDataHistory.size(); i++) {
				EyeData data = mDataHistory.get(i);
				float fLevel = data.getLevel() / 800.0f;
				for (int j = 0; j < 2; j++) {
					jpBeauty.storeBitmap(mBitmapAfter, false);
					jpBeauty.initBulgeEye();

					float balance;
					int x;
					int y;
					float size;

					if (j == 0) {
						balance = data.getLeftBalance();
						x = (int) data.getRightCoords().x;
						y = (int) data.getRightCoords().y;
						size = data.getRightSize();
					} else {
						balance = data.getRightBalance();
						x = (int) data.getLeftCoords().x;
						y = (int) data.getLeftCoords().y;
						size = data.getLeftSize();
					}

					jpBeauty.applyBulgeEye((int) (x * scale), (int) (y * scale), fLevel * balance, (int) (size * scale));
					after = jpBeauty.getBitmap();
					jpBeauty.uninitBulgeEye();

					// Recycling the input after each pass keeps only the latest intermediate
					// alive.
					if (mBitmapAfter != null && !mBitmapAfter.isRecycled())
						mBitmapAfter.recycle();
					mBitmapAfter = after;
				}
			}
		}

		return after;
	}

	/**
	 * Besides the drawn bitmap, this toggles touch handling off and makes saveBitmap return false.
	 */
	public void showOriginalBitmap(boolean isShow) {
		mIsShowOriginal = isShow;
		invalidate();
	}

	/**
	 * Frees the processed bitmap, the marker resources, the history, the shared JPBeauty instance
	 * and the minimap, then clears references; the view cannot be reused afterwards.
	 */
	public void destory() {
		if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
			mBitmapAfter.recycle();
			mBitmapAfter = null;
		}

		if (mImg != null) {
			for (EyeManualImg i : mImg) {
				if (i != null)
					i.unload();
			}

			mImg = null;
		}

		if (mSelectedImg != null) {
			mSelectedImg.unload();
			mSelectedImg = null;
		}

		if (mDataHistory != null) {
			for (EyeData data : mDataHistory) {

			}
			mDataHistory.clear();
			mDataHistory = null;
		}

		JPBeauty.getInstance().release();

		mAttacher = null;
		mViewRect = null;
		mResizeSize = null;
		mCenterPoint = null;
		mLeftEye = null;
		mRightEye = null;
		mLayoutPoint = null;
		if (mFaces != null) {
			mFaces.clear();
			mFaces = null;
		}
		mAlertDialog = null;
		mCurrentFace = null;
		mEyePaint = null;
		mCallback = null;
		pb_beauty = null;

		if (mCrop != null) {
			mCrop.release();
			mCrop = null;
		}

		if (mAttacher != null) {
			mAttacher.cleanup();
			mAttacher = null;
		}
	}

	/**
	 * Orders the screen size by orientation: a 1080x1920 screen gives 1080 wide and 1920 high in
	 * portrait, and 1920 by 1080 in landscape. Before layout getWidth()/getHeight() return 0, so
	 * setLayoutSize can be called again later.
	 */
	private void initDisplay() {
		DensityHelper dh = DensityHelper.getInstance(getContext());
		mRegionPadding = dh.dpToPx(5);
		mDisplayWidth = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
				Math.max(AppConfig.screenSize.x, AppConfig.screenSize.y) : Math.min(AppConfig.screenSize.x, AppConfig.screenSize.y);
		mDisplayHeight = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
				Math.min(AppConfig.screenSize.x, AppConfig.screenSize.y) : Math.max(AppConfig.screenSize.x, AppConfig.screenSize.y);

		setLayoutSize(getWidth(), getHeight());
	}

	public void setLayoutSize(int width, int height) {
		mWidth = width;
		mHeight = height;

		mViewRect = new RectF(0, 0, mWidth, mHeight);
		invalidate();
	}

	/**
	 * Searches from the last marker down, so where hit areas overlap the one drawn on top wins.
	 * Each hit area is the content rect grown by 25dp.
	 */
	public EyeManualImg getSelectedImg(float x, float y) {
		EyeManualImg img = null;
		for (int i = mImg.length - 1; i >= 0; i--) {
			img = mImg[i];
			if (img.containsPoint(x, y)) {
				return img;
			}
		}

		return null;
	}

	public void setMoving(boolean isMoving) {
		mIsMoving = isMoving;
		invalidate();
	}

	/**
	 * Returning false hands the event to the view's own touch handling, which is where the click
	 * listener setting mIsAreaMoving fires.
	 */
	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (mIsHiding || mIsShowOriginal) return false;
			if (mViewRect == null) {
				mViewRect = new RectF(0, 0, mWidth, mHeight);
			}

			boolean handled = true;
			if (mIsMoving) {
				// In moving mode every event goes to the attacher for pan and zoom, and markers
				// are left alone.
				mAttacher.onTouch(v, event);
			} else {
				float touchX = event.getX();
				float touchY = event.getY();
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						if (mImg != null) {
							// Any down discards the processed result and reports onEditReset
							// before the marker hit test, so the user must process again after
							// touching.
							mSelectedImg = getSelectedImg(touchX, touchY);
							if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
								mBitmapAfter.recycle();
								mBitmapAfter = null;
								mCallback.onEditReset();
							}

							if (mSelectedImg == null) return false;
							mLastPointY = touchY;
							mLastPointX = touchX;
							for (int i = 0; i < mImg.length; i++) {
								// A down on any marker's handle switches the gesture to
								// rotate/scale, even if another marker was selected.
								if (mImg[i] != null && mImg[i].isInController(touchX, touchY)) {
									mInController = true;
								}
							}

							// The magnifier appears only for a plain drag, not while using the
							// handle.
							if (mCrop != null && !mInController) {
								setCropView(mBitmap, touchX, touchY);
								mCrop.show(BulgeEyeView.this);
								mCrop.updatePosition(event.getX(), event.getY());
							}
						} else {
							handled = false;
						}
						break;
					case MotionEvent.ACTION_UP:
						if (mCrop != null && mSelectedImg != null && !mInController) {
							mCrop.hide(BulgeEyeView.this);
						}

						// Clearing mIsModified and mIsAreaMoving here makes the markers visible
						// again on the next draw.
						mIsAreaMoving = false;
						mIsModified = false;
						mIsAreaMoved = true;

						mInController = false;
						invalidate();
						break;
					case MotionEvent.ACTION_MOVE:
						if (mSelectedImg != null) {
							// Delta since the previous event: last x 100 and now 112 gives dX 12.
							float moveX = event.getX() - mLastPointX;
							float moveY = event.getY() - mLastPointY;

							if (mInController) {
								// setController reads mLastPointX/Y as the previous angle, so they
								// are updated only after it.
								mSelectedImg.setController(event);
								mLastPointX = touchX;
								mLastPointY = touchY;
							} else {
								mInController = false;
								// A move that would push the frame plus its 25dp margin outside
								// the view is dropped; the last point is still updated, so the
								// rejected delta is not accumulated.
								if (!(mSelectedImg.isAreaOutOfRange(moveX, moveY))) {
									mSelectedImg.setMove(moveX, moveY);
									invalidate();
								}
								mLastPointX = touchX;
								mLastPointY = touchY;
							}
							if (mCrop != null) {
								mCrop.updatePosition(event.getX(), event.getY());
								setCropView(mBitmap, touchX, touchY);
							}
							invalidate();
						} else {
							handled = false;
						}
						break;
					default:
						break;
				}
			}

			return handled;
		}
	};

	/**
	 * A draggable eye marker drawn in view coordinates through mAreaMatrix. draw() maps the
	 * unscaled corners and center into mPoints and mContentRect each frame; hit tests, the
	 * controller, the eye coordinates and the eye size all read those, so they reflect the last
	 * drawn state.
	 */
	public class EyeManualImg implements MinimapView.ManualArea {
		private Matrix mAreaMatrix;
		private Bitmap mAreaBitmap;
		private int mWidth;
		private int mHeight;

		private float mMinX;
		private float mMinY;
		private float mScaleSize;
		/**
		 * Layout: indices 0-7 are the top-left, top-right, bottom-right and bottom-left corners,
		 * and 8-9 the center.
		 */
		private float[] mPoints;
		private float[] mOriginPoints;
		private RectF mContentRect;
		private RectF mOriginContentRect;
		private Paint mPaint;
		private Bitmap mControllerBitmap;
		private float mControllerWidth;
		private float mControllerHeight;
		private float[] mLastPoints;
		private Paint mBorderPaint;
		private final float SCREEN_MARGIN = 7.0f;
		private final int BUTTON_PADDING = DensityHelper.getInstance(getContext()).dpToPx(7);
		/**
		 * Padding around the content rect used for hit areas, the move bounds and the selection
		 * frame.
		 */
		private final int MARGIN_SELECT_AREA = DensityHelper.getInstance(getContext()).dpToPx(25);
		/**
		 * Copy of the outer mScale, divided out again in getEyeCoords.
		 */
		private float mScale;

		private PointF mEyePoint;

		private EyeManualImg() {
			mBorderPaint = new Paint();
			mBorderPaint.setAntiAlias(true);
			mBorderPaint.setColor(Color.WHITE);
			mBorderPaint.setStrokeWidth(4f);
			mBorderPaint.setStyle(Paint.Style.STROKE);

			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setFilterBitmap(true);

			mEyePoint = new PointF();
		}

		/**
		 * Reloads both bitmaps on every call, recycling the old ones. A detected point is shifted
		 * by the attacher's display rect into view coordinates; a null point, or one with a zero x
		 * or y, falls back to the default screen positions. The matrix and point arrays are
		 * created only on the first call.
		 */
		public void load(boolean isRight, PointF point, float scale) {
			if (mAreaBitmap != null && !mAreaBitmap.isRecycled()) {
				mAreaBitmap.recycle();
				mAreaBitmap = null;
			}
			mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_eye_manual);
			mWidth = mAreaBitmap.getWidth();
			mHeight = mAreaBitmap.getHeight();

			if (mControllerBitmap != null && !mControllerBitmap.isRecycled()) {
				mControllerBitmap.recycle();
				mControllerBitmap = null;
			}
			mControllerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sticker_roate);
			mControllerWidth = mControllerBitmap.getWidth();
			mControllerHeight = mControllerBitmap.getHeight();

			float translateX;
			float translateY;

			if (point != null && point.x != 0 && point.y != 0) {
				translateX = point.x + mAttacher.getDisplayRect().left;
				translateY = point.y + mAttacher.getDisplayRect().top;
			} else {
				translateX = isRight ? (AppConfig.screenSize.x / 5) * 2 : (AppConfig.screenSize.x / 5) * 4;
				translateY = (AppConfig.screenSize.y - AppConfig.bottomMenuHeight) / 2;
			}

			mScale = scale;

			// 20% of the longer display side over the longer bitmap side: display 1920 and bitmap
			// 200 give 1.92. It is used as the half-extent multiplier for the position bounds.
			float defaultSize = (float) (((float) Math.max(mDisplayWidth, mDisplayHeight) / Math.max(mWidth, mHeight)) * 0.2);
			mScaleSize = 0.5f;

			float w = mWidth;
			float h = mHeight;
			if (mOriginPoints == null)
				mOriginPoints = new float[]{0, 0, w, 0, w, h, 0, h, w / 2, h / 2};
			if (mOriginContentRect == null)
				mOriginContentRect = new RectF(0, 0, w, h);
			if (mPoints == null)
				mPoints = new float[10];
			if (mLastPoints == null)
				mLastPoints = new float[10];
			if (mContentRect == null)
				mContentRect = new RectF();
			if (mAreaMatrix == null)
				mAreaMatrix = new Matrix();

			// A small bitmap is capped at scale 1.0: ratios 0.185 and 0.104 give min(0.25/0.185,
			// 1) = 1.0. A large one shrinks: ratioX 0.556 gives 0.54. Results below 0.5 are
			// rejected by setInitScale. Otherwise mScaleSize stays 0.5 without any matrix scaling.
			float ratioX = (float) mWidth / (float) mDisplayWidth;
			float ratioY = (float) mHeight / (float) mDisplayHeight;
			if (ratioX < 0.25f && ratioY < 0.25f) {
				setInitScale(Math.min(0.25f / (!(ratioX < ratioY) ? ratioX : ratioY), 1.0f));
			} else if (ratioX >= 0.5f || ratioY >= 0.5f) {
				setInitScale(ratioX >= 0.5f ? Math.min(0.3f / ratioX, 1.0f) : Math.min(0.3f / ratioY, 1.0f));
			}

			// Default spots translate by the scaled box's min corner; a detected point centers the
			// raw bitmap on it.
			if (point == null)
				setPos(translateX, translateY, defaultSize, defaultSize);
			else
				setPos_auto(translateX, translateY, defaultSize, defaultSize);
		}

		/**
		 * After this draw and drawRect return early.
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
		 * Accepts the position unless the scaled box lies fully beyond the display bounds with a
		 * 7px margin. On rejection nothing is translated and the matrix keeps its previous
		 * placement.
		 */
		private boolean setPos(float x, float y, float left, float top) {
			float sw = (mWidth / 2) * left;
			float sh = (mHeight / 2) * top;

			boolean is_available = true;
			float minX = x - sw;
			float minY = y - sh;

			if (minX > mDisplayWidth - SCREEN_MARGIN || (x + sw) < SCREEN_MARGIN
					|| minY > mDisplayHeight - SCREEN_MARGIN || y + sh < SCREEN_MARGIN
					)
				is_available = false;

			if (is_available) {
				mMinX = minX;
				mMinY = minY;
				mAreaMatrix.postTranslate(mMinX, mMinY);
			}

			return is_available;
		}

		/**
		 * Same bounds test as setPos, but the accepted translation centers the unscaled bitmap on
		 * (x, y).
		 */
		private boolean setPos_auto(float x, float y, float left, float top) {
			float sw = (mWidth / 2) * left;
			float sh = (mHeight / 2) * top;

			boolean is_available = true;
			float minX = x - sw;
			float minY = y - sh;

			if (minX > mDisplayWidth - SCREEN_MARGIN || (x + sw) < SCREEN_MARGIN
					|| minY > mDisplayHeight - SCREEN_MARGIN || y + sh < SCREEN_MARGIN
					)
				is_available = false;

			if (is_available) {
				mMinX = minX;
				mMinY = minY;
				mAreaMatrix.postTranslate(x - (mAreaBitmap.getWidth() / 2), y - (mAreaBitmap.getHeight() / 2));
			}

			return is_available;
		}

		/**
		 * Values outside [MIN_SCALE_SIZE, MAX_SCALE_SIZE] are ignored. The pivot is the center
		 * from the last draw, which is (0,0) before the first draw.
		 */
		private void setInitScale(float scale_size) {

			if (scale_size >= MIN_SCALE_SIZE && scale_size <= MAX_SCALE_SIZE) {
				mAreaMatrix.postScale(scale_size, scale_size, mPoints[8], mPoints[9]);
				mScaleSize = scale_size;
			}
		}

		/**
		 * Rotates by the finger's angle change around the center, then scales by the finger
		 * distance over the distance of the bottom-right corner pushed out by 25dp, divided by
		 * 1.7. Corner 200 and finger 340 give 1.7 / 1.7 = 1.0. The scale applies only if the new
		 * cumulative scale stays in bounds and the scaled frame plus margin stays inside the view;
		 * rotation is applied either way.
		 */
		private void setController(MotionEvent event) {
			mAreaMatrix.postRotate(rotation(event), mPoints[8], mPoints[9]);

			float distance = 0.0f;
			float distance2 = 0.0f;

			distance = caculateLength(mPoints[4] + MARGIN_SELECT_AREA, mPoints[5] + MARGIN_SELECT_AREA);
			distance2 = caculateLength(event.getX(), event.getY());

			if (Math.sqrt((distance - distance2) * (distance - distance2)) > 0) {
				float scaleSize = distance2 / distance;

				scaleSize = scaleSize / 1.7F; // controller revise

				// 최대 , 최소 사이즈 제한
				float changedScale = mScaleSize * scaleSize;

				if (changedScale >= MIN_SCALE_SIZE && changedScale <= MAX_SCALE_SIZE) {


					float[] mappedPoints = new float[10];

					Matrix matrix = new Matrix(mAreaMatrix);
					matrix.postScale(scaleSize, scaleSize, mPoints[8], mPoints[9]);
					matrix.mapPoints(mappedPoints, mOriginPoints);
					if (!(mappedPoints[0] - MARGIN_SELECT_AREA < 0)) {
						if (!(mappedPoints[1] - MARGIN_SELECT_AREA < 0)) {
							if (!(mappedPoints[4] + MARGIN_SELECT_AREA > getWidth())) {
								if (!(mappedPoints[5] + MARGIN_SELECT_AREA > getHeight())) {
									mAreaMatrix.postScale(scaleSize, scaleSize, mPoints[8], mPoints[9]);
									mScaleSize = changedScale;
								}
							}

						}
					}
				}

			}
		}

		/**
		 * Difference of the atan2 angles of the previous and current pointer around the center, in
		 * degrees, then divided by 1.7: a 10 degree turn gives about 5.9.
		 */
		private float rotation(MotionEvent event) {
			float degree1 = calculateDegree(mLastPointX, mLastPointY);
			float degree2 = calculateDegree(event.getX(), event.getY());

			float rotDegree = (degree2 - degree1);

			rotDegree = rotDegree / 1.7F;   // controller revise

			return rotDegree;
		}

		private float calculateDegree(float x, float y) {
			double delta_x = (x - mPoints[8]);
			double delta_y = (y - mPoints[9]);
			double radians = Math.atan2(delta_y, delta_x);
			return (float) Math.toDegrees(radians);
		}

		/**
		 * Tests a translated copy of the matrix, so the marker itself never moves here; only the
		 * first and third mapped corners are checked against the view edges.
		 */
		private boolean isAreaOutOfRange(float dX, float dY) {

			float[] mappedPoints = new float[10];

			Matrix matrix = new Matrix(mAreaMatrix);
			matrix.postTranslate(dX, dY);
			matrix.mapPoints(mappedPoints, mOriginPoints);

			if (mappedPoints[0] - MARGIN_SELECT_AREA < 0
					|| mappedPoints[1] - MARGIN_SELECT_AREA < 0
					|| mappedPoints[4] + MARGIN_SELECT_AREA > getWidth()
					|| mappedPoints[5] + MARGIN_SELECT_AREA > getHeight())
				return true;
			else
				return false;
		}

		public void setMove(float dX, float dY) {
			mAreaMatrix.postTranslate(dX, dY);
		}

		/**
		 * Hit rect around the handle icon centered on the content rect's bottom-right corner,
		 * padded by 7dp and extended by mRegionPadding to the right and down. Null before the
		 * first draw gives false.
		 */
		private boolean isInController(float x, float y) {
			boolean result = false;

			if (mContentRect != null) {
				float right = mContentRect.right;
				float bottom = mContentRect.bottom;
				RectF controllerRect = new RectF(right - mControllerWidth / 2 - BUTTON_PADDING,
						bottom - mControllerHeight / 2 - BUTTON_PADDING,
						right + mControllerWidth / 2 + BUTTON_PADDING + mRegionPadding,
						bottom + mControllerHeight / 2 + BUTTON_PADDING + mRegionPadding);
				if (controllerRect.contains(x, y)) {
					result = true;
				}
			}
			return result;
		}

		/**
		 * Grows a copy, so mContentRect itself is unchanged.
		 */
		private boolean containsPoint(float x, float y) {
			RectF selectRect = new RectF(mContentRect);
			selectRect.left -= MARGIN_SELECT_AREA;
			selectRect.right += MARGIN_SELECT_AREA;
			selectRect.top -= MARGIN_SELECT_AREA;
			selectRect.bottom += MARGIN_SELECT_AREA;

			return selectRect.contains(x, y);
		}

		/**
		 * Distance from the marker center mapped at the last draw.
		 */
		private float caculateLength(float x, float y) {

			float delta_x = x - mPoints[8];
			float delta_y = y - mPoints[9];

			return (float) Math.sqrt((delta_x * delta_x + delta_y * delta_y));
		}

		/**
		 * Draws with the caller's paint and the current matrix, and does not refresh the mapped
		 * points.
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

		public void draw(Canvas canvas) {
			if (mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null || mPaint == null)
				return;
			canvas.save();

			// This is the only place mPoints and mContentRect are refreshed.
			mAreaMatrix.mapPoints(mPoints, mOriginPoints);
			mAreaMatrix.mapRect(mContentRect, mOriginContentRect);

			canvas.drawBitmap(mAreaBitmap, mAreaMatrix, mPaint);

			canvas.restore();
		}

		/**
		 * Grows mContentRect in place after draw() recomputed it, so for the selected marker the
		 * stored rect includes the margin. The handle hit test then matches where the icon
		 * appears, and the symmetric growth leaves the center unchanged.
		 */
		public void drawRect(Canvas canvas) {
			if (mControllerBitmap == null || mControllerBitmap.isRecycled() || mAreaMatrix == null)
				return;

			mContentRect.left -= MARGIN_SELECT_AREA;
			mContentRect.top -= MARGIN_SELECT_AREA;
			mContentRect.right += MARGIN_SELECT_AREA;
			mContentRect.bottom += MARGIN_SELECT_AREA;
			canvas.drawRect(mContentRect, mBorderPaint);
			canvas.drawBitmap(mControllerBitmap, mContentRect.right - mControllerWidth / 2, mContentRect.bottom - mControllerHeight / 2, null);
		}

		public Bitmap getBitmap() {
			return mAreaBitmap;
		}

		/**
		 * Maps the marker center from view coordinates back to bitmap coordinates. It undoes the
		 * mAttacher.getDisplayRect() offset added in load() and divides by mAttacher.getScale() and mScale.
		 */
		private PointF getEyeCoords() {
			// Example: rect center x 600, zoom 2, display left -100 and mScale 1 give (300 + 50) /
			// 1 = 350.
			if (mEyePoint != null && mContentRect != null) {
				float eyeX = (mContentRect.centerX() / mAttacher.getScale() - mAttacher.getDisplayRect().left / mAttacher.getScale()) / mScale;
				float eyeY = (mContentRect.centerY() / mAttacher.getScale() - mAttacher.getDisplayRect().top / mAttacher.getScale()) / mScale;

				mEyePoint.set(eyeX, eyeY);
			}

			return mEyePoint;
		}

		/**
		 * Horizontal span between the first two mapped corners in view pixels: with no rotation, a
		 * 200px bitmap at scale 0.5 gives 100.
		 */
		private int getEyeSize() {
			return mContentRect != null ? (int) Math.abs(mPoints[2] - mPoints[0]) : 0;
		}
	}

	/**
	 * Snapshot of one save: eye centers in bitmap pixels, sizes divided by the zoom at
	 * construction time, strength level and both balances.
	 */
	private class EyeData {
		private PointF mLeft;
		private PointF mRight;

		private float mLeftSize;
		private float mRightSize;

		private float mLevel;
		private float mLeftBalance;
		private float mRightBalance;

		/**
		 * Sizes are divided by the zoom current at the call, so they must be built before the zoom
		 * changes, as saveBitmap does.
		 */
		EyeData(EyeManualImg left, EyeManualImg right, float level, float leftBalance, float rightBalance) {
			mLeft = new PointF(left.getEyeCoords().x, left.getEyeCoords().y);
			mRight = new PointF(right.getEyeCoords().x, right.getEyeCoords().y);

			mLeftSize = left.getEyeSize() / mAttacher.getScale();
			mRightSize = right.getEyeSize() / mAttacher.getScale();

			mLevel = level;
			mLeftBalance = leftBalance;
			mRightBalance = rightBalance;
		}

		PointF getLeftCoords() {
			return mLeft;
		}

		PointF getRightCoords() {
			return mRight;
		}

		float getLeftSize() {
			return mLeftSize;
		}

		float getRightSize() {
			return mRightSize;
		}

		float getLevel() {
			return mLevel;
		}

		float getLeftBalance() {
			return mLeftBalance;
		}

		float getRightBalance() {
			return mRightBalance;
		}
	}
}
