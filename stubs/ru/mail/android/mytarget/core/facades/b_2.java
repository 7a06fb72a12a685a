/* Plain stand-in for the myTarget SDK (ru.mail.android.mytarget): not the real SDK. */
package ru.mail.android.mytarget.core.facades;

/** The ad handed to promo-ad listeners (the name the app's code uses for it). */
public abstract class b_2 {
}
