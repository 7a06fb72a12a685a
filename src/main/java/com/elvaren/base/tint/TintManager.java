/*
 * Keeps a registry of views and their tint targets and recolors them together when the mode
 * changes. Each TintMode supplies a primary color for targets and an overlay color for ripples.
 * changeMode either animates from the current color to the new primary color, pushing each frame
 * through updateAllColors, or cancels any animation and applies the color at once. It then gives
 * ripples the overlay color, notifies listeners and only then stores the mode. Targets wrap
 * drawables, callback views or resource-swapping views, and each can be suppressed or released;
 * release empties every collection so later registration calls do nothing.
 */
package com.elvaren.base.tint;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;

import com.elvaren.base.helper.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TintManager {

	public interface RippleTintable {
		void setRippleColor(int rippleColor);
	}

	/** The name StickerFragment casts ripple layouts to. */
	public interface Tintable extends RippleTintable {
	}

	public interface ModeListener {
		void onModeChanged(TintMode oldMode, TintMode newMode);
	}

	public interface ColorUpdatable {
		void setUpdateColor(int selectedColor);
	}

	/**
	 * Per-view adapter: setColor applies a color unless the target is suppressed, and release
	 * drops its references.
	 */
	private interface TintTarget {
		void setColor(@ColorInt int newColor);
		void setSuppressed(boolean suppressed);
		void release();
	}

	private int						duration = 500;
	private ValueAnimator		animator;

	/**
	 * Last color produced by the animator, used as the start of the next animated change; init
	 * sets it to the starting mode's primary color.
	 */
	@ColorInt
	private int 						currentColor;

	private TintMode 				mode = TintMode.CAMERA;
	private ArrayList<RippleTintable> rippleTargets;
	/**
	 * Keyed by view, so registering the same view again replaces its earlier target.
	 */
	private HashMap<View, TintTarget> targets;
	private ArrayList<ModeListener> 	modeListeners;

	/**
	 * Primary colors are fully opaque, while the overlay colors of the first three modes carry
	 * partial alpha for ripples. ERROR is the fallback wherever a null mode is met.
	 */
	public enum TintMode {
		// #77CDC9
		CAMERA {
			public @ColorInt int getPrimaryColor() { return 0xff77cdc9; }
			public @ColorInt int getOverlayColor() { return 0x9055c0bb; }
		},
		// #F7A8A8
		BEAUTY {
			public @ColorInt int getPrimaryColor() { return 0xfff7a8a8; }
			public @ColorInt int getOverlayColor() { return 0x90f7a8a8; }
		},
		// #B892D0
		VIDEO {
			public @ColorInt int getPrimaryColor() { return 0xffb892d0; }
			public @ColorInt int getOverlayColor() { return 0x90b892d0; }
		},
		ERROR {
			public @ColorInt int getPrimaryColor() {return 0xFFFF0000;}
			public @ColorInt int getOverlayColor() {return 0xFFFF0000;}
		};

		public abstract @ColorInt int getPrimaryColor();
		public abstract @ColorInt int getOverlayColor();
		public @ColorInt int getTintColor() { return getPrimaryColor(); }
		public @ColorInt int getRippleColor() { return getOverlayColor(); }
		/**
		 * Example: CAMERA gives toHex(0xff77cdc9) = "77CDC9", with no alpha and no leading '#'.
		 */
		public @Nullable String getHex() {
			return toHex(getPrimaryColor());
		}
	}

	public TintManager(Context context) {
		init(context, TintMode.CAMERA);
	}

	/**
	 * The collections and animator are created before setMode so every other method finds them.
	 * The single update listener is attached once here and reused by every animated change.
	 */
	private void init(Context context, @NonNull TintMode mode) {
		modeListeners = new ArrayList<>();
		rippleTargets = new ArrayList<>();
		targets = new HashMap<>();
		animator = new ValueAnimator();
		animator.setDuration(duration);
		animator.addUpdateListener(animatorListener);

		setMode(mode);

		currentColor = mode.getPrimaryColor();
	}

	public void setMode(@NonNull TintMode mode) {
		// Stores the mode without recoloring or notifying anyone. Null becomes ERROR, so mode is
		// never null after this call.
		this.mode = mode == null ? TintMode.ERROR : mode;
	}

	public void setMode(TintMode mode, boolean animate) { changeMode(mode, animate); }

	@Nullable public TintMode getMode() {
		return mode;
	}

	public @ColorInt int getOverlayColor() {
		return mode != null?mode.getOverlayColor(): TintMode.ERROR.getOverlayColor();
	}

	public @ColorInt int getColor() {
		return mode != null?mode.getPrimaryColor(): TintMode.ERROR.getPrimaryColor();
	}

	public @ColorInt int getTintColor() { return getColor(); }
	public @ColorInt int getRippleColor() { return getOverlayColor(); }

	@Nullable public String getColorName() {
		return mode != null?mode.getHex(): TintMode.ERROR.getHex();
	}

	public void tintView(View view) {
		setViewColor(view, getColor());
	}

	/**
	 * Colors only this view's target; views that were never registered are ignored.
	 */
	public void setViewColor(View view, @ColorInt int color) {
		if (hasTarget(view)) {
			TintTarget target = targets.get(view);
			target.setColor(color);
		}
	}

	public void addUpdatable(ColorUpdatable callback) {
		if (targets != null) {
			// The callback must itself be a View because the view is the map key; other
			// implementations are ignored.
			if (callback != null && callback instanceof View) {
				CallbackTint tint = new CallbackTint(callback);
				targets.put((View) callback, tint);
			}
		}
	}

	public void setDrawables(View target, Drawable... drawables) {
		if (targets != null) {
			if (target != null && drawables != null) {
				DrawableTint drawableTint = new DrawableTint(drawables);
				targets.put(target, drawableTint);
			}
		}
	}

	public void tintDrawables(View target, Drawable... drawables) { setDrawables(target, drawables); }

	public void setResources(View target, int selectedIndex, boolean colorize, int... resources) {
		if (targets != null) {
			if (target != null && resources != null) {
				// The resource at selectedIndex is loaded and shown right away, before the target
				// is stored. This constructor leaves the default, unfiltered index at 0.
				ResourceTint resourceTint = new ResourceTint(selectedIndex, colorize, resources);
				resourceTint.selectResource(target, selectedIndex);
				targets.put(target, resourceTint);
			}
		}
	}

	public void setResources(View target, int selectedIndex, int defaultIndex, boolean colorize, int... resources) {
		if (targets != null) {
			if (target != null && resources != null) {
				// The constructor takes the default index first, which is the reverse of this
				// method's argument order.
				ResourceTint resourceTint = new ResourceTint(defaultIndex, selectedIndex, colorize, resources);
				resourceTint.selectResource(target, selectedIndex);
				targets.put(target, resourceTint);
			}
		}
	}

	public void selectResource(View target, int selectedIndex) {
		if (hasTarget(target)) {
			TintTarget tintTarget = targets.get(target);
			if (tintTarget instanceof ResourceTint) {
				ResourceTint resources = (ResourceTint) tintTarget;
				resources.selectResource(target, selectedIndex);
			}
		}
	}

	public void removeTint(View target) {
		if (hasTarget(target)) {
			TintTarget tintTarget = targets.get(target);
			// Released before removal so the target drops its drawables or callback.
			tintTarget.release();
			targets.remove(target);
		}
	}

	public void resumeTint(View target) {
		setSuppressed(target, false);
	}

	public void suppressTint(View target) {
		setSuppressed(target, true);
	}

	private void setSuppressed(View target, boolean suppressed) {
		if (hasTarget(target)) {
			TintTarget tintTarget = targets.get(target);
			tintTarget.setSuppressed(suppressed);
		}
	}

	/**
	 * Only registers the ripple, which keeps its current color until the next changeMode;
	 * attachRipple applies the overlay color at once.
	 */
	public void addRippleTarget(RippleTintable target) {
		if (rippleTargets != null && target != null) {
			rippleTargets.add(target);
		}
	}

	public void attachRipple(RippleTintable target) {
		if (target != null) {
			if (rippleTargets != null) {
				rippleTargets.add(target);
			}
			// Applied even after release, when rippleTargets is null and the target is not kept.
			target.setRippleColor(getOverlayColor());
		}
	}

	public void tintRipple(Tintable target) { attachRipple(target); }

	public void removeRippleTarget(RippleTintable target) {
		if (rippleTargets != null && target != null) {
			rippleTargets.remove(target);
		}
	}

	/**
	 * Afterwards hasTarget is always false and the add and remove methods do nothing; the animator
	 * is left in place.
	 */
	public void release() {
		if (rippleTargets != null) {
			rippleTargets.clear();
			rippleTargets = null;
		}

		if (modeListeners != null) {
			modeListeners.clear();
			modeListeners = null;
		}

		if (targets != null) {
			for (Map.Entry<View, TintTarget> entry : targets.entrySet()) {
				entry.getValue().release();
			}

			targets.clear();
			targets = null;
		}
	}

	private boolean hasTarget(View target) {
		return targets != null && target != null && targets.containsKey(target);
	}

	private void animateColor(@ColorInt int from, @ColorInt int to) {
		if (animator != null) {
			// ArgbEvaluator interpolates each channel separately, so the animation passes through
			// blended colors rather than raw integer steps.
			animator.setObjectValues(from, to);
			animator.setEvaluator(new ArgbEvaluator());
			animator.start();
		}
	}

	private ValueAnimator.AnimatorUpdateListener animatorListener =
			new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// Runs on every frame for the 500 ms duration, so every registered target is
					// recolored once per frame.
					@ColorInt int animatedColor = (Integer) animation.getAnimatedValue();
					currentColor = animatedColor;
					updateAllColors(animatedColor);
				}
			};

	public void updateAllColors(@ColorInt int color) {
		if (targets != null) {
			for (Map.Entry<View, TintTarget> entry : targets.entrySet()) {
				applyColor(entry.getValue(), color);
			}
		}
	}

	private void applyColor(TintTarget target, @ColorInt int color) {
		if (target != null) {
			target.setColor(color);
		}
	}

	private void applyRippleColor(@ColorInt int color) {
		if (rippleTargets != null && rippleTargets.size() > 0) {
			for (RippleTintable target : rippleTargets) {
				target.setRippleColor(color);
			}
		}
	}

	public void addModeListener(ModeListener listener) {
		if (modeListeners != null) {
			// The contains check keeps a listener from being called twice for one change.
			if (!modeListeners.contains(listener)) {
				modeListeners.add(listener);
			}
		}
	}

	public void removeModeListener(ModeListener listener) {
		if (modeListeners != null) {
			if (modeListeners.contains(listener)) {
				modeListeners.remove(listener);
			}
		}
	}

	private void notifyModeChanged(TintMode oldMode, TintMode newMode) {
		if (modeListeners != null) {
			oldMode = oldMode == null?TintMode.ERROR:oldMode;
			newMode = newMode == null?TintMode.ERROR:newMode;

			for (ModeListener listener : modeListeners) {
				if (listener != null) {
					listener.onModeChanged(oldMode, newMode);
				}
			}
		}
	}

	/**
	 * Does nothing when newMode is null. Ripples switch to the overlay color immediately, even
	 * while targets are still animating.
	 */
	public void changeMode(TintMode newMode, boolean animate) {
		if (newMode != null && mode != null) {
			if (animate) {
				animateColor(currentColor, newMode.getPrimaryColor());
			}
			else {
				// Cancelling stops a running animation so that its later frames cannot overwrite
				// the color set on the next line.
				animator.cancel();
				updateAllColors(newMode.getPrimaryColor());
			}

			applyRippleColor(newMode.getOverlayColor());
			// Listeners run before setMode, so getMode() inside onModeChanged still returns the
			// old mode.
			notifyModeChanged(mode, newMode);

			setMode(newMode);
		}
	}

	// "-=" opens a span in the mode's color, "=-" closes it, "_=" is a line break
	public @Nullable static Spanned formatHtml(String text, @Nullable TintMode mode) {
		if (text == null) {
			return null;
		}

		// Example: "-=Hi=-_=" with CAMERA becomes "<font color='#77CDC9'>Hi</font><br />". A null
		// mode falls back to CAMERA here, not to ERROR.
		text = text.replace("-=", "<font color='#" + (mode == null?TintMode.CAMERA:mode).getHex() + "'>");
		text = text.replace("=-", "</font>");
		text = text.replace("_=", "<br />");
		return Html.fromHtml(text);
	}

	/**
	 * Returns null when the context is null or the string cannot be loaded, because formatHtml
	 * returns null for null text.
	 */
	public @Nullable static Spanned formatStringRes(Context context, @StringRes int stringRes, @Nullable TintMode mode) {
		String text = null;
		Spanned description = null;

		if (context != null) {
			try {
				text = context.getString(stringRes);
			} catch (Exception e) {
				Logger.d("Alex", "");
			}

			description = formatHtml(text, mode);
		}

		return description;
	}

	private class DrawableTint implements TintTarget {
		protected boolean suppressed = false;
		protected Drawable[] drawables;

		public DrawableTint(Drawable... d) {
			drawables = d;
		}

		@Override
		public void setSuppressed(boolean hold) {
			suppressed = hold;
		}

		public boolean hasDrawables() {
			return drawables != null && drawables.length > 0;
		}

		public boolean isActive() {
			return hasDrawables() && !suppressed;
		}

		@Override
		public void setColor(int color) {
			// Suppressed or empty targets ignore the color and store nothing, so resuming does not
			// reapply it until the next color change.
			if (isActive()) {
				for (Drawable d : drawables) {
					if (d != null) {
						// SRC_ATOP keeps the drawable's alpha and replaces its color, so shapes
						// keep their outline.
						d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
						d.invalidateSelf();
					}
				}
			}
		}

		@Override
		public void release() {
			// Clears every slot and then the array reference, so any later setColor does nothing.
			if (drawables != null) {
				for (int i = 0; i < drawables.length; i++) {
					drawables[i] = null;
				}
				drawables = null;
			}
		}
	}

	public class CallbackTint implements TintTarget {

		private ColorUpdatable target;
		private boolean suppressed;

		public CallbackTint(ColorUpdatable callback) {
			target = callback;
		}

		@Override
		public void setColor(int color) {
			// Updates that arrive while suppressed are dropped, not queued.
			if (hasTarget() && !suppressed) {
				target.setUpdateColor(color);
			}
		}

		@Override
		public void setSuppressed(boolean hold) {
			suppressed = hold;
		}

		public boolean hasTarget() {
			return target != null;
		}

		@Override
		public void release() {
			target = null;
		}
	}

	private class ResourceTint implements TintTarget {

		private int defaultIndex = 0;
		private int selectedIndex;
		private int[] resourceIds;
		private boolean colorize = false;
		/**
		 * Last color given to setColor, null until the first call. selectResource applies it to
		 * each newly shown drawable that is not the default.
		 */
		private Integer color = null;
		private Drawable currentDrawable = null;
		private boolean suppressed = false;

		public ResourceTint(int defaultColorizedIndex, int selected, boolean colorize, int... resources) {
			selectedIndex = selected;
			defaultIndex = defaultColorizedIndex;
			this.colorize = colorize;
			resourceIds = resources;
		}

		public ResourceTint(int selected, boolean colorize, int... resources) {
			selectedIndex = selected;
			this.colorize = colorize;
			resourceIds = resources;
		}

		@Override
		public void setSuppressed(boolean hold) {
			suppressed = hold;
		}

		public boolean hasResources() {
			return resourceIds != null && resourceIds.length > 0;
		}

		public boolean isValidIndex(int index) {
			// An entry of -1 marks an index that cannot be selected.
			return hasResources() && index >= 0 && index < resourceIds.length && resourceIds[index] != -1;
		}

		public void selectResource(@NonNull View target, int index) {
			// Invalid indices leave both the current image and selectedIndex untouched.
			if (isValidIndex(index)) {
				currentDrawable = null;

				try {
					currentDrawable = ContextCompat.getDrawable(target.getContext(), resourceIds[index]);
				} catch (Exception e) {
					currentDrawable = null;
					Logger.d("AB", "Exception : " + e.toString());

					e.printStackTrace();
				}

				if (currentDrawable != null) {
					if (target instanceof ImageView) {
						((ImageView) target).setImageDrawable(currentDrawable);
					} else {
						// setBackground exists only from API 16 (Jelly Bean); older devices use
						// setBackgroundDrawable.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							target.setBackground(currentDrawable);
						} else {
							target.setBackgroundDrawable(currentDrawable);
						}
					}

					if (colorize) {
						// Example: with resources {a, b}, default index 0 and colorize on, after
						// setColor(c) selecting 1 shows b filtered with c, and selecting 0 shows a
						// with no filter.
						if (index == defaultIndex) {
							currentDrawable.clearColorFilter();
						} else {
							if (color != null) {
								currentDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
								currentDrawable.invalidateSelf();
							}
						}
					}
					// Updated only when a drawable loaded, so a failed load keeps the previous
					// selection.
					selectedIndex = index;
				}
			}
		}

		@Override
		public void setColor(int newColor) {
			if (colorize && isValidIndex(selectedIndex) && selectedIndex != defaultIndex &&
					currentDrawable != null && !suppressed) {
				currentDrawable.setColorFilter(newColor, PorterDuff.Mode.SRC_ATOP);
				currentDrawable.invalidateSelf();
			}
			// Stored even when it is not applied, so a later selectResource uses the latest color.
			color = newColor;
		}

		@Override
		public void release() {
			currentDrawable = null;
			resourceIds = null;
			color = null;
		}
	}

	public static @Nullable String toHex(@ColorInt int color) {
		String hex = null;

		try {
			// Masking drops the alpha byte, and %06X pads the result to six upper-case hex digits;
			// for example 0x900000ff becomes "0000FF".
			hex = String.format("%06X", (0xFFFFFF & color));
		} catch (Exception e) {
			Logger.d("Alex", "Exception : " + e.toString());
		}

		return hex;
	}
}
