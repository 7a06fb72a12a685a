/*
 * Shows one remote image inside a view pager page. A caller sets the URL first, and when the view
 * is created the image is fetched with Glide into the main image view, with a progress bar shown
 * until the image arrives. A second image view acts as a touch overlay that callers show or hide.
 * releaseImage frees the view and Glide's memory cache when the page goes away.
 */
package com.elvaren.android.sticker.store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.callback.ImageOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elvaren.android.sticker.R;
import com.elvaren.base.helper.ViewRecycler;

public class AdPageFragment extends Fragment {
    private String url;
    private ImageOptions options;
    private ImageView adImage;
    private ImageView touchView;
    private ProgressBar loadingBar;

    public AdPageFragment() {
    }

    /**
     * Must be called before the view is created, since onCreateView starts the load with whatever
     * URL is set then; a later call does not reload the image.
     */
    public void setUrl(String url) {
        this.url = url;
        this.options = new ImageOptions();
        this.options.fileCache = true;
        this.options.memCache = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup pageView = (ViewGroup) inflater.inflate(R.layout.fragment_store_ad, container, false);
        loadingBar = (ProgressBar)pageView.findViewById(R.id.pb_sticker);
        this.adImage = (ImageView)pageView.findViewById(R.id.iv_ad);
        this.touchView = (ImageView)pageView.findViewById(R.id.iv_ad_touch);

        this.loadImage();
        return pageView;
    }

    /**
     * Does nothing when the view is missing or the URL is null or empty, so in that case the
     * progress bar is never shown.
     */
    private void loadImage() {
        if(this.adImage != null && this.url != null && !this.url.isEmpty()) {
            if(this.loadingBar != null) {
                this.loadingBar.setVisibility(View.VISIBLE);
            }

            // Glide.with on the activity ties the request to its lifecycle, and skipping the
            // memory cache keeps each page's image out of Glide's in-memory cache.
            Glide.with(this.getActivity()).load(this.url).skipMemoryCache(true).listener(new RequestListener() {
                @Override
                public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                    return handleException(e, (String) model, target, isFirstResource);
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                    return handleResourceReady((GlideDrawable)resource, (String)model, target, isFromMemoryCache, isFirstResource);
                }

                // Returning false lets Glide run its normal failure handling; the progress bar is
                // left visible.
                public boolean handleException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                // Returning false lets Glide still put the drawable into the image view after the
                // bar is hidden.
                public boolean handleResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    if(AdPageFragment.this.loadingBar != null && AdPageFragment.this.loadingBar.getVisibility() == View.VISIBLE) {
                        AdPageFragment.this.loadingBar.setVisibility(View.GONE);
                    }

                    return false;
                }
            }).into(this.adImage);
        }
    }

    public void showTouch() {
        if(this.touchView != null) {
            this.touchView.setVisibility(View.VISIBLE);
        }

    }

    public void hideTouch() {
        if(this.touchView != null) {
            this.touchView.setVisibility(4);
        }

    }

    /**
     * clearMemory empties Glide's app-wide memory cache, not just this page's image, and it is
     * skipped once the fragment is detached.
     */
    public void releaseImage() {
        if(this.adImage != null) {
            ViewRecycler.recycleView((View) adImage);
        }
        if (getActivity() != null) {
            Glide.get(getActivity()).clearMemory();
        }

    }
}
