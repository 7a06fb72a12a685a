/*
 * Plain mutable record for one sticker, holding its display data, download and selection flags,
 * and an optional bound view, each starting at a fixed default.
 */
package com.elvaren.android.sticker.model;

import android.view.View;

public class StickerItem {
    public String stickerId = "";
    public int sortOrder = 0;
    public String thumbUrl = "";
    public boolean premium = false;
    public boolean selected = false;
    public String path = "";
    public int type = 0;
    public String textColor = "#ffffff";
    public boolean downloaded = false;
    public int count = 1;
    public View view = null;
    public boolean loaded = false;
    public boolean visible = true;
    public boolean enabled = true;

    public StickerItem() {
    }
}
