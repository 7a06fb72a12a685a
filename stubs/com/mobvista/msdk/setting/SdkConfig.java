/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.setting;

public class SdkConfig {
    public boolean needsNetworkCheck() {
        return false;
    }
}
