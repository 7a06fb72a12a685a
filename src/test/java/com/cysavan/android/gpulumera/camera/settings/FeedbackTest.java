/*
 * Exercises the feedback form under Settings against a temporary photo library registered in the
 * shadow media store. Before each test the form is opened; photos are attached by playing back the
 * album picker's result. One test sends text and two pictures and reads the sent report back from
 * a toast. The other shows an oversize picture being refused, and that cancelling with text typed
 * brings up a confirm dialog instead of closing.
 */
package com.cysavan.android.gpulumera.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.host.ProgramStart;
import com.cysavan.android.gpulumera.ui.BeautyHost;
import com.cysavan.android.gpulumera.ui.CandyDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Uri> photos = new ArrayList<>();
    private ActivitySettings settings;
    private View form;

    @Before
    public void openFeedback() throws Exception {
        File camera = new File(folder.getRoot(), "Camera");
        // ProgramStart writes the regular photos here; with IMG_big added, the query below lists
        // four files, the big one last.
        ProgramStart.writePhotos(camera, 3, 1);
        // a 6 MiB picture: alone over the 5 MiB limit
        try (RandomAccessFile big = new RandomAccessFile(new File(camera, "IMG_big.jpg"), "rw")) {
            // Extends the file to 6 << 20 = 6291456 bytes without writing image data; only its
            // size matters here.
            big.setLength(6L << 20);
        }
        ProgramStart.registerMediaStore(folder.getRoot());
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, null, null, "_data")) {
            while (c.moveToNext()) {
                // Each row's id becomes a content Uri of the kind the album hands back.
                photos.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)));
            }
        }

        settings = SettingsTest.openSettings();
        SettingsTest.row(settings, settings.getString(R.string.setting_feedback_open)).performClick();
        // A second of looper time lets the form fragment be added and laid out before its view is
        // fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        form = ((Fragment) settings.getSupportFragmentManager().findFragmentByTag("send_mail")).getView();
    }

    /** Taps the attach area; the album picker opens, and the user picks photo. */
    private void attach(Uri photo) {
        form.findViewById(R.id.ly_send_mail_attach_file).performClick();
        // The tap starts the album for a result; the test checks it is ActivityAlbum in image-pick
        // mode, then plays back its answer.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(ActivityAlbum.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("isImageGetIntent", false));
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
    }

    @Test
    public void sendsTextAndTwoPicturesFromTheAlbum() throws Exception {
        // Send stays disabled until there is text.
        assertFalse(form.findViewById(R.id.btn_posi).isEnabled());
        ((EditText) form.findViewById(R.id.tv_send_mail_content)).setText("The shutter sound stays on");
        assertTrue(form.findViewById(R.id.btn_posi).isEnabled());
        // The suggestion button sets the report's type to 2, the value the toast below names.
        form.findViewById(R.id.btn_send_mail_type2).performClick();
        attach(photos.get(0));
        // the 8x8 photo, smaller than its preview, shows there with rounded corners
        ImageView preview = (ImageView) form.findViewById(R.id.iv_attach_1);
        // Waits for the first attachment's thumbnail to load before attaching another.
        BeautyHost.await(() -> preview.getDrawable() != null && preview.getDrawable().getIntrinsicWidth() > 0);
        attach(photos.get(1));
        assertEquals(View.VISIBLE, form.findViewById(R.id.iv_attach_close_1).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.iv_attach_close_2).getVisibility());
        // Two pictures attached show two close buttons, and the third slot stays empty.
        assertEquals(View.GONE, form.findViewById(R.id.iv_attach_close_3).getVisibility());

        form.findViewById(R.id.btn_posi).performClick();
        // The report comes back through the latest toast, listing type, text and each attachment's
        // file Uri, with null for an empty slot; the check stops at the opening bracket, past
        // which nothing is fixed here.
        String sent = ShadowToast.getTextOfLatestToast();
        assertTrue(sent, sent.startsWith("Type : 2(SEND_MAIL_TYPE_SUGGEST)\nContent : The shutter sound stays on\n"
                + "Attach1 : file://" + new File(folder.getRoot(), "Camera/IMG_000.jpg").getAbsolutePath()
                + "\nAttach2 : file://" + new File(folder.getRoot(), "Camera/IMG_001.jpg").getAbsolutePath() + "\nAttach3 : null\n["));
        // After sending, two seconds of looper time let the form close itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("send_mail"));
    }

    @Test
    public void overFiveMebibytesIsRefusedAndCancelWithTextAsksFirst() {
        attach(photos.get(3));
        // Refused: slot 1 shows no close button and the attachment hint stays visible.
        assertEquals(View.GONE, form.findViewById(R.id.iv_attach_close_1).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.tv_send_mail_attach_hint).getVisibility());

        ((EditText) form.findViewById(R.id.tv_send_mail_content)).setText("draft");
        // Cancel with text in the box asks for confirmation in a CandyDialog rather than closing
        // the form.
        form.findViewById(R.id.btn_nega).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CandyDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With the dialog left unanswered, the form is still added after two seconds.
        assertTrue(settings.getSupportFragmentManager().findFragmentByTag("send_mail").isAdded());
    }
}
