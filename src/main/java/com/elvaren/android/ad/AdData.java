package com.elvaren.android.ad;

/**
 * An ad's icon: where it comes from ("server": downloaded from its url into the cache directory
 * under its file name; "local": bundled), and whether it can be shown.
 */
public class AdData {
    private final String iconSource;
    private final String iconUrl;
    private final String iconFileName;
    private boolean iconAvailable;

    public AdData(String iconSource, String iconUrl, String iconFileName) {
        this.iconSource = iconSource;
        this.iconUrl = iconUrl;
        this.iconFileName = iconFileName;
    }

    public String getIconSource() {
        return iconSource;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getIconFileName() {
        return iconFileName;
    }

    public void setIconAvailable(boolean iconAvailable) {
        this.iconAvailable = iconAvailable;
    }
}
