/*
 * Runs the app's ad flows under Robolectric as if from a fresh process. Before each test the
 * AdManager singleton is reset and the Application started, and the Choreographer is paused so
 * that time only moves through idleFor. The tests follow the launcher into the full-screen native
 * ad and its timed close lock, then the ad screen fetching its own ad when none was preloaded.
 * They also cover the bundled GIF rotation kept in shared preferences, and back presses that open
 * the app wall once and then leave.
 */
package com.elvaren.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.elvaren.base.fragment.LayoutSizes;
import com.mobvista.msdk.base.entity.CampaignEx;
import com.mobvista.msdk.shell.MVActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {
    /**
     * The test application, which startProcess starts by hand.
     */
    private Application app;

    /** A process start: the singleton is made afresh, then the Application starts. */
    @Before
    public void startProcess() throws Exception {
        Field instance = AdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the receiver is null; clearing it makes getInstance build a new
        // manager on its next call.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // This is called after the reset so that start-up work runs against the fresh singleton.
        app.onCreate();
        // Frames only when the clock moves, so the endless particle animator can't hold idle() forever.
        ShadowChoreographer.setPaused(true);
    }

    /** In frame steps: a paused Choreographer draws one frame per idleFor. */
    private static void idleFor(long millis) {
        // Time moves in 16 ms steps until the total reaches millis, rounding up: idleFor(100) runs
        // 7 steps, or 112 ms.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static ActivityCameraInternal launch() {
        // A MAIN intent and setup take the launcher through its full start-up; the idle time after
        // it lets posted start-up work run.
        ActivityCameraInternal launcher = Robolectric.buildActivity(ActivityCameraInternal.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idleFor(100);
        return launcher;
    }

    private static int particles(ActivityAbMobNativeAd screen) {
        // Counts the ImageView children of the animation layer, which this test treats as the
        // confetti particles.
        ViewGroup frame = (ViewGroup) screen.findViewById(R.id.layout_ani);
        int count = 0;
        for (int i = 0; i < frame.getChildCount(); i++) {
            count += frame.getChildAt(i) instanceof ImageView ? 1 : 0;
        }
        return count;
    }

    private static Button closeButton(ActivityAbMobNativeAd screen) {
        ViewGroup root = (ViewGroup) screen.findViewById(R.id.layout_root);
        // The close button is taken to be the last child of the root layout.
        return (Button) root.getChildAt(root.getChildCount() - 1);
    }

    @Test
    public void launcherOpensFullScreenAdWithThePreloadedAdConfettiAndCloseLock() {
        // The launcher must start the ad screen, and its intent is reused to build that screen.
        Intent intent = shadowOf(launch()).getNextStartedActivity();
        assertEquals(ActivityAbMobNativeAd.class.getName(), intent.getComponent().getClassName());
        ActivityAbMobNativeAd screen = Robolectric.buildActivity(ActivityAbMobNativeAd.class, intent).setup().get();
        assertTrue(AdManager.getInstance().getNativeAdLoaded());

        // About 1.1 s of frames (69 steps, 1104 ms) lets the preloaded ad fill in the title, body,
        // action button and media image.
        idleFor(1100);
        assertEquals("Ad for ca-app-pub-0/0", ((TextView) screen.findViewById(R.id.native_ad_title)).getText().toString());
        assertEquals("A plain local ad answering the request for ca-app-pub-0/0",
                ((TextView) screen.findViewById(R.id.native_ad_body)).getText().toString());
        assertEquals("Install", ((Button) screen.findViewById(R.id.native_ad_call_to_action)).getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.native_ad_media)).getDrawable());

        assertTrue(particles(screen) >= 10);
        // The second child's translation must move by more than 0.1 px over about half a second,
        // which shows the particles are animating.
        View particle = ((ViewGroup) screen.findViewById(R.id.layout_ani)).getChildAt(1);
        float y = particle.getTranslationY();
        idleFor(500);
        assertNotEquals(y, particle.getTranslationY(), 0.1f);

        // About 1.6 s after the screen starts, neither the close button nor back finishes it, and
        // another second of waiting does not either.
        closeButton(screen).performClick();
        screen.onBackPressed();
        idleFor(1000);
        assertFalse(screen.isFinishing());

        idleFor(1000);
        // About 3.6 s in, the click is accepted and the screen finishes within a second, and every
        // particle is removed.
        closeButton(screen).performClick();
        idleFor(1000);
        assertTrue(screen.isFinishing());
        assertEquals(0, particles(screen));
    }

    @Test
    public void withoutPreloadedAdTheScreenRequestsOneAndUnlocksAtFourSeconds() {
        ActivityAbMobNativeAd screen = Robolectric.buildActivity(ActivityAbMobNativeAd.class,
                new Intent(app, ActivityAbMobNativeAd.class).putExtra("adId", "unit-7").putExtra("adPreLoad", false))
                .setup().get();
        // 244 steps (3904 ms) give the screen time to request and show an ad for the unit-7 id
        // from the intent extra.
        idleFor(3900);
        assertEquals("Ad for unit-7", ((TextView) screen.findViewById(R.id.native_ad_title)).getText().toString());
        closeButton(screen).performClick();
        idleFor(1000);
        // The click just before four seconds is still ignored, while the one about a second later
        // finishes the screen.
        assertFalse(screen.isFinishing());
        closeButton(screen).performClick();
        idleFor(1000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void startPicksABundledGifAndTheNextStartRotatesToAnother() {
        AdManager adManager = AdManager.getInstance();
        String first = adManager.getCurrentGifName();
        // The first start must pick one of the two bundled GIFs, load a reader for it, and store
        // its name under lastLoadedGif.
        assertTrue(Arrays.asList("ad_gif_1", "ad_gif_2").contains(first));
        assertNotNull(adManager.getGifReader());
        assertEquals(first, app.getSharedPreferences(LayoutSizes.tag, Context.MODE_PRIVATE).getString("lastLoadedGif", null));

        // A second manager built directly stands for the next start using the same preferences,
        // and it must choose the GIF that was not used last.
        AdManager next = new AdManager();
        next.loadGifConfig(app, null);
        next.loadNextGif(app);
        assertNotNull(next.getGifReader());
        assertEquals(first.equals("ad_gif_1") ? "ad_gif_2" : "ad_gif_1", next.getCurrentGifName());
    }

    @Test
    public void firstBackOnTheLauncherOpensTheAppWallAndTheSecondLeaves() {
        ActivityCameraInternal launcher = launch();
        // Drains the ad screen's intent so that the next started activity is the one the back
        // press opens.
        shadowOf(launcher).getNextStartedActivity();
        launcher.onBackPressed();
        Intent wallIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MVActivity.class.getName(), wallIntent.getComponent().getClassName());
        // The first back press only opens the wall, and the launcher stays open.
        assertFalse(launcher.isFinishing());

        MVActivity wall = Robolectric.buildActivity(MVActivity.class, wallIntent).setup().get();
        idleFor(1000);
        // The wall's list is the first child of its first fragment's view.
        ListView list = (ListView) ((ViewGroup) wall.getSupportFragmentManager().getFragments().get(0).getView()).getChildAt(0);
        // Header rows are skipped, so the first real item is read from the adapter at the header
        // count.
        assertEquals("App 11 of YOUR_APP_WALL_ID",
                ((CampaignEx) list.getAdapter().getItem(list.getHeaderViewsCount())).getAppName());

        launcher.onBackPressed();
        // The second back press finishes the launcher.
        assertTrue(launcher.isFinishing());
    }
}
