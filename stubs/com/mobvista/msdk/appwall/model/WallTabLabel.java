/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.appwall.model;

/** A section title: key B (grid), C (compact row) or D (list). */
public class WallTabLabel {
    private final String key;
    private final String label;

    public WallTabLabel(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }
}
