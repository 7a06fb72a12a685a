package com.elvaren.base;

import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity that can tell whether Google Play services (and with them the face detector) are on this
 * device; the beauty views skip face detection and place their marks by hand when they are not.
 */
public class PlayServiceActivity extends AppCompatActivity {

    /** Asks the package manager for the Play services package; no dialog is shown here. */
    public boolean checkPlayService(boolean showErrorDialog, boolean checkDetector) {
        try {
            getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
