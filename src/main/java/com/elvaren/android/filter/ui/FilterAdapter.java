/*
 * Feeds a RecyclerView with the filters of one category list from FilterManager, followed by a
 * settings button footer and, when a subclass enables a header, a store button first. Each adapter
 * position maps to a view type (normal, premium-locked, store or settings), gets its own holder
 * type, and is bound from the FilterVo at the header-adjusted index. Clicks from filter holders go
 * through an internal FilterItemListener that shifts positions past the header, passes them to the
 * outside listener and then redraws cells. init registers a data observer on the manager, and
 * release must be called to unregister it.
 */
package com.elvaren.android.filter.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Vibrator;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;

import com.bumptech.glide.Glide;
import com.elvaren.android.filter.R;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.manager.base.BaseFilterManager.FilterDataObserver;
import com.elvaren.android.filter.manager.base.BaseFilterManager.FilterList;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.tint.TintManager;

import java.util.ArrayList;

/**
 * 지정 category filter list 보여주는 Adapter 기능 구현 <br />
 */
public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Callbacks the filter holders use; the adapter's own implementation receives adapter
	 * positions and hands header-free list positions to the listener set through setClickListener.
	 */
	public static interface FilterItemListener {
		void onItemClick(View view, int position);

		FilterVo getFilterAt(View view, int position);

		void onItemSelected(Integer item);

		boolean canSelect();
	}

	/**
	 * Receives clicks on the store and settings buttons; it is handed to each button holder
	 * together with that holder's view type.
	 */
	public static interface OnPageSelectedListener {
		void onPageSelected(int position);
	}

	protected DisplayHelper scaleHelper;
	protected FilterItemListener clickListener = null;
	protected ArrayList<FilterViewHolder> holders;
	private OnPageSelectedListener listener;
	/**
	 * Ripple color for the store and settings buttons, taken from the camera tint mode's overlay
	 * color.
	 */
	protected int cameraType = TintManager.TintMode.CAMERA.getOverlayColor();
	/**
	 * Paint of selectedBackground, so setting its color recolors the one drawable used for every
	 * selected ring.
	 */
	protected Paint paint;
	protected float thumbAnimSize;
	protected AnticipateOvershootInterpolator interpolator;
	/**
	 * A single oval drawable at alpha 200 of 255, reused as the background of whichever holder
	 * shows the selected filter; its color is whatever the last bound selected filter set.
	 */
	protected ShapeDrawable selectedBackground;
	private Vibrator vibrator;
	protected FilterManager filterManager;
	/**
	 * List for the shown category: getItems holds the FilterVo entries and getPosition gives the
	 * list position used for redraws.
	 */
	protected FilterList filterList;
	protected int initialPosition;
	protected boolean enabled = false;

	/**
	 * init runs first so the manager is set before the list for the given category position is
	 * fetched.
	 */
	public FilterAdapter(FilterManager filterManager, DisplayHelper scaleHelper, int position, boolean isFlip) {
		init(filterManager, scaleHelper, isFlip);
		this.initialPosition = position;
		this.filterList = filterManager.getFilterList(position);
	}

	/**
	 * Leaves filterList and initialPosition unset, so a subclass using this constructor has to
	 * assign filterList before the adapter is counted or bound.
	 */
	protected FilterAdapter(FilterManager filterManager, DisplayHelper scaleHelper, boolean isFlip) {
		init(filterManager, scaleHelper, isFlip);

	}

	/**
	 * Builds the shared drawing objects and the holder list, resolves the thumbnail animation size
	 * through the scale helper and registers filterChangeListener with the manager; release undoes
	 * the registration and clears holders.
	 */
	public void init(FilterManager filterManager, DisplayHelper scaleHelper, boolean isFlip) {
		this.filterManager = filterManager;
		this.scaleHelper = scaleHelper;
		this.interpolator = new AnticipateOvershootInterpolator();
		selectedBackground = new ShapeDrawable(new OvalShape());
		selectedBackground.setAlpha(200);
		this.paint = selectedBackground.getPaint();
		this.thumbAnimSize = this.scaleHelper.dimenIdToJpPx(R.dimen.new_thumb_anim);
		this.holders = new ArrayList<FilterViewHolder>();
		this.enabled = isFlip;
		// The vibrator comes from the manager's context and may be null, which vibrate checks.
		this.vibrator = (Vibrator) filterManager.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		this.filterManager.addDataObserver(filterChangeListener);
	}

	// view types: 1 normal filter, 2 locked filter, 3 store button, 4 setting button
	@Override
	public int getItemViewType(int position) {
		// Header and footer positions are settled first, since they have no FilterVo behind them.
		int result = getSpecialViewType(position);
		if (result != -1) {
			return result;
		}

		// Shift past the store header so position indexes filterList; with no header, position 0
		// is the first filter.
		if (hasHeader()) {
			position--;
		}
		final FilterVo filter = (FilterVo) filterList.getItems().get(position);

		// Premium filters get the locked layout; a null entry yields -1, which onCreateViewHolder
		// answers with a null holder.
		if (filter != null) {
			if (filter.isPremium()) {
				result = 2;
			} else {
				result = 1;
			}
		} else {
			result = -1;
		}

		return result;
	}

	/**
	 * Returns 3 for the store header at position 0 and 4 for the settings footer at the position
	 * equal to the filter count; with 10 filters and no header, position 10 is the footer. Any
	 * other position gives -1.
	 */
	public int getSpecialViewType(int position) {
		if (hasHeader() && position == 0) {
			return 3;
		}

		if (hasFooter() && position == filterList.getItems().size()) {
			return 4;
		}

		return -1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Stays null for view types outside 1 to 4.
		RecyclerView.ViewHolder collectionViewHolder = null;

		switch (viewType) {
		case 1: {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_item, parent, false);
			// Both filter holder types get their listener from getItemClickListener, which
			// subclasses can override.
			collectionViewHolder = new FilterViewHolder2(view, this.scaleHelper, this.interpolator);
			((FilterViewHolder2) collectionViewHolder).setListener(getItemClickListener());

		}
			break;

		case 2: {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_item_lock, parent, false);
			collectionViewHolder = new FilterLockViewHolder(view, this.thumbAnimSize);
			((FilterLockViewHolder) collectionViewHolder).setListener(getItemClickListener());
		}
			break;
		case 3:
		// Store and settings share one layout; the view type passed to the holder tells the page
		// listener which button was pressed, and the holder stays in holders until release clears
		// it.
		case 4: {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_button, parent, false);
			collectionViewHolder = new FilterViewHolder(view);
			((FilterViewHolder) collectionViewHolder).setClickListener(this.listener, viewType);
			((FilterViewHolder) collectionViewHolder).setRippleColor(this.cameraType);

			if (holders != null) {
				holders.add((FilterViewHolder) collectionViewHolder);
			}
		}
			break;
		default:
			break;
		}

		return collectionViewHolder;
	}

	protected FilterItemListener getItemClickListener() {
		return itemClickListener;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// The holder's own view type picks the binder, and each case checks the holder class
		// before casting.
		switch (holder.getItemViewType()) {
		case 1:
			if (holder instanceof FilterViewHolder2) {
				// Same header shift as getItemViewType so the index matches filterList.
				if (hasHeader()) {
					position--;
				}
				final FilterVo filter = (FilterVo) filterList.getItems().get(position);

				if (filter != null) {
					FilterViewHolder2 filterHolder2 = (FilterViewHolder2) holder;
					bindFilterHolder(filterHolder2, filter);

				}
			}

			break;
		case 2:
			if (holder instanceof FilterLockViewHolder) {
				if (hasHeader()) {
					position--;
				}

				bindLockedFilterHolder((FilterLockViewHolder) holder, position);
			}
			break;
		case 3:
			if (holder instanceof FilterViewHolder) {
				// The two buttons differ only in icon, text color and label: store uses a fixed
				// ARGB color, settings uses gray.
				bindButtonHolder(((FilterViewHolder) holder), R.drawable.pic_btn_store, 0xff59c3bd, R.string.filter_store);
			}
			break;
		case 4:
			if (holder instanceof FilterViewHolder) {
				bindButtonHolder(((FilterViewHolder) holder), R.drawable.pic_btn_setting_item, Color.GRAY, R.string.filter_setting);
			}
			break;

		}

	}

	/**
	 * The icon sits above the label because it is passed as the top compound drawable, with no
	 * left, right or bottom drawable.
	 */
	private void bindButtonHolder(FilterViewHolder holder, @DrawableRes int resId, @ColorInt int color, @StringRes int stringRes) {
		holder.titleView.setTextColor(color);
		holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
		holder.titleView.setText(stringRes);

	}

	/**
	 * Returns null when there is no manager or nothing is selected; the cast assumes the selected
	 * object is a FilterVo.
	 */
	protected String getSelectedId() {
		if ((filterManager != null)) {
			if (filterManager.getSelectedFilter() != null) {
				FilterVo selectedItem = (FilterVo) filterManager.getSelectedFilter();
				return selectedItem.getId();
			}
		}
		return null;
	}

	/**
	 * Every visibility here is set both ways because holders are recycled between filters.
	 */
	protected void bindFilterHolder(FilterViewHolder2 collectionHolder, final FilterVo filter) {

		// The null check keeps a filter from matching when nothing is selected; the ring takes the
		// filter's own color through the shared paint.
		if ((getSelectedId() != null) && filter.getId().equals(getSelectedId())) {
			paint.setColor(filter.getColor());
			collectionHolder.selectedView.setBackgroundDrawable(selectedBackground);
			collectionHolder.selectedView.setVisibility(View.VISIBLE);
		} else {
			collectionHolder.selectedView.setVisibility(View.GONE);
		}

		if (filter.isLiked()) {
			collectionHolder.likedIcon.setVisibility(View.VISIBLE);
		} else {
			collectionHolder.likedIcon.setVisibility(View.GONE);
		}

		// A filter-supplied thumbnail loader wins; otherwise Glide loads from the filter index
		// with the original thumbnail as error image, and if building that request throws, the
		// original thumbnail is loaded directly.
		if (filter.getThumb() != null) {
			filter.getThumb().loadInto(collectionHolder.thumbnail);
		} else {
			try {
				Glide.with(collectionHolder.thumbnail.getContext()).load(filter.getIndex())
						.bitmapTransform(new b.a.a.a.a_2(collectionHolder.thumbnail.getContext())).error(R.drawable.filter_thumb_original).into(collectionHolder.thumbnail);
			} catch (Exception e) {
				Glide.with(collectionHolder.thumbnail.getContext()).load(R.drawable.filter_thumb_original)
						.bitmapTransform(new b.a.a.a.a_2(collectionHolder.thumbnail.getContext())).into(collectionHolder.thumbnail);
			}

		}

		// Rank badges are updated only once the manager reports its content ready; until then
		// rankText keeps whatever visibility it had.
		if (getFilterManager().isContentReady()) {
			// Only orders 2, 3 and 4 in categories 0, 1 and 2 get a badge, shown as order minus
			// one, so ranks read 1 to 3.
			if (filter.getOrder() < 5 && 1 < filter.getOrder()
					&& (filter.getCategory() == 0 || filter.getCategory() == 1 || filter.getCategory() == 2)) {
				collectionHolder.rankText.setText(formatRank(filter));
				collectionHolder.rankText.setVisibility(View.VISIBLE);
			} else {
				collectionHolder.rankText.setVisibility(View.GONE);
			}
		}
		collectionHolder.nameText.setText(filter.getName());

	}

	/**
	 * Turns order into the shown rank, so order 3 gives "2"; a null filter gives an empty string.
	 */
	private String formatRank(FilterVo filter) {
		String result = "";
		if (filter != null) {
			result = (filter.getOrder() - 1) + "";
		}
		return result;
	}

	/**
	 * Takes a list index already shifted past any header. When this is the selected filter the
	 * lock overlay is hidden and the ring shown, otherwise the reverse; a null entry leaves the
	 * holder untouched.
	 */
	private void bindLockedFilterHolder(FilterLockViewHolder lockHolder, int position) {
		final FilterVo filter = (FilterVo) filterList.getItems().get(position);

		if (filter != null) {

			if (filter.getId().equals(getSelectedId())) {
				paint.setColor(filter.getColor());
				lockHolder.selectedView.setBackgroundDrawable(selectedBackground);
				lockHolder.selectedView.setVisibility(View.VISIBLE);
				lockHolder.lockBackground.setVisibility(View.GONE);
			} else {
				lockHolder.selectedView.setVisibility(View.GONE);
				lockHolder.lockBackground.setVisibility(View.VISIBLE);
			}

			if (filter.getThumb() != null) {
				filter.getThumb().loadInto(lockHolder.thumbnail);
			} else {
				try {
					Glide.with(lockHolder.thumbnail.getContext()).load(filter.getIndex())
							.bitmapTransform(new b.a.a.a.a_2(lockHolder.thumbnail.getContext())).error(R.drawable.filter_thumb_original).into(lockHolder.thumbnail);
				} catch (Exception e) {
					Glide.with(lockHolder.thumbnail.getContext()).load(R.drawable.filter_thumb_original)
							.bitmapTransform(new b.a.a.a.a_2(lockHolder.thumbnail.getContext())).into(lockHolder.thumbnail);
				}
			}

			lockHolder.nameText.setText(filter.getName());
		}
	}

	@Override
	public int getItemCount() {
		// Filter count plus one each for header and footer; with hasHeader false and hasFooter
		// true, 10 filters give 11 rows. A missing list counts as zero filters.
		int result = 0;
		if (filterList != null && filterList.getItems() != null) {
			result = filterList.getItems().size();
			if (result < 0) {
				result = 0;
			}
		}
		if (hasHeader()) {
			result++;
		}
		if (hasFooter()) {
			result++;
		}
		return result;

	}

	protected void vibrate() {
		if (vibrator != null) {
			// A 40 millisecond pulse.
			vibrator.vibrate(40);
		}
	}

	/**
	 * Handed to every filter holder: it converts adapter positions to list positions for
	 * clickListener and adds the adapter's own redraws and vibration.
	 */
	protected FilterItemListener itemClickListener = new FilterItemListener() {

		@Override
		public void onItemClick(View view, int position) {
			// Read before clickListener runs, so it is the list position from before the click;
			// afterwards both that row and the clicked row are rebound.
			int currentPosition = filterList.getPosition();

			if (clickListener != null) {
				clickListener.onItemClick(view, hasHeader() ? position - 1 : position);
			}

			try {
				int pos;
				// Turning the list position back into an adapter position adds one for the header.
				if (hasHeader()) {
					pos = currentPosition + 1;
				} else {
					pos = currentPosition;
				}
				notifyItemChanged(pos);
				notifyItemChanged(position);
			} catch(Exception e) {
			}
		}

		@Override
		public FilterVo getFilterAt(View view, int position) {
			FilterVo filter = null;

			if (hasHeader()) {
				position--;
			}

			if (clickListener != null) {
				filter = clickListener.getFilterAt(view, position);
				if (filter != null) {
					vibrate();
				}
			}

			return filter;
		}

		@Override
		public void onItemSelected(Integer item) {
			if (item != null && clickListener != null) {
				clickListener.onItemSelected(item);
			}
		}

		@Override
		public boolean canSelect() {
			if (clickListener != null) {
				return clickListener.canSelect();
			} else if (filterManager != null && filterManager.isCategoryEnabled(Integer.valueOf(-2))) {
				return true;
			}
			return false;
		}

	};

	/**
	 * Ignores which item and position changed and redraws the row at the list's current position,
	 * if it lies inside the item count.
	 */
	private FilterDataObserver<FilterVo> filterChangeListener = new FilterDataObserver<FilterVo>() {
		@Override
		public void onItemChanged(Object sender, FilterVo item, int position) {
			if (filterList != null && filterList.getPosition() >= 0 && filterList.getPosition() < getItemCount()) {
				notifyItemChanged(filterList.getPosition());
			}
		}
	};

	/**
	 * Call when the adapter is discarded: it unregisters the observer added in init and drops the
	 * kept button holders.
	 */
	public void release() {
		if (filterManager != null) {
			filterManager.removeDataObserver(filterChangeListener);
		}
		if (holders != null) {
			holders.clear();
		}
	}

	public FilterManager getFilterManager() {
		return filterManager;
	}

	protected DisplayHelper getScaleHelper() {
		return scaleHelper;
	}

	/**
	 * Fixed here as no store header and always a settings footer; subclasses can override both,
	 * and every position calculation follows them.
	 */
	public boolean hasHeader() {
		return false;
	}

	public boolean hasFooter() {
		return true;
	}

	public void setClickListener(FilterItemListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setListener(OnPageSelectedListener listener) {
		this.listener = listener;
	}
}
