/*
 * Feeds a view pager with one image page per sticker item, building each page's image URL from the
 * item's sticker id. Pages are created lazily in getItem and cached in a list. release frees each
 * cached page's image, removes the page from the fragment manager, and empties both the cache and
 * the item list.
 */
package com.elvaren.android.sticker.store;

import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elvaren.android.server.ServerConfig;
import com.elvaren.android.sticker.ad.StickerRepository;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.android.sticker.model.StickerPack;

import java.util.ArrayList;

/**
 * Fragments are cached in a list indexed by position. A new fragment is stored at its own position,
 * padding the list with null entries as needed.
 */
public class StorePagerAdapter extends FragmentPagerAdapter {
    private FragmentManager fragmentManager;
    private int defaultTab = 0;
    private StickerPack pack;
    private ArrayList<StickerItem> items;
    private ArrayList<AdPageFragment> fragments = new ArrayList<>();

    /**
     * The item list is kept by reference, so release later clears the caller's list.
     */
    public StorePagerAdapter(FragmentManager fm, int defaultTab, ArrayList<StickerItem> items) {
        super(fm);
        this.fragmentManager = fm;
        this.defaultTab = defaultTab;
        this.pack = null;
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        Object fragment = null;
        // A slot holding null counts as empty, so a position that had no item is tried again on
        // the next call.
        if (position >= this.fragments.size() || this.fragments.get(position) == null) {
            String url;
            if (this.items != null) {
                // With no item at this position, null is stored in the cache and returned.
                if (this.items.size() > position && this.items.get(position) != null) {
                    // API 17 and above load a WebP from the configured CDN base, and older
                    // versions load a JPEG from the repository's server URL. Either way the file
                    // name is the sticker id plus a fixed suffix; for example, id 12 becomes
                    // 12-ref-p.webp.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        url = ServerConfig.url("http://stickers-cdn.example/stickers/webps/") + this.items.get(position).stickerId + "-ref-p.webp";
                    } else {
                        url = StickerRepository.serverUrl + this.items.get(position).stickerId + "-ref-p.jpg";
                    }

                    fragment = new AdPageFragment();
                    ((AdPageFragment) fragment).setUrl(url);
                }

                while (this.fragments.size() <= position) {
                    this.fragments.add(null);
                }
                this.fragments.set(position, (AdPageFragment) fragment);
            }
        } else {
            fragment = this.fragments.get(position);
        }

        return (Fragment) fragment;
    }

    @Override
    public int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    /**
     * Only swaps the list and changes the count; pages already cached keep the URLs built from the
     * earlier items.
     */
    public void setItems(ArrayList<StickerItem> items) {
        this.items = items;
    }

    /**
     * After this the cache list is null, so the adapter must not serve pages again;
     * commitAllowingStateLoss lets each removal go through even after state is saved.
     */
    public void release() {
        if(this.pack != null) {
            this.pack = null;
        }

        if(this.fragments != null) {
            int i = 0;

            while(true) {
                if(i >= this.fragments.size()) {
                    this.fragments.clear();
                    this.fragments = null;
                    break;
                }

                if(this.fragmentManager != null && this.fragments.get(i) != null) {
                    this.fragments.get(i).releaseImage();
                    this.fragmentManager.beginTransaction().remove(this.fragments.get(i)).commitAllowingStateLoss();
                }

                ++i;
            }
        }

        if(this.items != null) {
            this.items.clear();
            this.items = null;
        }

    }
}
