package com.cysavan.android.gpulumera.util;

import android.graphics.Rect;

/**
 * Moves a single edge and then adjusts the left and right edges to keep the
 * aspect ratio.
 */
class HorizontalHandleHelper extends HandleHelper {

    // The Edge instance to move
    private Edge mEdge;

    /**
     * @param edge The single edge to move
     */
    HorizontalHandleHelper(Edge edge) {
        // Registers the edge as the horizontal handle edge only; this helper has no vertical edge.
        super(edge, null);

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

        final float left = Edge.LEFT.getCoordinate();
        final float top = Edge.TOP.getCoordinate();
        final float right = Edge.RIGHT.getCoordinate();
        final float bottom = Edge.BOTTOM.getCoordinate();

        // The width is derived from the current height, so the moved edge decides the height and
        // the ratio decides the width. Example: height 100 at ratio 2 gives width 200.
        float newWidth = AspectRatioUtil.calculateWidth(top, bottom, aspectRatio);
        float currentWidth = right - left;
        // Half the difference goes to each side so the window grows or shrinks around its
        // horizontal centre. Example: current width 150 against 200 gives 25, so left moves 25 out
        // and right moves 25 out.
        float widthDiff = (newWidth - currentWidth) / 2;

        Edge.LEFT.setCoordinate(left - widthDiff);
        Edge.RIGHT.setCoordinate(right + widthDiff);

        // The snap is skipped when isNewRectangleOutOfBounds reports that snapping this edge would
        // push the rectangle outside the image. After a snap, the edge is re-adjusted so the ratio
        // holds again.
        if (Edge.LEFT.isOutsideMargin(imageRect, snapMargin)) {
            if (!mEdge.isNewRectangleOutOfBounds(Edge.LEFT, imageRect, aspectRatio)) {
                // Snap the left edge onto the image rect.
                float offset = Edge.LEFT.snapToRect(imageRect);

                // Shift the right edge by the opposite amount.
                Edge.RIGHT.offset(-offset);

                // Re-adjust this edge to keep the aspect ratio.
                mEdge.adjustCoordinate(aspectRatio);
            }
        }

        if (Edge.RIGHT.isOutsideMargin(imageRect, snapMargin)) {
            if (!mEdge.isNewRectangleOutOfBounds(Edge.RIGHT, imageRect, aspectRatio)) {
                // Snap the right edge onto the image rect.
                float offset = Edge.RIGHT.snapToRect(imageRect);

                // Shift the left edge by the opposite amount.
                Edge.LEFT.offset(-offset);

                // Re-adjust this edge to keep the aspect ratio.
                mEdge.adjustCoordinate(aspectRatio);
            }
        }
    }
}
