package com.elvaren.android.filter.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.SparseArray;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.elvaren.android.filter.R;
import com.elvaren.android.filter.manager.base.BaseFilterManager;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.android.filter.text.AssetTextReader;
import com.elvaren.android.filter.ui.store.StoreItem;
import com.elvaren.android.server.ServerConfig;
import com.elvaren.android.server.manager.NetworkRequester;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.ui.CustomAlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The filter catalogue. Categories: -2 the favourites (and, as store lists, the store's own
 * filters), -1 the store's best and premium filters, 0 classic, 1 selfie, 2 unique. Categories 0 to
 * 2 ship with the app in assets/filters.json; the favourites in their order, the filters switched
 * off and the selection are kept in the preferences; the store lists come from the filter store.
 * Store filters stay locked: buying or downloading one goes through {@link #showDownloadPopup}.
 */
public class FilterManager extends BaseFilterManager {

    public interface LoadListener {
        void onProgress(int percent, int remain);

        void onReady();
    }

    public interface ListListener {
        void onItems(ArrayList<StoreItem.BestItem> items);
    }

    /** Counts of the store downloads; nothing downloads here (the purchase gate holds), so none is sent. */
    public interface CountListener {
        void onCounts(int typeCount, int processingCount, int size);
    }

    public enum FilterMode {
        SELECT
    }

    private static final String STORE_LIST_URL = "https://shop-server.example/shop/store-filters/list/";
    private static final String KEY_LIKED = "liked", KEY_OFF = "off", KEY_SELECTED = "selected";
    private static FilterManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final SparseArray<LinkedHashMap<String, FilterVo>> catalogue = new SparseArray<>();
    private final SparseArray<FilterList> lists = new SparseArray<>();
    private final ArrayList<FilterVo> favorites = new ArrayList<>();
    /** The store's filters that are downloaded: own ones (-2) and best ones (-1). */
    private final ArrayList<FilterVo> storeFilters = new ArrayList<>(), bestFilters = new ArrayList<>();
    private final ArrayList<FilterVo> proposeFilters = new ArrayList<>();
    private final ArrayList<StoreItem.BestItem> premiumItems = new ArrayList<>();
    private final ArrayList<LoadListener> loadListeners = new ArrayList<>();
    private final ArrayList<CountListener> countListeners = new ArrayList<>();
    private ListListener listListener;
    private int preloadCount, moreCount;
    private boolean listReady;
    private FilterVo selected;
    private FilterMode filterMode = FilterMode.SELECT;

    /** One manager per application; it asks the store for its lists when it is made. */
    public static FilterManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new FilterManager(app);
        }
        return instance;
    }

    private FilterManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("filters", Context.MODE_PRIVATE);
        loadCatalogue();
        requestStoreList();
    }

    public static String getBaseUrl() {
        return ServerConfig.url("http://cdn.example/filters/webps/");
    }

    public String getImageExtension() {
        return ".webp";
    }

    public Context getContext() {
        return context;
    }

    public Resources getResources() {
        return context.getResources();
    }

    // ----- the catalogue

    private void loadCatalogue() {
        try {
            JSONObject data = new JSONObject(AssetTextReader.readAssetText(context, "filters.json"));
            Set<String> off = prefs.getStringSet(KEY_OFF, Collections.<String>emptySet());
            for (int category = 0; category <= 2; category++) {
                JSONArray array = data.getJSONArray(String.valueOf(category));
                LinkedHashMap<String, FilterVo> map = new LinkedHashMap<>();
                for (int i = 0; i < array.length(); i++) {
                    FilterVo vo = new FilterVo().fromJson(array.getJSONObject(i).toString());
                    vo.setIndex(i);
                    vo.setOrder(i + 1);
                    vo.setPremium(array.getJSONObject(i).optBoolean("premium"));
                    vo.setEnabled(!off.contains(key(vo)));
                    map.put(vo.getId(), vo);
                }
                catalogue.put(category, map);
                lists.put(category, new FilterList(new ArrayList<FilterVo>()));
            }
            JSONArray liked = new JSONArray(prefs.getString(KEY_LIKED, "[]"));
            for (int i = 0; i < liked.length(); i++) {
                FilterVo vo = find(liked.getString(i));
                if (vo != null) {
                    vo.setLiked(true);
                    favorites.add(vo);
                }
            }
            restoreSelection();
        } catch (JSONException e) {
            Logger.e("filter catalogue: " + e);
        }
        lists.put(-2, new FilterList(favorites));
        refreshTopItems();
    }

    private static String key(FilterVo vo) {
        return vo.getCategory() + ":" + vo.getId();
    }

    private FilterVo find(String key) {
        int colon = key.indexOf(':');
        LinkedHashMap<String, FilterVo> map = catalogue.get(Integer.parseInt(key.substring(0, colon)));
        return map != null ? map.get(key.substring(colon + 1)) : null;
    }

    public boolean isContentReady() {
        return catalogue.size() == 3;
    }

    /** The filters one page shows: the switched-on filters of a category, or the favourites (-2). */
    public FilterList getFilterList(int category) {
        return lists.get(category);
    }

    /** The store's downloaded filters: its own (-2) or its best ones (-1). */
    public ArrayList<FilterVo> getFilterList(Integer category) {
        return category == -2 ? storeFilters : bestFilters;
    }

    /** The favourites (-2, the list itself) or all filters of a category. */
    public ArrayList<FilterVo> getFilters(int category) {
        return category == -2 ? favorites : new ArrayList<>(getFilterMap(category).values());
    }

    public LinkedHashMap<String, FilterVo> getFilterMap(int category) {
        return catalogue.get(category);
    }

    public boolean isCategoryEnabled(Integer category) {
        return !getFilterList(category.intValue()).getItems().isEmpty();
    }

    /** Rebuilds the category pages from the switched-on filters, and keeps them and the favourites. */
    @SuppressWarnings("unchecked")
    public void refreshTopItems() {
        JSONArray liked = new JSONArray();
        for (FilterVo vo : favorites) {
            liked.put(key(vo));
        }
        Set<String> off = new HashSet<>();
        for (int category = 0; category <= 2 && isContentReady(); category++) {
            List<FilterVo> items = lists.get(category).getItems();
            items.clear();
            for (FilterVo vo : catalogue.get(category).values()) {
                if (vo.isEnabled()) {
                    items.add(vo);
                } else {
                    off.add(key(vo));
                }
            }
        }
        prefs.edit().putString(KEY_LIKED, liked.toString()).putStringSet(KEY_OFF, off).apply();
        updatePositions();
    }

    /** Puts the category pages in catalogue order. */
    @SuppressWarnings("unchecked")
    public void sortTopItems() {
        for (int category = 0; category <= 2 && isContentReady(); category++) {
            Collections.sort(lists.get(category).getItems());
        }
        updatePositions();
    }

    /** Adds the filter at the end of the favourites or takes it out, and keeps that. */
    public void setLiked(FilterVo vo, boolean liked) {
        vo.setLiked(liked);
        favorites.remove(vo);
        if (liked) {
            favorites.add(vo);
        }
        refreshTopItems();
        notifyItemChanged(vo, favorites.indexOf(vo));
    }

    // ----- the selection

    public FilterVo getSelectedFilter() {
        return selected;
    }

    /** Selects the filter and keeps the selection for the next start. */
    public void saveSelection(String id, FilterVo vo) {
        selected = vo;
        prefs.edit().putString(KEY_SELECTED, vo.getCategory() + ":" + id).apply();
    }

    /** Selects the kept selection again. */
    public void restoreSelection() {
        selected = find(prefs.getString(KEY_SELECTED, "0:Original"));
    }

    /** Selects the catalogue or store filter with this id (none if there is no such filter). */
    public void setSelectedId(String id) {
        selected = null;
        ArrayList<FilterVo> all = new ArrayList<>(proposeFilters);
        for (StoreItem.BestItem item : premiumItems) {
            all.add(item.getFilter());
        }
        for (int category = 0; category <= 2 && isContentReady(); category++) {
            all.addAll(catalogue.get(category).values());
        }
        for (FilterVo vo : all) {
            if (vo.getId().equals(id)) {
                selected = vo;
                break;
            }
        }
    }

    public void setSelectedId(int id) {
        setSelectedId(String.valueOf(id));
    }

    /** Points a store filter at its downloaded LUT file, when it has one. */
    public void resolveLocalAsset(FilterVo vo) {
        File file = new File(context.getFilesDir(), "filters/" + vo.getFileKey());
        if (file.exists()) {
            vo.setShaderPath(file.getPath());
        }
        selected = vo;
    }

    /** Tells the pages that the selection changed, so that they mark it. */
    public void setSelectedState(boolean fromTop, boolean enabled) {
        updatePositions();
        notifyItemChanged(selected, fromTop ? favorites.indexOf(selected) : -1);
    }

    private void updatePositions() {
        for (int i = 0; i < lists.size(); i++) {
            lists.valueAt(i).setPosition(lists.valueAt(i).getItems().indexOf(selected));
        }
    }

    public void setFilterMode(FilterMode mode) {
        filterMode = mode;
    }

    /** No account service in this program: no user (-1). */
    public int getUserToken() {
        return -1;
    }

    public boolean isSelectable(FilterVo vo) {
        return !vo.isLocked() && !vo.needsDownload();
    }

    public int getStrength(FilterVo vo) {
        return vo.getStrength();
    }

    /**
     * The purchase gate of a locked or undownloaded filter. No billing service is in this
     * program, so the filter stays locked whatever the answer.
     */
    public void showDownloadPopup(Context context, FilterVo vo, int type) {
        new CustomAlertDialog(context, context.getString(R.string.filter_download_title, vo.getName()),
                context.getString(R.string.filter_download_message), new CustomAlertDialog.DialogResultListener() {
            @Override
            public void onResultPositive(CustomAlertDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onResultNegative(CustomAlertDialog dialog) {
                dialog.dismiss();
            }
        }).show();
    }

    // ----- the store lists

    private void requestStoreList() {
        String url = ServerConfig.url(STORE_LIST_URL) + Locale.getDefault().getCountry();
        new NetworkRequester(new AQuery(context)).requestString(url, new NetworkRequester.StringCallback() {
            @Override
            public void onSuccess(String url, String result) {
                onStoreList(result);
            }

            @Override
            public void onFailure(String url, AjaxStatus status) {
                Logger.e("filter store list failed: " + url);
            }
        });
    }

    private void onStoreList(String json) {
        try {
            JSONObject data = new JSONObject(json);
            JSONArray premium = data.getJSONArray("premium");
            JSONArray best = data.getJSONArray("best");
            for (int i = 0; i < premium.length(); i++) {
                proposeFilters.add(storeFilter(premium.getJSONObject(i)));
            }
            for (int i = 0; i < best.length(); i++) {
                premiumItems.add(new StoreItem.BestItem(storeFilter(best.getJSONObject(i)), best.getJSONObject(i).getInt("ratio"), i + 1));
            }
            preloadCount = data.getInt("preload");
            moreCount = data.getInt("more");
        } catch (JSONException e) {
            Logger.e("filter store list: " + e);
            return;
        }
        listReady = true;
        for (LoadListener listener : new ArrayList<>(loadListeners)) {
            listener.onProgress(100, 0);
            listener.onReady();
        }
        if (listListener != null) {
            listListener.onItems(premiumItems);
        }
    }

    private static FilterVo storeFilter(JSONObject item) {
        FilterVo vo = new FilterVo().fromJson(item.toString());
        vo.setLabel(item.optString("label", vo.getName()));
        vo.setPremium(true);
        vo.setNeedsDownload(true);
        return vo;
    }

    public boolean isListReady() {
        return listReady;
    }

    public boolean isPremiumLoaded() {
        return listReady;
    }

    public List getProposeFilters() {
        return proposeFilters;
    }

    public ArrayList<StoreItem.BestItem> getPremiumItems() {
        return premiumItems;
    }

    public int getStorePreloadCount() {
        return preloadCount;
    }

    public int getStoreMoreCount() {
        return moreCount;
    }

    public void setListListener(ListListener listener) {
        listListener = listener;
    }

    public void addLoadListener(LoadListener listener) {
        loadListeners.add(listener);
    }

    public void removeLoadListener(LoadListener listener) {
        loadListeners.remove(listener);
    }

    public void addCountListener(CountListener listener) {
        countListeners.add(listener);
    }

    public void removeCountListener(CountListener listener) {
        countListeners.remove(listener);
    }
}
