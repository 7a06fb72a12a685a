/*
 * Animates a view's layout height: expand measures the view's natural height and grows it from 1
 * px, collapse shrinks it from its current height to 1 px. Both use one 300 ms ValueAnimator that
 * writes the height into the layout params on every frame.
 */
package com.elvaren.base.animation.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/** Grows a view from 1 px to its wrap_content height and back, then hides it. */
public class ExpandCollapseAnimator {

    public static void expand(final View view) {
        // Measures at the parent's width so wrapped content gets the height it will have once laid
        // out; with no laid-out View parent the width is left unspecified.
        int width = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
        view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        animate(view, 1, view.getMeasuredHeight(), false);
    }

    public static void collapse(View view) {
        // Starts from the laid-out height, so a view that was never laid out starts at 0.
        animate(view, view.getHeight(), 1, true);
    }

    private static void animate(final View view, int from, int to, final boolean hideAtEnd) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (hideAtEnd) {
                    view.setVisibility(View.GONE);
                } else {
                    // Goes back to wrap_content so later changes in the content still resize the
                    // view.
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.requestLayout();
                }
            }
        });
        animator.start();
    }
}
