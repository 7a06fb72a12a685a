/*
 * Copies the given packs into its own list and binds each to a tile: view type, and through it the
 * layout, depends on the pack's count. Binding sets the title text and colour, an owned or
 * download label from StickerRepository, and a Glide image from the sticker server. Taps go to the
 * StoreItemListener with the holder's current adapter position.
 */
package com.elvaren.android.sticker.store;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elvaren.android.server.ServerConfig;
import com.elvaren.android.sticker.R;
import com.elvaren.android.sticker.ad.StickerRepository;
import com.elvaren.android.sticker.model.StickerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One store tab's packs on a two-column grid: a two-slot pack (count 2) takes a full row, the
 * others half of one. Each tile shows the pack's header image, its name and whether it is owned;
 * a tap is reported to the StoreItemListener. View types are the layout ids.
 */
public class StickerStoreAdapter extends RecyclerView.Adapter<StickerStoreAdapter.ItemHolder> {

    public interface StoreItemListener {
        void onItemClick(StickerItem item, int position);

        void onSelectionChanged();
    }

    public interface AdRetryListener {
        void onAdLoadFailed(int position);
    }

    private final Context context;
    /**
     * A copy of the packs, so later changes to the caller's list do not shift positions here;
     * getItems exposes this copy.
     */
    private final List<Object> items;
    private StoreItemListener itemListener;
    private AdRetryListener adRetryListener;

    public StickerStoreAdapter(Context context, List<StickerItem> packs) {
        this.context = context;
        this.items = new ArrayList<Object>(packs);
    }

    public List<Object> getItems() {
        return items;
    }

    public void setItemListener(StoreItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setAdRetryListener(AdRetryListener adRetryListener) {
        this.adRetryListener = adRetryListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns a layout id, which onCreateViewHolder inflates directly; count 2 selects
        // line_store_list_item, any other count the normal tile.
        return ((StickerItem) items.get(position)).count == 2 ? R.layout.line_store_list_item : R.layout.line_store_list_normal_item;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {
        final StickerItem item = (StickerItem) items.get(position);
        holder.title.setText(item.thumbUrl);
        try {
            // An unparsable colour string falls back to white instead of failing the bind.
            holder.title.setTextColor(Color.parseColor(item.textColor));
        } catch (IllegalArgumentException e) {
            holder.title.setTextColor(Color.WHITE);
        }
        // Checked on every bind, so notifying a changed item refreshes its label after a purchase.
        holder.state.setText(StickerRepository.containsSticker(item.stickerId) ? R.string.stickerstore_down_done : R.string.stickerstore_down_sticker);
        // Only the base passes through ServerConfig.url; the id and suffix are appended after it,
        // so a pack id "s12" ends in ".../stickers/webps/s12-ref.webp" under whichever host is
        // configured.
        Glide.with(context).load(ServerConfig.url("http://cdn.example/stickers/webps/") + item.stickerId + "-ref.webp").into(holder.image);
        // Each bind replaces the previous listener; the position is read at click time, so it
        // follows moves and is -1 for an item already removed.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onItemClick(item, holder.getAdapterPosition());
                }
            }
        });
    }

    /**
     * Looks up its three views once so binding does not search the layout again.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView state;

        ItemHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.img_sticker);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            state = (TextView) itemView.findViewById(R.id.tv_content);
        }
    }
}
