/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.out;

import java.util.List;

public interface AdapterListener {
    void onError(String message);

    void onAdLoaded(List<Campaign> ads);

    void onAdClicked(Campaign campaign);

    void onFrameAdLoaded(List<Frame> frames);
}
