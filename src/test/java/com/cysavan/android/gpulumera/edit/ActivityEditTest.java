package com.cysavan.android.gpulumera.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.extern.ActivityExternBeautyEdit;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.host.ProgramStart;
import com.cysavan.android.gpulumera.ui.BeautyHost;
import com.cysavan.android.gpulumera.ui.EditDrawView;
import com.cysavan.android.gpulumera.extern.ActivityExternEdit;
import com.cysavan.android.gpulumera.extern.ActivityExternEditEffect;
import com.cysavan.android.gpulumera.extern.ActivityExternEditFilter;
import com.elvaren.android.engine.GlCapsShadow;
import com.elvaren.android.engine.filter.Filter;
import com.elvaren.android.engine.filter.GlProgram;
import com.elvaren.android.engine.view.GLTextureBase;
import com.elvaren.android.filter.ui.FilterPagerAdapter;
import com.elvaren.android.sticker.StickerHost;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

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

    /**
     * Tool i of the face menu opened on the photo, once its detection is done and it is drawn. On the default 320x470
     * screen the photo's 233x350 preview stands at x 43.5 above the menu; its (x, y) is (x * 12 / 7, y * 12 / 7) of the
     * working bitmap.
     */
    private static View openTool(ActivityEdit editor, int i) throws Exception {
        editor.findViewById(R.id.btn_edit_face).performClick();
        ((ViewGroup) editor.findViewById(R.id.ly_face_tools)).getChildAt(i).performClick();
        BeautyHost.await(() -> editor.findViewById(R.id.pb_tool).getVisibility() != View.VISIBLE);
        View tool = ((ViewGroup) editor.findViewById(R.id.ly_edit_tool)).getChildAt(0);
        BeautyHost.render(tool);
        return tool;
    }

    /** A finger on the screen from (x0, y0) to (x1, y1) of the photo's preview. */
    private static void drag(ActivityEdit editor, float x0, float y0, float x1, float y1) {
        BeautyHost.drag(editor.getWindow().getDecorView(), 43.5f + x0, y0, 43.5f + x1, y1);
    }

    /** Apply, and the tool closed once its edit is in the working bitmap. */
    private static void apply(ActivityEdit editor) throws Exception {
        editor.findViewById(R.id.btn_tool_save).performClick();
        BeautyHost.await(() -> editor.findViewById(R.id.ly_edit_tool).getVisibility() == View.GONE);
    }

    /** The passes of a filter, or of the photo view's shader. */
    static List<GlProgram> passes(Filter filter) {
        return ReflectionHelpers.getField(filter, "passes");
    }

    static List<GlProgram> passes(ActivityEdit editor) {
        return passes(((GLTextureBase) editor.findViewById(R.id.gl_edit_photo)).getShader());
    }

    /** A 400x300 crop of the photo, opened in the editor: on the default screen its 320x240 preview stands at y 55. */
    private ActivityEdit openWide() throws Exception {
        File file = new File(app.getCacheDir(), "wide.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(original, 0, 0, 400, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Robolectric.buildActivity(ActivityEdit.class, new Intent().setData(Uri.fromFile(file))).setup().get();
    }

    /** How many pixels of the working bitmap the edit changed in the square of half-size r around (x, y). */
    private int changed(float x, float y, float r) {
        return BeautyHost.changed(original, AppConfig.resultBitmap, BeautyHost.around(x, y, r, 1));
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
        // the view takes the filter's passes on its GL thread
        assertNotNull(editor.filterShader);
        BeautyHost.await(() -> passes(editor).equals(passes(editor.filterShader)));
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

    @Test
    public void anEyeMarkDraggedOnAWidePhotoEnlargesItWhereItWasDropped() throws Exception {
        ActivityEdit editor = openWide();
        openTool(editor, 0);
        // The marks start at (128, 175) and (256, 175) of the area above the menu (2/5 and 4/5 of the screen's width, half
        // the area's height); the first is dragged 60 up, to (160, 75) of the working bitmap.
        View screen = editor.getWindow().getDecorView();
        BeautyHost.drag(screen, 128, 175, 128, 115);
        BeautyHost.render(screen);
        ((SeekBar) editor.findViewById(R.id.sb_tool)).setProgress(16);
        BeautyHost.await(() -> editor.findViewById(R.id.pb_tool).getVisibility() != View.VISIBLE);
        apply(editor);
        // The photo changes 45 px to either side of the dropped mark, and not where it started.
        assertTrue(changed(115, 75, 10) > 200);
        assertTrue(changed(205, 75, 10) > 200);
        assertEquals(0, changed(160, 150, 10));
    }

    @Test
    public void darkCirclesPaintUnderTheFingerBeforeTheSliderMovesUndoRedoAndApply() throws Exception {
        ActivityEdit editor = Robolectric.buildActivity(ActivityEdit.class, new Intent().setData(photo)).setup().get();
        openTool(editor, 1);
        View screen = editor.getWindow().getDecorView();
        RectF all = new RectF(0, 0, screen.getWidth(), screen.getHeight());
        Bitmap before = BeautyHost.render(screen);
        drag(editor, 140, 245, 190, 245);
        Bitmap stroked = BeautyHost.render(screen);
        editor.findViewById(R.id.btn_tool_undo).performClick();
        assertEquals(0, BeautyHost.changed(before, BeautyHost.render(screen), all));
        editor.findViewById(R.id.btn_tool_redo).performClick();
        assertEquals(0, BeautyHost.changed(stroked, BeautyHost.render(screen), all));
        apply(editor);
        assertTrue(changed(165 * 12 / 7, 245 * 12 / 7, 10) > 300);
        assertEquals(0, changed(100, 150, 40));
    }

    @Test
    public void mosaicsSliderWidensTheDabUnderTheFinger() throws Exception {
        ActivityEdit editor = openWide();
        editor.findViewById(R.id.btn_edit_face).performClick();
        ((ViewGroup) editor.findViewById(R.id.ly_face_tools)).getChildAt(5).performClick();
        BeautyHost.await(() -> editor.findViewById(R.id.pb_tool).getVisibility() != View.VISIBLE);
        ((SeekBar) editor.findViewById(R.id.sb_tool)).setProgress(20);
        // A tap on the photo's centre, the screen's (160, 175), before the tool is drawn.
        View screen = editor.getWindow().getDecorView();
        StickerHost.touch(screen, MotionEvent.ACTION_DOWN, 160, 175);
        StickerHost.touch(screen, MotionEvent.ACTION_UP, 160, 175);
        apply(editor);
        // 32 dp around the photo's centre (200, 150): 35 px to either side is inside, where the 12 dp dab at the start
        // did not reach.
        assertTrue(changed(165, 150, 5) > 60);
        assertTrue(changed(235, 150, 5) > 60);
        assertEquals(0, changed(200, 250, 20));
    }

    @Test
    public void smoothSkinShowsThePhotoWhereItStands() throws Exception {
        ActivityEdit editor = Robolectric.buildActivity(ActivityEdit.class, new Intent().setData(photo)).setup().get();
        EditDrawView smooth = (EditDrawView) openTool(editor, 2);
        BeautyHost.await(() -> !smooth.isProcessingSmoothSkin());
        Bitmap screen = BeautyHost.render(editor.getWindow().getDecorView());
        for (int x = 2; x < 230; x += 4) {
            assertEquals(original.getPixel((int) ((x + 0.5f) * 12 / 7), 300) >> 16 & 0xff, screen.getPixel(43 + x, 175) >> 16 & 0xff, 30);
        }
    }

    @Test
    public void tallerKeepsEachStretchThatFitsAndApplyGivesWhatItShows() throws Exception {
        ActivityEdit editor = openWide();
        View taller = openTool(editor, 9);
        // Two stretches kept (5 and 12 on the slider: 15 and 36 rows), then one past the area's height, which keeps the
        // last that fitted (none); Undo takes that one back.
        SeekBar slider = (SeekBar) editor.findViewById(R.id.sb_tool);
        int[] stops = {0, 5, 12, 20};
        for (int i = 1; i < stops.length; i++) {
            BeautyHost.drag(slider, at(slider, stops[i - 1]), 10, at(slider, stops[i]), 10);
        }
        editor.findViewById(R.id.btn_tool_undo).performClick();
        BeautyHost.await(() -> editor.findViewById(R.id.pb_tool).getVisibility() != View.VISIBLE);
        // The photo's rows on screen (280 at the start), and Apply's at the source's scale (300 / 280).
        Bitmap shown = BeautyHost.render(taller);
        int rows = 0;
        for (int y = 0; y < shown.getHeight(); y++) {
            rows += shown.getPixel(shown.getWidth() / 2, y) != 0 ? 1 : 0;
        }
        assertEquals(280 + 15 + 36, rows);
        apply(editor);
        assertEquals(rows * 300 / 280f, AppConfig.resultBitmap.getHeight(), 2);
    }

    /** Where the slider's thumb stands for progress p. */
    private static float at(SeekBar slider, int p) {
        return slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) * p / (float) slider.getMax();
    }
}
