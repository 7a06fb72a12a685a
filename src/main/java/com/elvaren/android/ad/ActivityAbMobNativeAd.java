/*
 * Shows a full-screen native ad over a randomly chosen particle animation, and lets the user close
 * it only after a delay. onCreate either takes a preloaded ad from AdManager or starts a load
 * through requestAd. The loader callbacks and the delayed messageShowAd message both end in
 * populateInstallAd or populateContentAd, which inflate a layout, size the media to the ad's first
 * image and bind the views to the ad. The handler enables closing after 3 or 4 seconds; clickClose
 * and the back key then run dismiss, which fades the root out and calls finish, where the emitters
 * are torn down.
 */
package com.elvaren.android.ad;

import android.animation.Animator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.google.ads.mediation.facebook.FacebookAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.elvaren.base.BaseActivity;
import com.elvaren.base.animation.effect.Effect;
import com.elvaren.base.animation.effect.EffectAnimator;
import com.elvaren.base.helper.WeakHandler;
import com.elvaren.base.helper.Fonts;
import com.elvaren.base.helper.log.Logger;
import com.plattysoft.leonids.ParticleSystem;

import java.util.Random;

public class ActivityAbMobNativeAd extends BaseActivity {

	private RelativeLayout rootLayout;
	private LinearLayout adContainer;
	/**
	 * The last inflated ad layout, replaced on every bind; onDestroy looks for its ad_unit view.
	 */
	private LinearLayout adView;

	/**
	 * The ad to show or already shown. It is set by onCreate from the preload or by either
	 * populate method, and it is cleared in onDestroy.
	 */
	private NativeAd nativeAd;

	private String adUnitId;
	/**
	 * Defaults to true when the extra is absent, which lets onCreate try the ad held by AdManager
	 * before requesting one.
	 */
	private boolean preLoad;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullScreen(true);
		setContentView(R.layout.activity_admob_native_ad);

		if (getIntent() == null) {
			Logger.e("get Intent is null");
			finish();
		}
		// adUnitId is only read by requestAd, where it is handed to AdLoader.Builder.
		adUnitId = getIntent().getStringExtra("adId");
		preLoad = getIntent().getBooleanExtra("adPreLoad", true);

		rootLayout = (RelativeLayout) findViewById(R.id.layout_root);

		adContainer = (LinearLayout) findViewById(R.id.native_ad_container);

		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.layout_ani);
		FrameLayout content = (FrameLayout) View.inflate(this, R.layout.layout_ani_1, null);
		frameLayout.addView(content, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		if (!preLoad) {
			Logger.e("mediak new ");
			try{
				requestAd();
			}catch (Exception e){

			}
		} else {
			// The preloaded ad is used only if no earlier opening has taken it. Marking it loaded
			// makes the next opening request a fresh ad instead of showing the same one again.
			if (AdManager.getInstance().getNativeAd() != null && !AdManager.getInstance().getNativeAdLoaded()) {
				nativeAd = AdManager.getInstance().getNativeAd();
				AdManager.getInstance().setNativeAdLoaded(true);
			} else {
				try{
				requestAd();
				}catch (Exception e){

				}
			}
		}



		// Emitters start 300 ms after creation on their own WeakHandler. Any exception there is
		// swallowed, so the screen still works without particles.
		new WeakHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try{
				startEmitters();}catch (Exception e){

				}
			}
		}, 300);

		// With a preloaded ad, it is bound at 1000 ms and closing is enabled at 3000 ms. Otherwise
		// the loader callback binds the ad whenever it arrives, and closing is enabled at 4000 ms.
		if (nativeAd != null) {
			handler.sendEmptyMessageDelayed(messageEnableClose, 3000);
			handler.sendEmptyMessageDelayed(messageShowAd, 1000);
		} else {
			handler.sendEmptyMessageDelayed(messageEnableClose, 4000);
		}
	}

	/**
	 * Requests one native ad in either the app-install or the content format; whichever format
	 * arrives goes to its populate method. Video starts muted, and the Facebook mediation extras
	 * ask for an expandable AdChoices icon.
	 */
	private void requestAd() {
		Bundle extras = new FacebookAdapter.FacebookExtrasBundleBuilder()
				.setNativeAdChoicesIconExpandable(true)
				.build();

		AdRequest adRequest = new AdRequest.Builder()
				.addNetworkExtrasBundle(FacebookAdapter.class, extras)
				.build();

		AdLoader.Builder builder = new AdLoader.Builder(this, adUnitId);
		builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
			@Override
			public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
				populateInstallAd(nativeAppInstallAd);
			}
		});
		builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
			@Override
			public void onContentAdLoaded(NativeContentAd nativeContentAd) {
				populateContentAd(nativeContentAd);
			}
		});

		NativeAdOptions myOption = new NativeAdOptions.Builder()
				.setVideoOptions(new VideoOptions.Builder()
						.setStartMuted(true)
						.build())
				.build();

		builder.withNativeAdOptions(myOption);

		// A failed load does nothing here, so the container stays empty and the user can still
		// close once the 4000 ms delay has passed.
		builder.withAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
			}
		}).build().loadAd(adRequest);

	}

	/**
	 * A video ad gets the video layout with a MediaView; any other ad gets the image layout, with
	 * the first image drawn in an ImageView. In both cases the view is sized from the first
	 * image's aspect ratio.
	 */
	private void populateInstallAd(NativeAppInstallAd ad) {
		nativeAd = ad;

		LayoutInflater inflater = LayoutInflater.from(this);

		MediaView mediaView = null;
		ImageView imageView = null;

		VideoController vc = ad.getVideoController();
		boolean isVideo = false;
		isVideo = vc.hasVideoContent();
		
		Logger.e("mediak install hasvidwo "+isVideo);
		
		// get(0) needs at least one image. Its intrinsic size sets the aspect ratio even when the
		// ad is a video.
		Drawable bg = ad.getImages().get(0).getDrawable();
		int bgWidth = bg.getIntrinsicWidth();
		int bgHeight = bg.getIntrinsicHeight();

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		if (isVideo) {
			adView = (LinearLayout) inflater.inflate(R.layout.admob_ad_unit_video, adContainer, false);
			mediaView = (MediaView) adView.findViewById(R.id.native_ad_media);
			
			// A view that was just inflated has not been laid out, so getWidth() is 0 here and the
			// screen width is used, less the dp_40 offset.
			int widthOverview = adView.getWidth() > 0 ? adView.getWidth() : displayMetrics.widthPixels;
			Logger.e("mediak install "+widthOverview);
			widthOverview -= getResources().getDimensionPixelOffset(R.dimen.dp_40);
			
			// Height is the width scaled by the image ratio, capped at a third of the screen.
			// Example: width 1080 - 120 = 960 and a 1200x628 image give 960/1200*628 = 502. On a
			// 1920 px tall screen the cap is 640, so 502 is used.
			mediaView.setLayoutParams(new RelativeLayout.LayoutParams(widthOverview, Math.min((int) ((double) widthOverview / (double) bgWidth * (double) bgHeight), displayMetrics.heightPixels / 3)));

		}else{
			adView = (LinearLayout) inflater.inflate(R.layout.admob_ad_unit, adContainer, false);
			imageView = (ImageView) adView.findViewById(R.id.native_ad_media);
			int widthOverview = adView.getWidth() > 0 ? adView.getWidth() : displayMetrics.widthPixels;
			Logger.e("mediak install2 "+widthOverview);
			widthOverview -= getResources().getDimensionPixelOffset(R.dimen.dp_40);
			imageView.setLayoutParams(new RelativeLayout.LayoutParams(widthOverview, Math.min((int) ((double) widthOverview / (double) bgWidth * (double) bgHeight), displayMetrics.heightPixels / 3)));

			imageView.setImageDrawable(bg);
		}

		TextView adPromo = (TextView) adView.findViewById(R.id.ad_title);
		TextView adTitle = (TextView) adView.findViewById(R.id.native_ad_title);
		TextView adBody = (TextView) adView.findViewById(R.id.native_ad_body);
		Button actionButton = (Button) adView.findViewById(R.id.native_ad_call_to_action);

		adPromo.setTypeface(Fonts.defaultTypeface);
		adTitle.setTypeface(Fonts.defaultTypeface);
		adBody.setTypeface(Fonts.defaultTypeface);
		actionButton.setTypeface(Fonts.defaultTypeface);

		actionButton.setText(ad.getCallToAction());
		adTitle.setText(ad.getHeadline());
		// A body shorter than 3 characters hides the body view. A null body leaves it visible, and
		// the text is set in every case.
		if (ad.getBody() != null && ad.getBody().length() < 3) {
			adBody.setVisibility(View.GONE);
		}
		adBody.setText(ad.getBody());

		NativeAppInstallAdView nativeAppInstallAdView;
		nativeAppInstallAdView = (NativeAppInstallAdView) adView.findViewById(R.id.ad_unit);
		nativeAppInstallAdView.setHeadlineView(adTitle);
		// Only one of mediaView and imageView is non-null, matching the branch taken above.
		if (mediaView != null) {
			nativeAppInstallAdView.setMediaView(mediaView);
		}
		if (imageView != null) {
			nativeAppInstallAdView.setImageView(imageView);
		}
		nativeAppInstallAdView.setBodyView(adBody);
		nativeAppInstallAdView.setCallToActionView(actionButton);
		// setNativeAd comes after every asset view is registered, so the ad view knows all of them
		// when the ad is attached.
		nativeAppInstallAdView.setNativeAd(ad);

		// Clearing first means a repeated bind leaves only the newest layout in the container.
		adContainer.removeAllViews();
		adContainer.addView(adView);

		// Fades the container in upwards over 500 ms; the listener callbacks do nothing.
		EffectAnimator.with(Effect.FadeInUp).duration(500).withListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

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
		}).playOn(adContainer);
	}

	/**
	 * Binds a content ad the same way as the image branch of populateInstallAd: one layout, with
	 * the first image sized to the available width and capped at a third of the screen height.
	 */
	private void populateContentAd(NativeContentAd ad) {
		nativeAd = ad;

		adView = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.admob_ad_unit_content, adContainer, false);

		TextView adPromo;
		TextView adTitle;
		TextView adBody;
		ImageView adMedia;

		Button actionButton;

		adPromo = (TextView) adView.findViewById(R.id.ad_title);
		adTitle = (TextView) adView.findViewById(R.id.native_ad_title);
		adBody = (TextView) adView.findViewById(R.id.native_ad_body);
		adMedia = (ImageView) adView.findViewById(R.id.native_ad_media);
		actionButton = (Button) adView.findViewById(R.id.native_ad_call_to_action);

		adPromo.setTypeface(Fonts.defaultTypeface);
		adTitle.setTypeface(Fonts.defaultTypeface);
		adBody.setTypeface(Fonts.defaultTypeface);
		actionButton.setTypeface(Fonts.defaultTypeface);

		Drawable bg = ad.getImages().get(0).getDrawable();
		int bgWidth = bg.getIntrinsicWidth();
		int bgHeight = bg.getIntrinsicHeight();

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int widthOverview = adView.getWidth() > 0 ? adView.getWidth() : displayMetrics.widthPixels;
		widthOverview -= getResources().getDimensionPixelOffset(R.dimen.dp_40);
		Logger.e("mediak content "+widthOverview);
		// Same height rule as in populateInstallAd, with the factors multiplied in the other
		// order.
		adMedia.setLayoutParams(new RelativeLayout.LayoutParams(widthOverview, Math.min((int) ((double) bgHeight * ((double) widthOverview / (double) bgWidth)), displayMetrics.heightPixels / 3)));

		adMedia.setImageDrawable(bg);

		actionButton.setText(ad.getCallToAction());
		adTitle.setText(ad.getHeadline());
		if (ad.getBody() != null && ad.getBody().length() < 3) {
			adBody.setVisibility(View.GONE);
		}
		// As for install ads, a short body is hidden but its text is still set.
		adBody.setText(ad.getBody());


		NativeContentAdView nativeContentAdView;
		nativeContentAdView = (NativeContentAdView) adView.findViewById(R.id.ad_unit);
		nativeContentAdView.setHeadlineView(adTitle);
		nativeContentAdView.setImageView(adMedia);
		nativeContentAdView.setBodyView(adBody);
		nativeContentAdView.setCallToActionView(actionButton);
		nativeContentAdView.setNativeAd(ad);

		adContainer.removeAllViews();
		adContainer.addView(adView);

		EffectAnimator.with(Effect.FadeInUp).duration(500).withListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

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
		}).playOn(adContainer);
	}

	/**
	 * Ten emitters, five along the top and five along the bottom. All are null until startEmitters
	 * runs, which is why finish checks each one.
	 */
	private ParticleSystem emitterTopRight;
	private ParticleSystem emitterTopLeft;
	private ParticleSystem emitterTopLeft2;
	private ParticleSystem emitterTopRight2;
	private ParticleSystem emitterTopCenter;

	private ParticleSystem emitterBottomRight;
	private ParticleSystem emitterBottomLeft;
	private ParticleSystem emitterBottomLeft2;
	private ParticleSystem emitterBottomRight2;
	private ParticleSystem emitterBottomCenter;

	/**
	 * Picks one of two drawable sets at random (nextInt(2) gives 0 or 1) and creates ten emitters,
	 * each anchored to its own emiter_* view. Both sets use the same numbers. Bottom emitters pass
	 * -60, -120 where the top ones pass 60, 120, and twice the top acceleration, for example
	 * 3.9e-05 top right against 7.8e-05 bottom right.
	 */
	private void startEmitters() {
		int type = new Random().nextInt(2);

		if (type == 0) {
			// Up to 20 particles of this drawable, each living 10000 ms, drawn inside layout_ani,
			// the frame that onCreate filled.
			emitterTopRight = new ParticleSystem(this, 20, R.drawable.c_1, 10000L, R.id.layout_ani);
			emitterTopRight.a(0.1f, 0.13f, 60, 120)
					.a(2000L)
					.a(0.5f, 0.93f)
					.setRotationSpeed(144.0f)
					.setAcceleration(3.9e-05f, 92)
					.a(findViewById(R.id.emiter_top_right), 1);
			emitterTopLeft = new ParticleSystem(this, 20, R.drawable.c_2, 10000L, R.id.layout_ani);
			emitterTopLeft.a(0.1f, 0.13f, 60, 120)
					.a(2000L)
					.a(0.5f, 0.93f)
					.setRotationSpeed(90.0f)
					.setAcceleration(3.6e-05f, 94)
					.a(findViewById(R.id.emiter_top_left), 1);
			emitterTopLeft2 = new ParticleSystem(this, 20, R.drawable.c_3, 10000L, R.id.layout_ani);
			emitterTopLeft2.a(0.1f, 0.13f, 60, 120)
					.a(2000L)
					.setRotationSpeed(124.0f)
					.a(0.3f, 0.9f)
					.setAcceleration(3.9e-05f, 95)
					.a(findViewById(R.id.emiter_top_left2), 1);
			emitterTopRight2 = new ParticleSystem(this, 20, R.drawable.c_4, 10000L, R.id.layout_ani);
			emitterTopRight2.a(0.1f, 0.13f, 60, 120)
					.a(2000L)
					.a(0.5f, 0.9f)
					.setRotationSpeed(67.0f)
					.setAcceleration(3e-05f, 85)
					.a(findViewById(R.id.emiter_top_right2), 1);
			emitterTopCenter = new ParticleSystem(this, 20, R.drawable.c_5, 10000L, R.id.layout_ani);
			emitterTopCenter.a(0.1f, 0.13f, 60, 120)
					.a(2000L)
					.a(0.6f, 0.8f)
					.setRotationSpeed(130.0f)
					.setAcceleration(3.6e-05f, 5)
					.a(findViewById(R.id.emiter_top_center), 1);

			emitterBottomRight = new ParticleSystem(this, 20, R.drawable.c_1, 10000L, R.id.layout_ani);
			emitterBottomRight.a(0.1f, 0.13f, -60, -120)
					.a(2000L)
					.a(0.5f, 0.93f)
					.setRotationSpeed(144.0f)
					.setAcceleration(7.8e-05f, 92)
					.a(findViewById(R.id.emiter_bottom_right), 1);
			emitterBottomLeft = new ParticleSystem(this, 20, R.drawable.c_2, 10000L, R.id.layout_ani);
			emitterBottomLeft.a(0.1f, 0.13f, -60, -120)
					.a(2000L)
					.a(0.5f, 0.93f)
					.setRotationSpeed(90.0f)
					.setAcceleration(7.2e-05f, 94)
					.a(findViewById(R.id.emiter_bottom_left), 1);
			emitterBottomLeft2 = new ParticleSystem(this, 20, R.drawable.c_3, 10000L, R.id.layout_ani);
			emitterBottomLeft2.a(0.1f, 0.13f, -60, -120)
					.a(2000L)
					.setRotationSpeed(124.0f)
					.a(0.3f, 0.9f)
					.setAcceleration(7.8e-05f, 95)
					.a(findViewById(R.id.emiter_bottom_left2), 1);
			emitterBottomRight2 = new ParticleSystem(this, 20, R.drawable.c_4, 10000L, R.id.layout_ani);
			emitterBottomRight2.a(0.1f, 0.13f, -60, -120)
					.a(2000L)
					.a(0.5f, 0.9f)
					.setRotationSpeed(67.0f)
					.setAcceleration(6e-05f, 85)
					.a(findViewById(R.id.emiter_bottom_right2), 1);
			emitterBottomCenter = new ParticleSystem(this, 20, R.drawable.c_5, 10000L, R.id.layout_ani);
			emitterBottomCenter.a(0.1f, 0.13f, -60, -120)
					.a(2000L)
					.a(0.6f, 0.8f)
					.setRotationSpeed(130.0f)
					.setAcceleration(7.2e-05f, 5)
					.a(findViewById(R.id.emiter_bottom_center), 1);
		} else if (type == 1) {
			emitterTopRight = new ParticleSystem(this, 20, R.drawable.b_1, 10000L, R.id.layout_ani);
			emitterTopRight.a(0.1f, 0.13f, 60, 120)
					.a(2000L)
					.a(0.5f, 0.93f)
					.setRotationSpeed(144.0f)
					.setAcceleration(3.9e-05f, 92)
					.a(findViewById(R.id.emiter_top_right), 1);
			emitterTopLeft = new ParticleSystem(this, 20, R.drawable.b_10, 10000L, R.id.layout_ani);
			emitterTopLeft.a(0.1f, 0.13f, 60, 120)
					.a(2000L)
					.a(0.5f, 0.93f)
					.setRotationSpeed(90.0f)
					.setAcceleration(3.6e-05f, 94)
					.a(findViewById(R.id.emiter_top_left), 1);
			emitterTopLeft2 = new ParticleSystem(this, 20, R.drawable.b_2, 10000L, R.id.layout_ani);
			emitterTopLeft2.a(0.1f, 0.13f, 60, 120)
					.a(2000L)
					.setRotationSpeed(124.0f)
					.a(0.3f, 0.9f)
					.setAcceleration(3.9e-05f, 95)
					.a(findViewById(R.id.emiter_top_left2), 1);
			emitterTopRight2 = new ParticleSystem(this, 20, R.drawable.b_9, 10000L, R.id.layout_ani);
			emitterTopRight2.a(0.1f, 0.13f, 60, 120)
					.a(2000L)
					.a(0.5f, 0.9f)
					.setRotationSpeed(67.0f)
					.setAcceleration(3e-05f, 85)
					.a(findViewById(R.id.emiter_top_right2), 1);
			emitterTopCenter = new ParticleSystem(this, 20, R.drawable.b_3, 10000L, R.id.layout_ani);
			emitterTopCenter.a(0.1f, 0.13f, 60, 120)
					.a(2000L)
					.a(0.6f, 0.8f)
					.setRotationSpeed(130.0f)
					.setAcceleration(3.6e-05f, 5)
					.a(findViewById(R.id.emiter_top_center), 1);

			emitterBottomRight = new ParticleSystem(this, 20, R.drawable.b_8, 10000L, R.id.layout_ani);
			emitterBottomRight.a(0.1f, 0.13f, -60, -120)
					.a(2000L)
					.a(0.5f, 0.93f)
					.setRotationSpeed(144.0f)
					.setAcceleration(7.8e-05f, 92)
					.a(findViewById(R.id.emiter_bottom_right), 1);
			emitterBottomLeft = new ParticleSystem(this, 20, R.drawable.b_4, 10000L, R.id.layout_ani);
			emitterBottomLeft.a(0.1f, 0.13f, -60, -120)
					.a(2000L)
					.a(0.5f, 0.93f)
					.setRotationSpeed(90.0f)
					.setAcceleration(7.2e-05f, 94)
					.a(findViewById(R.id.emiter_bottom_left), 1);
			emitterBottomLeft2 = new ParticleSystem(this, 20, R.drawable.b_7, 10000L, R.id.layout_ani);
			emitterBottomLeft2.a(0.1f, 0.13f, -60, -120)
					.a(2000L)
					.setRotationSpeed(124.0f)
					.a(0.3f, 0.9f)
					.setAcceleration(7.8e-05f, 95)
					.a(findViewById(R.id.emiter_bottom_left2), 1);
			emitterBottomRight2 = new ParticleSystem(this, 20, R.drawable.b_5, 10000L, R.id.layout_ani);
			emitterBottomRight2.a(0.1f, 0.13f, -60, -120)
					.a(2000L)
					.a(0.5f, 0.9f)
					.setRotationSpeed(67.0f)
					.setAcceleration(6e-05f, 85)
					.a(findViewById(R.id.emiter_bottom_right2), 1);
			emitterBottomCenter = new ParticleSystem(this, 20, R.drawable.b_6, 10000L, R.id.layout_ani);
			emitterBottomCenter.a(0.1f, 0.13f, -60, -120)
					.a(2000L)
					.a(0.6f, 0.8f)
					.setRotationSpeed(130.0f)
					.setAcceleration(7.2e-05f, 5)
					.a(findViewById(R.id.emiter_bottom_center), 1);
		}
	}

	/**
	 * Tears down every emitter that exists. Emitters can be null if finish runs before the 300 ms
	 * start or after startEmitters threw.
	 */
	@Override
	public void finish() {

		if (emitterTopRight != null) {
			emitterTopRight.a();
			emitterTopRight.b();
		}
		if (emitterTopLeft != null) {
			emitterTopLeft.a();
			emitterTopLeft.b();
		}
		if (emitterTopLeft2 != null) {
			emitterTopLeft2.a();
			emitterTopLeft2.b();
		}
		if (emitterTopRight2 != null) {
			emitterTopRight2.a();
			emitterTopRight2.b();
		}
		if (emitterTopCenter != null) {
			emitterTopCenter.a();
			emitterTopCenter.b();
		}
		if (emitterBottomRight != null) {
			emitterBottomRight.a();
			emitterBottomRight.b();
		}
		if (emitterBottomLeft != null) {
			emitterBottomLeft.a();
			emitterBottomLeft.b();
		}
		if (emitterBottomLeft2 != null) {
			emitterBottomLeft2.a();
			emitterBottomLeft2.b();
		}
		if (emitterBottomRight2 != null) {
			emitterBottomRight2.a();
			emitterBottomRight2.b();
		}
		if (emitterBottomCenter != null) {
			emitterBottomCenter.a();
			emitterBottomCenter.b();
		}
		super.finish();
	}

	/**
	 * Clicks made before the close delay has passed are ignored.
	 */
	public void clickClose(View v) {
		if (closeEnabled) {
			dismiss();
		}
	}

	/**
	 * Only install-ad views can hold a MediaView. It is detached and the ad rebound before the
	 * activity goes away; content-ad views are left as they are. The ad reference is cleared last.
	 */
	@Override
	protected void onDestroy() {
		if (adView != null && nativeAd != null) {
			NativeAdView nativeAppInstallAdView = (NativeAdView) adView.findViewById(R.id.ad_unit);
			if (nativeAppInstallAdView instanceof NativeAppInstallAdView) {

				Logger.e("mediak video destroy");
				((NativeAppInstallAdView) nativeAppInstallAdView).setMediaView(null);
				nativeAppInstallAdView.setNativeAd(nativeAd);
			}
		}
		nativeAd = null;
		super.onDestroy();
	}

	@Override
	public boolean handleBackPress() {

		if (closeEnabled) {
			dismiss();
		}

		return true;
	}

	/**
	 * closing is set when the fade-out starts, so taps during the 500 ms fade start no second one.
	 * A cancelled fade clears it so dismiss can run again. finish runs when the fade ends.
	 */
	private void dismiss() {
		if (!closing) {
			EffectAnimator.with(Effect.FadeOut).duration(500).withListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					closing = true;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					finish();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					closing = false;
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			}).playOn(rootLayout);
		}
	}

	/**
	 * False until messageEnableClose is handled; it gates both clickClose and handleBackPress.
	 */
	private boolean closeEnabled;

	/**
	 * These must be final compile-time constants to serve as case labels in handleMessage.
	 */
	private final int messageEnableClose = 1;
	private final int messageShowAd = 2;
	private final int messageClose = 3;

	/**
	 * Handles the delayed messages posted in onCreate, which enable closing and bind the preloaded
	 * ad.
	 */
	private WeakHandler handler = new WeakHandler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case messageEnableClose: {
					closeEnabled = true;
				}
				break;

				case messageShowAd: {
					// Binds only if nativeAd is one of the two formats; once onDestroy has nulled
					// it, this does nothing.
					if (nativeAd instanceof NativeAppInstallAd) {
						populateInstallAd((NativeAppInstallAd) nativeAd);
					} else if (nativeAd instanceof NativeContentAd) {
						populateContentAd((NativeContentAd) nativeAd);
					}
				}
				break;

				case messageClose: {
					dismiss();
				}
				break;
			}
		}
	};

	/**
	 * Set and cleared only by the fade listener in dismiss.
	 */
	private boolean closing = false;
}
