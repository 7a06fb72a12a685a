/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.base.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mobvista.msdk.base.entity.CampaignEx;
import com.mobvista.msdk.out.AdapterListener;
import com.mobvista.msdk.out.Campaign;

import java.util.ArrayList;
import java.util.List;

import ru.mail.android.mytarget.nativeads.NativePromoAd;

/** Top ads from myTarget (through its stand-in), as campaigns of type 7; answers later on the main thread. */
public class MyTargetAdapter {
    private String slotId;

    public boolean init(Context context, String slotId) {
        this.slotId = slotId;
        return context != null && !TextUtils.isEmpty(slotId);
    }

    public boolean loadAd(final AdapterListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<Campaign> ads = new ArrayList<>();
                ads.add(new CampaignEx("mytarget-" + slotId, slotId, "Ad for " + slotId,
                        "A plain local ad answering the request for " + slotId, "INSTALL", 7,
                        new NativePromoAd(slotId), null));
                listener.onAdLoaded(ads);
            }
        });
        return true;
    }
}
