package com.cysavan.android.gpulumera.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.util.Util;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractItem;
import com.elvaren.base.ui.flexibleadapter.viewholders.AbstractViewHolder;

import java.util.List;

/**
 * The header of one day section of the gallery grid: the day ("yyyy.MM.dd"), or the today text
 * when the day is today.
 */
public class AdSource extends AbstractItem<AbstractViewHolder> {

    /**
     * Styles a section header as it is bound.
     */
    public interface SectionStyle {
        void onHeaderBound(AdSource header, TextView view);
    }

    private String todayText = "";
    private String month = "";
    private SectionStyle sectionStyle;

    /**
     * The section's index and the context are the loader's; the header needs neither to show.
     */
    public AdSource(int sectionIndex, Context context) {
    }

    public void setTodayText(String todayText) {
        this.todayText = todayText;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setSectionStyle(SectionStyle sectionStyle) {
        this.sectionStyle = sectionStyle;
    }

    public String getTitle() {
        return month.equals(Util.paserTimeToYM(System.currentTimeMillis() / 1000)) ? todayText : month;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_album_recycler_header;
    }

    @Override
    public AbstractViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new AbstractViewHolder(inflater.inflate(getLayoutId(), parent, false), adapter, false);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, AbstractViewHolder holder, int position, List payloads) {
        TextView view = (TextView) holder.itemView;
        view.setText(getTitle());
        if (sectionStyle != null) {
            sectionStyle.onHeaderBound(this, view);
        }
    }
}
