/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.base.core;

import android.content.Context;

import com.mobvista.msdk.base.entity.PendingInstall;
import com.mobvista.msdk.base.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class SdkCore {
    private static final SdkCore instance = new SdkCore();
    private static final List<PendingInstall> pendingInstalls = new ArrayList<>();
    private Context context;

    public static SdkCore getInstance() {
        return instance;
    }

    public static List<PendingInstall> getPendingInstalls() {
        return pendingInstalls;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** The app id is the app's package. */
    public String getAppId() {
        return context == null ? null : context.getPackageName();
    }

    /** Campaigns whose app is already installed are logged as such and dropped. */
    public void checkPendingInstalls() {
        for (PendingInstall install : pendingInstalls) {
            LogUtil.d("MVReport", "installed " + install.packageName + " for campaign " + install.campaignId);
        }
        pendingInstalls.clear();
    }
}
