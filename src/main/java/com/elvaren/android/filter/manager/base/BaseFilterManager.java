package com.elvaren.android.filter.manager.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the filter catalogue: the per-category lists that the filter pages show, and the
 * listeners that hear of a changed selection or of filters added to or removed from the store.
 */
public abstract class BaseFilterManager {

    public interface FilterDataObserver<T> {
        void onItemChanged(Object sender, T item, int position);
    }

    public interface ContentListener<T> {
        void onItemAdded(T item);
    }

    public interface FilterListener<T> {
        void onItemRemoved(T container, int index);

        void onItemInserted(T container, int index);
    }

    /**
     * The filters one page shows, and where the selected filter is among them (-1: not there).
     */
    public static class FilterList {
        private final List items;
        private int position = -1;

        public FilterList(List items) {
            this.items = items;
        }

        public List getItems() {
            return items;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    protected final ArrayList<FilterDataObserver> dataObservers = new ArrayList<>();
    protected final ArrayList<ContentListener> contentListeners = new ArrayList<>();
    protected final ArrayList<FilterListener> filterListeners = new ArrayList<>();

    public void addDataObserver(FilterDataObserver observer) {
        dataObservers.add(observer);
    }

    public void removeDataObserver(FilterDataObserver observer) {
        dataObservers.remove(observer);
    }

    public void addContentListener(ContentListener listener) {
        contentListeners.add(listener);
    }

    public void removeContentListener(ContentListener listener) {
        contentListeners.remove(listener);
    }

    public void addFilterListener(FilterListener listener) {
        filterListeners.add(listener);
    }

    public void removeFilterListener(FilterListener listener) {
        filterListeners.remove(listener);
    }

    /** Tells every data observer that item, at position in its list, changed. */
    @SuppressWarnings("unchecked")
    protected void notifyItemChanged(Object item, int position) {
        for (FilterDataObserver observer : new ArrayList<>(dataObservers)) {
            observer.onItemChanged(this, item, position);
        }
    }
}
