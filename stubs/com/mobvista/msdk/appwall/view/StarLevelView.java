/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.appwall.view;

import android.content.Context;
import android.view.View;

/** One rating star: a gold square when on, grey when off. */
public class StarLevelView extends View {
    public StarLevelView(Context context) {
        super(context);
    }

    public void setState(boolean on) {
        setBackgroundColor(on ? 0xFFFFC107 : 0xFFBDBDBD);
    }
}
