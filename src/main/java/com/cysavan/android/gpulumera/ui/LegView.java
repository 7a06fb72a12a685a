/*
 * Shows a resized photo as a 20×20 bitmap mesh and lets the user place a scalable selection box
 * over it. The mesh is then warped horizontally around the box's two lower corners, one warp pass
 * per step of the chosen index. setData copies the image, builds the NoseLift mesh and starts
 * LoadData, which runs face detection on a worker thread and then, on the UI thread, either places
 * the box from the nose and cheek landmarks or reports failure and places it at a default spot.
 * Touches either go to PhotoViewAttacher for zoom and pan, or drag and resize the box through
 * NoseManualImg. setProgress and setBalance turn the box corners, mapped back to bitmap pixels,
 * into a cached mesh in NoseLift's history list, which onDraw draws, and saveBitmap replays the
 * same edit at full size on AppConfig.resultBitmap. The view, the box and the mesh share
 * mAttacher, mScale and the modified and moving flags, so setData must run before any edit, since
 * it creates the mesh, the box and the attacher.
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
import com.elvaren.base.helper.MemoryUtil;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.ui.CustomAlertDialog;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class LegView extends ImageView {
    /**
     * Working copy at the resize size; it is the mesh texture and the frame given to face
     * detection. reset, failedGetFace and saveBitmap recycle and replace it, so a reference taken
     * earlier may point to a recycled bitmap.
     */
    private Bitmap mBitmap;
    /**
     * Unedited copy made once in setData; drawn while mIsShowOriginal is set and copied back into
     * mBitmap by reset and failedGetFace.
     */
    private Bitmap mBitmapOriginal;
    /**
     * Result of LoadData; onPostExecute uses only the first entry.
     */
    private SparseArray<Face> mFaces;
    private boolean mIsDetected;
    private NoseManualImg mImg;
    private Face mCurrentFace;
    private boolean mIsSaving;
    private boolean mIsShowOriginal;
    private PhotoViewAttacher mAttacher;
    private Paint mNosePaint;
    private PointF mCenterPoint;
    private int mDisplayWidth;
    private int mDisplayHeight;

    private int mWidth;
    private int mHeight;

    /**
     * Bounds on the box's scale factor; setInitScale and setController refuse any scale outside
     * them.
     */
    public float MAX_SCALE_SIZE = 3.0f;
    public float MIN_SCALE_SIZE = 1.0f;

    private Activity mActivity;
    private CandyDialog mAlertDialog;
    private int mMeshWidth;
    private int mMeshHeight;
    private Point mLayoutPoint;

    private boolean mIsProcessing;
    /**
     * 5 dp of extra hit area that isInController adds to the right and bottom of the controller.
     */
    private int mRegionPadding;

    private Paint mBeautyBitPaint;
    private int mArraySize;
    /**
     * Screen width divided by mBitmap width, set by LoadData (1080 / 720 = 1.5); NoseManualImg
     * divides box corners by it to get bitmap pixels.
     */
    float mScale;
    private int[] mResizeSize;
    private int[] mOriginalSize;
    /**
     * Set by setBalance and setProgress and cleared on ACTION_UP. While it is set, the next
     * ACTION_DOWN resets the mesh and calls onEditReset; while it is clear, onDraw shows the box.
     */
    private boolean mIsModified;
    /**
     * Pass count of the current edit, set by setProgress; also the history slot it fills.
     */
    private int mIndex;
    /**
     * Strength factors for the two horizontal warp passes; setBalance keeps both at 1 or more.
     */
    private float mRightBalance;
    private float mLeftBalance;
    private BeautyCallback mCallback;
    private ProgressBar pb_beauty;

    /**
     * True from an ACTION_DOWN inside the controller's hit box until ACTION_UP; while set, drags
     * resize the box instead of moving it.
     */
    private boolean mInController;
    private float mLastPointX;
    private float mLastPointY;

    /**
     * Only this constructor loads data; the two layout constructors leave mBitmap null, so onDraw
     * draws nothing and no touch listener is set until setData is called. setActivity runs first
     * because setData hands mActivity to NoseLift and LoadData builds the detector with it.
     */
    public LegView(Activity activity, Bitmap image, int[] originalSize, int[] resizeSize, int arraySize, ProgressBar pb, BeautyCallback callback) {
        super(activity);
        setActivity(activity);
        mLayoutPoint = new Point(resizeSize[0], resizeSize[1]);
        setData(image, originalSize, resizeSize, arraySize, pb, callback);

        init();
    }

    public LegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLayoutPoint = new Point();

        init();
    }

    public LegView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLayoutPoint = new Point();

        init();
    }

    private void init() {
        initBooleanVariables();
        initPaint();
    }

    public void setActivity(Activity activity) {
        mActivity = activity;

        if (mActivity != null) {
            initDialog();
        }
    }

    /**
     * Runs once: later calls are ignored while mBitmap is set. resizeSize is {width, height}, and
     * the image is copied if it already has that size and scaled otherwise, so mBitmap has exactly
     * that size. The detection task starts last because its onPostExecute uses the mesh, the
     * attacher and the box.
     */
    public void setData(Bitmap image, int[] originalSize, int[] resizeSize, int arraySize, ProgressBar pb, BeautyCallback callback) {
        if (mBitmap == null) {
            mCallback = callback;
            pb_beauty = pb;
            mOriginalSize = originalSize;
            mResizeSize = resizeSize;
            if (image.getWidth() == resizeSize[0] && image.getHeight() == resizeSize[1]) {
                mBitmap = image.copy(image.getConfig(), true);
            } else {
                mBitmap = Bitmap.createScaledBitmap(image, resizeSize[0], resizeSize[1], true);
            }
            // drawBitmapMesh only moves vertices at draw time, so the warp never changes mBitmap's
            // pixels and this copy is the state that reset restores.
            mBitmapOriginal = mBitmap.copy(mBitmap.getConfig(), mBitmap.isMutable());
            mNose = new NoseLift(mActivity);

            setSize(resizeSize[0], resizeSize[1]);
            mArraySize = arraySize;
            // Builds the grid over the resized bitmap and sizes the history to arraySize + 1
            // slots, so progress values 0..arraySize are valid indexes.
            mNose.initVetex(mBitmap, mArraySize);
            mNose.reset();

            mSelectRect = new RectF();
            mMeshWidth = mNose.getMeshWidth();
            mMeshHeight = mNose.getMeshHeight();

            // The attacher owns zoom and pan; onDraw reads its display matrix, and the box code
            // reads its scale and display rect.
            mAttacher = new PhotoViewAttacher(this);
            setImageBitmap(mBitmap);

            mImg = new NoseManualImg();

            setOnTouchListener(mOnTouchListener);

            mRightBalance = 1;
            mLeftBalance = 1;
            initDisplay();
            // Until onPostExecute loads the box, mImg has no matrix or images, so its draw does
            // nothing and drags are refused.
            new LoadData().execute();
        }
    }

    /**
     * Maps progress to two factors that are never below 1. Progress 30 gives left 0.7, clamped to
     * 1, and right 1.3; progress −30 gives left 1.3 and right 0.7, clamped to 1. The cached meshes
     * were built with the old factors, so the history is always reset here and the warp is rebuilt
     * only by the next setProgress.
     */
    public void setBalance(int progress) {
        mIsModified = true;
        float floatPro = (float) progress / 100;
        mLeftBalance = 1 - floatPro;
        mRightBalance = 1 + floatPro;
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
     * mBitmap must already be set, since initSize reads its size.
     */
    public void setSize(int width, int height) {
        mLayoutPoint.set(width, height);

        initSize();
    }

    private void initBooleanVariables() {
        mIsProcessing = false;
        mIsShowOriginal = false;
    }

    /**
     * Builds the custom dialog that failedGetFace shows; it exists only when an activity was
     * given.
     */
    private void initDialog() {
        mAlertDialog = new CandyDialog(mActivity);
        mAlertDialog.setDialogType(CustomAlertDialog.AlertType.CUSTOM);
        mAlertDialog.setCustomType(CandyDialog.CustomType.FACE_DETECT_FAILED.toString());
    }

    /**
     * Uses integer halves of the layout size and the bitmap size. setData passes the bitmap's own
     * size, so the point is (0, 0) there, e.g. 720×960 gives 360 − 360 and 480 − 480. onDraw only
     * checks that it exists.
     */
    private void initSize() {
        if (mLayoutPoint != null) {
            mCenterPoint = new PointF(((mLayoutPoint.x / 2)) - (mBitmap.getWidth() / 2), ((mLayoutPoint.y / 2)) - (mBitmap.getHeight() / 2));
        }
    }

    private void initPaint() {
        mNosePaint = new Paint();
        mNosePaint.setAntiAlias(true);
        mNosePaint.setFilterBitmap(true);
        mNosePaint.setColor(Color.WHITE);
        mNosePaint.setStrokeWidth(4);
        mNosePaint.setStyle(Paint.Style.STROKE);

        // Filters and dithers the warped mesh drawn in onDraw.
        mBeautyBitPaint = new Paint();
        mBeautyBitPaint.setAntiAlias(true);
        mBeautyBitPaint.setDither(true);
        mBeautyBitPaint.setFilterBitmap(true);
    }

    /**
     * The mesh is drawn under the attacher's display matrix so it follows zoom and pan; while
     * saving, that matrix is skipped so the full-size mesh lands 1:1 on the save canvas. The box
     * is drawn after restoring, in plain view coordinates, because its own matrix already holds
     * screen positions.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }
        if (mLayoutPoint == null || mCenterPoint == null) {
            return;
        }
        if (mBitmap == null || mBitmap.isRecycled())
            return;

        canvas.save();

        Matrix matrix = null;
        if (mAttacher != null) {
            matrix = new Matrix();
            matrix.set(mAttacher.getDisplayMatrix());
        }

        if (mAttacher != null && matrix != null) {
            if (!mIsSaving) {
                canvas.setMatrix(matrix);
            }
            if (mIsShowOriginal) {
                canvas.drawBitmap(mBitmapOriginal, 0, 0, null);
            } else {
                // mCurrentIndex is set only by reset, to 0, and by processNoseResizing, which
                // fills that slot in the same call. Slot 0 is the untouched grid, so before any
                // edit this draws the bitmap unchanged.
                canvas.drawBitmapMesh(mBitmap, mMeshWidth, mMeshHeight, mNose.getNoseHistory().get(mNose.getCurrentIndex()), 0, null, 0, mBeautyBitPaint);
                canvas.restore();
                canvas.save();
                // The box is hidden while saving or in zoom-and-pan mode. Otherwise it shows when
                // no processing is under way and the box is not flagged as moved, when a drag is
                // in progress, or when nothing has been edited since the last touch-up.
                if (!mIsSaving && !mIsMoving && ((mImg != null && !mIsProcessing && !mIsAreaMoved) || (mImg != null && mIsAreaMoving) || (mImg != null && !mIsModified))) {
                    mImg.draw(canvas);
                }
                canvas.restore();
            }
        } else {
            canvas.restore();
        }
    }

    /**
     * Needs a loaded box and a progress value from 0 to arraySize. The box corners are converted
     * to bitmap pixels, and the zoom is passed so the box width in screen pixels is divided back
     * by it. If the slot for progress is already filled, the cached mesh is reused and only
     * mCurrentIndex changes.
     */
    public void setProgress(int progress) {
        mIsModified = true;
        mIndex = progress;
        mNose.processNoseResizing(mBitmap, mIndex, mImg.getLeftNose(), mImg.getRightNose(), mImg.getNoseSize(), mAttacher.getScale(), 1, mLeftBalance, mRightBalance);
        invalidate();
    }

    /**
     * Resets the mesh history to the untouched grid at index 0 and redraws; the bitmap pixels are
     * left alone.
     */
    public void clearBitmap() {
        mNose.reset();
        invalidate();
    }

    /**
     * While set, onDraw shows the box only during a drag or when nothing has been edited since the
     * last touch-up.
     */
    public void setProcessingFlag(boolean isFlag) {
        mIsProcessing = isFlag;
        invalidate();
    }

    /**
     * Restores the working bitmap and mesh, shows the dialog and puts the area at its default
     * spot. mAlertDialog is created by setActivity, which the activity constructor calls.
     */
    private void failedGetFace() {
        mCurrentFace = null;

        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
            mBitmap = mBitmapOriginal.copy(mBitmapOriginal.getConfig(), mBitmapOriginal.isMutable());
        }

        clearBitmap();

        mAlertDialog.show();
        // With null points, load puts the box centre at half the screen width and half the view
        // height, each multiplied by mScale, with scale 1.3.
        mImg.load(null, null, null, mScale);
        mCallback.onFaceDetectFailed();
    }

    public void showOriginalBitmap(boolean isShow) {
        mIsShowOriginal = isShow;
        invalidate();
    }

    /**
     * Recycles both bitmaps and the box images; after this, onDraw returns early on the null
     * mBitmap, and reset would fail on the null mBitmapOriginal.
     */
    public void destory() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mBitmapOriginal != null && !mBitmapOriginal.isRecycled()) {
            mBitmapOriginal.recycle();
            mBitmapOriginal = null;
        }

        mImg.unload();
        mOnTouchListener = null;
        MemoryUtil.freeMemory();
    }

    /**
     * Restores mBitmap from the original and re-places the box from the detected points; the mesh
     * history is left as is. The box is unloaded first so that load builds a new matrix and new
     * point arrays, instead of scaling and moving the old ones again. If detection failed, the
     * null points give the default placement.
     */
    public void reset() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mImg.unload();
        mBitmap = mBitmapOriginal.copy(mBitmapOriginal.getConfig(), mBitmapOriginal.isMutable());
        mImg.load(mNose.getNose(), mNose.getLeftNose(), mNose.getRightNose(), mScale);
        MemoryUtil.freeMemory();
    }

    /**
     * Mesh state and detected landmark points; created in setData.
     */
    private NoseLift mNose;

    private RectF mViewRect;

    /**
     * When true, touches go to the attacher for zoom and pan, and the box is hidden.
     */
    private boolean mIsMoving;
    private boolean mIsAreaMoving;
    /**
     * Set when a drag step exceeds 5 px on either axis and after the box is placed from landmarks;
     * it is never set back to false.
     */
    private boolean mIsAreaMoved;
    private RectF mSelectRect;

    /**
     * Display width and height are the screen's longer and shorter sides chosen by orientation: a
     * 1080×1920 screen gives 1920×1080 in landscape and 1080×1920 in portrait. setPos uses them as
     * bounds for the box. When this runs from the constructor the view has not been laid out, so
     * getWidth and getHeight are 0 here.
     */
    private void initDisplay() {
        mRegionPadding = DensityHelper.getInstance(getContext()).dpToPx(5);

        mDisplayWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                Math.max(AppConfig.screenSize.x, AppConfig.screenSize.y) : Math.min(AppConfig.screenSize.x, AppConfig.screenSize.y);
        mDisplayHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                Math.min(AppConfig.screenSize.x, AppConfig.screenSize.y) : Math.max(AppConfig.screenSize.x, AppConfig.screenSize.y);

        setLayoutSize(getWidth(), getHeight());
    }

    /**
     * Stores the layout size as the view rectangle; the touch handler builds the same rectangle
     * itself if this was never called.
     */
    public void setLayoutSize(int width, int height) {
        mWidth = width;
        mHeight = height;

        mViewRect = new RectF(0, 0, mWidth, mHeight);
        invalidate();
    }

    /**
     * Renders the edit at full resolution. The preview bitmap is swapped for a copy of
     * AppConfig.resultBitmap, the mesh is rebuilt for that size and the edits are replayed with
     * scale = original width / preview width (4000 / 1000 = 4). Then the preview bitmap and a
     * scale-1 mesh are restored. The mesh spans AppConfig.resultBitmap, so it fills newBitmap
     * exactly only when that bitmap has the size in mOriginalSize.
     */
    public Bitmap saveBitmap() {
        // Target at the original image size, in the preview bitmap's config.
        Bitmap newBitmap = Bitmap.createBitmap(mOriginalSize[0], mOriginalSize[1], mBitmap.getConfig());
        Canvas canvas = new Canvas(newBitmap);
        // mIsSaving makes onDraw skip the display matrix and the box, so draw(canvas) renders only
        // the mesh in bitmap coordinates.
        mIsSaving = true;
        mNosePaint = null;
        float scale = (float) mOriginalSize[0] / mResizeSize[0];
        Bitmap tempBitmap = mBitmap;
        mBitmap = AppConfig.resultBitmap.copy(AppConfig.resultBitmap.getConfig(), AppConfig.resultBitmap.isMutable());
        // The grid is rebuilt over the full-size copy and the history emptied, so the replay fills
        // slots from scratch in the larger coordinates.
        mNose.initVetex(mBitmap, mArraySize);
        mNose.reset();
        processNoseLiftFromHistory(scale);
        mAttacher.setScale(1);
        draw(canvas);
        mIsSaving = false;
        // The full-size copy is released and the preview restored; the mesh is rebuilt and
        // replayed at scale 1 so the view shows the edit again.
        mBitmap.recycle();
        mBitmap = tempBitmap;
        mNose.initVetex(mBitmap, mArraySize);
        mNose.reset();
        processNoseLiftFromHistory(1);
        return newBitmap;
    }

    /**
     * Replays the recorded edits and then the current one. Each call fills its index slot only
     * while it is empty, so of several entries with the same index only the first takes effect.
     * The recorded edits pass view scale 1; the current one passes getScale(), as setProgress does.
     */
    private void processNoseLiftFromHistory(float scale) {
        ArrayList<NoseLift.NoseSmudgeData> dataHistory = mNose.getDataHistory();
        for (int i = 0; i < mNose.getDataHistory().size(); i++) {
            NoseLift.NoseSmudgeData data = dataHistory.get(i);
            mNose.processNoseResizing(mBitmap, data.getIndex(), data.getLeft(), data.getRight(), data.getSize(), 1, scale, mLeftBalance, mRightBalance);
        }
        mNose.processNoseResizing(mBitmap, mIndex, mImg.getLeftNose(), mImg.getRightNose(), mImg.getNoseSize(), mAttacher.getScale(), scale, mLeftBalance, mRightBalance);
    }

    /**
     * In zoom-and-pan mode every event goes to the attacher; otherwise events drive only the box.
     * Returning true for ACTION_DOWN keeps the rest of the gesture coming to this listener.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mViewRect == null)
                mViewRect = new RectF(0, 0, mWidth, mHeight);

            boolean result = true;
            if (mIsMoving) {
                mAttacher.onTouch(v, event);
            } else {
                float currentX = event.getX();
                float currentY = event.getY();
                float xMove, yMove;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (mImg == null)
                            return false;

                        mIsAreaMoving = true;

                        // A touch after an edit discards the warp and notifies the caller, so the
                        // box is placed over the unwarped image.
                        if (mIsModified) {
                            mNose.reset();
                            mCallback.onEditReset();
                        }

                        mLastPointY = currentY;
                        mLastPointX = currentX;

                        if (mImg != null) {
                            if (mImg.isInController(currentX, currentY)) {
                                mInController = true;
                            }
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mImg == null) {
                            result = false;
                            break;
                        }
                        xMove = event.getX() - mLastPointX;
                        yMove = event.getY() - mLastPointY;

                        // Any step larger than 5 px on either axis flags the box as moved for
                        // onDraw's visibility test.
                        if (Math.abs(xMove) > 5 || Math.abs(yMove) > 5) {
                            mIsAreaMoved = true;
                        }

                        if (mInController) {
                            mImg.setController(event);
                            invalidate();
                            mLastPointX = currentX;
                            mLastPointY = currentY;
                        } else {
                            mInController = false;
                            // The last point advances even when a move is refused, so a step that
                            // would push the box out is dropped rather than carried into the next
                            // event.
                            if (!mImg.isAreaOutOfRange(xMove, yMove)) {
                                mImg.setMove(xMove, yMove);
                                invalidate();
                            }
                            mLastPointX = currentX;
                            mLastPointY = currentY;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        mInController = false;
                        mIsAreaMoving = false;
                        // Cleared here, so the next touch-down leaves the mesh alone unless
                        // another edit happens in between.
                        mIsModified = false;
                        if (mImg == null) {
                            result = false;
                        }
                        break;
                }
            }
            return result;
        }
    };

    public void setMoving(boolean isMoving) {
        mIsMoving = isMoving;
        invalidate();
    }

    /**
     * Selection box overlay. mAreaMatrix maps the area bitmap's own rectangle to the screen, and
     * mOriginPoints holds five points in that rectangle: the corners clockwise from top-left, then
     * the midpoint. So mPoints[4..5] is the bottom-right corner that carries the controller, and
     * mPoints[8..9] is the centre that scaling pivots on. draw refreshes mPoints, so hit tests and
     * corner reads use the position at the last draw.
     */
    private class NoseManualImg {
        /**
         * Pixels of the box that setPos requires to stay within the display.
         */
        private final float SCREEN_MARGIN = 10;
        private final int BUTTON_PADDING = DensityHelper.getInstance(getContext()).dpToPx(10);
        /**
         * Gap between the box and its drawn border; the controller sits on the border's
         * bottom-right corner, and the bounds checks keep the border inside the view.
         */
        private final int MARGIN_SELECT_AREA = DensityHelper.getInstance(getContext()).dpToPx(25);

        private Bitmap mControllerBitmap;

        private Bitmap mAreaBitmap;

        private float mMinX;
        private float mMinY;

        private float mWidth;
        private float mHeight;

        private float mControllerWidth;
        private float mControllerHeight;

        private float[] mOriginPoints;
        private float[] mPoints;
        private float[] mLastPoints;

        private RectF mOriginContentRect;
        private RectF mContentRect;

        private Matrix mAreaMatrix;
        /**
         * Copy of the outer mScale (screen width / bitmap width) passed to load.
         */
        private float mScale;
        /**
         * Current scale of the box relative to the area bitmap.
         */
        private float mScaleSize = 1;

        private Paint mBorderPaint;
        private Paint mPaint;

        private PointF mLeftNose;
        private PointF mRightNose;

        private NoseManualImg() {
            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setColor(Color.WHITE);
            mBorderPaint.setStrokeWidth(4);
            mBorderPaint.setStyle(Paint.Style.STROKE);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);
            mLeftNose = new PointF();
            mRightNose = new PointF();
        }

        /**
         * Places the box: the face centre is offset by the display rect divided by the zoom, then
         * multiplied by mScale2. The matrix and arrays are created only when null, so without an
         * earlier unload the new scale and translate are added on top of the matrix's existing
         * transform.
         */
        public void load(PointF faceCenter, PointF leftFace, PointF rightFace, float mScale2) {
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

            float left;
            float top;

            if (faceCenter == null) {
                left = AppConfig.screenSize.x / 2;
                // Reduces to half the view height in integer division, e.g. a view 1501 px high
                // gives 750.
                top = (AppConfig.screenSize.y - ((AppConfig.screenSize.y - LegView.this.getHeight()))) / 2;
            } else {
                left = faceCenter.x - mAttacher.getDisplayRect().left / mAttacher.getScale();
                top = faceCenter.y - mAttacher.getDisplayRect().top / mAttacher.getScale();
            }

            if (leftFace != null && rightFace != null) {
                float width = Math.abs(leftFace.x - rightFace.x);
                // The box grows as the cheek span shrinks: an area bitmap 200 px wide and points
                // 400 px apart give 1 + 200 / 400 = 1.5.
                mScaleSize = 1 + (mAreaBitmap.getWidth() / width);
            } else {
                mScaleSize = 1.3f;
            }

            mScale = mScale2;

            // centerX and centerY hold the full width and height, so the origin points are the
            // four corners plus the midpoint (w/2, h/2).
            float centerX = mWidth;
            float centerY = mHeight;

            if (mOriginPoints == null) {
                mOriginPoints = new float[]{0, 0, centerX, 0, centerX, centerY, 0, centerY, centerX / 2, centerY / 2};
            }

            if (mOriginContentRect == null) {
                mOriginContentRect = new RectF(0, 0, centerX, centerY);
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

            // Order matters: the scale pivots on mPoints[8..9], which are (0, 0) in a newly
            // allocated mPoints. The scaled box therefore keeps its top-left at the origin, and
            // setPos's translate by left and top centres it on the target point.
            setInitScale(mScaleSize);
            setPos(left * mScale, top * mScale, mScaleSize, mScaleSize);

        }

        /**
         * Frees both images and drops the matrix and point arrays, so the next load starts from an
         * identity matrix. Until then draw does nothing and isInController returns false.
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
         * Turns a centre point and a scale into the box's top-left corner and translates there.
         * The box is refused only when it would lie entirely beyond the display less
         * SCREEN_MARGIN. Area width 200, scale 1.5 and centre x 540 give half-width 150 and left
         * 390, accepted when 390 ≤ mDisplayWidth − 10 and 690 ≥ 10. The translate centres the box
         * only when the matrix so far is a scale about (0, 0), as load sets it up.
         */
        private boolean setPos(float x, float y, float mSizeX, float mSizeY) {
            boolean result = true;

            float centerX = x;
            float sizeX = (mWidth / 2) * mSizeX;

            float centerY = y;
            float sizeY = (mHeight / 2) * mSizeY;

            float left = centerX - sizeX;
            float top = centerY - sizeY;

            if (left > mDisplayWidth - SCREEN_MARGIN
                    || (centerX + sizeX) < SCREEN_MARGIN
                    || top > mDisplayHeight - SCREEN_MARGIN
                    || (centerY + sizeY) < SCREEN_MARGIN) {
                result = false;
            } else {
                mMinX = left;
                mMinY = top;

                mAreaMatrix.postTranslate(mMinX, mMinY);
                mAreaMatrix.mapPoints(mPoints);
            }
            return result;
        }

        /**
         * Out-of-range values leave the matrix unscaled, while load has already stored the value
         * in mScaleSize, so setPos and setController work from that stored value.
         */
        private void setInitScale(float scaleSize) {
            if (scaleSize < MIN_SCALE_SIZE || scaleSize > MAX_SCALE_SIZE)
                return;

            mAreaMatrix.postScale(scaleSize, scaleSize, mPoints[8], mPoints[9]);
            mScaleSize = scaleSize;
        }

        /**
         * Scale the area by dragging the controller
         */
        private void setController(MotionEvent event) {
            // Compares the finger's distance from the box centre with the controller's: 200 px to
            // the controller and 240 px to the finger scale the box by 1.2 about its centre. The
            // product with mScaleSize must stay within MIN_SCALE_SIZE..MAX_SCALE_SIZE.
            float lastSize = caculateLength(mPoints[4] + MARGIN_SELECT_AREA, mPoints[5] + MARGIN_SELECT_AREA);
            float curSize = caculateLength(event.getX(), event.getY());
            float mScale = Math.abs(curSize - lastSize);

            // True whenever the two distances differ.
            if (Math.sqrt(mScale * mScale) > 0) {
                mScale = curSize / lastSize;
                float scaleSize = mScaleSize * mScale;
                if (scaleSize < MIN_SCALE_SIZE || scaleSize > MAX_SCALE_SIZE)
                    return;

                float[] tempPoints = new float[10];
                // The scale is tried on a copy and applied only if the bordered box stays inside
                // the view. Checking the top-left and bottom-right corners is enough, because only
                // scales and translations are applied to this matrix.
                Matrix tempMatrix = new Matrix(mAreaMatrix);
                tempMatrix.postScale(mScale, mScale, mPoints[8], mPoints[9]);
                tempMatrix.mapPoints(tempPoints, mOriginPoints);

                if (tempPoints[0] - MARGIN_SELECT_AREA < 0 ||
                        tempPoints[1] - MARGIN_SELECT_AREA < 0 ||
                        tempPoints[4] + MARGIN_SELECT_AREA > getWidth() ||
                        tempPoints[5] + MARGIN_SELECT_AREA > getHeight()) {
                    return;
                }
                mAreaMatrix.postScale(mScale, mScale, mPoints[8], mPoints[9]);
                mScaleSize = scaleSize;
            }
        }

        /**
         * Check if area would be out of the view after moving by (x, y)
         */
        private boolean isAreaOutOfRange(float x, float y) {
            // A box that is not loaded counts as out of range, so drags do nothing before load.
            if (mAreaMatrix == null || mOriginPoints == null)
                return true;
            boolean isOut = false;
            // set new coordinates
            float[] tempPoints = new float[10];
            Matrix tempMatrix = new Matrix(mAreaMatrix);
            tempMatrix.postTranslate(x, y);
            tempMatrix.mapPoints(tempPoints, mOriginPoints);

            // check
            if (tempPoints[0] - MARGIN_SELECT_AREA < 0 ||
                    tempPoints[1] - MARGIN_SELECT_AREA < 0 ||
                    tempPoints[4] + MARGIN_SELECT_AREA > getWidth() ||
                    tempPoints[5] + MARGIN_SELECT_AREA > getHeight()) {
                isOut = true;
            }

            return isOut;
        }

        private void setMove(float x, float y) {
            mAreaMatrix.postTranslate(x, y);
        }

        /**
         * Hit box centred on the controller image: half its size plus BUTTON_PADDING on every
         * side, with mRegionPadding more on the right and bottom.
         */
        private boolean isInController(float x, float y) {
            if (mPoints == null)
                return false;
            float controllerX = mPoints[4] + MARGIN_SELECT_AREA;
            float controllerY = mPoints[5] + MARGIN_SELECT_AREA;
            RectF rect = new RectF(controllerX - (mControllerWidth / 2) - BUTTON_PADDING, controllerY - (mControllerHeight / 2) - BUTTON_PADDING,
                    controllerX + (mControllerWidth / 2) + BUTTON_PADDING + mRegionPadding, controllerY + (mControllerHeight / 2) + BUTTON_PADDING + mRegionPadding);
            return rect.contains(x, y);
        }

        /**
         * Get length from center point (between left top, right bottom) to point (x, y)
         */
        private float caculateLength(float x, float y) {
            float centerX = mPoints[8];
            float centerY = mPoints[9];
            float length = (float) Math.sqrt((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY));

            return length;
        }

        /**
         * Refreshes mPoints and mContentRect from the matrix before drawing. The border is the
         * mapped rectangle grown by MARGIN_SELECT_AREA on every side, and the controller image is
         * centred on the border's bottom-right corner.
         */
        public void draw(Canvas canvas) {
            if (mAreaBitmap != null && !mAreaBitmap.isRecycled() && mAreaMatrix != null) {
                canvas.save();
                mAreaMatrix.mapPoints(mPoints, mOriginPoints);
                mAreaMatrix.mapRect(mContentRect, mOriginContentRect);
                canvas.drawBitmap(mAreaBitmap, mAreaMatrix, mPaint);
                mContentRect.left -= MARGIN_SELECT_AREA;
                mContentRect.top -= MARGIN_SELECT_AREA;
                mContentRect.right += MARGIN_SELECT_AREA;
                mContentRect.bottom += MARGIN_SELECT_AREA;
                canvas.drawRect(mContentRect, mBorderPaint);
                canvas.drawBitmap(mControllerBitmap, mPoints[4] + MARGIN_SELECT_AREA - (mControllerWidth / 2), mPoints[5] + MARGIN_SELECT_AREA - (mControllerHeight / 2), mBorderPaint);
                canvas.restore();
            }
        }

        /**
         * Fades the box, the border and the controller (drawn with the border paint) from alpha
         * 255 to 0 over 200 ms, redrawing each frame; nothing here restores the alpha afterwards.
         */
        public void startAlphaAnimation() {
            ValueAnimator animator = ValueAnimator.ofInt(255, 0);
            animator.setDuration(200);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int alpha = (int) animation.getAnimatedValue();
                    mPaint.setAlpha(alpha);
                    mBorderPaint.setAlpha(alpha);
                    invalidate();
                }
            });
            animator.start();
        }

        /**
         * Worked example: zoom 2, display rect left −100, corner x 500 and mScale 1.5 give (250 +
         * 50) / 1.5 = 200 bitmap pixels.
         */
        private PointF getLeftNose() {
            // Maps the bottom-right corner (points 4, 5) using getScale(), the display rect and mScale.
            // getRightNose does the same for the bottom-left corner.
            mLeftNose.set(((mPoints[4] / mAttacher.getScale()) - (mAttacher.getDisplayRect().left / mAttacher.getScale())) / mScale, ((mPoints[5] / mAttacher.getScale()) - (mAttacher.getDisplayRect().top / mAttacher.getScale())) / mScale);
            Logger.e("Robin leftNose : " + mLeftNose);
            return mLeftNose;
        }

        private PointF getRightNose() {
            mRightNose.set(((mPoints[6] / mAttacher.getScale()) - (mAttacher.getDisplayRect().left / mAttacher.getScale())) / mScale, ((mPoints[7] / mAttacher.getScale()) - (mAttacher.getDisplayRect().top / mAttacher.getScale())) / mScale);
            Logger.e("Robin rightNose : " + mRightNose);
            return mRightNose;
        }

        public Bitmap getBitmap() {
            return mAreaBitmap;
        }

        /**
         * Width of the box in screen pixels at the last draw, bottom-right x minus bottom-left x;
         * processNoseResizing divides it by the zoom.
         */
        private float getNoseSize() {
            return mPoints[4] - mPoints[6];
        }
    }

    /**
     * Holds the vertex grid and a cache list in which slot i holds the grid after i left and right
     * warp passes. smudgeNose returns a new array, so mMatrixOriginal is not written after
     * initVetex, even though mMatrixBeforeMove points to it between calls.
     */
    public static class NoseLift {
        private final int MESH_WIDTH = 20;
        private final int MESH_HEIGHT = 20;
        /**
         * 21 × 21 = 441 vertices; every vertex array holds 882 floats as x, y pairs.
         */
        private final int COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);
        private int mArraySize;
        private float[] mMatrixBeforeMove;
        private float[] mMatrixAfterMove;
        private float[] mMatrixOriginal;
        private ArrayList<float[]> mNoseHistory;
        private int mCurrentIndex;
        private int mMaxWidth;
        private int mMaxHeight;
        private float mNoseSize;
        private PointF mLeft, mRight, mNose, mRightCheek, mLeftCheek;
        private Context mContext;

        /**
         * Recorded edits that processNoseLiftFromHistory replays; entries are added through
         * addDataHistory.
         */
        private ArrayList<NoseSmudgeData> mDataHistory;

        public NoseLift(Context context) {
            mContext = context;
            mDataHistory = new ArrayList<NoseSmudgeData>();
        }

        public void destory() {
            mMatrixAfterMove = null;
            mMatrixBeforeMove = null;
            mMatrixOriginal = null;
            for (float[] f : mNoseHistory) {
                f = null;
            }
            mNoseHistory = null;
            for (NoseSmudgeData data : mDataHistory) {
                data = null;
            }
            mDataHistory = null;
        }

        /**
         * Uses integer arithmetic, so vertices sit on whole pixels: height 1001 puts row 1 at 1001
         * × 1 / 20 = 50. The last row and column land exactly on the height and width, which
         * smudgeNose's border test relies on.
         */
        public void initVetex(Bitmap b, int arraySize) {
            mMaxWidth = b.getWidth();
            mMaxHeight = b.getHeight();
            mArraySize = arraySize;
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

        private void setXY(float[] array, int index, float x, float y) {
            array[index * 2 + 0] = x;
            array[index * 2 + 1] = y;
        }

        /**
         * Leaves arraySize + 1 slots: the untouched grid at 0 and empty slots 1..arraySize, so
         * arraySize 10 gives 11 slots.
         */
        private void resetFaceHistory() {
            if (mNoseHistory != null) {
                mNoseHistory.clear();
                float[] row = new float[COUNT * 2];
                System.arraycopy(mMatrixOriginal, 0, row, 0, row.length);
                mNoseHistory.add(row);
                for (int i = 1; i <= mArraySize; i++) {
                    mNoseHistory.add(i, null);
                }
            }
        }

        public void setCoords(PointF nose, PointF left, PointF right) {
            mNose = nose;
            mLeft = left;
            mRight = right;
        }

        /**
         * Warps around the points from getNose or setCoords instead of the box corners. The radius
         * is half the span between the two points times scale, and the zoom passed to smudgeNose
         * is 1. Like the other variant, it changes no slot that is already filled.
         */
        public void processNoseResizing(Bitmap b, int index, float scale, float leftData, float rightData) {
            mCurrentIndex = index;

            mNoseSize = (mLeft.x - mRight.x) / 2 * scale;
            int maxWidth = b.getWidth();
            int maxHeight = b.getHeight();
            float biasX = mLeft.x * scale;
            float biasY = mLeft.y * scale;
            float rightBiasX = mRight.x * scale;
            float rightBiasY = mRight.y * scale;
            if (mNoseHistory.get(mCurrentIndex) == null) {
                for (int i = 0; i < mCurrentIndex; i++) {
                    mMatrixAfterMove = smudgeNose(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mNoseSize, biasX, biasY, 1, scale, leftData, rightData, true);
                    mMatrixBeforeMove = mMatrixAfterMove;
                    mMatrixAfterMove = smudgeNose(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mNoseSize, rightBiasX, rightBiasY, 1, scale, leftData, rightData, false);
                    mMatrixBeforeMove = mMatrixAfterMove;

                }
                // Points the running grid back at the original, so the next uncached index again
                // starts from zero passes.
                mMatrixBeforeMove = mMatrixOriginal;
                float[] row = new float[COUNT * 2];
                System.arraycopy(mMatrixAfterMove, 0, row, 0, row.length);
                mNoseHistory.set(mCurrentIndex, row);
            }
        }

        /**
         * Fills slot index with the grid after index passes, each a left pass around leftNose and
         * a right pass around rightNose; index 3 runs six smudgeNose calls. The radius is noseSize
         * / mScaleOfView × mScaleOfBitmap, so a 300 px box at zoom 2 saved at scale 4 gives 600.
         * index must be 0..arraySize, as get throws outside the list.
         */
        private void processNoseResizing(Bitmap b, int index, PointF leftNose, PointF rightNose, float noseSize, float mScaleOfView, float mScaleOfBitmap, float leftData, float rightData) {
            mCurrentIndex = index;

            if (mNoseHistory.get(mCurrentIndex) == null) {
                int maxWidth = b.getWidth();
                int maxHeight = b.getHeight();
                float nSize = noseSize / mScaleOfView * mScaleOfBitmap;
                float biasX = leftNose.x * mScaleOfBitmap;
                float biasY = leftNose.y * mScaleOfBitmap;
                float rightBiasX = rightNose.x * mScaleOfBitmap;
                float rightBiasY = rightNose.y * mScaleOfBitmap;

                for (int i = 0; i < mCurrentIndex; i++) {
                    mMatrixAfterMove = smudgeNose(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, nSize, biasX, biasY, mScaleOfView, mScaleOfBitmap, leftData, rightData, true);
                    mMatrixBeforeMove = mMatrixAfterMove;
                    mMatrixAfterMove = smudgeNose(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, nSize, rightBiasX, rightBiasY, mScaleOfView, mScaleOfBitmap, leftData, rightData, false);
                    mMatrixBeforeMove = mMatrixAfterMove;
                }
                mMatrixBeforeMove = mMatrixOriginal;
                // Stored as a copy, so the cached slot shares no array with mMatrixAfterMove.
                float[] row = new float[COUNT * 2];
                System.arraycopy(mMatrixAfterMove, 0, row, 0, row.length);
                mNoseHistory.set(mCurrentIndex, row);
            }
        }

        /**
         * Reads the nose base and both cheeks from the face; a landmark that is absent keeps its
         * value from an earlier call. The warp points sit at the nose's height, at the left cheek
         * x minus face width / 22 and the right cheek x plus face width / 22, so a width of 440
         * shifts each by 20 px. Returns false, leaving mLeft and mRight unchanged, unless all
         * three points are set.
         */
        private boolean getNose(Face face) {
            boolean isDetected = false;
            if (face == null) {
                return isDetected;
            }

            for (Landmark landmark : face.getLandmarks()) {
                switch (landmark.getType()) {
                    case Landmark.NOSE_BASE:
                        mNose = new PointF(landmark.getPosition().x, landmark.getPosition().y);
                        Logger.e("Robin Nose : " + mNose);
                        break;
                    case Landmark.RIGHT_CHEEK:
                        mRightCheek = new PointF(landmark.getPosition().x, landmark.getPosition().y);
                        Logger.e("Robin Right Cheek : " + mRightCheek);
                        break;
                    case Landmark.LEFT_CHEEK:
                        mLeftCheek = new PointF(landmark.getPosition().x, landmark.getPosition().y);
                        Logger.e("Robin Left Cheek : " + mLeftCheek);
                        break;
                }
            }

            if (mNose != null && mLeftCheek != null && mRightCheek != null) {
                mLeft = new PointF(mLeftCheek.x - face.getWidth() / (float) 22.0, mNose.y);
                mRight = new PointF(mRightCheek.x + face.getWidth() / (float) 22.0, mNose.y);
                isDetected = true;
            }
            return isDetected;
        }

        /**
         * Moves vertices only along x, inside a circle of radius _size around (_x, _y); vertices
         * outside it are copied. d falls from 1 at the centre to 0 at the edge, and the sine term
         * bends it: d 0.25 gives 0.1, 0.5 gives 0.5, 0.75 gives 0.9, 1 gives 1. The shift, (d +
         * pull) × 0.05 / view scale × bitmap scale × balance, goes through dpToPx: leftward with
         * right when reverse is set, rightward with left otherwise.
         */
        private float[] smudgeNose(float[] verts, int vertsNum, int maxWidth, int maxHeight, float _size, float _x, float _y, float mScaleOfView, float mScaleOfBitmap, float left, float right, boolean reverse) {
            float[] output = new float[vertsNum * 2];
            for (int i = 0; i < vertsNum * 2; i += 2) {
                float x = verts[i + 0];
                float y = verts[i + 1];
                // Vertices on the grid's edge, where x or y equals 0 or the bitmap size, are kept
                // in place so the outline does not move.
                if (x != 0 && y != 0 && x != maxWidth && y != maxHeight) {
                    float dx = Math.abs(_x - x);
                    float dy = Math.abs(_y - y);
                    float dd = (float) Math.sqrt(dx * dx + dy * dy);
                    float d = (_size - dd) / _size;
                    float pullDistance = (float) (-Math.sin(2 * d * Math.PI) * 0.15f);
                    if (dd < _size) {
                        if (reverse) {
                            output[i + 0] = x - DensityHelper.getInstance(mContext).dpToPx((d + pullDistance) * 0.05f / mScaleOfView * mScaleOfBitmap * right);
                            output[i + 1] = y;
                        } else {
                            output[i + 0] = x + DensityHelper.getInstance(mContext).dpToPx((d + pullDistance) * 0.05f / mScaleOfView * mScaleOfBitmap * left);
                            output[i + 1] = y;
                        }
                    } else {
                        output[i + 0] = x;
                        output[i + 1] = y;
                    }
                } else {
                    output[i + 0] = x;
                    output[i + 1] = y;
                }
            }
            return output;
        }

        /**
         * Leaves the same slots as resetFaceHistory, points both running arrays at the original
         * and sets index 0, so onDraw shows the untouched grid.
         */
        public void reset() {
            mNoseHistory.clear();
            float[] row = new float[COUNT * 2];
            System.arraycopy(mMatrixOriginal, 0, row, 0, row.length);
            mNoseHistory.add(row);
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

        public ArrayList<float[]> getNoseHistory() {
            return mNoseHistory;
        }

        public int getCurrentIndex() {
            return mCurrentIndex;
        }

        private ArrayList<NoseSmudgeData> getDataHistory() {
            return mDataHistory;
        }

        /**
         * Keeps the given PointF objects themselves, so later changes to them also change the
         * record.
         */
        private void addDataHistory(int index, PointF left, PointF right, float size, float scale) {
            mDataHistory.add(new NoseSmudgeData(index, left, right, size, scale));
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

        private class NoseSmudgeData {
            private int mIndex;
            private PointF mLeft, mRight;
            private float mSize, mScale;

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
     * doInBackground runs on a worker thread, and onPreExecute and onPostExecute run on the UI
     * thread, so detection stays off the UI thread while every view and box update happens in
     * onPostExecute.
     */
    private class LoadData extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            pb_beauty.setVisibility(VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                // All landmarks must be enabled so that getNose can find the nose base and both
                // cheeks.
                FaceDetector detector = new FaceDetector.Builder(mActivity)
                        .setTrackingEnabled(true)
                        .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                        .build();
                FaceDetectWrapper mDetector = new FaceDetectWrapper(detector);
                Frame frame = new Frame.Builder().setBitmap(mBitmap).build();
                mFaces = mDetector.detect(frame);
                mDetector.release();
                // Set only when detection ran, e.g. screen width 1080 and bitmap width 720 give
                // 1.5.
                mScale = (float) AppConfig.screenSize.x / mBitmap.getWidth();
            } else {
                Logger.e("FaceDetector : bitmap is null or recycled");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mFaces != null && mFaces.size() > 0) {
                Logger.e("Success. Face size : " + mFaces.size());
                mCurrentFace = mFaces.valueAt(0);

                if (mNose != null) {
                    mIsDetected = mNose.getNose(mCurrentFace);

                    if (!mIsDetected) {
                        Logger.e("Face detected. But nose elements can't detect");
                        failedGetFace();
                    } else {
                        if (mImg != null) {
                            Logger.e("Robin 1");
                            mImg.load(mNose.getNose(), mNose.getLeftNose(), mNose.getRightNose(), mScale);
                            // Marks the placed box as moved, so onDraw's visibility test treats
                            // the landmark position as if the user had moved the box.
                            mIsAreaMoved = true;
                        }
                    }
                }
            } else {
                Logger.e("Face detect failed");
                failedGetFace();
            }

            pb_beauty.setVisibility(GONE);
            // Runs for both outcomes and reads mBitmap's size, so mBitmap must still exist when
            // the task finishes.
            mCallback.onImageReady(mBitmap.getWidth(), mBitmap.getHeight());
            invalidate();
        }
    }
}
