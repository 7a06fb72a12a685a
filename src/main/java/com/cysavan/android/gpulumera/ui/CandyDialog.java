package com.cysavan.android.gpulumera.ui;

import android.content.Context;

import com.cysavan.android.gpulumera.R;
import com.elvaren.base.ui.CustomAlertDialog;

/**
 * The app's alert dialog: the base dialog, plus the app's own custom layouts chosen by name with
 * setCustomType. Without a listener of its own, its buttons close it.
 */
public class CandyDialog extends CustomAlertDialog implements CustomAlertDialog.DialogResultListener {

    public enum CustomType {
        FACE_DETECT_FAILED
    }

    private CustomType mCustomType;

    public CandyDialog(Context context) {
        super(context);
        setOnDialogResult(this);
    }

    public CandyDialog(Context context, String title, String content, DialogResultListener listener) {
        super(context, title, content, listener);
    }

    @Override
    public CustomAlertDialog setCustomType(String userClassName) {
        mCustomType = CustomType.valueOf(userClassName);
        return this;
    }

    @Override
    protected int getChideLayoutRes() {
        return mCustomType == CustomType.FACE_DETECT_FAILED ? R.layout.dialog_face_detect_failed : -1;
    }

    @Override
    public void onResultPositive(CustomAlertDialog dialog) {
        dismiss();
    }

    @Override
    public void onResultNegative(CustomAlertDialog dialog) {
        dismiss();
    }
}
