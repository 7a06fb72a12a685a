/* Plain stand-in for the Google Mobile Ads SDK (legacy native "formats" API): not the real SDK. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String appId) {
        Log.d("GmsAdsStub", "initialize " + appId);
    }
}
