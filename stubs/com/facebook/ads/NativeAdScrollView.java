/* Plain stand-in for the Facebook Audience Network SDK: not the real SDK. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/** A row of ad views made by the provider; the stand-in's ad sets hold one ad, so it starts empty. */
public class NativeAdScrollView extends LinearLayout {
    public NativeAdScrollView(Context context, NativeAdsManager manager, AdViewProvider provider, int maxAds) {
        super(context);
    }

    public interface AdViewProvider {
        View createView(NativeAd ad, int position);

        void destroyView(NativeAd ad, View view);
    }
}
