/*
 * Each constant builds fresh ObjectAnimators for a given view, reading its current size and
 * position at that moment. Multi-value ofFloat calls are keyframes spread evenly over the
 * animation's duration.
 */
package com.elvaren.base.animation.effect;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * The view effects EffectAnimator plays: each gives the property animators for one view.
 * Distances follow the view's height, or its distance to the bottom of its parent for slides.
 */
public enum Effect {
    FadeIn {
        Animator[] animators(View v) {
            return of(ObjectAnimator.ofFloat(v, View.ALPHA, 0, 1));
        }
    },
    FadeOut {
        Animator[] animators(View v) {
            return of(ObjectAnimator.ofFloat(v, View.ALPHA, 1, 0));
        }
    },
    FadeInUp {
        Animator[] animators(View v) {
            // Starts a quarter of the view's height below: a 200 px view rises from 50 px. A view
            // not yet laid out has height 0 and only fades.
            return of(ObjectAnimator.ofFloat(v, View.ALPHA, 0, 1),
                    ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, v.getHeight() / 4f, 0));
        }
    },
    FadeOutDown {
        Animator[] animators(View v) {
            return of(ObjectAnimator.ofFloat(v, View.ALPHA, 1, 0),
                    ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, 0, v.getHeight() / 4f));
        }
    },
    Flash {
        Animator[] animators(View v) {
            // Five keyframes give two blinks: visible, hidden, visible, hidden, visible.
            return of(ObjectAnimator.ofFloat(v, View.ALPHA, 1, 0, 1, 0, 1));
        }
    },
    BounceIn {
        Animator[] animators(View v) {
            // Alpha reaches 1 at the first third while scale overshoots to 1.05, dips to 0.9, then
            // settles at 1.
            return of(ObjectAnimator.ofFloat(v, View.ALPHA, 0, 1, 1, 1),
                    ObjectAnimator.ofFloat(v, View.SCALE_X, 0.3f, 1.05f, 0.9f, 1),
                    ObjectAnimator.ofFloat(v, View.SCALE_Y, 0.3f, 1.05f, 0.9f, 1));
        }
    },
    ZoomOut {
        Animator[] animators(View v) {
            return of(ObjectAnimator.ofFloat(v, View.ALPHA, 1, 0, 0),
                    ObjectAnimator.ofFloat(v, View.SCALE_X, 1, 0.3f, 0),
                    ObjectAnimator.ofFloat(v, View.SCALE_Y, 1, 0.3f, 0));
        }
    },
    SlideInUp {
        Animator[] animators(View v) {
            // The middle alpha keyframe makes the view fully opaque by halfway through the slide.
            return of(ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, distanceToBottom(v), 0),
                    ObjectAnimator.ofFloat(v, View.ALPHA, 0, 1, 1));
        }
    },
    SlideOutDown {
        Animator[] animators(View v) {
            return of(ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, 0, distanceToBottom(v)),
                    ObjectAnimator.ofFloat(v, View.ALPHA, 1, 1, 0));
        }
    };

    abstract Animator[] animators(View target);

    /**
     * Lets each constant list its animators as plain arguments.
     */
    private static Animator[] of(Animator... animators) {
        return animators;
    }

    private static float distanceToBottom(View v) {
        View parent = (View) v.getParent();
        // A parent 1000 px tall with the view's top at 700 gives 300 px, just past the parent's
        // bottom edge; with no parent the view's own height is used.
        return parent != null ? parent.getHeight() - v.getTop() : v.getHeight();
    }
}
