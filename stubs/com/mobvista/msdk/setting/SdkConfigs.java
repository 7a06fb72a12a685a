/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.setting;

import java.util.HashMap;
import java.util.Map;

/** One config per app id. */
public class SdkConfigs {
    private static final Map<String, SdkConfig> configs = new HashMap<>();

    public static synchronized void init() {
    }

    public static synchronized SdkConfig getConfig(String appId) {
        if (!configs.containsKey(appId)) {
            configs.put(appId, new SdkConfig());
        }
        return configs.get(appId);
    }
}
