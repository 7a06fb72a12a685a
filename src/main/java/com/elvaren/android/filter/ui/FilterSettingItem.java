/*
 * Represents one row of a sectioned, draggable flexible-adapter list in which filters are switched
 * on or off and reordered. Each item wraps a FilterVo and its section header. bindViewHolder reads
 * the header's selected flag, which is the setting mode, to choose between two layouts: a drag
 * handle for favorite sections, or a checkbox that dims disabled filters. The selection state is
 * the FilterVo's enabled flag itself, so toggleSelected and setSelected change the model directly.
 * SettingViewHolder forwards row and checkbox taps to SettingItemListener with the bound position,
 * and tints the row and informs the adapter while it is dragged.
 */
package com.elvaren.android.filter.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.android.filter.R;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.helper.Fonts;

import java.util.List;

public class FilterSettingItem
        extends com.elvaren.base.ui.flexibleadapter.items.BaseItem<FilterSettingItem.SettingViewHolder>
        implements com.elvaren.base.ui.flexibleadapter.items.ISectionable<FilterSettingItem.SettingViewHolder> {

    /**
     * False by default; applied only when the header is not in setting mode.
     */
    private boolean                                      showNewIcon;
    private com.elvaren.base.ui.flexibleadapter.items.SectionHeader flexibleItem;
    private FilterVo                                     filter;
    private Context                                      context;
    private SettingItemListener                          listener;

    public FilterSettingItem(Context context,
                             FilterVo filter,
                             com.elvaren.base.ui.flexibleadapter.items.SectionHeader flexibleItem) {
        this.showNewIcon = false;
        // Only the application context is kept, so the item does not keep the caller's Activity
        // alive.
        this.context = context.getApplicationContext();
        this.filter = filter;
        this.flexibleItem = flexibleItem;
    }

    public void setListener(SettingItemListener listener) {
        this.listener = listener;
    }

    @Override
    public SettingViewHolder createViewHolder(com.elvaren.base.ui.flexibleadapter.FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        SettingViewHolder settingViewHolder = new SettingViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false), adapter);
        // The listener is copied into the holder at creation. A later setListener call is not seen
        // by holders that already exist.
        settingViewHolder.listener = listener;
        return settingViewHolder;
    }

    @Override
    public void bindViewHolder(com.elvaren.base.ui.flexibleadapter.FlexibleAdapter adapter, SettingViewHolder holder, int position, List payloads) {
        // The position captured at bind time is what the click callbacks report; it is not
        // refreshed until the row is bound again.
        holder.position = position;
        holder.nameText.setText(filter.getName());
        try {
            // filter.getIndex() is used as a drawable resource id. Any failure to load it, such as
            // an id with no resource, falls back to the original-filter thumbnail.
            holder.thumbnail.setImageDrawable(context.getResources().getDrawable(filter.getIndex()));
        } catch (Exception e) {
            holder.thumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.filter_thumb_original));
        }
        // If the header is not a FilterSettingHeaderItem, only the name and thumbnail are bound,
        // and the icon visibilities keep whatever the recycled view last had.
        if (flexibleItem instanceof FilterSettingHeaderItem) {
            if (((FilterSettingHeaderItem) flexibleItem).getSelected()) {
                // 설정 모드
                holder.toggleIcon.setVisibility(View.GONE);
                holder.newIcon.setVisibility(View.GONE);

                // Alpha is reset to full because a recycled view may still carry the 0.3 dimming
                // of a disabled filter.
                holder.thumbnail.setAlpha(1f);
                holder.nameText.setAlpha(1f);

                // 설정 모드에서 드래그가 되어야 하는 아이템만 핸들러를 보이게한다.
                if (((FilterSettingHeaderItem) flexibleItem).isFavorite()) {
                    holder.handlerIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.handlerIcon.setVisibility(View.GONE);
                }
            } else {
                // 설정 모드가 아닐 때
                holder.handlerIcon.setVisibility(View.GONE);

                holder.toggleIcon.setVisibility(View.VISIBLE);
                holder.newIcon.setVisibility(showNewIcon ? View.VISIBLE : View.GONE);

                // An enabled filter draws its thumbnail, name and badge at alpha 1. A disabled one
                // draws them at 0.3 and shows the other checkbox image.
                if (filter.isEnabled()) {
                    holder.toggleIcon.setImageResource(R.drawable.pic_ic_cb);

                    holder.thumbnail.setAlpha(1f);
                    holder.nameText.setAlpha(1f);
                    if (showNewIcon) {
                        holder.newIcon.setAlpha(1f);
                    }
                } else {
                    holder.toggleIcon.setImageResource(R.drawable.pic_ic_cb_sel);

                    holder.thumbnail.setAlpha(0.3f);
                    holder.nameText.setAlpha(0.3f);
                    if (showNewIcon) {
                        holder.newIcon.setAlpha(0.3f);
                    }
                }
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.line_filter_setting_item;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof FilterSettingItem) {
            com.elvaren.base.ui.flexibleadapter.items.SectionHeader flexibleItem =
                    ((FilterSettingItem) object).getHeader();
            FilterVo filter = ((FilterSettingItem) object).filter;

            // Two items are equal when their headers are equal and they wrap the very same
            // FilterVo instance; the FilterVo is compared by reference, not by equals.
            return this.flexibleItem.equals(flexibleItem) && this.filter == filter;
        }
        return false;
    }

    @Override
    public boolean isDraggable() {
        // Every row under a header in setting mode is reported draggable, even rows whose handle
        // is hidden because the section is not a favorite section.
        return flexibleItem instanceof FilterSettingHeaderItem ? ((FilterSettingHeaderItem) flexibleItem).getSelected() : false;
    }

    @Override
    public com.elvaren.base.ui.flexibleadapter.items.SectionHeader getHeader() {
        return flexibleItem;
    }

    @Override
    public void setHeader(com.elvaren.base.ui.flexibleadapter.items.SectionHeader headerItem) {
        this.flexibleItem = headerItem;
    }

    public void toggleSelected() {
        // Selection state is stored on the FilterVo, so flipping it here changes the model shared
        // with whatever else holds that filter.
        filter.setEnabled(!filter.isEnabled());
    }

    public void setSelected(boolean selected) {
        filter.setEnabled(selected);
    }

    public boolean isSelected() {
        return filter.isEnabled();
    }

    public void setShowNewIcon(boolean showNewIcon) {
        this.showNewIcon = showNewIcon;
    }

    public FilterVo getFilter() {
        return filter;
    }

    /**
     * Row view holder. Its position and listener are assigned by the item, not taken from the
     * adapter.
     */
    public class SettingViewHolder extends com.elvaren.base.ui.flexibleadapter.viewholders.AbstractViewHolder {

        private ImageView            thumbnail;
        private TextView             nameText;
        private RelativeLayout       button;
        private RelativeLayout       functionalLayout;
        private ImageView            handlerIcon;
        private ImageView            toggleIcon;
        private ImageView            newIcon;

        private int position;
        private SettingItemListener listener;

        public SettingViewHolder(View itemView, com.elvaren.base.ui.flexibleadapter.FlexibleAdapter adapter) {
            super(itemView, adapter);
            button = (RelativeLayout) itemView.findViewById(R.id.btn_setting_item);
            thumbnail = (ImageView) itemView.findViewById(R.id.img_filter);

            nameText = (TextView) itemView.findViewById(R.id.tv_filter);

            functionalLayout = (RelativeLayout) itemView.findViewById(R.id.ly_filter_setting_functional);
            handlerIcon = (ImageView) itemView.findViewById(R.id.img_filter_setting_handler);
            toggleIcon = (ImageView) itemView.findViewById(R.id.img_filter_setting_toggle);
            newIcon = (ImageView) itemView.findViewById(R.id.img_filter_setting_new);

            DisplayHelper fontHelper = DisplayHelper.getInstance(itemView.getContext());
            fontHelper.setTypefaceAndSize(Fonts.defaultTypeface, R.dimen.fragment_filter_setting_item_font_size, new TextView[]{
                    nameText
            });

            // Only in custom-ratio mode are height, icon size, margins and paddings recomputed
            // through dimenIdToJpPx; otherwise the layout XML values stand.
            if (fontHelper.isCustomRatio()) {
                int height = (int) fontHelper.dimenIdToJpPx(R.dimen.fragment_filter_setting_item_height);
                DisplayHelper.setHeight(height, itemView.findViewById(R.id.ly_filter_setting));

                int iconSize = (int) fontHelper.dimenIdToJpPx(R.dimen.fragment_filter_setting_item_filter_icon_size);
                DisplayHelper.setSize(iconSize, iconSize, thumbnail);

                RelativeLayout.LayoutParams iconLp = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();
                iconLp.leftMargin = (int) fontHelper.dimenIdToJpPx(R.dimen.fragment_filter_setting_item_filter_icon_margin_left);
                iconLp.rightMargin = (int) fontHelper.dimenIdToJpPx(R.dimen.fragment_filter_setting_item_filter_icon_margin_right);
                thumbnail.setLayoutParams(iconLp);

                RelativeLayout.LayoutParams newIconLp = (RelativeLayout.LayoutParams) newIcon.getLayoutParams();
                newIconLp.leftMargin = (int) fontHelper.dimenIdToJpPx(R.dimen.fragment_filter_setting_item_new_icon_margin_left);
                newIcon.setLayoutParams(newIconLp);

                int functionalMarginBt = (int) fontHelper.dimenIdToJpPx(R.dimen.fragment_filter_setting_item_functional_margin_bt);
                int functionalPaddingLr = (int) fontHelper.dimenIdToJpPx(R.dimen.fragment_filter_setting_item_functional_padding_lr);
                functionalLayout.setPadding(functionalPaddingLr,
                        functionalLayout.getPaddingTop(),
                        functionalPaddingLr,
                        functionalLayout.getPaddingBottom());

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) functionalLayout.getLayoutParams();
                // The same value is used for the top and bottom margins.
                lp.topMargin = functionalMarginBt;
                lp.bottomMargin = functionalMarginBt;
                functionalLayout.setLayoutParams(lp);

                RelativeLayout.LayoutParams handlerIconLp = (RelativeLayout.LayoutParams) handlerIcon.getLayoutParams();
                handlerIconLp.rightMargin = (int) fontHelper.dimenIdToJpPx(R.dimen.fragment_filter_setting_item_functional_handler_margin_right);
                handlerIcon.setLayoutParams(handlerIconLp);

                RelativeLayout.LayoutParams toggleIconLp = (RelativeLayout.LayoutParams) toggleIcon.getLayoutParams();
                toggleIconLp.rightMargin = (int) fontHelper.dimenIdToJpPx(R.dimen.fragment_filter_setting_item_functional_toggle_margin_right);
                toggleIcon.setLayoutParams(toggleIconLp);

                View splitter = button.findViewById(R.id.v_filter_setting_splitter);
                RelativeLayout.LayoutParams splitterLp = (RelativeLayout.LayoutParams) splitter.getLayoutParams();
                splitterLp.leftMargin = (int) fontHelper.dimenIdToJpPx(R.dimen.fragment_filter_setting_item_splitter_margin_left);
                splitterLp.rightMargin = (int) fontHelper.dimenIdToJpPx(R.dimen.fragment_filter_setting_item_splitter_margin_right);
                splitter.setLayoutParams(splitterLp);
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            });

            // Outside setting mode the checkbox shrinks to 80% on press and springs back on
            // release or cancel, each over 50 ms. Returning false then lets the click reach
            // onToggleClick. When the checkbox is hidden, ACTION_DOWN goes to the base holder's
            // onTouch, and ACTION_UP or CANCEL returns true, which consumes the event so no click
            // fires.
            functionalLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            if (toggleIcon != null && toggleIcon.getVisibility() == View.VISIBLE) {
                                toggleIcon.animate().scaleX(0.8f).scaleY(0.8f).setDuration(50).start();
                            } else {
                                return SettingViewHolder.super.onTouch(v, event);
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            if (toggleIcon != null && toggleIcon.getVisibility() == View.VISIBLE) {
                                toggleIcon.animate().scaleX(1f).scaleY(1f).setDuration(50).start();
                            } else {
                                return true;
                            }
                            break;
                        }
                    }
                    return false;
                }
            });

            functionalLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle is reported only while the checkbox is visible, that is, outside
                    // setting mode.
                    if (listener != null && toggleIcon.getVisibility() == View.VISIBLE) {
                        listener.onToggleClick(position);
                    }
                }
            });
        }

        @Override
        public void onItemReleased(int dragFlags) {
            if (button != null) {
                button.setBackgroundColor(Color.WHITE);
            }
            // Restores the white background and informs the adapter that dragging has ended,
            // before the base release handling runs.
            adapter.setDragging(false);
            super.onItemReleased(dragFlags);
        }

        @Override
        public void onDragStart(RecyclerView.ViewHolder holder) {
            if (button != null) {
                // ARGB
                button.setBackgroundColor(0xCCF4F4F4);
            }
            adapter.setDragging(true);
        }
    }

    /**
     * Both callbacks receive the position captured at the last bind.
     */
    public interface SettingItemListener {
        public void onItemClick(int position);

        public void onToggleClick(int position);
    }
}
