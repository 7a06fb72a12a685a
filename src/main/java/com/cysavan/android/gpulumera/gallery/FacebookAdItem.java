/*
 * A gallery grid tile that shows a Facebook native ad's cover image. createViewHolder builds an
 * AdViewHolder, which inflates the ad layout, sized to a third of the screen width, into the item
 * view. bindViewHolder then downloads the cover into that holder's image, registers it for ad
 * interaction, logs an impression and keeps a weak reference to the holder so animateRotation can
 * turn it later. release unregisters the ad and drops it.
 */
package com.cysavan.android.gpulumera.gallery;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.facebook.ads.NativeAd;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.elvaren.base.tint.AnalyticsLogger;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.BaseItem;
import com.elvaren.base.ui.flexibleadapter.items.ISectionable;
import com.elvaren.base.ui.flexibleadapter.items.SectionHeader;
import com.elvaren.base.ui.flexibleadapter.viewholders.AbstractViewHolder;
import com.elvaren.base.helper.log.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

public class FacebookAdItem extends BaseItem implements GalleryItem, ISectionable {

    /**
     * The only field equals compares, so two items with the same adType are equal whatever ad they
     * hold.
     */
    public int adType = 0;

    private AdSource header;
    private String tag;
    private int spanSize;
    private NativeAd facebookAd = null;
    /**
     * Stays -1 unless the two-argument constructor supplies a layout; getLayoutId returns it as
     * is.
     */
    private int layoutRes = -1;
    /**
     * Weak, so this item does not keep a recycled holder's views alive; a cleared reference, or no
     * bind yet, makes animateRotation do nothing.
     */
    private WeakReference<AdViewHolder> holderRef;

    public FacebookAdItem(int t) {
        adType = t;
    }

    public FacebookAdItem(int t, int layoutRes) {
        this(t);
        this.layoutRes = layoutRes;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof FacebookAdItem) {
            FacebookAdItem inItem = (FacebookAdItem) o;
            result = (this.adType == inItem.adType);
        }
        return result;
    }

    public void animateRotation(float rotation, int duration){
        AdViewHolder boundHolder = holderRef != null ? holderRef.get() : null;
        if(boundHolder != null) {
            boundHolder.itemView.animate()
                    .setDuration(duration)
                    .rotation(rotation);
        }
    }

    @Override
    public int getLayoutId() {
        //Layout resource
        return layoutRes;
    }

    public AdViewHolder createAdViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new AdViewHolder(inflater.inflate(getLayoutId(), parent, false), adapter);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag){
        this.tag = tag;
    }

    @Override
    public int getViewType() {
        // Returns whatever int setPosition last stored in spanSize, or 0 before any call.
        return spanSize;
    }

    @Override
    public void setPosition(int position) {
        spanSize = position;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public void setFacebookAd(NativeAd ad){
        this.facebookAd = ad;
    }

    @Override
    public void release() {
        if (facebookAd != null) {
            facebookAd.unregisterView();
        }
        facebookAd = null;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, final RecyclerView.ViewHolder holder, int position, List payloads) {
        bindAdView(adapter, (AdViewHolder) holder, position, payloads);
    }

    public void bindAdView(FlexibleAdapter adapter, AdViewHolder holder, int position, List payloads) {
        Logger.e("onad make us adview facebook pre " + (facebookAd != null));
        if (facebookAd != null && holder != null) {
            // Unregistering first detaches the ad from any view registered by an earlier bind, so
            // after a rebind it is tied only to this holder's image.
            facebookAd.unregisterView();
            NativeAd.downloadAndDisplayImage(facebookAd.getAdCoverImage(), holder.adImage);
            facebookAd.registerViewForInteraction(holder.adImage);
            Logger.e("onad make us adview facebook");
            try {
                // Runs on every bind that has an ad, so a tile scrolled away and back logs again;
                // a logging failure is only written to the log.
                AnalyticsLogger.getInstance(holder.adImage.getContext()).logEventWithParams("AdBox_Imp", "AdBox", "Imp", "Gallery");
            } catch (Exception e) {
                Logger.e("sendFirebaseAnalytics error");
            }
        }
        // Stored even when no ad is set, so rotation still reaches the bound tile.
        holderRef = new WeakReference<>(holder);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return createAdViewHolder(adapter, inflater, parent);
    }

    @Override
    public void setHeader(SectionHeader iHeader) {
        // The header must be an AdSource; any other SectionHeader throws ClassCastException here.
        setAdSource((AdSource) iHeader);
    }

    public AdSource getHeader() {
        return header;
    }

    @Override
    public void setAdSource(AdSource header) {
        this.header = header;
    }

    static final class AdViewHolder extends AbstractViewHolder {

        public RotateImageView adImage;

        public AdViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            setupAdLayout(view);
        }

        public void setupAdLayout(View convertview) {
            RelativeLayout mainLayout = null;
            int containerSize = 0;

            // One third of the screen width after removing two spacings, using integer division.
            // For example, a 1080 px screen and 4 px spacing give (1080 - 8) / 3 = 357 px.
            containerSize = (AppConfig.screenSize.x - convertview.getContext().getResources().getDimensionPixelSize(R.dimen.image_image_spacing) * 2) / 3;
            mainLayout = (RelativeLayout) LayoutInflater.from(convertview.getContext()).inflate(R.layout.item_album_grid_ad, null);
            // Inflated with no parent, so the square size is set through explicit layout params.
            mainLayout.setLayoutParams(new AbsListView.LayoutParams(containerSize, containerSize));

            adImage = (RotateImageView) mainLayout.findViewById(R.id.image_view);
            RotateImageView adImageSponser = (RotateImageView) mainLayout.findViewById(R.id.image_sponser);
            adImageSponser.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = adImage.getLayoutParams();
            params.width = containerSize;
            params.height = containerSize;
            // The image is capped at the same square. The whole layout is then added as a child of
            // the holder's root view, which must be a ViewGroup.
            adImage.setMaxHeight(containerSize);
            adImage.setMaxWidth(containerSize);
            ((ViewGroup) convertview).addView(mainLayout);
        }

    }

}
