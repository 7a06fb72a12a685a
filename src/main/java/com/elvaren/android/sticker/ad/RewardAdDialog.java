/*
 * Shows a sticker preview in a transparent dialog and runs a timed progress animation for it. When
 * the progress ends it reveals a native ad, and a close button that stays locked for a short
 * delay. The caller chains configure and the listener setters before showing. onCreate then sizes
 * the ad layout and requests an ad, and onViewCreated loads the preview and starts the
 * ProgressAnimator 2.5 seconds later through showProgressRunnable. When the animator finishes or
 * is cancelled, onDownloadFinished shows the loaded ad or sets waitingForAd so the ad listener
 * shows it on arrival. The ad callbacks, animation callbacks and uiHandler all share closeLocked,
 * nativeAd and waitingForAd.
 */
package com.elvaren.android.sticker.ad;

import android.animation.Animator;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.elvaren.android.ad.AdManager;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.elvaren.android.server.ServerConfig;
import com.elvaren.android.server.ui.ProgressAnimator;
import com.elvaren.android.sticker.R;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.android.sticker.style.TextStyler;
import com.elvaren.base.animation.effect.Effect;
import com.elvaren.base.animation.effect.EffectAnimator;
import com.elvaren.base.fragment.LayoutSizes;
import com.elvaren.base.helper.Fonts;
import com.elvaren.base.helper.ViewRecycler;
import com.elvaren.base.helper.WeakHandler;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.tint.AnalyticsLogger;
import com.elvaren.base.ui.DynamicImageView;

/**
 * configure must be called before the fragment is shown, because onCreate already reads
 * stickerItem and context to request the ad. configure, setDismissListener and setCompleteListener
 * return this, so all three can be chained.
 */
public class RewardAdDialog extends DialogFragment {

    private LinearLayout mainLayout;
    private RelativeLayout backgroundLayout;
    private DynamicImageView contentImage;
    private RelativeLayout progressLayout;
    private FrameLayout adContainer;
    private TextView stateText;
    private NumberProgressBar progressBar;
    private ImageButton closeButton;

    private Context context;
    private StickerItem stickerItem;
    private ProgressAnimator downloadTask;
    private DismissListener dismissListener;

    /**
     * Starts locked, so neither the close button nor the back key dismisses the dialog. It is
     * cleared by message 1 on uiHandler, or directly when the progress animation is cancelled.
     */
    private boolean closeLocked = true;
    private CompleteListener completeListener = null;
    /**
     * Holds the first ad delivered by either load listener; both listeners ignore later ads once
     * this is set, and onDestroy destroys it.
     */
    private NativeAd nativeAd;
    /**
     * Set by onDownloadFinished when the progress ends before any ad has loaded, so the load
     * callback displays the ad at once instead of only storing it.
     */
    private boolean waitingForAd = false;

    /**
     * Parsed from the sticker's text color in configure; it stays 0, a fully transparent color, if
     * configure is never called.
     */
    private int accentColor = 0;
    /**
     * Pixel sizes for the ad unit, derived from the real screen width in initSizes and applied in
     * showContentAd and showInstallAppAd.
     */
    private int screenWidth, contentHeight, buttonWidth, buttonHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ThemeTransparentStore);
        initSizes();
    }

    /**
     * Stores the sticker and the context used for the ad request, fonts and inflation.
     * Color.parseColor throws IllegalArgumentException if textColor is not a parsable color
     * string, so a bad value fails here before anything is shown.
     */
    public RewardAdDialog configure(@NonNull StickerItem stickerItem, @NonNull Context context) {
        this.stickerItem = stickerItem;
        this.accentColor = Color.parseColor(stickerItem.textColor);
        this.context = context;
        return this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // With no dialog, showsDialog is turned off before super runs, so DialogFragment does not
        // try to place the view into a dialog that does not exist.
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_sticker_ad_reward, container);
        // requestFeature has to come before the window's content view is set, which DialogFragment
        // does after onCreateView returns. The transparent background lets the layout's own
        // background show through.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        bindViews(view);
        return view;
    }

    /**
     * Starts the ad load, then derives the layout sizes from LayoutSizes.realSize; with no real
     * size known, the dialog is dismissed and the sizes stay 0.
     */
    private void initSizes() {
        loadNativeAd();

        if (LayoutSizes.realSize == null) {
            dismissAllowingStateLoss();
        } else {
            // For a real width of 1080: contentHeight is (int)(1080 * 0.188) = 203, buttonWidth is
            // (int)(1080 * 0.9275) = 1001, and buttonHeight is (int)(1001 * 0.17) = 170.
            screenWidth = (int) (LayoutSizes.realSize.x);
            contentHeight = (int) (LayoutSizes.realSize.x * 0.188);
            buttonWidth = (int) (LayoutSizes.realSize.x * 0.9275f);
            buttonHeight = (int) (buttonWidth * 0.17);
        }
    }

    private void loadNativeAd() {
        // No ad is requested while stickerItem is null or for a disabled sticker. For a disabled
        // sticker, onDownloadFinished later takes its no-ad path and unlocks closing at once.
        if (stickerItem != null && stickerItem.enabled) {

            // Without a context the ad cannot be loaded or inflated, so the dialog is dismissed
            // instead.
            if (context == null) {
                dismissAllowingStateLoss();
            } else {
                // AdManager delivers the result to one of two listeners depending on the kind of
                // native ad returned; both listeners follow the same steps.
                AdManager.getInstance().loadAdmobAd(context, "ca-app-pub-0/0", new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                        // Only the first ad is kept. The analytics call is wrapped so a logging
                        // failure cannot stop the ad from being stored.
                        if (nativeAd == null) {
                            try {
                                AnalyticsLogger.getInstance(context).logEventWithParams("Sticker_Ad_Loaded", "Sticker", "Ad_Loaded", "NativeAppInstallAd");

                            } catch (Exception e) {
                                Logger.e("FirebaseSendAnalytics error");
                            }

                            nativeAd = ad;
                            // If the progress has already ended, waitingForAd is set, so the ad is
                            // shown right away and closing unlocks one second later.
                            if (waitingForAd) {
                                showInstallAppAd((NativeAppInstallAd) nativeAd);
                                showCloseButton();
                                uiHandler.sendEmptyMessageDelayed(1, 1000);
                            }
                        }
                    }
                }, new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd ad) {
                        // Same steps as the app-install listener above, for a content ad.
                        if (nativeAd == null) {
                            try {
                                AnalyticsLogger.getInstance(context).logEventWithParams("Sticker_Ad_Loaded", "Sticker", "Ad_Loaded", "NativeContentAd");

                            } catch (Exception e) {
                                Logger.e("FirebaseSendAnalytics error");
                            }

                            nativeAd = ad;
                            if (waitingForAd) {
                                showContentAd((NativeContentAd) nativeAd);
                                showCloseButton();
                                uiHandler.sendEmptyMessageDelayed(1, 1000);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Looks up the views following the nesting of the layout, then tints the progress views with
     * the accent color and wires the close button. Taps on the close button are ignored until
     * closeLocked is false.
     */
    private void bindViews(View v) {
        if (v != null) {
            backgroundLayout = (RelativeLayout) v.findViewById(R.id.layout_background);
            {
                mainLayout = (LinearLayout) backgroundLayout.findViewById(R.id.layout_main);
                {
                    contentImage = (DynamicImageView) mainLayout.findViewById(R.id.iv_sticker_content);

                    progressLayout = (RelativeLayout) mainLayout.findViewById(R.id.layout_progress);
                    {
                        progressBar = (NumberProgressBar) progressLayout.findViewById(R.id.progress_bar);
                        stateText = (TextView) progressLayout.findViewById(R.id.tv_sticker_state);
                    }
                }
                adContainer = (FrameLayout) backgroundLayout.findViewById(R.id.ad_container_end);
                closeButton = (ImageButton) backgroundLayout.findViewById(R.id.btn_ad_close);
            }

            stateText.setTextColor(accentColor);
            progressBar.setProgressTextColor(accentColor);
            // An alpha of 51 out of 255 draws the unreached part of the bar in the accent color at
            // about 20 percent opacity.
            progressBar.setUnreachedBarColor(ColorUtils.setAlphaComponent(accentColor, 51));
            progressBar.setReachedBarColor(accentColor);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (closeLocked != true) {
                        dismissAllowingStateLoss();
                    }
                }
            });

            // Runs from onCreateView, before the view is attached, so the edited layout params
            // take effect on the first layout pass.
            applyResponsiveLayout();
        }
    }

    /**
     * Applies the default font to the state text whenever a TextStyler exists. Only when the
     * styler reports that resizing is needed does it also shrink margins and paddings and fix the
     * progress area at 60 dp. Returns early and leaves the inflated layout as is when there is no
     * context or no TextStyler.
     */
    private void applyResponsiveLayout() {

        if (context == null) {
            return;
        }

        TextStyler textStyler = TextStyler.getInstance(context);
        if (textStyler == null) {
            return;
        }
        Logger.e("alex need resize : " + textStyler.needsResize());
        if (stateText != null) {
            textStyler.applyFont(Fonts.defaultTypeface, R.dimen.di_12, new TextView[]{stateText});
        }

        if (textStyler.needsResize()) {

            // One margin value, from di_5, is shared by the main layout, the ad container and the
            // bottom padding of both.
            int margin = (int) textStyler.getDimension(R.dimen.di_5);
            if (mainLayout != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
                layoutParams.setMargins(margin, margin, margin, margin);
                mainLayout.setPadding(0, 0, 0, margin);
            }

            if (progressLayout != null) {
                int height = textStyler.dpToPx(60);
                int padding = (int) textStyler.getDimension(R.dimen.di_10);
                // This cast matches progressLayout's LinearLayout parent; mainLayout, adContainer
                // and closeButton are cast to RelativeLayout params for their parents.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) progressLayout.getLayoutParams();
                layoutParams.height = height;
                progressLayout.setPadding(padding, 0, padding, 0);
            }

            if (adContainer != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adContainer.getLayoutParams();
                layoutParams.setMargins(margin, margin, margin, margin);
                adContainer.setPadding(0, 0, 0, margin);
            }

            if (closeButton != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();

                int closeMargin = textStyler.dpToPx(8);
                layoutParams.setMargins(closeMargin, closeMargin, closeMargin, closeMargin);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() == null) {
            dismissAllowingStateLoss();
        } else {

            contentImage.setVisibility(View.VISIBLE);

            adContainer.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);

            progressLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            stateText.setVisibility(View.VISIBLE);

            // A null sticker leaves nothing to preview, so the dialog closes and no animator is
            // built.
            if (stickerItem == null) {
                dismissAllowingStateLoss();
            } else {
                String url;

                // Android 4.2 (API 17) and later load the WebP preview; older versions load a JPEG
                // from the repository's server URL. For a stickerId of 42, the appended name is
                // 42-ref.webp or 42-ref.jpg.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    url = ServerConfig.url("http://cdn.example/stickers/webps/");
                    url += stickerItem.stickerId + "-ref.webp";
                } else {
                    url = StickerRepository.serverUrl;
                    url += stickerItem.stickerId + "-ref.jpg";
                }

                // skipMemoryCache keeps this preview out of Glide's memory cache, and the image
                // fades in with R.anim.fade_in when it arrives.
                Glide.with(getActivity())
                        .load(url)
                        .skipMemoryCache(true)
                        .animate(R.anim.fade_in)
                        .into(contentImage);

                stateText.setText(getActivity().getResources().getString(R.string.stickerstore_down_loading));
                EffectAnimator.with(Effect.Flash).playOn(stateText);

                // Removing before posting leaves at most one pending start of the progress
                // sequence.
                if (uiHandler != null) {
                    uiHandler.removeCallbacks(showProgressRunnable);
                    uiHandler.postDelayed(showProgressRunnable, 2500);
                }

                // The animator is only configured here; startDownload runs it after
                // showProgressRunnable has swapped the text for the bar.
                downloadTask = new ProgressAnimator(context, progressBar);
                downloadTask.nextType();
                downloadTask.setListener(new ProgressAnimator.ProgressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onCurrentProgress(int progress) {

                    }

                    // A cancelled run unlocks closing immediately, while onFinish leaves unlocking
                    // to the message that onDownloadFinished sends. Both show the done text one
                    // second later.
                    @Override
                    public void onCancel() {
                        onDownloadFinished();
                        closeLocked = false;
                        if (uiHandler != null) {
                            uiHandler.removeCallbacks(showDoneRunnable);
                            uiHandler.postDelayed(showDoneRunnable, 1000);
                        }
                    }

                    @Override
                    public void onFinish() {
                        onDownloadFinished();
                        if (uiHandler != null) {
                            uiHandler.removeCallbacks(showDoneRunnable);
                            uiHandler.postDelayed(showDoneRunnable, 1000);
                        }
                    }
                });
                // The run length is picked at random between the two bounds, 3000 and 6000.
                downloadTask.setRandomDuration(3000, 6000);
            }
        }
    }

    /**
     * Does nothing if onViewCreated never built the animator, as when the sticker was null.
     */
    private void startDownload() {
        if (downloadTask != null) {
            downloadTask.start();
        }
    }

    /**
     * Decides when closing unlocks and what fills the ad area once the progress ends, then tells
     * the complete listener in every case. A disabled sticker unlocks at once. With no ad yet, it
     * sets waitingForAd and unlocks after two seconds. With a loaded ad, it shows the ad and
     * unlocks after one second.
     */
    private void onDownloadFinished() {
        // stickerItem is non-null here, because the animator that calls this method is only
        // created when the sticker is set.
        if (stickerItem.enabled == false) {
            showCloseButton();
            uiHandler.sendEmptyMessage(1);
        } else {
            if (nativeAd == null) {
                // The ad is shown as soon as it arrives
                waitingForAd = true;
                showCloseButton();
                uiHandler.sendEmptyMessageDelayed(1, 2000);
            } else {
                // Only the two ad kinds requested in loadNativeAd are matched. For any other type
                // nothing is shown, but closing still unlocks below.
                if (nativeAd instanceof NativeAppInstallAd) {
                    showInstallAppAd((NativeAppInstallAd) nativeAd);
                } else if (nativeAd instanceof NativeContentAd) {
                    showContentAd((NativeContentAd) nativeAd);
                }
                showCloseButton();
                uiHandler.sendEmptyMessageDelayed(1, 1000);
            }


        }

        // Runs after the ad handling, so any ad is already in the container when the listener is
        // called.
        if(completeListener != null) {
            completeListener.onStickerComplete(stickerItem);
        }
    }

    /**
     * Called on every path that ends the progress, and again when a late ad arrives, so the
     * fade-in can play twice. Making the button visible does not unlock it.
     */
    private void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
        EffectAnimator.with(Effect.FadeInUp).duration(200).playOn(closeButton);
    }

    /**
     * Posted 2.5 seconds after the view is created. It fades the state text out and hides it, then
     * fades the progress bar in. The animator starts only when that fade ends, so the bar is fully
     * shown before it moves.
     */
    private Runnable showProgressRunnable = new Runnable() {
        @Override
        public void run() {
            EffectAnimator.with(Effect.FadeOutDown)
                    .duration(200)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            stateText.setVisibility(View.GONE);

                            EffectAnimator.with(Effect.FadeIn)
                                    .duration(200)
                                    .withListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            // Made visible at the start of its fade, since
                                            // onViewCreated left the bar GONE.
                                            progressBar.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {

                                            startDownload();
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }
                                    })
                                    .playOn(progressBar);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }
                    })
                    .playOn(stateText);
        }
    };

    /**
     * Posted one second after the progress ends: fades the bar out, hides it, and fades the state
     * text back in with the done message.
     */
    private Runnable showDoneRunnable = new Runnable() {
        @Override
        public void run() {
            EffectAnimator.with(Effect.FadeOutDown)
                    .duration(200)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            progressBar.setVisibility(View.GONE);

                            EffectAnimator.with(Effect.FadeIn)
                                    .duration(200)
                                    .withListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            // The fragment may have been detached during the
                                            // fades, and getActivity is needed for the string
                                            // resource, so the dialog is dismissed instead.
                                            if (getActivity() == null) {
                                                dismissAllowingStateLoss();
                                            } else {
                                                stateText.setText(getActivity().getResources().getString(R.string.stickerstore_down_done));
                                                stateText.setVisibility(View.VISIBLE);
                                            }
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }
                                    })
                                    .playOn(stateText);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }
                    })
                    .playOn(progressBar);
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The custom Dialog makes the back key follow closeLocked, just like the close button;
        // back presses are swallowed while it is locked.
        return new Dialog(getActivity(), getTheme()) {

            @Override
            public void onBackPressed() {
                if (closeLocked != true) {
                    // super.dismiss closes the dialog, and DialogFragment's dismiss listener then
                    // routes to onDismiss below.
                    super.dismiss();
                }
            }

        };
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Notifies the caller before the framework cleanup in super, whichever path closed the
        // dialog.
        if (dismissListener != null) {
            dismissListener.onStickerDismissed(stickerItem);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Clearing the view in Glide cancels any pending preview load into it before the view is
        // torn down.
        if (contentImage != null) {
            Glide.clear(contentImage);
        }
        ViewRecycler.recycleView(backgroundLayout);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Each known ad kind is destroyed through its own type, then the field is cleared.
        if (nativeAd != null) {

            if (nativeAd instanceof NativeAppInstallAd) {
                ((NativeAppInstallAd) nativeAd).destroy();
            } else if (nativeAd instanceof NativeContentAd) {
                ((NativeContentAd) nativeAd).destroy();
            }

            nativeAd = null;
        }
        super.onDestroy();
    }

    /**
     * Builds a content-ad unit from its layout, then sizes and fills it. It registers the views
     * with NativeContentAdView, swaps the unit into adContainer and fades it in. The ad must carry
     * at least one image, because the first one is read directly.
     */
    private void showContentAd(NativeContentAd nativeContentAd) {
        try {
            AnalyticsLogger.getInstance(getActivity()).logEventWithParams("Sticker_Ad_Imp", "Sticker", "Ad_Imp", "NativeContentAd");

        } catch (Exception e) {
            Logger.e("FirebaseSendAnalytics error");
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        RelativeLayout unifiedLayout = (RelativeLayout) layoutInflater.inflate(R.layout.sticker_ad_unit_content, adContainer, false);

        TextView titleView = (TextView) unifiedLayout.findViewById(R.id.tv_title);
        TextView bodyView = (TextView) unifiedLayout.findViewById(R.id.tv_content);
        ImageView mediaView = (ImageView) unifiedLayout.findViewById(R.id.iv_media);
        Button ctaButton = (Button) unifiedLayout.findViewById(R.id.btn_call_to_action);

        RelativeLayout contentLayout = (RelativeLayout) unifiedLayout.findViewById(R.id.layout_content);

        titleView.setTypeface(Fonts.defaultTypeface);
        bodyView.setTypeface(Fonts.defaultTypeface);

        Drawable drawable = nativeContentAd.getImages().get(0).getDrawable();
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        double scale;
        int mediaViewWidth;
        int mediaViewHeight;


        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // The media width follows mainLayout once it has been laid out; before that its width is 0
        // and the screen width is used.
        if (mainLayout.getWidth() > 0) {
            mediaViewWidth = mainLayout.getWidth();
        } else {
            mediaViewWidth = displayMetrics.widthPixels;
        }
        // Height keeps the image's aspect ratio but is capped at a third of the screen height. A
        // 1200 by 628 image at width 1000 gives a scale of about 0.833 and a height of 523. A 600
        // by 600 image would give 1000, capped to 640 on a 1920-pixel screen.
        scale = ((double) mediaViewWidth / (double) w);

        mediaViewHeight = (int) (h * scale);
        mediaViewHeight = Math.min( mediaViewHeight, displayMetrics.heightPixels / 3 );
        mediaView.setLayoutParams( new RelativeLayout.LayoutParams( mediaViewWidth, mediaViewHeight ) );

        // The content block and the call-to-action button take the fixed sizes computed in
        // initSizes.
        contentLayout.getLayoutParams().width = screenWidth;
        contentLayout.getLayoutParams().height = contentHeight;
        ctaButton.getLayoutParams().width = buttonWidth;
        ctaButton.getLayoutParams().height = buttonHeight;

        mediaView.setImageDrawable(drawable);

        ctaButton.setText(nativeContentAd.getCallToAction());
        ctaButton.setTextColor(Color.WHITE);
        // SRC_ATOP tints the button's background drawable with the accent color while keeping its
        // shape.
        ctaButton.getBackground().setColorFilter(this.accentColor, PorterDuff.Mode.SRC_ATOP);

        titleView.setText(nativeContentAd.getHeadline());

        // A body shorter than three characters, such as "ab", hides the body view. A null body
        // leaves the view visible, and setText shows it empty.
        if (nativeContentAd.getBody() != null && nativeContentAd.getBody().length() < 3) {
            bodyView.setVisibility(View.GONE);
        }

        bodyView.setText(nativeContentAd.getBody());


        // Registering each view and then the ad object lets the ads SDK attach its impression and
        // click handling to these views.
        NativeContentAdView adView = (NativeContentAdView) unifiedLayout.findViewById(R.id.ad_unit);
        adView.setHeadlineView(titleView);
        adView.setImageView(mediaView);
        adView.setBodyView(bodyView);
        adView.setCallToActionView(ctaButton);

        adView.setNativeAd(nativeContentAd);

        if (context != null) {
            ctaButton.setTypeface(Fonts.defaultTypeface);
            TextStyler.getInstance(context).applyFont(Fonts.defaultTypeface, R.dimen.di_11, new Button[]{ctaButton});
        }

        // Only ACTION_UP logs a click event. Masking strips the pointer index so multi-touch
        // actions match their cases, and returning false lets the touch reach the button's own
        // click handling.
        ctaButton.setOnTouchListener(new View.OnTouchListener() {
            boolean touched = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        try {
                            AnalyticsLogger.getInstance(getActivity()).logEventWithParams("Sticker_Ad_Click", "Sticker", "Ad_Click", "NativeContentAd");

                        } catch (Exception e) {
                            Logger.e("sendFirebaseAnalytics error");
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                }
                return false;
            }
        });

        // Any earlier ad unit is removed first, so only one is shown. bringToFront draws the
        // container above the main layout in the shared RelativeLayout.
        adContainer.removeAllViews();
        adContainer.addView(unifiedLayout);
        adContainer.bringToFront();
        adContainer.setVisibility(View.VISIBLE);

        EffectAnimator.with(Effect.FadeInUp)
                .duration(200)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (uiHandler != null) {
                            uiHandler.sendEmptyMessageDelayed(2, 2000);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                })
                .playOn(adContainer);

    }

    /**
     * Same steps as showContentAd, using the app-install layout and NativeAppInstallAdView. It
     * likewise needs at least one image in the ad.
     */
    private void showInstallAppAd(NativeAppInstallAd nativeAppInstallAd) {
        try {
            AnalyticsLogger.getInstance(getActivity()).logEventWithParams("Sticker_Ad_Imp", "Sticker", "Ad_Imp", "NativeAppInstallAd");

        } catch (Exception e) {
            Logger.e("FirebaseSendAnalytics error");
        }
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        RelativeLayout unifiedLayout = (RelativeLayout) layoutInflater.inflate(R.layout.sticker_ad_unit, adContainer, false);

        TextView titleView = (TextView) unifiedLayout.findViewById(R.id.tv_title);
        TextView bodyView = (TextView) unifiedLayout.findViewById(R.id.tv_content);
        ImageView mediaView = (ImageView) unifiedLayout.findViewById(R.id.iv_media);
        Button ctaButton = (Button) unifiedLayout.findViewById(R.id.btn_call_to_action);

        RelativeLayout contentLayout = (RelativeLayout) unifiedLayout.findViewById(R.id.layout_content);

        titleView.setTypeface(Fonts.defaultTypeface);
        bodyView.setTypeface(Fonts.defaultTypeface);

        Drawable drawable = nativeAppInstallAd.getImages().get(0).getDrawable();
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        double scale;
        int mediaViewWidth;
        int mediaViewHeight;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        if (mainLayout.getWidth() > 0) {
            mediaViewWidth = mainLayout.getWidth();
        } else {
            mediaViewWidth = displayMetrics.widthPixels;
        }
        // Same aspect-ratio sizing and one-third screen-height cap as in showContentAd.
        scale = ((double) mediaViewWidth / (double) w);
        mediaViewHeight = (int) (h * scale);
        mediaViewHeight = Math.min( mediaViewHeight, displayMetrics.heightPixels / 3 );
        mediaView.setLayoutParams(new RelativeLayout.LayoutParams(mediaViewWidth, mediaViewHeight));

        contentLayout.getLayoutParams().width = screenWidth;
        contentLayout.getLayoutParams().height = contentHeight;
        ctaButton.getLayoutParams().width = buttonWidth;
        ctaButton.getLayoutParams().height = buttonHeight;

        mediaView.setImageDrawable(drawable);

        ctaButton.setText(nativeAppInstallAd.getCallToAction());
        ctaButton.setTextColor(Color.WHITE);
        ctaButton.getBackground().setColorFilter(this.accentColor, PorterDuff.Mode.SRC_ATOP);

        titleView.setText(nativeAppInstallAd.getHeadline());

        // The same three-character rule as in showContentAd decides whether the body shows.
        if (nativeAppInstallAd.getBody() != null && nativeAppInstallAd.getBody().length() < 3) {
            bodyView.setVisibility(View.GONE);
        }

        bodyView.setText(nativeAppInstallAd.getBody());

        // Assign native ad object to the native view.
        NativeAppInstallAdView adView = (NativeAppInstallAdView) unifiedLayout.findViewById(R.id.ad_unit);
        adView.setHeadlineView(titleView);
        adView.setImageView(mediaView);
        adView.setBodyView(bodyView);
        adView.setCallToActionView(ctaButton);

        adView.setNativeAd(nativeAppInstallAd);

        if (context != null) {
            ctaButton.setTypeface(Fonts.defaultTypeface);
            TextStyler.getInstance(context).applyFont(Fonts.defaultTypeface, R.dimen.di_11, new Button[]{ctaButton});
        }

        // Logs a click on ACTION_UP and returns false so the normal click handling still runs.
        ctaButton.setOnTouchListener(new View.OnTouchListener() {
            boolean touched = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        try {
                            AnalyticsLogger.getInstance(getActivity()).logEventWithParams("Sticker_Ad_Click", "Sticker", "Ad_Click", "NativeAppInstallAd");

                        } catch (Exception e) {
                            Logger.e("sendFirebaseAnalytics error");
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                }
                return false;
            }
        });

        adContainer.removeAllViews();
        adContainer.addView(unifiedLayout);
        adContainer.bringToFront();
        adContainer.setVisibility(View.VISIBLE);

        EffectAnimator.with(Effect.FadeInUp)
                .duration(200)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        if (uiHandler != null) {

                            uiHandler.sendEmptyMessageDelayed(2, 2000);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                })
                .playOn(adContainer);
    }

    // Message 1 unlocks the close button and back key
    private WeakHandler uiHandler = new WeakHandler() {
        // Only what == 1 changes state; any other message value is received and ignored.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                closeLocked = false;
            }
        }
    };


    /**
     * Called from onDismiss with the configured sticker, whether the close button, the back key or
     * a forced dismiss closed the dialog.
     */
    public interface DismissListener {
        void onStickerDismissed(StickerItem stickerItem);
    }

    /**
     * Called from onDownloadFinished once the progress run finishes or is cancelled, after the ad
     * area has been handled.
     */
    public interface CompleteListener {
        void onStickerComplete(StickerItem stickerItem);
    }

    /**
     * Optional; when unset, onDismiss skips the callback.
     */
    public RewardAdDialog setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    /**
     * Optional; when unset, onDownloadFinished skips the callback.
     */
    public RewardAdDialog setCompleteListener(CompleteListener completeListener) {
        this.completeListener = completeListener;
        return this;
    }
}
