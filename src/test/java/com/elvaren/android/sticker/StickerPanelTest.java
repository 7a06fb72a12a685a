/*
 * Drives the camera screen's sticker panel under Robolectric through StickerHost: each test starts
 * a host in setUp, opens the panel, picks a pack and clicks grid cells, then checks the
 * StickerCanvas pieces, shared preferences and view visibility. The helpers at the bottom chain
 * together: placeSticker calls openPanel and selectPack and then waits for the first piece, points
 * redraws the canvas and reads a piece's private dstPoints by reflection, and drag sends a down,
 * move, up sequence. The panel field is set only by openPanel, so a test must call it, directly or
 * through placeSticker, before it uses panel.
 */
package com.elvaren.android.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.elvaren.android.sticker.ad.StickerLoader;
import com.elvaren.android.sticker.ad.StickerRepository;
import com.elvaren.android.sticker.adapter.StickerFragment;
import com.elvaren.android.sticker.adapter.StickerListAdapter;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.base.fragment.LayoutSizes;
import com.elvaren.base.ui.bottomsheet.BottomSheetLayout;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sticker panel on the camera screen, from the program's start with the local shop server. */
@RunWith(RobolectricTestRunner.class)
public class StickerPanelTest {
    /**
     * One host per test, built in setUp and stopped in tearDown.
     */
    private StickerHost host;
    private ActivityCameraInternal activity;
    /**
     * Null until openPanel runs.
     */
    private StickerFragment panel;

    @Before
    public void setUp() throws Exception {
        host = new StickerHost();
        // start returns an activity controller; get gives the camera activity that the panel is
        // opened on.
        activity = host.start().get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void catalogueAtStartPutsTeasersFirst() {
        // The store lists 8 items and the offset is 2, so the display list holds the 2 offset
        // entries ahead of 6 more: 2 + 6 = 8.
        assertEquals(8, StickerRepository.storeInfo.categories.allItems.size());
        assertEquals(2, StickerRepository.listOffset);
        assertEquals(2 + 6, StickerLoader.displayStickers.size());
        // Each of the first listOffset entries must be selected and must also be among the user's
        // purchased stickers.
        for (int i = 0; i < 2; i++) {
            StickerItem teaser = StickerLoader.displayStickers.get(i);
            assertTrue(teaser.selected);
            assertTrue(StickerRepository.userInfo.purchase.stickers.contains(teaser));
        }
        // Index 2, the first entry after the offset entries, is the pack with id smile.
        assertEquals("smile", StickerLoader.displayStickers.get(2).stickerId);
    }

    @Test
    public void placeMoveScaleFlipFadeAndRemoveASticker() throws Exception {
        // Pack index 2 is the smile entry from the catalogue test, which is what the
        // STICKER_RECENT check below relies on.
        StickerFragment.StickerCanvas canvas = placeSticker(2);
        assertEquals(1, canvas.pieces.size());
        assertTrue(activity.getSharedPreferences(LayoutSizes.tag, 0).getString("STICKER_RECENT", "").contains("smile"));

        // The ten floats are x,y pairs: the drag from 8-9 moves the piece, so that pair is the
        // centre, and the other four pairs are the corners that the later steps touch.
        float[] p = points(canvas);
        drag(canvas, p[8], p[9], p[8] + 20, p[9] + 10);
        float[] moved = points(canvas);
        // Dragging from the centre translates the piece, so the centre moves by (20, 10), allowing
        // 1 px of error.
        assertEquals(p[8] + 20, moved[8], 1f);
        assertEquals(p[9] + 10, moved[9], 1f);

        // Dragging the corner at 4-5 outward by (30, 30) must increase its distance from the
        // centre, which means the piece was scaled.
        drag(canvas, moved[4], moved[5], moved[4] + 30, moved[5] + 30);
        float[] scaled = points(canvas);
        assertTrue(Math.hypot(scaled[4] - scaled[8], scaled[5] - scaled[9]) > Math.hypot(moved[4] - moved[8], moved[5] - moved[9]));

        // Tapping the corner at 2-3 mirrors the piece; idle(400) runs the pending main-thread work
        // before the matrix is read.
        StickerHost.tap(canvas, scaled[2], scaled[3]);
        StickerHost.idle(400);
        float[] values = new float[9];
        ((android.graphics.Matrix) field(canvas.pieces.get(0), "matrix")).getValues(values);
        // Index 0 of Matrix.getValues is the x scale, which turns negative after a horizontal
        // mirror.
        assertTrue(values[0] < 0);

        // The corner at 6-7 brings up the alpha bar; setting its SeekBar to 100 must write 100
        // into the piece's private alpha field.
        StickerHost.tap(canvas, scaled[6], scaled[7]);
        StickerHost.idle(400);
        SeekBar alpha = (SeekBar) panel.getView().findViewById(R.id.sticker_sb_one);
        assertEquals(View.VISIBLE, panel.getView().findViewById(R.id.ly_sticker_alpha).getVisibility());
        alpha.setProgress(100);
        assertEquals(100, field(canvas.pieces.get(0), "alpha"));

        // The corners are read again after the flip, before the last tap; the corner at 0-1
        // removes the only piece.
        float[] last = points(canvas);
        StickerHost.tap(canvas, last[0], last[1]);
        assertEquals(0, canvas.pieces.size());
    }

    @Test
    public void okKeepsTheStickersAndBackDiscardsThem() throws Exception {
        // Pack 3 is used here; OK must lock the canvas, keep its one piece and show the camera's
        // sticker button.
        StickerFragment.StickerCanvas canvas = placeSticker(3);
        panel.getView().findViewById(R.id.btn_sticker_ok).performClick();
        StickerHost.idle(1000);
        assertTrue(panel.isStickerLocked());
        assertEquals(1, canvas.pieces.size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_sticker).getVisibility());

        // That button unlocks the panel again. Back then raises a dialog, and its positive button
        // clears the canvas and removes the fragment.
        activity.findViewById(R.id.btn_sticker).performClick();
        StickerHost.idle(1000);
        assertFalse(panel.isStickerLocked());
        activity.onBackPressed();
        StickerHost.idle(500);
        // The newest dialog shown in the test, which is the reset prompt raised by back.
        android.app.Dialog reset = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        reset.findViewById(R.id.btn_posi).performClick();
        StickerHost.idle(1500);
        assertEquals(0, canvas.pieces.size());
        assertFalse(panel.isAdded());
    }

    @Test
    public void aLockedPackShowsTheRewardBarAndPlacesNothing() {
        // Pack 0 is one of the offset entries, so the reward bar shows and a grid click places
        // nothing, even after 1 s.
        openPanel();
        selectPack(0);
        assertEquals(View.VISIBLE, panel.getView().findViewById(R.id.ly_reward).getVisibility());
        RecyclerView grid = (RecyclerView) panel.getView().findViewById(R.id.rv_sticker_grid);
        grid.getChildAt(0).performClick();
        StickerHost.idle(1000);
        assertEquals(0, panel.getStickerView().pieces.size());
    }

    @Test
    public void theCanvasTakesAtMostTwentyStickers() throws Exception {
        // The canvas is filled to 20 pieces directly with addImage, using copies of a 64x64
        // bitmap; a grid click after that must not add a 21st piece.
        StickerFragment.StickerCanvas canvas = placeSticker(2);
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        while (canvas.pieces.size() < 20) {
            canvas.addImage(bitmap.copy(Bitmap.Config.ARGB_8888, false), "smile", 1);
        }
        selectPack(2);
        ((RecyclerView) panel.getView().findViewById(R.id.rv_sticker_grid)).getChildAt(0).performClick();
        StickerHost.idle(2000);
        assertEquals(20, canvas.pieces.size());
    }

    @Test
    public void packsHiddenInSettingsLeaveTheStripAndAnAddedOneJoinsIt() {
        // The last strip entry opens the settings list. Tapping the image in settings row 1 and
        // then done must leave the strip one entry shorter.
        openPanel();
        RecyclerView strip = (RecyclerView) panel.getView().findViewById(R.id.lv_sticker);
        int count = strip.getAdapter().getItemCount();
        // RecyclerView only binds the rows it lays out, so it scrolls to the last position first;
        // otherwise findViewHolderForAdapterPosition could return null.
        strip.scrollToPosition(count - 1);
        StickerHost.idle(500);
        strip.findViewHolderForAdapterPosition(count - 1).itemView.findViewById(R.id.btn_sticker_item).performClick();
        StickerHost.idle(1000);
        RecyclerView settings = (RecyclerView) panel.getView().findViewById(R.id.rv_sticker_setting);
        settings.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_sticker).performClick();
        panel.getView().findViewById(R.id.tv_sticker_setting_done).performClick();
        StickerHost.idle(1000);
        assertEquals(count - 1, strip.getAdapter().getItemCount());

        // A pack added in front keeps the selection on its own sticker and joins the full list.
        StickerListAdapter list = (StickerListAdapter) strip.getAdapter();
        // With position 1 selected, adding an item must move the selected sticker index up by one,
        // so index k becomes k + 1.
        list.setSelectedPosition(1);
        int selected = list.getSelectedStickerIndex();
        list.addSticker(new StickerItem());
        assertEquals(selected + 1, list.getSelectedStickerIndex());

        // The prefs are cleared first, so any STICKER_SETTING value read afterwards can only have
        // been written when the panel was removed.
        host.app.getSharedPreferences(LayoutSizes.tag, 0).edit().clear().commit();
        activity.getSupportFragmentManager().beginTransaction().remove(panel).commitNow();
        assertTrue(host.app.getSharedPreferences(LayoutSizes.tag, 0).getString("STICKER_SETTING", "").contains("smile"));
    }

    // ----------- helpers

    private void openPanel() {
        panel = StickerHost.open(activity);
    }

    /**
     * Selects through the host and then checks that the grid's bottom sheet ended up expanded, so
     * every caller starts with the grid open.
     */
    private void selectPack(int index) {
        StickerHost.selectPack(panel, index);
        assertEquals(BottomSheetLayout.State.EXPANDED, ((BottomSheetLayout) panel.getView().findViewById(R.id.ly_sticker_grid)).getState());
    }

    /**
     * Opens the panel, picks the pack, clicks grid child 1 and blocks until the canvas holds
     * exactly one piece, then returns that canvas.
     */
    private StickerFragment.StickerCanvas placeSticker(int pack) {
        openPanel();
        selectPack(pack);
        RecyclerView grid = (RecyclerView) panel.getView().findViewById(R.id.rv_sticker_grid);
        grid.getChildAt(1).performClick();
        StickerFragment.StickerCanvas canvas = panel.getStickerView();
        StickerHost.waitFor(() -> canvas.pieces.size() == 1);
        return canvas;
    }

    /** The selected piece's corners and centre as last drawn (the canvas hit-tests against them). */
    private static float[] points(StickerFragment.StickerCanvas canvas) throws Exception {
        // Draws onto a throwaway bitmap of at least 1x1, because createBitmap rejects a zero size,
        // as an unlaid-out canvas would give; the draw refreshes the pieces' dstPoints, and the
        // last piece's points are cloned so the caller keeps its own array.
        canvas.draw(new Canvas(Bitmap.createBitmap(Math.max(1, canvas.getWidth()), Math.max(1, canvas.getHeight()), Bitmap.Config.ARGB_8888)));
        return ((float[]) field(canvas.pieces.get(canvas.pieces.size() - 1), "dstPoints")).clone();
    }

    /**
     * getDeclaredField only searches the object's own class, so a field inherited from a
     * superclass would throw NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * A full gesture: down at the start point, a single move straight to the end point, and up
     * there.
     */
    private static void drag(View v, float x0, float y0, float x1, float y1) throws Exception {
        StickerHost.touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        StickerHost.touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        StickerHost.touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

}
