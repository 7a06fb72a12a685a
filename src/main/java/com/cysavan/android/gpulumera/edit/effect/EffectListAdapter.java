/*
 * Shows the recent effects as thumbnails, using EffectAdapter's holder. The item list is the
 * caller's own and is changed in place. addRecent moves an entry to the front and keeps at most 30
 * entries. A tap highlights the entry and passes its kind, type and value to the listener.
 * commitRecent writes the list through EffectRepository; until then changes live only in memory.
 */
package com.cysavan.android.gpulumera.edit.effect;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cysavan.android.gpulumera.R;

import java.util.ArrayList;

/**
 * The recent effects, newest first, shown by their thumbnails; a tap re-applies one. addRecent puts an
 * entry in front (once), commitRecent keeps the list in the preferences.
 */
public class EffectListAdapter extends RecyclerView.Adapter<EffectAdapter.Holder> {
    private static final int MAX_RECENT = 30;
    private final Context context;
    private final ArrayList<EffectItem> items;
    private EffectChangeListener listener;
    /**
     * -1 means no entry is highlighted.
     */
    private int selectedPosition = -1;

    public interface EffectChangeListener {
        void onEffectChanged(int adjType, int filterType, int filterValue);
    }

    public EffectListAdapter(Context context, ArrayList<EffectItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public EffectAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(context);
        // Uses the same icon size and tenth-of-size padding as EffectAdapter, without setting a
        // scale type.
        int size = context.getResources().getDimensionPixelSize(R.dimen.effect_item_size);
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        view.setPadding(size / 10, size / 10, size / 10, size / 10);
        return new EffectAdapter.Holder(view);
    }

    @Override
    public void onBindViewHolder(final EffectAdapter.Holder holder, int position) {
        ImageView view = (ImageView) holder.itemView;
        view.setBackgroundResource(position == selectedPosition ? R.color.effect_item_selected : R.color.effect_item_normal);
        Glide.with(context).load(EffectRepository.defaultBaseUrl + "thumb_" + items.get(position).getFileName() + ".png").into(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int p = holder.getAdapterPosition();
                // Without a listener a tap does nothing, not even the highlight. p is negative
                // while the item is being removed, and such taps are skipped.
                if (listener != null && p >= 0) {
                    setSelectedPosition(p);
                    // The whole list is rebound so the old highlight is cleared along with the new
                    // one drawn.
                    notifyDataSetChanged();
                    EffectItem item = items.get(p);
                    listener.onEffectChanged(item.kind, item.type, item.value);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnEffectChangeListener(EffectChangeListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /** Puts the effect in front of the list; stickerMode (the recent list showing) keeps the highlight on it. */
    public void addRecent(int kind, int type, int value, boolean stickerMode) {
        // Walks backwards so a removal doesn't shift an unvisited index. Every entry with the same
        // kind, type and value is dropped, so the effect appears only once.
        for (int i = items.size() - 1; i >= 0; i--) {
            EffectItem item = items.get(i);
            if (item.kind == kind && item.type == type && item.value == value) {
                items.remove(i);
            }
        }
        items.add(0, new EffectItem(kind, type, value));
        // For example, 30 entries plus the new one make 31, and the oldest (last) entry is
        // removed.
        while (items.size() > MAX_RECENT) {
            items.remove(items.size() - 1);
        }
        selectedPosition = stickerMode ? 0 : -1;
        notifyDataSetChanged();
    }

    public void commitRecent() {
        // Only this call persists the list; addRecent alone doesn't.
        EffectRepository.getInstance(context).saveRecentEffects(items);
    }

    public void release() {
        listener = null;
    }
}
