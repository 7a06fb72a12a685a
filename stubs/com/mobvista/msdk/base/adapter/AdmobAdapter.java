/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.base.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.mobvista.msdk.base.entity.CampaignEx;
import com.mobvista.msdk.out.AdapterListener;
import com.mobvista.msdk.out.Campaign;

import java.util.ArrayList;
import java.util.List;

/** Top ads from AdMob (through the Google Mobile Ads stand-in), as campaigns of type 6. */
public class AdmobAdapter {
    private Context context;
    private String unitId;

    public boolean init(Context context, String unitId, String format, boolean cancelAutoDownloadImage) {
        this.context = context;
        this.unitId = unitId;
        return context != null && !TextUtils.isEmpty(unitId);
    }

    public boolean loadAd(final AdapterListener listener) {
        new AdLoader.Builder(context, unitId).forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                deliver(listener, ad, "admob_type");
            }
        }).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd ad) {
                deliver(listener, ad, "admob_content");
            }
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                listener.onError("admob error " + errorCode);
            }
        }).build().loadAd(new AdRequest.Builder().build());
        return true;
    }

    private void deliver(AdapterListener listener, NativeAd ad, String subType) {
        List<Campaign> ads = new ArrayList<>();
        ads.add(new CampaignEx("admob-" + unitId, unitId, ad.getHeadline().toString(), ad.getBody().toString(),
                ad.getCallToAction().toString(), 6, ad, subType));
        listener.onAdLoaded(ads);
    }
}
