/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.base.entity;

import com.mobvista.msdk.out.Campaign;

public class CampaignEx extends Campaign {
    private String id;
    private String requestId;
    private String packageName;
    private int tab;
    private long timestamp;
    private double rating;

    public CampaignEx() {
    }

    /** A plain local campaign; its package, image and impression URLs are derived from the id. */
    public CampaignEx(String id, String requestId, String appName, String appDesc, String adCall, int type,
            Object nativead, String subType) {
        this.id = id;
        this.requestId = requestId;
        this.appName = appName;
        this.appDesc = appDesc;
        this.adCall = adCall;
        this.type = type;
        this.nativead = nativead;
        this.subType = subType;
        this.packageName = "stub.campaign." + id.replaceAll("[^A-Za-z0-9]", "_");
        this.iconUrl = "mv://icon/" + id;
        this.imageUrl = "mv://image/" + id;
        this.rating = 3 + id.length() % 3;
        this.timestamp = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getOnlyImpressionURL() {
        return "mv://wall-impression/" + requestId;
    }

    public String getImpressionURL() {
        return "mv://impression/" + id;
    }

    public boolean isPreClick() {
        return false;
    }

    public double getRating() {
        return rating;
    }

    public void setTab(int tab) {
        this.tab = tab;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppDesc(String appDesc) {
        this.appDesc = appDesc;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setAdCall(String adCall) {
        this.adCall = adCall;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setNativead(Object nativead) {
        this.nativead = nativead;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }
}
