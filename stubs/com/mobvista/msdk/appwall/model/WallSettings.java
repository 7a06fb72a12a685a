/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.appwall.model;

import java.util.List;

/** The top-ad settings of a wall: its unit id and ad sources; every network is asked under the unit id. */
public class WallSettings {
    private final String unitId;
    private final List<Integer> adSourceIds;

    public WallSettings(String unitId, List<Integer> adSourceIds) {
        this.unitId = unitId;
        this.adSourceIds = adSourceIds;
    }

    public boolean isZoomEnabled() {
        return false;
    }

    public List<Integer> getAdSourceIds() {
        return adSourceIds;
    }

    public String getUnitId() {
        return unitId;
    }

    public int getClickMode() {
        return 0;
    }

    public String getFacebookPlacementId() {
        return unitId;
    }

    public String getFacebookKey() {
        return null;
    }

    public String getAdmobUnitId() {
        return unitId;
    }

    public String getMyTargetPlacementId() {
        return unitId;
    }
}
