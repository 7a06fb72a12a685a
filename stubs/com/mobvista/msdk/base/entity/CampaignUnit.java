/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.base.entity;

import java.util.List;

/** The campaigns of one answer. */
public class CampaignUnit {
    private final List<CampaignEx> ads;

    public CampaignUnit(List<CampaignEx> ads) {
        this.ads = ads;
    }

    public List<CampaignEx> getAds() {
        return ads;
    }
}
