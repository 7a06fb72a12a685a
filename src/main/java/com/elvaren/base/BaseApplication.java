/*
 * Counts activities between onStart and onStop to report foreground or background; the count is
 * kept by the lifecycle callbacks registered in onCreate.
 */
package com.elvaren.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Application that knows whether the process is in the foreground, by counting the started
 * activities.
 */
public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Started minus stopped; a new activity starts before the old one stops, so A→B goes 1, 2, 1
     * and never reads as background.
     */
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        // Without this registration the count stays at zero and every call reports background.
        registerActivityLifecycleCallbacks(this);
    }

    public ProcessState getProcessState() {
        return startedActivities > 0 ? ProcessState.FOREGROUND : ProcessState.BACKGROUND;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public enum ProcessState {
        FOREGROUND, BACKGROUND
    }
}
