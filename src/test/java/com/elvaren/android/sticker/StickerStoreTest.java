/*
 * Runs the reward unlock and the purchase sync end to end under Robolectric. The first test goes
 * from an offset entry in the camera panel through the store activity and its reward dialog, back
 * into the panel, out to files on disk and through a restart. The second test pushes a purchase
 * list that contains an id the server refuses through saveStickerData. Both tests read the static
 * StickerRepository and StickerLoader state, which is why the restart calls resetStatics before
 * start.
 */
package com.elvaren.android.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.support.v7.widget.RecyclerView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.elvaren.android.sticker.ad.StickerLoader;
import com.elvaren.android.sticker.ad.StickerRepository;
import com.elvaren.android.sticker.adapter.StickerFragment;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.android.sticker.store.ActivityStickerStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The sticker store and the purchase sync, from the program's start with the local shop server. */
@RunWith(RobolectricTestRunner.class)
public class StickerStoreTest {
    /**
     * Built per test but started inside each test, because the first test starts it twice.
     */
    private StickerHost host;

    @Before
    public void setUp() throws Exception {
        host = new StickerHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void aPackUnlockedThroughTheRewardIsUsableSyncedAndKeptAfterARestart() throws Exception {
        ActivityController<ActivityCameraInternal> camera = host.start();
        StickerFragment panel = StickerHost.open(camera.get());
        // The id of the first entry is captured before the unlock; it must travel to the store as
        // the stickerId extra.
        String teaser = StickerLoader.displayStickers.get(0).stickerId;
        StickerHost.selectPack(panel, 0);
        panel.getView().findViewById(R.id.ly_reward).performClick();

        // Robolectric records activities started for result instead of launching them, so the
        // store is built by hand from the recorded intent.
        ShadowActivity.IntentForResult request = shadowOf(camera.get()).getNextStartedActivityForResult();
        assertEquals(ActivityStickerStore.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(teaser, request.intent.getStringExtra("stickerId"));
        ActivityController<ActivityStickerStore> store = Robolectric.buildActivity(ActivityStickerStore.class, request.intent).setup();
        StickerHost.idle(500);
        // The store shows its reward dialog under the tag RewardAdDialog, and the sticker is not
        // owned yet.
        DialogFragment reward = (DialogFragment) store.get().getFragmentManager().findFragmentByTag("RewardAdDialog");
        assertNotNull(reward);
        assertFalse(StickerRepository.containsSticker(teaser));
        StickerHost.waitFor(() -> StickerRepository.containsSticker(teaser));
        // Close stays locked until the ad has shown for a while: tap it until it lets the store finish.
        StickerHost.waitFor(() -> {
            // getDialog can be null while the fragment has no dialog showing, so a close click is
            // tried only when a dialog exists.
            if (reward.getDialog() != null) {
                reward.getDialog().findViewById(R.id.btn_ad_close).performClick();
            }
            return store.get().isFinishing();
        });
        ShadowActivity result = shadowOf(store.get());
        // The store must finish with STORE_RESULT_CODE. It is torn down, and then its result is
        // delivered to the camera by hand.
        assertEquals(StickerFragment.STORE_RESULT_CODE, result.getResultCode());
        store.pause().stop().destroy();
        shadowOf(camera.get()).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
        StickerHost.idle(1500);

        ((RecyclerView) panel.getView().findViewById(R.id.rv_sticker_grid)).getChildAt(1).performClick();
        StickerHost.waitFor(() -> panel.getStickerView().pieces.size() == 1);
        assertTrue(host.app.getSharedPreferences(com.elvaren.base.fragment.LayoutSizes.tag, 0).getString("STICKER_RECENT", "").contains(teaser));

        // After the camera pauses and stops, the id must show up in the server's purchases.tsv
        // under dataDir and in sticker/my_sticker.json in the app's files.
        camera.pause().stop();
        File bought = new File(host.dataDir, "purchases.tsv");
        StickerHost.waitFor(() -> bought.exists() && new String(Files.readAllBytes(bought.toPath()), StandardCharsets.UTF_8).contains(teaser));
        assertTrue(new String(Files.readAllBytes(new File(host.app.getFilesDir(), "sticker/my_sticker.json").toPath()), StandardCharsets.UTF_8).contains(teaser));

        // After resetStatics and a fresh start, the id is still owned but is no longer among the
        // user's purchase stickers.
        StickerHost.resetStatics();
        host.start();
        assertTrue(StickerRepository.containsSticker(teaser));
        for (StickerItem item : StickerRepository.userInfo.purchase.stickers) {
            assertFalse(item.stickerId.equals(teaser));
        }
    }

    @Test
    public void aPurchaseTheServerRefusesIsKeptForTheNextSync() throws Exception {
        host.start();
        // cat and nosuchpack are queued. After the save, cat reaches purchases.tsv as a tab-led
        // field, while only nosuchpack stays in purchase_sticker.json and in purchasedIds.
        StickerRepository.purchasedIds = new ArrayList<>(Arrays.asList("cat", "nosuchpack"));
        StickerLoader.saveStickerData(host.app);
        File pending = new File(host.app.getFilesDir(), "sticker/purchase_sticker.json");
        StickerHost.waitFor(() -> pending.exists() && new String(Files.readAllBytes(pending.toPath()), StandardCharsets.UTF_8).contains("nosuchpack"));
        String kept = new String(Files.readAllBytes(pending.toPath()), StandardCharsets.UTF_8);
        assertTrue(kept.contains("nosuchpack"));
        assertFalse(kept.contains("cat"));
        assertEquals(Arrays.asList("nosuchpack"), StickerRepository.purchasedIds);
        assertTrue(new String(Files.readAllBytes(new File(host.dataDir, "purchases.tsv").toPath()), StandardCharsets.UTF_8).contains("\tcat"));
    }
}
