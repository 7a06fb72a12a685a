/*
 * A RecyclerView adapter that shows a grid of sticker thumbnails between one header row and one
 * footer row, and flips a sticker's visible flag when it is tapped. The constructor builds
 * visibleStickers, which drives the row count, the view types and binding. The view type of each
 * row is its layout resource id, so onCreateViewHolder inflates that id directly and
 * onBindViewHolder sends it to the matching bind method. Adapter positions map to list indexes by
 * subtracting getHeaderCount(). release() nulls the list and context, and after that getItemCount
 * reports 0.
 */
package com.elvaren.android.sticker.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elvaren.android.server.ServerConfig;
import com.elvaren.android.sticker.R;
import com.elvaren.android.sticker.ad.StickerRepository;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.android.sticker.ui.CandyCircleProgress;
import com.elvaren.android.sticker.style.TextStyler;
import com.elvaren.base.tint.AnalyticsLogger;
import com.elvaren.base.fragment.LayoutSizes;
import com.elvaren.base.helper.Fonts;

import java.util.ArrayList;

public class StickerSettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context context;
	private ArrayList<StickerItem> stickers;
	/**
	 * A new list holding the same StickerItem objects as stickers, so toggling visible here also
	 * changes the items in the caller's list.
	 */
	private ArrayList<StickerItem> visibleStickers;
	private OnStickerClickListener listener;
	private TextStyler scaleHelper;
	private Drawable selectionDrawable;

	/**
	 * Set once in the constructor from the API level, then joined with each sticker's id, type and
	 * extension in bindItem.
	 */
	private String baseUrl = null;
	private String extension = null;

	public StickerSettingAdapter(Context context, ArrayList<StickerItem> stickers, Drawable selectionDrawable) {
		this.context = context;
		this.stickers = stickers;
		this.visibleStickers = new ArrayList<>(stickers);

		// Hide stickers of the store's sticker set unless they are in the user's own list
		if (StickerRepository.storeInfo != null && StickerRepository.storeInfo.categories != null && StickerRepository.storeInfo.categories.allItems != null) {
			// Loops over the original list while removing from the copy, so removals never disturb
			// the iteration.
			for (StickerItem item : this.stickers) {
				if (StickerRepository.storeInfo.categories.allItems.contains(item) && !isInConfigList(item)) {
					this.visibleStickers.remove(item);
				}
			}
		}

		this.selectionDrawable = selectionDrawable;
		this.scaleHelper = TextStyler.getInstance(context);

		// WebP thumbnails are used from API 17 on, JPEG before
		boolean isAboveJellyBean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
		// API 17 and above load from the URL returned by ServerConfig.url; older devices load from
		// StickerRepository.serverUrl with a .jpg extension.
		baseUrl = isAboveJellyBean ? ServerConfig.url("http://cdn.example/stickers/webps/") : StickerRepository.serverUrl;
		extension = isAboveJellyBean ? ".webp" : ".jpg";
	}

	public void setOnStickerClickListener(OnStickerClickListener listener) {
		this.listener = listener;
	}

	public interface OnStickerClickListener {
		void onItemClick(int position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Stays null for an unknown view type, but getItemViewType only returns the three layout
		// ids handled here.
		RecyclerView.ViewHolder holder = null;
		if (viewType == R.layout.line_sticker_setting_header) {
			holder = new HeaderHolder(View.inflate(this.context, viewType, null));
		} else if (viewType == R.layout.line_sticker_setting) {
			holder = new ItemHolder(View.inflate(this.context, viewType, null));
		} else if (viewType == R.layout.line_sticker_setting_footer) {
			holder = new FooterHolder(View.inflate(this.context, viewType, null));
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder.getItemViewType() == R.layout.line_sticker_setting_header) {
			bindHeader((HeaderHolder) holder, position);
		} else if (holder.getItemViewType() == R.layout.line_sticker_setting) {
			bindItem((ItemHolder) holder, position);
		} else if (holder.getItemViewType() == R.layout.line_sticker_setting_footer) {
			bindFooter((FooterHolder) holder, position);
		}
	}

	private void bindItem(final ItemHolder holder, final int position) {
		// Position 1, the first row after the header, maps to index 0. The bounds check skips
		// binding when the list is null or the index is out of range.
		final int index = position - getHeaderCount();
		if (visibleStickers != null && (index >= 0 && index < visibleStickers.size())) {
			StickerItem sticker = this.visibleStickers.get(index);
			// For a stickerId of 12 and a type of 3 on API 17 or above, the URL is baseUrl +
			// "12-3.webp".
			String imgUrl = this.baseUrl + "" + sticker.stickerId + "-" + sticker.type + extension;

			// Hidden stickers are dimmed to 0.2 alpha and show the selection overlay. Visible
			// stickers are fully opaque with no overlay.
			holder.stickerImage.setAlpha(sticker.visible ? 1.0f : 0.2f);
			holder.selectionImage.setVisibility(sticker.visible ? View.GONE : View.VISIBLE);
			// Only onResourceReady hides the spinner. onException leaves it showing, and returning
			// false there lets Glide handle the failure.
			holder.progressView.setVisibility(View.VISIBLE);

			// skipMemoryCache(true) makes each bind go past Glide's memory cache, so a recycled
			// view does not get a bitmap from memory.
			Glide.with(this.context).load(imgUrl).skipMemoryCache(true).listener(new RequestListener<String, GlideDrawable>() {
				@Override
				public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
					return false;
				}

				@Override
				public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
					holder.progressView.setVisibility(View.GONE);
					return false;
				}
			}).into(holder.stickerImage);

			// The listener captures the list index from bind time. toggleSelection calls
			// notifyItemChanged, which rebinds the row with the new state.
			holder.stickerImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleSelection(index);

					if (listener != null) {
						listener.onItemClick(index);
					}
				}
			});
		}
	}

	private void bindHeader(HeaderHolder holder, int position) {

	}

	private void bindFooter(FooterHolder holder, int position) {

	}

	@Override
	public int getItemCount() {
		// With 10 visible stickers this gives 10 + 1 + 1 = 12 rows. A null list, as after
		// release(), gives 0.
		return visibleStickers != null ? (visibleStickers.size() + getHeaderCount() + getFooterCount()) : 0;
	}

	public int getHeaderCount() {
		return 1;
	}

	public int getFooterCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		// With 10 stickers, position 0 is the header, positions 1 to 10 are items, and position 11
		// is the footer. The footer test assumes a header count of 1.
		return position == 0 ? R.layout.line_sticker_setting_header : position == (visibleStickers.size() + 1) ? R.layout.line_sticker_setting_footer : R.layout.line_sticker_setting;
	}

	private boolean isInConfigList(StickerItem item) {
		// A null myStickers means no sticker counts as configured, so the constructor hides every
		// sticker in the store set.
		return StickerRepository.myStickers != null ? StickerRepository.myStickers.contains(item) : false;
	}

	/**
	 * Takes a list index, not an adapter position, and ignores indexes outside the list.
	 */
	public void toggleSelection(int position) {
		if (visibleStickers != null && (position >= 0 && position < visibleStickers.size())) {
			visibleStickers.get(position).visible = !visibleStickers.get(position).visible;
			// Adds the header count back to turn the list index into the adapter position to
			// refresh.
			notifyItemChanged(getHeaderCount() + position);

			// Any exception from analytics is swallowed, so a logging failure cannot undo or block
			// the toggle.
			try {
				AnalyticsLogger.getInstance(context).logEventWithParams("Sticker_Setting_Click", "StickerSetting", "Click", visibleStickers.get(position).stickerId, "Value1", "" + visibleStickers.get(position).visible);
			} catch (Exception e) {
			}
		}
	}

	public class FooterHolder extends RecyclerView.ViewHolder {

		/**
		 * This field initializer runs before the constructor body and reads the outer adapter's
		 * scaleHelper. The footer is a full-width blank spacer of this height.
		 */
		int bottomSpace = (int) scaleHelper.getDimension(R.dimen.fragment_edit_effect_sticker_setting_gridview_bottom_space);

		public FooterHolder(View itemView) {
			super(itemView);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomSpace);
			itemView.setLayoutParams(params);
		}
	}

	public class HeaderHolder extends RecyclerView.ViewHolder {
		private TextView titleView;
		private TextView hintView;

		public HeaderHolder(View itemView) {
			super(itemView);

			// Full width with wrapped height, so the header spans the grid row and takes its
			// height from its text.
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			itemView.setLayoutParams(params);

			titleView = (TextView) itemView.findViewById(R.id.tv_sticker_setting_title);
			// The casts require the title and hint views to sit directly in a RelativeLayout in
			// the header layout.
			RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
			titleParams.topMargin = (int) scaleHelper.getDimension(R.dimen.fragment_edit_effect_sticker_setting_gridview_header_title_marign_top);
			titleView.setLayoutParams(titleParams);
			scaleHelper.applyTextStyle(Fonts.REGULAR, R.dimen.fragment_edit_effect_sticker_setting_gridview_header_title_font_size, new TextView[]{titleView});

			hintView = (TextView) itemView.findViewById(R.id.tv_sticker_setting_hint);
			RelativeLayout.LayoutParams hintParams = (RelativeLayout.LayoutParams) hintView.getLayoutParams();
			hintParams.topMargin = (int) scaleHelper.getDimension(R.dimen.fragment_edit_effect_sticker_setting_gridview_header_hint_margin_top);
			// The bottom gap below the hint comes from padding rather than a margin; only the top
			// margins are set through layout params.
			hintView.setPadding(0, 0, 0, (int) scaleHelper.getDimension(R.dimen.fragment_edit_effect_sticker_setting_gridview_header_hint_margin_bottom));
			hintView.setLayoutParams(hintParams);
			scaleHelper.applyTextStyle(Fonts.REGULAR, R.dimen.fragment_edit_effect_sticker_setting_gridview_header_hint_font_size, new TextView[]{hintView});
		}
	}

	public class ItemHolder extends RecyclerView.ViewHolder {
		private int itemSize;
		private int selectionSize;
		private int imageSize;
		private int progressSize;
		
		private RelativeLayout rootLayout;
		private ImageView stickerImage;
		private ImageView selectionImage;
		private CandyCircleProgress progressView;

		public ItemHolder(View itemView) {
			super(itemView);
			int leftSpace = (int) TextStyler.getInstance(context).getDimension(R.dimen.di_5);
			selectionSize = (int) scaleHelper.getDimension(R.dimen.fragment_edit_effect_sticker_setting_gridview_item_sel_size);
			imageSize = (int) scaleHelper.getDimension(R.dimen.fragment_edit_effect_sticker_setting_gridview_item_image_size);
			// Four columns with five gaps across the screen width
			itemSize = (LayoutSizes.realSize.x - (leftSpace * 5)) / 4;
			progressSize = (int) scaleHelper.getDimension(R.dimen.fragment_edit_effect_menu_sub_item_prg_size);

			// Each cell and its root layout are square at itemSize, while the image, overlay and
			// spinner keep their own fixed dimension sizes inside the cell.
			itemView.setLayoutParams(new ViewGroup.LayoutParams(itemSize, itemSize));

			rootLayout = (RelativeLayout) itemView.findViewById(R.id.layout_root);
			stickerImage = (ImageView) itemView.findViewById(R.id.img_sticker);
			selectionImage = (ImageView) itemView.findViewById(R.id.img_sticker_sel);
			progressView = (CandyCircleProgress) itemView.findViewById(R.id.pb_sticker);

			rootLayout.getLayoutParams().width = itemSize;
			rootLayout.getLayoutParams().height = itemSize;

			stickerImage.getLayoutParams().width = imageSize;
			stickerImage.getLayoutParams().height = imageSize;
			stickerImage.setMaxWidth(imageSize);
			stickerImage.setMaxHeight(imageSize);

			selectionImage.getLayoutParams().width = selectionSize;
			selectionImage.getLayoutParams().height = selectionSize;

			progressView.getLayoutParams().width = progressSize;
			progressView.getLayoutParams().height = progressSize;

			// Every item row shares the single drawable passed to the constructor as its selection
			// overlay.
			selectionImage.setImageDrawable(selectionDrawable);
		}
	}

	/**
	 * Clearing the list empties visibleStickers but leaves the caller's stickers list as it was.
	 * After this call, bindItem and toggleSelection do nothing because visibleStickers is null.
	 */
	public void release() {
		if (visibleStickers != null) {
			visibleStickers.clear();
			visibleStickers = null;
		}

		this.context = null;
	}
}
