/*
 * A contract shared by the sticker adapters: callers read sticker ids and image names by position,
 * set footer progress and receive item clicks.
 */
package com.elvaren.android.sticker.adapter;

public interface StickerAdapter {
    void setOnItemClickListener(OnItemClickListener listener);

    int getIconSize();
    String getImageName(int position);
    String getStickerId(int position);
    void setFooterProgress(int progress);

    int getItemCount();
    void notifyDataSetChanged();

    public static interface OnItemClickListener {
        public void onItemClick(int position);
    }
}
