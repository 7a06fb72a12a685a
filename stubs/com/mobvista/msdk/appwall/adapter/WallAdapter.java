/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.appwall.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobvista.msdk.base.common.image.ImageLoadListener;
import com.mobvista.msdk.base.common.image.ImageLoader2;
import com.mobvista.msdk.base.entity.CampaignEx;
import com.mobvista.msdk.base.utils.ResourceUtil;
import com.mobvista.msdk.base.utils.ViewUtil;

import java.util.List;

/** The wall's list rows (icon, name, description, install button) for the campaigns from startIndex on. */
public class WallAdapter extends BaseAdapter {
    private final Context context;
    private final List<CampaignEx> campaigns;
    private final int startIndex;
    private int buttonBackground;
    private ItemClickListener itemClickListener;

    public WallAdapter(Context context, List<CampaignEx> campaigns, int startIndex) {
        this.context = context;
        this.campaigns = campaigns;
        this.startIndex = startIndex;
        this.buttonBackground = ResourceUtil.getInstance(context).getDrawableId("mobvista_wall_shape_btn");
    }

    public void setButtonBackground(int resId) {
        this.buttonBackground = resId;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getCount() {
        return Math.max(0, campaigns.size() - startIndex);
    }

    @Override
    public CampaignEx getItem(int position) {
        return campaigns.get(startIndex + position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CampaignEx campaign = getItem(position);
        int padding = ViewUtil.dp2px(context, 8);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        row.setBackgroundResource(ResourceUtil.getInstance(context).getDrawableId("mobvista_wall_white_shadow"));
        final ImageView icon = new ImageView(context);
        int iconSize = ViewUtil.dp2px(context, 48);
        row.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        ImageLoader2.getInstance(context).load(campaign.getIconUrl(), new ImageLoadListener() {
            @Override
            public void onSuccessLoad(Bitmap bitmap, String url) {
                icon.setImageBitmap(bitmap);
            }

            @Override
            public void onFailedLoad(String message, String url) {
            }
        });
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, 0, padding, 0);
        int textColor = context.getResources().getColor(ResourceUtil.getInstance(context).getColorId("mobvista_layer_text"));
        TextView name = new TextView(context);
        name.setText(campaign.getAppName());
        name.setTextColor(textColor);
        TextView desc = new TextView(context);
        desc.setText(campaign.getAppDesc());
        desc.setTextColor(textColor);
        texts.addView(name);
        texts.addView(desc);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView button = new TextView(context);
        button.setText(campaign.getAdCall());
        button.setTextColor(context.getResources().getColor(ResourceUtil.getInstance(context).getColorId("mobvista_white")));
        button.setPadding(padding, padding / 2, padding, padding / 2);
        button.setBackgroundResource(buttonBackground);
        row.addView(button);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position, campaign);
                }
            }
        });
        return row;
    }

    public interface ItemClickListener {
        void onItemClick(int position, CampaignEx campaign);
    }
}
