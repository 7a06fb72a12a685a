/* Plain stand-in for the Adx (com.adxcorp) SDK, which ships these com.mopub.nativeads classes: not the real SDK. */
package com.mopub.nativeads;

/** One plain local native ad, named after its ad unit. */
public class NativeAd {
    public final String adUnitId;
    public final String title;

    NativeAd(String adUnitId) {
        this.adUnitId = adUnitId;
        this.title = "Ad for " + adUnitId;
    }
}
