/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.base.db;

import android.content.Context;

import com.mobvista.msdk.base.entity.CampaignEx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Preloaded campaigns per wall type and placement, kept in memory. */
public class CampaignDao {
    private static CampaignDao instance;
    private final Map<String, List<CampaignEx>> campaigns = new HashMap<>();

    public static synchronized CampaignDao getInstance(Context context) {
        if (instance == null) {
            instance = new CampaignDao();
        }
        return instance;
    }

    public List<CampaignEx> getCampaigns(int type, String placementId) {
        return campaigns.get(type + "/" + placementId);
    }

    public void saveCampaigns(int type, String placementId, List<CampaignEx> list) {
        campaigns.put(type + "/" + placementId, list);
    }

    public void clearCampaigns(int type, String placementId) {
        campaigns.remove(type + "/" + placementId);
    }
}
