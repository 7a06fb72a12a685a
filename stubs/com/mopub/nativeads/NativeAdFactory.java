/* Plain stand-in for the Adx (com.adxcorp) SDK, which ships these com.mopub.nativeads classes: not the real SDK. */
package com.mopub.nativeads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Native ads per ad unit key. A load answers later on the main thread with one plain local ad;
 * getNativeAdView binds the loaded ad to the key's layout through its ViewBinder.
 */
public class NativeAdFactory {
    private static final Map<String, ViewBinder> binders = new HashMap<>();
    private static final Map<String, NativeAd> ads = new HashMap<>();
    private static final List<NativeAdListener> listeners = new ArrayList<>();
    private static Handler handler;

    public static void init(Context context) {
        handler = new Handler(Looper.getMainLooper());
    }

    public static void setViewBinder(String key, ViewBinder binder) {
        binders.put(key, binder);
    }

    public static void addListener(NativeAdListener listener) {
        listeners.add(listener);
    }

    public static void preloadAd(String key) {
        request(key, false);
    }

    public static void loadAd(String key) {
        request(key, true);
    }

    private static void request(final String key, final boolean notify) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                NativeAd ad = new NativeAd(key);
                ads.put(key, ad);
                if (notify) {
                    for (NativeAdListener listener : new ArrayList<>(listeners)) {
                        listener.onSuccess(key, ad);
                    }
                }
            }
        });
    }

    /** Null until an ad for the key has arrived and a binder is set. */
    public static View getNativeAdView(Context context, String key, ViewGroup parent, View.OnClickListener clickListener) {
        NativeAd ad = ads.get(key);
        ViewBinder binder = binders.get(key);
        if (ad == null || binder == null) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(binder.layoutId, parent, false);
        View title = view.findViewById(binder.titleId);
        if (title instanceof TextView) {
            ((TextView) title).setText(ad.title);
        }
        int[] imageIds = {binder.iconImageId, binder.mainImageId, binder.privacyInformationIconImageId};
        int[] colours = {0xFFEF6C00, 0xFFFFB74D, 0xFF9E9E9E};
        for (int i = 0; i < imageIds.length; i++) {
            View image = view.findViewById(imageIds[i]);
            if (image instanceof ImageView) {
                ((ImageView) image).setImageDrawable(new ColorDrawable(colours[i]));
            }
        }
        view.setOnClickListener(clickListener);
        return view;
    }

    public interface NativeAdListener {
        void onSuccess(String adUnitId, NativeAd ad);

        void onFailure(String adUnitId);
    }
}
