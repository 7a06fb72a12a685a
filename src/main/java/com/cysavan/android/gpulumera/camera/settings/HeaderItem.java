/*
 * Section header row for a FlexibleAdapter list; it shows a single title string. The generic
 * createViewHolder and bindViewHolder calls forward to the header-specific versions. Those inflate
 * line_setting_header and write the title into a HeaderViewHolder. Two headers compare equal by
 * title.
 */
package com.cysavan.android.gpulumera.camera.settings;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.DensityHelper;
import com.elvaren.base.helper.Fonts;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.BaseItem;
import com.elvaren.base.ui.flexibleadapter.items.SectionHeader;
import com.elvaren.base.ui.flexibleadapter.viewholders.AbstractViewHolder;

import java.util.List;

public class HeaderItem extends BaseItem implements SectionHeader {
    private String title = null;

    /**
     * Headers are fixed labels: they cannot be dragged or selected, and they start out not hidden.
     */
    public HeaderItem() {
        setDraggable(false);
        setHidden(false);
        setSelectable(false);
    }

    public HeaderItem(String name) {
        this();
        title = name;
    }

    @Override
    public int getLayoutId() {
        return R.layout.line_setting_header;
    }

    @SuppressWarnings("unchecked")
    public HeaderViewHolder createHeaderViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // The inflater argument is not used; a new inflater is taken from the parent's context.
        return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false), adapter);
    }

    @SuppressWarnings("unchecked")
    public void bindHeaderViewHolder(FlexibleAdapter adapter, HeaderViewHolder holder, int position, List payloads) {
        holder.titleView.setText(title);
    }

    @Override
    public boolean equals(Object inObject) {
        // A match needs a non-null title on the other item, so a header with a null title equals
        // no header, itself included.
        if (inObject == null || !(inObject instanceof HeaderItem)) return false;
        HeaderItem comp = (HeaderItem) inObject;
        return comp.title != null && comp.title.equals(title);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return createHeaderViewHolder(adapter, inflater, parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // The cast needs a holder made by createViewHolder above.
        bindHeaderViewHolder(adapter, (HeaderViewHolder) holder, position, payloads);
    }

    public class HeaderViewHolder extends AbstractViewHolder {
        protected TextView titleView;

        public HeaderViewHolder(View itemView, FlexibleAdapter adapter) {
            super(itemView, adapter, true);
            RelativeLayout root = (RelativeLayout) itemView.findViewById(R.id.ly_navigation_header);
            titleView = (TextView) root.findViewById(R.id.tv_navi_head_title);

            // Font and size are applied first, then bold is forced on the same typeface.
            DensityHelper settings = DensityHelper.getInstance(itemView.getContext());
            settings.applyFont(Fonts.defaultTypeface, R.dimen.main_page_setting_header_font_size,
                    titleView);
            titleView.setTypeface(Fonts.defaultTypeface, Typeface.BOLD);

            // Only on large screens does the title get a fixed height and top margin from
            // dimension resources; on other screens the layout file's values stay.
            if (settings.isLargeScreen()) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                layoutParams.height = (int) settings.getDimension(R.dimen.main_page_setting_header_height);
                layoutParams.topMargin = (int) settings.getDimension(R.dimen.main_page_navigation_header_margin_top);
                titleView.setLayoutParams(layoutParams);
            }
        }
    }
}
