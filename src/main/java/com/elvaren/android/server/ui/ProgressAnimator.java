/*
 * Animates a NumberProgressBar from its current progress up to the bar's max over a set duration,
 * shaping the motion with a cubic-Bezier interpolator picked by AnimType. Callers set the
 * listener, duration and type, then call start. start builds an ObjectAnimator and relays its
 * start, update, end and cancel events to the listener, and release cancels a running animation.
 * nextType advances a counter shared by all instances, so successive animations step through the
 * type groups in turn.
 */
package com.elvaren.android.server.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.elvaren.base.helper.log.Logger;

import java.util.Random;

/**
 * NumberProgressBar의 체워지는 애니메이션을 부드러운 곡선형태로 적용하는 클래스.
 * 
 * 예. new ProgressAnimator(this, numberProgressBar).setListener(new ProgressListener() { @Override public void onStart() { progressBar.setProgress(0); } @Override public void onFinish() { } @Override public void onCurrentProgress(int progress) { progressBar.setProgress(progress); } @Override public void onCancel() { } });
 */
public class ProgressAnimator {

	public enum AnimType {
		TYPE1, TYPE2, TYPE3, TYPE4, TYPE5, TYPE6, TYPE7, TYPE8, TYPE9
	}

	public interface ProgressListener {

		void onStart();

		void onFinish();

		void onCurrentProgress(int progress);

		void onCancel();
	}

	private ProgressBar progressBar;
	private NumberProgressBar numberProgressBar;
	private int maxProgress = 100;
	private int duration = 5000;
	private Context context;
	/**
	 * Static, so the type sequence continues across every ProgressAnimator in the process; its
	 * value stays within 0 to 4.
	 */
	private static int cycleIndex = 0;
	private static final AnimType defaultType = AnimType.TYPE1;
	private AnimType type = defaultType;
	private ProgressListener listener;
	private ObjectAnimator animator = null;
	private Interpolator interpolator = null;
	private InterpolatorFactory interpolatorFactory;

	public ProgressAnimator(Context context, NumberProgressBar progress) {
		this.context = context;
		this.numberProgressBar = progress;
		// Read once here, so changing the bar's max later does not change the animation's end
		// value.
		this.maxProgress = numberProgressBar.getMax();
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * Picks a value in [min, max - 1]; for example, min 3000 and max 5000 give 3000 to 4999 ms.
	 * max must exceed min, since Random.nextInt throws IllegalArgumentException for a non-positive
	 * bound.
	 */
	public void setRandomDuration(int min, int max) {
		Random random = new Random();
		duration = random.nextInt(max - min) + min;
	}

	/**
	 * Picks one type from the group for the current counter, then advances it. A counter of 0
	 * gives TYPE1 or TYPE2, 1 gives TYPE3 or TYPE4, 2 gives TYPE5 or TYPE6, and 3 gives TYPE7 or
	 * TYPE8. A counter of 4 gives TYPE9 and wraps back to 0, so five calls make one full cycle.
	 */
	public void nextType() {
		if (cycleIndex == 0) {
			int rnd = new Random().nextInt(2);

			if (rnd == 0) {
				type = AnimType.TYPE1;
			} else if (rnd == 1) {
				type = AnimType.TYPE2;
			}
		} else if (cycleIndex == 1) {
			int rnd = new Random().nextInt(2);

			if (rnd == 0) {
				type = AnimType.TYPE3;
			} else if (rnd == 1) {
				type = AnimType.TYPE4;
			}
		} else if (cycleIndex == 2) {
			int rnd = new Random().nextInt(2);

			if (rnd == 0) {
				type = AnimType.TYPE5;
			} else if (rnd == 1) {
				type = AnimType.TYPE6;
			}
		} else if (cycleIndex == 3) {
			int rnd = new Random().nextInt(2);

			if (rnd == 0) {
				type = AnimType.TYPE7;
			} else if (rnd == 1) {
				type = AnimType.TYPE8;
			}
		} else {
			type = AnimType.TYPE9;
		}

		if (cycleIndex >= 4) {
			cycleIndex = 0;
		} else {
			cycleIndex++;
		}
	}

	public void start() {

		if(progressBar != null) {
			// Given a single value, ofInt animates from the bar's current progress to maxProgress
			// through its progress setter.
			animator = ObjectAnimator.ofInt(progressBar, "progress", maxProgress);
		} else if(numberProgressBar != null) {
			animator = ObjectAnimator.ofInt(numberProgressBar, "progress", maxProgress);
		} else {
			// With no bar to drive, the listener gets onCancel instead of onStart, and nothing is
			// animated.
			Logger.e("CalcProgress Error : progress is null");
			if (listener != null) {
				listener.onCancel();
			}
			return;
		}

		// The interpolator is built from the type current at this call, so nextType must run
		// before start to affect it.
		interpolatorFactory = new InterpolatorFactory();
		interpolator = interpolatorFactory.createInterpolator(type);

		animator.setDuration(duration);
		animator.setInterpolator(interpolator);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				if (listener != null) {
					int value = (int) valueAnimator.getAnimatedValue();
					listener.onCurrentProgress(value);
				}
			}
		});

		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animator) {

				if (listener != null) {
					listener.onStart();
				}
			}

			@Override
			public void onAnimationEnd(Animator animator) {

				if (listener != null) {
					listener.onFinish();
				}
			}

			// ValueAnimator.cancel reports onAnimationCancel and then onAnimationEnd, so the
			// listener sees a cancelled run as onCancel followed by onFinish.
			@Override
			public void onAnimationCancel(Animator animator) {

				if (listener != null) {
					listener.onCancel();
				}
			}

			@Override
			public void onAnimationRepeat(Animator animator) {}
		});

		animator.start();
	}

	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Cancels a running animation and releases the animator and interpolator references.
	 */
	public void release() {

		if (interpolatorFactory != null) {
			interpolatorFactory = null;
		}

		if (interpolator != null) {
			interpolator = null;
		}

		// Cancels only while running; the listener reference is kept, so start can be called again
		// afterwards.
		if (animator != null) {
			if (animator.isRunning()) {
				animator.cancel();
			}
			animator = null;
		}
	}

	/**
	 * Maps each AnimType to a PathInterpolatorCompat built from a four-value array. The array
	 * holds the x1, y1, x2, y2 control points of a cubic Bezier curve from (0,0) to (1,1).
	 */
	public class InterpolatorFactory {

		private float[] curve1 = new float[] {
			0.550f, 0.055f, 0.675f, 0.190f
		};
		private float[] curve2 = new float[] {
			0.755f, 0.050f, 0.855f, 0.060f
		};
		private float[] curve3 = new float[] {
			0.215f, 0.610f, 0.355f, 1.000f
		};
		private float[] curve4 = new float[] {
			0.230f, 1.000f, 0.320f, 1.000f
		};
		private float[] curve5 = new float[] {
			0.645f, 0.045f, 0.355f, 1.000f
		};
		private float[] curve6 = new float[] {
			0.860f, 0.000f, 0.070f, 1.000f
		};
		private float[] curve7 = new float[] {
			0.010f, 0.590f, 0.995f, 0.305f
		};
		private float[] curve8 = new float[] {
			0.005f, 0.980f, 1.000f, 0.100f
		};
		private float[] curve9 = new float[] {
			.25f, .1f, .25f, 1f
		};

		/**
		 * TYPE9 and a null type both fall through to curve9.
		 */
		public Interpolator createInterpolator(AnimType type) {

			if (type == AnimType.TYPE1)
				return PathInterpolatorCompat.create(curve1[0], curve1[1], curve1[2], curve1[3]);

			if (type == AnimType.TYPE2)
				return PathInterpolatorCompat.create(curve2[0], curve2[1], curve2[2], curve2[3]);

			if (type == AnimType.TYPE3)
				return PathInterpolatorCompat.create(curve3[0], curve3[1], curve3[2], curve3[3]);

			if (type == AnimType.TYPE4)
				return PathInterpolatorCompat.create(curve4[0], curve4[1], curve4[2], curve4[3]);

			if (type == AnimType.TYPE5)
				return PathInterpolatorCompat.create(curve5[0], curve5[1], curve5[2], curve5[3]);

			if (type == AnimType.TYPE6)
				return PathInterpolatorCompat.create(curve6[0], curve6[1], curve6[2], curve6[3]);

			if (type == AnimType.TYPE7)
				return PathInterpolatorCompat.create(curve7[0], curve7[1], curve7[2], curve7[3]);

			if (type == AnimType.TYPE8)
				return PathInterpolatorCompat.create(curve8[0], curve8[1], curve8[2], curve8[3]);

			return PathInterpolatorCompat.create(curve9[0], curve9[1], curve9[2], curve9[3]);
		}
	}
}
