package com.cysavan.android.gpulumera.media;

/**
 * One bucket (album folder) of the albums list, or the "All Photos" entry: its name, the path of
 * its cover image and how many files it holds.
 */
public class AlbumItem {

    public int parentId;

    private String name;
    private String path;
    private int count;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The albums list's row text, e.g. "Camera (12)".
     */
    @Override
    public String toString() {
        return name + " (" + count + ")";
    }
}
