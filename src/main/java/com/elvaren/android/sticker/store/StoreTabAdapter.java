/*
 * Supplies the three store tabs, PREMIUM, NEW and BEST, to a view pager, with titles and icons
 * taken from parallel fixed arrays. Pages come from a list passed in by the caller. Each page
 * handed out is recorded by position in fragmentMap and given the tab listener, and release frees
 * and removes every page.
 */
package com.elvaren.android.sticker.store;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;

import com.elvaren.android.sticker.R;
import com.elvaren.android.sticker.ui.BaseTabFragment;
import com.elvaren.android.sticker.ui.TabSelectionListener;

import java.util.ArrayList;

public class StoreTabAdapter extends FragmentPagerAdapter {
    public static final String[] TITLES = new String[]{"PREMIUM", "NEW", "BEST"};
    private static final int[] ICONS = new int[]{R.drawable.store_tab_home, R.drawable.store_tab_new, R.drawable.store_tab_rank};
    private FragmentManager fragmentManager;
    private SparseArrayCompat<TabSelectionListener> fragmentMap;
    private int position;
    private ArrayList<StoreContentFragment> pages;
    private TabSelectionListener listener;

    /**
     * The page list must hold at least three non-null entries, one per title, since getItem
     * indexes it directly.
     */
    public StoreTabAdapter(FragmentManager fm, ArrayList<StoreContentFragment> pages) {
        super(fm);
        this.fragmentManager = fm;
        this.fragmentMap = new SparseArrayCompat<>();
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        BaseTabFragment f;
        if (this.pages == null) {
            f = null;
        } else {
            f = this.pages.get(position);
            this.fragmentMap.put(position, f);
            // Pages handed out before setListener was called do not receive the listener.
            if (this.listener != null) {
                f.setTabListener(this.listener);
            }
        }

        return f;
    }

    /**
     * Stored only for callers; the adapter itself never reads it.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return this.position;
    }

    /**
     * Index must be 0 to 2, matching the tab order of TITLES.
     */
    public int getIconRes(int index) {
        return ICONS[index];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    public SparseArrayCompat<TabSelectionListener> getFragmentMap() {
        return this.fragmentMap;
    }

    public ArrayList<StoreContentFragment> getPages() {
        return this.pages;
    }

    public void setListener(TabSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Each page's release runs before its removal is committed, allowing state loss; the caller's
     * page list is then cleared, and the map and listener are dropped.
     */
    public void release() {
        if(this.fragmentMap != null) {
            this.fragmentMap.clear();
            this.fragmentMap = null;
        }

        if(this.listener != null) {
            this.listener = null;
        }

        if(this.pages != null) {
            int i = 0;

            while(true) {
                if(i >= this.pages.size()) {
                    this.pages.clear();
                    this.pages = null;
                    break;
                }

                if(this.fragmentManager != null && this.pages.get(i) != null) {
                    this.pages.get(i).release();
                    this.fragmentManager.beginTransaction().remove(this.pages.get(i)).commitAllowingStateLoss();
                }

                ++i;
            }
        }

    }
}
