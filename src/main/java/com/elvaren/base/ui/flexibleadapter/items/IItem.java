package com.elvaren.base.ui.flexibleadapter.items;

/**
 * State of one row of a {@link com.elvaren.base.ui.flexibleadapter.FlexibleAdapter}: whether it
 * is shown and how it takes part in a drag.
 */
public interface IItem {

    /** A disabled row cannot be dragged. */
    boolean isEnabled();

    /** A hidden row, or a hidden section header, is left out of the list. */
    boolean isHidden();

    /** A held row can be dropped over this row only when it is selectable. */
    boolean isSelectable();

    /** Whether the row can be picked up and moved. */
    boolean isDraggable();
}
