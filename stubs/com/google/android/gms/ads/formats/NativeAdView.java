/* Plain stand-in for the Google Mobile Ads SDK (legacy native "formats" API): not the real SDK. */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** Holds the asset views of one ad; setNativeAd logs the impression and makes the assets log clicks. */
public class NativeAdView extends FrameLayout {
    private final List<View> assets = new ArrayList<>();

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void addAsset(View view) {
        if (view != null) {
            assets.add(view);
        }
    }

    public void setHeadlineView(View view) {
        addAsset(view);
    }

    public void setImageView(View view) {
        addAsset(view);
    }

    public void setBodyView(View view) {
        addAsset(view);
    }

    public void setCallToActionView(View view) {
        addAsset(view);
    }

    public void setNativeAd(final NativeAd ad) {
        Log.d("GmsAdsStub", "impression " + ad.getHeadline());
        for (View asset : assets) {
            asset.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("GmsAdsStub", "click " + ad.getHeadline());
                }
            });
        }
    }
}
