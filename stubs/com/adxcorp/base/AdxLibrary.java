/* Plain stand-in for the Adx (com.adxcorp) SDK, which ships these com.mopub.nativeads classes: not the real SDK. */
package com.adxcorp.base;

import android.content.Context;
import android.util.Log;

public class AdxLibrary {
    public static void init(Context context) {
        Log.d("AdxStub", "init " + context.getPackageName());
    }
}
