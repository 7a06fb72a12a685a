/*
 * Holds and prepares the views of one ranked "best" row in the store list for a RecyclerView
 * adapter. The constructor finds the views and gives the background and selection views one shared
 * rounded, half-transparent drawable. It also sizes the download button from the given w and h and
 * applies fonts to the rank and name texts; the selection view starts hidden. Later,
 * setBackgroundColor tints that shared drawable, and setItemListener sends taps on the row and on
 * the download button to one listener, together with the holder's current adapter position.
 */
package com.elvaren.android.filter.ui.store;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.android.filter.R;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.helper.Fonts;
import com.elvaren.base.ui.CandyFloatingButton;

public class BestViewHolder extends RecyclerView.ViewHolder {

    /**
     * One drawable instance backs both bestBackground and selectionView, so a colour change shows
     * on both views at once.
     */
    private GradientDrawable backgroundDrawable;

    public View bestBackground;
    public RelativeLayout container;
    public ImageView image;
    public RelativeLayout rankLayout;
    public TextView rankText;
    public TextView nameText;
    public CandyFloatingButton downloadButton;
    public View selectionView;

    /**
     * The layout must contain every id looked up here, and the download button's layout params
     * must be margin params; otherwise the lookups or the cast fail while the holder is being
     * built.
     */
    public BestViewHolder(View view, DisplayHelper displayHelper, float corner, int w, int h) {
        super(view);

        bestBackground = view.findViewById(R.id.v_best_background);

        selectionView = view.findViewById(R.id.v_sel);
        selectionView.setVisibility(View.GONE);
        backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setCornerRadius(corner);
        // An alpha of 127 out of 255 makes the fill roughly half transparent, whatever colour is
        // set later.
        backgroundDrawable.setAlpha(127);
        // setBackground exists only from API 16; older devices fall back to the deprecated
        // setBackgroundDrawable with the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bestBackground.setBackground(backgroundDrawable);
            selectionView.setBackground(backgroundDrawable);
        } else {
            bestBackground.setBackgroundDrawable(backgroundDrawable);
            selectionView.setBackgroundDrawable(backgroundDrawable);
        }

        container = (RelativeLayout) view.findViewById(R.id.btn_store_best);
        image = (ImageView) container.findViewById(R.id.iv_filter_store_best);
        rankLayout = (RelativeLayout) container.findViewById(R.id.ly_filter_store_rank);
        rankText = (TextView) rankLayout.findViewById(R.id.tv_filter_store_best_rank);
        nameText = (TextView) container.findViewById(R.id.tv_filter_stroe_best_name);

        // Enlarge the download button's touch area around its visible size
        int adjustWidth = w / 2;
        // With w = h = 48, adjustWidth is 24 and 48 × 0.416666 truncates to 19, so the button is
        // laid out 96 wide and 86 high.
        int adjustHeight = (int) (h * 0.416666f);
        downloadButton = (CandyFloatingButton) container.findViewById(R.id.btn_down);

        ViewGroup.MarginLayoutParams params3 = (ViewGroup.MarginLayoutParams) downloadButton.getLayoutParams();
        params3.width = w + adjustWidth * 2;
        params3.height = h + adjustHeight * 2;
        downloadButton.setLayoutParams(params3);
        // The padding values equal the amount added on each side above, so they stay in step with
        // the new width and height.
        downloadButton.setWrapperPadding(adjustWidth, adjustHeight, adjustWidth, adjustHeight);

        displayHelper.setTypefaceAndSize(Fonts.SECONDARY, R.dimen.filter_store_best_rank_font_size, new TextView[]{rankText});
        displayHelper.setTypefaceAndSize(Fonts.PRIMARY, R.dimen.filter_store_best_font_size, new TextView[]{nameText});
    }

    public void setBackgroundColor(@ColorInt int color) {
        if (backgroundDrawable != null) {
            backgroundDrawable.setColor(color);
        }
    }

    /**
     * Calling this again replaces both click listeners; with a null listener the views still take
     * taps but nothing is reported.
     */
    public void setItemListener(final OnBestItemListener listener) {
        if (container != null) {
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position is read when the tap happens, not when the row was bound,
                        // so it follows moves; RecyclerView gives NO_POSITION (-1) while the item
                        // is being removed or waits for layout.
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
        if (downloadButton != null) {
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDownloadClick(getAdapterPosition());
                    }
                }
            });

        }
    }

    /**
     * A tap on the download button goes to onDownloadClick instead of onItemClick, never to both.
     */
    public interface OnBestItemListener {
        void onItemClick(int position);

        void onDownloadClick(int position);
    }
}
