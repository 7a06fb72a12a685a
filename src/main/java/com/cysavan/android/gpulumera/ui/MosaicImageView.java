/*
 * Lets the user paint a block-pixelated version of a photo onto it with a round brush, then bakes
 * the strokes into the full-size result. setData copies or scales the photo and starts LoadData,
 * which builds an empty overlay (mBaseBitmap) and a pixelated copy (mMosaicImage) and only then
 * installs the touch listener. The listener maps touches into bitmap pixels and shows the bubble
 * and minimap while the finger is down. On lift it stamps one circle and records it, and undo,
 * redo and DrawBlur rebuild the overlay from the first mCurrentIndex records. SaveBitmap replays
 * the same records, scaled, onto AppConfig.resultBitmap, while mIsProcessing and mIsSaving stop
 * touches, drawing and history calls that would reach bitmaps it recycles.
 */
package com.cysavan.android.gpulumera.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Looper;
import android.os.Process;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.common.DensityHelper;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.cysavan.android.gpulumera.edit.beauty.BeautyListener;
import com.cysavan.android.gpulumera.edit.beauty.MinimapView;
import com.cysavan.android.jni.ImageNativeLibrary;
import com.cysavan.android.jni.JPBeauty;
import com.elvaren.base.helper.BackgroundTask;
import com.elvaren.base.helper.MemoryUtil;
import com.elvaren.base.helper.log.Logger;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Mosaic brush over an image: each gesture adds a blurred circle that shows a pixelated copy of
 * the image. The strokes form an undo and redo list, and on save they are applied at full size to
 * AppConfig.resultBitmap.
 */
public class MosaicImageView extends ImageView {

    private Context mContext;
    /**
     * Working copy of the photo at preview size, drawn under the overlay; after a save it refers
     * to AppConfig.resultBitmap itself.
     */
    private Bitmap mBitmap;
    /**
     * Preview size as {width, height}; the overlay and the pixelated copy are built at this size.
     */
    private int[] mResizeSize;
    private PhotoViewAttacher mAttacher;
    /**
     * Stroke history: entries below mCurrentIndex are applied, entries at or above it can be
     * redone until a new touch trims them.
     */
    private ArrayList<BlurData> mCoordArray;
    /**
     * Latest touch position in mBitmap pixels, written by the touch listener and read when a
     * stroke is stamped.
     */
    private PointF mOrigPt;
    /**
     * Top-left corner of the photo's display rect in view pixels, used to turn view coordinates
     * into bitmap coordinates.
     */
    private PointF mEmptyPoint;
    /**
     * Latest touch position in view pixels, where the bubble outline is drawn.
     */
    private PointF mCurrentPoint;
    /**
     * Number of strokes in mCoordArray that are currently applied, from 0 to the list size.
     */
    private int mCurrentIndex;
    /**
     * Transparent overlay holding only the mosaic patches; onDraw draws it over mBitmap.
     */
    private Bitmap mBaseBitmap;
    /**
     * Full-size pixelated copy of the photo that is masked into the overlay through the brush
     * circles.
     */
    private Bitmap mMosaicImage;
    /**
     * White paint with a blur mask: drawn as a circle it marks where mosaic may show, and with
     * SRC_IN it paints the mosaic only inside that mark.
     */
    private Paint mEraserPaint;
    private Paint mBubblePaint;
    /**
     * Brush radius in view pixels; dividing by mAttacher.getScale() gives the radius in bitmap
     * pixels.
     */
    private int mBubbleSize;
    private boolean mIsShowMiniMap;
    private ProgressBar pb_beauty;
    /**
     * True while a DrawBlur or SaveBitmap task is running; touches are ignored and undo and redo
     * do not start a new replay.
     */
    private boolean mIsProcessing;
    private boolean mIsTouchDown;
    private Canvas mBitmapCanvas;
    private PorterDuffXfermode mPorterMode;
    private boolean mIsShowOriginal;
    /**
     * While true, onDraw draws nothing and the touch listener ignores events, since the save
     * recycles the preview bitmaps.
     */
    private boolean mIsSaving;
    private boolean mIsHiding;
    private boolean mIsMoving;
    private MinimapView mCrop;
    private BeautyCallback mCallback;
    /**
     * Set only in setData, so onDraw draws nothing until setData has been called.
     */
    private Point mLayoutPoint;
    private boolean mIsBlockHistory;
    private BeautyListener.SaveCompleteListener mSaveCompleteListener;
    private BlurImageView.OnProcessingListener mOnProcessingListener;
    private float MINI_BITMAP_SCALE = .7f;

    public MosaicImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initView();
    }

    public MosaicImageView(Context context, AttributeSet atts) {
        super(context, atts);
        mContext = context;
        initView();
    }

    public MosaicImageView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    private void initView() {
        initPaint();
        mOrigPt = new PointF();
        mAttacher = new PhotoViewAttacher(this);
        mEmptyPoint = new PointF();
        mCoordArray = new ArrayList<BlurData>();

    }

    /**
     * Must be called before the view can be used: resize gives the preview size, and the bitmap is
     * copied or scaled so the caller's bmp is not modified. The blur paint is created here, and
     * LoadData then builds the overlay and mosaic and installs the touch listener.
     */
    public void setData(final Bitmap bmp, final int[] resize, ProgressBar progress, BeautyCallback customListener, BlurImageView.OnProcessingListener l) {
        mResizeSize = resize;
        mLayoutPoint = new Point(mResizeSize[0], mResizeSize[1]);
        mCurrentPoint = new PointF();
        mCallback = customListener;
        mCrop = new MinimapView(mContext, mResizeSize[0]);
        pb_beauty = progress;

        if (mContext != null) {
            mBubbleSize = DensityHelper.getInstance(mContext).dpToPx(12);
        }

        if (bmp != null) {

            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }

            // Same size gives a mutable ARGB_8888 copy; otherwise an odd width is rounded up, e.g.
            // resize {721, 480} scales to 722 by 480, while the overlay keeps 721.
            if (bmp.getWidth() == resize[0] && bmp.getHeight() == resize[1]) {
                mBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                mBitmap = Bitmap.createScaledBitmap(bmp, resize[0] % 2 == 1 ? resize[0] + 1 : resize[0], resize[1], true);
            }

            setImageBitmap(mBitmap);

        } else {
            Logger.e("Error : original bitmap is null");
        }

        mEraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mEraserPaint.setFlags(0);
        mEraserPaint.setColor(Color.WHITE);
        // The blur radius is dpToPx(10) in bitmap pixels, so stroke edges fade softly rather than
        // ending hard.
        mEraserPaint.setMaskFilter(new BlurMaskFilter(DensityHelper.getInstance(mContext).dpToPx(10), BlurMaskFilter.Blur.NORMAL));
        mEraserPaint.setAntiAlias(true);
        mOnProcessingListener = l;
        new LoadData().execute(mBitmap);
    }

    private void initPaint() {
        // The bubble is drawn as a 4 px outline only, so the photo under the brush stays visible.
        mBubblePaint = new Paint();
        mBubblePaint.setColor(Color.parseColor("#30f8f8f8"));
        mBubblePaint.setAlpha(150);
        mBubblePaint.setStyle(Paint.Style.STROKE);
        mBubblePaint.setStrokeWidth(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Nothing is drawn before setData or during a save, because the save replaces and recycles
        // the bitmaps this method reads.
        if (canvas != null && !isInEditMode() && mLayoutPoint != null && !mIsSaving) {
            if (mBitmap == null || mBitmap.isRecycled()) {
                Logger.e("Bitmap is null or recycled");
                return;
            }
            canvas.save();

            // A copy of the attacher's display matrix lets the photo and overlay, both in bitmap
            // pixels, follow the current pan and zoom.
            Matrix matrix = null;
            if (mAttacher != null) {
                matrix = new Matrix();
                matrix.set(mAttacher.getDisplayMatrix());
            }

            if (mAttacher != null
                    && matrix != null) {
                if (!mIsSaving) {
                    canvas.setMatrix(matrix);
                }
                if (mEmptyPoint != null) {
                    // Keeps the display rect's top-left up to date for the touch listener's
                    // coordinate mapping.
                    mEmptyPoint.set(mAttacher.getDisplayRect().left, mAttacher.getDisplayRect().top);
                }

                // The original view draws only the photo, without the overlay, so the user can
                // compare before and after.
                if (mIsShowOriginal) {
                    canvas.drawBitmap(mBitmap, 0, 0, null);
                } else {
                    if (!mIsSaving && mAttacher != null && matrix != null) {
                        canvas.setMatrix(matrix);
                    }

                    if (mBitmap != null && !mBitmap.isRecycled()) {
                        canvas.drawBitmap(mBitmap, 0, 0, null);
                    }
                    if (mBaseBitmap != null && !mBaseBitmap.isRecycled()) {
                        canvas.drawBitmap(mBaseBitmap, 0, 0, null);
                    }

                    // Resetting to view coordinates means the bubble is drawn at the raw touch
                    // position with a radius that does not change with zoom.
                    canvas.restore();
                    canvas.save();

                    if (mIsTouchDown) {
                        canvas.drawCircle(mCurrentPoint.x, mCurrentPoint.y, mBubbleSize, mBubblePaint);
                        if (mCrop != null && mIsShowMiniMap) {
                            mCrop.draw(canvas);
                        }
                    }
                    canvas.restore();
                }
            } else {
                canvas.restore();
            }
        }
    }

    public void setHideStatus(boolean status) {
        mIsHiding = status;
    }

    /**
     * Feeds the minimap the bitmap, the touch point in bitmap pixels, the zoom and the overlay, so
     * it can show a magnified view of the area under the finger. The bubble size is divided by the
     * scale so it is given in bitmap pixels.
     */
    private void setCropView(Bitmap bmp, float ox, float oy) {
        if (mCrop != null) {
            mCrop.setBitmap(bmp);
            PointF point = new PointF(ox, oy);
            mCrop.setPoint(point);
            mCrop.setScale(mAttacher.getScale());
            mCrop.setBubbleSize(mBubbleSize / mAttacher.getScale());
            mCrop.setCenter(ox, oy);
            mCrop.setViewSize(getWidth(), getHeight());
            mCrop.setMaskPaint(mBubblePaint);
            mCrop.setBaseBitmap(mBaseBitmap);
        }
    }

    /**
     * Drops all strokes and the mosaic and rebuilds both from mBitmap, which keeps its current
     * pixels; nothing happens if mBitmap is missing or recycled.
     */
    public void reset() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            if (mMosaicImage != null && !mMosaicImage.isRecycled()) {
                mMosaicImage.recycle();
                mMosaicImage = null;
            }

            if (mBaseBitmap != null && !mBaseBitmap.isRecycled()) {
                mBaseBitmap.recycle();
                mBaseBitmap = null;
            }

            if (mCoordArray != null) {
                mCoordArray.clear();
            }
            mCurrentIndex = 0;

            invalidate();

            new LoadData().execute(mBitmap);
        }
    }

    /**
     * Shows or hides the bubble at the view's center so a size change can be previewed without a
     * touch.
     */
    public void showCircle(boolean status) {
        mIsTouchDown = status;
        if (mCurrentPoint != null) {
            mCurrentPoint.set(getWidth() / 2, getHeight() / 2);
        }
        invalidate();
    }

    /**
     * Builds the overlay and the pixelated copy from the given bitmap. Touches stay disabled until
     * onPostExecute reinstalls the listener and reports the preview size through onImageReady.
     */
    private class LoadData extends BackgroundTask<Bitmap, Void, Void> {
        @Override
        protected void onPreExecute() {

            if (pb_beauty != null) {
                pb_beauty.setVisibility(View.VISIBLE);
            }

            if (mBaseBitmap != null) {
                mBaseBitmap.recycle();
                mBaseBitmap = null;
            }

            if (mBitmapCanvas != null) {
                mBitmapCanvas = null;
            }

            if (mPorterMode != null) {
                mPorterMode = null;
            }

            if (mMosaicImage != null) {
                mMosaicImage.recycle();
                mMosaicImage = null;
            }

            if (mCoordArray != null) {
                mCoordArray.clear();
            }
            mCurrentIndex = 0;

            // Removing the listener keeps strokes from being stamped onto an overlay that is being
            // replaced.
            setOnTouchListener(null);
        }

        @Override
        protected Void doInBackground(Bitmap... params) {

            if (params[0] != null) {

                // A fresh ARGB_8888 bitmap starts fully transparent, so the overlay shows nothing
                // until the first stroke.
                mBaseBitmap = Bitmap.createBitmap(mResizeSize[0], mResizeSize[1], Bitmap.Config.ARGB_8888);
                mBitmapCanvas = new Canvas(mBaseBitmap);

                // pixelate: shrink by 30 and scale back up with nearest neighbour
                mMosaicImage = Bitmap.createScaledBitmap(params[0], (int) (params[0].getWidth() / 30f), (int) (params[0].getHeight() / 30f), false);
                ImageNativeLibrary imageLib = new ImageNativeLibrary(mMosaicImage);
                if (!mMosaicImage.isRecycled()) {
                    mMosaicImage.recycle();
                }
                // Example: a 900 by 600 photo shrinks to 30 by 20, and scaling back to 900 by 600
                // with nearest neighbour makes each small pixel a 30 by 30 block.
                imageLib.scale(mResizeSize[0], mResizeSize[1], ImageNativeLibrary.InterpolationMode.NearestNeighbour);
                mMosaicImage = imageLib.takeBitmap();
            }

            if (mOrigPt != null) {
                // Puts the touch point at the bitmap's center until the first touch sets it.
                mOrigPt.x = mResizeSize[0] / 2;
                mOrigPt.y = mResizeSize[1] / 2;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If this runs off the main thread, the UI work is posted through the Activity. With a
            // non-Activity or null context it is only logged, so the progress bar stays visible
            // and touches stay disabled.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                if (mContext != null) {
                    if (mContext instanceof Activity) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                            public void run() {
                                pb_beauty.setVisibility(View.INVISIBLE);
                                setOnTouchListener(mOnTouchListener);
                                mCallback.onImageReady(mResizeSize[0], mResizeSize[1]);
                                MemoryUtil.releaseMemory();
                            }
                        });
                    } else {
                        Logger.e("Error : Context is not activity");
                    }
                } else {
                    Logger.e("Error : Context is null");
                }
            } else {
                if (pb_beauty != null) {
                    pb_beauty.setVisibility(View.INVISIBLE);
                }
                if (mOnTouchListener != null) {
                    setOnTouchListener(mOnTouchListener);
                }
                if (mCallback != null && mResizeSize != null) {
                    mCallback.onImageReady(mResizeSize[0], mResizeSize[1]);
                }

                MemoryUtil.releaseMemory();
            }
        }
    }

    /**
     * Size is given in dp and stored in pixels; it affects the bubble and every later stroke, not
     * strokes already recorded.
     */
    public void setBubbleSize(int size) {
        if (mContext != null) {
            mBubbleSize = DensityHelper.getInstance(mContext).dpToPx(size);
        }
        invalidate();
    }

    /**
     * At 0 nothing happens. Otherwise the index moves down one and the overlay is replayed without
     * the last applied stroke. While a task runs the index still moves but no replay starts.
     */
    public void undo() {

        if (mCurrentIndex != 0) {

            mCurrentIndex--;

            if (!mIsProcessing) {
                drawBlur();
            }
        }
    }

    /**
     * Moves one step forward while redo entries exist. Example: 5 strokes with index 3 go to index
     * 4, and the replay applies strokes 0 to 3.
     */
    public void redo() {
        if (mCurrentIndex != mCoordArray.size()) {

            mCurrentIndex++;

            if (!mIsProcessing) {
                drawBlur();
            }
        }
    }

    /**
     * Starts a replay only when no task is running, so two tasks never rebuild mBaseBitmap at the
     * same time.
     */
    private void drawBlur() {
        if (!mIsProcessing) {
            new DrawBlur().execute();
        }
    }

    /**
     * Stamps one stroke onto the overlay at (x, y) with radius size in bitmap pixels. First the
     * blurred white circle adds alpha. Then the mosaic is drawn over the whole overlay with
     * SRC_IN, so it shows wherever earlier or new circles left alpha, faded at the blurred edges.
     */
    private void drawMosaic(float x, float y, float size) {
        if (mBitmapCanvas != null
                && mMosaicImage != null && !mMosaicImage.isRecycled()
                && mEraserPaint != null) {
            mBitmapCanvas.drawARGB(0, 0, 0, 0);
            mBitmapCanvas.drawCircle(x, y, size, mEraserPaint);
            mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            if (mMosaicImage != null) {
                mBitmapCanvas.drawBitmap(mMosaicImage, 0, 0, mEraserPaint);
            }
            // The xfermode is cleared so the next circle adds alpha normally instead of being
            // masked.
            mEraserPaint.setXfermode(null);
        }
    }

    /**
     * Rebuilds the overlay from the history: a new transparent bitmap, then strokes 0 to
     * mCurrentIndex - 1 stamped in their recorded order.
     */
    private class DrawBlur extends BackgroundTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

            if (pb_beauty != null) {
                pb_beauty.setVisibility(View.VISIBLE);
            }

            mIsProcessing = true;
            if (mOnProcessingListener != null) {
                mOnProcessingListener.onProcessing(mIsProcessing);
            }

            // Set here and cleared in onPostExecute; it is not read within this class.
            mIsBlockHistory = true;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Nothing is rebuilt if the overlay was never built or was recycled by a save, but
            // onPostExecute still clears the flags.
            if (mBaseBitmap != null && !mBaseBitmap.isRecycled() && mCoordArray != null) {
                mBaseBitmap.recycle();
                mBaseBitmap = null;
                mBitmapCanvas = null;

                mBaseBitmap = Bitmap.createBitmap(mResizeSize[0], mResizeSize[1], Bitmap.Config.ARGB_8888);
                mBitmapCanvas = new Canvas(mBaseBitmap);
                for (int i = 0; i < mCurrentIndex; i++) {
                    drawMosaic(mCoordArray.get(i).getCoords().x, mCoordArray.get(i).getCoords().y, mCoordArray.get(i).getSize());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                if (mContext != null) {
                    if (mContext instanceof Activity) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (pb_beauty != null) {
                                    pb_beauty.setVisibility(View.INVISIBLE);
                                }

                                if (mCallback != null) {
                                    mCallback.onHistoryChanged();
                                }

                                mIsBlockHistory = false;
                                mIsProcessing = false;
                                if (mOnProcessingListener != null) {
                                    mOnProcessingListener.onProcessing(mIsProcessing);
                                }
                                invalidate();
                            }
                        });
                    } else {
                        Logger.e("Error : Context is not activity");
                    }
                } else {
                    Logger.e("Error : Context is null");
                }
            } else {

                if (pb_beauty != null) {
                    pb_beauty.setVisibility(View.INVISIBLE);
                }

                if (mCallback != null) {
                    mCallback.onHistoryChanged();
                }

                mIsBlockHistory = false;
                mIsProcessing = false;
                if (mOnProcessingListener != null) {
                    mOnProcessingListener.onProcessing(mIsProcessing);
                }
                invalidate();
            }
        }
    }

    /**
     * Does nothing while a task runs, so the listener is not called at all in that case. If a
     * needed bitmap or the attacher is missing, the listener gets null right away; otherwise the
     * result comes later from SaveBitmap.
     */
    public void saveBitmap(BeautyListener.SaveCompleteListener listener) {
        if (!mIsProcessing) {
            if (AppConfig.resultBitmap == null
                    || AppConfig.resultBitmap.isRecycled()
                    || mBitmap == null
                    || mBitmap.isRecycled()
                    || mAttacher == null
                    || mBaseBitmap == null
                    || mBaseBitmap.isRecycled()) {
                Logger.e("Save error : " + AppConfig.resultBitmap + " / " + mBitmap + " / " + mAttacher + " / " + mBaseBitmap);
                listener.onSaveComplete(null);
            } else {
                mSaveCompleteListener = listener;
                new SaveBitmap().execute();
            }
        }
    }

    /**
     * Applies the applied strokes at full resolution onto AppConfig.resultBitmap, which is changed
     * in place, then hands that bitmap to the save listener.
     */
    private class SaveBitmap extends BackgroundTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

            if (pb_beauty != null) {
                pb_beauty.setVisibility(View.VISIBLE);
            }

            mIsProcessing = true;
            if (mCallback != null) {
                mCallback.onHistoryChanged();
            }

            // A listener that consumes every event keeps touches from reaching the brush or the
            // zoom handling during the save.
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // Set before the redraw that setScale asks for, so onDraw can't reach the bitmaps that
            // doInBackground recycles.
            mIsSaving = true;
            mAttacher.setScale(1);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // While this is set, onDraw draws nothing and the touch listener ignores events.
            mIsSaving = true;

            // Ratio from preview to result pixels, e.g. a 3000 px wide result and a 750 px preview
            // give 4.
            float imageRate = (float) AppConfig.resultBitmap.getWidth() / mBitmap.getWidth();
            if (mMosaicImage != null && !mMosaicImage.isRecycled()) {
                mMosaicImage.recycle();
            }

            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                // The photo reference now points at the result, which onDraw will show after the
                // save.
                mBitmap = AppConfig.resultBitmap;
            }

            if (mBaseBitmap != null && !mBaseBitmap.isRecycled()) {
                mBaseBitmap.recycle();
            }

            MemoryUtil.releaseMemory();

            // Block size is kept in proportion to the preview: 3000 / 30 / 4 gives 25 blocks
            // across, the same count as 750 / 30 in the preview, so each block is 120 px. The
            // height uses mBitmap, which is now the result, so 2000 / 30 / 4 gives 16 rows after
            // truncation.
            mMosaicImage = Bitmap.createScaledBitmap(AppConfig.resultBitmap, (int) (AppConfig.resultBitmap.getWidth() / 30f / imageRate), (int) (mBitmap.getHeight() / 30f / imageRate), false);
            Canvas canvas = new Canvas(AppConfig.resultBitmap);
            ImageNativeLibrary imageLib = new ImageNativeLibrary(mMosaicImage);
            if (!mMosaicImage.isRecycled()) {
                mMosaicImage.recycle();
            }
            imageLib.scale(AppConfig.resultBitmap.getWidth(), AppConfig.resultBitmap.getHeight(), ImageNativeLibrary.InterpolationMode.NearestNeighbour);
            mMosaicImage = imageLib.takeBitmap();

            // The circles and the mosaic go into an offscreen layer first, so SRC_IN below only
            // sees the circles and not the photo. restoreToCount then blends the layer onto
            // AppConfig.resultBitmap in place; that same bitmap goes to the save listener.
            // Canvas needs it mutable.
            int save = canvas.saveLayer(0, 0, AppConfig.resultBitmap.getWidth(), AppConfig.resultBitmap.getHeight(), mEraserPaint, Canvas.ALL_SAVE_FLAG);


            // Strokes are scaled by imageRate, e.g. a stroke at (100, 50) with radius 20 becomes
            // (400, 200) with radius 80.
            for (int i = 0; i < mCurrentIndex; i++) {
                canvas.drawCircle(mCoordArray.get(i).getCoords().x * imageRate, mCoordArray.get(i).getCoords().y * imageRate, mCoordArray.get(i).getSize() * imageRate, mEraserPaint);
            }

            mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(mMosaicImage, 0, 0, mEraserPaint);
            mEraserPaint.setXfermode(null);

            canvas.restoreToCount(save);

            mIsSaving = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                if (mContext != null) {
                    if (mContext instanceof Activity) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pb_beauty != null) {
                                    pb_beauty.setVisibility(View.INVISIBLE);
                                }
                                // Touches go back to the brush listener, but the overlay and
                                // preview were recycled, so only the result bitmap is left to
                                // show.
                                setOnTouchListener(mOnTouchListener);
                                mIsProcessing = false;
                                if (mCallback != null) {
                                    mCallback.onHistoryChanged();
                                }

                                if (mSaveCompleteListener != null) {
                                    mSaveCompleteListener.onSaveComplete(AppConfig.resultBitmap);
                                }

                                // The full-size mosaic is freed right away, as it is the largest
                                // buffer the save creates.
                                if (mMosaicImage != null) {
                                    if (!mMosaicImage.isRecycled()) {
                                        mMosaicImage.recycle();
                                    }

                                    mMosaicImage = null;
                                }
                            }
                        });
                    } else {
                        Logger.e("Error : Context is not activity");
                    }
                } else {
                    Logger.e("Error : Context is null");
                }
            } else {
                if (pb_beauty != null) {
                    pb_beauty.setVisibility(View.INVISIBLE);
                }
                setOnTouchListener(mOnTouchListener);
                mIsProcessing = false;
                if (mCallback != null) {
                    mCallback.onHistoryChanged();
                }

                if (mSaveCompleteListener != null) {
                    mSaveCompleteListener.onSaveComplete(AppConfig.resultBitmap);
                }

                if (mMosaicImage != null) {
                    if (!mMosaicImage.isRecycled()) {
                        mMosaicImage.recycle();
                    }

                    mMosaicImage = null;
                }
            }
        }
    }

    /**
     * True only when at least one stroke is applied.
     */
    public boolean isUndo() {
        return mCoordArray != null && mCoordArray.size() > 0 && mCurrentIndex != 0;
    }

    /**
     * True when some undone strokes remain above the current index.
     */
    public boolean isRedo() {
        return mCoordArray != null && mCoordArray.size() != mCurrentIndex;
    }

    public void showOriginalBitmap(boolean show) {
        mIsShowOriginal = show;
        invalidate();
    }

    /**
     * Maps each touch from view pixels into bitmap pixels for the brush. In moving mode it passes
     * events to the attacher instead. Otherwise down and move only update the bubble and minimap,
     * and up or cancel stamps one circle at the lift point and records it.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Returning true consumes the event, so no other handler acts on it while painting is
            // blocked.
            if (mIsHiding) {
                return true;
            }
            if (mIsShowOriginal
                    || mIsProcessing
                    || mIsSaving) {
                return true;
            }

            if (mCurrentPoint != null) {
                mCurrentPoint.x = event.getX();
                mCurrentPoint.y = event.getY();
            }

            if (mOrigPt != null
                    && mEmptyPoint != null) {
                // The touch is mapped from view pixels to bitmap pixels through the photo's
                // display rect as it is at the touch, drawn or not. Example: x 300,
                // mEmptyPoint.x 100 and mAttacher.getScale() 2 give 100.
                mEmptyPoint.set(mAttacher.getDisplayRect().left, mAttacher.getDisplayRect().top);
                mOrigPt.x = (mCurrentPoint.x - mEmptyPoint.x) / mAttacher.getScale();
                mOrigPt.y = (mCurrentPoint.y - mEmptyPoint.y) / mAttacher.getScale();
            }


            // In moving mode no stroke is stamped or recorded; the attacher pans and zooms.
            if (mIsMoving) {
                if (mAttacher != null) {
                    mAttacher.onTouch(v, event);
                }
            } else {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:

                        // show miniature view
                        if (mCrop != null) {
                            setCropView(mBitmap, mOrigPt.x, mOrigPt.y);
                            mIsShowMiniMap = true;

                            mCrop.show(MosaicImageView.this);

                            mCrop.updatePosition(event.getX(), event.getY());
                        }
                        // continues with the move handling
                    case MotionEvent.ACTION_MOVE:

                        // A new touch after undo discards the redo entries. Example: 5 strokes at
                        // index 3 removes indices 4 and 3, leaving 3, so redo is no longer
                        // possible.
                        if (mCurrentIndex != mCoordArray.size()) {
                            for (int i = mCoordArray.size() - 1; i > mCurrentIndex - 1; i--) {
                                mCoordArray.remove(i);
                            }
                        }

                        if (mBitmap != null
                                && !mBitmap.isRecycled()
                                && mOrigPt != null
                                && mCrop != null) {

                            mCrop.updatePosition(event.getX(), event.getY());
                            setCropView(mBitmap, mOrigPt.x, mOrigPt.y);
                        }

                        // Turns on the bubble, which onDraw draws at mCurrentPoint until the
                        // finger lifts.
                        mIsTouchDown = true;
                        invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        // The stroke is stamped straight onto the current overlay, without a
                        // replay, and only at the last touch position. A radius of 36 view pixels
                        // at scale 2 gives 18 bitmap pixels, matching the bubble on screen.
                        drawMosaic(mOrigPt.x, mOrigPt.y, mBubbleSize / mAttacher.getScale());

                        // hide miniature view
                        if (mCrop != null) {
                            mCrop.hide(MosaicImageView.this);
                        }

                        if (mCoordArray != null
                                && mOrigPt != null
                                && mAttacher != null) {
                            // The point is copied because mOrigPt is reused and overwritten on
                            // every touch event. Size and point are in mBitmap pixels, divided by
                            // mAttacher.getScale() like the touch position. Since the list was trimmed on
                            // DOWN/MOVE, index equals size here, so this appends.
                            mCoordArray.add(mCurrentIndex, new BlurData(mBubbleSize / mAttacher.getScale(), new PointF(mOrigPt.x, mOrigPt.y)));
                        }

                        // Counting the new stroke makes it part of the applied history, so undo
                        // can remove it.
                        mCurrentIndex++;

                        if (mCallback != null) {
                            mCallback.onHistoryChanged();
                        }
                        mIsTouchDown = false;
                        mIsShowMiniMap = false;

                        invalidate();

                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    };

    /**
     * Frees the bitmaps, the attacher, the minimap and the history, then nulls the fields, so the
     * view can't paint or save afterwards. JPBeauty's shared instance is released here as well.
     */
    public void destory() {
        // After a save mBitmap points to AppConfig.resultBitmap, which went to the save
        // listener, so it is not recycled here.
        if (mBitmap != null && !mBitmap.isRecycled() && mBitmap != AppConfig.resultBitmap) {
            mBitmap.recycle();
            mBitmap = null;
        }
        // The overlay is compared with the result too, so the bitmap handed to the save listener
        // is never recycled here.
        if (mBaseBitmap != null && !mBaseBitmap.isRecycled() && mBaseBitmap != AppConfig.resultBitmap) {
            mBaseBitmap.recycle();
            mBaseBitmap = null;
        }
        if (mMosaicImage != null && !mMosaicImage.isRecycled()) {
            mMosaicImage.recycle();
            mMosaicImage = null;
        }
        if (mAttacher != null) {
            mAttacher.cleanup();
            mAttacher = null;
        }
        mOnTouchListener = null;

        pb_beauty = null;

        if (mCoordArray != null) {
            mCoordArray.clear();
            mCoordArray = null;
        }

        JPBeauty.getInstance().release();

        if (mCrop != null) {
            mCrop.release();
            mCrop = null;
        }

        mOrigPt = null;
        mEmptyPoint = null;
        mCurrentPoint = null;
        mLayoutPoint = null;
        mEraserPaint = null;
        mBubblePaint = null;
        mBitmapCanvas = null;
        mPorterMode = null;
        mCallback = null;
        mResizeSize = null;
    }

    /**
     * While true, touches pan and zoom the photo instead of painting.
     */
    public void setMoving(boolean mode) {
        mIsMoving = mode;
    }

    /**
     * One recorded stroke; getCoords returns the stored PointF itself, so changing it changes the
     * history.
     */
    private class BlurData {
        private float mSize;
        private PointF mCoords;

        public BlurData(float size, PointF coords) {
            mSize = size;
            mCoords = coords;
        }

        public float getSize() {
            return mSize;
        }

        public PointF getCoords() {
            return mCoords;
        }
    }
}
