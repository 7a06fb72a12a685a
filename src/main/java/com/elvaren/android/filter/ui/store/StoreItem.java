/*
 * Models the rows of the store list as one abstract type tagged with an ItemType, which an adapter
 * can switch on to pick a row layout. Header and "more" rows carry no filter, so getFilter returns
 * null for them; premium and best rows wrap a FilterVo. Best rows also turn a numeric ratio code
 * into a RatioType, each with a suffix string such as "_rect", and keep progress and state values
 * that can change after the item is built.
 */
package com.elvaren.android.filter.ui.store;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.elvaren.android.filter.model.FilterVo;

public abstract class StoreItem {

    /**
     * Each subclass passes a fixed tag to the base constructor, and getViewType returns it.
     */
    public enum ItemType {
        HEADER_ITEM, PREMIUM, BEST, FUNCTION_MORE
    }

    public enum RatioType {
        SQUARE {
            @Override
            public String getSuffix() {
                return "_square";
            }
        }, SQUARE_BIG {
            @Override
            public String getSuffix() {
                return "_square";
            }
        }, RECT {
            @Override
            public String getSuffix() {
                return "_rect";
            }
        }, FILL_ALL {
            @Override
            public String getSuffix() {
                return "_fill";
            }
        };

        /**
         * SQUARE and SQUARE_BIG both return "_square", so the suffix alone can't tell them apart.
         */
        public abstract String getSuffix();

        /**
         * Codes 1 to 4 map to SQUARE, RECT, FILL_ALL and SQUARE_BIG; any other code, for example 0
         * or 5, falls back to FILL_ALL, so the result is never null.
         */
        public static RatioType fromCode(int code) {
            switch (code) {
                case 1:
                    return SQUARE;
                case 2:
                    return RECT;
                case 3:
                    return FILL_ALL;
                case 4:
                    return SQUARE_BIG;
                default:
                    return FILL_ALL;
            }
        }
    }

    private final ItemType viewType;

    public StoreItem(ItemType viewType) {
        this.viewType = viewType;
    }

    public ItemType getViewType() {
        return viewType;
    }

    /**
     * Callers must handle null, which header and "more" rows always return.
     */
    public abstract FilterVo getFilter();

    public static class HeaderItem extends StoreItem {

        private int iconRes;
        private int titleRes;
        /**
         * Kept apart from the view type, which is always HEADER_ITEM; it holds whatever ItemType
         * the caller passes, and getType returns it.
         */
        private ItemType type;

        public HeaderItem(@DrawableRes int icon, @StringRes int title, ItemType type) {
            super(ItemType.HEADER_ITEM);
            iconRes = icon;
            titleRes = title;
            this.type = type;
        }

        @DrawableRes
        public int getIconRes() {
            return iconRes;
        }

        @StringRes
        public int getTitleRes() {
            return titleRes;
        }

        public ItemType getType() {
            return type;
        }

        @Override
        public FilterVo getFilter() {
            return null;
        }
    }


    public static class PremiumItem extends StoreItem {

        private FilterVo filter;

        public PremiumItem(FilterVo filter) {
            super(ItemType.PREMIUM);
            this.filter = filter;
        }

        @Override
        public FilterVo getFilter() {
            return filter;
        }

        public String getFilterName() {
            // A null filter gives the literal text "NULL" rather than null, so the result can
            // always be shown.
            return filter != null ? filter.getLabel() : "NULL";
        }
    }

    public static class BestItem extends StoreItem {

        private FilterVo filter;
        private RatioType ratio;
        private int index;
        /**
         * progress and state start at 0 and change only through their setters; the class sets no
         * range on them.
         */
        private int progress = 0;
        private int state = 0;

        /**
         * The raw ratio code is converted once here through fromCode; setRatio can replace the
         * result later.
         */
        public BestItem(FilterVo filter, int ratio, int index) {
            super(ItemType.BEST);
            this.filter = filter;
            this.ratio = RatioType.fromCode(ratio);
            this.index = index;
        }

        @Override
        public FilterVo getFilter() {
            return filter;
        }

        public RatioType getRatio() {
            return ratio;
        }

        public void setRatio(RatioType ratio) {
            this.ratio = ratio;
        }

        public int getIndex() {
            return index;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    public static class MoreItem extends StoreItem {

        public MoreItem() {
            super(ItemType.FUNCTION_MORE);
        }

        @Override
        public FilterVo getFilter() {
            return null;
        }
    }

}
