/*
 * Base for filter value objects that supply a type name and a string form, and share an optional
 * label.
 */
package com.elvaren.android.filter.model;

public abstract class BaseFilterVo {

    public abstract String getTypeName();
    public abstract String serialize();

    private String label = null;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
