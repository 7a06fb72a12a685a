package com.elvaren.base.helper;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LayoutUtils {

    /** Reads a whole asset as UTF-8 text. */
    public static String readAssetAsString(Context context, String assetName) throws IOException {
        InputStream in = context.getAssets().open(assetName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Places a round button inside a bar of barHeight: it takes the bar's height, is padded by
     * paddingTop/paddingBottom so its image stays square, sits sideMargin from the left or right
     * edge, and is shifted down by translationY. The button's parent is a RelativeLayout.
     */
    public static void applyButtonPaddingLayout(View button, int barHeight, boolean alignLeft, int sideMargin,
                                                int paddingTop, float translationY, int paddingBottom) {
        if (button == null) {
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        params.height = barHeight;
        params.width = barHeight - paddingTop - paddingBottom;
        params.addRule(alignLeft ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
        if (alignLeft) {
            params.leftMargin = sideMargin;
        } else {
            params.rightMargin = sideMargin;
        }
        button.setLayoutParams(params);
        button.setPadding(0, paddingTop, 0, paddingBottom);
        button.setTranslationY(translationY);
    }
}
