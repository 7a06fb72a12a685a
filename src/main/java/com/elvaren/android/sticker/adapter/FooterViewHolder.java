/*
 * Holds the footer row of the sticker lists, clearing the background of its v_footer child when
 * that child exists and passing each progress value to TextStyler together with that view.
 */
package com.elvaren.android.sticker.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvaren.android.sticker.R;
import com.elvaren.android.sticker.style.TextStyler;

public class FooterViewHolder extends RecyclerView.ViewHolder {
    public View footerView;

    public FooterViewHolder(View itemView) {
        super(itemView);

        footerView = itemView.findViewById(R.id.v_footer);
        if (footerView != null)
            footerView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setProgress(int percent) {
        TextStyler.updateProgress(percent, footerView);
    }
}
