/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.base.entity;

/** A listed campaign whose app is already installed. */
public class PendingInstall {
    public final String campaignId;
    public final String packageName;

    public PendingInstall(String campaignId, String packageName) {
        this.campaignId = campaignId;
        this.packageName = packageName;
    }
}
