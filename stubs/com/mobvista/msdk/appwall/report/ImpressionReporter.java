/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.appwall.report;

import com.mobvista.msdk.base.utils.LogUtil;

/** Reports a wall impression: the stand-in logs the URL instead of calling it. */
public class ImpressionReporter {
    public void report(String url) {
        LogUtil.d("MVReport", "wall impression " + url);
    }
}
