/*
 * Holds the icon and title views of a store section header row; when the holder is built, the
 * title gets the secondary font at the header size taken from the display helper.
 */
package com.elvaren.android.filter.ui.store;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.android.filter.R;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.helper.Fonts;

public class HeaderViewHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView text;

    public HeaderViewHolder(View view, DisplayHelper displayHelper) {
        super(view);
        icon = (ImageView) view.findViewById(R.id.iv_filter_store_header_icon);
        text = (TextView) view.findViewById(R.id.tv_filter_stroe_header_text);
        displayHelper.setTypefaceAndSize(Fonts.SECONDARY, R.dimen.filter_store_header_font_size, new TextView[]{this.text});
    }
}
