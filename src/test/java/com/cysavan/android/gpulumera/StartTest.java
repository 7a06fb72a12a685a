/*
 * Checks under Robolectric that the manifest wires the program together. The launcher intent leads
 * to the internal camera activity, which lays out its preview, asks for its four permissions and
 * moves the application's process state from foreground to background. Each outside intent (image
 * or video capture, image pick, and sharing or editing a JPEG) resolves to the activities meant
 * for it, while plain text resolves to none.
 */
package com.cysavan.android.gpulumera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;

import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.elvaren.base.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsFromTheManifestAndAsksForItsPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric instantiates the application class named in the manifest, so this also
        // covers the cast to BaseApplication further down.
        assertEquals(MainApplication.class, app.getClass());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActivityCameraInternal.class.getName(), launch.getComponent().getClassName());

        ActivityController<ActivityCameraInternal> controller = Robolectric.buildActivity(ActivityCameraInternal.class, launch).setup();
        ActivityCameraInternal activity = controller.get();
        assertNotNull(activity.findViewById(R.id.layout_preview));
        // setup() runs create, start, resume and makes the activity visible, so after it the
        // process counts as in the foreground.
        assertEquals(BaseApplication.ProcessState.FOREGROUND, ((BaseApplication) app).getProcessState());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, request.requestedPermissions);

        // Pausing and stopping the single started activity is what moves the process state to
        // background.
        controller.pause().stop();
        assertEquals(BaseApplication.ProcessState.BACKGROUND, ((BaseApplication) app).getProcessState());
    }

    @Test
    public void eachIntentFilterResolvesToItsActivity() {
        String[] edits = {"extern.ActivityExternBeautyEdit", "extern.ActivityExternEdit", "extern.ActivityExternEditEffect", "extern.ActivityExternEditFilter"};
        assertEquals(List.of("camera.ActivityCameraExtern"), resolve(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)));
        assertEquals(List.of("extern.ActivityExternVideo"), resolve(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)));
        assertEquals(List.of("extern.ActivityExternAlbum"), resolve(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")));
        assertEquals(List.of(edits), resolve(new Intent(Intent.ACTION_SEND).setType("image/jpeg")));
        assertEquals(List.of(edits), resolve(new Intent(Intent.ACTION_EDIT).setType("image/jpeg")));
        assertTrue(resolve(new Intent(Intent.ACTION_SEND).setType("text/plain")).isEmpty());
    }

    private static List<String> resolve(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        List<String> names = new ArrayList<>();
        // Restricting the intent to this package and to default-category matches keeps other
        // installed apps and non-default filters out of the result.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(intent.setPackage(app.getPackageName()), PackageManager.MATCH_DEFAULT_ONLY)) {
            // Strips the package name and its dot, e.g. package p with activity
            // p.extern.ActivityExternVideo gives extern.ActivityExternVideo.
            names.add(info.activityInfo.name.substring(app.getPackageName().length() + 1));
        }
        // Natural-order sorting makes the comparison independent of the order the package manager
        // returns; the edits array above is written in that same order.
        names.sort(null);
        return names;
    }
}
