/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.appwall.request.listener;

import com.mobvista.msdk.base.entity.CampaignUnit;

public interface CampaignLoadListener {
    void onLoadSuccess(CampaignUnit unit);

    /** Code -1: no data. */
    void onLoadFailed(int code, String message);
}
