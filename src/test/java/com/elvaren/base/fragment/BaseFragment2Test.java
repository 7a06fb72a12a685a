/*
 * Checks BaseFragment2's permission flow on a bare FragmentActivity. A denied answer shows a
 * dialog with a row per denied permission, its OK button asks again for just those permissions,
 * and a later grant moves permissionState to ALL_GRANTED. A second test checks that removeFragment
 * takes the fragment out of its manager.
 */
package com.elvaren.base.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseFragment2Test {

    /**
     * Added without a view under the tag base and committed synchronously, so the fragment is
     * attached when it is returned.
     */
    private BaseFragment2 addFragment(FragmentActivity activity) {
        BaseFragment2 fragment = new BaseFragment2();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "base").commitNow();
        return fragment;
    }

    @Test
    public void deniedPermissionIsShownAndAskedAgain() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Registering a PermissionInfo with a label gives the dialog row a name to show.
        PermissionInfo camera = new PermissionInfo();
        camera.name = Manifest.permission.CAMERA;
        camera.nonLocalizedLabel = "Camera";
        shadowOf(activity.getPackageManager()).addPermissionInfo(camera);
        BaseFragment2 fragment = addFragment(activity);

        // CAMERA is denied and RECORD_AUDIO granted, so exactly one row is expected.
        fragment.onRequestPermissionsResult(7,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout rows = dialog.findViewById(R.id.ly_permissions);
        assertEquals(1, rows.getChildCount());
        assertEquals("Camera", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_permission_name)).getText().toString());
        assertEquals(activity.getString(R.string.permission_camera),
                ((TextView) rows.getChildAt(0).findViewById(R.id.tv_permission_hint)).getText().toString());

        dialog.findViewById(R.id.btn_permission_ok).performClick();

        // Only the denied CAMERA is asked again. The activity-level request code carries more than
        // the fragment's code, so only its low 8 bits are compared with 7.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(7, request.requestCode & 0xff);
        // The state stays FAIL until the new answer arrives.
        assertEquals(BaseFragment2.PermissionState.FAIL, fragment.permissionState);

        fragment.onRequestPermissionsResult(7, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(BaseFragment2.PermissionState.ALL_GRANTED, fragment.permissionState);
    }

    @Test
    public void removeFragmentTakesItOutOfTheActivity() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BaseFragment2 fragment = addFragment(activity);

        // Pending transactions are run before the lookup so that an asynchronous commit has
        // landed.
        fragment.removeFragment();
        activity.getSupportFragmentManager().executePendingTransactions();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("base"));
    }
}
