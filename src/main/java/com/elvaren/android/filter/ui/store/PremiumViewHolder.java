/*
 * Holds and prepares the views of one premium row in the store list. The constructor finds the
 * views and gives the background and selection views one shared rounded, half-transparent
 * drawable, with the selection view hidden at first. It also enlarges the download button around
 * the given w and h and sets the name font. setBackgroundColor later tints the shared drawable,
 * and setItemListener sends taps on the row or on the download button to one listener, together
 * with the holder's current adapter position.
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

public class PremiumViewHolder extends RecyclerView.ViewHolder {

    /**
     * Shared by background and selectionView, so setBackgroundColor recolours both views together.
     */
    private GradientDrawable backgroundDrawable;

    public View background;
    public RelativeLayout container;
    public ImageView image;
    public TextView nameText;
    public CandyFloatingButton downloadButton;
    public View selectionView;

    /**
     * Every id looked up here must exist in the layout, and the download button's params must be
     * margin params, or building the holder fails.
     */
    public PremiumViewHolder(View view, DisplayHelper displayHelper, float corner, int w, int h) {
        super(view);

        background = view.findViewById(R.id.v_premium_background);

        selectionView = view.findViewById(R.id.v_sel);
        selectionView.setVisibility(View.GONE);
        backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setCornerRadius(corner);
        backgroundDrawable.setAlpha(127);
        // setBackground needs API 16; older devices use setBackgroundDrawable with the same
        // drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            background.setBackground(backgroundDrawable);
            selectionView.setBackground(backgroundDrawable);
        } else {
            background.setBackgroundDrawable(backgroundDrawable);
            selectionView.setBackgroundDrawable(backgroundDrawable);
        }

        container = (RelativeLayout) view.findViewById(R.id.btn_store_premium);
        image = (ImageView) container.findViewById(R.id.iv_filter_store_premium);
        nameText = (TextView) container.findViewById(R.id.tv_filter_stroe_premium);

        // Enlarge the download button's touch area around its visible size
        int adjustWidth = w / 2;
        // With w = 60 and h = 36, adjustWidth is 30 and 36 × 0.416666 truncates to 14, so the
        // button is laid out 120 wide and 64 high.
        int adjustHeight = (int) (h * 0.416666f);
        downloadButton = (CandyFloatingButton) container.findViewById(R.id.btn_down);

        ViewGroup.MarginLayoutParams params3 = (ViewGroup.MarginLayoutParams) downloadButton.getLayoutParams();
        params3.width = w + adjustWidth * 2;
        params3.height = h + adjustHeight * 2;
        downloadButton.setLayoutParams(params3);
        downloadButton.setWrapperPadding(adjustWidth, adjustHeight, adjustWidth, adjustHeight);

        displayHelper.setTypefaceAndSize(Fonts.PRIMARY, R.dimen.filter_store_premium_font_size, new TextView[]{nameText});
    }

    public void setBackgroundColor(@ColorInt int color) {
        if (backgroundDrawable != null) {
            backgroundDrawable.setColor(color);
        }
    }

    /**
     * A new call replaces both listeners; with a null listener the views still take taps and
     * nothing is reported.
     */
    public void setItemListener(final OnPremiumItemListener listener) {
        if (container != null) {
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The adapter position is read at tap time, so it follows moves, and it is
                        // NO_POSITION (-1) while the row is being removed or waits for layout.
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

    public interface OnPremiumItemListener {
        void onItemClick(int position);

        void onDownloadClick(int position);
    }
}
