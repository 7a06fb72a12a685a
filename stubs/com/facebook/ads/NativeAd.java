/* Plain stand-in for the Facebook Audience Network SDK: not the real SDK. */
package com.facebook.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One plain local native ad named after its placement; its images are solid-colour placeholders. */
public class NativeAd implements Ad {
    private final String placementId;
    private final List<View> registered = new ArrayList<>();
    private AdListener listener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public String getId() {
        return "fb-" + placementId;
    }

    public String getAdTitle() {
        return "Ad for " + placementId;
    }

    public String getAdBody() {
        return "A plain local ad answering the request for " + placementId;
    }

    public String getAdCallToAction() {
        return "Learn More";
    }

    public Image getAdIcon() {
        return new Image("fb://" + placementId + "/icon");
    }

    public Image getAdCoverImage() {
        return new Image("fb://" + placementId + "/cover");
    }

    public Rating getAdStarRating() {
        // Always a fixed 4.0 rating in this stub, whereas the SDK gives the ad's own rating, or
        // null when it has none.
        return new Rating(4.0);
    }

    public static void downloadAndDisplayImage(Image image, ImageView view) {
        if (image != null && view != null) {
            // Ignores the image's URL and shows one fixed solid colour, unlike the SDK, which
            // downloads the image and displays it.
            view.setImageDrawable(new ColorDrawable(0xFF3B5998));
        }
    }

    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    /** Logs the impression; a click on any of the views is reported to the listener. */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        Log.d("FacebookAdsStub", "impression " + getId());
        for (View clickable : clickableViews) {
            registered.add(clickable);
            clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("FacebookAdsStub", "click " + getId());
                    if (listener != null) {
                        listener.onAdClicked(NativeAd.this);
                    }
                }
            });
        }
    }

    public void unregisterView() {
        for (View view : registered) {
            view.setOnClickListener(null);
        }
        registered.clear();
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Rating {
        private final double value;

        Rating(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }
}
