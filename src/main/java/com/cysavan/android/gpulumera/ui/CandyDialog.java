package com.cysavan.android.gpulumera.ui;

import android.content.Context;

import com.elvaren.base.ui.CustomAlertDialog;

/**
 * The app's alert dialog: the base dialog with the base layout (title, message, two buttons).
 */
public class CandyDialog extends CustomAlertDialog {

    public CandyDialog(Context context, String title, String content, DialogResultListener listener) {
        super(context, title, content, listener);
    }
}
