/*
 * Dialog that asks for a folder name and passes the typed text to a PathConfirmListener. Views are
 * looked up and wired in onCreate, so they exist only once the dialog has been created. A clear
 * button and a hint view swap visibility with the input's focus and content: the clear button
 * shows while editing, and the hint shows when the field is empty and unfocused.
 */
package com.cysavan.android.gpulumera.camera.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.ui.RippleRelativeLayout;

public class MkdirDialog extends Dialog {
    private EditText nameInput;
    private TextView hintView;
    private ImageView clearButton;
    private RippleRelativeLayout cancelButton;
    private RippleRelativeLayout confirmButton;

    /**
     * Must be set with setPathConfirmListener before the confirm button is tapped, because the
     * confirm handler calls it directly.
     */
    private PathConfirmListener pathListener;

    public MkdirDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_setting_mkdir);

        nameInput = (EditText) findViewById(R.id.et_mkdir_name);
        hintView = (TextView) findViewById(R.id.tv_mkdir_hint);
        clearButton = (ImageView) findViewById(R.id.iv_mkdir_clear);
        cancelButton = (RippleRelativeLayout) findViewById(R.id.ly_mkdir_cancel);
        confirmButton = (RippleRelativeLayout) findViewById(R.id.ly_mkdir_confirm);

        cancelButton.setOnClickRippleListener(new RippleClickListener() {
            @Override
            public void onClickRipple(View v) {
                dismiss();
            }
        });

        confirmButton.setOnClickRippleListener(new RippleClickListener() {
            @Override
            public void onClickRipple(View v) {
                // The raw text is passed as it is, an empty string included, and confirming does
                // not dismiss the dialog.
                String newPath = nameInput.getText().toString();
                pathListener.confirmPathName(newPath);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the empty state: clear button hidden, hint shown, focus dropped and
                // the soft keyboard kept hidden.
                clearButton.setVisibility(View.INVISIBLE);
                hintView.setVisibility(View.VISIBLE);
                nameInput.setText("");
                nameInput.clearFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });

        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    clearButton.setVisibility(View.VISIBLE);
                    hintView.setVisibility(View.INVISIBLE);
                } else {
                    String inputText = nameInput.getText().toString();
                    if (inputText.isEmpty()) {
                        clearButton.setVisibility(View.INVISIBLE);
                        hintView.setVisibility(View.VISIBLE);
                        nameInput.clearFocus();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }
            }
        });
    }

    public void setPathConfirmListener(MkdirDialog.PathConfirmListener ly) {
        pathListener = ly;
    }

    public interface PathConfirmListener {
        void confirmPathName(String path);
    }
}
