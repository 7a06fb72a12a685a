/* Plain stand-in for the Google Mobile Ads SDK (legacy native "formats" API): not the real SDK. */
package com.google.android.gms.ads;

/** Ad events of an AdLoader. */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
