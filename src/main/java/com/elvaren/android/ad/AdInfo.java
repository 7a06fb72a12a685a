package com.elvaren.android.ad;

/**
 * One promoted GIF entry of AdManager's list (ad_gif.json or the server's): id, url, place, and
 * whether it ships with the app. Valid when it has an id and a url.
 */
public class AdInfo {
    private String id;
    private String url;
    private String place;
    private boolean bundled;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getPlace() {
        return place;
    }

    public void setBundled(boolean bundled) {
        this.bundled = bundled;
    }

    public boolean isValid() {
        return id != null && !id.isEmpty() && url != null && !url.isEmpty();
    }
}
