/*
 * Draws a zoom indicator while the mode is ZOOM_ING: a square outline centred in the view and
 * lifted by half the bottom padding, with an "X" factor label under it. The square's half-side
 * grows linearly with the zoom level, by a step that setMaxRectSize derives from a width and
 * mMaxZoom. So setMaxZoom must come before setMaxRectSize, and that before setZoomLevel, or the
 * step is stale or zero and the square stays at 100. No setter redraws the view.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.helper.Fonts;
import com.elvaren.base.helper.log.Logger;

public class ZoomView extends View {

    /**
     * ZOOM_ING shows the indicator; any other value, including the initial ZOOM_NON, draws
     * nothing.
     */
    private int mZoomMode;

    public static final int ZOOM_ING = 10;

    public static final int ZOOM_NON = 11;

    /**
     * Half-side of the square at zoom level 0, in pixels.
     */
    public static final int ZOOM_RECTSIZE = 100;

    private Paint mZoomPaint;

    private Paint mTextPaint;

    private int mRectSize;

    /**
     * -1 means unset; onDraw replaces it with half the measured width or height on its first run
     * and keeps that value.
     */
    private int mCenterX;

    private int mCenterY;

    private int mMaxZoom;

    private int mZoomLevel;

    private int mMaxRectSize;

    private int mRatioRect;

    private float mZoomText;
    
    private int mBottomPadding;

    public ZoomView(Context context) {
        super(context);
        
        mZoomMode = ZOOM_NON;
        
        mRectSize = ZOOM_RECTSIZE;
        mMaxRectSize = 300;
        mMaxZoom = 10;
        mZoomLevel = 0;
        mCenterX = -1;
        mCenterY = -1;
        mZoomText = 0.0f;

        init(context);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mZoomMode = ZOOM_NON;
        
        mRectSize = ZOOM_RECTSIZE;
        mMaxRectSize = 300;
        mMaxZoom = 10;
        mZoomLevel = 0;
        mCenterX = -1;
        mCenterY = -1;
        mZoomText = 0.0f;
        
        init(context);
    }

    public ZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        mZoomMode = ZOOM_NON;
        
        mRectSize = ZOOM_RECTSIZE;
        mMaxRectSize = 300;
        mMaxZoom = 10;
        mZoomLevel = 0;
        mCenterX = -1;
        mCenterY = -1;
        mZoomText = 0.0f;
        
        init(context);
    }

    private void init(final Context context) {
        mZoomPaint = new Paint();
        mZoomPaint.setAntiAlias(true);
        mZoomPaint.setStrokeCap(Paint.Cap.ROUND);
        mZoomPaint.setStrokeJoin(Paint.Join.ROUND);
        mZoomPaint.setColor(Color.parseColor("#fafafa"));
        mZoomPaint.setStyle(Paint.Style.STROKE);
        mZoomPaint.setStrokeWidth(3);

        mTextPaint = new Paint();
        int dim = DisplayHelper.getInstance(context).dpToPixel(13);
        mTextPaint.setTextSize(dim);
        mTextPaint.setColor(Color.parseColor("#fafafa"));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(Fonts.defaultTypeface);

    }

    @Override
    public void onDraw(Canvas canvas) {
        
        if ( mCenterX == -1 )
            mCenterX = getMeasuredWidth()/2;
        if ( mCenterY == -1 )
            mCenterY = getMeasuredHeight()/2;

        if ( mZoomMode == ZOOM_ING ) {

            canvas.drawRect(mCenterX - mRectSize, mCenterY - mRectSize - mBottomPadding, mCenterX + mRectSize, mCenterY + mRectSize - mBottomPadding, mZoomPaint);

            mZoomText = mZoomLevel / 10.0f;
            // The label is 1 plus a tenth of the level, so level 5 shows "X 1.5", placed 30 px
            // below the square's bottom edge.
            canvas.drawText("X " + (1.0f + mZoomText), mCenterX, mCenterY + mRectSize + 30 - mBottomPadding, mTextPaint);
        }
    }

    public int getZoomMode() {
        return mZoomMode;
    }

    public void setZoomMode(int zoomMode) {
        mZoomMode = zoomMode;
    }

    public void setZoomLevel(int level) {
        mZoomLevel = level;
        Logger.e(" zoomLevel : " + level);
        // With mRatioRect 39, level 5 gives 39 * 5 + 100 = 295.
        mRectSize = mRatioRect * level + ZOOM_RECTSIZE;
    }

    public void setMaxRectSize(int width) {
        // For width 1080: 540 - 100 = 440, then (440 - 50) / 10 = 39 with the default maximum zoom
        // of 10, using integer division.
        mMaxRectSize = width/2 - ZOOM_RECTSIZE;
        mRatioRect = (mMaxRectSize - ZOOM_RECTSIZE/2) / mMaxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.mMaxZoom = maxZoom;
    }
    
    public void setBottomPadding(int paddingY) {
        // Halved, so the square and label rise by half the given padding.
        mBottomPadding = paddingY / 2;
    }
}
