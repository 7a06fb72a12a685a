package com.cysavan.android.gpulumera.edit.effect;

/**
 * One effect entry: its kind (4 frame, 5 light), its category type (6, 7, 8) and a value: the item
 * position in a recent entry (1 = the category's first item), the item count in the catalogue.
 */
public class EffectItem {
    public final int kind, type, value;

    public EffectItem(int kind, int type, int value) {
        this.kind = kind;
        this.type = type;
        this.value = value;
    }

    /** The file name of a recent entry's image, e.g. light_bokeh_03; prefix "thumb_" for its thumbnail. */
    public String getFileName() {
        return String.format(java.util.Locale.US, "%s_%02d", EffectRepository.family(kind, type), value - 1);
    }
}
