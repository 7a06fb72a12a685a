/* Plain stand-in for the Google Mobile Ads SDK (legacy native "formats" API): not the real SDK. */
package com.google.android.gms.ads;

/** The stand-in's ads are image ads: none has video content. */
public class VideoController {
    public boolean hasVideoContent() {
        return false;
    }
}
