/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.appwall.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mobvista.msdk.appwall.request.listener.CampaignLoadListener;
import com.mobvista.msdk.base.entity.CampaignEx;
import com.mobvista.msdk.base.entity.CampaignUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Answers later on the main thread with plain local campaigns built from the request. A wall tab
 * has a fixed set of WALL_SIZE campaigns: the ones already listed (campaignIds) are left out, so a
 * load-more after the whole set answers empty.
 */
public class CampaignLoader {
    public static final int WALL_SIZE = 12;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean cancelled;

    public CampaignLoader(Context context) {
    }

    public void cancel() {
        cancelled = true;
    }

    public void load(int type, String placementId, int tab, String campaignIds, CampaignLoadListener listener,
            String version) {
        List<String> listed = Arrays.asList(TextUtils.isEmpty(campaignIds) ? new String[0] : campaignIds.split(","));
        String requestId = placementId + "/" + type + "/" + listed.size();
        List<CampaignEx> ads = new ArrayList<>();
        for (int i = 1; i <= WALL_SIZE; i++) {
            String id = placementId + "-" + type + "-" + i;
            if (!listed.contains(id)) {
                ads.add(new CampaignEx(id, requestId, "App " + i + " of " + placementId,
                        "Wall type " + type + ", tab " + tab, "INSTALL", 1, null, null));
            }
        }
        answer(listener, ads);
    }

    /** The top ad of a tab: one campaign for the unit. */
    public void load(String unitId, int adSourceType, CampaignLoadListener listener) {
        answer(listener, new ArrayList<>(Arrays.asList(new CampaignEx(unitId + "-top", unitId, "Ad for " + unitId,
                "Ad source " + adSourceType, "INSTALL", adSourceType, null, null))));
    }

    private void answer(final CampaignLoadListener listener, final List<CampaignEx> ads) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    listener.onLoadSuccess(new CampaignUnit(ads));
                }
            }
        });
    }
}
