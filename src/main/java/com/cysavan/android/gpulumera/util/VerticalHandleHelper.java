package com.cysavan.android.gpulumera.util;

import android.graphics.Rect;

/**
 * Moves a single edge and then adjusts the top and bottom edges to keep the
 * aspect ratio.
 */
class VerticalHandleHelper extends HandleHelper {

    // The Edge instance to move
    private Edge mEdge;

    /**
     * @param edge The single edge to move
     */
    VerticalHandleHelper(Edge edge) {

        // Registers the edge as the vertical handle edge only; this helper has no horizontal edge.
        super(null, edge);

        mEdge = edge;

    }

    /**
     * Update the crop window based on the given x and y target coordinates.
     *
     * @param targetX the x-coordinate to move to
     * @param targetY the y-coordinate to move to
     */
    @Override
    void updateCropWindow(float targetX, float targetY, float aspectRatio, Rect imageRect, float snapMargin) {

        // Adjust this edge first
        mEdge.adjustCoordinate(targetX, targetY, imageRect, snapMargin, aspectRatio);

        float left = Edge.LEFT.getCoordinate();
        float top = Edge.TOP.getCoordinate();
        float right = Edge.RIGHT.getCoordinate();
        float bottom = Edge.BOTTOM.getCoordinate();

        // The height is derived from the current width, so the moved edge decides the width and
        // the ratio decides the height. Example: width 200 at ratio 2 gives height 100.
        float newHeight = AspectRatioUtil.calculateHeight(left, right, aspectRatio);
        float currentHeight = bottom - top;
        // Half the difference goes to each side so the window grows or shrinks around its vertical
        // centre. Example: current height 80 gives 10, so top moves 10 up and bottom moves 10
        // down.
        float heightDiff = (newHeight - currentHeight) / 2;

        top -= heightDiff;
        bottom += heightDiff;

        Edge.TOP.setCoordinate(top);
        Edge.BOTTOM.setCoordinate(bottom);

        // The snap is skipped when isNewRectangleOutOfBounds reports that snapping this edge would
        // push the rectangle outside the image. After a snap, the edge is re-adjusted so the ratio
        // holds again.
        if (Edge.TOP.isOutsideMargin(imageRect, snapMargin)) {
            if (!mEdge.isNewRectangleOutOfBounds(Edge.TOP, imageRect, aspectRatio)) {
                // Snap the top edge onto the image rect.
                float offset = Edge.TOP.snapToRect(imageRect);

                // Shift the bottom edge by the opposite amount.
                Edge.BOTTOM.offset(-offset);

                // Re-adjust this edge to keep the aspect ratio.
                mEdge.adjustCoordinate(aspectRatio);
            }
        }

        if (Edge.BOTTOM.isOutsideMargin(imageRect, snapMargin)) {
            if (!mEdge.isNewRectangleOutOfBounds(Edge.BOTTOM, imageRect, aspectRatio)) {
                // Snap the bottom edge onto the image rect.
                float offset = Edge.BOTTOM.snapToRect(imageRect);

                // Shift the top edge by the opposite amount.
                Edge.TOP.offset(-offset);

                // Re-adjust this edge to keep the aspect ratio.
                mEdge.adjustCoordinate(aspectRatio);
            }
        }
    }
}
