/*
 * Holds the views of one locked filter cell in a RecyclerView grid: a thumbnail, a name, a "new"
 * badge, a lock icon over a translucent black oval, and a selection marker. The constructor looks
 * up each view and builds the oval. It starts a bounce on the badge that repeats without end, and
 * wires tap and long-press on the item layout to a FilterAdapter.FilterItemListener. That listener
 * is supplied later through setListener, and until then both handlers do nothing because they
 * check it for null.
 */
package com.elvaren.android.filter.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.android.filter.R;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.helper.Fonts;

public class FilterLockViewHolder extends RecyclerView.ViewHolder {
    private ShapeDrawable lockBackgroundShape;
    public View rootView;
    public RelativeLayout itemLayout;
    public ImageView thumbnail;
    public ImageView newIcon;
    public ImageView lockBackground;
    public ImageView lockIcon;
    public TextView nameText;
    public View selectedView;
    public ValueAnimator shakeAnimator;
    /**
     * Stays null until setListener is called, and both click handlers check for that.
     */
    private FilterAdapter.FilterItemListener listener;

    public FilterLockViewHolder(View rootView, float shakeAnimationHeight) {
        super(rootView);
        this.shakeAnimator = null;
        this.listener = null;
        this.rootView = rootView;
        this.itemLayout = (RelativeLayout) rootView.findViewById(R.id.line_filter_item);
        this.itemLayout.setHapticFeedbackEnabled(false);
        this.thumbnail = (ImageView) rootView.findViewById(R.id.img_filter);
        this.nameText = (TextView) rootView.findViewById(R.id.tv_filter);
        this.nameText.setTypeface(Fonts.defaultTypeface);
        this.newIcon = (ImageView) rootView.findViewById(R.id.img_new);
        this.lockBackground = (ImageView) rootView.findViewById(R.id.img_lock_bg);
        this.lockIcon = (ImageView) rootView.findViewById(R.id.img_lock);
        this.lockBackgroundShape = new ShapeDrawable(new OvalShape());
        // Alpha 127 of 255 draws the black oval at roughly half opacity.
        this.lockBackgroundShape.setAlpha(127);
        this.lockBackgroundShape.getPaint().setColor(Color.parseColor("#FF000000"));
        //noinspection deprecation
        this.lockBackground.setBackgroundDrawable(this.lockBackgroundShape);
        this.selectedView = rootView.findViewById(R.id.v_sel);
        // The nine keyframes are spaced evenly over the run. The first half of each cycle lifts
        // the badge by shakeAnimationHeight and drops it back twice, and the second half holds it
        // at rest.
        this.shakeAnimator = ObjectAnimator.ofFloat(this.newIcon, "translationY",
                new float[]{0.0f, -shakeAnimationHeight, 0.0f, -shakeAnimationHeight, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f});
        this.shakeAnimator.setDuration(2000L);
        // The 500 ms delay applies only before the first run; a repeat count of -1 then restarts
        // the 2000 ms cycle forever. Because start() is called here, the badge animates from
        // creation, whether or not it is visible.
        this.shakeAnimator.setStartDelay(500);
        this.shakeAnimator.setRepeatCount(-1);
        this.shakeAnimator.setRepeatMode(ValueAnimator.RESTART);
        this.shakeAnimator.start();
        this.itemLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               if (FilterLockViewHolder.this.listener != null) {
                   // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) if the item was
                   // removed or layout is pending, and that value is passed on unchanged.
                   FilterLockViewHolder.this.listener.onItemClick(v, FilterLockViewHolder.this.getAdapterPosition());
                }
            }
        });
        this.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (FilterLockViewHolder.this.listener != null) {
                   // onItemSelected is reported only when the listener resolves a FilterVo for the
                   // current position; a null result makes the long press a no-op.
                   FilterVo filter = FilterLockViewHolder.this.listener.getFilterAt(v, FilterLockViewHolder.this.getAdapterPosition());
                    if (filter != null) {
                       FilterLockViewHolder.this.listener.onItemSelected(Integer.valueOf(FilterLockViewHolder.this.getAdapterPosition()));
                    }
                }
                // Returns false even when onItemSelected ran, so the long press is never reported
                // as consumed.
                return false;
            }
        });
    }

    public void setListener(FilterAdapter.FilterItemListener listener) {
        this.listener = listener;
    }
}
