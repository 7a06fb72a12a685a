/*
 * Recycler view holder for one filter row. It finds the ripple layout and the title, applies the
 * default typeface and size to the title, and reports ripple clicks as the row position to a
 * page-selected listener.
 */
package com.elvaren.android.filter.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvaren.android.filter.R;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.helper.Fonts;
import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.ui.RippleRelativeLayout;

public class FilterViewHolder extends RecyclerView.ViewHolder
{
    public RippleRelativeLayout lineLayout;
    public TextView titleView;

    public FilterViewHolder(View itemView) {
        super(itemView);

        lineLayout = (RippleRelativeLayout) itemView.findViewById(R.id.btn_line_filter);
        titleView = (TextView) itemView.findViewById(R.id.tv_btn_filter);

        // The title is looked up again inside lineLayout, so the btn_line_filter layout must
        // contain tv_btn_filter.
        DisplayHelper.getInstance(itemView.getContext())
                .setTypefaceAndSize(
                        Fonts.defaultTypeface, R.dimen.filter_setting_font_size, new TextView[]{(TextView) lineLayout.findViewById(R.id.tv_btn_filter)}
                );

    }

    /**
     * The position is captured at call time, so this must be called again on each rebind for
     * clicks to report the current position; a null listener makes clicks do nothing.
     */
    public void setClickListener(final FilterAdapter.OnPageSelectedListener listener, final int position)
    {
        if (lineLayout != null)
        {
            lineLayout.setOnClickRippleListener(new RippleClickListener() {
                @Override
                public void onClickRipple(View v) {
                    if (listener != null)
                        listener.onPageSelected(position);
                }
            });
        }
    }

    /**
     * Skips the call when the layout already has this color.
     */
    public void setRippleColor(int color)
    {
        if (lineLayout != null && lineLayout.getRippleColor() != color) {
            lineLayout.setRippleColor(color);
        }
    }
}
