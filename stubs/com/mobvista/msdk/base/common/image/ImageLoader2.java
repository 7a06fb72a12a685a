/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.base.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/** Answers later on the main thread with a solid placeholder whose hue follows the URL; no URL, no image. */
public class ImageLoader2 {
    private static ImageLoader2 instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoader2 getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader2();
        }
        return instance;
    }

    public void load(final String url, final ImageLoadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(url)) {
                    listener.onFailedLoad("no image url", url);
                    return;
                }
                Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.HSVToColor(new float[]{(url.hashCode() * 47 & 0x7fffffff) % 360, 0.5f, 0.8f}));
                listener.onSuccessLoad(bitmap, url);
            }
        });
    }
}
