/* Plain stand-in for the Leonids particle library (com.plattysoft.leonids, jcenter only), under the
 * obfuscated member names the app calls: not the library. */
package com.plattysoft.leonids;

import android.animation.TimeAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A particle emitter: ImageViews of one drawable, added to a parent view and moved by one animator.
 * Speeds are in px per ms, angles in degrees (0 = right, 90 = down), acceleration in px per ms²,
 * rotation in degrees per second. A particle lives timeToLive ms and fades out over its last ms.
 */
public class ParticleSystem {
    private final Activity activity;
    private final int maxParticles;
    private final int drawableResId;
    private final long timeToLive;
    private final ViewGroup parent;
    private final Random random = new Random();
    private final List<Particle> particles = new ArrayList<>();

    private float speedMin, speedMax, scaleMin = 1, scaleMax = 1, rotationSpeed, acceleration;
    private int angleMin, angleMax, accelerationAngle;
    private long fadeOut;

    private TimeAnimator animator;
    private View emitter;
    private int particlesPerSecond;
    private int emitted;
    private boolean emitting;

    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive, int parentViewId) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawableResId = drawableResId;
        this.timeToLive = timeToLive;
        this.parent = (ViewGroup) activity.findViewById(parentViewId);
    }

    /** Speed and angle ranges. */
    public ParticleSystem a(float speedMin, float speedMax, int angleMin, int angleMax) {
        this.speedMin = speedMin;
        this.speedMax = speedMax;
        this.angleMin = angleMin;
        this.angleMax = angleMax;
        return this;
    }

    /** Fade-out time at the end of each particle's life. */
    public ParticleSystem a(long fadeOut) {
        this.fadeOut = fadeOut;
        return this;
    }

    /** Scale range. */
    public ParticleSystem a(float scaleMin, float scaleMax) {
        this.scaleMin = scaleMin;
        this.scaleMax = scaleMax;
        return this;
    }

    public ParticleSystem setRotationSpeed(float rotationSpeed) {
        this.rotationSpeed = rotationSpeed;
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        this.acceleration = acceleration;
        this.accelerationAngle = angle;
        return this;
    }

    /** Emits particlesPerSecond particles a second from a random point of the emitter view. */
    public void a(View emitter, int particlesPerSecond) {
        this.emitter = emitter;
        this.particlesPerSecond = particlesPerSecond;
        emitting = true;
        animator = new TimeAnimator();
        animator.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                update(totalTime);
            }
        });
        animator.start();
    }

    /** Stops emitting; the particles in the air live on. */
    public void a() {
        emitting = false;
    }

    /** Removes every particle and stops at once. */
    public void b() {
        emitting = false;
        if (animator != null) {
            animator.cancel();
        }
        for (Particle particle : particles) {
            parent.removeView(particle.view);
        }
        particles.clear();
    }

    private void update(long now) {
        while (emitting && emitted < now * particlesPerSecond / 1000 + 1) {
            emitted++;
            if (particles.size() < maxParticles) {
                particles.add(new Particle(now));
            }
        }
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle particle = particles.get(i);
            if (!particle.moveTo(now - particle.born)) {
                parent.removeView(particle.view);
                particles.remove(i);
            }
        }
        if (!emitting && particles.isEmpty()) {
            animator.end();
        }
    }

    private float between(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    private class Particle {
        final ImageView view = new ImageView(activity);
        final long born;
        final float x, y, speedX, speedY, rotation;

        Particle(long born) {
            this.born = born;
            int[] parentAt = new int[2];
            int[] emitterAt = new int[2];
            parent.getLocationInWindow(parentAt);
            emitter.getLocationInWindow(emitterAt);
            x = emitterAt[0] - parentAt[0] + random.nextFloat() * emitter.getWidth();
            y = emitterAt[1] - parentAt[1] + random.nextFloat() * emitter.getHeight();
            double angle = Math.toRadians(between(angleMin, angleMax));
            float speed = between(speedMin, speedMax);
            speedX = (float) (speed * Math.cos(angle));
            speedY = (float) (speed * Math.sin(angle));
            rotation = random.nextInt(360);
            view.setImageResource(drawableResId);
            view.setScaleX(between(scaleMin, scaleMax));
            view.setScaleY(view.getScaleX());
            parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            moveTo(0);
        }

        /** Places the particle at age t; false once its life is over. */
        boolean moveTo(long t) {
            if (t >= timeToLive) {
                return false;
            }
            double accelerationRad = Math.toRadians(accelerationAngle);
            float half = acceleration * t * t / 2;
            view.setTranslationX(x + speedX * t + half * (float) Math.cos(accelerationRad)
                    - view.getDrawable().getIntrinsicWidth() / 2f);
            view.setTranslationY(y + speedY * t + half * (float) Math.sin(accelerationRad)
                    - view.getDrawable().getIntrinsicHeight() / 2f);
            view.setRotation(rotation + rotationSpeed * t / 1000);
            view.setAlpha(t > timeToLive - fadeOut ? (float) (timeToLive - t) / fadeOut : 1);
            return true;
        }
    }
}
