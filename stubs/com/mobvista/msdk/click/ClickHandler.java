/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.click;

import android.content.Context;

import com.mobvista.msdk.base.entity.CampaignEx;
import com.mobvista.msdk.base.utils.LogUtil;

/** Handles campaign clicks: the stand-in logs them and opens nothing outside the app. */
public class ClickHandler {
    public boolean clickInProgress;
    private final String placementId;

    public ClickHandler(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void handleClick(CampaignEx campaign) {
        LogUtil.d("MVReport", "click " + placementId + " campaign " + campaign.getId());
        clickInProgress = false;
    }

    public void handlePreClick(CampaignEx campaign) {
        LogUtil.d("MVReport", "pre-click " + placementId + " campaign " + campaign.getId());
    }
}
