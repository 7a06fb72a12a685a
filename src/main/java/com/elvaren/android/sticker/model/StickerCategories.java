package com.elvaren.android.sticker.model;

import java.util.ArrayList;

/**
 * All three lists start empty, not null.
 */
public class StickerCategories {
    public ArrayList<StickerItem> allItems = new ArrayList<>();
    public ArrayList<StickerItem> featuredItems = new ArrayList<>();
    public ArrayList<StickerItem> newItems = new ArrayList<>();
    /** Store packs split by updateStickerLists: in my stickers (owned) or not (unowned); null until then. */
    public ArrayList<StickerItem> ownedItems;
    public ArrayList<StickerItem> unownedItems;

    public StickerCategories() {
    }
}
