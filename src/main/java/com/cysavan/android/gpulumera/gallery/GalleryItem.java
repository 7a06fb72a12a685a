package com.cysavan.android.gpulumera.gallery;

/**
 * A cell of the gallery grid that the loader puts in a day section.
 */
public interface GalleryItem {

    /**
     * The index of the cell's section, as given to setPosition.
     */
    int getViewType();

    void setPosition(int position);

    /**
     * The section header that the cell shows before it (the first cell of a section), or null.
     */
    void setAdSource(AdSource source);

    /**
     * The loader's name of setPosition for the ad cell and bucket cells.
     */
    default void setItemType(int type) {
        setPosition(type);
    }
}
