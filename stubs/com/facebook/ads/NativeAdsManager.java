/* Plain stand-in for the Facebook Audience Network SDK: not the real SDK. */
package com.facebook.ads;

/** Type of the ad set handed to a scroll view. */
public class NativeAdsManager {
}
