/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.base.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.mobvista.msdk.base.entity.CampaignEx;
import com.mobvista.msdk.out.AdapterListener;
import com.mobvista.msdk.out.Campaign;

import java.util.ArrayList;
import java.util.List;

/**
 * Top ads from Audience Network (through its stand-in), as campaigns of type 3. Answers later on the
 * main thread: onAdLoaded first, then the ad set to the AdsLoadListener.
 */
public class FacebookAdapter2 {
    private Context context;
    private String placementId;
    private AdsLoadListener adsLoadListener;

    public boolean init(Context context, String placementId, String key) {
        this.context = context;
        this.placementId = placementId;
        return context != null && !TextUtils.isEmpty(placementId);
    }

    public void setListener(AdsLoadListener listener) {
        this.adsLoadListener = listener;
    }

    public boolean loadAd(final AdapterListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NativeAd ad = new NativeAd(context, placementId);
                CampaignEx campaign = new CampaignEx(ad.getId(), placementId, ad.getAdTitle(), ad.getAdBody(),
                        ad.getAdCallToAction(), 3, ad, null);
                List<CampaignEx> ads = new ArrayList<>();
                ads.add(campaign);
                listener.onAdLoaded(new ArrayList<Campaign>(ads));
                if (adsLoadListener != null) {
                    adsLoadListener.onAdsLoaded(new NativeAdsManager(), ads, ads.size());
                }
            }
        });
        return true;
    }

    public interface AdsLoadListener {
        void onAdsLoaded(NativeAdsManager manager, List<CampaignEx> ads, int useCampaignNumber);
    }
}
