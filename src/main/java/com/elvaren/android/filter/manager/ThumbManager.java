package com.elvaren.android.filter.manager;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elvaren.android.filter.R;
import com.elvaren.android.server.ServerConfig;

/**
 * Thumbnails of filters that bring their own picture: a type ("asset", "url" or "file") and where
 * the picture is. The filter cells show it cut to a circle.
 */
public class ThumbManager {

    public static Thumb create(String type, String data) {
        return new Thumb(type, data);
    }

    public static class Thumb {
        private final String type;
        private final String data;

        Thumb(String type, String data) {
            this.type = type;
            this.data = data;
        }

        public String getType() {
            return type;
        }

        public String getData() {
            return data;
        }

        public void loadInto(ImageView view) {
            String source = "asset".equals(type) ? "file:///android_asset/" + data : "url".equals(type) ? ServerConfig.url(data) : data;
            Glide.with(view.getContext()).load(source).bitmapTransform(new b.a.a.a.a_2(view.getContext()))
                    .error(R.drawable.filter_thumb_original).into(view);
        }
    }
}
