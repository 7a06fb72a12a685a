/*
 * Holds the views of one filter cell: a thumbnail, a liked heart, a name, a rank label that starts
 * hidden, and a selection marker. It also defines the cell's tap and long-press behavior. A tap
 * reports the adapter position. A long press on a row whose FilterVo the listener can resolve runs
 * one of two paths. If the listener can select, the whole cell plays a 300 ms out animation and
 * then reports the position. Otherwise the heart is animated and onItemSelected(null) is reported
 * when the animation ends. The font helper and interpolator come from the caller, so holders can
 * share them.
 */
package com.elvaren.android.filter.ui;

import android.animation.Animator;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.android.filter.R;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.helper.Fonts;

public class FilterViewHolder2 extends RecyclerView.ViewHolder {
    /**
     * Shared by all holders. A filter that is not liked gets the zoom-out effect for 400 ms; a
     * liked one gets the bounce-in effect for 300 ms.
     */
    public static final com.elvaren.base.animation.effect.Effect bounceInAnimation = com.elvaren.base.animation.effect.Effect.BounceIn;
    public static final com.elvaren.base.animation.effect.Effect zoomOutAnimation = com.elvaren.base.animation.effect.Effect.ZoomOut;
    public View rootView;
    public RelativeLayout itemLayout;
    public ImageView thumbnail;
    public ImageView likedIcon;
    public TextView nameText;
    public TextView rankText;
    public View selectedView;
    /**
     * Null until setListener is called; the tap and long-press handlers both check for that.
     */
    private FilterAdapter.FilterItemListener listener;

    public FilterViewHolder2(final View rootView, final DisplayHelper fontHelper, final AnticipateOvershootInterpolator interpolator) {
        super(rootView);

        // Init Fields
        this.listener = null;
        this.rootView = rootView;
        this.itemLayout = (RelativeLayout) rootView.findViewById(R.id.line_filter_item);
        this.itemLayout.setHapticFeedbackEnabled(false);

        this.thumbnail = (ImageView) rootView.findViewById(R.id.img_filter);
        this.likedIcon = (ImageView) rootView.findViewById(R.id.img_liked);
        this.nameText = (TextView) rootView.findViewById(R.id.tv_filter);
        this.nameText.setTypeface(Fonts.defaultTypeface);

        this.rankText = (TextView) rootView.findViewById(R.id.tv_rank);
        // Hidden on creation; nothing in this holder shows it again.
        this.rankText.setVisibility(View.GONE);

        fontHelper.setTypefaceStyleAndSize(Fonts.defaultTypeface, Typeface.BOLD, R.dimen.filter_rank_font_size, new TextView[]{
                this.rankText
        });

        this.selectedView = rootView.findViewById(R.id.v_sel);

        // Long Press Animation
        final Animation outAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.out_like);
        outAnimation.setDuration(300);

        // Register Events
        this.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FilterViewHolder2.this.listener != null) {
                    FilterViewHolder2.this.listener.onItemClick(v, FilterViewHolder2.this.getAdapterPosition());
                }
            }
        });
        this.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (FilterViewHolder2.this.listener != null) {
                    FilterVo filterVo = FilterViewHolder2.this.listener.getFilterAt(v, FilterViewHolder2.this.getAdapterPosition());
                    if (filterVo != null) {
                        // The FilterVo's liked flag decides which heart effect plays only when
                        // selection is not possible.
                        if (FilterViewHolder2.this.listener.canSelect()) {
                            // 선택 가능한 상태

                            // 선택 애니메이션
                            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The position is read when the animation ends, not when the
                                    // press began. If the item moves during those 300 ms, the new
                                    // position, or NO_POSITION, is reported.
                                    FilterViewHolder2.this.listener.onItemSelected(Integer.valueOf(FilterViewHolder2.this.getAdapterPosition()));
                                }
                            };
                            outAnimation.setAnimationListener(animationListener);
                            rootView.startAnimation(outAnimation);

                        } else {
                            // 선택 불가능한 상태
                            if (!filterVo.isLiked()) {
                                // Like
                                com.elvaren.base.animation.effect.EffectAnimator.with(zoomOutAnimation)
                                        .duration(400L)
                                        .interpolate(interpolator)
                                        .withListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animator) {
                                                // The heart is made visible before the effect plays.
                                                // Nothing in this holder hides it again.
                                                FilterViewHolder2.this.likedIcon.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animator) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animator) {
                                                // null is passed instead of a position, so the
                                                // listener's onItemSelected must accept null.
                                                FilterViewHolder2.this.listener.onItemSelected(null);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animator) {

                                            }
                                        })
                                        .playOn(FilterViewHolder2.this.likedIcon);

                            } else {
                                // Cancel Like
                                com.elvaren.base.animation.effect.EffectAnimator.with(bounceInAnimation)
                                        .duration(300L)
                                        .interpolate(interpolator)
                                        .withListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animator) {
                                                FilterViewHolder2.this.likedIcon.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animator) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animator) {
                                                FilterViewHolder2.this.listener.onItemSelected(null);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animator) {

                                            }
                                        })
                                        .playOn(FilterViewHolder2.this.likedIcon);

                            }
                        }

                        // The long press is consumed whenever a FilterVo was found, even when no
                        // animation ran.
                        return true;
                    }
                }
                // Returns false when there is no listener or no FilterVo, so the long press is
                // left unconsumed.
                return false;
            }
        });
    }

    public void setListener(FilterAdapter.FilterItemListener listener) {
        this.listener = listener;
    }
}
