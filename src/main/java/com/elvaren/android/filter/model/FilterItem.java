/*
 * Base filter entry holding identity, availability flags, thumbnail, category and a sort order.
 * Its natural ordering compares only the order values, so sorting a list of items arranges them by
 * ascending order.
 */
package com.elvaren.android.filter.model;

import com.elvaren.android.filter.manager.ThumbManager;

public abstract class FilterItem extends BaseFilterVo implements Comparable {

	private String id;
	private String name;
	private boolean enabled = false;
	private boolean available = true;
	private boolean premium = false;
	private boolean hidden = false;

	private ThumbManager.Thumb thumb;
	private int category;
	private int order = 0;

	/**
	 * The cast throws ClassCastException when the argument is not a FilterItem; items with equal
	 * order compare as 0 whatever their id or name.
	 */
	@Override
	public int compareTo(Object f) {
		return compareByOrder((FilterItem) f);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public boolean isPremium() {
		return premium;
	}

	public void setPremium(boolean premium) {
		this.premium = premium;
	}

	public ThumbManager.Thumb getThumb() {
		return thumb;
	}

	public void setThumb(ThumbManager.Thumb thumb) {
		this.thumb = thumb;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * Uses explicit comparisons rather than subtraction, which avoids int overflow for extreme
	 * order values; for example, order 3 against order 7 returns -1.
	 */
	public int compareByOrder(FilterItem other) {
		int sign = 0;

		if (this.getOrder() > other.getOrder()) {
			sign = 1;
		} else if (this.getOrder() < other.getOrder()) {
			sign = -1;
		}

		return sign;
	}
}
