package com.elvaren.android.ad;

/**
 * One promotional GIF of the "ad_gifs" list: its id (a raw resource name when place is "local",
 * else a file name in the cache directory), its url and where it is kept.
 */
public class AdInfo {
    private String id;
    private String url;
    private String place;
    private boolean bundled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setBundled(boolean bundled) {
        this.bundled = bundled;
    }

    /** An entry can be loaded once it names its file and where that is kept. */
    public boolean isValid() {
        return id != null && !id.isEmpty() && place != null && !place.isEmpty();
    }
}
