/*
 * Base fragment that gates clicks by lifecycle and hands them to onButtonClick, handles runtime
 * permission results, and wraps fragment removal, hiding and showing. Clicks are off from onCreate
 * until onResume and off again from onPause, so both the plain and the ripple listener paths
 * ignore taps while the fragment is not resumed. A denied result shows a PermissionDialog listing
 * short permission names; confirming re-requests them with the stored request code, while
 * cancelling resets the state. Subclasses override onButtonClick and onPermissionsGranted.
 */
package com.elvaren.base.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;

import com.elvaren.base.PermissionDialog;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.ui.RippleClickListener;

import java.util.ArrayList;

public class BaseFragment2 extends Fragment implements View.OnClickListener, RippleClickListener {
    /**
     * Set true once onViewCreated runs.
     */
    protected boolean viewCreated;
    /**
     * Full permission names for the retry; filled only while empty, so later retries reuse the
     * first list.
     */
    protected ArrayList<String> requestedPermissions = new ArrayList<>();
    protected String[] permissions;
    /**
     * Request code of the last denied result, sent again when the dialog retries.
     */
    protected int permissionRequestCode;
    /**
     * NORMAL until a result arrives; ALL_GRANTED after full success, FAIL once the user retries
     * from the dialog, and NORMAL again on cancel.
     */
    protected PermissionState permissionState = PermissionState.NORMAL;
    private PermissionDialog permissionDialog;
    private boolean clickEnabled = true;
    private boolean pending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clicks stay off until onResume, so taps before the fragment is resumed are ignored.
        setClickEnabled(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.log("");
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        setClickEnabled(true);
    }

    @Override
    public void onPause() {
        // Disabled before the superclass pauses, so clicks during the pause are dropped.
        setClickEnabled(false);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    /** Frees what the fragment holds before its host goes; subclasses add theirs. */
    public void releaseResources() {
    }

    protected void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    protected boolean isClickEnabled() {
        return this.clickEnabled;
    }


    protected void rememberFragment() {
        Logger.log("remember fragment " + getActivity().getLocalClassName());
        // Clearing FLAG_KEEP_SCREEN_ON lets the screen turn off again; getActivity must not be
        // null here.
        clearWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void clearWindowFlags(int flag) {
        getActivity().getWindow().clearFlags(flag);
    }

    /**
     * Calls onButtonClick only while clicks are enabled.
     * Subclasses override onButtonClick instead of setting their own listener.
     *
     * @param view Button
     */
    @Override
    public void onClick(View view) {
        Logger.logDebug("button onClick parent!!!!!!!!!! " + isClickEnabled());
        // Both listener paths share this gate, so a subclass overriding onButtonClick gets clicks
        // only while resumed.
        if (isClickEnabled()) {
            onButtonClick(view);
        }
    }

    @Override
    public void onClickRipple(View view) {
        Logger.logDebug("button onClick parent!!!!!!!!!! " + isClickEnabled());
        if (isClickEnabled()) {
            onButtonClick(view);
        }
    }

    protected void onButtonClick(View view) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> requestFailList = new ArrayList<>();
        boolean allGranted = true;

        // With an empty result array the loop does not run and the granted path is taken.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Keeps the text after the last dot, so android.permission.CAMERA becomes CAMERA,
                // the name the dialog shows.
                requestFailList.add(permissions[i].substring(permissions[i].lastIndexOf(".") + 1));
                allGranted = false;
            }
        }

        if (allGranted) {
            handlePermissionsGranted(requestCode);
        } else {
            this.permissionRequestCode = requestCode;
            showPermissionDialog(requestFailList);
        }
    }

    private void handlePermissionsGranted(int requestCode) {
        permissionState = PermissionState.ALL_GRANTED;
        onPermissionsGranted(requestCode);
    }

    protected void onPermissionsGranted(int requestCode) {

    }

    /**
     * The first listener retries and the second cancels; both dismiss the dialog held in
     * permissionDialog.
     */
    protected void showPermissionDialog(final ArrayList<String> permissionNames) {
        permissionDialog = new PermissionDialog(getActivity(),
                permissionNames.toArray(new String[permissionNames.size()]),
                new RippleClickListener() {
                    @Override
                    public void onClickRipple(View view) {
                        permissionState = PermissionState.FAIL;
                        if (requestedPermissions.isEmpty()) {
                            for (int i = 0; i < permissionNames.size(); i++) {
                                // Rebuilds full names by prefixing android.permission., so CAMERA
                                // becomes android.permission.CAMERA again.
                                requestedPermissions.add("android.permission." + permissionNames.get(i));
                            }
                        }
                        permissions = requestedPermissions.toArray(new String[permissionNames.size()]);

                        if (permissionDialog != null) {
                            permissionDialog.dismiss();
                        }

                        // The result comes back through onRequestPermissionsResult, so a further
                        // denial opens the dialog again.
                        requestPermissions(permissions, permissionRequestCode);
                    }
                }, new RippleClickListener() {
            @Override
            public void onClickRipple(View view) {
                // Cancelling makes no new request.
                permissionState = PermissionState.NORMAL;

                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                }
            }
        });
        permissionDialog.show();
    }

    /**
     * Uses the manager from getFragmentManager, while removeFromActivity goes through the
     * activity's support manager.
     */
    public void removeFragment() {
        if (getFragmentManager() != null) {
            try {

                // commitAllowingStateLoss lets the removal go ahead even after the host saved its
                // state; any exception is printed and swallowed.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void removeFromActivity() {
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            try {

                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void hideFragment() {
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            try {

                // commitNowAllowingStateLoss applies the hide before returning, unlike the queued
                // removal commits.
                getActivity().getSupportFragmentManager().beginTransaction().hide(this).commitNowAllowingStateLoss();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void showFragment() {
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            try {

                getActivity().getSupportFragmentManager().beginTransaction().show(this).commitNowAllowingStateLoss();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public enum PermissionState {
        NORMAL, ALL_GRANTED, FAIL
    }
}
