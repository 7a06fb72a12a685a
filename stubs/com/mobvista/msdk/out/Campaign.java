/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.out;

/** One ad: app name, description, images and call to action, with its source type (3 Facebook, 6 AdMob, 7 myTarget). */
public class Campaign {
    protected String appName;
    protected String appDesc;
    protected String iconUrl;
    protected String imageUrl;
    protected String adCall;
    protected String subType;
    protected int type;
    protected Object nativead;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getAdCall() {
        return adCall;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public String getSubType() {
        return subType;
    }

    public int getType() {
        return type;
    }

    public Object getNativead() {
        return nativead;
    }
}
