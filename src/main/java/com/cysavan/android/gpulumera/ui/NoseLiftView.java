/*
 * Lets the user pull the image on both sides of the nose toward the middle by warping a 21×21
 * vertex mesh drawn over a preview bitmap. setData scales the input and builds the mesh. An
 * AsyncTask then runs Play Services face detection on the preview, and the nose-base and cheek
 * landmarks place a draggable, resizable overlay (NoseManualImg) over the nose; when detection
 * fails, the overlay goes to a default screen position. A slider step passed to setProgress makes
 * NoseLift apply that many paired left/right smudge passes around anchors taken from the overlay,
 * and each step's vertex array is cached so onDraw can render it with drawBitmapMesh under the
 * PhotoViewAttacher display matrix. setBalance weights the two sides, touch gestures move or scale
 * the overlay and drive a MinimapView, and saveBitmap replays the warp at full resolution into
 * AppConfig.resultBitmap.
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
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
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
import com.elvaren.base.PlayServiceActivity;
import com.elvaren.base.helper.MemoryUtil;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.tint.TintManager;
import com.elvaren.base.ui.CustomAlertDialog;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Owns three collaborators. NoseLift computes the vertex arrays, NoseManualImg is the on-screen
 * selection, and PhotoViewAttacher supplies the zoom/pan matrix that both drawing and the
 * view-to-bitmap coordinate conversion depend on.
 */
public class NoseLiftView extends ImageView {
    /**
     * Working preview at mResizeSize, with its width rounded up to even when scaled; the mesh,
     * face detection and normal drawing all use its dimensions.
     */
    private Bitmap mBitmap;
    /**
     * Caller's bitmap as passed in; reset() rebuilds the preview from it, and nothing here
     * recycles it.
     */
    private Bitmap mBitmapOriginal;
    /**
     * Detection result; only the entry at valueAt(0) is used.
     */
    private SparseArray<Face> mFaces;
    private Paint mNosePaint;
    private Face mCurrentFace;
    private Paint mBeautyBitPaint;

    /**
     * 5dp of extra hit area that isInController adds to the right and bottom of the resize handle.
     */
    private int mRegionPadding;
    private int mWidth;
    private int mHeight;
    /**
     * Screen size oriented to the current orientation; setPos uses it as the bounds for placing
     * the overlay.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;
    private boolean mIsDetected;
    private boolean mIsProcessing;
    /**
     * True in pan/zoom mode: every touch goes straight to the attacher and the overlay is not
     * drawn.
     */
    private boolean mIsMoving;
    private boolean mIsShowOriginal;
    /**
     * Set once a drag exceeds 5 px or once detection places the overlay; it is part of onDraw's
     * overlay visibility test.
     */
    private boolean mIsAreaMoved;
    private boolean mIsAreaMoving;
    /**
     * During saveBitmap, onDraw skips the display matrix and the overlays, and it draws even
     * though the preview has been recycled.
     */
    private boolean mIsSaving;
    private boolean mIsHiding;
    /**
     * Set by setProgress and setBalance and cleared on ACTION_UP; a touch-down while it is set
     * discards the cached warps through mNose.reset().
     */
    private boolean mIsModified;
    /**
     * True while a gesture that started on the resize handle is in progress; moves then rescale
     * the overlay instead of translating it.
     */
    private boolean mInController;

    /**
     * Bounds for the overlay's cumulative scale, checked by setInitScale and setController.
     */
    public float MAX_SCALE_SIZE = 3f;
    public float MIN_SCALE_SIZE = 1f;

    /**
     * In this class it is only checked for null in onDraw, so drawing waits until initSize has
     * run.
     */
    private PointF mCenterPoint;
    /**
     * Stays 1 here. NoseManualImg.load multiplies the overlay center by it, and
     * getLeftNose/getRightNose divide by it.
     */
    float mScale = 1f;

    private CandyDialog mAlertDialog;
    private RectF mViewRect;
    private RectF mSelectRect;
    /**
     * Target preview size {width, height}; the caller's array is kept by reference and reused by
     * reset and saveBitmap.
     */
    private int[] mResizeSize;
    /**
     * Per-side weights, each at least 1, multiplied into every smudge offset; 1 leaves a side
     * unweighted.
     */
    private float mLeftBalance;
    private float mRightBalance;
    /**
     * Slider step last passed to setProgress; saveBitmap replays this many passes at full size.
     */
    private int mIndex;
    private PhotoViewAttacher mAttacher;
    private float mLastPointX;
    private float mLastPointY;
    private Activity mActivity;
    /**
     * Number of warp steps; the history list holds arraySize + 1 slots, so valid steps run from 0
     * to arraySize.
     */
    private int mArraySize;
    private ProgressBar pb_beauty;

    private NoseManualImg mImg;
    private NoseLift mNose;
    private BeautyCallback mCallback;
    private MinimapView mCrop;

    /**
     * Target layout size; initSize centers the bitmap within it.
     */
    private Point mLayoutPoint;

    /**
     * Mesh cell counts taken from NoseLift (20 each), so drawBitmapMesh reads 21 × 21 vertices.
     */
    private int mMeshWidth;
    private int mMeshHeight;

    /**
     * Sets mActivity before setData, because setData hands it to NoseLift, MinimapView and the
     * detection task; no failure dialog is created unless setActivity is called later.
     */
    public NoseLiftView(final Activity activity, final Bitmap bit, final int[] point, final int arraySize, ProgressBar pb, BeautyCallback callback) {
        super(activity);
        mActivity = activity;
        mLayoutPoint = new Point(point[0], point[1]);
        setData(bit, point, arraySize, pb, callback);
        init();
    }

    /**
     * Leaves the view without an image; setActivity and then setData must be called, otherwise
     * NoseLift and the face detector receive a null context.
     */
    public NoseLiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLayoutPoint = new Point();
        init();
    }

    public NoseLiftView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLayoutPoint = new Point();
        init();
    }

    private void init() {
        initBooleanVariables();
        initPaint();
    }

    /**
     * Besides storing the activity, builds the face-detect failure dialog that failedGetFace
     * shows.
     */
    public void setActivity(Activity act) {
        mActivity = act;

        if (mActivity != null) {
            initDialog();
        }
    }

    /**
     * Does its work only while mBitmap is null, so repeat calls are ignored until destory clears
     * it. The order matters: the preview must exist before the mesh is built over it, the attacher
     * must exist before NoseManualImg.load reads its display rect, and detection starts last, on
     * the finished preview.
     */
    public void setData(Bitmap bit, int[] point, int arraySize, ProgressBar pb, BeautyCallback callback) {
        if (mBitmap == null) {
            mCallback = callback;

            pb_beauty = pb;
            mResizeSize = point;

            if (bit.getWidth() != point[0] || bit.getHeight() != point[1]) {
                // An odd target width is rounded up to even, so 1079 × 1920 becomes 1080 × 1920;
                // an input that already has the exact size is copied as mutable ARGB_8888 instead
                // and keeps its width as is.
                mBitmap = Bitmap.createScaledBitmap(bit, (point[0] % 2 == 1 ? point[0] + 1 : point[0]), point[1], true);
            } else {
                mBitmap = bit.copy(Bitmap.Config.ARGB_8888, true);
            }
            mBitmapOriginal = bit;
            mNose = new NoseLift(mActivity);
            setSize(point[0], point[1]);
            mArraySize = arraySize;
            // Lays a 21 × 21 grid over the preview, then fills the history with the unwarped grid
            // at slot 0 and nulls at slots 1 to arraySize.
            mNose.initVetex(mBitmap, mArraySize);
            mNose.reset();

            mSelectRect = new RectF();

            mMeshWidth = mNose.getMeshWidth();
            mMeshHeight = mNose.getMeshHeight();

            // Created before the listener below, which takes over the view's touch events; onTouch
            // forwards events to the attacher only in moving mode.
            mAttacher = new PhotoViewAttacher(this);
            setImageBitmap(mBitmap);

            mImg = new NoseManualImg();

            // set touch listener
            setOnTouchListener(mOnTouchListener);

            // 밸런스에 따라 달라지기때문에 1f를 중심값으로 가져간다.
            mRightBalance = 1;
            mLeftBalance = 1;

            // The minimap is sized from the target width.
            mCrop = new MinimapView(mActivity, point[0]);

            initDisplay();

            // Detection runs asynchronously; until onPostExecute, mImg has no bitmap or points, so
            // its draw returns early and isInController reports false.
            new LoadData().execute();
        }
    }

    /**
     * Refreshes the minimap with the current bitmap, the overlay, the focus point and the zoom; it
     * does nothing until the crop view, the overlay and the attacher all exist.
     */
    private void setCropView(Bitmap bit, float x, float y) {
        if (mCrop != null && mImg != null && mAttacher != null) {
            mCrop.setBitmap(bit);
            mCrop.setManualAreaBitmap(mImg);
            mCrop.setCenter(x, y);
            mCrop.setScale(mAttacher.getScale());
            mCrop.setPhotoAttacher(mAttacher);
            mCrop.setViewSize(getWidth(), getHeight());
        }
    }

    /**
     * In pan/zoom mode the whole gesture goes to the attacher. Otherwise the gesture edits the
     * overlay: starting on the handle resizes it, starting anywhere else drags it, and the minimap
     * is shown while dragging.
     */
    private OnTouchListener mOnTouchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the view's own onTouchEvent handle the event.
            if (mIsHiding)
                return false;
            if (mViewRect == null) {
                mViewRect = new RectF(0, 0, mWidth, mHeight);
            }

            if (mIsMoving) {
                mAttacher.onTouch(v, event);
            } else {
                final float x = event.getX();
                final float y = event.getY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mImg != null) {
                            mIsAreaMoving = true;
                            // The first touch after a slider change discards all cached warps and
                            // notifies the callback, since moving the overlay changes the anchors
                            // those warps were built from.
                            if (mIsModified) {
                                mNose.reset();
                                mCallback.onEditReset();
                            }

                            mLastPointY = y;
                            mLastPointX = x;

                            // The handle hit test uses mPoints from the last draw.
                            if (mImg != null && mImg.isInController(x, y)) {       // 선택영역의 크기 조절 버튼을 누른 상태
                                mInController = true;
                            } else if (mCrop != null && mImg != null && !mInController) {
                                setCropView(mBitmap, mImg.getX() , mImg.getY());
                                mCrop.show(NoseLiftView.this);
                                mCrop.updatePosition(mImg.getX(), mImg.getY());
                            }
                        } else {
                            return false;
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mImg != null) {
                            float moveX = event.getX() - mLastPointX;
                            float moveY = event.getY() - mLastPointY;

                            // Deltas are measured from the previous event, not from the gesture
                            // start; a delta of (3, 4) leaves the flag unset, while (3, 6) sets
                            // it.
                            if (Math.abs(moveX) > 5 || Math.abs(moveY) > 5) {
                                mIsAreaMoved = true;
                            }

                            if (mCrop != null) {
                                mCrop.updatePosition(mImg.getX(), mImg.getY());
                            }

                            // Resizing uses the absolute finger position relative to the handle,
                            // so the last point is updated but the delta itself is not applied.
                            if (mInController) {
                                mImg.setController(event);
                                invalidate();

                                mLastPointX = x;
                                mLastPointY = y;

                                return true;
                            } else {
                                mInController = false;

                                if (mImg != null) {
                                    setCropView(mBitmap, mImg.getX() , mImg.getY());
                                }

                                // The move is applied only if the translated area plus its margin
                                // stays inside the view; otherwise this event's motion is dropped,
                                // although the last point still advances.
                                if (!mImg.isAreaOutOfRange(moveX, moveY)) {
                                    mImg.setMove(moveX, moveY);
                                    invalidate();
                                }
                            }

                            mLastPointX = x;
                            mLastPointY = y;

                        } else {
                            return false;
                        }

                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    case MotionEvent.ACTION_UP:
                        // A resize gesture never showed the minimap, so it is hidden only after a
                        // drag.
                        if (mCrop != null && !mInController) {
                            mCrop.hide(NoseLiftView.this);
                        }

                        mIsAreaMoving = false;
                        // Clearing mIsModified here means only the first touch after a setProgress
                        // or setBalance call resets the warp cache; ACTION_CANCEL leaves all of
                        // these flags as they are.
                        mIsModified = false;
                        mInController = false;

                        if (mImg != null) {
                            return true;
                        }
                        break;
                }
            }

            return true;
        }
    };

    // 밸런스바에 따라서 발동
    public void setBalance(int progress) {
        mIsModified = true;

        float leftRatio = 1 - (progress / 100f);
        float rightRatio = 1 + (progress / 100f);

        // 좌우 밸런스 Matrix 설정
        // 오른쪽에 가까워질 수록 (+ 로 갈 수록) 왼쪽이 커져야한다.
        // 왼쪽에 가까워질 수록 (- 로 갈 수록) 오른쪽이 커져야한다.
        mLeftBalance = leftRatio;       // 오른쪽 : - 시
        mRightBalance = rightRatio;     // 왼쪽 : + 시

        if (mLeftBalance < 1) {
            mLeftBalance = 1;
        }

        if (mRightBalance < 1) {
            mRightBalance = 1;
        }

        if (mIsModified) {
            mNose.reset();
        }

        invalidate();
    }

    /**
     * Stores the layout target and recomputes mCenterPoint; initSize reads mBitmap, so this can
     * run only after the preview exists.
     */
    public void setSize(int width, int height) {
        if (mLayoutPoint != null) {
            mLayoutPoint.set(width, height);
        }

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

    /**
     * Uses integer arithmetic: a 1080 × 1920 layout with a 1080 × 1350 bitmap gives (0, 285).
     */
    private void initSize() {
        if (mLayoutPoint != null)
            mCenterPoint = new PointF(mLayoutPoint.x / 2 - mBitmap.getWidth() / 2, mLayoutPoint.y / 2 - mBitmap.getHeight() / 2);
    }

    public void setColorType(TintManager.TintMode type) {
        if (mAlertDialog != null) {
            mAlertDialog.setColorType(type);
        }
    }

    private void initPaint() {
        mNosePaint = new Paint();
        mNosePaint.setAntiAlias(true);
        mNosePaint.setFilterBitmap(true);
        mNosePaint.setColor(Color.WHITE);
        mNosePaint.setStrokeWidth(4f);
        mNosePaint.setStyle(Paint.Style.STROKE);

        // Filtering and dithering let the mesh-warped cells resample smoothly when they are
        // stretched.
        mBeautyBitPaint = new Paint();
        mBeautyBitPaint.setAntiAlias(true);
        mBeautyBitPaint.setDither(true);
        mBeautyBitPaint.setFilterBitmap(true);
    }

    /**
     * Draws in two passes. The photo is drawn under the attacher's display matrix, which is
     * skipped while saving so the output lands 1:1 on the result canvas. The canvas is then
     * restored to view coordinates for the overlay and the minimap, which are already in screen
     * space.
     */
    protected void onDraw(Canvas canvas) {
        if (isInEditMode())
            return;

        if (mLayoutPoint == null || mCenterPoint == null)
            return;

        // The recycled check is waived while saving, because mBitmap is then a temporary full-size
        // copy.
        if ((mBitmap == null || mBitmap.isRecycled()) && !mIsSaving)
            return;

        if (mNose == null)
            return;

        canvas.save();

        Matrix matrix = null;
        if (mAttacher != null) {
            matrix = new Matrix();
            matrix.set(mAttacher.getDisplayMatrix());
        }

        if(mAttacher == null || matrix == null) {
            canvas.restore();
            return;
        }

        if(!mIsSaving) {
            canvas.setMatrix(matrix);
        }

        if (mIsShowOriginal) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        } else {
            // Uses the cached vertex array for the current step; slot 0 holds the unwarped grid,
            // and a slot not yet computed (null) falls back to a plain draw.
            if (mNose != null && mNose.getNoseHistory() != null && mNose.getNoseHistory().get(mNose.getCurrentIndex()) != null) {
                // Beauty Bitmap 그리기
                canvas.drawBitmapMesh(mBitmap, mMeshWidth, mMeshHeight, mNose.getNoseHistory().get(mNose.getCurrentIndex()), 0, null, 0, mBeautyBitPaint);
            } else {
                canvas.drawBitmap(mBitmap, 0, 0, null);
            }

            // Restoring drops the display matrix, so the overlay draws in view coordinates.
            canvas.restore();
            canvas.save();

            if (!mIsSaving) {
                // The overlay shows only outside pan mode, and then only when one of these holds:
                // nothing is processing and the area has not moved, a drag is in progress, or
                // there has been no slider change since the last touch.
                if (!mIsMoving && (mImg != null && !mIsProcessing && !mIsAreaMoved || mImg != null && mIsAreaMoving || mImg != null && !mIsModified)) {
                    mImg.draw(canvas);
                }
                if (mCrop != null) {
                    mCrop.draw(canvas);
                }
            }
            canvas.restore();
        }
    }

    public void setAreaMoved(boolean moved) {
        mIsAreaMoved = moved;
    }

    /**
     * Computes or reuses the warp for the given step from the overlay's current anchors and size,
     * which getLeftNose/getRightNose convert to preview-bitmap coordinates; fdScale is 1 because
     * the preview is the bitmap being warped. The index must lie in 0..arraySize, the number of
     * history slots, and the balances come from the last setBalance.
     */
    public void setProgress(int index) {
        mIsModified = true;

        mIndex = index;

        if (mNose != null && mImg != null && mBitmap != null && !mBitmap.isRecycled() && mAttacher != null) {
            mNose.processNoseResizing(mBitmap, mIndex, mImg.getLeftNose(), mImg.getRightNose(), mImg.getNoseSize(), mAttacher.getScale(), 1, mLeftBalance, mRightBalance);
        }

        invalidate();
    }

    /**
     * Drops the cached warps, so onDraw shows slot 0, the plain grid.
     */
    public void clearBitmap() {
        if (mNose != null) {
            mNose.reset();
            invalidate();
        }
    }

    public void setProcessingFlag(boolean processing) {
        mIsProcessing = processing;
        invalidate();
    }

    /**
     * The dialog appears only if setActivity created it. The overlay is then placed at the default
     * screen position through load(null, ...), so manual editing stays possible.
     */
    private void failedGetFace() {
        mCurrentFace = null;
        clearBitmap();
        if (mAlertDialog != null) {
            mAlertDialog.show();
        }

        if (mImg != null) {
            mImg.load(null, null, null, mScale);
        }

        if (mCallback != null) {
            mCallback.onFaceDetectFailed();
        }
    }

    /**
     * Draws the plain preview with no mesh and no overlay, for a before/after comparison.
     */
    public void showOriginalBitmap(boolean original) {
        mIsShowOriginal = original;
        invalidate();
    }

    /**
     * Releases the preview, the overlay bitmaps, the attacher and the mesh, leaving the caller's
     * original bitmap alone; onDraw then returns early on the null fields.
     */
    public void destory() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (mImg != null) {
            mImg.unload();
            mImg = null;
        }

        mOnTouchListener = null;

        if (mAttacher != null) {
            mAttacher.cleanup();
            mAttacher = null;
        }

        mViewRect = null;
        mResizeSize = null;
        mCenterPoint = null;
        mLayoutPoint = null;

        if (mFaces != null) {
            mFaces.clear();
            mFaces = null;
        }

        mSelectRect = null;
        mAlertDialog = null;
        mCurrentFace = null;

        mNosePaint = null;
        mBeautyBitPaint = null;

        mCallback = null;

        if (mNose != null) {
            mNose.destory();
            mNose = null;
        }

        pb_beauty = null;
    }

    /**
     * Rebuilds the preview from the original bitmap the same way setData does, and reloads the
     * overlay at the detected nose or at the default position. The mesh and its cache inside mNose
     * are left as they are.
     */
    public void reset() {
        if (mBitmapOriginal != null && !mBitmapOriginal.isRecycled()) {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            }

            if (mImg != null) {
                mImg.unload();
            }

            if (mBitmapOriginal.getWidth() != mResizeSize[0] || mBitmapOriginal.getHeight() != mResizeSize[1]) {
                mBitmap = Bitmap.createScaledBitmap(mBitmapOriginal, (mResizeSize[0] % 2 == 1 ? mResizeSize[0] + 1 : mResizeSize[0]),
                        mResizeSize[1], true);
            } else {
                mBitmap = mBitmapOriginal.copy(Bitmap.Config.ARGB_8888, true);
            }

            if (mImg != null && mNose != null && mNose.getNose() != null && mNose.getLeftNose() != null && mNose.getRightNose() != null) {
                mImg.load(mNose.getNose(), mNose.getLeftNose(), mNose.getRightNose(), mScale);
            } else
                mImg.load(null, null, null, mScale);

            MemoryUtil.clearMemory();
        }
    }

    /*
    Display related methods
     */
    private void initDisplay() {
        mRegionPadding = (int) DensityHelper.getInstance(getContext()).dpToPx(5f);
        mDisplayWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(AppConfig.screenSize.x, AppConfig.screenSize.y) :
                Math.min(AppConfig.screenSize.x, AppConfig.screenSize.y);
        mDisplayHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                Math.min(AppConfig.screenSize.x, AppConfig.screenSize.y) : Math.max(AppConfig.screenSize.x, AppConfig.screenSize.y);

        setLayoutSize();
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, so the measured size comes from the view's own
     * content rather than from its parent.
     */
    public void setLayoutSize() {
        this.measure(0, 0);

        mWidth = this.getMeasuredWidth();
        mHeight = this.getMeasuredHeight();

        mViewRect = new RectF(0, 0, mWidth, mHeight);

        invalidate();
    }

    /*
    Save
     */
    public boolean saveBitmap() {
        if (mIsShowOriginal)
            return false;

        if (mBitmap == null || mBitmap.isRecycled() || AppConfig.resultBitmap == null || AppConfig.resultBitmap.isRecycled() || mResizeSize == null ||
                mAttacher == null || mNose == null || mImg == null) {
            Logger.e("Error : Save error " + mBitmap + " / " + AppConfig.resultBitmap + " / " + mResizeSize + " / " + mAttacher + " / " + mNose + " / " + mImg);
            return false;
        }

        mIsSaving = true;
        mNosePaint = null;

        // Ratio of result width to preview width, for example 3000 / 1000 = 3; the preview-space
        // anchors and nose size are multiplied by it.
        float scale = (float) AppConfig.resultBitmap.getWidth() / mResizeSize[0];
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }

        // The anchors depend on the attacher's zoom and display rect, so they are read before the
        // scale is reset to 1 below.
        PointF leftNose = mImg.getLeftNose();
        PointF rightNose = mImg.getRightNose();
        float noseSize = mImg.getNoseSize();
        float noseScale = mAttacher.getScale();

        if (mAttacher != null) {
            mAttacher.setScale(1f);
        }
        MemoryUtil.clearMemory();

        Canvas cv = new Canvas(AppConfig.resultBitmap);
        // The mesh is rebuilt over the result bitmap and the cache is emptied, so the step is
        // recomputed at full size instead of reusing preview-size vertices; afterwards mNose's
        // mesh spans the result bitmap.
        mNose.initVetex(AppConfig.resultBitmap, mArraySize);
        mNose.reset();
        // noseScale turns the on-screen nose size back into preview pixels, and scale lifts
        // everything to result pixels: a size of 200 at zoom 2 with scale 3 gives 300.
        mNose.processNoseResizing(AppConfig.resultBitmap, mIndex, leftNose, rightNose, noseSize, noseScale,
                scale, mLeftBalance, mRightBalance);

        // The warp is drawn from a full-size copy of the result: the preview is too small (or recycled).
        Bitmap preview = mBitmap;
        mBitmap = AppConfig.resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // draw runs onDraw with mIsSaving set, so there is no display matrix and no overlay, and
        // the warped copy is painted 1:1 over the result.
        draw(cv);
        mBitmap.recycle();
        // mBitmap points back at the preview recycled above, so normal drawing stops until reset
        // rebuilds it.
        mBitmap = preview;

        mIsSaving = false;

        return true;
    }

    /**
     * Switches touch handling between pan/zoom (true) and overlay editing (false).
     */
    public void setMoving(boolean moving) {
        mIsMoving = moving;
        invalidate();
    }

    /**
     * While set, the listener returns false for every event.
     */
    public void setHideStatus(boolean hide) {
        mIsHiding = hide;
    }

    /**
     * Works in three phases: a Play Services check on the UI thread, detection on the preview off
     * the UI thread, and overlay placement back on the UI thread. The landmarks therefore come in
     * preview-bitmap pixels.
     */
    private class LoadData extends AsyncTask<Void, Void, Void> {
        /**
         * Stays true when the activity is not a PlayServiceActivity, so detection is attempted
         * anyway.
         */
        private boolean mIsAvailablePlayService = true;

        @Override
        protected void onPreExecute() {
            if (mActivity != null && mActivity instanceof PlayServiceActivity) {
                // When services are unavailable, the callback receives onDetectUnavailable and
                // onImageReady here; onPostExecute then finds no faces and runs failedGetFace and
                // onImageReady again.
                if (!((PlayServiceActivity) mActivity).checkPlayService(false, true)) {
                    mIsAvailablePlayService = false;

                    if (mCallback != null) {
                        mCallback.onDetectUnavailable();
                        if (mCallback != null) {
                            mCallback.onImageReady(mBitmap.getWidth(), mBitmap.getHeight());
                        }
                    }
                } else {
                    if (pb_beauty != null) {
                        pb_beauty.setVisibility(VISIBLE);
                    }
                }
            } else if (pb_beauty != null) {
                pb_beauty.setVisibility(VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mIsAvailablePlayService) {
                if (mBitmap == null || mBitmap.isRecycled()) {
                    Logger.e("FaceDetector : bitmap is null or recycled");
                } else {
                    // ALL_LANDMARKS supplies the nose-base and cheek landmarks that getNose reads.
                    FaceDetector faceDetector = new FaceDetector.Builder(mActivity).setTrackingEnabled(true).setLandmarkType(FaceDetector.ALL_LANDMARKS).build();
                    FaceDetectWrapper faceDetectorWrapper = new FaceDetectWrapper(faceDetector);
                    Frame frame = new Frame.Builder().setBitmap(mBitmap).build();
                    mFaces = faceDetectorWrapper.detect(frame);
                    faceDetectorWrapper.release();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mFaces != null && mFaces.size() > 0) {
                Logger.e("Success. Face size : " + mFaces.size());

                // With several faces, only the entry with the smallest key in the SparseArray is
                // used.
                mCurrentFace = mFaces.valueAt(0);

                if (mNose != null) {
                    // getNose also computes the left and right anchors; false means one of the
                    // three landmarks was missing.
                    mIsDetected = mNose.getNose(mCurrentFace);

                    if (!mIsDetected) {
                        Logger.e("Face detected. But nose elements can't detect");
                        failedGetFace();
                    } else {
                        if (mImg != null) {
                            mImg.load(mNose.getNose(), mNose.getLeftNose(), mNose.getRightNose(), mScale);
                            mIsAreaMoved = true;
                        }
                    }
                }
            } else {
                Logger.e("Face detect failed");
                failedGetFace();
            }

            if (pb_beauty != null) {
                pb_beauty.setVisibility(GONE);
            }

            if (mCallback != null) {
                // Fires after both success and failure, with the preview's size.
                mCallback.onImageReady(mBitmap.getWidth(), mBitmap.getHeight());
            }

            invalidate();
        }

    }

    /**
     * The warp engine keeps an unwarped grid, a working grid and a per-step cache of vertex
     * arrays. Step n is n alternating left/right smudge passes applied from the unwarped grid,
     * computed once and then reused until reset.
     */
    public static class NoseLift {
        private Context mContext;
        /**
         * 20 × 20 cells give COUNT = 21 × 21 = 441 vertices, stored as 882 interleaved floats.
         */
        private final int MESH_WIDTH = 20;
        private final int MESH_HEIGHT = 20;
        private int mMaxWidth;
        private int mMaxHeight;
        private int mArraySize;
        private int mCurrentIndex;
        /**
         * Before/after cursors for the pass loop; after each computation the before cursor points
         * back at the original grid, so the next step starts unwarped.
         */
        private float[] mMatrixBeforeMove;
        private float[] mMatrixAfterMove;
        private float[] mMatrixOriginal;
        private final int COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);
        /**
         * Slot i holds step i's vertices, or null if it has not been computed yet; there are
         * arraySize + 1 slots.
         */
        private ArrayList<float[]> mNoseHistory;
        private ArrayList<NoseSmudgeData> mDataHistory;
        private PointF mNose;
        private PointF mLeftCheek;
        private PointF mRightCheek;
        private float mNoseSize;

        /**
         * Anchors at nose-base height, used by the public processNoseResizing and by the view's
         * reset() to reload the overlay.
         */
        private PointF mLeft;
        private PointF mRight;

        public NoseLift(Context context) {
            mContext = context;
            mDataHistory = new ArrayList<NoseSmudgeData>();
        }

        /**
         * Drops the engine's references to the grids, histories and landmark points.
         */
        public void destory() {
            mMatrixAfterMove = null;
            mMatrixBeforeMove = null;
            mMatrixOriginal = null;

            for (float[] tmp : mNoseHistory) {
                tmp = null;
            }
            mNoseHistory = null;

            for (NoseSmudgeData tmp : mDataHistory) {
                tmp = null;
            }
            mDataHistory = null;

            mNose = null;
            mLeftCheek = null;
            mRightCheek = null;
            mLeftCheek = null;
            mRightCheek = null;
        }

        /**
         * Initialize Vetex Array
         */
        public void initVetex(Bitmap bit, int arraySize) {
            mMaxWidth = bit.getWidth();
            mMaxHeight = bit.getHeight();
            mArraySize = arraySize;

            // Two separate arrays with identical contents: BeforeMove is the first working grid,
            // and Original is the reference copied into slot 0.
            mMatrixBeforeMove = new float[COUNT * 2];
            mMatrixOriginal = new float[COUNT * 2];
            mNoseHistory = new ArrayList<float[]>();

            int index = 0;
            for (int y = 0; y <= MESH_HEIGHT; y++) {
                float fy = mMaxHeight * y / MESH_HEIGHT;
                for (int x = 0; x <= MESH_WIDTH; x++) {
                    float fx = mMaxWidth * x / MESH_WIDTH;
                    setXY(mMatrixBeforeMove, index, fx, fy);
                    setXY(mMatrixOriginal, index, fx, fy);
                    index += 1;
                }
            }

            resetFaceHistory();
        }

        /**
         * Stores vertex index at positions 2·index (x) and 2·index + 1 (y).
         */
        private void setXY(float[] array, int index, float x, float y) {
            array[index * 2 + 0] = x;
            array[index * 2 + 1] = y;
        }

        /**
         * Rebuilds the history as a copy of the original grid followed by arraySize nulls;
         * arraySize 10 gives 11 slots.
         */
        private void resetFaceHistory() {
            if (mNoseHistory != null) {
                mNoseHistory.clear();

                float[] temp = new float[COUNT * 2];
                System.arraycopy(mMatrixOriginal, 0, temp, 0, temp.length);
                mNoseHistory.add(temp);

                for (int i = 1; i <= mArraySize; i++) {
                    mNoseHistory.add(i, null);
                }
            }
        }

        /**
         * Overrides the nose point and the anchors used by the public processNoseResizing.
         */
        public void setCoords(PointF nose, PointF left, PointF right) {
            mNose = nose;
            mLeft = left;
            mRight = right;
        }

        /**
         * Uses the same per-step cache as the private overload, but with the detected anchors. The
         * nose size is half the anchor spacing times scale, so anchors 400 apart at scale 1 give
         * 200. A filled slot is returned as is; otherwise the step is computed, a copy is stored,
         * and the computed array is returned.
         */
        public float[] processNoseResizing(Bitmap bitmap, int index, float scale, final float leftBalance, final float rightBalance) {

            mCurrentIndex = index;
            mNoseSize = (mLeft.x - mRight.x) / 2 * scale;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float leftX = mLeft.x * scale;
            float leftY = mLeft.y * scale;
            float rightX = mRight.x * scale;
            float rightY = mRight.y * scale;

            // leftBalance : 오른쪽 / rightBalance : 왼쪽

            if (mNoseHistory.get(mCurrentIndex) == null) {
                // Step n runs n rounds, each a left pass followed by a right pass over the
                // previous result, so the effects accumulate: step 3 runs six smudges.
                for (int i = 0; i < mCurrentIndex; i++) {
                    mMatrixAfterMove = smudgeNose(mMatrixBeforeMove, COUNT, width, height, mNoseSize, leftX, leftY, scale, leftBalance, true);
                    mMatrixBeforeMove = mMatrixAfterMove;
                    mMatrixAfterMove = smudgeNose(mMatrixBeforeMove, COUNT, width, height, mNoseSize, rightX, rightY, scale, rightBalance, false);
                    mMatrixBeforeMove = mMatrixAfterMove;
                }

                // Rewinds the working grid to the unwarped one; this works because smudgeNose
                // writes into a new array and never into its input.
                mMatrixBeforeMove = mMatrixOriginal;

                float[] temp = new float[COUNT * 2];
                System.arraycopy(mMatrixAfterMove, 0, temp, 0, temp.length);

                mNoseHistory.set(mCurrentIndex, temp);
            } else if (mNoseHistory.get(mCurrentIndex) != null) {
                return mNoseHistory.get(mCurrentIndex);
            }

            return mMatrixAfterMove;
        }

        /**
         * Called by setProgress and saveBitmap. Anchors and size arrive in preview coordinates:
         * fdScale converts them to the target bitmap, and size / noseScale removes the on-screen
         * zoom from the overlay's nose width. A filled slot is left alone, so new anchors or
         * balances at the same step have no effect until reset() empties the cache.
         */
        private void processNoseResizing(Bitmap bit, int index, PointF left, PointF right, float size, float noseScale, float fdScale, final float leftBalance, final float rightBalance) {
            mCurrentIndex = index;

            if (mNoseHistory.get(mCurrentIndex) == null) {
                int width = bit.getWidth();
                int height = bit.getHeight();
                float noseSize = (size / noseScale) * fdScale;
                float leftX = left.x * fdScale;
                float leftY = left.y * fdScale;
                float rightX = right.x * fdScale;
                float rightY = right.y * fdScale;

                // leftBalance / rightBalance 계산.
                // Main Thread에서 mLeftBalance / mRightBalance 의 값을 지속적으로 수정할 수 있으므로 값을 초기화 시켜둔다.
                // leftBalance : 오른쪽 / rightBalance : 왼쪽

                for (int i = 0; i < mCurrentIndex; i++) {
                    mMatrixAfterMove = smudgeNose(mMatrixBeforeMove, COUNT, width, height, noseSize, leftX, leftY, fdScale, leftBalance, true);
                    mMatrixBeforeMove = mMatrixAfterMove;
                    mMatrixAfterMove = smudgeNose(mMatrixBeforeMove, COUNT, width, height, noseSize, rightX, rightY, fdScale, rightBalance, false);
                    mMatrixBeforeMove = mMatrixAfterMove;
                }

                mMatrixBeforeMove = mMatrixOriginal;

                float[] temp = new float[COUNT * 2];
                System.arraycopy(mMatrixAfterMove, 0, temp, 0, temp.length);

                mNoseHistory.set(mCurrentIndex, temp);
            }
        }

        /**
         * Collects the nose base and both cheeks from the face's landmarks. When all three are
         * present, the left anchor goes 1/22 of the face width toward smaller x from the left
         * cheek and the right anchor the same distance toward larger x from the right cheek, both
         * at nose-base height; a face 440 wide offsets each by 20.
         */
        private boolean getNose(final Face face) {
            if (face == null) {
                return false;
            }

            for (Landmark landmark : face.getLandmarks()) {
                int type = landmark.getType();

                switch (type) {
                    case Landmark.NOSE_BASE:
                        mNose = new PointF(landmark.getPosition().x, landmark.getPosition().y);
                        break;
                    case Landmark.LEFT_CHEEK:
                        mLeftCheek = new PointF(landmark.getPosition().x, landmark.getPosition().y);
                        break;
                    case Landmark.RIGHT_CHEEK:
                        mRightCheek = new PointF(landmark.getPosition().x, landmark.getPosition().y);
                        break;
                }
            }

            if (mNose != null && mLeftCheek != null && mRightCheek != null) {
                mLeft = new PointF(mLeftCheek.x - (face.getWidth() / 22), mNose.y);
                mRight = new PointF(mRightCheek.x + (face.getWidth() / 22), mNose.y);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns a new vertex array in which each interior vertex within maxDistance of the event
         * point moves horizontally, toward smaller x when isLeft and toward larger x otherwise, by
         * toPixel(0.05 × (ratio + m) × scale × balance). Here ratio = (maxDistance − d) /
         * maxDistance and m = −0.15·sin(2π·ratio). Other vertices keep their place.
         */
        private float[] smudgeNose(float[] data, int arrayCount, int maxWidth, int maxHeight, float maxDistance, float eventX, float eventY, float scale, final float balance, final boolean isLeft) {
            float eventDistance;
            float xDistance;
            float yDistance;
            float maxDistanceRatio;

            float[] result = new float[arrayCount * 2];
            DensityHelper handlerAnimationUtil = DensityHelper.getInstance(mContext);
            for (int i = 0; i < arrayCount * 2; i += 2) {
                float indexX = data[i + 0];
                float indexY = data[i + 1];

                // Vertices lying exactly on an image edge are copied unchanged, which keeps the
                // outline fixed.
                if (indexX == 0 || indexY == 0 || indexX == maxWidth || indexY == maxHeight) {
                    result[i + 0] = indexX;
                    result[i + 1] = indexY;
                } else {
                    xDistance = Math.abs(eventX - indexX);
                    yDistance = Math.abs(eventY - indexY);

                    eventDistance = (float) Math.sqrt((xDistance * xDistance) + (yDistance * yDistance));
                    // ratio is 1 at the event point and 0 at the radius; beyond the radius it
                    // turns negative, but the branch below leaves those vertices unchanged.
                    maxDistanceRatio = (maxDistance - eventDistance) / maxDistance;

                    float s = 0.05f;

                    // s를 역순으로 가중치를 두지 않고 고정값으로 주었을 때, 코 이동 시 눈, 입 등 다른 부분이 같이 왜곡되는 현상이 생김.
                    // Ratio 에 따라 Sin Wave 값을 가중치로 주었을 때, 기존 보다 자연스럽게 변화되어 쉐딩 효과가 나타나는 형태의 변화가 생김.
                    float m = (float) -Math.sin(2 * maxDistanceRatio * Math.PI) * 0.15f;

                    // With maxDistance 100: d = 25 gives ratio 0.75, m = +0.15 and a factor of
                    // 0.05 × 0.9 = 0.045; d = 50 gives m = 0 and 0.025; d = 75 gives m = −0.15 and
                    // 0.005. ratio + m rises from 0 across (0, 1], so the factor is never
                    // negative.
                    if (eventDistance < maxDistance) {
                        // With the left anchor at the larger x, as getLeftNose and getRightNose
                        // produce, both passes move their vertices toward the middle between the
                        // anchors.
                        if (isLeft) {
                            result[i + 0] = indexX - handlerAnimationUtil.toPixel(s * (maxDistanceRatio+m) * scale * balance);
                            result[i + 1] = indexY;
                        } else {
                            result[i + 0] = indexX + handlerAnimationUtil.toPixel(s * (maxDistanceRatio+m) * scale * balance);
                            result[i + 1] = indexY;
                        }
                    } else {
                        result[i + 0] = indexX;
                        result[i + 1] = indexY;
                    }
                }
            }

            return result;
        }

        /**
         * Empties the cache to the original copy plus nulls and points both cursors and the step
         * at the unwarped grid.
         */
        public void reset() {
            mNoseHistory.clear();

            float[] temp = new float[COUNT * 2];
            System.arraycopy(mMatrixOriginal, 0, temp, 0, temp.length);

            mNoseHistory.add(temp);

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

        /**
         * The returned list is the live cache, which onDraw reads on each frame.
         */
        public ArrayList<float[]> getNoseHistory() {
            return mNoseHistory;
        }

        public int getCurrentIndex() {
            return mCurrentIndex;
        }

        private ArrayList<NoseSmudgeData> getDataHistory() {
            return mDataHistory;
        }

        private void addDataHistory(int index, PointF nose, PointF left, float right, float fdScale) {
            mDataHistory.add(new NoseSmudgeData(index, nose, left, right, fdScale));
        }

        private PointF getNose() {
            return mNose;
        }

        private PointF getLeftNose() {
            return mLeft;
        }

        private PointF getRightNose() {
            return mRight;
        }

        /**
         * Holds one step's index, two points, a size and a scale, each set only in the
         * constructor.
         */
        private class NoseSmudgeData {
            private int mIndex;
            private PointF mLeft;
            private PointF mRight;
            private float mSize;
            private float mScale;

            public NoseSmudgeData(int index, PointF left, PointF right, float size, float scale) {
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

    /**
     * The on-screen selection is an area bitmap placed by mAreaMatrix, with a border drawn 25dp
     * outside it and a resize handle 25dp beyond its bottom-right corner. mPoints holds the mapped
     * corners and center and is refreshed on each draw, so hit tests and anchor reads use the last
     * drawn position. As an inner class, it reads the outer view's attacher, display size and
     * resources.
     */
    public class NoseManualImg implements MinimapView.ManualArea {
        /**
         * Raw-pixel margin that setPos uses against the display bounds.
         */
        private final float SCREEN_MARGIN = 10f;
        private final int BUTTON_PADDING = (int) DensityHelper.getInstance(getContext()).dpToPx(10f);
        private final int MARGIN_SELECT_AREA = (int) DensityHelper.getInstance(getContext()).dpToPx(25f);
        private Bitmap mAreaBitmap;
        private Matrix mAreaMatrix;
        private float mHeight;
        private float mWidth;
        private float mMinX;
        private float mMinY;
        private PointF mLeftNose;
        private PointF mRightNose;
        private PointF mCurrentPoint;

        private float mControllerWidth;
        private float mControllerHeight;
        /**
         * Mapped points in mOriginPoints order: [0,1] top-left, [2,3] top-right, [4,5]
         * bottom-right, [6,7] bottom-left, [8,9] center.
         */
        private float[] mPoints;
        private float[] mLastPoints;
        private float[] mOriginPoints;
        private RectF mContentRect;
        private RectF mOriginContentRect;
        private float mScale;
        private Paint mBorderPaint;
        private Paint mPaint;

        /**
         * Cumulative overlay scale, which setInitScale and setController keep within
         * MIN_SCALE_SIZE..MAX_SCALE_SIZE.
         */
        private float mScaleSize = 1;

        private NoseManualImg() {
            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setColor(Color.WHITE);
            mBorderPaint.setStrokeWidth(4f);
            mBorderPaint.setStyle(Paint.Style.STROKE);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);

            mLeftNose = new PointF();
            mRightNose = new PointF();
            mCurrentPoint = new PointF();
        }

        /**
         * Without a nose, the overlay is centered on the screen above the bottom menu. With a
         * nose, its bitmap coordinate is shifted by the image's on-screen offset: nose x 300 with
         * a display rect left of 40 at zoom 1 gives 340. The matrix and arrays are reused, so
         * transforms add to earlier ones unless unload ran first.
         */
        public void load(PointF nose, PointF left, PointF right, float scale) {
            if (mAreaBitmap == null) {
                mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_noselift_manual);
            }

            mWidth = mAreaBitmap.getWidth();
            mHeight = mAreaBitmap.getHeight();

            if (mControllerBitmap == null) {
                mControllerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_noselift_manual_move);
            }

            mControllerWidth = mControllerBitmap.getWidth();
            mControllerHeight = mControllerBitmap.getHeight();

            float noseX, noseY;
            if (nose == null) {
                noseX = AppConfig.screenSize.x / 2;
                noseY = (AppConfig.screenSize.y - AppConfig.bottomMenuHeight) / 2;
            } else {
                noseX = nose.x + (mAttacher.getDisplayRect().left / mAttacher.getScale());
                noseY = nose.y + (mAttacher.getDisplayRect().top / mAttacher.getScale());
            }

            float size;
            if (left != null && right != null) {
                // Scale is 1 + area width / anchor spacing, so 200 / 400 gives 1.5. Anchors with
                // equal x give an infinite size, which setInitScale's range check refuses to
                // apply.
                size = 1 + mAreaBitmap.getWidth() / (Math.abs(left.x - right.x));
            } else {
                size = 1.3f;
            }

            mScaleSize = size;
            mScale = scale;
            noseX *= mScale;
            noseY *= mScale;

            float w = mWidth;
            float h = mHeight;
            if (mOriginPoints == null) {
                mOriginPoints = new float[] {0, 0, w, 0, w, h, 0, h,
                        w / 2f, h / 2f};
            }
            if (mOriginContentRect == null) {
                mOriginContentRect = new RectF(0, 0, w, h);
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

            setInitScale(size);
            setPos(noseX, noseY, size, size);
        }

        /**
         * Recycles both bitmaps and drops the geometry, so the next load rebuilds it; until then,
         * hit tests fail and getX/getY return 0.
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
         * Translates the area so its scaled box centers on the given point; a width of 200 at
         * scale 1.5 centered at x 500 puts the left edge at 350. If the box would lie entirely
         * beyond the 10 px display margin, nothing moves and false is returned.
         */
        private boolean setPos(float centerX, float centerY, float scaleX, float scaleY) {
            boolean result = true;

            float offsetX = mWidth / 2 * scaleX;
            float offsetY = mHeight / 2 * scaleY;
            float relativeLeftPosition = centerX - offsetX;
            float relativeTopPosition = centerY - offsetY;

            if ((relativeLeftPosition > (mDisplayWidth - SCREEN_MARGIN)) || ((centerX + offsetX) < SCREEN_MARGIN)
                    || (relativeTopPosition > (mDisplayHeight - SCREEN_MARGIN)) || ((centerY + offsetY) < SCREEN_MARGIN))
                return false;

            mMinX = relativeLeftPosition;
            mMinY = relativeTopPosition;

            if (mAreaMatrix != null) {
                mAreaMatrix.postTranslate(mMinX, mMinY);
                mAreaMatrix.mapPoints(mPoints);
            }

            if (mCurrentPoint != null) {
                mCurrentPoint.set(mMinX, mMinY);
            }

            return result;
        }

        /**
         * Scales about the center held in mPoints, which is all zeros on a first load, so the
         * scale then pivots on the origin before setPos translates.
         */
        private void setInitScale(float scale) {

            if (scale >= MIN_SCALE_SIZE && scale <= MAX_SCALE_SIZE) {
                if (mAreaMatrix != null) {
                    mAreaMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
                }
                mScaleSize = scale;
            }
        }

        /**
         * Resizes by the ratio of the finger's distance from the center to the handle's distance:
         * a handle 100 px away and a finger 120 px away give 1.2, so scale 1.5 becomes 1.8. The
         * change is dropped if the result leaves the scale bounds or the trial box plus margin
         * would cross the view's edges.
         */
        private void setController(MotionEvent event) {
            float distance = caculateLength(mPoints[4] + MARGIN_SELECT_AREA, mPoints[5] + MARGIN_SELECT_AREA);
            float newDistance = caculateLength(event.getX(), event.getY());

            // Equivalent to distance differing from newDistance.
            if (Math.sqrt((distance - newDistance) * (distance - newDistance)) > 0) {
                float newScale = newDistance / distance;
                float calculateScale = mScaleSize * newScale;

                if (calculateScale < MIN_SCALE_SIZE || calculateScale > MAX_SCALE_SIZE) {
                    return;
                }

                float[] thisPoints = new float[10];
                Matrix tempMatrix = new Matrix(mAreaMatrix);
                tempMatrix.postScale(newScale, newScale, mPoints[8], mPoints[9]);
                tempMatrix.mapPoints(thisPoints, mOriginPoints);

                if (thisPoints[0] - MARGIN_SELECT_AREA < 0 || thisPoints[1] - MARGIN_SELECT_AREA < 0 || thisPoints[4] + MARGIN_SELECT_AREA > getWidth()
                        || thisPoints[5] + MARGIN_SELECT_AREA > getHeight()) {
                } else {
                    mAreaMatrix.postScale(newScale, newScale, mPoints[8], mPoints[9]);
                    mScaleSize = calculateScale;
                }
            }
        }

        /**
         * Tests a trial translation on a copy of the matrix so the real one stays untouched; it
         * also returns true when the area is not loaded, which blocks drags before load.
         */
        private boolean isAreaOutOfRange(float dx, float dy) {
            if (mAreaMatrix == null || mOriginPoints == null) {
                return true;
            }
            float[] thisPoints = new float[10];
            Matrix tempMatrix = new Matrix(mAreaMatrix);
            tempMatrix.postTranslate(dx, dy);
            tempMatrix.mapPoints(thisPoints, mOriginPoints);

            if (thisPoints[0] - MARGIN_SELECT_AREA < 0 || thisPoints[1] - MARGIN_SELECT_AREA < 0 || thisPoints[4] + MARGIN_SELECT_AREA > getWidth()
                    || thisPoints[5] + MARGIN_SELECT_AREA > getHeight()) { // Controller가 랜더링 되는 떄문에 오른쪽과 아래가 조금 빨리 잘리게 된다.
                return true;
            }

            return false;
        }

        private void setMove(float dx, float dy) {
            if (mAreaMatrix != null) {
                mAreaMatrix.postTranslate(dx, dy);
            }

            if (mCurrentPoint != null) {
                mCurrentPoint.set(mCurrentPoint.x + dx, mCurrentPoint.y + dy);
            }
        }

        /**
         * The hit box is the handle bitmap centered at the bottom-right corner plus the margin,
         * padded by 10dp on each side and by mRegionPadding (5dp) more on the right and bottom.
         */
        private boolean isInController(float cX, float cY) {
            if (mPoints == null) {
                return false;
            }

            float x = mPoints[4] + MARGIN_SELECT_AREA;
            float y = mPoints[5] + MARGIN_SELECT_AREA;

            boolean controllerRegion = (new RectF(x - mControllerWidth / 2 - BUTTON_PADDING,
                    y - mControllerHeight / 2 - BUTTON_PADDING, x + mControllerWidth / 2
                    + BUTTON_PADDING + mRegionPadding, y + mControllerHeight / 2 + BUTTON_PADDING
                    + mRegionPadding)).contains(cX, cY);

            if (controllerRegion) {
                return true;
            }

            return false;
        }

        /**
         * Distance from the area's last drawn center.
         */
        private float caculateLength(float cx, float cy) {
            float x = cx - mPoints[8];
            float y = cy - mPoints[9];

            return (float) Math.sqrt(x * x + y * y);
        }

        /**
         * Maps the origin points and rect through the matrix first, which keeps mPoints current
         * for the touch code; it then draws the area, the border inflated by the margin, and the
         * handle.
         */
        public void draw(Canvas canvas) {
            if (mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null || mContentRect == null || mBorderPaint == null)
                return;

            canvas.save();

            mAreaMatrix.mapPoints(mPoints, mOriginPoints);
            mAreaMatrix.mapRect(mContentRect, mOriginContentRect);
            canvas.drawBitmap(mAreaBitmap, mAreaMatrix, mPaint);

            mContentRect.left -= MARGIN_SELECT_AREA;
            mContentRect.top -= MARGIN_SELECT_AREA;
            mContentRect.right += MARGIN_SELECT_AREA;
            mContentRect.bottom += MARGIN_SELECT_AREA;

            canvas.drawRect(mContentRect, mBorderPaint);
            // The handle uses mBorderPaint, so startAlphaAnimation fades it along with the border.
            canvas.drawBitmap(mControllerBitmap, mPoints[4] + MARGIN_SELECT_AREA - mControllerWidth / 2,
                    mPoints[5] + MARGIN_SELECT_AREA - mControllerHeight / 2, mBorderPaint);
            canvas.restore();
        }

        /**
         * Fades the area, border and handle from 255 to 0 over 200 ms by setting both paints'
         * alpha on each frame and invalidating.
         */
        public void startAlphaAnimation() {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(255, 0);
            valueAnimator.setDuration(200);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator arg0) {
                    int value = (Integer) arg0.getAnimatedValue();
                    mPaint.setAlpha(value);
                    mBorderPaint.setAlpha(value);
                    invalidate();
                }

            });
            valueAnimator.start();
        }

        /**
         * Converts the point half a nose width right of the center from view to preview-bitmap
         * coordinates by subtracting the display-rect offset and dividing by the zoom and by
         * mScale. Center x 500, nose size 100, rect left 50 and zoom 2 give 250. The same PointF
         * is reused on every call.
         */
        private PointF getLeftNose() {
            if (mLeftNose == null || mPoints == null || mAttacher == null) {
                return null;
            }

            mLeftNose.set((mPoints[8] + getNoseSize() / 2 - mAttacher.getDisplayRect().left) / mAttacher.getScale() / mScale,
                    (mPoints[9] - mAttacher.getDisplayRect().top) / mAttacher.getScale() / mScale);
            return mLeftNose;
        }

        /**
         * Mirrors getLeftNose with the point half a nose width left of the center, so its x is
         * smaller.
         */
        private PointF getRightNose() {
            if (mRightNose == null || mPoints == null || mAttacher == null) {
                return null;
            }

            mRightNose.set((mPoints[8] - getNoseSize() / 2 - mAttacher.getDisplayRect().left) / mAttacher.getScale() / mScale,
                    (mPoints[9] - mAttacher.getDisplayRect().top) / mAttacher.getScale() / mScale);
            return mRightNose;
        }

        /**
         * Center from the last draw, truncated to int; it is 0 before load.
         */
        private int getX() {
            return mPoints != null ? (int) mPoints[8] : 0;
        }

        private int getY() {
            return mPoints != null ? (int) mPoints[9] : 0;
        }

        /**
         * Draws only the area bitmap, with the minimap's paint, which gets anti-aliasing and
         * filtering turned on as a side effect.
         */
        public void drawOnMinimap(Canvas canvas, Paint p) {
            if (mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null || mPaint == null) {
                return;
            }

            canvas.save();
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            canvas.drawBitmap(mAreaBitmap, mAreaMatrix, p);
            canvas.restore();
        }

        /**
         * Two thirds of the drawn bottom edge width, truncated: an area 300 px wide gives 200.
         */
        private float getNoseSize() {
            return mPoints != null ? (int) ((mPoints[4] - mPoints[6]) / 1.5) : 0;
        }

        /**
         * Handle bitmap, decoded lazily by load and recycled by unload.
         */
        private Bitmap mControllerBitmap;

        public Bitmap getBitmap() {
            return mAreaBitmap;
        }
    }

}
