/*
 * Exercises BaseActivity's permission and back handling through a Recorder subclass that logs into
 * a string which callback ran. checkPermissions returns a PermissionState; when permissions are
 * missing, the answer comes later through onRequestPermissionsResult, which sets permissionState
 * and calls one of the two callbacks. The tests feed those answers by hand instead of through a
 * system dialog, and the last test makes Play Services available by installing a package in the
 * shadow package manager.
 */
package com.elvaren.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** Records which permission callback ran, and consumes back presses. */
    public static class Recorder extends BaseActivity {
        /**
         * Appended to rather than replaced, so two callbacks for one answer would both show up.
         */
        String calls = "";

        @Override
        protected void onPermissionGranted(int requestCode) {
            calls += "granted " + requestCode;
        }

        @Override
        protected void onPermissionsResult(int requestCode, ArrayList<String> granted, ArrayList<String> neverAskAgain, boolean isAppSettingStart) {
            calls += "refused " + requestCode + " " + granted + " " + neverAskAgain;
        }

        /**
         * Always true, so a back press never reaches the default finish.
         */
        @Override
        public boolean handleBackPress() {
            return true;
        }
    }

    @Test
    public void eachAnswerReachesItsOwnCallbackOnly() {
        Recorder activity = Robolectric.buildActivity(Recorder.class).setup().get();
        String[] asked = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        // Neither permission is held yet, so the state is NORMAL, and the answer is then delivered
        // by hand with the same request code 13.
        assertEquals(BaseActivity.PermissionState.NORMAL, activity.checkPermissions(asked, 13));
        activity.onRequestPermissionsResult(13, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("granted 13", activity.calls);
        assertEquals(BaseActivity.PermissionState.ALL_GRANTED, activity.permissionState);

        activity.calls = "";
        // One denial turns the whole answer into a refusal: the granted list holds CAMERA and the
        // second list holds the denied RECORD_AUDIO.
        activity.onRequestPermissionsResult(13, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("refused 13 [android.permission.CAMERA] [android.permission.RECORD_AUDIO]", activity.calls);
        assertEquals(BaseActivity.PermissionState.FAIL, activity.permissionState);
    }

    @Test
    public void heldPermissionsAreAllGrantedAtOnceWithoutARequest() {
        // Granted before the activity exists, so checkPermissions reports ALL_GRANTED with no
        // request recorded and no callback run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        Recorder activity = Robolectric.buildActivity(Recorder.class).setup().get();
        assertEquals(BaseActivity.PermissionState.ALL_GRANTED, activity.checkPermissions(new String[]{"android.permission.CAMERA"}, 13));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("", activity.calls);
    }

    @Test
    public void backIsConsumedOnlyWhenHandleBackPressSaysSo() {
        Recorder consuming = Robolectric.buildActivity(Recorder.class).setup().get();
        consuming.onBackPressed();
        assertFalse(consuming.isFinishing());
        // A plain BaseActivity finishes on back, while the Recorder does not.
        BaseActivity plain = Robolectric.buildActivity(BaseActivity.class).setup().get();
        plain.onBackPressed();
        assertTrue(plain.isFinishing());
    }

    @Test
    public void playServicesAreAvailableOnlyWhenTheHostHasThem() {
        Recorder activity = Robolectric.buildActivity(Recorder.class).setup().get();
        // Reported unavailable before any package is installed; installing a package named
        // com.google.android.gms is enough for checkPlayService to return true.
        assertFalse(activity.isPlayServiceAvailable(false, true));
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
        assertTrue(activity.checkPlayService(false, true));
    }
}
