/*
 * Keeps the sticker lists the UI shows in shared static state, filled first from offline data and
 * then from the server, and merges the default stickers, the user's stickers and store picks into
 * displayStickers. init starts both paths. loadStickerData requests the offline default and
 * my-stickers lists, and their two callbacks finish initialization through notifyLoadStep.
 * loadAllStickers, when a token exists, fetches the server version and then the default stickers,
 * the user's stickers and the store. The callbacks use ready flags to decide whether each result
 * replaces, merges or waits, and once both the user list and the store are in, updateStickerLists
 * splits store items into owned and unowned and adds random unowned picks to the display list.
 * addPurchase and refreshStickers change the lists later, and saveStickerData passes them to the
 * repository.
 */
package com.elvaren.android.sticker.ad;

import android.content.Context;

import com.elvaren.android.server.StickerTokenManager;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.android.sticker.model.StickerPack;
import com.elvaren.base.helper.log.Logger;

import java.util.ArrayList;
import java.util.Random;

/**
 * All state is static, so every caller shares one set of lists and flags, and none of the flags is
 * set back to false here except fullLoadStarted.
 */
public class StickerLoader {

    /**
     * Default stickers, set by the offline default load until defaultLoaded is true and by the
     * server default load after that; most merges take it as the first list.
     */
    public static ArrayList<StickerItem> stickers;
    /**
     * List shown to the user, rebuilt by the load callbacks, refreshStickers and
     * updateStickerLists; each rebuild assigns a new list to the field.
     */
    public static ArrayList<StickerItem> displayStickers;

    /**
     * Set to true by addPurchase after each purchase is recorded.
     */
    public static boolean changed = false;
    /**
     * True once the server default list has arrived; from then on the offline default result no
     * longer replaces stickers and notifyLoadStep skips its merge.
     */
    public static boolean defaultLoaded = false;
    /**
     * Set whenever updateStickerLists replaces unownedItems with a non-empty list.
     */
    public static boolean randomPickCount = false;

    /**
     * True once the store result has been reordered and stored in StickerRepository.storeInfo.
     */
    public static boolean remoteListReady = false;
    /**
     * True once the server my-stickers list has been merged into the display list; it blocks both
     * the offline my-stickers result and the notifyLoadStep merge.
     */
    public static boolean localListReady = false;

    /**
     * Held by every list callback in loadStickerData and fetchAllStickerInfo, so one result's
     * read, merge and write of the shared lists is not interleaved with another's.
     */
    private static Object listLock = new Object();

    /**
     * Set only by notifyLoadStep after both offline loads report; init returns early and
     * refreshStickers runs only once it is true.
     */
    public static boolean initialized = false;

    /** Set when the store changed the lists while the effect screen showed the panel. */
    public static boolean refreshEffect = false;

    /**
     * Number of offline load callbacks that have reached notifyLoadStep.
     */
    public static int initStep = 0;
    /**
     * Keeps the offline loads from starting more than once.
     */
    private static boolean loadingStarted = false;
    /**
     * Keeps a second server load from starting; it is cleared again when the token or the version
     * is missing, so a later call can retry.
     */
    private static boolean fullLoadStarted = false;

    /**
     * Callbacks are handed to both paths, so defaultCallback can fire several times: once from the
     * offline load, once from notifyLoadStep, and once from the server load. A second call made
     * before both offline results arrive passes the initialized check, but the started flags keep
     * either load from running twice.
     */
    public static void init(final Context context, final StickerRepository.DefaultStickersCallback defaultCallback, final StickerRepository.MyStickersCallback myCallback, final StickerRepository.StoreCallback storeCallback) {
        if (initialized) {
            Logger.d("already inited");
            return;
        }

        if (stickers == null) {
            stickers = new ArrayList<>();
        }

        if (displayStickers == null) {
            displayStickers = new ArrayList<>();
        }

        if (StickerRepository.myStickers == null) {
            StickerRepository.myStickers = new ArrayList<StickerItem>();
        }

        Logger.e("initStickerData");
        loadStickerData(context, defaultCallback, myCallback);
        // The token must reach the repository before loadAllStickers, because fetchAllStickerInfo
        // reads it back from the repository and gives up when it is empty.
        StickerRepository.getInstance(context).setToken(StickerTokenManager.getToken());
        loadAllStickers(context, defaultCallback, myCallback, storeCallback);
    }

    /**
     * Loads the offline default stickers and the user's stickers before the server data arrives.
     */
    private static void loadStickerData(final Context context, final StickerRepository.DefaultStickersCallback defaultCallback, final StickerRepository.MyStickersCallback myCallback) {
        if (!loadingStarted) {
            loadingStarted = true;

            // Clears the current list objects; the callbacks below then assign new lists to the
            // fields rather than filling these.
            displayStickers.clear();
            stickers.clear();
            StickerRepository.getInstance(context).getStickerDefaultOffline(new StickerRepository.DefaultStickersCallback() {
                @Override
                public void onDefaultStickers(ArrayList<StickerItem> stickerItems, boolean remote) {
                    // listLock serializes the offline callbacks with the server ones. Once the
                    // server's lists are in, the offline results don't replace them.
                    synchronized (listLock) {
                        if (!defaultLoaded) {
                            stickers = stickerItems;
                        }
                        if (defaultCallback != null) {
                            // Offline results are reported with remote forced to false, whatever
                            // the repository passed.
                            defaultCallback.onDefaultStickers(stickerItems, false);
                        }

                        notifyLoadStep(defaultCallback);
                    }
                    Logger.e("Sticker getStickerDefaultOffline onStickerDefault");
                }
            });

            StickerRepository.getInstance(context).getMyStickersAsync(new StickerRepository.MyStickersCallback() {
                @Override
                public void onMyStickers(ArrayList<StickerItem> stickerItems, boolean remote) {
                    synchronized (listLock) {
                        // The offline user list is used only until the server my-stickers list has
                        // been merged.
                        if (!localListReady) {
                            StickerRepository.myStickers = stickerItems;
                        }
                        if (myCallback != null) {
                            myCallback.onMyStickers(stickerItems, false);
                        }

                        // Passes defaultCallback and not myCallback, because notifyLoadStep
                        // reports the default list when the second of the two offline loads
                        // finishes, whichever one that is.
                        notifyLoadStep(defaultCallback);
                    }
                }
            });
        }
    }

    /**
     * initStep counts finished offline loads. The merge and report happen only when it reaches
     * exactly 2, after both the default and the my-stickers loads in either order. Later
     * increments do nothing. The merge is skipped when a server list is already in.
     */
    private static void notifyLoadStep(StickerRepository.DefaultStickersCallback defaultCallback) {
        initStep++;
        if (initStep == 2) {
            if (!defaultLoaded && !localListReady) {
                StickerLoader.displayStickers = StickerRepository.mergeLists(stickers, StickerRepository.myStickers);
            }
            initialized = true;
            if (defaultCallback != null) {
                defaultCallback.onDefaultStickers(stickers, false);
            }
        }
    }

    private static void loadAllStickers(final Context context, final StickerRepository.DefaultStickersCallback defaultCallback, final StickerRepository.MyStickersCallback myCallback, final StickerRepository.StoreCallback storeCallback) {
        // Without a token in StickerTokenManager nothing is fetched and fullLoadStarted stays
        // false, so a later call made once a token exists can still start the load.
        if (!fullLoadStarted && StickerTokenManager.getToken() != null && !StickerTokenManager.getToken().isEmpty()) {
            fullLoadStarted = true;

            // Empties whatever list objects the fields hold at this moment, including any the
            // offline callbacks have already assigned.
            displayStickers.clear();
            stickers.clear();
            fetchAllStickerInfo(context, defaultCallback, myCallback, storeCallback);
        }
    }

    /**
     * Reloads the user's stickers and merges them again with stickers; it does nothing before
     * initialization.
     */
    public static void refreshStickers(Context context, final StickerRepository.MyStickersCallback myCallback) {
        if (!initialized) {
            return;
        }

        StickerRepository.getInstance(context).getMyStickers(new StickerRepository.MyStickersCallback() {
            @Override
            public void onMyStickers(ArrayList<StickerItem> stickerItems, boolean remote) {
                // A result is used only if it is non-null and either comes from the server or no
                // my-stickers list exists yet, so a local result never overwrites a loaded list.
                if (stickerItems != null && (remote || StickerRepository.myStickers == null)) {
                    Logger.e("Sticker need to get my : " + remote);
                    // Clearing before the reassignment also empties the previous display list
                    // object, so a caller still holding it sees an empty list.
                    displayStickers.clear();
                    displayStickers = StickerRepository.mergeLists(stickers, stickerItems);
                    StickerRepository.myStickers = stickerItems;

                    if (myCallback != null) {
                        myCallback.onMyStickers(stickerItems, remote);
                    }
                }
            }
        });

    }

    private static void fetchAllStickerInfo(final Context context, final StickerRepository.DefaultStickersCallback defaultCallback, final StickerRepository.MyStickersCallback myCallback, final StickerRepository.StoreCallback storeCallback) {
        final StickerRepository repository = StickerRepository.getInstance(context);
        // Reads the token that init copied into the repository just before this load started.
        String token = repository.getToken();

        if (token == null || token.isEmpty()) {
            fullLoadStarted = false;
            return;
        }

        Logger.e("sticker getAllStickerInfo");
        // The version gates the other three requests: freeVersion and storeVersion select the
        // default and store data to fetch, and a null version only resets fullLoadStarted.
        repository.getStickerVersion(-1, new StickerRepository.VersionCallback() {
            @Override
            public void onVersion(final StickerRepository.StickerVersion version) {
                Logger.e("sticker getAllStickerInfo");
                if (version != null) {

                    StickerRepository.version = version;

                    // The three requests are issued without waiting on one another; each callback
                    // checks the ready flags to handle whichever order the results come in.
                    repository.getStickerDefault(version.freeVersion, new StickerRepository.DefaultStickersCallback() {
                        @Override
                        public void onDefaultStickers(ArrayList<StickerItem> stickerItems, boolean remote) {
                            synchronized (listLock) {
                                stickers = stickerItems;
                                // Stops a later offline default result from replacing this list.
                                defaultLoaded = true;
                                if (defaultCallback != null) {
                                    defaultCallback.onDefaultStickers(stickerItems, remote);
                                }

                                // merge lists to have the newest data
                                if (!localListReady && !remoteListReady) {
                                    // The branches depend only on localListReady. When the server
                                    // my-stickers list is in, the display list is the defaults
                                    // merged with it, and the store lists are rebuilt too if the
                                    // store has arrived. Otherwise the display list is just the
                                    // defaults and the my-stickers callback merges later.
                                    displayStickers = stickerItems;
                                } else {
                                    if (localListReady) {
                                        displayStickers = StickerRepository.mergeLists(stickerItems, StickerRepository.myStickers);
                                        if (remoteListReady) {
                                            updateStickerLists();
                                        }
                                    } else {
                                        displayStickers = stickerItems;
                                    }
                                }
                            }
                        }
                    });

                    repository.getMyStickersAsync(new StickerRepository.MyStickersCallback() {
                        @Override
                        public void onMyStickers(ArrayList<StickerItem> stickerItems, boolean remote) {
                            synchronized (listLock) {
                                // The server result always replaces myStickers, unlike the offline
                                // result.
                                StickerRepository.myStickers = stickerItems;
                                if (myCallback != null) {
                                    myCallback.onMyStickers(stickerItems, remote);
                                }

                                // merge lists to have the newest data
                                if (stickers == null || stickers.size() <= 0) {
                                    if (remoteListReady) {
                                        displayStickers = stickerItems;

                                        // updateStickerLists needs both the store and this list,
                                        // so it runs here only if the store came first; otherwise
                                        // the store callback runs it.
                                        updateStickerLists();
                                    } else {
                                        displayStickers = stickerItems;
                                    }
                                } else {
                                    if (remoteListReady) {
                                        displayStickers = StickerRepository.mergeLists(displayStickers, stickerItems);
                                        updateStickerLists();
                                    } else {
                                        displayStickers = StickerRepository.mergeLists(displayStickers, stickerItems);
                                    }
                                }

                                // Set after the merge, so the checks above still see the earlier
                                // state; from here on the offline my-stickers result no longer
                                // replaces myStickers.
                                localListReady = true;
                            }
                        }
                    });

                    repository.getStickerStore(version.storeVersion, new StickerRepository.StoreCallback() {
                        @Override
                        public void onStoreResult(StickerPack sticker, boolean remote) {
                            synchronized (listLock) {
                                // A local store result is kept only when no store data exists yet;
                                // a server result always replaces it and is marked locked.
                                if (remote || StickerRepository.storeInfo == null) {
                                    StickerRepository.storeInfo = sticker;
                                    if (remote) {
                                        StickerRepository.storeInfo.locked = true;
                                    }

                                    // Items whose count is 2 take two slots in the slot counter
                                    // and must start on an even slot. For counts [1,2,1] as A,B,C:
                                    // A goes to slot 0 and count becomes 1. B would then start on
                                    // an odd slot, so C is pulled forward, count becomes 2, and B
                                    // is tried again, which gives the order A,C,B.
                                    ArrayList<StickerItem> tmp = new ArrayList<StickerItem>();

                                    int count = 0;
                                    for (int i = 0; i < sticker.premiumItems.size(); i++) {
                                        if (sticker.premiumItems.get(i).count == 2) {
                                            if (count % 2 != 0) {
                                                // odd slot: pull the next item whose count is not 2 forward instead
                                                boolean moved = false;
                                                // j starts at i, but item i has count 2, so only
                                                // later items can match; the pulled item is removed
                                                // from the source list so it is not placed twice.
                                                for (int j = i; j < sticker.premiumItems.size(); j++) {
                                                    if (sticker.premiumItems.get(j).count != 2) {
                                                        tmp.add(sticker.premiumItems.get(j));
                                                        moved = true;
                                                        sticker.premiumItems.remove(j);
                                                        count++;
                                                        break;
                                                    }
                                                }
                                                // item i is placed on the next pass, now at an even slot
                                                if (moved) {
                                                    // Undoes the loop's increment, so the same index,
                                                    // which now holds item i again after the removal, is
                                                    // retried at the even slot.
                                                    i--;
                                                } else {
                                                    // When no item with another count remains, item i
                                                    // takes the odd slot anyway and the counter moves by
                                                    // two.
                                                    tmp.add(sticker.premiumItems.get(i));
                                                    count += 2;
                                                }
                                            } else {
                                                tmp.add(sticker.premiumItems.get(i));
                                                count += 2;
                                            }
                                        } else {
                                            tmp.add(sticker.premiumItems.get(i));
                                            count++;
                                        }
                                    }
                                    StickerRepository.storeInfo.premiumItems = tmp;

                                    tmp = new ArrayList<>();

                                    count = 0;
                                    // The same slot reordering, applied to the regular items.
                                    for (int i = 0; i < sticker.items.size(); i++) {
                                        if (sticker.items.get(i).count == 2) {
                                            if (count % 2 != 0) {
                                                // odd slot: pull the next item whose count is not 2 forward instead
                                                boolean moved = false;
                                                for (int j = i; j < sticker.items.size(); j++) {
                                                    if (sticker.items.get(j).count != 2) {
                                                        tmp.add(sticker.items.get(j));
                                                        moved = true;
                                                        sticker.items.remove(j);
                                                        count++;
                                                        break;
                                                    }
                                                }
                                                // item i is placed on the next pass, now at an even slot
                                                if (moved) {
                                                    i--;
                                                } else {
                                                    tmp.add(sticker.items.get(i));
                                                    count += 2;
                                                }
                                            } else {
                                                tmp.add(sticker.items.get(i));
                                                count += 2;
                                            }
                                        } else {
                                            tmp.add(sticker.items.get(i));
                                            count++;
                                        }
                                    }
                                    StickerRepository.storeInfo.items = tmp;


                                    // The store counts as ready only after both lists are
                                    // reordered, so updateStickerLists and the callback see the
                                    // final order.
                                    remoteListReady = true;
                                    if (localListReady) {
                                        updateStickerLists();
                                    }

                                    if (storeCallback != null) {
                                        storeCallback.onStoreResult(StickerRepository.storeInfo, remote);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    fullLoadStarted = false;
                }
            }
        });
    }

    /**
     * Records a purchase in purchasedIds, myStickers and, for items whose count is 2, the store
     * categories, without creating duplicate entries.
     */
    public static void addPurchase(StickerItem item) {
        if (StickerRepository.purchasedIds == null) {
            StickerRepository.purchasedIds = new ArrayList<>();
        }


        Logger.e("jayden add purchase list");
        boolean isFind = false;
        for (int i = 0; i < StickerRepository.purchasedIds.size(); i++) {
            // The id match here is case-sensitive, while the category checks below use
            // equalsIgnoreCase.
            if (StickerRepository.purchasedIds.get(i).equals(item.stickerId)) {
                isFind = true;
                break;
            }
        }

        if (!isFind) {
            StickerRepository.purchasedIds.add(item.stickerId);
        }

        if (StickerRepository.myStickers == null) {
            StickerRepository.myStickers = new ArrayList<>();
        }

        // New stickers go to the front of the user's list with selected cleared.
        if (!StickerRepository.containsSticker(item.stickerId)) {
            item.selected = false;
            StickerRepository.myStickers.add(0, item);
        }
        // Only items whose count is 2 move from unownedItems to ownedItems, and only when
        // storeInfo and its categories exist.
        if (item.count == 2) {
            if (StickerRepository.storeInfo != null && StickerRepository.storeInfo.categories != null) {
                if (StickerRepository.storeInfo.categories.unownedItems != null) {
                    for (int i = 0; i < StickerRepository.storeInfo.categories.unownedItems.size(); i++) {
                        if (StickerRepository.storeInfo.categories.unownedItems.get(i).stickerId.equalsIgnoreCase(item.stickerId)) {
                            StickerRepository.storeInfo.categories.unownedItems.remove(i);
                        }
                    }
                }
                if (StickerRepository.storeInfo.categories.ownedItems != null) {
                    if (StickerRepository.storeInfo.categories.ownedItems != null) {

                        isFind = false;
                        for (int i = 0; i < StickerRepository.storeInfo.categories.ownedItems.size(); i++) {
                            if (StickerRepository.storeInfo.categories.ownedItems.get(i).stickerId.equalsIgnoreCase(item.stickerId)) {
                                isFind = true;
                            }
                        }
                        if (!isFind) {
                            StickerRepository.storeInfo.categories.ownedItems.add(item);
                        }
                    }
                }
            }
        }

        changed = true;
    }


    public static boolean isReady() {
        // True only after both the server my-stickers list and the store result have arrived.
        return localListReady && remoteListReady;
    }

    /**
     * Splits the store's allItems by whether each id appears in myStickers or, failing that, in
     * displayStickers, with an exact match. It then replaces the category lists and appends random
     * unowned picks to the display list. It returns without changes when the store categories or
     * myStickers are missing.
     */
    public static void updateStickerLists() {
        if (StickerRepository.storeInfo == null || StickerRepository.storeInfo.categories == null || StickerRepository.storeInfo.categories.allItems == null) {
            return;
        }

        if (StickerRepository.myStickers == null) {
            return;
        }
        ArrayList<StickerItem> premium = new ArrayList<>();
        ArrayList<StickerItem> free = new ArrayList<>();

        for (StickerItem item : StickerRepository.storeInfo.categories.allItems) {
            boolean found = false;
            for (StickerItem myItem : StickerRepository.myStickers) {
                if (item.stickerId.equals(myItem.stickerId)) {
                    found = true;
                    break;
                }
            }

            // 구매 일 경우에는 내 스티커에 있어야 하는데, 만약 없을 경우에는 디스플레이 리스트를 검색하자
            if (!found) {
                for (StickerItem displayItem : displayStickers) {
                    if (item.stickerId.equals(displayItem.stickerId)) {
                        found = true;
                        break;
                    }
                }
            }

            if (found) {
                premium.add(item);
            } else {
                free.add(item);
            }

        }

        // Each category list is replaced only when its new side is non-empty, so a side that comes
        // out empty keeps its old list.
        if (premium.size() > 0) {
            if (StickerRepository.storeInfo.categories.ownedItems != null) {
                StickerRepository.storeInfo.categories.ownedItems.clear();
                StickerRepository.storeInfo.categories.ownedItems = null;
            }
            StickerRepository.storeInfo.categories.ownedItems = premium;
        }
        if (free.size() > 0) {
            if (StickerRepository.storeInfo.categories.unownedItems != null) {
                StickerRepository.storeInfo.categories.unownedItems.clear();
                StickerRepository.storeInfo.categories.unownedItems = null;
            }
            StickerRepository.storeInfo.categories.unownedItems = free;
            randomPickCount = true;
        }

        // allItems is rebuilt as premium followed by free only when both sides are non-empty;
        // clearing the old allItems is done after the loop above has finished reading it.
        if (premium.size() > 0 && free.size() > 0) {

            if (StickerRepository.storeInfo.categories.allItems != null) {
                StickerRepository.storeInfo.categories.allItems.clear();
                StickerRepository.storeInfo.categories.allItems = null;
            }
            StickerRepository.storeInfo.categories.allItems = StickerRepository.mergeLists(premium, free);
        }

        if (StickerRepository.storeInfo.categories.unownedItems.size() > 0) {

            // Picks mergeAd distinct unowned items at random when there are more than mergeAd of
            // them, and takes every unowned item otherwise.
            int[] array = new int[StickerRepository.mergeAd];
            ArrayList<StickerItem> mergeList = new ArrayList<>();
            if (StickerRepository.storeInfo.categories.unownedItems.size() > StickerRepository.mergeAd) {
                // create random index list
                for (int i = 0; i < array.length; i++) {
                    // A repeated index undoes i, so the slot is drawn again; for mergeAd 3, draws
                    // 4,7,4 redraw slot 2. There are always more unowned items than mergeAd here,
                    // so distinct indices exist and the loop ends.
                    array[i] = new Random().nextInt(StickerRepository.storeInfo.categories.unownedItems.size());
                    // we need to know if this array index of element is already found ( prevent duplicates)
                    for (int j = 0; j < i; j++) {
                        if (array[j] == array[i]) {
                            i--; break;
                        } // if an array index has already found, let's try to find a different index
                    }
                }

                for (int i = 0; i < array.length; i++) {
                    // Picked items are marked selected before they join the display list.
                    StickerRepository.storeInfo.categories.unownedItems.get(array[i]).selected = true;
                    mergeList.add(StickerRepository.storeInfo.categories.unownedItems.get(array[i]));
                }
            } else {
                for (int i = 0; i < StickerRepository.storeInfo.categories.unownedItems.size(); i++) {
                    StickerRepository.storeInfo.categories.unownedItems.get(i).selected = true;
                    mergeList.add(StickerRepository.storeInfo.categories.unownedItems.get(i));
                }
            }

            if (mergeList.size() > 0) {
                displayStickers = StickerRepository.mergeLists(displayStickers, mergeList);
            }
            // A new userInfo is created with hasNewSticker set; an existing one keeps its flag.
            if (StickerRepository.userInfo == null) {
                StickerRepository.userInfo = new StickerRepository.UserInfo();
                StickerRepository.userInfo.hasNewSticker = true;
            }
            StickerRepository.userInfo.purchase.stickers = mergeList;
            // listOffset equals the number of picks just merged, for example mergeAd when more
            // unowned items exist than that.
            StickerRepository.listOffset = mergeList.size();
        }

    }

    public static void saveStickerData(Context context) {
        Logger.e("jayden do Save Sticker Data");
        // The user's stickers are saved before the purchased stickers are requested.
        StickerRepository.getInstance(context).saveMyStickers();
        StickerRepository.getInstance(context).requestPurchasedStickers();
    }

}
