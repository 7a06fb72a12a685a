/*
 * Overlay that paints one kind of guide over its whole area, chosen by setGuidelines:
 * rule-of-thirds lines, a white veil with a circular hole, or a tilt grid. OFF and ON both draw
 * the thirds lines and differ only in paint color. setImageSize sets the tilt grid's line counts
 * from the image's aspect ratio and setGuideLineWidth sets the stroke; neither redraws by itself.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

/**
 * 가이드 라인을 보여주는 View
 */
public class GuideOverlayView extends View {

    /**
     * Values accepted by setGuidelines; the range check relies on them being consecutive from 0 to
     * 3.
     */
    private static final int GUIDELINES_OFF = 0;
    private static final int GUIDELINES_ON = 1;
    private static final int GUIDELINES_CIRCLE = 2;
    public static final int GUIDELINES_TILT = 3;

    private Paint mGuidelinePaint;
    private Paint mGuideCirclePaint;

    /**
     * Line counts for the tilt grid; setImageSize lowers the one along the image's longer side.
     */
    private int mHoriLine = 7;
    private int mVertiLine = 7;

    private int mGuidelines = GUIDELINES_OFF;

    public GuideOverlayView(Context context) {
        super(context);
        init();
    }

    public GuideOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }

        // OFF falls through to ON; after setGuidelines(OFF) the paint has zero alpha so the lines
        // don't show, but before any setGuidelines call the color from init applies.
        switch (mGuidelines) {
            case GUIDELINES_OFF:
            case GUIDELINES_ON:
                drawRuleOfThirdsGuidelines(canvas);
                break;
            case GUIDELINES_CIRCLE:
                drawCircleGuide(canvas);
                break;
            case GUIDELINES_TILT:
                drawTiltGuidelines(canvas);
                break;
        }

    }

    public void setGuidelines(int guidelines) {
        if (guidelines < GUIDELINES_OFF || guidelines > GUIDELINES_TILT) {
            throw new IllegalArgumentException("Guideline value must be set between 0 and 3. See documentation.");
        }

        mGuidelines = guidelines;
        if (mGuidelines == GUIDELINES_ON) {
            mGuidelinePaint.setColor(0xaaf8f8f8);
        } else if (mGuidelines == GUIDELINES_TILT) {
            mGuidelinePaint.setColor(0x66f8f8f8);
        } else if (mGuidelines == GUIDELINES_OFF) {
            // 0xf8f8f8 has no alpha byte, so its alpha is 0.
            mGuidelinePaint.setColor(0xf8f8f8);
        } else if (mGuidelines == GUIDELINES_CIRCLE) {
            // Circle mode changes only the circle paint; the line paint keeps its last color.
            mGuideCirclePaint.setColor(0xaaf8f8f8);
        }
        invalidate();
    }

    private void init() {
        mGuidelinePaint = new Paint();
        mGuidelinePaint.setColor(Color.parseColor("#AAf8f8f8"));
        mGuidelinePaint.setStrokeWidth(1);

        mGuideCirclePaint = new Paint();
        // CLEAR makes the circle erase the veil beneath it rather than paint over it.
        mGuideCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mGuidelines = GUIDELINES_OFF;
    }

    public void setGuideLineWidth(int width) {
        if (mGuidelinePaint != null) {
            mGuidelinePaint.setStrokeWidth(width);
        }
    }

    /**
     * 이미지의 크기에 따른 가이드 라인을 설정.
     * @param width 이미지의 width
     * @param height 이미지의 height
     */
    public void setImageSize(int width, int height) {

        // Resets the counts to 7, then divides the one along the longer side by the ratio.
        // Example: 1600x1200 gives ratio 1.333, and 7 horizontal lines become 5 after int
        // truncation. A zero side yields an infinite or NaN ratio, which truncates to 0 and is
        // then clamped to 2.
        float ratio = Math.max(width, height) / (float) Math.min(width, height);

        mHoriLine = 7;
        mVertiLine = 7;

        // Landscape lowers the horizontal count, portrait or square the vertical one; a square
        // gives ratio 1 and leaves 7.
        if (width > height) {
            mHoriLine /= ratio;
        } else {
            mVertiLine /= ratio;
        }

        // Keeps at least 2 lines each way, including the 0 from a zero side.
        if (mVertiLine < 2) {
            mVertiLine = 2;
        }

        if (mHoriLine < 2) {
            mHoriLine = 2;
        }
    }

    /**
     * 3분할 가이드 라인을 그리는 메소드
     */
    private void drawRuleOfThirdsGuidelines(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float left = 0;
        float top = 0;

        // Vertical lines at one and two thirds of the width; example: width 900 gives 300 and 600.
        float c1 = w / 3;
        canvas.drawLine(left + c1, top, left + c1, top + h, mGuidelinePaint);

        float c2 = w - c1;
        canvas.drawLine(left + c2, top, left + c2, top + h, mGuidelinePaint);

        float r1 = h / 3;
        canvas.drawLine(left, top + r1, left + w, top + r1, mGuidelinePaint);

        float r2 = h - r1;
        canvas.drawLine(left, top + r2, left + w, top + r2, mGuidelinePaint);
    }

    /**
     * 원형의 Crop View를 만드는 메소드
     */
    private void drawCircleGuide(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float left = 0;
        float top = 0;

        canvas.save();
        // The clip limits the veil to the view bounds, and restore removes it afterwards.
        canvas.clipRect(0, 0, getWidth(), getHeight());
        canvas.drawColor(0xddffffff);

        // Centered hole with radius half the width minus 1 px; example: width 1080 gives radius
        // 539 whatever the height.
        canvas.drawCircle(left + (w - left) / 2, top + (h - top) / 2, (w - left) / 2 - 1, mGuideCirclePaint);

        canvas.restore();
    }

    /**
     * 기울이기 모드의 격자 가이드 라인을 그리는 메소드
     */
    private void drawTiltGuidelines(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float left = 0;
        float top = 0;

        // Skips drawing while the view has no size.
        if (getWidth() != 0 && getHeight() != 0) {

            // Each line advances by w/n from 0, so the last falls on the far edge; example: width
            // 700 with 7 lines gives x = 100, 200, ..., 700.
            float incrX = w / mVertiLine;
            float currentLineX = 0;
            for (int i = 0; i < mVertiLine; i++) {
                currentLineX += incrX;
                canvas.drawLine(left + currentLineX, top, left + currentLineX, top + h, mGuidelinePaint);
            }

            float incrY = h / mHoriLine;
            float currentLineY = 0;
            for (int i = 0; i < mHoriLine; i++) {
                currentLineY += incrY;
                canvas.drawLine(left, top + currentLineY, left + w, top + currentLineY, mGuidelinePaint);
            }

        }
    }

}
