/*
 * Robolectric tests that drive the settings screen as a user reaches it, from the camera's
 * settings button. openSettings clicks that button, checks which activity the recorded intent
 * names, and builds the settings activity from that same intent. row then lets the main looper run
 * and looks through the laid-out list children for one whose title matches. The tests use these
 * two helpers to check FAQ entries opening and closing, the filter and sticker sub-screens with
 * the back key, FAQ text per locale, and the save-folder dialog. Tests that change the default
 * locale depend on the @After hook to put it back.
 */
package com.cysavan.android.gpulumera.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.host.ProgramStart;
import com.elvaren.android.engine.GlCapsShadow;
import com.elvaren.android.filter.ui.FilterSettingFragment;
import com.elvaren.android.sticker.adapter.StickerSettingFragment;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit builds a new instance for each test, so this captures the default locale before that
     * test can change it, and restoreLocale resets it afterwards.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** The launcher's settings button opens the settings screen. */
    static ActivitySettings openSettings() {
        // setup() takes the camera activity through its whole start lifecycle, so its views exist
        // before the button is clicked.
        return openSettings(Robolectric.buildActivity(ActivityCameraInternal.class).setup().get());
    }

    static ActivitySettings openSettings(ActivityCameraInternal camera) {
        camera.findViewById(R.id.btn_setting).performClick();
        // The shadow only records started intents and launches nothing; if the click starts no
        // activity this is null and the next line fails with a NullPointerException.
        Intent next = shadowOf(camera).getNextStartedActivity();
        assertEquals(ActivitySettings.class.getName(), next.getComponent().getClassName());
        // The settings activity is built from the captured intent, so any extras the camera put on
        // it reach the screen.
        return Robolectric.buildActivity(ActivitySettings.class, next).setup().get();
    }

    /** The row (or the header, or FAQ entry) showing text, once the list is laid out. */
    static View row(ActivitySettings settings, String text) {
        // Lets a simulated second pass so pending layout work runs. Only children that are laid
        // out are searched, so a row scrolled off screen is not found (see the scrollToPosition in
        // the sticker test).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.rv_settings);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // FAQ entries match on their title view and section headers on theirs. Any other child
            // must itself be a TextView, or the cast below throws ClassCastException.
            View title = child.findViewById(R.id.tv_faq_title) != null ? child.findViewById(R.id.tv_faq_title)
                    : child.findViewById(R.id.tv_navi_head_title) != null ? child.findViewById(R.id.tv_navi_head_title) : child;
            if (text.contentEquals(((TextView) title).getText())) {
                return child;
            }
        }
        // Reaching this point means no laid-out child showed the text.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void faqRowsExpandAndCollapse() {
        ActivitySettings settings = openSettings();
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.rv_settings);
        // The main list has a fixed count of ten items; adding or removing a row breaks this.
        assertEquals(10, list.getAdapter().getItemCount());
        row(settings, "FAQ");

        // Clicking the open-FAQ row replaces the list with FAQ entries, which is why the entry
        // title can be found next.
        row(settings, settings.getString(R.string.setting_faq_open)).performClick();
        View faq = row(settings, "How do I hide filters I do not use?");
        TextView content = (TextView) faq.findViewById(R.id.tv_faq_content);
        assertEquals(View.GONE, content.getVisibility());
        faq.performClick();
        // A second of idling lets the expand finish; the height check confirms the content was
        // actually laid out and did not just become visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, content.getVisibility());
        assertTrue(content.getHeight() > 1);
        assertEquals(settings.getResources().getColor(R.color.setting_faq_color_active_mint),
                ((TextView) faq.findViewById(R.id.tv_faq_title)).getCurrentTextColor());
        faq.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, content.getVisibility());

        // Back from the FAQ list returns to the main list, shown by the save-folder row, and does
        // not finish the activity.
        settings.onBackPressed();
        row(settings, "Save folder");
        assertFalse(settings.isFinishing());
    }

    @Test
    public void filterSettingsOpenFromTheList() {
        ActivitySettings settings = openSettings();
        row(settings, settings.getString(R.string.setting_filter_open)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Assumes the filter screen is the first fragment the manager holds.
        assertTrue(settings.getSupportFragmentManager().getFragments().get(0) instanceof FilterSettingFragment);
        settings.onBackPressed();
        assertFalse(settings.isFinishing());
    }

    @Test
    public void stickerSettingsOpenFromTheListAndCloseOnBack() {
        ActivitySettings settings = openSettings();
        ((RecyclerView) settings.findViewById(R.id.rv_settings)).scrollToPosition(9);
        row(settings, settings.getString(R.string.setting_sticker_open)).performClick();
        // idle() runs only the tasks due now, not tasks delayed into the future.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment stickerSettings = settings.getSupportFragmentManager().getFragments().get(0);
        assertTrue(stickerSettings instanceof StickerSettingFragment);
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stickerSettings.isAdded());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void faqLanguageFollowsTheLocale() {
        assertEquals("How do I hide filters I do not use?", faqTitle(Locale.US, 1));
        assertEquals("쓰지 않는 필터를 숨기려면?", faqTitle(Locale.KOREA, 1));
        assertEquals("如何隱藏不用的濾鏡？", faqTitle(Locale.TAIWAN, 1));
        assertEquals("¿Cómo oculto los filtros que no uso?", faqTitle(Locale.forLanguageTag("es-419"), 1));
        assertEquals("How do I hide filters I do not use?", faqTitle(Locale.FRANCE, 1));
    }

    /**
     * The default locale is set before the adapter is built and bound, so the locale is already in
     * place whenever the adapter reads it.
     */
    private static String faqTitle(Locale locale, int position) {
        Locale.setDefault(locale);
        Context context = RuntimeEnvironment.getApplication();
        FaqAdapter adapter = new FaqAdapter(context);
        // View type 0 and a bare FrameLayout as parent are enough to inflate a holder without a
        // RecyclerView.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.tv_faq_title)).getText().toString();
    }

    @Test
    @Config(shadows = {GlCapsShadow.class, ProgramStart.DeviceCamera.class})
    public void theNextPhotoGoesToANewSaveFolder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The camera starts from the package's launch intent, as it would from the launcher.
        ActivityCameraInternal camera = ProgramStart.launch(ActivityCameraInternal.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ActivitySettings settings = openSettings(camera);
        File gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The save-folder row shows the current folder path, DCIM/Camera here; clicking it opens
        // the MkdirDialog.
        row(settings, new File(gallery, "Camera").getPath()).performClick();
        MkdirDialog dialog = (MkdirDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_mkdir_name)).setText("Trips");
        dialog.findViewById(R.id.ly_mkdir_confirm).performClick();
        // A confirm with a name closes the dialog, and the list then shows the new path.
        assertFalse(dialog.isShowing());
        row(settings, new File(gallery, "Trips").getPath());
        settings.finish();

        // Frames reach the camera before the shutter; idling its decor view lets the capture
        // finish writing before the folders are checked.
        ProgramStart.deliverFrames(camera, 2);
        camera.findViewById(R.id.btn_shutter).performClick();
        ProgramStart.idle(camera.getWindow().getDecorView());
        // Exactly one photo lands in the new folder, and the old default folder is never created.
        assertEquals(1, new File(gallery, "Trips").listFiles().length);
        assertFalse(new File(gallery, "Camera").exists());
    }

    @Test
    public void mkdirDialogRefusesAnEmptyName() {
        ActivitySettings settings = openSettings();
        // The row is located by the configured folder's path, so the test does not depend on which
        // default is in use.
        row(settings, AppConfig.saveFolder(settings).getPath()).performClick();
        MkdirDialog dialog = (MkdirDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ly_mkdir_confirm).performClick();

        // An empty name keeps the dialog open and leaves the folder at its default, Camera.
        assertTrue(dialog.isShowing());
        assertEquals("Camera", AppConfig.saveFolder(settings).getName());
    }
}
