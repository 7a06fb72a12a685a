/* Plain stand-in for the Google Mobile Ads SDK (legacy native "formats" API): not the real SDK. */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;

import java.util.Collections;
import java.util.List;

/** A plain local native ad whose texts name the ad unit it answers, with one solid-colour image. */
public abstract class NativeAd {
    private final CharSequence headline;
    private final CharSequence body;
    private final CharSequence callToAction;
    private final List<Image> images;

    NativeAd(String adUnitId, CharSequence callToAction, int colour) {
        this.headline = "Ad for " + adUnitId;
        this.body = "A plain local ad answering the request for " + adUnitId;
        this.callToAction = callToAction;
        this.images = Collections.singletonList(new Image(colour));
    }

    public List<Image> getImages() {
        return images;
    }

    public CharSequence getHeadline() {
        return headline;
    }

    public CharSequence getBody() {
        return body;
    }

    public CharSequence getCallToAction() {
        return callToAction;
    }

    public void destroy() {
        Log.d("GmsAdsStub", "destroy " + headline);
    }

    /** An image asset: a solid 796x416 placeholder. */
    public static class Image {
        private final int colour;

        Image(int colour) {
            this.colour = colour;
        }

        public Drawable getDrawable() {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(colour);
            drawable.setSize(796, 416);
            return drawable;
        }
    }
}
