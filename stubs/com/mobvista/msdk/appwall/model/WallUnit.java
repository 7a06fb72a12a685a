/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.appwall.model;

import java.util.List;

/** One tab of the wall. */
public class WallUnit {
    public final String title;
    private final int type;
    private final int tab;
    private final WallSettings settings;
    private final List<WallTabLabel> tabLabels;

    public WallUnit(String title, int type, int tab, WallSettings settings, List<WallTabLabel> tabLabels) {
        this.title = title;
        this.type = type;
        this.tab = tab;
        this.settings = settings;
        this.tabLabels = tabLabels;
    }

    public int getType() {
        return type;
    }

    public WallSettings getSettings() {
        return settings;
    }

    public int getTab() {
        return tab;
    }

    public List<WallTabLabel> getTabLabels() {
        return tabLabels;
    }
}
