/*
 * Builds the banner pager and three tab pages from StickerRepository.storeInfo, and closes at once
 * when that is missing. A tap on a tile goes to contentListener: an owned pack finishes the
 * activity with its id; any other pack opens the RewardAdDialog, whose complete callback records
 * the purchase and whose dismiss callback then finishes with the unlocked id. A result code is
 * always set, with the chosen id as extra "dialogStickerId" only when a pack was picked. Both
 * pager adapters are released in onDestroy.
 */
package com.elvaren.android.sticker.store;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elvaren.android.sticker.R;
import com.elvaren.android.sticker.ad.RewardAdDialog;
import com.elvaren.android.sticker.ad.StickerLoader;
import com.elvaren.android.sticker.ad.StickerRepository;
import com.elvaren.android.sticker.adapter.StickerFragment;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.android.sticker.model.StickerPack;
import com.elvaren.android.sticker.ui.SlidingTabLayout;
import com.elvaren.base.BaseActivity;

import java.util.ArrayList;

/**
 * The sticker store: banners of the popular packs and three tabs (PREMIUM, NEW, BEST). A pack the
 * user does not own is "downloaded" through the RewardAdDialog and then recorded as a purchase;
 * an owned pack, or one just unlocked, is handed back to the panel to be selected. Opened by the
 * sticker panel with the extra "stickerId" (empty from the store button); that pack's download
 * starts at once.
 */
public class ActivityStickerStore extends BaseActivity {
    private StoreTabAdapter tabAdapter;
    private StorePagerAdapter bannerAdapter;
    /**
     * Set when the reward dialog completes and read when it is dismissed, so the activity finishes
     * only after the dialog has closed.
     */
    private String unlockedId;
    /**
     * Blocks a second dialog from a fast second tap while one is open; cleared on dismiss.
     */
    private boolean rewardShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_store);
        // Set before any early finish, so closing without a choice still returns this code, only
        // without the id extra.
        setResult(StickerFragment.STORE_RESULT_CODE);
        StickerPack store = StickerRepository.storeInfo;
        if (store == null) {
            finish();
            return;
        }
        findViewById(R.id.btn_store_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bannerAdapter = new StorePagerAdapter(getSupportFragmentManager(), 0, store.items);
        ((ViewPager) findViewById(R.id.vp_store_banner)).setAdapter(bannerAdapter);

        // Page order follows this list: index 0 is categories.allItems, 1 premiumItems, 2 items.
        // The index is also passed to setup twice.
        ArrayList<ArrayList<StickerItem>> lists = new ArrayList<>();
        lists.add(store.categories.allItems);
        lists.add(store.premiumItems);
        lists.add(store.items);
        ArrayList<StoreContentFragment> pages = new ArrayList<>();
        for (int i = 0; i < lists.size(); i++) {
            StoreContentFragment page = new StoreContentFragment();
            page.setup(this, i, new StickerStoreAdapter(this, lists.get(i)), contentListener, i);
            pages.add(page);
        }
        tabAdapter = new StoreTabAdapter(getSupportFragmentManager(), pages);
        ViewPager viewPager = (ViewPager) findViewById(R.id.vp_store);
        viewPager.setAdapter(tabAdapter);
        SlidingTabLayout tabLayout = (SlidingTabLayout) findViewById(R.id.tab_store);
        tabLayout.setCustomTabView(R.layout.line_store_tab, R.id.tv_store_tab, R.id.iv_store_tab, R.color.sticker_store_tab_text);
        tabLayout.setmTabadapter(tabAdapter);
        tabLayout.setViewPager(viewPager);

        String stickerId = getIntent().getStringExtra("stickerId");
        // Searches the first page only; a null extra skips the loop, an empty one matches no pack.
        // If several ids match, the last scrollTo wins.
        for (int i = 0; stickerId != null && i < lists.get(0).size(); i++) {
            if (lists.get(0).get(i).stickerId.equals(stickerId)) {
                pages.get(0).scrollTo(i);
            }
        }
    }

    private final StoreContentFragment.ContentListener contentListener = new StoreContentFragment.ContentListener() {
        @Override
        public void onItemClicked(StickerItem item, int position) {
            // Owned packs skip the dialog and return straight to the panel.
            if (StickerRepository.containsSticker(item.stickerId)) {
                finishWithSticker(item.stickerId);
            } else if (!rewardShowing) {
                rewardShowing = true;
                new RewardAdDialog().configure(item, ActivityStickerStore.this).setCompleteListener(new RewardAdDialog.CompleteListener() {
                    @Override
                    public void onStickerComplete(StickerItem stickerItem) {
                        // The purchase is stored before unlockedId is set, so the panel receives a
                        // pack that is already recorded.
                        StickerLoader.addPurchase(stickerItem);
                        unlockedId = stickerItem.stickerId;
                    }
                }).setDismissListener(new RewardAdDialog.DismissListener() {
                    @Override
                    public void onStickerDismissed(StickerItem stickerItem) {
                        rewardShowing = false;
                        // A dismissal without completion leaves unlockedId null, and the store
                        // stays open for another try.
                        if (unlockedId != null) {
                            finishWithSticker(unlockedId);
                        }
                    }
                }).show(getFragmentManager(), RewardAdDialog.class.getSimpleName());
            }
        }

        @Override
        public void onClicked() {
        }
    };

    private void finishWithSticker(String stickerId) {
        // Replaces the result set in onCreate with one that carries the chosen id.
        setResult(StickerFragment.STORE_RESULT_CODE, new Intent().putExtra("dialogStickerId", stickerId));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate finished early because there was no store data.
        if (tabAdapter != null) {
            tabAdapter.release();
        }
        if (bannerAdapter != null) {
            bannerAdapter.release();
        }
        super.onDestroy();
    }
}
