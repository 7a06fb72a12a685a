/*
 * Describes one section header in the filter settings list of a FlexibleAdapter: favorites (type
 * -2) or one of categories 0 to 2. The item inflates its layout into a FilterSettingHeaderHolder,
 * which sets fonts and, on custom screen ratios, scaled sizes and margins. bindHeaderData then
 * copies the type into the holder and fills the title and button texts. Clicks on the holder's
 * button go to the HeaderActionListener, which method depending on the bound type. The selected
 * flag only changes the favorites button text and shows after the next bind.
 */
package com.elvaren.android.filter.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.android.filter.R;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.helper.Fonts;
import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.ui.RippleRelativeLayout;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractItem;
import com.elvaren.base.ui.flexibleadapter.viewholders.AbstractViewHolder;

import java.util.List;

public class FilterSettingHeaderItem extends AbstractItem {

    /**
     * For the favorites header it picks the button label between OK and change; other headers
     * ignore it.
     */
    private boolean selected = false;

    private int headerType; // 0 ~ 2 가 각 섹션 카테고리 인덱스, -2 가 즐겨찾기용
    private Context context;
    private HeaderActionListener listener;

    public FilterSettingHeaderItem(Context context, int headerType, HeaderActionListener listener) {
        this.headerType = headerType;
        // Keeps the application context rather than the one passed in; it is used only to resolve
        // strings.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean getSelected() {
        return this.selected;
    }

    public boolean isFavorite() {
        return headerType == -2;
    }

    @Override
    public int getLayoutId() {
        return R.layout.line_filter_setting_header;
    }

    /**
     * Two headers are equal when their types match, whatever their selected state or listener.
     */
    @Override
    public boolean equals(Object inObject) {
        return inObject instanceof FilterSettingHeaderItem && ((FilterSettingHeaderItem) inObject).headerType == this.headerType;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return createHolder(adapter, inflater, parent);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindHeaderData(adapter, (FilterSettingHeaderHolder) holder, position, payloads);
    }

    /**
     * Inflates without attaching to parent, since the RecyclerView attaches the item view itself.
     */
    public FilterSettingHeaderHolder createHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new FilterSettingHeaderHolder(inflater.inflate(getLayoutId(), parent, false), adapter, listener);
    }

    /**
     * Its type field is copied from the item on each bind and decides what the button click
     * reports.
     */
    public class FilterSettingHeaderHolder extends AbstractViewHolder {
        private ImageView favoriteIcon;
        private TextView titleView;
        private RippleRelativeLayout functionalButton;
        private TextView functionalText;
        private int type;

        private HeaderActionListener listener;

        public FilterSettingHeaderHolder(View itemView, FlexibleAdapter adapter, HeaderActionListener listener) {
            super(itemView, adapter, true);
            this.listener = listener;

            this.favoriteIcon = (ImageView) itemView.findViewById(R.id.img_filter_setting_favorite);
            this.titleView = (TextView) itemView.findViewById(R.id.tv_filter_setting_title);
            this.functionalButton = (RippleRelativeLayout) itemView.findViewById(R.id.btn_filter_setting_header_functional);
            this.functionalText = (TextView) itemView.findViewById(R.id.tv_filter_setting_header_functional);

            DisplayHelper helper = DisplayHelper.getInstance(itemView.getContext());
            // Fonts are applied once per holder, not on every bind.
            helper.setTypefaceAndSize(Fonts.regular, R.dimen.fragment_filter_setting_header_title_font_size, new TextView[]{titleView});
            helper.setTypefaceAndSize(Fonts.regular, R.dimen.fragment_filter_setting_header_functional_font_size, new TextView[]{this.functionalText});


            // On custom-ratio screens the root height, left padding, icon margin and button
            // margins and padding are replaced with values scaled by dimenIdToJpPx; other screens
            // keep the layout's own values.
            if (helper.isCustomRatio()) {
                View root = itemView.findViewById(R.id.ly_filter_setting);
                DisplayHelper.setHeight((int) helper.dimenIdToJpPx(R.dimen.fragment_filter_setting_header_height), root);
                int paddingLeft = (int) helper.dimenIdToJpPx(R.dimen.fragment_filter_setting_header_padding_left);
                root.setPadding(paddingLeft, root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom());

                RelativeLayout.LayoutParams favParam = (RelativeLayout.LayoutParams) this.favoriteIcon.getLayoutParams();
                favParam.rightMargin = (int) helper.dimenIdToJpPx(R.dimen.fragment_filter_setting_header_favorite_icon_margin_right);

                favoriteIcon.setLayoutParams(favParam);

                int marginTopAndBottomBtn = (int) helper.dimenIdToJpPx(R.dimen.fragment_filter_setting_header_functional_margin_tb);
                int paddingLeftAndRightBtn = (int) helper.dimenIdToJpPx(R.dimen.fragment_filter_setting_header_functional_padding_lr);

                RelativeLayout.LayoutParams btnParam = (RelativeLayout.LayoutParams) functionalButton.getLayoutParams();
                btnParam.rightMargin = (int) helper.dimenIdToJpPx(R.dimen.fragment_filter_setting_header_functional_margin_right);

                btnParam.topMargin = marginTopAndBottomBtn;
                btnParam.bottomMargin = marginTopAndBottomBtn;

                functionalButton.setLayoutParams(btnParam);
                functionalButton.setPadding(paddingLeftAndRightBtn, functionalButton.getPaddingTop(), paddingLeftAndRightBtn, functionalButton.getPaddingBottom());
            }

            // For the favorites header the click reports the holder's adapter position through
            // onSettingChanged; any other header reports its type through onFavoriteChanged.
            // Nothing happens without a listener.
            functionalButton.setOnClickRippleListener(new RippleClickListener() {
                @Override
                public void onClickRipple(View view) {
                    if (FilterSettingHeaderHolder.this.listener != null) {
                        if (FilterSettingHeaderHolder.this.type == -2) {
                            FilterSettingHeaderHolder.this.listener.onSettingChanged(getFlexiblePosition());
                        } else {
                            FilterSettingHeaderHolder.this.listener.onFavoriteChanged(FilterSettingHeaderHolder.this.type);
                        }
                    }
                }
            });

        }
    }

    public void bindHeaderData(FlexibleAdapter adapter, FilterSettingHeaderHolder holder, int position, List payloads) {
        // Stored before the switch so the click handler sees this item's type even in a recycled
        // holder.
        holder.type = headerType;
        switch (headerType) {
            case -2:
                // Only favorites shows the star icon, and its button text flips with selected.
                setHeaderTexts(View.VISIBLE, holder, R.string.favorite, selected ? R.string.filter_setting_header_ok : R.string.filter_setting_header_change);
                break;
            case 0:
                setHeaderTexts(View.GONE, holder, R.string.classic, R.string.filter_setting_header_show_all);
                break;
            case 1:
                setHeaderTexts(View.GONE, holder, R.string.selfie, R.string.filter_setting_header_show_all);
                break;
            case 2:
                setHeaderTexts(View.GONE, holder, R.string.unique, R.string.filter_setting_header_show_all);
                break;
            // An unknown type leaves the recycled holder's texts and icon as they were.
            default:
                break;
        }
    }

    /**
     * The visibility applies only to the favorite icon; both texts are resolved through the stored
     * application context.
     */
    private void setHeaderTexts(int visibility, FilterSettingHeaderItem.FilterSettingHeaderHolder holder, int titleTextResId, int functionalTextResId) {
        holder.favoriteIcon.setVisibility(visibility);
        holder.titleView.setText(context.getString(titleTextResId));
        holder.functionalText.setText(context.getString(functionalTextResId));
    }

    /**
     * Which callback fires is decided by the header type in the holder's click handler.
     */
    public interface HeaderActionListener {
        void onFavoriteChanged(int type);

        void onSettingChanged(int type);
    }
}
