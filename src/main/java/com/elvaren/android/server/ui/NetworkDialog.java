package com.elvaren.android.server.ui;

import android.content.Context;
import android.support.annotation.StringRes;

import com.elvaren.base.tint.TintManager;
import com.elvaren.base.ui.CustomAlertDialog;

/**
 * Asks the user to connect to a network: the message with the caution icon, and the positive and
 * negative buttons that the caller's DialogResultListener handles.
 */
public class NetworkDialog extends CustomAlertDialog {

    public NetworkDialog(Context context, @StringRes int message) {
        super(context, context.getString(message), (DialogResultListener) null);
    }

    /** The caution icon and the button ripple take the colours of the manager's mode. */
    public void setTintManager(TintManager tintManager) {
        if (tintManager != null) {
            setColorType(tintManager.getMode());
            mRippleColor = tintManager.getOverlayColor();
        }
    }
}
