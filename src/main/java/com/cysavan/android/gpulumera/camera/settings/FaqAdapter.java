/*
 * RecyclerView adapter for an expandable FAQ list read from the faq.json asset. The constructor
 * loads one language block, chosen from the device locale, into a list of FaqItem; each item holds
 * a title, a content string and an expanded flag. onBindViewHolder draws each row from that flag.
 * A tap on a row's root toggles the flag and animates the arrow and the content open or closed.
 * The flag lives in FaqItem and not in the holder, so recycled rows get the right state back on
 * the next bind.
 */
package com.cysavan.android.gpulumera.camera.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.DensityHelper;
import com.elvaren.base.animation.util.ExpandCollapseAnimator;
import com.elvaren.base.helper.Fonts;
import com.elvaren.base.helper.LayoutUtils;
import com.elvaren.base.helper.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqAdapter extends RecyclerView.Adapter {
    /**
     * Used only to apply the font and text size to each row's text views.
     */
    private DensityHelper settingsManager;

    private ArrayList<FaqItem> faqItems;

    /**
     * Title colors: activeColor for expanded rows, inactiveColor for collapsed ones.
     */
    private final int activeColor;
    private final int activeGrayColor;
    private final int inactiveColor;

    public FaqAdapter(Context context) {
        settingsManager = DensityHelper.getInstance(context);

        faqItems = new ArrayList<>();
        // A failure while loading is caught inside, leaving the list empty or partly filled, and
        // the adapter still works with what was read.
        loadFaqItems(context);

        Resources res = context.getResources();
        activeColor = res.getColor(R.color.setting_faq_color_active_mint);
        activeGrayColor = res.getColor(R.color.setting_faq_color_active_gray);
        inactiveColor = res.getColor(R.color.setting_faq_color_inactive_gray);
    }

    private void loadFaqItems(Context context) {
        try {
            int i, j;

            // The region code is checked before the language. Regions 419 and TW force a fixed
            // block index, whatever the entries' lang values are.
            String country = Locale.getDefault().getCountry();
            String language = Locale.getDefault().getLanguage();

            JSONObject jsonList = new JSONObject(LayoutUtils.readAssetAsString(context, "faq.json"));
            JSONArray items = jsonList.getJSONArray("faq");
            // Walks the entries and stops at the first whose lang equals the device language. The
            // region check runs only after entry 0 has been read, so it needs at least one entry.
            // With an empty array, i falls back to 0 and the lookup below throws; the catch
            // absorbs this and the list stays empty.
            for (i = 0; ; i++) {
                // fall back to the first language when none matches
                if (i >= items.length()) {
                    i = 0;
                    break;
                }
                JSONObject item = items.getJSONObject(i);
                String lang = item.getString("lang");
                if (country.equals("419")) {
                    i = 3;
                    break;
                } else if (country.equals("TW")) {
                    i = 2;
                    break;
                }
                if (lang.equals(language)) break;
            }

            // Each block holds its own faq array of single-key objects, and each object becomes
            // one FaqItem, kept in file order.
            JSONArray faq = items.getJSONObject(i).getJSONArray("faq");
            JSONObject item;
            for (j = 0; j < faq.length(); j++) {
                item = faq.getJSONObject(j);
                faqItems.add(new FaqItem(item));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FaqViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.line_faq_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FaqViewHolder) {
            FaqViewHolder faqViewHolder = (FaqViewHolder) holder;
            // The holder keeps the bound item, so its click listener acts on the row currently
            // shown.
            FaqItem item = faqItems.get(position);
            faqViewHolder.item = item;
            faqViewHolder.titleView.setText(item.getTitle());
            faqViewHolder.contentView.setText(item.getContent());
            if (item.isExpanded()) {
                faqViewHolder.titleView.setTextColor(activeColor);
                faqViewHolder.expandIcon.setRotation(180f);
                faqViewHolder.contentView.setVisibility(View.VISIBLE);

                // Resets the height to wrap content, because a new holder starts at 1 px, so an
                // expanded row is measured with its full text.
                ViewGroup.LayoutParams params = faqViewHolder.contentView.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                faqViewHolder.contentView.requestLayout();
            } else {
                faqViewHolder.titleView.setTextColor(inactiveColor);
                faqViewHolder.expandIcon.setRotation(0f);
                faqViewHolder.contentView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return faqItems != null ? faqItems.size() : 0;
    }

    private class FaqViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout root;
        private TextView titleView;
        private TextView contentView;
        private ImageView expandIcon;

        private FaqItem item;

        public FaqViewHolder(View itemView) {
            super(itemView);
            root = (RelativeLayout) itemView.findViewById(R.id.ly_root);
            titleView = (TextView) itemView.findViewById(R.id.tv_faq_title);
            contentView = (TextView) itemView.findViewById(R.id.tv_faq_content);
            expandIcon = (ImageView) itemView.findViewById(R.id.iv_faq_expand);

            // New rows start collapsed, with the content hidden and 1 px high, which matches a
            // FaqItem's initial expanded = false.
            contentView.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            params.height = 1;
            contentView.requestLayout();

            settingsManager.applyFont(Fonts.defaultTypeface,
                    R.dimen.main_page_setting_faq_item_title_size, titleView);
            settingsManager.applyFont(Fonts.defaultTypeface,
                    R.dimen.main_page_setting_faq_item_content_size, contentView);

            // Flips the item's flag first, then animates the arrow to 180 or 0 degrees over 300 ms
            // and expands or collapses the content. These are the same end states onBindViewHolder
            // sets without animation.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public void onClick(View v) {
                    item.toggleExpanded();
                    if (item != null) {
                        if (item.isExpanded()) {
                            titleView.setTextColor(activeColor);
                            expandIcon.animate().rotation(180f).setDuration(300).start();
                            showContent();
                        } else {
                            titleView.setTextColor(inactiveColor);
                            expandIcon.animate().rotation(0f).setDuration(300).start();
                            hideContent();
                        }
                    }
                }
            });
        }

        public void showContent() {
            ExpandCollapseAnimator.expand(contentView);
        }

        public void hideContent() {
            ExpandCollapseAnimator.collapse(contentView);
        }
    }

    private class FaqItem {
        private String title;
        private String content;

        private boolean expanded;

        /**
         * Uses the object's first key as the title and that key's string value as the content. A
         * JSONException leaves both null. An object with no keys throws from keys.next(), which
         * ends loading in the catch of loadFaqItems.
         */
        public FaqItem(JSONObject item) {
            try {
                // get first key
                Iterator<String> keys = item.keys();
                title = keys.next();
                content = item.getString(title);

            } catch (JSONException e) {
                Logger.d("Robin","Exception : " + e.toString());
                e.printStackTrace();
            }

            expanded = false;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public void toggleExpanded() {
            expanded = !expanded;
        }

        public boolean isExpanded() {
            return expanded;
        }
    }
}
