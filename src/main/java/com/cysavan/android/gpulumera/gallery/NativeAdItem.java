package com.cysavan.android.gpulumera.gallery;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elvaren.android.ad.AdManager;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.BaseItem;
import com.elvaren.base.ui.flexibleadapter.items.ISectionable;
import com.elvaren.base.ui.flexibleadapter.items.SectionHeader;
import com.elvaren.base.ui.flexibleadapter.viewholders.AbstractViewHolder;

import java.util.List;

/**
 * A line of the gallery grid that shows the Adx (MoPub) native ad loaded for its ad unit id. While
 * no ad is there, binding asks the retry listener to load one.
 */
public class NativeAdItem extends BaseItem<AbstractViewHolder> implements ISectionable<AbstractViewHolder> {

    /**
     * Asked to load the ad of a line that has none yet; the line at position shows it once loaded.
     */
    public interface AdRetryListener {
        void onAdRetry(String adUnitId, int position);
    }

    private final int layoutRes;
    private int viewType;
    private String adUnitId;
    private AdSource header;
    private AdRetryListener adRetryListener;

    public NativeAdItem(int id, int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setAdRetryListener(AdRetryListener listener) {
        adRetryListener = listener;
    }

    /**
     * The index of the section the line belongs to.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSource(AdSource header) {
        this.header = header;
    }

    @Override
    public SectionHeader getHeader() {
        return header;
    }

    @Override
    public void setHeader(SectionHeader header) {
        setAdSource((AdSource) header);
    }

    @Override
    public int getLayoutId() {
        return layoutRes;
    }

    @Override
    public AbstractViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new AbstractViewHolder(inflater.inflate(layoutRes, parent, false), adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, AbstractViewHolder holder, int position, List payloads) {
        ViewGroup container = (ViewGroup) holder.itemView;
        container.removeAllViews();
        ViewGroup adView = AdManager.getInstance().getNativeAdView(adUnitId, container);
        if (adView != null) {
            container.addView(adView);
        } else if (adRetryListener != null) {
            adRetryListener.onAdRetry(adUnitId, position);
        }
    }
}
