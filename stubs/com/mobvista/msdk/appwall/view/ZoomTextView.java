/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.appwall.view;

import android.content.Context;
import android.widget.TextView;

/** A button text that pulses when zoom is on. */
public class ZoomTextView extends TextView {
    public ZoomTextView(Context context) {
        super(context);
    }

    public void setZoom(boolean zoom) {
        float scale = zoom ? 1.05f : 1f;
        animate().scaleX(scale).scaleY(scale);
    }
}
