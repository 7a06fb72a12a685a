/*
 * Lets the user paint over dark circles under the eyes: each stroke takes the colour of a sampled
 * skin pixel and is drawn at low alpha with a blur mask onto an edited copy of the image. setData
 * copies or scales the source into mBitmap, clones it into mBitmapAfter (the edited image),
 * creates the inner DarkCircle history holder and starts face detection, whose result chooses auto
 * or manual mode. The manual touch listener builds a smoothed Path, commits it to mBitmapAfter on
 * release and stores a copy of path and paint in DarkCircle, whose current index undo and redo
 * move before the image is re-rendered. saveBitmap scales the applied strokes up to
 * AppConfig.resultBitmap's size and paints them there. destory recycles the bitmaps and releases
 * native and helper resources.
 */
package com.cysavan.android.gpulumera.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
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
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.common.DensityHelper;
import com.cysavan.android.gpulumera.edit.beauty.MinimapView;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.cysavan.android.gpulumera.edit.beauty.FaceDetectWrapper;
import com.cysavan.android.jni.JPBeauty;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.helper.MemoryUtil;
import com.elvaren.base.ui.CustomAlertDialog;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class DarkCircleView extends ImageView {

    /**
     * Compared against bitmap-space deltas on each axis, so after drawing has started a new curve
     * segment is only appended once the finger moves at least this far.
     */
    private final float TOUCH_TOLERANCE = 4f;    // 터치 선을 안그리는 영역
    /**
     * Blur radius of the mask on committed strokes; saveBitmap multiplies it by the output ratio.
     */
    private int BLUR = 10;                        // 다크서클 매끄럽게 처리

    /**
     * Brush width in screen pixels, set only by setProgress and 0 until then; dividing it by the
     * attacher scale gives the width in bitmap pixels.
     */
    private int mWidth;
    private RectF mSelectRect;

    /**
     * mBitmap stays the unedited base used for colour sampling and undo replay, while mBitmapAfter
     * receives every committed stroke.
     */
    private Bitmap mBitmap, mBitmapAfter;
    private Paint mFacePaint, mPathPaint, mDarkCirclePaint;
    private Canvas mDarkCircleCanvas;
    private PhotoViewAttacher mAttacher;
    private Path mPath, mDarkCirclePath;
    private PointF mTouch, mPathPoint, mCurrentTouchCoord;
    private SparseArray<Face> mFaces;
    private Face mCurrentFace;
    /**
     * mIsManual starts true; mIsUndo is a one-shot flag that makes the next onDraw rebuild from
     * history; mIsSaving suppresses the view matrix and on-screen overlays.
     */
    private boolean mIsManual, mIsStartDrawing, mIsUndo, mIsDrawing, mIsShowCircle, mIsHiding, mIsShowOriginal, mIsSaving, mIsTouchDown, mIsMoving;

    private BeautyCallback mCallback;
    private ProgressBar pb_beauty;
    private Point mLayoutPoint;
    private CandyDialog mAlertDialog;
    private int INIT_CIRCLE_SIZE = 15;
    private Activity mActivity;
    private MinimapView mCrop;
    private PointF mCurrentTouchCoordOnScreen;
    private DarkCircle mDarkCircle;

    /**
     * setData replaces this with 5 dp in pixels, e.g. 15 on a density-3 screen, and it is then
     * compared with bitmap-space distance from the last stroke point.
     */
    private float DRAW_TOLERANCE = 15f; // 이동한 거리가 이 값보다 크면 그린다(활성화된다)

    /**
     * mActivity is assigned before setData because setData hands it to MinimapView and
     * DensityHelper and LoadData needs it for the detector; the dialog is only built through
     * setActivity.
     */
    public DarkCircleView(Activity activity, Bitmap bitmap, int[] size, ProgressBar pb_beauty, BeautyCallback callback) {
        super(activity);
        this.mActivity = activity;
        this.mLayoutPoint = new Point(size[0], size[1]);
        initView();
        setData(bitmap, size, pb_beauty, callback);
    }

    /**
     * Leaves mActivity null, so setActivity has to be called before setData; otherwise LoadData
     * logs and skips detection and the view falls back to manual mode.
     */
    public DarkCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLayoutPoint = new Point();
        initView();
    }

    public DarkCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLayoutPoint = new Point();
        initView();
    }

    private void initView() {
        initBooleanVariables();
        initPoints();
        initPaint();
        initPath();
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
        if (mActivity != null) {
            initDialog();
        }
    }

    /**
     * True while in manual mode, which is also the default before detection finishes.
     */
    public boolean getStatus() {
        return mIsManual;
    }

    /**
     * Only the first call has any effect because it returns once mBitmap exists. size holds
     * {width, height}, and an odd target width is rounded up to even when scaling, e.g. 1079x1920
     * becomes 1080x1920, while a source already of exactly that size is copied unchanged.
     */
    public void setData(Bitmap bitmap, int[] size, ProgressBar pb_beauty, BeautyCallback callback) {

        if (mBitmap != null) {
            return;
        }

        this.mCallback = callback;
        this.pb_beauty = pb_beauty;

        if (bitmap.getWidth() == size[0] && bitmap.getHeight() == size[1]) {
            this.mBitmap = bitmap.copy(Config.ARGB_8888, true);
        } else {
            this.mBitmap = Bitmap.createScaledBitmap(bitmap, (size[0] % 2) == 1 ? (size[0] + 1) : size[0], size[1], true);
        }

        // Same dimensions as mBitmap, so both can be drawn at (0, 0) under one matrix.
        mBitmapAfter = mBitmap.copy(Config.ARGB_8888, mBitmap.isMutable());

        // DarkCircle hands mBitmap to the JPBeauty singleton, so this has to follow the copy or
        // scale above.
        mDarkCircle = new DarkCircle(mBitmap);

        mSelectRect = new RectF();
        mLayoutPoint.set(size[0], size[1]);
        mTouch.set(mLayoutPoint.x / 2, mLayoutPoint.y / 2);

        mCrop = new MinimapView(mActivity, size[0]);
        mCrop.setVisibility(View.VISIBLE);

        // Converted in place from dp to pixels; the early return above keeps this to a single
        // conversion per view.
        INIT_CIRCLE_SIZE = DensityHelper.getInstance(mActivity).dpToPx(INIT_CIRCLE_SIZE);

        // The attacher supplies the display matrix, display rect and scale that onDraw and the
        // touch listener use to map between screen and bitmap space.
        mAttacher = new PhotoViewAttacher(this);
        setImageBitmap(mBitmap);
        // Face detection; when it finds no eyes, failedGetFace (which needs mCallback) switches to
        // manual mode and attaches the touch listener.
        new LoadData().execute();

        if (getContext() != null) {
            DRAW_TOLERANCE = DensityHelper.getInstance(getContext()).dpToPx(5);
        }

        // Reported here with the prepared size and again in LoadData.onPostExecute once detection
        // has finished.
        mCallback.onImageReady(mBitmap.getWidth(), mBitmap.getHeight());
    }

    private void initBooleanVariables() {
        mIsManual = true;
        mIsUndo = false;
        mIsDrawing = false;
    }

    private void initPath() {
        mPath = new Path();
        mDarkCirclePath = new Path();
    }

    private void initPoints() {
        mTouch = new PointF();
        mPathPoint = new PointF();
        mCurrentTouchCoord = new PointF();

        // Starts the on-screen cursor at the centre of the area above the bottom menu, e.g.
        // 1080x1920 with a 72 px menu gives (540, 924).
        if (AppConfig.screenSize != null) {
            mCurrentTouchCoordOnScreen = new PointF(AppConfig.screenSize.x / 2, (AppConfig.screenSize.y - AppConfig.bottomMenuHeight) / 2);
        } else {
            mCurrentTouchCoordOnScreen = new PointF();
        }
    }

    /**
     * The dialog is set up as the custom face-detect-failed type.
     */
    private void initDialog() {
        if (mActivity != null) {
            mAlertDialog = new CandyDialog(mActivity);
            mAlertDialog.setDialogType(CustomAlertDialog.AlertType.CUSTOM);
            mAlertDialog.setCustomType(CandyDialog.CustomType.FACE_DETECT_FAILED.toString());
        }
    }

    /**
     * 캔버스 초기화
     */
    private void initCanvas() {
        // Created without a bitmap; mBitmapAfter is attached at each stroke commit, which matters
        // because clearBitmap replaces mBitmapAfter with a fresh copy.
        mDarkCircleCanvas = new Canvas();
    }

    /**
     * mFacePaint outlines the cursor circle, mPathPaint draws the live stroke preview (its width
     * is reset in onDraw on every frame) and mDarkCirclePaint gets its colour, alpha, width and
     * blur at each commit. clearBitmap calls this again, so all three return to these defaults.
     */
    private void initPaint() {
        mFacePaint = new Paint();
        mFacePaint.setAntiAlias(true);
        mFacePaint.setFilterBitmap(true);
        mFacePaint.setColor(Color.WHITE);
        mFacePaint.setStyle(Paint.Style.STROKE);
        mFacePaint.setStrokeWidth(5.0f);

        mPathPaint = new Paint();
        mPathPaint.setAntiAlias(true);
        mPathPaint.setDither(true);
        mPathPaint.setColor(Color.WHITE);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeWidth(25f);
        mPathPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mDarkCirclePaint = new Paint();
        mDarkCirclePaint.setStyle(Paint.Style.STROKE);
        mDarkCirclePaint.setStrokeJoin(Paint.Join.ROUND);
        mDarkCirclePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Draws the base image under the attacher matrix, then either the edited image or a history
     * replay, then the live stroke, restores to screen space and finally draws the cursor circle
     * and the minimap.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas == null || isInEditMode() || mLayoutPoint == null) {
            return;
        }

        if (mBitmap == null || mBitmap.isRecycled()) {
            Logger.error("Bitmap is null or recycled " + mBitmap + " / " + mBitmapAfter);
            return;
        }

        if (mDarkCircle != null) {
            canvas.save();

            Matrix matrix = null;
            if (mAttacher != null) {
                matrix = new Matrix();
                matrix.set(mAttacher.getDisplayMatrix());
            }

            // Restores the save above so the canvas stack stays balanced on this early exit.
            if (mAttacher == null || matrix == null) {
                canvas.restore();
                return;
            }
            // While saving or capturing, the matrix is skipped so the bitmap lands 1:1 on the
            // target canvas.
            if (!mIsSaving) {
                canvas.setMatrix(matrix);
            }

            canvas.drawBitmap(mBitmap, 0, 0, null);

            if (!mIsShowOriginal) {
                if (mIsManual == true || mFaces == null) {
                    // The undo path: mBitmap plus the first getCurrentIndex() recorded strokes.
                    // Because the flag is cleared here, it runs for one draw only, which is the
                    // draw that captureCanvas sends into mBitmapAfter.
                    if (mIsUndo) {
                        canvas.drawBitmap(mBitmap, 0, 0, null);
                        for (int i = 0; i < mDarkCircle.getCurrentIndex(); i++) {
                            canvas.drawPath(mDarkCircle.getPathHistory().get(i), mDarkCircle.getPaintHistory().get(i));
                        }
                        mIsUndo = false;
                    } else {
                        canvas.drawBitmap(mBitmapAfter, 0, 0, null);
                    }
                    if (mIsDrawing) {
                        // The preview width uses the same mWidth / getScale() expression as the committed
                        // stroke at ACTION_UP, so both are drawn at the same width.
                        mPathPaint.setStrokeWidth(mWidth / mAttacher.getScale());
                        canvas.drawPath(mPath, mPathPaint);
                    }
                } else {
                    // Auto mode shows the edited image without any live stroke.
                    canvas.drawBitmap(mBitmapAfter, 0, 0, null);
                }

                // Restoring before the overlays leaves the cursor and minimap in screen
                // coordinates, unaffected by zoom.
                canvas.restore();


                if (!mIsSaving) {
                    if ((mIsShowCircle == true || mIsTouchDown == true) && mCurrentTouchCoordOnScreen != null) {
                        // The radius reduces to mWidth / 2 whenever getScale() is non-zero, e.g. mWidth
                        // 40 gives a 20 px circle. The circle is hidden once the first drawn
                        // segment clears mIsTouchDown.
                        canvas.drawCircle(mCurrentTouchCoordOnScreen.x, mCurrentTouchCoordOnScreen.y, ((mWidth / mAttacher.getScale()) / (2 / mAttacher.getScale())), mFacePaint);
                    }

                    canvas.save();
                    if (mCrop != null) {
                        mCrop.draw(canvas);
                    }
                    canvas.restore();
                }
            }
        }
    }

    /**
     * Drops every stroke and all history, then tells the callback so undo and redo availability
     * can be refreshed.
     */
    public void reset() {
        clearBitmap();
        if (mCallback != null) {
            mCallback.onHistoryChanged();
        }
        invalidate();
    }

    /**
     * Feeds the minimap with the edited image, the current stroke point, the live path and the
     * bitmap-space brush width. Before drawing starts, the bubble follows the finger and shows the
     * brush size; once drawing has started, the bubble size is 0.
     */
    private void setCropView(Bitmap current, PointF point, Path path, Paint paint) {
        if (mCrop == null || mAttacher == null || mCurrentTouchCoord == null) {
            return;
        }

        mCrop.setBitmap(current);
        mCrop.setPoint(point);
        mCrop.setScale(mAttacher.getScale());
        mCrop.setPath(path, paint, mWidth / mAttacher.getScale());
        mCrop.setViewSize(getWidth(), getHeight());
        mCrop.setCircle(null, 0, null);
        if (!mIsStartDrawing) {
            mCrop.setPoint(mCurrentTouchCoord);
            mCrop.setBubbleSize(((mWidth / mAttacher.getScale()) / (2 / mAttacher.getScale())));
        } else {
            mCrop.setBubbleSize(0f);
        }
    }

    /**
     * Installed only by setImageSelectStatus(MANUAL), which clears the bitmap first, so
     * mDarkCircleCanvas is guaranteed to exist by the time a stroke is committed.
     */
    private OnTouchListener mOnManualTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false while hidden or while showing the original means no stroke starts
            // and the event is not consumed.
            if (mIsHiding) {
                return false;
            }

            if (mIsShowOriginal) {
                return false;
            }

            // 화면 좌표를 비트맵 좌표로 변환
            float x = (event.getX() - mAttacher.getDisplayRect().left) / mAttacher.getScale();
            float y = (event.getY() - mAttacher.getDisplayRect().top) / mAttacher.getScale();

            // x and y are bitmap coordinates, e.g. a display rect starting at left 100 with scale
            // 2 maps touch x 300 to bitmap x 100.
            if (mCurrentTouchCoord != null) {
                mCurrentTouchCoord.set(x, y);
            }

            if (mCurrentTouchCoordOnScreen != null) {
                mCurrentTouchCoordOnScreen.set(event.getX(), event.getY());
            }

            // In moving mode events go to the attacher for panning and zooming; the cursor
            // coordinates above are still updated.
            if (mIsMoving) {
                mAttacher.onTouch(v, event);
                return true;
            }

            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:

                    // A recycled or missing edited bitmap leaves the touch without starting a
                    // stroke.
                    if (mPath == null || mPathPoint == null || mDarkCirclePath == null || mBitmapAfter == null || mBitmapAfter.isRecycled()) {
                        Logger.error("ACTION_DOWN Canvas or Path or Point is null");
                        break;
                    }

                    // mIsTouchDown shows the cursor circle and allows the redo tail to be trimmed
                    // once, on the first segment of the stroke.
                    mIsTouchDown = true;
                    mIsDrawing = true;

                    if (mCrop != null) {

                        setCropView(mBitmapAfter, mPathPoint, mPath, mPathPaint);
                        mCrop.show(DarkCircleView.this);
                    }

                    mPath.reset();
                    mPath.moveTo(x, y);
                    // mDarkCirclePath is emptied so that at commit it holds only this stroke.
                    mDarkCirclePath.reset();
                    mPathPoint.set(x, y);

                    invalidate();

                    if (mCrop != null) {
                        mCrop.updatePosition(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_MOVE:

                    if (mDarkCircle == null || mPathPoint == null || mPath == null || mPathPaint == null) {
                        break;
                    }

                    float dx = Math.abs(x - mPathPoint.x);
                    float dy = Math.abs(y - mPathPoint.y);

                    // Acts as a latch: once a single move exceeds DRAW_TOLERANCE it stays true
                    // until release. With DRAW_TOLERANCE 15 and TOUCH_TOLERANCE 4, small jitters
                    // add nothing, and after the first 15-pixel jump segments are added every 4
                    // pixels.
                    if (dx >= DRAW_TOLERANCE || dy >= DRAW_TOLERANCE) {
                        mIsStartDrawing = true;
                    }

                    if ((dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) && mIsStartDrawing) {
                        // Starting a new stroke after undo discards the redo entries. The loop
                        // removes element i-1 as i runs from size down to index+1, e.g. size 5 and
                        // index 2 removes 4, 3 and 2, leaving 2 entries. mIsTouchDown is cleared
                        // on both branches, so this runs once per stroke and the cursor circle
                        // disappears.
                        if (mDarkCircle.getCurrentIndex() != mDarkCircle.getPathHistory().size() && mIsTouchDown == true) {
                            for (int i = mDarkCircle.getPathHistory().size(); i > mDarkCircle.getCurrentIndex(); i--) {
                                mDarkCircle.removePathHistoryElement(i);
                                mDarkCircle.removePaintHistoryElement(i);
                                mCallback.onHistoryChanged();
                            }
                            mIsTouchDown = false;
                        } else {
                            mIsTouchDown = false;
                        }
                        // Uses the previous point as the control point and the midpoint as the end
                        // point, which gives a smooth curve instead of straight jagged segments.
                        mPath.quadTo(mPathPoint.x, mPathPoint.y, (mPathPoint.x + x) / 2, (mPathPoint.y + y) / 2);
                        mPathPoint.x = x;
                        mPathPoint.y = y;
                        // Samples the unedited mBitmap, so colours already painted never feed back
                        // into the chosen stroke colour.
                        mDarkCircle.pickColor(mBitmap, (int) mPathPoint.x, (int) mPathPoint.y, true);
                    }

                    if (mCrop != null) {
                        mCrop.updatePosition(event.getX(), event.getY());
                        setCropView(mBitmapAfter, mPathPoint, mPath, mPathPaint);
                    }

                    invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mIsDrawing = false;
                    mIsTouchDown = false;

                    if (mCrop != null) {
                        mCrop.hide(DarkCircleView.this);
                    }

                    // A touch that never passed DRAW_TOLERANCE commits nothing and adds no history
                    // entry.
                    if (mIsStartDrawing && mDarkCirclePaint != null && mDarkCirclePath != null) {
                        // Extends the curve, which ends at a midpoint, to the last actual touch
                        // point.
                        mPath.lineTo(mPathPoint.x, mPathPoint.y);
                        mDarkCirclePath.addPath(mPath);

                        mDarkCirclePaint.setColor(mDarkCircle.getColor());
                        // An alpha of 35 out of 255 keeps each stroke faint, so overlapping
                        // strokes build up gradually.
                        mDarkCirclePaint.setAlpha(35);
                        mDarkCirclePaint.setStrokeWidth(mWidth / mAttacher.getScale());
                        mDarkCirclePaint.setMaskFilter(new BlurMaskFilter(BLUR, BlurMaskFilter.Blur.NORMAL));

                        // Draws straight onto mBitmapAfter, so the edit persists without keeping
                        // the path on screen.
                        mDarkCircleCanvas.setBitmap(mBitmapAfter);
                        mDarkCircleCanvas.drawPath(mDarkCirclePath, mDarkCirclePaint);

                        // Copies are stored because mDarkCirclePath and mDarkCirclePaint are
                        // reused and changed by the next stroke.
                        mDarkCircle.addHistoryElement(new Path(mDarkCirclePath), new Paint(mDarkCirclePaint));
                        if (mCallback != null) {
                            mCallback.onHistoryChanged();
                        }
                        // Back to white (sum 765), so pickColor accepts the first skin pixel of
                        // the next stroke.
                        mDarkCircle.resetColor();
                    }

                    mIsStartDrawing = false;

                    invalidate();
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * The brush becomes progress+10 dp in pixels, e.g. progress 0 on a density-2 screen gives 20
     * px. A stroke point with a zero coordinate is moved to the image centre.
     */
    public void setProgress(int progress) {
        if (mActivity != null) {
            mWidth = DensityHelper.getInstance(mActivity).dpToPx(progress + 10);
        }
        if (mBitmapAfter != null && mPathPoint != null && mFacePaint != null && (mPathPoint.x == 0 || mPathPoint.y == 0)) {
            mPathPoint.set(mBitmapAfter.getWidth() / 2, mBitmapAfter.getHeight() / 2);
        }
        invalidate();
    }

    /**
     * Needs mBitmap and mDarkCircle, so it can only run after setData. The edited image is rebuilt
     * from mBitmap and the canvas, paints and history all start fresh.
     */
    public void clearBitmap() {
        if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
            mBitmapAfter.recycle();
            mBitmapAfter = null;
        }

        mBitmapAfter = mBitmap.copy(Config.ARGB_8888, mBitmap.isMutable());
        initCanvas();
        initPaint();
        mDarkCircle.resetColor();
        mDarkCircle.reset();

        invalidate();
    }

    /**
     * Both modes discard current edits. Only MANUAL installs the touch listener; AUTO does not
     * remove a listener that is already set.
     */
    public void setImageSelectStatus(TOGGLE toggle) {
        if (toggle == TOGGLE.MANUAL) {
            mIsManual = true;
            clearBitmap();
            setOnTouchListener(mOnManualTouchListener);
        } else {
            mIsManual = false;
            clearBitmap();
        }
        invalidate();
    }

    /**
     * Also reached when a face is found but an eye landmark is missing, so clearBitmap then runs a
     * second time through the MANUAL switch.
     */
    private void failedGetFace() {
        mIsManual = true;
        mCurrentFace = null;
        setImageSelectStatus(TOGGLE.MANUAL);
        mCallback.onFaceDetectFailed();
    }

    /**
     * The previous mIsSaving is restored afterwards, so a capture made during saving leaves the
     * flag unchanged.
     */
    private Bitmap captureCanvas(Bitmap bitmap) {
        Canvas bitmapCanvas = new Canvas(bitmap);
        // Drawn without the view matrix, cursor or minimap, so only image content is captured.
        boolean wasSaving = mIsSaving;
        mIsSaving = true;
        this.draw(bitmapCanvas);
        mIsSaving = wasSaving;
        return bitmap;
    }

    /**
     * After the index moves back, the view renders itself into mBitmapAfter with mIsUndo set, so
     * mBitmapAfter becomes the original plus the strokes still applied. The onDraw replay branch
     * only runs in manual mode or when no faces were found.
     */
    public void undo() {
        if (mDarkCircle == null || mBitmapAfter == null || mBitmapAfter.isRecycled()) {
            return;
        }

        mDarkCircle.undo();
        mIsUndo = true;
        mBitmapAfter = captureCanvas(mBitmapAfter);
        if (mCallback != null) {
            mCallback.onHistoryChanged();
        }

        invalidate();
    }

    /**
     * Same re-render as undo, after moving the index forward by one if a redo entry exists.
     */
    public void redo() {
        if (mDarkCircle == null || mBitmapAfter == null || mBitmapAfter.isRecycled()) {
            return;
        }

        mDarkCircle.redo();
        mIsUndo = true;
        mBitmapAfter = captureCanvas(mBitmapAfter);
        if (mCallback != null) {
            mCallback.onHistoryChanged();
        }

        invalidate();
    }

    public void showCircle(boolean showCircle) {
        mIsShowCircle = showCircle;
        invalidate();
    }

    public void showOriginalBitmap(boolean showOriginalBitmap) {
        mIsShowOriginal = showOriginalBitmap;
        invalidate();
    }

    /**
     * The touch listener is removed first so no later event can reach the recycled bitmaps; after
     * this call the view cannot be used again.
     */
    public void destory() {

        setOnTouchListener(null);

        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
            mBitmapAfter.recycle();
            mBitmapAfter = null;
        }

        mOnManualTouchListener = null;

        JPBeauty.getInstance().release();

        mTouch = null;
        if (mFaces != null) {
            mFaces.clear();
            mFaces = null;
        }
        mSelectRect = null;
        mAlertDialog = null;
        mCurrentFace = null;
        mFacePaint = null;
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

        if (mDarkCircle != null) {
            mDarkCircle.destory();
        }

        mPathPaint = null;
        mLayoutPoint = null;
        mPath = null;
        mDarkCirclePath = null;
        mDarkCirclePaint = null;
        mPathPoint = null;
        mDarkCircleCanvas = null;
    }

    /**
     * False when no strokes exist or all have been undone, e.g. 3 entries at index 0.
     */
    public boolean isCanUndo() {
        return (mDarkCircle != null && mDarkCircle.getPathHistory().size() > 0 && mDarkCircle.getCurrentIndex() != 0) ? true : false;
    }

    /**
     * True while some undone entries remain above the current index.
     */
    public boolean isCanRedo() {
        return (mDarkCircle != null && mDarkCircle.getPathHistory().size() != mDarkCircle.getCurrentIndex()) ? true : false;
    }

    public void setHideStatus(boolean isHide) {
        mIsHiding = isHide;
    }

    /**
     * Recycles mBitmap and mBitmapAfter, so afterwards onDraw only logs and returns. Returns false
     * while the original is shown or when any required bitmap or helper is missing.
     */
    public boolean saveBitmap() {
        if (mIsShowOriginal) {
            return false;
        }

        if (mBitmap == null || mBitmap.isRecycled() || mBitmapAfter == null || mBitmapAfter.isRecycled() || AppConfig.resultBitmap == null || AppConfig.resultBitmap.isRecycled() || mDarkCircle == null || mAttacher == null) {
            Logger.error("Save error : " + mBitmap + " / " + mBitmapAfter + " / " + AppConfig.resultBitmap + " / " + mDarkCircle);
            return false;
        }

        mAttacher.setScale(1.0f);

        mIsSaving = true;
        // Output scale relative to the view-resolution bitmap, e.g. a 3000-px result over a
        // 1000-px image gives 3.
        float ratio = ((float) AppConfig.resultBitmap.getWidth()) / mBitmap.getWidth();

        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }

        if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
            mBitmapAfter.recycle();
        }
        // mBitmap 이나 mBitmapAfter는 해제하지만 savedBitmap은 해제하면 안된다!!!

        MemoryUtil.releaseMemory();

        Canvas savedBitmapCanvas = new Canvas(AppConfig.resultBitmap);
        Matrix matrix = new Matrix();
        RectF rectF = new RectF();
        ArrayList<Path> list1 = mDarkCircle.getPathHistory();
        ArrayList<Paint> list2 = mDarkCircle.getPaintHistory();

        if (list1 == null || list2 == null) {
            return false;
        }

        // Only applied strokes are drawn; undone entries above the index are skipped.
        int size = Math.min(list1.size(), mDarkCircle.getCurrentIndex());

        for (int i = 0; i < size; i++) {
            Path path = list1.get(i);
            Paint paint = list2.get(i);
            if (path == null || paint == null) {
                continue;
            }
            path.computeBounds(rectF, true);
            // Scaling about the centre followed by this translation equals scaling about the
            // origin, e.g. centre (100, 50) with ratio 3 maps (110, 50) to (330, 150). Paths and
            // paints are changed in place inside the history lists.
            matrix.setTranslate(rectF.centerX() * ratio - rectF.centerX(), rectF.centerY() * ratio - rectF.centerY());
            matrix.preScale(ratio, ratio, rectF.centerX(), rectF.centerY());
            path.transform(matrix);
            // Blur and width scale with the image, e.g. BLUR 10 at ratio 3 becomes 30.
            paint.setMaskFilter(new BlurMaskFilter(BLUR * ratio, BlurMaskFilter.Blur.NORMAL));
            paint.setStrokeWidth(paint.getStrokeWidth() * ratio);
        }
        savedBitmapCanvas.drawBitmap(AppConfig.resultBitmap, 0, 0, null);

        for (int i = 0; i < size; i++) {
            savedBitmapCanvas.drawPath(list1.get(i), list2.get(i));
        }

        mIsSaving = false;
        return true;
    }

    public enum TOGGLE {
        AUTO,
        MANUAL
    }

    /**
     * Runs face detection on mBitmap in the background; mFaces is written in doInBackground and
     * read in onPostExecute on the main thread.
     */
    private class LoadData extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            if (pb_beauty != null) {
                pb_beauty.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mBitmap == null || mBitmap.isRecycled()) {
                Logger.error("FaceDetector : bitmap is null or recycled");
            } else {
                if (mActivity == null) {
                    Logger.error("Activity is null");
                } else {
                    // All landmarks are requested because detectEyes needs LEFT_EYE and RIGHT_EYE.
                    FaceDetector detector = new FaceDetector.Builder(mActivity).setTrackingEnabled(true).setLandmarkType(FaceDetector.ALL_LANDMARKS).build();
                    FaceDetectWrapper detectorWrapper = new FaceDetectWrapper(detector);

                    Frame frame = new Frame.Builder().setBitmap(mBitmap).build();
                    mFaces = detectorWrapper.detect(frame);
                    detectorWrapper.release();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mBitmap == null || mBitmap.isRecycled()) {
                return;
            }

            // Only the first detected face is used. Auto mode is kept only when both eyes are
            // found; otherwise the view switches to manual.
            if (mFaces != null && mFaces.size() > 0) {
                Logger.error("Success. Face size : " + mFaces.size());
                mIsManual = false;
                setImageSelectStatus(TOGGLE.AUTO);

                mCurrentFace = mFaces.valueAt(0);

                if (!mDarkCircle.detectEyes(mCurrentFace)) {
                    failedGetFace();
                }
            } else {
                Logger.error("Face detect failed");
                failedGetFace();
            }

            if (pb_beauty != null) {
                pb_beauty.setVisibility(View.GONE);
            }

            if (mCallback != null && mBitmap != null && !mBitmap.isRecycled()) {
                mCallback.onImageReady(mBitmap.getWidth(), mBitmap.getHeight());
            }

            invalidate();
        }
    }

    public void setMoving(boolean isMoving) {
        mIsMoving = isMoving;
        invalidate();
    }

    /**
     * Holds stroke history as parallel path and paint lists with an index: entries below
     * mCurrentIndex are applied, and the ones above can be redone. It also keeps the sampled
     * stroke colour and the eye landmarks.
     */
    private class DarkCircle {

        private final int PATH_DIVIDE = 10;

        private BlurMaskFilter mBlurFilter;
        private float mSize;

        private ArrayList<Path> mPathHistory = new ArrayList<Path>();
        private ArrayList<Paint> mPaintHistory = new ArrayList<Paint>();
        /**
         * Number of applied strokes, kept between 0 and the list size by undo and redo.
         */
        private int mCurrentIndex;

        private Point mLeftEye, mRightEye;

        /**
         * Starts at 0 (black), so a skin pixel with a higher sum replaces it even before the first
         * resetColor.
         */
        private int mRed, mGreen, mBlue;

        /**
         * Stores the bitmap in the JPBeauty singleton and prepares its dark-circle state; destory
         * later undoes this with uninitDarkCircle.
         */
        public DarkCircle(Bitmap bitmap) {
            initPaint();

            JPBeauty jpBeauty = JPBeauty.getInstance();
            jpBeauty.storeBitmap(bitmap, false);
            jpBeauty.initDarkCircle();
        }

        private void initPaint() {
            mBlurFilter = new BlurMaskFilter(15f, BlurMaskFilter.Blur.NORMAL);
        }

        /**
         * mSize is a seventh of the face width, e.g. 350 gives 50. Returns true only if both eye
         * landmarks were found.
         */
        private boolean detectEyes(Face face) {
            if (face == null) {
                return false;
            }

            mSize = face.getWidth() / 7f;

            for (Landmark landmark : face.getLandmarks()) {
                switch (landmark.getType()) {
                    case Landmark.LEFT_EYE:
                        mLeftEye = new Point((int) landmark.getPosition().x, (int) landmark.getPosition().y);
                        break;
                    case Landmark.RIGHT_EYE:
                        mRightEye = new Point((int) landmark.getPosition().x, (int) landmark.getPosition().y);
                        break;
                }
            }

            return (mLeftEye != null && mRightEye != null) ? true : false;
        }

        /**
         * Row 0 and column 0 are excluded along with out-of-range points. The stored colour is
         * replaced by a brighter pixel (larger R+G+B), or by any pixel while white is stored,
         * provided isSkin accepts it. For example, (120, 90, 80) with sum 290 gives way to (130,
         * 100, 90) with sum 320.
         */
        private void pickColor(Bitmap bitmap, int x, int y, boolean aroundColor) {
            if (x <= 0 || x >= bitmap.getWidth() || y <= 0 || y >= bitmap.getHeight()) {
                return;
            }

            int rgb = bitmap.getPixel(x, y);
            int red = Color.red(rgb);
            int green = Color.green(rgb);
            int blue = Color.blue(rgb);

            JPBeauty jpBeauty = JPBeauty.getInstance();

            if ((mRed + mGreen + mBlue < red + green + blue || mRed + mGreen + mBlue == 765) && jpBeauty.isSkin(red, green, blue)) {
                mRed = red;
                mGreen = green;
                mBlue = blue;
            }
        }

        public int getColor() {
            return Color.rgb(mRed, mGreen, mBlue);
        }

        private void resetColor() {
            mRed = 255;
            mGreen = 255;
            mBlue = 255;
        }

        /**
         * Clamped at 0, so extra undos do nothing.
         */
        private void undo() {
            mCurrentIndex = (mCurrentIndex == 0) ? 0 : mCurrentIndex - 1;
        }

        /**
         * Stops at the end of either list.
         */
        private void redo() {
            mCurrentIndex = (mCurrentIndex == mPathHistory.size() || mCurrentIndex == mPaintHistory.size()) ? mCurrentIndex : mCurrentIndex + 1;
        }

        /**
         * The caller trims the redo tail before the first segment, so the new entry lands at the
         * current index.
         */
        private void addHistoryElement(Path path, Paint paint) {
            mPathHistory.add(path);
            mPaintHistory.add(paint);
            mCurrentIndex += 1;
        }

        public void reset() {
            mPathHistory.clear();
            mPaintHistory.clear();
            mCurrentIndex = 0;
        }

        public void destory() {
            mLeftEye = null;
            mRightEye = null;

            if (mPaintHistory != null) {
                mPaintHistory.clear();
                mPaintHistory = null;
            }

            if (mPathHistory != null) {
                mPathHistory.clear();
                mPathHistory = null;
            }

            mBlurFilter = null;

            JPBeauty.getInstance().uninitDarkCircle();
        }

        private int getCurrentIndex() {
            return mCurrentIndex;
        }

        /**
         * Takes a 1-based index, matching the trimming loop in the touch listener.
         */
        private void removePathHistoryElement(int index) {
            mPathHistory.remove(index - 1);
        }

        private void removePaintHistoryElement(int index) {
            mPaintHistory.remove(index - 1);
        }

        private ArrayList<Path> getPathHistory() {
            return mPathHistory;
        }

        private ArrayList<Paint> getPaintHistory() {
            return mPaintHistory;
        }

        private int getPathDivide() {
            return PATH_DIVIDE;
        }

        /**
         * The radius is capped at 15, e.g. 20 becomes 15 while 8 stays 8.
         */
        private BlurMaskFilter getBlurMaskFilter(float ratio) {
            if (mBlurFilter != null) {
                mBlurFilter = null;
            }

            ratio = (ratio > 15f) ? 15f : ratio;

            mBlurFilter = new BlurMaskFilter(ratio, BlurMaskFilter.Blur.NORMAL);

            return mBlurFilter;
        }

        private Point getLeftEye() {
            return mLeftEye;
        }

        private Point getRightEye() {
            return mRightEye;
        }

        /**
         * The fractional part of mSize is dropped.
         */
        private int getSize() {
            return (int) mSize;
        }
    }
}
