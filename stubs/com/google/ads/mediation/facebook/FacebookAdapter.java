/* Plain stand-in for the Google Mobile Ads mediation adapter for Facebook Audience Network: not the real adapter. */
package com.google.ads.mediation.facebook;

import android.os.Bundle;

/** Named in ad requests as the network whose extras are passed; the stand-in serves ads itself. */
public class FacebookAdapter {
    public static class FacebookExtrasBundleBuilder {
        private boolean adChoicesIconExpandable;

        public FacebookExtrasBundleBuilder setNativeAdChoicesIconExpandable(boolean expandable) {
            this.adChoicesIconExpandable = expandable;
            return this;
        }

        public Bundle build() {
            Bundle extras = new Bundle();
            extras.putBoolean("nativeAdChoicesIconExpandable", adChoicesIconExpandable);
            return extras;
        }
    }
}
