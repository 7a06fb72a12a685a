/*
 * Tests the sticker shop's server side under Robolectric, each test with a fresh StickerHost. The
 * host starts the local stub server, adds an account and a device id, and resets the loader's
 * statics, and it is stopped after each test. The token test starts the launcher activity and
 * checks the token and the account stored. The others check the offline catalogue with the server
 * down, the HTTP helper's single failure callback, and how a lost connection reaches the monitor's
 * listeners and the sticker store button.
 */
package com.elvaren.android.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.elvaren.android.server.manager.NetworkMonitor;
import com.elvaren.android.server.manager.NetworkRequester;
import com.elvaren.android.server.ui.NetworkDialog;
import com.elvaren.android.sticker.StickerHost;
import com.elvaren.android.sticker.ad.StickerLoader;
import com.elvaren.android.sticker.adapter.StickerFragment;
import com.elvaren.base.fragment.LayoutSizes;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The shop token, the HTTP helper and the connectivity parts, from the program's start with the local server. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * A new host per test, so each test has its own stub server and freshly reset statics.
     */
    private StickerHost host;

    @Before
    public void setUp() throws Exception {
        host = new StickerHost();
    }

    @After
    public void tearDown() {
        // Idles and waits first, so the network threads end before the next test's host resets the
        // statics.
        host.stop();
    }

    @Test
    public void theTokenOfTheAccountsAndDeviceIsStoredAtStart() throws Exception {
        host.start();
        // The expected token comes from the SHA-256 of the account's email, a newline and the
        // device id.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("user@example.com\ndevice1".getBytes(StandardCharsets.UTF_8));
        // %064x pads to 64 hex digits so leading zero bytes are kept; the first 32 digits are the
        // digest's first 16 bytes.
        String expected = String.format("%064x", new BigInteger(1, digest)).substring(0, 32);
        SharedPreferences prefs = host.app.getSharedPreferences(LayoutSizes.tag, 0);
        assertEquals(expected, StickerTokenManager.getToken());
        // The same token is stored in the preferences named by LayoutSizes.tag, with the account's
        // email under emailList.
        assertEquals(expected, prefs.getString("stickerToken", null));
        assertEquals("user@example.com", prefs.getString("emailList", null));
    }

    @Test
    public void withoutTheServerTheFailedTokenRequestStillLoadsTheOfflineCatalogue() {
        // The server is stopped before the launch, so the token request fails.
        host.server.stop();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup() takes the launcher activity through create, start and resume.
        Robolectric.buildActivity(ActivityCameraInternal.class, launch).setup();
        // the asset's four packs
        StickerHost.waitFor(() -> StickerLoader.initialized && StickerLoader.stickers.size() == 4);
    }

    @Test
    public void aFailedRequestEndsInOnFailureAfterItsRetry() {
        final List<Integer> codes = new ArrayList<>();
        new NetworkRequester(new AQuery(host.app)).requestString(host.server.getBaseUrl() + "/shop/nothing", new NetworkRequester.StringCallback() {
            @Override
            public void onSuccess(String url, String result) {
                codes.add(200);
            }

            @Override
            public void onFailure(String url, AjaxStatus status) {
                codes.add(status.getCode());
            }
        });
        // waitFor runs the main looper until the callback fires; the extra 500 ms would catch a
        // second callback from a retry.
        StickerHost.waitFor(() -> !codes.isEmpty());
        StickerHost.idle(500);
        // Exactly one entry: the failure was reported once, with the server's 404.
        assertEquals(List.of(404), codes);
    }

    @Test
    public void offlineTheMonitorTellsItsListenersAndTheStoreButtonAsksForANetwork() {
        final List<Boolean> states = new ArrayList<>();
        // Records each connectivity state the monitor reports to its listeners.
        NetworkMonitor.getInstance(host.app).addListener(states::add);
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        // Makes a disconnected Wi-Fi network the active one; the broadcast below then goes to the
        // app's receivers.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StickerHost.idle(100);
        assertEquals(List.of(false), states);

        // host.start() waits for the merged catalogue before the panel is opened from the sticker
        // button.
        StickerFragment panel = StickerHost.open(host.start().get());
        panel.getView().findViewById(R.id.btn_store).findViewById(R.id.btn_sticker_item).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Offline, the store button shows a NetworkDialog.
        assertTrue(dialog instanceof NetworkDialog);
    }
}
