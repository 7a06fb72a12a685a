package com.cysavan.android.gpulumera.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.extern.ActivityExternBeautyEdit;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.host.ProgramStart;
import com.cysavan.android.gpulumera.extern.ActivityExternEdit;
import com.cysavan.android.gpulumera.extern.ActivityExternEditEffect;
import com.cysavan.android.gpulumera.extern.ActivityExternEditFilter;
import com.elvaren.android.engine.GlCapsShadow;
import com.elvaren.android.engine.view.GLTextureBase;
import com.elvaren.android.filter.ui.FilterPagerAdapter;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GlCapsShadow.class)
public class ActivityEditTest {
    private Application app;
    private Uri photo;
    private Bitmap original;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Smooth vertical stripes: an edit that moves pixels sideways changes them a lot, JPEG hardly.
        int w = 400, h = 600;
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int v = (int) (128 + 100 * Math.sin(i % w * Math.PI / 12));
            pixels[i] = 0xff000000 | v << 16 | (255 - v) << 8 | 128;
        }
        original = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        File file = new File(app.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        original.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        photo = Uri.fromFile(file);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPhotoChosenInTheAlbumOpensInTheEditor() throws Exception {
        File photos = new File(app.getCacheDir(), "photos");
        ProgramStart.writePhotos(new File(photos, "Camera"), 1, 1);
        ProgramStart.registerMediaStore(photos);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            ActivityAlbum album = Robolectric.buildActivity(ActivityAlbum.class).setup().get();
            idle();
            RecyclerView grid = (RecyclerView) album.findViewById(R.id.recycler_view);
            // the photo's cell (the first cells are the day's header and the ad)
            for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
                grid.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        } finally {
            RxJavaPlugins.reset();
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityEdit.class.getName(), started.getComponent().getClassName());
        ActivityEdit editor = Robolectric.buildActivity(ActivityEdit.class, started).setup().get();
        assertFalse(editor.isFinishing());
        assertEquals(8, AppConfig.resultBitmap.getWidth());
    }

    @Test
    public void eachEditInIntentOpensTheEditorAtItsTarget() {
        Class<?>[] entries = {ActivityExternEdit.class, ActivityExternBeautyEdit.class, ActivityExternEditEffect.class, ActivityExternEditFilter.class};
        String[] targets = {"nav_default_edit", "nav_face_edit", "nav_decoration light_effect", "nav_filter filter"};
        for (int i = 0; i < entries.length; i++) {
            Intent in = i % 2 == 0 ? new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo)
                    : new Intent(Intent.ACTION_EDIT, photo);
            @SuppressWarnings("unchecked")
            Activity entry = Robolectric.buildActivity((Class<Activity>) entries[i], in).setup().get();
            Intent started = shadowOf(entry).getNextStartedActivity();
            assertEquals(ActivityEdit.class.getName(), started.getComponent().getClassName());
            assertEquals(photo, started.getData());
            assertEquals(targets[i], started.getStringExtra(ActivityEdit.EXTRA_NAV_TARGET));

            ActivityEdit editor = Robolectric.buildActivity(ActivityEdit.class, started).setup().get();
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, editor.findViewById(R.id.ly_face_menu).getVisibility());
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, editor.findViewById(R.id.ly_edit_menu).getVisibility());
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, editor.findViewById(R.id.vp_edit_filter).getVisibility());
            // The decoration panel on its light tab.
            Fragment panel = editor.getSupportFragmentManager().findFragmentById(R.id.ly_edit_effect);
            assertEquals(i == 2, panel != null && panel.isVisible());
            if (i == 2) {
                assertEquals(1, ((ViewPager) panel.getView().findViewById(R.id.pager_effect)).getCurrentItem());
            }
        }
    }

    @Test
    public void aTapOnTheFilterStripFiltersThePhotoAndSaveWritesIt() throws Exception {
        ActivityEdit editor = Robolectric.buildActivity(ActivityEdit.class, new Intent().setData(photo)).setup().get();
        editor.findViewById(R.id.btn_edit_filter).performClick();
        ViewPager strip = (ViewPager) editor.findViewById(R.id.vp_edit_filter);
        idle();
        RecyclerView classic = ((FilterPagerAdapter) strip.getAdapter()).getRecyclerView(0);
        classic.findViewHolderForAdapterPosition(1).itemView.performClick();
        // the view takes the filter on its GL thread
        ProgramStart.idle(editor.getWindow().getDecorView());
        assertNotNull(editor.filterShader);
        assertSame(editor.filterShader, ((GLTextureBase) editor.findViewById(R.id.gl_edit_photo)).getShader());
        editor.findViewById(R.id.btn_edit_save).performClick();
        assertEquals(1, AppConfig.saveFolder(editor).listFiles().length);
    }

    @Test
    public void aBeautyToolFromTheFaceMenuChangesThePhotoAndItsSaveReachesTheSavedFile() throws Exception {
        ActivityEdit editor = Robolectric.buildActivity(ActivityEdit.class, new Intent().setData(photo)).setup().get();
        editor.findViewById(R.id.btn_edit_face).performClick();
        ViewGroup tools = (ViewGroup) editor.findViewById(R.id.ly_face_tools);
        assertEquals(12, tools.getChildCount());
        tools.getChildAt(10).performClick();
        idle();
        assertEquals(1, ((ViewGroup) editor.findViewById(R.id.ly_edit_tool)).getChildCount());
        // Straighten by 10 degrees and apply.
        ((SeekBar) editor.findViewById(R.id.sb_tool)).setProgress(20);
        editor.findViewById(R.id.btn_tool_save).performClick();
        idle();
        editor.findViewById(R.id.btn_edit_save).performClick();
        assertTrue(editor.isFinishing());

        File[] saved = AppConfig.saveFolder(editor).listFiles();
        assertEquals(1, saved.length);
        Bitmap file = BitmapFactory.decodeStream(new java.io.FileInputStream(saved[0]));
        assertEquals(original.getWidth(), file.getWidth());
        int moved = 0;
        for (int y = 0; y < file.getHeight(); y += 2) {
            for (int x = 0; x < file.getWidth(); x += 2) {
                if (Math.abs((file.getPixel(x, y) >> 16 & 0xff) - (original.getPixel(x, y) >> 16 & 0xff)) > 40) {
                    moved++;
                }
            }
        }
        assertTrue("moved " + moved, moved > 2000);
    }
}
