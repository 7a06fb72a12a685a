/*
 * Fixed set of badge kinds a store entry can show, including none.
 */
package com.elvaren.android.sticker.store;

public enum StoreBadge {
    NONE,
    PREMIUM,
    NEW,
    BEST;

    private StoreBadge() {
    }
}
