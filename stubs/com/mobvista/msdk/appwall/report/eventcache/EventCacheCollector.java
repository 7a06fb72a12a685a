/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.appwall.report.eventcache;

import com.mobvista.msdk.base.entity.CampaignEx;
import com.mobvista.msdk.base.utils.LogUtil;

import java.util.List;

/** Collects the campaigns shown, per area, as impression events (logged). */
public class EventCacheCollector {
    public void collect(List<CampaignEx> campaigns, int tab, String area, String unitId) {
        for (int i = 0; i < campaigns.size(); i++) {
            EventRecord record = new EventRecord();
            record.setPosition(i);
            record.setCampaignId(campaigns.get(i).getId());
            record.setTab(tab);
            record.setUnitId(unitId);
            record.setArea(area);
            LogUtil.d("MVReport", "impression " + record);
        }
    }
}
