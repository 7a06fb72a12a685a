/*
 * Mutable container for one sticker pack: its items, premium items and category lists, plus grid
 * layout settings that default to four columns.
 */
package com.elvaren.android.sticker.model;

import java.util.ArrayList;

public class StickerPack {
    public boolean locked = false;
    public int columns = 4;
    public int spanCount = 1;
    public boolean visible = true;
    public int id;
    public String name;
    public ArrayList<StickerItem> items = new ArrayList<>();
    public ArrayList<StickerItem> premiumItems = new ArrayList<>();
    public StickerCategories categories = new StickerCategories();
}
