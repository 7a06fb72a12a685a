/*
 * Builds and starts one animation on a view: the static factory captures an Effect, the chained
 * setters record duration, delay, interpolator and listeners, and playOn puts the view back to its
 * plain state before running all the animators the effect gives for that view at once in a new
 * AnimatorSet. Because each playOn builds its own set from the stored settings, one configured
 * instance can be played on several views.
 */
package com.elvaren.base.animation.effect;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays an Effect on a view: EffectAnimator.with(effect).duration(ms).playOn(view). The view's
 * alpha, scale and translation are reset first, so effects can follow one another.
 */
public class EffectAnimator {
    private final Effect effect;
    private long duration = 1000;
    private long delay;
    /**
     * Stays null unless interpolate is called; while null, playOn leaves the set's own
     * interpolator in place.
     */
    private Interpolator interpolator;
    private final List<Animator.AnimatorListener> listeners = new ArrayList<>();

    private EffectAnimator(Effect effect) {
        this.effect = effect;
    }

    public static EffectAnimator with(Effect effect) {
        return new EffectAnimator(effect);
    }

    public EffectAnimator duration(long duration) {
        this.duration = duration;
        return this;
    }

    public EffectAnimator delay(long delay) {
        this.delay = delay;
        return this;
    }

    public EffectAnimator interpolate(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public EffectAnimator withListener(Animator.AnimatorListener listener) {
        listeners.add(listener);
        return this;
    }

    public void playOn(View target) {
        target.setAlpha(1);
        target.setScaleX(1);
        target.setScaleY(1);
        target.setTranslationX(0);
        target.setTranslationY(0);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(effect.animators(target));
        // Set on the AnimatorSet, so it overrides the duration of every child animator.
        set.setDuration(duration);
        set.setStartDelay(delay);
        if (interpolator != null) {
            set.setInterpolator(interpolator);
        }
        for (Animator.AnimatorListener listener : listeners) {
            set.addListener(listener);
        }
        set.start();
    }
}
