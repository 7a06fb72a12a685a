/*
 * Shows a tilt, keystone and straighten preview of one image, then bakes the same transform into
 * the full-size result. setData makes a smaller working copy and picks the starting mode.
 * setProgress stores the slider value for that mode and rebuilds mBitmapMatrix in three steps:
 * doRotate, then the horizontal doTransform, then the vertical one. doRotate supplies mAngle,
 * mScale and the frame mRect, which the two passes and onDraw read, and the vertical pass finishes
 * the matrix. saveBitmap reruns that chain with mIsSaving set and the full-size bitmap swapped
 * into mBitmap.
 */
package com.cysavan.android.gpulumera.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cysavan.android.gpulumera.common.AppConfig;
import com.elvaren.base.helper.MemoryUtil;
import com.elvaren.base.helper.log.Logger;

/**
 * Preview for the tilt and straighten edits. It draws a scaled copy of the image through
 * mBitmapMatrix. saveBitmap() replays the same transform on the full-size
 * AppConfig.resultBitmap.
 */
public class TiltView extends ImageView {

    /**
     * Working copy drawn in the preview, shrunk to 1/1.3 of the start size; while saveBitmap runs
     * it refers to AppConfig.resultBitmap instead.
     */
    private Bitmap mBitmap;

    private ProgressBar pb_beauty;

    private Paint mBeautyBitPaint;

    private Paint mFacePaint;

    /**
     * mBitmapMatrix holds the full rotate, scale and keystone transform; mCenterMatrix only
     * centres the untouched bitmap in the view for the show-original mode.
     */
    private Matrix mBitmapMatrix, mCenterMatrix;

    /**
     * Frame of the preview: a bitmap-sized rectangle centred in the view, built on the first
     * doRotate that has a bitmap and kept after that. Everything outside it is painted over in
     * onDraw.
     */
    private RectF mRect;

    /**
     * Scratch rectangle that holds mRect's rotated bounding box, used only to derive mScale.
     */
    private RectF mRotateRect;

    private boolean mIsHiding; // 뷰 숨기기 여부

    private boolean mIsSaving; // 사진 저장 중 여부

    private boolean mIsShowOriginal; // 원본 보기 여부

    /**
     * Short side over long side of the working copy, e.g. 800 x 1000 gives 0.8; every slider value
     * is multiplied by it before use.
     */
    private float mImageRatio;

    /**
     * Keystone offset in pixels per unit of progress, from the screen width with integer division:
     * a 1080 px wide screen gives 7.
     */
    private int mAmount;

    private float mScale;

    private Mode mMode;

    private float mStraightenProgress;

    private float mHorizontalProgress;

    private float mVerticalProgress;

    /**
     * Rotation in degrees, as android.graphics.Matrix expects.
     */
    private float mAngle;

    public enum Mode {
        HORIZONTAL,
        VERTICAL,
        STRAIGHTEN
    }

    /**
     * Builds the working copy at once; the XML constructors below leave mBitmap null until setData
     * is called.
     */
    public TiltView(Activity activity, Bitmap base, int[] arrStartSize, ProgressBar pb_beauty, int nStart) {
        super(activity);
        setData(base, arrStartSize, pb_beauty, nStart);
        initView();
    }

    public TiltView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public TiltView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        initBooleanVariables();

        initPaint();
    }

    /**
     * Only the first call with a non-null size array does anything, since later calls find mBitmap
     * already set. The matrices are created here, so after a null size array every transform step
     * returns early.
     */
    public void setData(Bitmap base, int[] arrStartSize, ProgressBar pb, int nStart) {
        if (mBitmap == null) {
            if (arrStartSize != null) {

                mBitmapMatrix = new Matrix();
                mCenterMatrix = new Matrix();

                pb_beauty = pb;

                // Dividing by 1.3 shrinks the copy, e.g. 1300 x 1040 becomes 1000 x 800. pb must
                // be non-null because it is hidden next.
                mBitmap = Bitmap.createScaledBitmap(base, (int) (arrStartSize[0] / 1.3), (int) (arrStartSize[1] / 1.3), true);

                pb_beauty.setVisibility(View.GONE);

                // 0 starts in HORIZONTAL, 1 in VERTICAL and any other value in STRAIGHTEN.
                if (nStart == 0) {
                    mMode = Mode.HORIZONTAL;
                } else if (nStart == 1) {
                    mMode = Mode.VERTICAL;
                } else {
                    mMode = Mode.STRAIGHTEN;
                }

                // 초기 설정 값
                mStraightenProgress = 0.0f;
                mVerticalProgress = 0.0f;
                mHorizontalProgress = 0.0f;
                mAmount = AppConfig.screenSize.x / 150;

                if (mBitmap != null && !mBitmap.isRecycled()) {
                    mImageRatio = (float) Math.min(mBitmap.getWidth(), mBitmap.getHeight()) / (float) Math.max(mBitmap.getWidth(), mBitmap.getHeight());
                }
            }
        }
    }

    private void initBooleanVariables() {
        mIsShowOriginal = false;
    }

    private void initPaint() {

        mFacePaint = new Paint();
        mFacePaint.setAntiAlias(true);
        mFacePaint.setFilterBitmap(true);

        mFacePaint.setColor(Color.RED);
        mFacePaint.setStrokeWidth(4);
        mFacePaint.setStyle(Paint.Style.STROKE);

        mBeautyBitPaint = new Paint();
        mBeautyBitPaint.setAntiAlias(true);
        mBeautyBitPaint.setDither(true);
        mBeautyBitPaint.setFilterBitmap(true);
    }

    /**
     * Draws the bitmap through one of the two matrices, then masks everything outside mRect; each
     * part has its own save/restore so the bitmap's matrix does not reach the masking step.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        if (canvas == null) {
            return;
        }

        if (!isInEditMode()) {
            if (mBitmap != null && !mBitmap.isRecycled()) {

                canvas.save();

                if (mIsShowOriginal) {
                    canvas.setMatrix(mCenterMatrix);
                    canvas.drawBitmap(mBitmap, 0f, 0f, mBeautyBitPaint);
                } else {
                    if (mBitmapMatrix != null) {
                        canvas.setMatrix(mBitmapMatrix);
                    }
                    canvas.drawBitmap(mBitmap, 0f, 0f, mBeautyBitPaint);
                }

                canvas.restore();

                canvas.save();
                // 자르고 남은 부분은 흰색으로 칠한다.
                if (mRect != null && !mIsSaving) {
                    // DIFFERENCE keeps only the area outside the frame and the second clip limits
                    // that to the view, so the fill hides whatever the transformed image pushes
                    // past mRect.
                    canvas.clipRect(mRect, Region.Op.DIFFERENCE);
                    canvas.clipRect(0, 0, getWidth(), getHeight());
                    canvas.drawColor(Color.parseColor("#f8f8f8")); // 원본 자르기 배경색(흰색 계열).
                }

                canvas.restore();
            } else {
                Logger.e("Bitmap is null or recycled");
            }
        }
    }

    // 현재 모드의 진행값을 설정하고 변환을 다시 계산한다.
    public void setProgress(float progress) {

        switch (mMode) {
            case HORIZONTAL: {
                mHorizontalProgress = progress;
            }
            break;
            case VERTICAL: {
                mVerticalProgress = progress;
            }
            break;
            case STRAIGHTEN: {
                mStraightenProgress = progress;
            }
            break;
        }

        // Order matters: doRotate resets both matrices and refreshes mAngle and mScale, the
        // horizontal pass replaces the matrix with its keystone, and the vertical pass builds on
        // that result and adds rotation, scale and centring.
        doRotate();
        doTransform(false);
        doTransform(true);

        invalidate();
    }

    /**
     * Resets the matrices and computes mAngle and mScale for the current straighten value. The
     * rotation it puts into mBitmapMatrix only serves to measure the bounding box, because the
     * horizontal pass overwrites the matrix.
     */
    private void doRotate() {

        if (mBitmap == null || mBitmap.isRecycled() || mBitmapMatrix == null || mCenterMatrix == null) {
            return;
        }

        // For example, progress 10 with ratio 0.8 gives 8 degrees.
        mAngle = mStraightenProgress * mImageRatio;

        // Created on the first call that gets here, so mRect keeps the view size from that moment;
        // onLayout makes that call.
        if (mRect == null) {
            mRect = new RectF(getWidth() / 2 - mBitmap.getWidth() / 2, getHeight() / 2 - mBitmap.getHeight() / 2, getWidth() / 2 + mBitmap.getWidth() / 2, getHeight() / 2 + mBitmap.getHeight() / 2);

            mRotateRect = new RectF();
        }

        mBitmapMatrix.reset();
        mCenterMatrix.reset();

        mRotateRect.set(mRect);

        // Rotate, Zoom, Translate
        mBitmapMatrix.preRotate(mAngle, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);

        mBitmapMatrix.mapRect(mRotateRect);

        // A 1000 x 800 frame turned 8 degrees has a box of about 1101.7 x 931.4, so the ratios are
        // 1.10 and 1.16 and mScale is about 1.164.
        mScale = Math.max(Math.abs(mRotateRect.right - mRotateRect.left) / Math.abs(mRect.right - mRect.left), Math.abs(mRotateRect.bottom - mRotateRect.top) / Math.abs(mRect.bottom - mRect.top));

        mBitmapMatrix.postTranslate(getWidth() / 2 - mBitmap.getWidth() / 2, getHeight() / 2 - mBitmap.getHeight() / 2);

        // 원본 이미지의 중앙 위치를 설정한다.
        // 수직, 수평 기울기 기능에선 절대 변경되지 않는다.
        mCenterMatrix.postTranslate((getWidth() / 2 - mBitmap.getWidth() / 2), (getHeight() / 2 - mBitmap.getHeight() / 2));
    }

    /**
     * false builds a fresh matrix from the horizontal value. true maps the corners through
     * whatever that left in mBitmapMatrix, so it must run after the horizontal pass, and then
     * finishes the matrix.
     */
    public void doTransform(boolean isVertical) {

        if (mBitmap == null || mBitmap.isRecycled() || mBitmapMatrix == null) {
            return;
        }

        float progress;

        if (isVertical) {
            // Damped by the aspect ratio too, e.g. 10 x 0.8 = 8.
            progress = mVerticalProgress * mImageRatio;
        } else {
            progress = mHorizontalProgress * mImageRatio;
        }

        final int width = mBitmap.getWidth();
        final int height = mBitmap.getHeight();

        // Offsets are tuned on the preview, so the full-size image scales them by its size over mRect.
        final float amountX = mIsSaving && mRect != null ? mAmount * width / mRect.width() : mAmount;
        final float amountY = mIsSaving && mRect != null ? mAmount * height / mRect.height() : mAmount;

        if (isVertical) {
            // Make Source Bitmap Points
            //   ------------
            //   |           |
            //   |           |
            //   ------------
            float[] srcPoints = null;
            // Negative progress lists the corners from the top-left, zero or positive from the
            // bottom-right, so slots 8 and 14 below hold either the two top corners or the two
            // bottom ones.
            if (progress < 0) {
                srcPoints = new float[] {
                        0, 0, // LEFT, TOP
                        0, height, // LEFT, BOTTOM
                        width, height, // RIGHT, BOTTOM
                        width, 0, // RIGHT, TOP
                        0, 0, 0, 0, 0, 0, 0, 0
                };
            } else {
                srcPoints = new float[] {
                        width, height,
                        width, 0,
                        0, 0,
                        0, height,
                        0, 0, 0, 0, 0, 0, 0, 0
                };
            }

            // Writes the four corners, mapped through the horizontal keystone, into slots 8 to 15,
            // leaving the plain rectangle in slots 0 to 7.
            mBitmapMatrix.mapPoints(srcPoints, 8, srcPoints, 0, 4);

            // srcPoints[8] : leftTop
            // srcPoints[9] : leftTop
            // srcPoints[10] : leftBottom
            // srcPoints[11] : leftBottom
            // srcPoints[12] : rightBottom
            // srcPoints[13] : rightBottom
            // srcPoints[14] : rightTop
            // srcPoints[15] : rightTop

            srcPoints[8] = srcPoints[8] + amountX * progress;
            // With progress 8 and amountX 7, the first corner (bottom-right) moves 56 px right and
            // the fourth (bottom-left) 56 px left; with -8 the two top corners move apart instead,
            // so the chosen edge always widens.
            srcPoints[14] = srcPoints[14] - amountX * progress;

            // Replaces mBitmapMatrix with one perspective from the plain corners to the adjusted
            // ones, so the horizontal keystone stays inside it.
            mBitmapMatrix.setPolyToPoly(srcPoints, 0, srcPoints, 8, 4);
        } else {

            float[] originPoints = null;
            float[] targetPoints = null;

            // How far in from the corners the side edge is sampled, e.g. |8| x 7 = 56 px.
            final float theta = Math.abs(progress) * amountY;

            // Negative progress maps a left edge shortened by theta at top and bottom onto the
            // full height, stretching the left side; zero or positive does the same on the right.
            if (progress < 0) {
                // Make Source Bitmap Points
                //   ------  LEFT TOP
                // /         \
                ///           \
                //-------------    LEFT BOTTOM
                ///           /
                // \         /
                //   ------   RIGHT BOTTOM
                // TOP-RIGHT
                originPoints = new float[] {
                        0, theta, // LEFT
                        width, 0, // TOP RIGHT
                        width, height, // RIGHT BOTTOM
                        0, height - theta // LEFT BOTTOM
                };

                targetPoints = new float[] {
                        0, 0, // LEFT
                        width, 0, // TOP RIGHT
                        width, height, // RIGHT BOTTOM
                        0, height // LEFT BOTTOM
                };
            } else {
                // Make Source Bitmap Points
                //   ------- TOP RIGHT
                // /         \
                ///           \
                //------------- LEFT
                ///           /
                // \         /
                //   ------  LEFT BOTTOM
                // RIGHT BOTTOM
                originPoints = new float[] {
                        width, height - theta, // RIGHT BOTTOM
                        0, height, // LEFT BOTTOM
                        0, 0, // LEFT
                        width, theta // TOP RIGHT
                };

                targetPoints = new float[] {
                        width, height, // RIGHT BOTTOM
                        0, height, // LEFT BOTTOM
                        0, 0, // LEFT
                        width, 0 // TOP RIGHT
                };
            }

            // length >> 1 is the point count, 4; setPolyToPoly overwrites the matrix, dropping the
            // rotation that doRotate put there.
            mBitmapMatrix.setPolyToPoly(originPoints, 0, targetPoints, 0, originPoints.length >> 1);
        }

        if (isVertical) {

            // Pre-rotation and pre-scale act on the bitmap before the keystone, both about its
            // centre, using mAngle and mScale from doRotate.
            mBitmapMatrix.preRotate(mAngle, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
            mBitmapMatrix.preScale(mScale, mScale, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2); // preScale() : at imageCenter

            // 만약 mIsSaving 인 경우엔 이미지 오프셋을 이동시키지 않는다.
            if (!mIsSaving) {
                // The output canvas in saveBitmap is exactly bitmap-sized, so only the preview
                // needs centring in the view.
                mBitmapMatrix.postTranslate(getWidth() / 2 - mBitmap.getWidth() / 2, getHeight() / 2 - mBitmap.getHeight() / 2);
            }
        }
    }

    public void setHideStatus(boolean bFlag) {
        mIsHiding = bFlag;
    }

    /**
     * Returns false only when there is no current bitmap. Otherwise it replaces
     * AppConfig.resultBitmap with a transformed copy and recycles the old one. mBitmap is left
     * pointing at that recycled bitmap, so later draws only log.
     */
    public boolean saveBitmap() // 저장하기
    {
        boolean bResult = true;

        if (AppConfig.resultBitmap == null || AppConfig.resultBitmap.isRecycled()) {
            return false;
        }

        // The preview copy is released and memory freed before a second full-size ARGB_8888 bitmap
        // is allocated.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }

        MemoryUtil.releaseMemory();

        Bitmap alphaBit = Bitmap.createBitmap(AppConfig.resultBitmap.getWidth(), AppConfig.resultBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(alphaBit);

        // With this flag set, doTransform scales the offsets to full size and skips the view
        // centring; onDraw also reads it, so it is cleared again below.
        mIsSaving = true;

        mFacePaint = null;

        // Points mBitmap at the full-size image so doRotate and doTransform use its size for
        // pivots and corner points.
        mBitmap = AppConfig.resultBitmap;

        doRotate();
        doTransform(false);
        doTransform(true);

        if (mBitmapMatrix != null) {
            c.setMatrix(mBitmapMatrix);
        }

        c.drawBitmap(AppConfig.resultBitmap, 0f, 0f, mBeautyBitPaint);

        // 자르고 남은 부분은 흰색으로 칠한다.
        if (mRect != null && !mIsSaving) {
            c.clipRect(mRect, Region.Op.DIFFERENCE);
            c.clipRect(0, 0, getWidth(), getHeight());
            c.drawColor(Color.parseColor("#f8f8f8")); // 원본 자르기 배경색(흰색 계열).
        }

        mIsSaving = false;

        // mBitmap is the old result here; it has already been drawn into alphaBit before being
        // freed.
        mBitmap.recycle();

        AppConfig.resultBitmap = alphaBit;

        return bResult;
    }

    /**
     * true draws through mCenterMatrix alone, without any tilt, until called with false.
     */
    public void showOriginalBitmap(boolean showFlag) {
        mIsShowOriginal = showFlag;

        invalidate();
    }

    /**
     * Afterwards the transform steps return early and onDraw only logs; a bitmap that is already
     * recycled stays referenced rather than nulled.
     */
    public void destory() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }

        mBitmapMatrix = null;
        mCenterMatrix = null;

        mRect = null;
        mRotateRect = null;
    }

    /**
     * Values other than 0, 1 and 2 keep the current mode, unlike setData, where they mean
     * STRAIGHTEN. Only later setProgress calls are affected.
     */
    public void setMode(int nMode) {
        switch (nMode) {
            case 0: {
                mMode = Mode.HORIZONTAL;
            }
            break;
            case 1: {
                mMode = Mode.VERTICAL;
            }
            break;
            case 2: {
                mMode = Mode.STRAIGHTEN;
            }
            break;
        }
    }

    /**
     * Creates mRect from the laid-out size on the first layout; if no bitmap is set yet, doRotate
     * returns early and the next layout tries again.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mRect == null) {
            doRotate();
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * These return the raw slider values, before the ratio damping.
     */
    public float getStraightenProgress() {
        return mStraightenProgress;
    }

    public float getHorizontalProgress() {
        return mHorizontalProgress;
    }

    public float getVerticalProgress() {
        return mVerticalProgress;
    }

}
