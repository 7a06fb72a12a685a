/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.base.db;

import android.app.Activity;
import android.content.Context;

import com.mobvista.msdk.base.core.SdkCore;

public class ActivityHelper {
    public static Context getContext(Activity activity) {
        return activity != null ? activity.getApplicationContext() : SdkCore.getInstance().getContext();
    }
}
