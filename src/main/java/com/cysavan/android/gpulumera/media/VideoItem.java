package com.cysavan.android.gpulumera.media;

/**
 * One video file of the media store.
 */
public class VideoItem {

    public int id;
    public String path;
    public String time;
}
