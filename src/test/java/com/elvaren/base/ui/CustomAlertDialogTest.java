/*
 * Drives a CustomAlertDialog on a Robolectric activity. It shows the dialog, idles the main
 * looper, and checks the message and the negative button's text. It then clicks the positive and
 * negative buttons and expects the listener to record them in that order. Finally it dismisses the
 * dialog and expects it to be closed.
 */
package com.elvaren.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.elvaren.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomAlertDialogTest {

    @Test
    public void buttonsReportTheirResultAndDismissCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Collects the listener's calls in click order. It is final so that the anonymous listener
        // can add to it.
        final List<String> results = new ArrayList<>();
        CustomAlertDialog dialog = new CustomAlertDialog(activity, "Delete?", "The photo is removed.",
                new CustomAlertDialog.DialogResultListener() {
                    @Override
                    public void onResultPositive(CustomAlertDialog d) {
                        results.add("positive");
                    }

                    @Override
                    public void onResultNegative(CustomAlertDialog d) {
                        results.add("negative");
                    }
                });
        dialog.show();
        // Runs the main looper's pending work for one second of simulated time, so that show() has
        // taken effect before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("The photo is removed.", ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());
        assertEquals(activity.getString(R.string.dialog_button_nega),
                ((TextView) dialog.findViewById(R.id.tv_dialog_nega)).getText().toString());
        dialog.findViewById(R.id.btn_posi).performClick();
        dialog.findViewById(R.id.btn_nega).performClick();
        assertEquals("[positive, negative]", results.toString());

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
    }
}
