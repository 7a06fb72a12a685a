/*
 * Holds the "more" row of the store list. It finds the tappable container, gives the row's label
 * the secondary font, and reports taps to a listener together with the row's current adapter
 * position.
 */
package com.elvaren.android.filter.ui.store;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvaren.android.filter.R;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.helper.Fonts;

public class MoreViewHolder extends RecyclerView.ViewHolder {

    public View moreContainer;

    public MoreViewHolder(View view) {
        super(view);

        moreContainer = view.findViewById(R.id.ly_btn_more);

        TextView textView = (TextView) view.findViewById(R.id.tv_btn_more);
        // Unlike the other holders, this one gets the display helper from the view's context
        // instead of having it passed in.
        DisplayHelper.getInstance(view.getContext()).setTypefaceAndSize(Fonts.SECONDARY, R.dimen.filter_more_font_size, new TextView[]{textView});
    }

    /**
     * A second call replaces the listener; with a null listener, taps do nothing.
     */
    public void setClickListener(final OnMoreClickListener listener) {
        if (moreContainer != null) {
            moreContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMoreClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    public interface OnMoreClickListener {
        void onMoreClick(int position);
    }
}
