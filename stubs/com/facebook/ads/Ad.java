/* Plain stand-in for the Facebook Audience Network SDK: not the real SDK. */
package com.facebook.ads;

public interface Ad {
}
