/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.base.common.report;

import android.content.Context;

import com.mobvista.msdk.base.utils.LogUtil;

/** Tracks an ad impression: the stand-in logs the URL instead of calling it. */
public class ImpressionTracker {
    public ImpressionTracker(Context context) {
    }

    public void track(String url) {
        LogUtil.d("MVReport", "ad impression " + url);
    }
}
