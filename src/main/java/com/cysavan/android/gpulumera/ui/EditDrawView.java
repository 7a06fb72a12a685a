/*
 * Overlays editing feedback on a photo area centered inside the view, in one of two modes. In
 * OUTFOCUSING mode it lays a semi-transparent white layer over the area and clears a circle at the
 * point given by the fade methods. In SMOOTHSKIN mode, setMode starts LoadSmoothSkin, which hands
 * AppConfig.resultBitmap to the JPBeauty singleton and keeps its working bitmap in mBaseBit.
 * onDraw then refills and draws that bitmap, or draws the untouched AppConfig.resultBitmap while
 * the "before" view is on. Level changes go to JPBeauty and appear at the next draw; drawToOrigin
 * writes the result back and clearEditedImg frees mBaseBit and releases JPBeauty, and
 * isProcessingSmoothSkin tells callers whether loading is still running.
 */
package com.cysavan.android.gpulumera.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.cysavan.android.jni.JPBeauty;
import com.elvaren.base.helper.BackgroundTask;
import com.elvaren.base.helper.log.Logger;

public class EditDrawView extends View {

    public static final String TAG = EditDrawView.class.getSimpleName();
    private EditMode mMode = EditMode.OUTFOCUSING;
    private Paint mNormalPaint;
    private Paint mEraserPaint;
    private Paint mBitPaint;
    private Bitmap mBaseBit;
    /**
     * mRect is the source rectangle covering the whole bitmap and mRect2 the destination area in
     * view coordinates; both are reset on every draw rather than allocated.
     */
    private Rect mRect = new Rect();
    private Rect mRect2 = new Rect();
    private Context mContext;
    /**
     * Center and radius of the cleared circle in view coordinates; the radius starts at 200 px
     * from init and is replaced by setFadeRadius.
     */
    private float mOutFocusX, mOutfocusY, mOutfocusRadius;
    private boolean mIsEditOutfocusingDraw;
    private BeautyCallback mImageModifiedListener;
    private LoadSmoothSkin mLoadSmoothTask;
    private int mLayoutWidth;
    private int mLayoutHeight;
    /**
     * Offsets of the photo area from the view's top-left corner, each half of the spare space, so
     * the area sits centered.
     */
    private int mEmptyWidth;
    private int mEmptyHeight;

    /**
     * True from LoadSmoothSkin.onPreExecute until its completion code runs on the UI thread.
     */
    private boolean mIsProcessing;
    private boolean mIsShowSkinSmoothBefore = false;

    public interface OnSmoothCompleteListener {
        public void onComplete();
    }

    public EditDrawView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public EditDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * CLEAR transfer mode zeroes the pixels under the eraser circle, and the 10dp blur filter
     * softens its rim.
     */
    private void init() {
        mNormalPaint = new Paint();
        mNormalPaint.setColor(Color.parseColor("#90ffffff"));

        mEraserPaint = new Paint();
        mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mEraserPaint.setMaskFilter(new BlurMaskFilter(mContext.getResources().getDimensionPixelSize(R.dimen.dp_10), BlurMaskFilter.Blur.NORMAL));
        mEraserPaint.setAntiAlias(true);
        mEraserPaint.setAlpha(0);

        mOutfocusRadius = 200f;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Width 0 means setMode has not supplied a photo area yet, so there is nothing to place.
        if (mLayoutWidth == 0) {
            return;
        }

        if (mMode == EditMode.OUTFOCUSING) {
            if (mIsEditOutfocusingDraw) {
                // The translucent layer covers the photo area first; the circle then clears it so
                // the focus point shows through unfaded.
                canvas.drawRect(mEmptyWidth, mEmptyHeight, mLayoutWidth + mEmptyWidth, mLayoutHeight + mEmptyHeight, mNormalPaint);
                canvas.drawCircle(mOutFocusX, mOutfocusY, mOutfocusRadius, mEraserPaint);
            }
        } else if (mMode == EditMode.SMOOTHSKIN) {
            if (mIsShowSkinSmoothBefore) {
                mRect2.set(mEmptyWidth, mEmptyHeight, mLayoutWidth + mEmptyWidth, mLayoutHeight + mEmptyHeight);
                // With the original missing or recycled, the "before" view leaves the canvas
                // untouched.
                if (AppConfig.resultBitmap == null || AppConfig.resultBitmap.isRecycled()) {
                } else {
                    Logger.log("onDraw smoothskin before ");
                    mRect.set(0, 0, AppConfig.resultBitmap.getWidth(), AppConfig.resultBitmap.getHeight());
                    // The light gray fill covers everything outside the area; the whole bitmap is
                    // then scaled into mRect2.
                    canvas.drawColor(0xfff8f8f8);
                    canvas.drawBitmap(AppConfig.resultBitmap, mRect, mRect2, mBitPaint);
                }
            } else {
                // JPBeauty writes its current smoothing result into mBaseBit on every frame, so a
                // level set by setSmoothSkinLevel shows after the next invalidate.
                JPBeauty.getInstance().fillBitmap(mBaseBit);
                mRect2.set(mEmptyWidth, mEmptyHeight, mLayoutWidth + mEmptyWidth, mLayoutHeight + mEmptyHeight);
                if (mBaseBit != null) {
                    Logger.log("onDraw smoothskin ");
                    mRect.set(0, 0, mBaseBit.getWidth(), mBaseBit.getHeight());
                    canvas.drawColor(0xfff8f8f8);
                    canvas.drawBitmap(mBaseBit, mRect, mRect2, mBitPaint);
                }
            }

        }
    }

    /**
     * Loads AppConfig.resultBitmap into JPBeauty and takes mBaseBit from it. mIsProcessing stays
     * true from onPreExecute until the completion code runs.
     */
    public class LoadSmoothSkin extends BackgroundTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            mIsProcessing = true;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // mBitPaint is created here with bitmap filtering for scaled drawing; until then it is
            // null, which Canvas.drawBitmap accepts.
            mBitPaint = new Paint();
            mBitPaint.setAntiAlias(true);
            mBitPaint.setFilterBitmap(true);

            JPBeauty beauty = JPBeauty.getInstance();
            // Order matters: the source is stored, smoothing is initialised on it, and only then
            // is the working bitmap taken.
            beauty.storeBitmap(AppConfig.resultBitmap, false);
            beauty.initSkinSmooth();
            mBaseBit = beauty.getBitmap();
            // The starting strength is fixed at 5.0 whatever level is set later.
            beauty.setSkinSmoothStrength(5.0f);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Completion running off the main thread is moved to the Activity's UI thread; if the
            // context is null or not an Activity, only an error is logged, the listener is never
            // told and mIsProcessing stays true.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                if (null != mContext) {
                    if (mContext instanceof Activity) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // onImageReady(0, 0) tells the owner loading is done, and
                                // invalidate draws the first smoothed frame.
                                if (mImageModifiedListener != null) {
                                    mImageModifiedListener.onImageReady(0, 0);
                                }
                                mIsProcessing = false;
                                EditDrawView.this.invalidate();
                            }
                        });
                    } else {
                        Logger.log("Error : Context is not activity");
                    }
                } else {
                    Logger.log("Error : Context is null");
                }
            } else {
                if (mImageModifiedListener != null) {
                    mImageModifiedListener.onImageReady(0, 0);
                }
                mIsProcessing = false;
                EditDrawView.this.invalidate();
            }
        }
    }

    /**
     * Copies mBaseBit unscaled at 0,0 onto AppConfig.resultBitmap, which must be mutable for the
     * Canvas. It then recycles mBaseBit and, in SMOOTHSKIN mode, releases JPBeauty.
     */
    public void drawToOrigin() {
        Canvas canvas = new Canvas(AppConfig.resultBitmap);
        if (mBaseBit != null) {
            canvas.drawBitmap(mBaseBit, 0, 0, mBitPaint);
        }
        // mBaseBit is freed only after its pixels have been copied; with the steps swapped,
        // nothing would be drawn onto the original.
        clearEditedImg();
    }

    public void setMode(EditMode mode, int width, int height) {
        mMode = mode;
        mLayoutWidth = width;
        mLayoutHeight = height;
        // Example: a 1080x1920 view with a 1080x1440 area gives offsets 0 and 240. The view size
        // is read at call time, so before layout (size 0) the offsets come out negative.
        mEmptyWidth = (getWidth() - width) / 2;
        mEmptyHeight = (getHeight() - height) / 2;

        if (mMode == EditMode.OUTFOCUSING) {
            // This fresh eraser lacks the blur filter set in init, so circles drawn after this
            // call have a hard edge.
            mEraserPaint = new Paint();
            mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mEraserPaint.setAntiAlias(true);
            mEraserPaint.setAlpha(0);
        }
    }

    public LoadSmoothSkin getLoadSmoothTask() {
        return mLoadSmoothTask;
    }

    /**
     * The bitmap argument is only checked for null; the task reads AppConfig.resultBitmap. The
     * listener is stored only in SMOOTHSKIN mode.
     */
    public void setMode(EditMode mode, Bitmap bitmap, int width, int height, BeautyCallback imageModifiedListener) {
        mMode = mode;
        mLayoutWidth = width;
        mLayoutHeight = height;
        mEmptyWidth = (getWidth() - width) / 2;
        mEmptyHeight = (getHeight() - height) / 2;

        // OUTFOCUSING needs only the area and offsets set above.
        if (mMode == EditMode.OUTFOCUSING) {

        } else if (mMode == EditMode.SMOOTHSKIN) {
            mImageModifiedListener = imageModifiedListener;

            if (bitmap != null) {
                // Each call creates a new task; getLoadSmoothTask returns the most recent one.
                mLoadSmoothTask = new LoadSmoothSkin();
                mLoadSmoothTask.execute();
            }
        }
    }

    public boolean isProcessingSmoothSkin() {
        return mIsProcessing;
    }

    //----- FADE ----------------------------------------------
    public void drawFadeGuide(float x, float y) {
        // Turns the guide on, moves its center and redraws in one call; setFadeXY only moves it,
        // with no redraw.
        mIsEditOutfocusingDraw = true;
        mOutFocusX = x;
        mOutfocusY = y;
        invalidate();
    }

    public void showFadeGuide() {
        mIsEditOutfocusingDraw = true;
        invalidate();
    }

    public void hideFadeGuide() {
        mIsEditOutfocusingDraw = false;
        invalidate();
    }

    public void setFadeXY(float x, float y) {
        mOutFocusX = x;
        mOutfocusY = y;
    }

    public void setFadeRadius(int radius) {
        // Takes effect at the next draw; nothing here invalidates.
        mOutfocusRadius = radius;
    }

    public void clearEditedImg() {
        // The guard keeps a second call from recycling twice, and nulling the field makes onDraw
        // and drawToOrigin skip it.
        if (mBaseBit != null && !mBaseBit.isRecycled()) {
            mBaseBit.recycle();
            mBaseBit = null;
        }

        // The native beauty state is released only in SMOOTHSKIN; in OUTFOCUSING JPBeauty is left
        // as it is.
        if (mMode == EditMode.SMOOTHSKIN) {
            JPBeauty beauty = JPBeauty.getInstance();
            beauty.release();
        }
    }

    public void setSmoothSkinLevel(int level) {
        // Ignored outside SMOOTHSKIN; the level is applied on the calling thread and invalidate
        // makes onDraw refill mBaseBit with it.
        if (mMode == EditMode.SMOOTHSKIN) {

            JPBeauty beauty = JPBeauty.getInstance();
            beauty.setSkinSmoothLevel(level);

            invalidate();

            Logger.log("setSmoothSkinLevel " + level);
        }
    }

    public void setSmoothSkinLevel(final int level, final OnSmoothCompleteListener l) {
        if (mMode == EditMode.SMOOTHSKIN) {

            // A worker thread applies the level; l must be non-null, and it is called on the UI
            // thread only when the context is an Activity. No redraw happens here, so the caller
            // redraws from onComplete.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    JPBeauty beauty = JPBeauty.getInstance();
                    beauty.setSkinSmoothLevel(level);

                    if (null != mContext) {
                        if (mContext instanceof Activity) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    l.onComplete();
                                }
                            });
                        }
                    }
                }
            });
            t.start();

            // Logged right after start, usually before the worker has applied the level.
            Logger.log("setSmoothSkinLevel " + level);
        }
    }

    /**
     * If AppConfig.resultBitmap is null or recycled, this mode draws nothing.
     */
    public void showSmoothBefore() {
        if (mMode == EditMode.SMOOTHSKIN) {
            // Selects the original-bitmap branch of onDraw.
            mIsShowSkinSmoothBefore = true;

            invalidate();
            Logger.log("");
        }
    }

    public void showSmoothCurrent() {
        if (mMode == EditMode.SMOOTHSKIN) {
            // Returns onDraw to the refilled mBaseBit.
            mIsShowSkinSmoothBefore = false;

            invalidate();
            Logger.log("");
        }
    }

    public enum EditMode {
        OUTFOCUSING,
        SMOOTHSKIN
    }
}
