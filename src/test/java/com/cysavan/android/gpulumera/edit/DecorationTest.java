/*
 * Robolectric tests of the editor's decoration panel, run against a StickerHost that is started
 * before each test and stopped after it. open writes a solid-colour 300x400 PNG to the cache and
 * launches ActivityEdit on it, with an optional navigation target. Each test then clicks through
 * the effect pager's tabs, using the host's idle and waitFor to pace the asynchronous loads. One
 * test checks the shader passes the photo view takes; the other checks the pixels of the saved
 * file. pick holds the tap sequence that opens a category and chooses an item, shared by the light
 * and frame tabs.
 */
package com.cysavan.android.gpulumera.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.edit.effect.EffectFragment;
import com.elvaren.android.engine.GlCapsShadow;
import com.elvaren.android.engine.filter.GlProgram;
import com.elvaren.android.filter.ui.FilterPagerAdapter;
import com.elvaren.android.sticker.StickerHost;
import com.elvaren.android.sticker.adapter.StickerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The decoration panel on a photo, from the program's start, with the local effect and sticker server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GlCapsShadow.class)
public class DecorationTest {
    /**
     * A new host for each test; its app supplies the cache directory that open writes into.
     */
    private StickerHost host;

    @Before
    public void setUp() throws Exception {
        host = new StickerHost();
        // Started before every test and stopped in tearDown, so no host outlives its test.
        host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A 300x400 photo of one colour, opened in the editor as the album opens it. */
    private ActivityEdit open(int colour, String target) throws Exception {
        // Each call uses the same file name, so a second open in one test would overwrite the
        // first photo.
        File file = new File(host.app.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel with the colour; a colour of 0 gives fully transparent
        // black.
        photo.eraseColor(colour);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // A null target passes no navigation extra, so the editor opens on its default screen.
        ActivityEdit editor = Robolectric.buildActivity(ActivityEdit.class, new Intent().setData(Uri.fromFile(file))
                .putExtra(ActivityEdit.EXTRA_NAV_TARGET, target)).setup().get();
        // A second of idling lets the panel for the target appear before the test looks it up.
        StickerHost.idle(1000);
        return editor;
    }

    @Test
    public void aLightEffectAndAFrameMakeTheEffectGroupThatThePhotoShowsAfterItsFilter() throws Exception {
        final ActivityEdit editor = open(0, "nav_decoration light_effect");
        EffectFragment panel = (EffectFragment) editor.getSupportFragmentManager().findFragmentById(R.id.ly_edit_effect);
        View root = panel.getView();
        ViewPager pager = (ViewPager) root.findViewById(R.id.pager_effect);
        assertEquals(1, pager.getCurrentItem());

        // Light tab: the lens category, its first item.
        pick(root, pager, 1);
        // The light effect is added asynchronously, so the test waits until the group exists and
        // holds one member.
        StickerHost.waitFor(() -> editor.effectGroup != null && editor.effectGroup.size() == 1);
        // Frame tab: the polaroid category, its first item; the light stays.
        pager.setCurrentItem(2);
        StickerHost.idle(500);
        pick(root, pager, 2);
        // A second member after the frame pick shows the light was kept, not replaced.
        StickerHost.waitFor(() -> editor.effectGroup.size() == 2);

        // Back to the menu, and a filter of the strip: the photo shows the filter's passes, then the effect's, as save renders them.
        for (int i = 0; i < 3 && editor.findViewById(R.id.ly_edit_menu).getVisibility() != View.VISIBLE; i++) {
            editor.onBackPressed();
        }
        editor.findViewById(R.id.btn_edit_filter).performClick();
        StickerHost.idle(500);
        ((FilterPagerAdapter) ((ViewPager) editor.findViewById(R.id.vp_edit_filter)).getAdapter()).getRecyclerView(0)
                .findViewHolderForAdapterPosition(1).itemView.performClick();
        // The expected order is the filter's passes first, then the effect group's. waitFor is
        // needed because the view takes the passes on its GL thread.
        List<GlProgram> both = new ArrayList<>(ActivityEditTest.passes(editor.filterShader));
        both.addAll(ActivityEditTest.passes(editor.effectGroup));
        StickerHost.waitFor(() -> ActivityEditTest.passes(editor).equals(both));
    }

    @Test
    public void aStickerIsSavedOnThePhotoAsItIsAfterThePanelOpened() throws Exception {
        // An opaque colour, so both the corner checks and the count of changed pixels have a fixed
        // reference.
        ActivityEdit editor = open(0xff2080c0, null);
        editor.findViewById(R.id.btn_edit_decoration).performClick();
        StickerHost.idle(1000);
        EffectFragment panel = (EffectFragment) editor.getSupportFragmentManager().findFragmentById(R.id.ly_edit_effect);
        ((ViewPager) panel.getView().findViewById(R.id.pager_effect)).setCurrentItem(0);
        StickerHost.idle(1000);

        // Sticker tab: a pack of the strip, its first sticker.
        StickerFragment stickers = (StickerFragment) panel.getChildFragmentManager().findFragmentByTag(EffectFragment.TAG);
        assertNotNull(stickers);
        RecyclerView strip = (RecyclerView) stickers.getView().findViewById(R.id.lv_sticker);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the idle before this line matters.
        View pack = strip.findViewHolderForAdapterPosition(3).itemView;
        float x = pack.getX() + pack.getWidth() / 2f, y = pack.getY() + pack.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time form a tap. getX/getY are relative to the
        // strip, which is the parent of the pack item.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        StickerHost.idle(1000);
        ((RecyclerView) stickers.getView().findViewById(R.id.rv_sticker_grid)).getChildAt(1).performClick();
        StickerHost.waitFor(() -> stickers.hasStickers());

        editor.onBackPressed();
        editor.onBackPressed();
        StickerHost.idle(500);
        editor.findViewById(R.id.btn_edit_save).performClick();
        // Exactly one saved file is expected in the save folder.
        File[] saved = AppConfig.saveFolder(editor).listFiles();
        assertEquals(1, saved.length);
        // The photo's own pixels away from the sticker, and the sticker drawn into the photo.
        Bitmap photo = BitmapFactory.decodeStream(new FileInputStream(saved[0]));
        assertEquals(300, photo.getWidth());
        assertEquals(400, photo.getHeight());
        // Corners sit 2 px inside each edge. The summed channel difference must stay under 12; for
        // example 0x1f82c1 differs by 1+2+1=4 and passes.
        for (int[] corner : new int[][]{{2, 2}, {297, 2}, {2, 397}, {297, 397}}) {
            int pixel = photo.getPixel(corner[0], corner[1]);
            assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 0x20) + Math.abs(Color.green(pixel) - 0x80) + Math.abs(Color.blue(pixel) - 0xc0) < 12);
        }
        int drawn = 0;
        for (int row = 0; row < 400; row++) {
            for (int col = 0; col < 300; col++) {
                // Counts pixels of the working bitmap that differ in any way from the photo's
                // colour; more than 1000 of its 120000 pixels must differ.
                drawn += AppConfig.resultBitmap.getPixel(col, row) != 0xff2080c0 ? 1 : 0;
            }
        }
        assertTrue(drawn > 1000);
    }

    /** Opens the first category of the tab's menu and taps its first item in the sheet. */
    private static void pick(View root, ViewPager pager, int tab) {
        // The light and frame pages are the pager's children, in that order (the sticker page has no view).
        pager.getChildAt(tab - 1).findViewById(R.id.ly_effect_menu_one).performClick();
        StickerHost.idle(1000);
        ViewGroup sheet = (ViewGroup) root.findViewById(R.id.ly_effect_select_grid);
        // The grid is taken to be the sheet's last child, the one added for the opened category.
        RecyclerView grid = (RecyclerView) sheet.getChildAt(sheet.getChildCount() - 1);
        // findViewHolderForAdapterPosition returns null unless that position is laid out, which
        // the idle above allows for.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
    }
}
