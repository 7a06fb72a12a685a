/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.shell;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.mobvista.msdk.appwall.TabListFragment;
import com.mobvista.msdk.appwall.model.WallSettings;
import com.mobvista.msdk.appwall.model.WallUnit;
import com.mobvista.msdk.appwall.report.ImpressionReporter;
import com.mobvista.msdk.appwall.report.eventcache.EventCache;
import com.mobvista.msdk.click.ClickHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the app wall: one TabListFragment per tab in a ViewPager. Extras: the placement id, the
 * top-ad source ids ("3,1"), and the wall properties, which become each tab's arguments.
 */
public class MVActivity extends FragmentActivity {
    public static final String EXTRA_PLACEMENT_ID = "mv_placement_id";
    public static final String EXTRA_AD_SOURCES = "mv_ad_sources";
    public static final String[] TABS = {"Apps", "Games"};
    public boolean mIsReport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs are made afresh each time: TabListFragment has no constructor to be restored with.
        super.onCreate(null);
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        String placementId = extras.getString(EXTRA_PLACEMENT_ID);
        List<Integer> adSources = new ArrayList<>();
        for (String source : TextUtils.split(extras.getString(EXTRA_AD_SOURCES, ""), ",")) {
            if (!TextUtils.isEmpty(source.trim()) && TextUtils.isDigitsOnly(source.trim())) {
                adSources.add(Integer.valueOf(source.trim()));
            }
        }
        WallSettings settings = new WallSettings(placementId, adSources);
        ImpressionReporter reporter = new ImpressionReporter();
        EventCache eventCache = new EventCache();
        EventCache eventCacheBackup = new EventCache();
        ClickHandler clickHandler = new ClickHandler(this, placementId);
        final List<TabListFragment> tabs = new ArrayList<>();
        for (int type = 0; type < TABS.length; type++) {
            TabListFragment tab = new TabListFragment(this, eventCache, eventCacheBackup, clickHandler, placementId,
                    new WallUnit(TABS[type], type, type, settings, null), reporter, settings.getClickMode());
            tab.setArguments(new Bundle(extras));
            tabs.add(tab);
        }

        ViewPager pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        ViewPager.LayoutParams stripParams = new ViewPager.LayoutParams();
        stripParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        stripParams.gravity = Gravity.TOP;
        pager.addView(new PagerTabStrip(this), stripParams);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return tabs.get(position);
            }

            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TABS[position];
            }
        });
        setContentView(pager);
    }
}
