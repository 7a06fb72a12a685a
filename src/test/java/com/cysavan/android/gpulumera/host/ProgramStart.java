package com.cysavan.android.gpulumera.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.provider.Settings;

import com.cysavan.stubs.server.StubServer;
import com.elvaren.android.server.ServerConfig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvaren.android.engine.GlCapsShadow;
import com.elvaren.android.engine.video.ogles.GlSurfaceView;
import com.cysavan.stubs.media.MediaStoreProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The program's start in its host, Robolectric (not a test; run with {@code mvn -B test -Dtest=ProgramStart}).
 * Robolectric creates the manifest's Application; this starts the manifest's launcher as Android does
 * (create, start, resume, visible), grants what it asks for as a user would, prints the views on
 * screen and writes target/start.png. It also plays the host's part that Robolectric leaves out:
 * the device's GL limits (GlCapsShadow), its two cameras, whose preview frames reach the texture
 * the app hands them (DeviceCamera), and the window's handing of surfaces to surface views. The
 * media store is the stand-in over the photos of the folder given with -Dgpulumera.photos=DIR (by
 * default a few JPEGs written to target/photos). The shop and image servers are the local StubServer
 * unless -Dgpulumera.server=URL names one; the device has one Google account and an ANDROID_ID.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {GlCapsShadow.class, ProgramStart.DeviceCamera.class})
public class ProgramStart {

    @Test
    public void start() throws Exception {
        String photos = System.getProperty("gpulumera.photos");
        if (photos == null) {
            writePhotos(new File("target/photos/Camera"), 6, 2);
            photos = "target/photos";
        }
        registerMediaStore(new File(photos));

        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty(ServerConfig.PROPERTY) == null) {
            StubServer server = new StubServer(0, new File("target/stub-server")).start();
            System.setProperty(ServerConfig.PROPERTY, server.getBaseUrl());
        }
        System.out.println("server " + System.getProperty(ServerConfig.PROPERTY));
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("application " + app.getClass().getName() + ", launcher " + launch.getComponent().getClassName());
        try (Cursor images = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            System.out.println("media store: " + images.getCount() + " images under " + photos);
        }
        Activity activity = launch(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        deliverFrames(activity, 3);

        View window = activity.getWindow().getDecorView();
        print(window, "");
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window " + window.getWidth() + "x" + window.getHeight() + " drawn to " + png.getAbsolutePath());
    }

    /** Registers the media store stand-in (authority "media") over the image files under folder. */
    public static void registerMediaStore(File folder) {
        System.setProperty("gpulumera.photos", folder.getAbsolutePath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Writes count small JPEGs IMG_000.jpg... to dir, one a day back from today over days days. */
    public static void writePhotos(File dir, int count, int days) throws IOException {
        dir.mkdirs();
        long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, 0xFF0000 + i);
            File file = new File(dir, String.format("IMG_%03d.jpg", i));
            ImageIO.write(image, "jpg", file);
            file.setLastModified(now - (i % days) * 86_400_000L - i * 1000L);
        }
    }

    /** Starts an activity as Android does and as a user who grants its permissions (but the refused ones) would. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent, String... refused) {
        DeviceCamera.camera = null;
        DeviceCamera.texture = null;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);

        T activity = Robolectric.buildActivity(type, intent).setup().get();
        answer(activity, refused);
        return activity;
    }

    /** The user answers the activity's last permission request, then the window hands out the surfaces. */
    public static void answer(Activity activity, String... refused) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                if (Arrays.asList(refused).contains(request.requestedPermissions[i])) {
                    results[i] = PackageManager.PERMISSION_DENIED;
                } else {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
                }
            }
            System.out.println("user answers " + String.join(", ", request.requestedPermissions) + ", refusing " + String.join(", ", refused));
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        shadowOf(Looper.getMainLooper()).idle();
        createSurfaces(activity.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window's part: each surface view gets its surface, at the size it was laid out at. */
    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            // The view's own callback first, as it registered first.
            if (view instanceof SurfaceHolder.Callback) {
                ((SurfaceHolder.Callback) view).surfaceCreated(holder);
            }
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                if (callback != view) {
                    callback.surfaceCreated(holder);
                }
            }
            shadowOf((SurfaceView) view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * The device's part: the open camera sends count preview frames into its texture; then the GL
     * views' threads have drawn them and the main looper has run what they posted.
     */
    public static void deliverFrames(Activity activity, int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            if (DeviceCamera.texture != null) {
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<SurfaceTexture>(DeviceCamera.texture)));
            }
            idle(activity.getWindow().getDecorView());
        }
    }

    /** Runs the main looper and waits until every GL view's thread has done what was queued. */
    public static void idle(View view) throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            waitForGl(view);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForGl(View view) throws InterruptedException {
        if (view instanceof GlSurfaceView) {
            CountDownLatch done = new CountDownLatch(1);
            ((GlSurfaceView) view).queueEvent(done::countDown);
            done.await(2, TimeUnit.SECONDS);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                waitForGl(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The device's camera keeps the texture its preview draws into; the one previewing is camera. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        static SurfaceTexture texture;
        public static Camera camera;
        @RealObject
        private Camera real;

        @Implementation
        protected void setPreviewTexture(SurfaceTexture surfaceTexture) {
            texture = surfaceTexture;
            camera = real;
        }
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " GONE" : " INVISIBLE";
        System.out.println(indent + view.getClass().getName() + id + text + shown + (view.isEnabled() ? "" : " disabled"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
