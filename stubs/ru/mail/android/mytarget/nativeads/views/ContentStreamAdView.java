/* Plain stand-in for the myTarget SDK (ru.mail.android.mytarget): not the real SDK. */
package ru.mail.android.mytarget.nativeads.views;

/** Present so that checks for the SDK by class name find it. */
public class ContentStreamAdView {
}
