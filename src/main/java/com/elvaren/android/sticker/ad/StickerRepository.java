/*
 * Fetches three sticker lists (free defaults, the user's owned stickers and the store catalogue)
 * from a server through AQuery, and reports parsed results to callers through callback interfaces.
 * Cached responses live in AQuery's file cache, keyed by URL. A list is downloaded again only when
 * the cached JSON's "version" is below a version passed in or fetched from the version endpoint.
 * setToken must be called before the version, owned-list, store and buy requests, which otherwise
 * return without calling back. Owned stickers and pending purchase IDs are also saved as JSON
 * arrays in the app files directory and in a hidden external directory, and are read back from the
 * internal copy first.
 */
package com.elvaren.android.sticker.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.elvaren.android.server.ServerConfig;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.android.sticker.model.StickerPack;
import com.elvaren.base.helper.log.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a process-wide singleton, and much of its state sits in static fields, so every caller
 * sees the same lists, mergeAd, serverUrl and purchasedIds.
 */
public class StickerRepository {

    /**
     * Created by the first getInstance call; later calls return this object and ignore the context
     * they pass.
     */
    private static StickerRepository instance = null;
    private Context context;
    private AQuery query;
    /**
     * An empty or null token makes every token-dependent request log and return early, without
     * calling its callback.
     */
    private String token = "";
    /**
     * The lowercase country code of the device locale. When it is empty, the list URLs use "kr"
     * instead.
     */
    private String country = "";

    /**
     * Starts at 2 and is overwritten by parseStickerStore whenever the store JSON contains a
     * "mergeAd" integer.
     */
    public static int mergeAd = 2;

    // ----------- DATA PART
    public static ArrayList<StickerItem> myStickers;
    public static StickerPack storeInfo;
    /**
     * Reassigned from the "server" key each time parseStickers runs, so it holds the value from
     * the most recently parsed default list.
     */
    public static String serverUrl = "";
    /** The user's store state: purchase.stickers holds the teaser packs (store packs not owned yet) placed first in the strip. */
    public static UserInfo userInfo;
    /** Index in the strip where the packs after the teasers start. */
    public static int listOffset = 0;

    public static class UserInfo {
        public Purchase purchase = new Purchase();
        /** The store has packs the user does not own yet: the store button shows its NEW badge. */
        public boolean hasNewSticker;
    }

    public static class Purchase {
        public ArrayList<StickerItem> stickers = new ArrayList<>();
    }

    /**
     * The annotation covers the locale-dependent toLowerCase call below, which turns a country
     * such as "KR" into "kr".
     */
    @SuppressLint("DefaultLocale")
    public StickerRepository(Context context) {
        this.context = context;
        query = new AQuery(context);
        country = this.context.getResources().getConfiguration().locale
                .getCountry().toLowerCase();
    }

    // Singleton Instance
    public static StickerRepository getInstance(Context context) {
        // Lazy creation. The first context given is the one kept for assets, files and AQuery.
        if (instance == null) {
            instance = new StickerRepository(context);
        }
        return instance;
    }

    /**
     * Exposes the shared AQuery so other code uses the same request queue and file cache as this
     * repository.
     */
    public AQuery getQuery() {
        return query;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public interface VersionCallback {
        void onVersion(StickerVersion version);
    }

    // Get sticker list versions
    public void getStickerVersion(int cacheTime, final VersionCallback callback) {
        // A missing token ends the call here, so the callback is never invoked, not even with
        // null.
        if (token == null || token.isEmpty()) {
            Logger.e("getStickerVersion error : token is wrong - " + token);
            return;
        }

        Logger.e("get getStickerVersion request : https://stickers.example/shop/stickers/version/");
        // cacheTime is AQuery's expiry in milliseconds: a cached response younger than that may be
        // served instead of a network call. getMyStickers passes 30 * 60000 = 1,800,000 ms, which
        // is 30 minutes.
        query.ajax(ServerConfig.url("https://stickers.example/shop/stickers/version/") + token, JSONObject.class, cacheTime, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                try {
                    // A null body, or "success" set to false, leads to onVersion(null). A missing
                    // "success" or version key throws JSONException, which the outer catch also
                    // turns into onVersion(null).
                    if (object != null && object.getBoolean("success")) {
                        if (callback != null) {
                            StickerVersion version = new StickerVersion();
                            version.storeVersion = object.getInt("stickerStoreVer");
                            version.freeVersion = object.getInt("stickerFreeVer");
                            version.myVersion = object.getInt("stickerMyVer");
                            // "stickerVideoVer" is optional; when it is absent, videoVersion stays
                            // 0 and the other three values are still delivered.
                            try {
                                version.videoVersion = object.getInt("stickerVideoVer");
                            } catch (Exception e2) { }

                            callback.onVersion(version);
                        }
                    } else {
                        if (object == null) {
                            Logger.e("get getStickerVersion error : object is null");
                        } else {
                            Logger.e("get getStickerVersion error : fail");
                        }
                        if (callback != null) {
                            callback.onVersion(null);
                        }
                    }
                } catch (Exception e1) {
                    Logger.e("get getStickerVersion error : " + e1.getLocalizedMessage());
                    e1.printStackTrace();
                    if (callback != null) {
                        callback.onVersion(null);
                    }
                }
            }
        });
    }

    // Holds store version information
    public class StickerVersion {
        /**
         * Each field holds one integer from the version response. myVersion is the value
         * getMyStickers compares against the "version" stored in its cached owned list.
         */
        public int storeVersion;
        public int freeVersion;
        public int myVersion;
        public int videoVersion;
    }

    /**
     * Builds a new list that puts all of list2 before all of list1 and adds the same item objects.
     * For example, list1 [a, b] and list2 [c] give [c, a, b].
     */
    public static ArrayList<StickerItem> mergeLists(ArrayList<StickerItem> list1, ArrayList<StickerItem> list2) {
        ArrayList<StickerItem> temp = new ArrayList<>();

        // When both inputs are null the result is an empty list, never null. When only one is
        // null, the result contains the other list's items.
        if (list1 == null && list2 == null) {
        } else if (list1 == null) {
            temp.addAll(list2);
        } else if (list2 == null) {
            temp.addAll(list1);
        } else {
            for (int i = 0; i < list2.size(); i++) {
                temp.add(list2.get(i));
            }

            for (int i = 0; i < list1.size(); i++) {
                temp.add(list1.get(i));
            }

            Logger.e("mergeLists result : " + temp.size());
        }
        return temp;
    }

    public interface DefaultStickersCallback {
        void onDefaultStickers(ArrayList<StickerItem> stickers, boolean fromNetwork);
    }

    // Load default stickers from server
    public void getStickerDefault(final int version, final DefaultStickersCallback callback) {
        Logger.e("autest " + country);
        // The free list is keyed by country, not token, so this call works before setToken. A
        // locale with no country requests the "kr" list.
        final String url = ServerConfig.url("https://stickers.example/shop/free-stickers/list/") + (country.isEmpty() ? "kr" : country);

        // AQuery returns null here when no response is cached for this exact URL. That case goes
        // straight to the network.
        if (query.getCachedFile(url) == null) {
            query.ajax(url, JSONObject.class, 0, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    if (object != null) {
                        if (callback != null) {
                            Logger.e("getStickerDefault no cache");
                            // A fresh download is reported with the flag set to true.
                            callback.onDefaultStickers(parseStickers(object), true);
                        }
                    } else {
                        // When the download yields nothing, the bundled "sticker_new.json" asset
                        // is parsed on a new thread. That result is also reported with the flag
                        // set to true.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject object = new JSONObject(readAsset(context,  "sticker_new.json"));
                                    if (object != null) {
                                        if (callback != null) {
                                            Logger.e("getStickerDefaultOffline no cache");
                                            callback.onDefaultStickers(parseStickers(object), true);
                                        }
                                    }
                                } catch (JSONException e) {

                                }
                            }
                        }).start();

                    }

                }
            });
        } else {
            // A cached file exists, so it is read and parsed on a background thread. The callback
            // therefore runs on that thread when the cache is current.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject object = new JSONObject(readFile(query.getCachedFile(url)));
                        if (object != null) {
                            final int cacheVersion = object.getInt("version");
                            final JSONObject cachedJson = object;
                            Logger.e("onStickerVersion : " + cacheVersion + " / " + version);
                            // Compares the cached "version" with the caller's version. For
                            // example, cached 3 and requested 4 means a refetch, while cached 4
                            // and requested 4 (or 3) means the cached list is returned with the
                            // flag false.
                            if (cacheVersion < version) {
                                // The stale cached file is deleted before the new request so
                                // AQuery cannot answer from the old copy.
                                query.getCachedFile(url).delete();
                                query.ajax(url, JSONObject.class, 0, new AjaxCallback<JSONObject>() {
                                    @Override
                                    public void callback(String url, JSONObject object, AjaxStatus status) {
                                        if (object != null) {
                                            if (callback != null) {
                                                Logger.e("getStickerDefault cache version is old");
                                                callback.onDefaultStickers(parseStickers(object), true);
                                            }
                                        } else {
                                            if (callback != null) {
                                                Logger.e("getStickerDefault cache version is old");
                                                // When the refetch fails, the previously cached JSON
                                                // is parsed and delivered, so the caller still gets
                                                // a list.
                                                callback.onDefaultStickers(parseStickers(cachedJson), true);
                                            }
                                        }
                                    }
                                });
                            } else {
                                if (callback != null) {
                                    Logger.e("getStickerDefault cache version is newest");
                                    callback.onDefaultStickers(parseStickers(object), false);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e("get getStickerDefault cache error : " + e.getLocalizedMessage());
                    }
                }
            }).start();
        }
    }

    // RX approach
    public void getStickerDefaultOffline(final DefaultStickersCallback callback) {
        // Never touches the network: it uses the cached response for this URL when one exists, and
        // otherwise the bundled asset.
        if (query != null) {
            Logger.e("autest " + country);
            final String url = ServerConfig.url("https://stickers.example/shop/free-stickers/list/") + (country.isEmpty() ? "kr" : country);

            Observable.create(new ObservableOnSubscribe<StickerLoadResult>() {
                @Override
                public void subscribe(ObservableEmitter<StickerLoadResult> emitter) throws Exception {

                    File cFile = query.getCachedFile(url);
                    StickerLoadResult result = new StickerLoadResult();

                    // With no cache, the asset is parsed and isOffline is true. With a cache,
                    // isOffline is false. That value is what the callback receives as its flag.
                    if (cFile == null) {
                        JSONObject object = new JSONObject(readAsset(context,  "sticker_new.json"));
                        if (object != null) {
                            Logger.e("getStickerDefaultOffline no cache");
                            result.items = parseStickers(object);
                            result.isOffline = true;
                        }
                    } else {
                        JSONObject object = new JSONObject(readFile(cFile));
                        if (object != null) {
                            Logger.e("getStickerDefaultOffline cache version is newest");
                            result.items = parseStickers(object);
                            result.isOffline = false;
                        }
                    }

                    // Emits exactly one result and then completes. An exception thrown above goes
                    // to onError, which only logs, so the callback is not called in that case.
                    emitter.onNext(result);
                    emitter.onComplete();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<StickerLoadResult>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(StickerLoadResult result) {
                    if (callback != null) {
                        callback.onDefaultStickers(result.items, result.isOffline);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Logger.e("get getStickerDefaultOffline cache error : " + e.getLocalizedMessage());
                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    /**
     * Carries the parsed items and the flag from the background subscribe step to the main-thread
     * observer.
     */
    class StickerLoadResult {
        ArrayList<StickerItem> items;
        boolean isOffline;
    }

    // Parse sticker items
    private ArrayList<StickerItem> parseStickers(JSONObject json) {
        // Reads "server" into serverUrl and then one StickerItem per entry of "stickers". If a
        // JSONException occurs, the items parsed before the bad entry are still returned.
        ArrayList<StickerItem> items = new ArrayList<>();

        try {
            serverUrl = json.getString("server");
            JSONArray jArr = json.getJSONArray("stickers");
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject sub = jArr.getJSONObject(i);

                StickerItem item = new StickerItem();

                item.stickerId = i + "";
                item.stickerId = sub.getString("id");

                // "ref" becomes path and "length" becomes sortOrder. Both are required, so an
                // entry without them ends the loop through the outer catch.
                item.path = sub.getString("ref");
                item.sortOrder = sub.getInt("length");
                try {
                    // "primary" is optional; when it is missing, type keeps its default and the
                    // item is still added.
                    item.type = sub.getInt("primary");
                } catch (Exception e) { }
                items.add(item);
            }
        } catch (JSONException e) {
            Logger.e("getJson error : " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return items;
    }

    public interface MyStickersCallback {
        void onMyStickers(ArrayList<StickerItem> stickers, boolean fromNetwork);
    }

    public void getMyStickers(final MyStickersCallback callback) {
        // The owned list is keyed by token, so without one the method returns and the callback is
        // never called.
        if (token == null || token.isEmpty()) {
            Logger.e("getStickerVersion error : token is wrong - " + token);
            return;
        }

        final String url = ServerConfig.url("https://stickers.example/shop/my-stickers/list/") + token;

        // Without a cached owned list this downloads it. A failed download calls back with a null
        // list and false, not an empty list.
        if (query.getCachedFile(url) == null) {
            query.ajax(url, JSONObject.class, 0, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    if (object != null) {
                        if (callback != null) {
                            Logger.e("getStickerMy no cache end result");
                            callback.onMyStickers(parseMyStickers(object), true);
                        }
                    } else {
                        if (callback != null) {
                            Logger.e("getStickerMy no cache end result");
                            callback.onMyStickers(null, false);
                        }

                    }
                }
            });
        } else {
            // Unlike the default and store methods, this cache branch reads and parses the file on
            // the calling thread.
            try {
                JSONObject object = new JSONObject(readFile(query.getCachedFile(url)));
                if (object != null) {
                    final int cacheVersion = object.getInt("version");
                    final JSONObject cachedJson = object;
                    // The version check itself may be served from AQuery's cache if a version
                    // response is under 30 minutes old (30 × 60000 ms).
                    getStickerVersion(30 * 60000, new VersionCallback() {
                        @Override
                        public void onVersion(StickerVersion version) {
                            if (version == null) {
                                // Version request failed: keep using the cached list
                                if (callback != null) {
                                    callback.onMyStickers(parseMyStickers(cachedJson), false);
                                }
                                return;
                            }
                            Logger.e("onStickerVersion : " + cacheVersion + " / " + version.myVersion);
                            // For example, cached "version" 5 against server myVersion 6 triggers
                            // a fresh download, while 6 against 6 returns the cached list.
                            if (cacheVersion < version.myVersion) {
                                // The stale cache is deleted first so the following ajax call
                                // fetches from the server.
                                query.getCachedFile(url).delete();
                                query.ajax(url, JSONObject.class, 0, new AjaxCallback<JSONObject>() {
                                    @Override
                                    public void callback(String url, JSONObject object, AjaxStatus status) {
                                        if (object != null) {
                                            if (callback != null) {
                                                Logger.e("getStickerMy cache version is old");
                                                callback.onMyStickers(parseMyStickers(object), true);
                                            }
                                        } else {
                                            if (callback != null) {
                                                Logger.e("getStickerMy cache version is old");
                                                // On a failed refresh, the old cached list is
                                                // returned with false so the caller keeps its
                                                // previous stickers.
                                                callback.onMyStickers(parseMyStickers(cachedJson), false);
                                            }
                                        }
                                    }
                                });
                            } else {
                                if (callback != null) {
                                    Logger.e("getStickerMy cache version is newest");
                                    callback.onMyStickers(parseMyStickers(cachedJson), false);
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("get getStickerMy cache error : " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Works from the saved my_sticker.json on a new thread and never checks versions. The server
     * is asked only when the saved list is missing or empty.
     */
    public void getMyStickersAsync(final MyStickersCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<StickerItem> localList = loadMyStickerCache();

                if (localList == null || localList.isEmpty()) {

                    Logger.e("getStickerMy no cache request");

                    // With no token, the callback receives the empty local list (not null) and
                    // false.
                    if (token == null || token.isEmpty()) {
                        Logger.e("getStickerVersion error : token is wrong - " + token);
                        if (callback != null) {
                            Logger.e("getStickerMy no cache end result");
                            callback.onMyStickers(localList, false);
                        }
                    } else {
                        final String url = ServerConfig.url("https://stickers.example/shop/my-stickers/list/") + token;
                        query.ajax(url, JSONObject.class, 0, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                // A successful download is reported with true. A failure calls
                                // back with null and false, matching getMyStickers.
                                if (object != null) {
                                    if (callback != null) {
                                        Logger.e("getStickerMy no cache end result");
                                        callback.onMyStickers(parseMyStickers(object), true);
                                    }
                                } else {
                                    if (callback != null) {
                                        Logger.e("getStickerMy no cache end result");
                                        callback.onMyStickers(null, false);
                                    }

                                }
                            }
                        });
                    }
                } else {
                    try {
                        // Use local cache
                        if (callback != null) {
                            Logger.e("getStickerMy cache version is cache");
                            callback.onMyStickers(localList, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e("get getStickerMy cache error : " + e.getLocalizedMessage());
                    }
                }
            }
        }).start();
    }

    // Parse my stickers
    private ArrayList<StickerItem> parseMyStickers(JSONObject json) {
        // Parses "stickers" with the same key mapping as parseStickers but does not touch
        // serverUrl. A JSONException keeps the items parsed before it.
        ArrayList<StickerItem> parsedItems = new ArrayList<>();

        try {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
                JSONArray jArr = json.getJSONArray("stickers");
                Logger.e("dev my sticker : " + jArr.length());
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject sub = jArr.getJSONObject(i);

                    StickerItem item = new StickerItem();

                    // "id", "ref" and "length" are required for each entry, while "primary" is
                    // optional and leaves type at its default when absent.
                    item.stickerId = sub.getString("id");
                    item.path = sub.getString("ref");
                    item.sortOrder = sub.getInt("length");
                    try {
                        item.type = sub.getInt("primary");
                    } catch (Exception e2) { }
                    parsedItems.add(item);
                }
            }

        } catch (JSONException e) {
            Logger.e("getJson error : " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return parsedItems;
    }

    // Load the sticker store list from server
    public void getStickerStore(final int version, final StoreCallback callback) {
        // The store URL is keyed by country, but this method still requires a token and returns
        // silently without one.
        if (token == null || token.isEmpty()) {
            Logger.e("getStickerVersion error : token is wrong - " + token);
            return;
        }

        Logger.e("autest " + country);
        final String url = ServerConfig.url("https://stickers.example/shop/store-stickers/list/") + (country.isEmpty() ? "kr" : country);

        // No cached store response: download it, and on failure call back with a null pack and
        // false.
        if (query.getCachedFile(url) == null) {
            Logger.e("getStickerStore no cache0");
            query.ajax(url, JSONObject.class, 0, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    if (object != null) {
                        if (callback != null) {
                            Logger.e("getStickerStore no cache");
                            callback.onStoreResult(parseStickerStore(object), true);
                        }
                    } else {
                        if (callback != null) {
                            Logger.e("getStickerStore no cache error : get object failed");
                            callback.onStoreResult(null, false);
                        }
                    }
                }
            });
        } else {
            // A cached store response is read on a new thread. Its "version" decides between
            // returning it and fetching again.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject object = new JSONObject(readFile(query.getCachedFile(url)));
                        if (object != null) {
                            final int cacheVersion = object.getInt("version");
                            final JSONObject cachedJson = object;
                            // For example, cached 7 and requested 8 deletes the cache and fetches.
                            // If that fetch fails, the cached JSON is still parsed and reported
                            // with true.
                            if (cacheVersion < version) {
                                query.getCachedFile(url).delete();
                                query.ajax(url, JSONObject.class, 0, new AjaxCallback<JSONObject>() {
                                    @Override
                                    public void callback(String url, JSONObject object, AjaxStatus status) {
                                        if (object != null) {
                                            if (callback != null) {
                                                Logger.e("getStickerStore cache version is old");
                                                callback.onStoreResult(parseStickerStore(object), true);
                                            }
                                        } else {
                                            if (callback != null) {
                                                Logger.e("getStickerStore cache version is old error : get object failed and exist object use");
                                                callback.onStoreResult(parseStickerStore(cachedJson), true);
                                            }
                                        }
                                    }
                                });
                            } else {
                                if (callback != null) {
                                    Logger.e("getStickerStore cache version is newest");
                                    // The cached store is current, so it is parsed and reported
                                    // with false on this background thread.
                                    callback.onStoreResult(parseStickerStore(object), false);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e("get stickstore cache error : " + e.getLocalizedMessage());
                    }
                }
            }).start();
        }
    }

    // Parse store data
    private StickerPack parseStickerStore(JSONObject json) {
        // Top-level "version" fills pack.id and "server" fills pack.name. Then "popular" fills
        // pack.items, "latest" fills pack.premiumItems and "premium" fills
        // pack.categories.allItems, in that order.
        StickerPack pack = new StickerPack();

        try {
            pack.id = json.getInt("version");
            pack.name = json.getString("server");
            try {
                // Each optional top-level key keeps the pack's default when missing, because its
                // exception is caught individually.
                pack.spanCount = json.getInt("failType");
            } catch (Exception e) { }
            try {
                pack.columns = json.getInt("listAd");
            } catch (Exception e) { }
            try {
                // Changes the static mergeAd shared by all users of this class, not just this
                // pack.
                mergeAd = json.getInt("mergeAd");
            } catch (Exception e) { }

            try {
                pack.visible = json.getBoolean("isVideo");
            } catch (Exception e) { }

            // A missing "popular", "latest" or "premium" array throws to the outer catch. Arrays
            // after it are then skipped, but the partly filled pack is still returned.
            JSONArray arrMostPopluar = json.getJSONArray("popular");
            for (int i = 0; i < arrMostPopluar.length(); i++) {
                JSONObject sub = arrMostPopluar.getJSONObject(i);

                StickerItem item = new StickerItem();

                item.stickerId = sub.getString("id");
                // For store entries "name" goes to thumbUrl. "id", "name", "ref" and "length" are
                // required, while "color", "primary", "adType" and "isAd" are optional.
                item.thumbUrl = sub.getString("name");
                item.path = sub.getString("ref");
                item.sortOrder = sub.getInt("length");
                try {
                    item.textColor = sub.getString("color");
                } catch (Exception e) { }
                try {
                    item.type = sub.getInt("primary");
                } catch (Exception e) { }
                try {
                    item.count = sub.getInt("adType");
                } catch (Exception e) { }
                try {
                    // A missing "isAd" only prints a stack trace and leaves enabled at its
                    // default. The item is still added.
                    item.enabled = sub.getBoolean("isAd");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pack.items.add(item);
            }

            JSONArray arrRecent = json.getJSONArray("latest");
            for (int i = 0; i < arrRecent.length(); i++) {
                JSONObject sub = arrRecent.getJSONObject(i);

                StickerItem item = new StickerItem();
                item.stickerId = sub.getString("id");
                item.thumbUrl = sub.getString("name");
                item.path = sub.getString("ref");
                item.sortOrder = sub.getInt("length");
                try {
                    item.textColor = sub.getString("color");
                } catch (Exception e) {
                    // Only the "latest" loop logs a missing "color". The other loops ignore it
                    // silently.
                    Logger.e("dev : " + e.getLocalizedMessage());
                }
                try {
                    item.type = sub.getInt("primary");
                } catch (Exception e) { }
                try {
                    item.count = sub.getInt("adType");
                } catch (Exception e) { }
                try {
                    item.enabled = sub.getBoolean("isAd");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                pack.premiumItems.add(item);
            }

            JSONArray arrPremium = json.getJSONArray("premium");
            for (int i = 0; i < arrPremium.length(); i++) {
                JSONObject sub = arrPremium.getJSONObject(i);

                StickerItem item = new StickerItem();
                item.stickerId = sub.getString("id");
                item.thumbUrl = sub.getString("name");
                item.path = sub.getString("ref");
                item.sortOrder = sub.getInt("length");
                try {
                    item.textColor = sub.getString("color");
                } catch (Exception e) { }
                try {
                    item.type = sub.getInt("primary");
                } catch (Exception e) { }
                try {
                    item.count = sub.getInt("adType");
                } catch (Exception e) { }
                try {
                    item.enabled = sub.getBoolean("isAd");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                pack.categories.allItems.add(item);
            }
        } catch (JSONException e) {
            Logger.e("getJson error : " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return pack;
    }

    public interface StoreCallback {
        void onStoreResult(StickerPack pack, boolean fromNetwork);
    }

    public interface BuyCallback {
        void onBuyResult(boolean succeed, String id);
    }

    /**
     * Sends a POST with form field stickerID to the buy endpoint for this token. The callback
     * always echoes the same stickerId with a success flag.
     */
    public void buySticker(final BuyCallback callback, final String stickerId) {
        if (token == null || token.isEmpty()) {
            Logger.e("buySticker error : token is wrong - " + token);
            return;
        }

        // A null ID returns without calling back, just like a missing token.
        if (stickerId == null) {
            Logger.e("buySticker error : vo is null");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("stickerID", stickerId);

        query.ajax(ServerConfig.url("https://stickers.example/shop/my-stickers/buy/") + token, params, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                try {
                    Logger.e("buySticker callback : " + stickerId);
                    // Only a body with "success" true counts as a purchase. A null body, false, or
                    // a JSON error all report false.
                    if (object != null && object.getBoolean("success")) {
                        if (callback != null) {
                            callback.onBuyResult(true, stickerId);
                        }
                    } else {
                        if (object == null) {
                            Logger.e("get buySticker error : object is null");
                        } else {
                            Logger.e("get buySticker error : fail");
                        }
                        if (callback != null) {
                            callback.onBuyResult(false, stickerId);
                        }
                    }
                } catch (Exception e1) {
                    if (callback != null) {
                        callback.onBuyResult(false, stickerId);
                    }
                    Logger.e("get buySticker error : " + e1.getLocalizedMessage());
                    e1.printStackTrace();
                }
            }
        });
    }

    // Helper functions for file IO
    private String readFile(File f) {
        // Reads the whole file as UTF-8 text and returns null if an IOException occurs.
        String tContents = null;
        try {
            FileInputStream stream = new FileInputStream(f);
            int size = stream.available();
            byte[] bytesread = new byte[size];
            stream.read(bytesread);
            stream.close();
            tContents = new String(bytesread, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return (tContents);
    }

    /**
     * Linear scan of the static myStickers comparing stickerId strings. It returns false when the
     * list has not been set.
     */
    public static boolean containsSticker(String id) {
        if (myStickers != null) {

            for (int i = 0; i < myStickers.size(); i++) {
                if (myStickers.get(i).stickerId.equals(id))
                    return true;
            }
        }

        return false;
    }


    // PURCHASE CHECKING FUNCTIONS

    private boolean purchaseRequested = false;
    /**
     * Sticker IDs still to be confirmed with the server. They are loaded from
     * purchase_sticker.json and written back by savePurchasedStickers.
     */
    public static ArrayList<String> purchasedIds;
    public static StickerVersion version;

    /**
     * Sends one buySticker request per non-null stored ID. When the number of callbacks reaches
     * the list size, only the failed IDs are kept and saved. For example, [a, b, c] with b failing
     * ends as [b].
     */
    public void requestPurchasedStickers() {
        if (!purchaseRequested && purchasedIds != null) {

            final ArrayList<String> temp = new ArrayList<>();
            final ArrayList<String> failed = new ArrayList<>();

            Logger.e("dev purchased size : " + purchasedIds.size());

            for (int i = 0; i < purchasedIds.size(); i++) {

                if (purchasedIds.get(i) == null)
                    continue;

                Logger.e("dev request purchase sticker : " + purchasedIds.get(i));
                // Requests go through the singleton built from the application context, so they
                // share its token and AQuery.
                getInstance(context.getApplicationContext()).buySticker(new BuyCallback() {
                    @Override
                    public void onBuyResult(boolean succeed, String id) {
                        if (succeed) {
                            temp.add(id);
                            Logger.e("dev success : " + id);
                        } else {
                            failed.add(id);
                            Logger.e("dev fail : " + id);
                        }

                        // Callbacks arrive one at a time, and the temp and failed counts are
                        // compared with the size of the unchanged purchasedIds list. The last
                        // arriving callback therefore triggers the rewrite.
                        if (temp.size() + failed.size() == purchasedIds.size()) {
                            purchasedIds.clear();
                            purchasedIds.addAll(failed);
                            savePurchasedStickers();
                        }
                    }
                }, purchasedIds.get(i));
            }
        }
    }

    /**
     * Replaces the static purchasedIds with the file contents. The read returns an empty list, not
     * null, when there is no file.
     */
    public void loadPurchasedStickers() {
        try {
            purchasedIds = readPurchasedIds();
            Logger.e("C.arrListLikeSticker : " + purchasedIds.size());
        } catch (Exception e) {
            Logger.e("error parseSMD : " + e.toString());
        }
    }

    // ----------- BACKEND SAVE LOAD PART

    // File name
    public static String myStickerFileName = "my_sticker.json";
    /**
     * These names are used in both the internal and the external directory, so the two copies
     * share one file name.
     */
    public static String purchaseFileName = "purchase_sticker.json";

    // Save my stickers
    public void saveMyStickers() {
        // Nothing is written when the list is null or empty, so an earlier file stays as it was.
        if (myStickers != null && myStickers.size() > 0) {
            try {
                final JSONArray stickers = new JSONArray();

                for (int i = 0; i < myStickers.size(); i++) {
                    JSONObject obj = new JSONObject();
                    // The keys match the server format, so loadMyStickerCache reads the file back
                    // with the same names.
                    obj.put("id", myStickers.get(i).stickerId);
                    obj.put("ref", myStickers.get(i).path);
                    obj.put("length", myStickers.get(i).sortOrder);
                    try {
                        obj.put("primary", myStickers.get(i).type);
                    } catch (Exception e) { }

                    stickers.put(obj);
                }

                // The internal copy is written first and is the one loaded first. It sits in the
                // "sticker" folder under the app's files directory.
                File dir = new File(context.getFilesDir(), "/sticker/");
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File newFile = new File(dir, myStickerFileName);
                if (!newFile.exists()) {
                    newFile.createNewFile();
                }
                final Writer writer = new BufferedWriter(new FileWriter(newFile));
                writer.write(stickers.toString());
                writer.close();

                // A second copy goes to a hidden ".sticker" folder on external storage. Any
                // exception here, or earlier, is logged and ends the save.
                File dir2 = new File(Environment.getExternalStorageDirectory(), "/.sticker/");
                if (!dir2.exists()) {
                    dir2.mkdirs();
                }

                File newFile2 = new File(dir2, myStickerFileName);
                if (!newFile2.exists()) {
                    newFile2.createNewFile();
                }
                final Writer writer2 = new BufferedWriter(new FileWriter(newFile2));
                writer2.write(stickers.toString());
                writer2.close();

            } catch (Exception e) {
                Logger.e("error putMyStickerCache : " + e.toString());
            }
        }
    }

    // Load My sticker cache from file
    private ArrayList<StickerItem> loadMyStickerCache() {
        // Returns the items from the internal file, or from the external copy when the internal
        // one is absent. It returns an empty list when neither exists or parsing fails at the
        // first entry.
        final ArrayList<StickerItem> items = new ArrayList<>();

        File dir = new File(context.getFilesDir(), "/sticker/");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File f = new File(dir, myStickerFileName);
        if (!f.exists()) {
            // Both directories are created as a side effect of reading, even when no file ends up
            // being found.
            File dir2 = new File(Environment.getExternalStorageDirectory(), "/.sticker/");
            if (!dir2.exists()) {
                dir2.mkdirs();
            }
            f = new File(dir2, myStickerFileName);
        }

        if (f.exists()) {
            try {
                FileInputStream stream = new FileInputStream(f);
                int size = stream.available();
                byte[] bytesread = new byte[size];
                stream.read(bytesread);
                stream.close();
                String fileContent = new String(bytesread, "UTF-8");

                JSONArray arr = new JSONArray(fileContent);

                // Entries parsed before a failure stay in the returned list, because the catch
                // sits outside the loop.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = (JSONObject) arr.get(i);

                    StickerItem item = new StickerItem();
                    item.stickerId = obj.getString("id");
                    item.path = obj.getString("ref");
                    item.sortOrder = obj.getInt("length");
                    try {
                        item.type = obj.getInt("primary");
                    } catch (Exception e) { }

                    items.add(item);
                }
            } catch (Exception e) {
                Logger.e("dev e : " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        return items;
    }

    // Save Purchased stickers
    private void savePurchasedStickers() {
        // Unlike saveMyStickers, an empty list is still written as [], so the list cleared after
        // confirming every purchase replaces the old file.
        if (purchasedIds != null) {
            try {
                final JSONArray stickers = new JSONArray();

                for (int i = 0; i < purchasedIds.size(); i++) {
                    JSONObject obj = new JSONObject();
                    // Each ID is stored as an object with a single "id" key, which is the shape
                    // readPurchasedIds expects.
                    obj.put("id", purchasedIds.get(i));
                    Logger.e("dev save purchased sticker :D  " + purchasedIds.get(i));
                    stickers.put(obj);
                }

                File dir = new File(context.getFilesDir(), "/sticker/");
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File newFile = new File(dir, purchaseFileName);
                if (!newFile.exists()) {
                    newFile.createNewFile();
                }
                final Writer writer = new BufferedWriter(new FileWriter(newFile));
                writer.write(stickers.toString());
                writer.close();

                File dir2 = new File(Environment.getExternalStorageDirectory(), "/.sticker/");
                if (!dir2.exists()) {
                    dir2.mkdirs();
                }

                File newFile2 = new File(dir2, purchaseFileName);
                if (!newFile2.exists()) {
                    newFile2.createNewFile();
                }
                final Writer writer2 = new BufferedWriter(new FileWriter(newFile2));
                writer2.write(stickers.toString());
                writer2.close();
            } catch (Exception e) {
                Logger.e("dev error putPurchasedSticker : " + e.toString());
            }
        }
    }

    // Load Purchased Stickers
    private ArrayList<String> readPurchasedIds() {
        // Uses the same internal-then-external lookup as loadMyStickerCache and returns only the
        // "id" strings.
        final ArrayList<String> items = new ArrayList<>();

        File dir = new File(context.getFilesDir(), "/sticker/");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File f = new File(dir, purchaseFileName);
        if (!f.exists()) {
            File dir2 = new File(Environment.getExternalStorageDirectory(), "/.sticker/");
            if (!dir2.exists()) {
                dir2.mkdirs();
            }
            f = new File(dir2, purchaseFileName);
        }

        if (f.exists()) {
            try {
                FileInputStream stream = new FileInputStream(f);
                int size = stream.available();
                byte[] bytesread = new byte[size];
                stream.read(bytesread);
                stream.close();
                String fileContent = new String(bytesread, "UTF-8");

                JSONArray arr = new JSONArray(fileContent);

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = (JSONObject) arr.get(i);

                    String data = obj.getString("id");
                    Logger.e("dev please buy this Sticker T^T : " + data);

                    items.add(data);
                }

            } catch (Exception e) {
                Logger.e("dev e : " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        return items;
    }

    /**
     * Reads a bundled asset fully as UTF-8 text and returns null when it cannot be opened or read.
     */
    private String readAsset(Context context, String filename) {
        String tContents = null;

        try {
            InputStream is = context.getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            tContents = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tContents;
    }

}
