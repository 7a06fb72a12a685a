/*
 * Draws each tab's width as its share of the bar's width by width ratio, and keeps the highlighted
 * tab in step with a ViewPager. setViewPager registers the bar as the pager's page-change listener
 * and selects the start page, and onPageSelected stores the new index and redraws. onDraw and
 * onTouchEvent work out the same layout: one unit width per ratio point, after a margin at each
 * end, walked left to right from x = margin. Only setModels, setViewPager and onPageSelected
 * invalidate; the other setters take effect at the next draw.
 */
package com.elvaren.base.ui.tab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A tab bar for a ViewPager: one tab per model, as wide as its width ratio, its icon drawn inside; the tab of
 * the current page is drawn in the active colour, the others in the inactive one. A tap selects the tab's page
 * unless the block listener says the tabs are blocked.
 */
public class NavigationTabBar extends View implements ViewPager.OnPageChangeListener {

    public enum BadgeGravity {
        TOP
    }

    public interface OnBlockListener {
        boolean isBlocked();
    }

    public static class Model {
        final Drawable icon;
        final float widthRatio;

        Model(Builder builder) {
            icon = builder.icon;
            widthRatio = builder.widthRatio;
        }

        public static class Builder {
            private final Drawable icon;
            private final float widthRatio;

            /** color: the tab's own colour, -1 for the bar's colours. */
            public Builder(Drawable icon, int color, float widthRatio) {
                this.icon = icon;
                this.widthRatio = widthRatio;
            }

            public Model build() {
                return new Model(this);
            }
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayList<Model> models = new ArrayList<>();
    private ViewPager viewPager;
    private OnBlockListener blockListener;
    private int index;
    private float margin, iconSizeFraction = 1, cornersRadius;
    private int activeColor, inactiveColor, bgColor;

    public NavigationTabBar(Context context) {
        super(context);
    }

    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModels(ArrayList<Model> models) {
        this.models = models;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager, int index) {
        this.viewPager = viewPager;
        // Removing first means a second call with the same pager does not register the listener
        // twice.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
        this.index = index;
        viewPager.setCurrentItem(index);
        invalidate();
    }

    public void setOnBlockListener(OnBlockListener blockListener) {
        this.blockListener = blockListener;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    public void setIconSizeFraction(float fraction) {
        iconSizeFraction = fraction;
    }

    public void setActiveColor(int color) {
        activeColor = color;
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
    }

    public void setBgColor(int color) {
        bgColor = color;
    }

    public void setCornersRadius(float radius) {
        cornersRadius = radius;
    }

    /** The tabs keep their size while the pages scroll. */
    public void setIsTabScrollSizeAnimation(boolean animate) {
    }

    public void setBadgeGravity(BadgeGravity gravity) {
    }

    private float totalRatio() {
        float total = 0;
        for (Model m : models) {
            total += m.widthRatio;
        }
        return total;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(bgColor);
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornersRadius, cornersRadius, paint);
        // For example, width 400, margin 10 and ratios 1, 1, 2 give a total of 4 and unit = 380 /
        // 4 = 95, so the tabs are 95, 95 and 190 wide and start at x = 10, 105 and 200. Math.max
        // keeps an empty model list from dividing by zero.
        float unit = (getWidth() - margin * 2) / Math.max(1, totalRatio()), x = margin;
        for (int i = 0; i < models.size(); i++) {
            Model m = models.get(i);
            float w = m.widthRatio * unit;
            paint.setColor(i == index ? activeColor : inactiveColor);
            // Each tab is inset by margin on every side within its slot, so neighbouring tabs are
            // 2 * margin apart.
            canvas.drawRoundRect(new RectF(x + margin, margin, x + w - margin, getHeight() - margin), cornersRadius, cornersRadius, paint);
            // The icon box is the slot less four margins in each direction, scaled by the
            // fraction. With w 95, height 60, margin 10 and fraction 0.5, this gives iw = 27 and
            // ih = 10.
            int iw = (int) ((w - margin * 4) * iconSizeFraction), ih = (int) ((getHeight() - margin * 4) * iconSizeFraction);
            // save and restore undo the translate, so each icon is placed from the canvas's own
            // origin.
            canvas.save();
            canvas.translate(x + (w - iw) / 2, (getHeight() - ih) / 2f);
            // Math.max keeps the bounds at least one pixel when the margins are larger than the
            // tab.
            m.icon.setBounds(0, 0, Math.max(1, iw), Math.max(1, ih));
            m.icon.draw(canvas);
            canvas.restore();
            x += w;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release of a touch selects a page; the highlight moves when the pager calls
        // onPageSelected.
        if (event.getAction() == MotionEvent.ACTION_UP && viewPager != null && (blockListener == null || !blockListener.isBlocked())) {
            float unit = (getWidth() - margin * 2) / Math.max(1, totalRatio()), x = margin;
            for (int i = 0; i < models.size(); i++) {
                x += models.get(i).widthRatio * unit;
                // With the widths above, a tap at x = 150 passes tab 0 (edge 105) and selects tab
                // 1 (edge 200). A tap to the right of every edge selects the last tab.
                if (event.getX() < x || i == models.size() - 1) {
                    viewPager.setCurrentItem(i);
                    break;
                }
            }
        }
        // Returning true also for ACTION_DOWN keeps the rest of the gesture, including ACTION_UP,
        // coming to this view.
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        index = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
