/* Plain stand-in for the Google Mobile Ads SDK (legacy native "formats" API): not the real SDK. */
package com.google.android.gms.ads.formats;

/** Present so that checks for the SDK by class name find it. */
public interface NativeCustomTemplateAd {
}
