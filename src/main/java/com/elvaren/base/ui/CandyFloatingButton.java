/*
 * A circular image button built on FrameLayout that runs its own scale animations from touch
 * events and swaps between a current, a previous and a clicked drawable. The inflated layout
 * supplies a padded wrapper and an inner ImageView. Touch handling picks an animator set from the
 * current AnimationMode. The animator listeners then change visibility, swap drawables, reset mode
 * to defaultMode and in some cases call performClick. Because onTouchEvent and those listeners
 * share the mode, clickPending and confirmed flags, when a click fires depends on which callback
 * runs last. setNormalImage and setImages only store drawables; they appear when an animation
 * starts or when applyImage, refresh or restoreImage runs.
 */
package com.elvaren.base.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvaren.base.R;
import com.elvaren.base.animation.interpolator.CandyInterpolator;
import com.elvaren.base.fragment.LayoutSizes;
import com.elvaren.base.helper.log.Logger;

public class CandyFloatingButton extends FrameLayout {
    private ImageView mainImage;
    /**
     * Fallback that restoreImage shows when image is null.
     */
    private Drawable defaultDrawable = null;
    /**
     * Drawable shown at rest; the show and shrink animations put it back on mainImage when they
     * start.
     */
    private Drawable image = null;
    private Drawable clickedImage = null;
    /**
     * Previous image, saved whenever a new image is set; hideListener shows it when a hide starts
     * with no tap pending.
     */
    private Drawable beforeImage = null;
    /**
     * Shared placeholder that setImages uses when the icon or background is missing; onTouchEvent
     * compares against this exact instance to detect an empty button.
     */
    private ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);

    /**
     * Resource ids use -1 for none, and the setters treat any id that is not positive as absent.
     */
    private int imageId = -1;
    private int clickedImageId = -1;
    private int beforeImageId = -1;
    /**
     * Background used by transitionToImage; setImages stores it and chooseBackgroundId may replace
     * it for known icons.
     */
    private int backgroundImageId = -1;

    private RelativeLayout shineWrapper;
    private boolean pendingFlag = false;
    private int btnSize = LayoutSizes.circleButtonSize;
    /**
     * Tension 3 gives the confirm step a visible dip before it and an overshoot after it.
     */
    private static final AnticipateOvershootInterpolator anticipateInterpolator = new AnticipateOvershootInterpolator(3);
    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private static final CandyInterpolator customInterpolator = new CandyInterpolator();
    private float defaultScale = 1.f;
    /**
     * defaultMode is what mode returns to after a show or hide finishes; mode is what the next tap
     * uses.
     */
    private AnimationMode defaultMode = AnimationMode.NORMAL;
    private AnimationMode mode = AnimationMode.NORMAL;
    /**
     * Read by hideListener to decide whether a finished hide is followed by a show.
     */
    private AnimationMode playMode = AnimationMode.HIDENSHOW;
    /**
     * True from a tap until that tap's animation finishes; it stops hideListener from showing
     * beforeImage and makes isAnimationRunning report false.
     */
    private boolean clickPending;
    /**
     * Set when the confirm animation ends; the next CONFIRM tap then shrinks back instead of
     * confirming again, and that shrink clears it.
     */
    private boolean confirmed;

    private ButtonStyle buttonStyle = ButtonStyle.ETC;
    /**
     * Extra scale added while pressed: 1.0 grows to 1.15, or to 1.25 for CAMERA.
     */
    private float scaleDelta = 0.15f;
    private AnimatorSet pressDownAnimator, cancelAnimator, hideAnimation,
            showAnimation, confirmAnimator, springAnimator;
    private Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            // clickPending is false only when the hide was started by setPlayMode, so a tap keeps
            // its current image while it shrinks away.
            if (beforeImage != null && !clickPending) {
                mainImage.setImageDrawable(beforeImage);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Example: a tap in HIDENSHOW mode with playMode left at HIDENSHOW takes this branch,
            // while setPlayMode(HIDE) with mode NORMAL takes the else branch and leaves the button
            // invisible. If showAnimation or image is null, the first branch does nothing and
            // leaves clickPending and mode as they were.
            if ((mode == AnimationMode.HIDENSHOW && playMode != AnimationMode.HIDE) || playMode == AnimationMode.HIDENSHOW) {
                if (showAnimation != null && image != null) {
                    showAnimation.start();
                }
            } else {
                setVisibility(INVISIBLE);
                clickPending = false;
                mode = defaultMode;
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };
    private Animator.AnimatorListener showListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            // Made visible on the first frame because a previous hide may have left the button
            // invisible.
            setVisibility(View.VISIBLE);

            if (image != null) {
                mainImage.setImageDrawable(image);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            setVisibility(View.VISIBLE);

            // reset clickpending
            clickPending = false;
            // Returning to defaultMode is where a mode set through applyAnimationMode(mode, false)
            // finally takes effect.
            mode = defaultMode;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    public CandyFloatingButton(Context context) {
        super(context);
        initView();
    }

    public CandyFloatingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CandyFloatingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CandyFloatingButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    public void setBtnSize(int size) {
        btnSize = size;
    }

    public void setAnimationMode(AnimationMode mode) {
        applyAnimationMode(mode, true);
    }

    /**
     * With useCurrent false only defaultMode changes, so the current mode keeps driving taps until
     * a show or hide ends and copies defaultMode into mode.
     */
    public void applyAnimationMode(AnimationMode mode, boolean useCurrent) {
        if (useCurrent) {
            defaultMode = mode;
            this.mode = mode;
        } else {
            defaultMode = mode;
        }
    }

    /**
     * Rebuilds the press, shrink and spring sets with the new delta. initHideShowAnimations only
     * builds sets that are still null, so hide and show keep their existing scale targets.
     */
    public void setMode(ButtonStyle style) {
        buttonStyle = style;
        scaleDelta = buttonStyle == ButtonStyle.CAMERA ? 0.25f : 0.15f;
        initAnimators();
        initHideShowAnimations();
    }

    /**
     * Plays an animation now instead of on a tap, and a set that is already running is not
     * restarted. HIDE and HIDENSHOW both start the hide; hideListener reads playMode when the hide
     * ends to tell them apart.
     */
    public void setPlayMode(AnimationMode playMode) {
        this.playMode = playMode;
        switch (this.playMode) {
            case SHOW:
                if (showAnimation != null && !showAnimation.isRunning()) {
                    showAnimation.start();
                }
                break;
            case HIDE:
            case HIDENSHOW:
                if (hideAnimation != null && !hideAnimation.isRunning()) {
                    hideAnimation.start();
                }
                break;
            case SPRING:
                if (springAnimator != null && !springAnimator.isRunning()) {
                    springAnimator.start();
                }
            default:
                break;
        }
    }

    private void initView() {
        // With attachToRoot true the inflater returns this view itself, so the lookups below
        // search this button's own children.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_shine_button_navi, this, true);

        // Pivot and scale need the measured size, so they are applied once, after the first
        // layout.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // gets called after layout has been done but before display
                        // we can safely remove the listener to avoid possible memory leak

                        centerPivot();

                        // remove listener
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
        );

        shineWrapper = (RelativeLayout) view.findViewById(R.id.ly_shine_wrapper);
        mainImage = (ImageView) view.findViewById(R.id.iv_main);
        // FIT_XY with zero padding and zero margins makes the image fill the wrapper; the padding
        // setters below change that later.
        mainImage.setScaleType(ImageView.ScaleType.FIT_XY);
        mainImage.setPadding(0,0,0,0);
        ((RelativeLayout.LayoutParams)(mainImage.getLayoutParams())).setMargins(0, 0, 0, 0);

        if (image != null) {
            if (getLayoutParams() != null) {
                Logger.e("width : " + getLayoutParams().width + " height : " + getLayoutParams().height);
            }
            mainImage.setImageDrawable(image);
        }

        // buttonStyle starts as ETC, so construction builds the press, shrink, spring, hide and
        // show sets with the default 0.15 delta; setMode rebuilds them for other styles.
        if (buttonStyle != null) {
            if (buttonStyle == ButtonStyle.ETC) {
                initAnimators();
                initHideShowAnimations();
            }
        }
    }

    private void centerPivot() {
        // Integer division: a width of 101 puts the pivot at 50. Applying defaultScale here lets a
        // scale set before the first layout take effect without an animation.
        setPivotX(getWidth() / 2);
        setPivotY(getHeight() / 2);

        setScaleX(defaultScale);
        setScaleY(defaultScale);
    }

    /**
     * Each call replaces the press, shrink and spring sets with new ones built from the current
     * defaultScale and scaleDelta; the confirm, hide and show sets are left alone.
     */
    private void initAnimators() {
        final ObjectAnimator growAnimatorX = ObjectAnimator.ofFloat(this, View.SCALE_X, defaultScale, defaultScale + scaleDelta);
        // Zero duration makes the press an instant jump to the enlarged scale.
        growAnimatorX.setDuration(0);
        growAnimatorX.setInterpolator(decelerateInterpolator);

        final ObjectAnimator growAnimatorY = ObjectAnimator.ofFloat(this, View.SCALE_Y, defaultScale, defaultScale + scaleDelta);
        growAnimatorY.setDuration(0);
        growAnimatorY.setInterpolator(decelerateInterpolator);

        // Given a single value, the animator runs from whatever scale is current at start back to
        // defaultScale, so the shrink also works from a half-finished press or spring.
        final ObjectAnimator shrinkAnimatorX = ObjectAnimator.ofFloat(this, View.SCALE_X, defaultScale);
        shrinkAnimatorX.setDuration(150);
        shrinkAnimatorX.setInterpolator(decelerateInterpolator);

        final ObjectAnimator shrinkAnimatorY = ObjectAnimator.ofFloat(this, View.SCALE_Y, defaultScale);
        shrinkAnimatorY.setDuration(150);
        shrinkAnimatorY.setInterpolator(decelerateInterpolator);

        final ObjectAnimator springAnimatorX = ObjectAnimator.ofFloat(this, View.SCALE_X, defaultScale, defaultScale + scaleDelta);
        springAnimatorX.setDuration(800);
        springAnimatorX.setInterpolator(customInterpolator);

        final ObjectAnimator springAnimatorY = ObjectAnimator.ofFloat(this, View.SCALE_Y, defaultScale, defaultScale + scaleDelta);
        springAnimatorY.setDuration(800);
        springAnimatorY.setInterpolator(customInterpolator);

        pressDownAnimator = new AnimatorSet();
        pressDownAnimator.playTogether(growAnimatorY, growAnimatorX);
        pressDownAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        springAnimator = new AnimatorSet();
        springAnimator.playTogether(springAnimatorX, springAnimatorY);
        springAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // In SPRING mode the button settles enlarged, for example at 1.15; otherwise it
                // eases back to defaultScale. Both take 200 ms.
                if (getMode() == AnimationMode.SPRING) {
                    animate().scaleX(defaultScale + scaleDelta).scaleY(defaultScale + scaleDelta).setDuration(200).start();
                } else {
                    animate().scaleX(defaultScale).scaleY(defaultScale).setDuration(200).start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        cancelAnimator = new AnimatorSet();
        cancelAnimator.playTogether(shrinkAnimatorY, shrinkAnimatorX);
        cancelAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                setVisibility(View.VISIBLE);

                if (mainImage != null && image != null) {
                    mainImage.setImageDrawable(image);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // onTouchEvent does not clear the pressed state on ACTION_UP, so a NORMAL tap is
                // still pressed here and its click fires when the 150 ms shrink ends. A gesture
                // that was cancelled or dragged off the button is unpressed and gets no click.
                if (isPressed() && mode == AnimationMode.NORMAL) {
                    performClick();
                    clickPending = false;
                }

                // Ending the shrink closes a confirm cycle, so the next CONFIRM tap confirms
                // again.
                if (confirmed) {
                    confirmed = false;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    public boolean isAnimationRunning() {
        // True only when both sets exist, one of them has started, and it was not started by a
        // tap.
        return hideAnimation != null && showAnimation != null && (hideAnimation.isStarted() || showAnimation.isStarted()) && !clickPending;
    }

    /**
     * Cancelling a started set also delivers onAnimationEnd, so the listeners' end logic still
     * runs. The hide is cancelled before the show, so a show started by the hide's end callback is
     * cancelled by the next line; that show's end callback leaves the button visible and resets
     * clickPending and mode.
     */
    public void cancelAnimations() {
        if (springAnimator != null) springAnimator.cancel();
        if (cancelAnimator != null) cancelAnimator.cancel();
        if (confirmAnimator != null) confirmAnimator.cancel();
        if (pressDownAnimator != null) pressDownAnimator.cancel();
        if (hideAnimation != null) hideAnimation.cancel();
        if (showAnimation != null) showAnimation.cancel();
    }

    /**
     * Builds each set only while it is null, so repeated calls keep the existing sets and
     * listeners.
     */
    public void initHideShowAnimations() {
        if (hideAnimation == null) {
            // Values given without a start scale shrink from the current scale to 0 over 350 ms.
            final ObjectAnimator hideAnimatorX = ObjectAnimator.ofFloat(this, View.SCALE_X, 0);
            final ObjectAnimator hideAnimatorY = ObjectAnimator.ofFloat(this, View.SCALE_Y, 0);

            hideAnimation = new AnimatorSet();
            hideAnimation.playTogether(hideAnimatorX, hideAnimatorY);
            hideAnimation.setInterpolator(decelerateInterpolator);
            hideAnimation.setDuration(350);
            hideAnimation.addListener(hideListener);
        }

        if (showAnimation == null) {
            // The show always starts at 0 and ends at the defaultScale read at build time, not at
            // any later value.
            final ObjectAnimator growAnimatorX = ObjectAnimator.ofFloat(this, View.SCALE_X, 0.f, defaultScale);
            final ObjectAnimator growAnimatorY = ObjectAnimator.ofFloat(this, View.SCALE_Y, 0.f, defaultScale);

            showAnimation = new AnimatorSet();
            showAnimation.playTogether(growAnimatorX, growAnimatorY);
            showAnimation.setInterpolator(decelerateInterpolator);
            showAnimation.setDuration(350);
            showAnimation.addListener(showListener);
        }
    }

    /**
     * While confirmAnimator is null, a CONFIRM tap that is not yet confirmed only calls
     * performClick, so this must run before confirming can work.
     */
    public void initConfirmAnimation() {
        // Starts from the press scale that ACTION_DOWN already reached and settles 0.05 lower, for
        // example 1.15 to 1.10 with the default delta, so the button stays enlarged while
        // confirmed.
        final ObjectAnimator selectAnimatorX = ObjectAnimator.ofFloat(this, View.SCALE_X, defaultScale + scaleDelta, defaultScale + scaleDelta - 0.05f);
        selectAnimatorX.setDuration(300);
        selectAnimatorX.setInterpolator(anticipateInterpolator);

        final ObjectAnimator selectAnimatorY = ObjectAnimator.ofFloat(this, View.SCALE_Y, defaultScale + scaleDelta, defaultScale + scaleDelta - 0.05f);
        selectAnimatorY.setDuration(300);
        selectAnimatorY.setInterpolator(anticipateInterpolator);

        confirmAnimator = new AnimatorSet();
        confirmAnimator.playTogether(selectAnimatorX, selectAnimatorY);
        confirmAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                setVisibility(View.VISIBLE);

                if (clickedImage != null) {
                    mainImage.setImageDrawable(clickedImage);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                confirmed = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * After this, CONFIRM taps that are not yet confirmed no longer animate; a button that is
     * already confirmed can still shrink back.
     */
    public void clearConfirmAnimator() {
        confirmAnimator = null;
    }

    public AnimatorSet getHideAnimation() {
        return hideAnimation;
    }

    public AnimatorSet getShowAnimation() {
        return showAnimation;
    }

    public Drawable getDrawableImage() {
        // Returns what mainImage shows now, which during a cross-fade is the TransitionDrawable
        // and not image.
        return mainImage.getDrawable();
    }

    public void setNormalImage(int imageId) {
        // The old drawable becomes beforeImage and is reloaded from its id when only the id is
        // known. The new drawable is only stored; it appears on the next applyImage or at the
        // start of a show or shrink.
        if (this.imageId > 0 && image == null) beforeImage = ContextCompat.getDrawable(getContext(), this.imageId);
        else beforeImage = image;

        beforeImageId = this.imageId;
        this.imageId = imageId;
        if (imageId > 0) image = ContextCompat.getDrawable(getContext(), imageId);
        else image = null;

        // This check only guards the size log line; nothing here changes what mainImage shows.
        if (mainImage != null && image != null && getLayoutParams() != null) {
            Logger.log("width : " + getLayoutParams().width + " height : " + getLayoutParams().height);
        }
    }

    /**
     * Builds the image as a background with a centered icon on top. The icon resource must be a
     * bitmap drawable or the cast fails. If either id is not positive, image becomes the shared
     * transparent placeholder; with imageId -1 and no view background, onTouchEvent then ignores
     * touches.
     */
    public void setImages(int imageId, int backgroundId) {
        if (this.imageId > 0 && image == null) {
            beforeImage = ContextCompat.getDrawable(getContext(), this.imageId);
        } else {
            beforeImage = image;
        }

        beforeImageId = this.imageId;
        BitmapDrawable bitmapDrawable = null;
        this.imageId = imageId;
        if (imageId > 0) {
            bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(getContext(), imageId);
            bitmapDrawable.setGravity(Gravity.CENTER);
        }
        backgroundImageId = backgroundId;

        // The layer built below uses the backgroundId argument; chooseBackgroundId only changes
        // the stored id that a later transitionToImage uses.
        chooseBackgroundId(imageId);

        if (bitmapDrawable != null && backgroundId > 0) {
            Drawable layerB = ContextCompat.getDrawable(getContext(), backgroundId);
            layerB.setAlpha(255);
            image = new LayerDrawable(new Drawable[]{layerB, bitmapDrawable});
        } else {
            image = transparentDrawable;
        }
    }

    public void transitionToImage(int nImageId) {
        // Cross-fades over 700 ms from the current image to nImageId on the stored background,
        // which chooseBackgroundId may replace first. Nothing happens unless the button already
        // has an image or id and both the new id and the stored background id are positive. Unlike
        // the plain setters, the result shows at once, and the old image becomes beforeImage.
        if (this.imageId > 0 || image != null) {
            if (nImageId > 0 && backgroundImageId > 0) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(getContext(), nImageId);
                chooseBackgroundId(nImageId);
                bitmapDrawable.setGravity(Gravity.CENTER);
                Drawable layers = new LayerDrawable(new Drawable[]{ContextCompat.getDrawable(getContext(), backgroundImageId), bitmapDrawable});
                TransitionDrawable transition = new TransitionDrawable(new Drawable[]{image, layers});

                mainImage.setImageDrawable(transition);

                transition.startTransition(700);

                // remember the previous drawable
                beforeImage = image;
                beforeImageId = this.imageId;

                // replace new drawable
                image = layers;
                imageId = nImageId;
            }
        }
    }

    public void transitionToDrawable(int nImageId, Drawable background) {
        // Same cross-fade as transitionToImage, but over the caller's background.
        // chooseBackgroundId still updates the stored background id for later transitions.
        if (this.imageId > 0 || image != null) {
            if (nImageId > 0 && background != null) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(getContext(), nImageId);
                chooseBackgroundId(nImageId);
                bitmapDrawable.setGravity(Gravity.CENTER);
                Drawable layers = new LayerDrawable(new Drawable[]{background, bitmapDrawable});
                TransitionDrawable transition = new TransitionDrawable(new Drawable[]{image, layers});

                mainImage.setImageDrawable(transition);

                transition.startTransition(700);

                // remember the previous drawable
                beforeImage = image;
                beforeImageId = this.imageId;

                // replace new drawable
                image = layers;
                imageId = nImageId;
            }
        }
    }

    // picks the background that belongs to known button icons
    private void chooseBackgroundId(int nImageId) {
        // Icons not listed here leave backgroundImageId unchanged.
        if (nImageId == R.drawable.btn_ic_back
                || nImageId == R.drawable.btn_ic_close
                || nImageId == R.drawable.btn_ic_delete) {
            backgroundImageId = R.drawable.pic_btn_g;
        } else if (nImageId == R.drawable.btn_ic_save) {
            backgroundImageId = R.drawable.pic_btn_m;
        }
    }

    public void setNormalImage(Drawable drawable) {
        beforeImage = image;
        // Both ids become -1 because the drawable has no resource; with a null drawable and no
        // view background, touches are then ignored.
        beforeImageId = -1;
        image = drawable;
        imageId = -1;

        if (mainImage != null && image != null && getLayoutParams() != null) {
            Logger.log("width : " + getLayoutParams().width + " height : " + getLayoutParams().height);
        }
    }

    public void applyImage() {
        // A null image leaves mainImage showing whatever it has now.
        if (mainImage != null && image != null) {
            mainImage.setImageDrawable(image);
        }
    }

    public void refreshImage() { applyImage(); }
    public void refresh() { applyImage(); }

    public void setBeforeImageResourceID(int imageId) {
        // Sets what the next hide shows at its start when no tap is pending.
        beforeImageId = imageId;
        if (imageId > 0) beforeImage = ContextCompat.getDrawable(getContext(), imageId);
        else beforeImage = null;
    }

    public Drawable getBeforeImageResource() {
        return beforeImage;
    }

    public int getBeforeImageResourceID() {
        return beforeImageId;
    }

    public void setClickedImage(int imageId) {
        // Shown during a NORMAL tap and at the start of the confirm animation.
        clickedImageId = imageId;
        if (imageId > 0) clickedImage = ContextCompat.getDrawable(getContext(), imageId);
        else clickedImage = null;
    }

    public void setClickedImageWithBackground(int imageId, int backGroundId) {
        BitmapDrawable bitmapDrawable = null;
        clickedImageId = imageId;
        // A non-positive imageId clears clickedImage. backGroundId is not checked, so it has to
        // name a drawable whenever imageId is positive.
        if (imageId > 0) {
            bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(getContext(), imageId);
            bitmapDrawable.setGravity(Gravity.CENTER);
        } else clickedImage = null;

        if (bitmapDrawable != null) {
            clickedImage = new LayerDrawable(new Drawable[]{ContextCompat.getDrawable(getContext(), backGroundId), bitmapDrawable});
        }
    }

    public void setImageSize(int width, int height) {
        if (mainImage != null) {
            // Relies on mainImage having layout params, which the inflated layout provides, as
            // initView also assumes.
            ViewGroup.LayoutParams lp = mainImage.getLayoutParams();
            lp.width = width;
            lp.height = height;
            mainImage.setLayoutParams(lp);
        }
    }

    @Deprecated
    public void setCircleMargin(int margin) {
        if (mainImage != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainImage.getLayoutParams();
            lp.topMargin = margin;
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            lp.bottomMargin = margin;

            mainImage.setLayoutParams(lp);
        }
    }

    public void setShowDefaultAnimation(boolean isShow) {
        // Only true rebuilds the press, shrink and spring sets; false leaves the current ones in
        // place.
        if (isShow) {
            initAnimators();
        }
    }

    public void recreateAnimators() {
        initAnimators();
    }

    public void setCircleWrapperPadding(int padding) {
        if (shineWrapper != null) shineWrapper.setPadding(padding, padding, padding, padding);
    }

    public void setWrapperPadding(int left, int top, int right, int bottom) {
        if (shineWrapper != null) shineWrapper.setPadding(left, top, right, bottom);
    }

    public void setCircleImagePadding(int left, int top, int right, int bottom) {
        if (shineWrapper != null && mainImage != null) {
            // Up to 10 px goes to the image and the rest to the wrapper. If any side is 10 or
            // less, the smallest side is used instead so that no wrapper padding goes negative.
            // Example: (20, 30, 20, 40) gives the image 10 and the wrapper (10, 20, 10, 30); (5,
            // 20, 20, 20) gives the image 5 and the wrapper (0, 15, 15, 15).
            int min = 10;

            if (left <= min || top <= min || right <= min || bottom <= min) {
                min = Math.min(left, top);
                min = Math.min(min, right);
                min = Math.min(min, bottom);
            }

            mainImage.setPadding(min, min, min, min);
            shineWrapper.setPadding(left - min, top-min, right-min, bottom-min);
        }
    }

    public void setCirclePadding(int padding) {
        if (mainImage != null) mainImage.setPadding(padding, padding, padding, padding);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A fully transparent button, or one with id -1, no real image and no view background,
        // returns false so touches reach the views beneath it.
        if (getAlpha() == 0 || (getImageId() == -1 && (getImage() == null || getImage() == transparentDrawable) && getBackground() == null)) {
            return false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Cancelling also delivers the shrink's end callback. Because ACTION_UP leaves the
                // view pressed, a NORMAL tap whose shrink is still running gets its click here,
                // before the new press starts.
                if (cancelAnimator != null) {
                    cancelAnimator.cancel();
                }

                // SPRING skips the press grow because its spring animation enlarges the button on
                // release.
                if (pressDownAnimator != null && mode != AnimationMode.NO_ANIMATION && mode != AnimationMode.SPRING) {
                    pressDownAnimator.start();
                }

                setPressed(true);
                break;
            case MotionEvent.ACTION_MOVE: {
                //fix touch area
                float x = event.getX();
                float y = event.getY();
                // Bounds are strict, so a finger exactly on an edge counts as outside; it
                // unpresses the button, and release then gives no click.
                boolean isInsideView = (x > 0 && x < getWidth() && y > 0 && y < getHeight());
                if (isPressed() != isInsideView) {
                    setPressed(isInsideView);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture only shrinks back; it falls through unpressed, so no click.
                setPressed(false);
            case MotionEvent.ACTION_UP: {
                if (isPressed()) {
                    if (mode != AnimationMode.NO_ANIMATION) {
                        // Marks the tap so the listeners know the running animation came from a
                        // touch.
                        clickPending = true;

                        switch (mode) {
                            case HIDE:
                            case HIDENSHOW:
                                if (hideAnimation != null && !hideAnimation.isRunning()) {
                                    hideAnimation.start();
                                }
                                // HIDE, SHOW, CONFIRM and SPRING click right away on release,
                                // without waiting for their animation.
                                performClick();
                                break;
                            case SHOW:
                                if (showAnimation != null && !showAnimation.isRunning()) {
                                    showAnimation.start();
                                }
                                performClick();
                                break;
                            case CONFIRM:
                                // A confirmed button shrinks back, and confirmed is cleared when
                                // the shrink ends; otherwise the confirm animation plays.
                                if (confirmed) {
                                    if (cancelAnimator != null) {
                                        cancelAnimator.start();
                                    }
                                } else if (confirmAnimator != null && !confirmAnimator.isRunning()) {
                                    confirmAnimator.start();
                                }
                                performClick();
                                break;
                            case SPRING:
                                if (springAnimator != null && !springAnimator.isRunning()) {
                                    springAnimator.start();
                                }
                                performClick();
                                break;
                            default:
                                // NORMAL path: show the clicked image, stop the grow, then shrink.
                                // The click itself comes from cancelAnimator's end callback.
                                if (clickedImage != null) {
                                    mainImage.setImageDrawable(clickedImage);
                                }

                                if (pressDownAnimator != null && pressDownAnimator.isStarted()) {
                                    pressDownAnimator.cancel();
                                }

                                if (cancelAnimator != null) {
                                    cancelAnimator.start();
                                }
                        }
                    } else {
                        // NO_ANIMATION clicks at once with no change of scale.
                        performClick();
                    }
                } else {
                    // Released outside or cancelled: the button only shrinks back, with no click
                    // because the view is unpressed.
                    if (cancelAnimator != null) {
                        cancelAnimator.start();
                    }
                }
            }
            break;
            default:
                break;
        }

        // Touches that get past the guard are always consumed, including moves and unlisted
        // actions.
        return true;
    }

    public void restoreImage() {
        if (mainImage != null) {
            if (image != null) mainImage.setImageDrawable(image);
            else mainImage.setImageDrawable(defaultDrawable);
        }
    }

    public void updatePivot() {
        if (mainImage != null) {
            // Example: left padding 10 and btnSize 101 put the pivot x at 10 + 50 = 60 on the
            // inner image. centerPivot, by contrast, sets this view's own pivot.
            float centerX = mainImage.getPaddingLeft() + btnSize / 2;
            float centerY = mainImage.getPaddingTop() + btnSize / 2;

            mainImage.setPivotX(centerX);
            mainImage.setPivotY(centerY);
        }
    }


    public Drawable getImage() {
        return image;
    }

    public int getImageId() {
        return imageId;
    }

    public Drawable getDrawable() {
        return defaultDrawable;
    }

    public AnimatorSet getCancelAnimator() {
        return cancelAnimator;
    }

    public AnimationMode getMode() {
        return mode;
    }

    public AnimationMode getPlayMode() {
        return playMode;
    }

    /**
     * Read when animators are built and at the first layout, so setMode or recreateAnimators must
     * run afterwards; hide and show keep the scale they were built with.
     */
    public void setDefaultScale(float scale) {
        defaultScale = scale;
    }

    public float getDefaultScale() {
        return defaultScale;
    }

    /**
     * Decides what a tap does on release: NORMAL shrinks and then clicks, HIDE and HIDENSHOW start
     * the hide, SHOW starts the show, CONFIRM toggles a confirmed state, SPRING springs, and
     * NO_ANIMATION only clicks. Whether a show follows a hide also depends on playMode.
     */
    public enum AnimationMode {
        NORMAL, HIDE, SHOW, HIDENSHOW, CONFIRM, SPRING, NO_ANIMATION
    }

    /**
     * CAMERA raises the press delta to 0.25; ETC keeps 0.15.
     */
    public enum ButtonStyle {
        CAMERA, ETC
    }
}
