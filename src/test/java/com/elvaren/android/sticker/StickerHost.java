package com.elvaren.android.sticker;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.provider.Settings;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.cysavan.stubs.server.StubServer;
import com.elvaren.android.server.ServerConfig;
import com.elvaren.android.server.StickerTokenManager;
import com.elvaren.android.sticker.ad.StickerLoader;
import com.elvaren.android.sticker.ad.StickerRepository;
import com.elvaren.android.sticker.adapter.StickerFragment;
import com.elvaren.android.sticker.model.StickerItem;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part for the sticker tests: the local shop server (the system property points the app
 * at it), a Google account and a device id, and the program's start (the launcher); the loader's
 * and repository's statics are reset, as a new process would have them.
 */
public final class StickerHost {
    public final StubServer server;
    public final File dataDir;
    public final Application app = RuntimeEnvironment.getApplication();

    public StickerHost(File dataDir) throws Exception {
        this.dataDir = dataDir;
        server = new StubServer(0, dataDir).start();
        System.setProperty(ServerConfig.PROPERTY, server.getBaseUrl());
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        resetStatics();
        // Robolectric's native runtime finds its NIO classes at their first use; where an image loader's thread came
        // first, the JVM has aborted ("Class not found: java/nio/LongBuffer"), so the main thread does it here.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    public StickerHost() throws Exception {
        this(Files.createTempDirectory("stub-server").toFile());
    }

    /** Launches the launcher and waits for the catalogue (token, offline and server lists). */
    public ActivityController<ActivityCameraInternal> start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<ActivityCameraInternal> controller = Robolectric.buildActivity(ActivityCameraInternal.class, launch).setup();
        // the server's free list (6 packs, the asset has 4), my list and the store list, merged last into the display list
        waitFor(StickerHost::catalogueMerged);
        return controller;
    }

    /** The display list holds the server's free packs behind the store's teasers, once the loader's last merge is done. */
    static boolean catalogueMerged() {
        ArrayList<StickerItem> shown = StickerLoader.displayStickers;
        int teasers = StickerRepository.listOffset;
        return StickerLoader.initialized && StickerLoader.isReady() && StickerLoader.stickers.size() == 6 && shown.containsAll(StickerLoader.stickers)
                && teasers > 0 && shown.size() > teasers && StickerRepository.userInfo != null
                && shown.subList(0, teasers).equals(StickerRepository.userInfo.purchase.stickers);
    }

    /** Lets the network threads of this test end before the next one resets the statics. */
    public void stop() {
        idle(500);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.stop();
        System.clearProperty(ServerConfig.PROPERTY);
    }

    /** Runs the main looper (and its clock) until the condition holds; the network runs on its own threads. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Opens the sticker panel with the camera screen's sticker button. */
    public static StickerFragment open(ActivityCameraInternal activity) {
        activity.findViewById(R.id.btn_sticker).performClick();
        idle(1000);
        return (StickerFragment) activity.getSupportFragmentManager().findFragmentByTag(StickerFragment.class.getSimpleName());
    }

    /** Taps the pack at this index of the strip (adapter position index + 1), scrolled into view, and lets the sheet open. */
    public static void selectPack(StickerFragment panel, int index) {
        RecyclerView strip = (RecyclerView) panel.getView().findViewById(R.id.lv_sticker);
        strip.scrollToPosition(index + 1);
        idle(100);
        View item = strip.findViewHolderForAdapterPosition(index + 1).itemView;
        tap(strip, item.getX() + item.getWidth() / 2f, item.getY() + item.getHeight() / 2f);
        idle(1000);
    }

    public static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    public static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void resetStatics() throws Exception {
        for (Class<?> c : new Class<?>[]{StickerLoader.class, StickerRepository.class, StickerTokenManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m)) {
                    continue;
                }
                f.setAccessible(true);
                Class<?> t = f.getType();
                f.set(null, t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : t == Object.class ? new Object() : null);
            }
        }
        StickerRepository.mergeAd = 2;
        StickerRepository.serverUrl = "";
        StickerRepository.myStickerFileName = "my_sticker.json";
        StickerRepository.purchaseFileName = "purchase_sticker.json";
    }
}
