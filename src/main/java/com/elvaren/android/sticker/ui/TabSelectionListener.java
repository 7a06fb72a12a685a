package com.elvaren.android.sticker.ui;

/**
 * Tab selection and scroll callbacks. Here positionOffset is an int, unlike ViewPager's float.
 */
public interface TabSelectionListener {

    /**
     * Called when the tab at the given position is selected.
     *
     * @param position The position of the selected tab
     */
    void onTabSelected(int position);

    /**
     * Called while a tab is being scrolled.
     *
     * @param position The position of the tab
     * @param positionOffset The offset relative to the tab at {@code position}
     * @param positionOffsetPixels The offset in pixels relative to the tab at {@code position}
     */
    void onTabScrolled(int position, int positionOffset, int positionOffsetPixels);

}
