package com.elvaren.android.engine.video.util;

import android.os.Build;

/**
 * What the device can do for recording: its level (1 low .. 3 high, from the largest texture the
 * GPU takes), and the ways the recorder may use it.
 */
public class DeviceCapability {
    private static int maxTextureSize;

    public static void setMaxTextureSize(int size) {
        maxTextureSize = size;
    }

    public static int getDeviceLevel() {
        return maxTextureSize >= 4096 ? 3 : maxTextureSize >= 2048 ? 2 : 1;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isLowCpuDevice() {
        return Runtime.getRuntime().availableProcessors() < 4;
    }

    /** Below level 2 the media encoder gets only the smaller landscape size. */
    public static boolean isLimitedDevice() {
        return getDeviceLevel() < 2;
    }

    /** The encoder thread shares the view's EGL context. */
    public static boolean useSharedEglContext() {
        return true;
    }

    /** The time and frame limits are always checked on the video clock. */
    public static boolean useAudioClock() {
        return false;
    }
}
