/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.appwall.view;

import android.content.Context;

import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdsManager;

public class MVNativeAdScrollView extends NativeAdScrollView {
    public MVNativeAdScrollView(Context context, NativeAdsManager manager, AdViewProvider provider, int maxAds) {
        super(context, manager, provider, maxAds);
    }
}
