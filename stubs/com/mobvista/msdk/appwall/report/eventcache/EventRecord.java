/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.appwall.report.eventcache;

/** One click or impression event of the wall. */
public class EventRecord {
    int position;
    String campaignId;
    int tab;
    String unitId;
    String area;
    int type;
    String requestId;

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setTab(int tab) {
        this.tab = tab;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        return "unit " + unitId + " tab " + tab + " area " + area + " position " + position + " campaign " + campaignId
                + " type " + type + " request " + requestId;
    }
}
