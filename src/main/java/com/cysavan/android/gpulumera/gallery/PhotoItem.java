package com.cysavan.android.gpulumera.gallery;

import com.cysavan.android.gpulumera.data.BucketItem;

/**
 * A photo (or video) cell of the gallery grid.
 */
public class PhotoItem extends BucketItem<AdSource> {

    public String title;
    public int width;
    public int height;
    public int rotation;
    /**
     * Set by the loader for rows newer than its date limit.
     */
    public boolean waterMark;
    /**
     * Seconds, for videos.
     */
    public long duration;

    public PhotoItem(int id, AdSource header) {
        super(id, header);
    }

    public void animateRotation(float rotation, int duration) {
        if (holderRef != null && holderRef.get() != null) {
            holderRef.get().itemView.animate()
                    .setDuration(duration)
                    .rotation(rotation);
        }
    }
}
