/*
 * Opens the ad wall end to end in Robolectric. openWall initialises AppWallFactory from a plain
 * activity, loads the wall, builds the MVActivity from the intent that the load started, and idles
 * the main looper. The helpers take the first fragment's view, find TextViews by exact text, and
 * count log lines by exact message. The tests check what the wall shows, which impressions and
 * clicks it logs, and how it retries after the network comes back.
 */
package com.mobvista.msdk.appwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.mobvista.msdk.base.entity.CampaignEx;
import com.mobvista.msdk.shell.MVActivity;
import com.mopub.nativeads.AppWallFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppWallTest {

    private static MVActivity openWall(String sid, String adSources) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AppWallFactory.init(caller, sid, adSources);
        AppWallFactory.loadAppWall(caller);
        // getNextStartedActivity gives the intent that loadAppWall started, so the wall activity
        // is built from that intent.
        MVActivity wall = Robolectric.buildActivity(MVActivity.class, shadowOf(caller).getNextStartedActivity())
                .setup().get();
        idle();
        return wall;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static View visibleTab(MVActivity wall) {
        return wall.getSupportFragmentManager().getFragments().get(0).getView();
    }

    /**
     * Walks the tree depth first, in child order, adding each TextView found. A TextView ends its
     * branch.
     */
    private static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static TextView text(View root, String text) {
        for (TextView view : texts(root, new ArrayList<TextView>())) {
            // contentEquals compares characters, so text held as any CharSequence still matches.
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        // Naming the missing text turns a failed lookup into a readable assertion failure.
        throw new AssertionError("no view shows " + text);
    }

    private static int logged(String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only exact message matches count; the log tag is ignored.
            count += item.msg.equals(message) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void wallListsCampaignsReportsImpressionsAndHandlesClicks() {
        MVActivity wall = openWall("wall-1", "1");
        View tab = visibleTab(wall);

        text(tab, "Ad for wall-1");
        text(tab, "Editors' Pick");
        // The list is the tab's first child. Skipping getHeaderViewsCount positions gives the
        // first campaign below the list's header views.
        ListView list = (ListView) ((ViewGroup) tab).getChildAt(0);
        assertEquals("App 11 of wall-1",
                ((CampaignEx) list.getAdapter().getItem(list.getHeaderViewsCount())).getAppName());

        assertTrue(wall.mIsReport);
        // Each report is expected exactly once, so a repeated impression would fail the count.
        assertEquals(1, logged("wall impression mv://wall-impression/wall-1/0/0"));
        assertEquals(1, logged("ad impression mv://impression/wall-1-top"));
        assertEquals(1, logged("impression unit wall-1 tab 0 area B position 0 campaign wall-1-0-2 type 0 request null"));

        ((View) text(tab, "App 2 of wall-1").getParent()).performClick();
        // The parent of App 2's text is its list row, and clicking it is expected to log the click
        // and an event carrying the request id.
        assertEquals(1, logged("click wall-1 campaign wall-1-0-2"));
        assertEquals(1, logged("event unit wall-1 tab 0 area B position 1 campaign wall-1-0-2 type 1 request wall-1/0/0"));
    }

    @Test
    public void wallWithoutNetworkOffersRetryThatLoadsOnceNetworkIsBack() {
        Application app = RuntimeEnvironment.getApplication();
        // With this permission granted and no active network, the wall is expected to show its
        // offline message.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MVActivity wall = openWall("wall-2", "");
        View tab = visibleTab(wall);
        text(tab, "Network unavailable,please check your network and try again.");

        // A connected Wi-Fi network is set before the retry click, so the retry is expected to
        // load the apps.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        tab.findViewById(R.id.mobvista_btn_wall_retry).performClick();
        idle();
        text(tab, "App 1 of wall-2");
    }
}
