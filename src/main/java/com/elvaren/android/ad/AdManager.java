/*
 * Keeps app-wide ad state in one lazily created shared instance. It initializes the Mobile Ads
 * SDK, AdxLibrary and AppWallFactory, and loads native ads through AdLoader or NativeAdFactory.
 * Per-key flags go into adStates, which isAdLoaded reads. It also runs a pool of GIF ads.
 * loadGifConfig reads the last shown id from SharedPreferences and builds gifList from server JSON
 * or the bundled ad_gif.json asset, leaving that id out. loadNextGif then picks one entry at
 * random, opens it as a GifReader, and saves its id as the last shown. Once gifReady is true, both
 * GIF methods do nothing, so call loadGifConfig first.
 */
package com.elvaren.android.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;

import com.adxcorp.base.AdxLibrary;
import com.google.ads.mediation.facebook.FacebookAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.elvaren.base.fragment.LayoutSizes;
import com.elvaren.base.helper.GifReader;
import com.elvaren.base.helper.LayoutUtils;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.tint.AnalyticsLogger;
import com.mopub.nativeads.AppWallFactory;
import com.mopub.nativeads.NativeAdFactory;
import com.mopub.nativeads.ViewBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This singletone class contains admob native ads, adx ads information. Also,
 * you can use for caching them before showing them on the screen.
 */

public class AdManager {
    /**
     * Maps an ad key to its flags. loadNativeAdWithBinder stores an enabled flag per key, while
     * initAdmob stores a null value under the app id only to mark that id as initialized.
     */
    public HashMap<String, AdFlags> adStates = new HashMap<>();
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static AdManager instance;
    private AdCallback callback;
    /**
     * Latest native ad delivered by loadNativeAd, or null until one arrives.
     */
    private NativeAd nativeAd;
    /**
     * Opened by loadNextGif for the chosen GIF. While it is non-null, loadGifConfig does not
     * rebuild gifList and loadNextGif does not pick again.
     */
    private GifReader gifReader;
    /**
     * Candidate GIF ads. It starts empty, loadGifConfig replaces it, and loadNextGif reloads it
     * from the bundled asset when it is null. Entries that cannot be used are removed from it.
     */
    private ArrayList<AdInfo> gifList;
    private int gifIndex = -1;
    /**
     * Id stored under "lastLoadedGif". Both parsers drop the entry with this id, so the GIF shown
     * last is not picked again next time.
     */
    private String lastGifId;
    /**
     * Id of the GIF that loadNextGif last opened; it stays empty until one opens.
     */
    private String currentGifName = "";
    /**
     * Set only by loadGifConfig. If loadNextGif runs before it, prefs is null and the chosen id is
     * not saved.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private boolean gifEnabled = false;
    /**
     * Set true only after a GifReader opens. Nothing here sets it back to false, so the chosen GIF
     * stays for the life of this instance.
     */
    private boolean gifReady = false;

    /**
     * Set by initAdx once AdxLibrary.init returns; nothing here clears it.
     */
    private boolean adxInitialized = false;
    private boolean iconDownloadRequired = false;

    // AppWall, AdMob

    boolean appWallInitialized = false;
    /**
     * Holds whatever setNativeAdLoaded last stored.
     */
    private boolean nativeAdLoaded = false;

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    /**
     * Public, so separate instances with their own state can exist beside the one getInstance
     * shares.
     */
    public AdManager() {
        gifList = new ArrayList<>();
    }

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Returns the key's enabled flag. It is false for unknown keys and for an app id marked by
     * initAdmob, whose value is null.
     */
    public boolean isAdLoaded(String title) {
        if (adStates.get(title) != null) {
            return adStates.get(title).enabled;
        } else
            return false;
    }

    /**
     * Initializes the Mobile Ads SDK once per app id, using the application context. If initialize
     * throws, the exception is dropped before the id is recorded, so the next call with that id
     * tries again.
     */
    public void initAdmob(Context context, String appId) {
        try {
            if (!adStates.containsKey(appId)) {
                MobileAds.initialize(context.getApplicationContext(), appId);
                Logger.e("ryan init admob");
                adStates.put(appId, null);
            }
        } catch (Exception e) {
        }
    }

    public boolean getNativeAdLoaded() {
        return nativeAdLoaded;
    }

    public void setNativeAdLoaded(boolean isLoaded) {
        nativeAdLoaded = isLoaded;
    }

    /**
     * Requests one native ad in either the app install or the content format. The last ad to
     * arrive replaces nativeAd and clears nativeAdLoaded, which the screen that shows it sets. A
     * failed load changes neither. The Runnable runs at once on the calling thread.
     */
    public void loadNativeAd(final Context context, final String key) {
        final Runnable r = new Runnable() {

            @Override
            public void run() {
                if (context != null) {
                    try {
                        // Both formats are registered on one builder, so whichever format is
                        // served ends up in nativeAd.
                        AdLoader.Builder builder = new AdLoader.Builder(context, key);

                        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                            @Override
                            public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                                if (appInstallAd != null) {
                                    nativeAdLoaded = false;
                                    nativeAd = appInstallAd;
                                }
                            }
                        });
                        builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                            @Override
                            public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                                if (nativeContentAd != null) {
                                    nativeAdLoaded = false;
                                    nativeAd = nativeContentAd;
                                }
                            }
                        });

                        AdLoader adLoader = builder.withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                            }
                        }).build();
                        // These FacebookAdapter extras make the AdChoices icon expandable for ads
                        // served through that mediation adapter.
                        Bundle extras = new FacebookAdapter.FacebookExtrasBundleBuilder()
                                .setNativeAdChoicesIconExpandable(true).build();
                        adLoader.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(
                                FacebookAdapter.class, extras).build());
                    } catch (Exception e) {
                    }
                }
            }
        };
        if (context != null) {
            r.run();
        }
    }


    /**
     * Reads the "ad_gifs" array into AdInfo entries holding id, url and place, and skips the entry
     * whose id equals lastGifId. A null object gives an empty list. A missing key or field ends
     * parsing and returns the entries read so far.
     */
    private ArrayList<AdInfo> parseGifs(JSONObject gifsJSON) {
        ArrayList<AdInfo> gifArray = new ArrayList<>();
        if (gifsJSON != null) {
            try {
                JSONArray array = gifsJSON.getJSONArray("ad_gifs");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        if (lastGifId == null || !json.getString("id").equals(lastGifId)) {
                            AdInfo gif = new AdInfo();
                            gif.setId(json.getString("id"));
                            gif.setUrl(json.getString("url"));
                            gif.setPlace(json.getString("place"));
                            gifArray.add(gif);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return gifArray;
    }

    /**
     * Parses the bundled ad_gif.json asset the same way parseGifs parses server JSON, and marks
     * each entry bundled. For example, if the asset lists ids a, b and c and lastGifId is b, the
     * result holds a and c. A read or parse failure returns whatever was collected before it.
     */
    private ArrayList<AdInfo> loadLocalGifs(Context mContext) {

        ArrayList<AdInfo> gifArray = new ArrayList<>();
        try {
            JSONObject localJSON = new JSONObject(LayoutUtils.readAssetAsString(mContext, "ad_gif.json"));
            if (localJSON != null) {
                JSONArray array = localJSON.getJSONArray("ad_gifs");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        if (lastGifId == null || !json.getString("id").equals(lastGifId)) {
                            AdInfo gif = new AdInfo();
                            gif.setId(json.getString("id"));
                            gif.setUrl(json.getString("url"));
                            gif.setPlace(json.getString("place"));
                            gif.setBundled(true);
                            gifArray.add(gif);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gifArray;
    }

    public boolean getGifEnabled() {
        return gifEnabled;
    }

    public void setGifEnabled(boolean enabled) {
        gifEnabled = enabled;
    }

    /**
     * Does nothing without a context or once a GIF is ready. It reads lastGifId before parsing so
     * that the parsers can exclude it. It rebuilds the list only while no reader is open, from
     * jsonObject when one is given and otherwise from the asset.
     */
    public void loadGifConfig(final Context mContext, JSONObject jsonObject) {
        if (mContext != null && !gifReady) {
            gifReady = false;
            prefs = mContext.getSharedPreferences(LayoutSizes.tag, Context.MODE_PRIVATE);
            lastGifId = prefs.getString("lastLoadedGif", null);

            if (gifReader == null && gifList != null) {
                if (jsonObject != null) {
                    gifList = parseGifs(jsonObject);
                } else {
                    gifList = loadLocalGifs(mContext);
                }
            }
        }
    }


    /**
     * Picks a random entry and opens it. Entries that are null, invalid or point to a missing raw
     * resource are removed, and the pick repeats by recursion. If the list is empty, nothing opens
     * and gifReady stays false.
     */
    public void loadNextGif(final Context mContext) {
        if (!gifReady) {
            if (gifList == null) {
                gifList = loadLocalGifs(mContext);
            }
            if (gifReader == null && gifList != null) {
                if (gifList.size() > 0) {
                    //random gif
                    Random rand = new Random();
                    // With 3 entries, nextInt(3) returns 0, 1 or 2, so the size check below holds
                    // for any pick.
                    int n = rand.nextInt(gifList.size());

                    if (gifList.size() > n) {
                        if (gifList.get(n) != null && gifList.get(n).isValid()) {
                            try {
                                // A place of "local" means the id names a raw resource. Any other
                                // place means the GIF is a file in the cache directory named by
                                // its id.
                                if (gifList.get(n).getPlace().equalsIgnoreCase("local")) {
                                    int id = mContext.getResources().getIdentifier(
                                            gifList.get(n).getId(), "raw",
                                            mContext.getApplicationContext().getPackageName());
                                    // getIdentifier returns 0 when no raw resource has that name.
                                    // In that case the entry is removed from the list and the
                                    // pick is repeated.
                                    if (id > 0) {
                                        gifReader = new GifReader(mContext.getResources()
                                                .openRawResource(id));
                                    } else {
                                        Logger.e("Oliver get ad gif resource failed. Load from local json");
                                        gifList.remove(n);
                                        loadNextGif(mContext);
                                        return;
                                    }
                                } else {
                                    File gifFile = new File(mContext.getCacheDir() + "/" + gifList.get(n).getId());
                                    if (gifFile != null) {
                                        // A missing cache file makes FileInputStream throw
                                        // FileNotFoundException. The IOException catch below only
                                        // logs it, so gifReady stays false and the entry stays in
                                        // the list.
                                        InputStream gifStream = new FileInputStream(gifFile);
                                        gifReader = new GifReader(gifStream);
                                        if (gifReader == null) {
                                            Logger.e("Oliver get ad gif resource failed. Load from local json");
                                            gifList = null;
                                            loadNextGif(mContext);
                                        }
                                    } else {
                                        Logger.e("Oliver get ad gif resource failed. Load from local json");
                                        gifList = null;
                                        loadNextGif(mContext);
                                    }
                                }
                                // The id is saved as lastLoadedGif so the next loadGifConfig
                                // excludes it. apply() writes the preference in the background.
                                gifReady = gifReader != null;
                                if (prefs != null) {
                                    prefsEditor = prefs.edit();
                                    prefsEditor.putString("lastLoadedGif", gifList.get(n).getId()).apply();
                                }
                                currentGifName = gifList.get(n).getId();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Each removal shrinks the list by one before the next pick.
                            gifList.remove(n);
                            loadNextGif(mContext);
                        }
                    }
                }
            }
        }
    }

    public String getCurrentGifName() {
        return currentGifName;
    }

    public GifReader getGifReader() {
        return gifReader;
    }

    /**
     * Returns the field itself, so a caller's changes affect later picks.
     */
    public ArrayList<AdInfo> getGifList() {
        return gifList;
    }

    public void setCallback(AdCallback callback) {
        Logger.e("" + callback);
        this.callback = callback;
    }

    /**
     * Has no once-only guard: each call with a context runs AdxLibrary.init again.
     */
    public void initAdx(Context context) {
        if (context != null) {
            Logger.e("mason init adxLibrary");
            AdxLibrary.init(context);
            adxInitialized = true;
        }
    }

    public boolean getAdxInitialized() {
        return adxInitialized;
    }

    public boolean isIconDownloadRequired() {
        return iconDownloadRequired;
    }

    public void setIconDownloadRequired(boolean required) {
        iconDownloadRequired = required;
    }

    public interface AdCallback {

    }

    /**
     * The flag is set before AppWallFactory.init, so an init that throws is not retried on a later
     * call.
     */
    public void initAppWall(Context context, String sid, String bannerType) {
        if (context != null && !appWallInitialized) {
            appWallInitialized = true;
            AppWallFactory.init(context, sid, bannerType);
        }
    }

    public void preloadAppWall() {
        AppWallFactory.preloadAppWall();
    }

    public void loadAppWall(Activity activity) {
        if (activity != null) {
            AppWallFactory.loadAppWall(activity);
        }
    }

    /**
     * Null properties fall back to a plain loadAppWall; a null activity does nothing.
     */
    public void loadAppWallWithParams(Activity activity, Map<String, Object> appWallProperties) {
        if (activity != null) {
            if (appWallProperties != null) {
                AppWallFactory.loadAppWallWithProperties(activity, appWallProperties);
            } else {
                loadAppWall(activity);
            }
        }
    }

    public Map<String, Object> getAppWallProperties() {
        return AppWallFactory.getAppWallProperties();
    }


    /**
     * Registers a ViewBinder for key that maps the layout's title, icon, main image and privacy
     * icon view ids, then starts a preload. The key is marked enabled in adStates at once, without
     * waiting for the preload, so isAdLoaded(key) returns true straight away.
     */
    public void loadNativeAdWithBinder(final Context context, final String key, int layout, int title, int subTitle, int icon, int cover, int adLabel) {
        if (context != null) {
            Logger.e("ryan loadline s : " + key);
            NativeAdFactory.init(context);
            NativeAdFactory.setViewBinder(key, new ViewBinder.Builder(layout)
                    .titleId(title)
                    .iconImageId(icon)
                    .mainImageId(cover)
                    .privacyInformationIconImageId(adLabel).build());
            NativeAdFactory.preloadAd(key);
            AdFlags flag = new AdFlags();
            flag.enabled = true;
            adStates.put(key, flag);
            Logger.e("ryan loadline e");
        }
    }

    /**
     * Adds the listener to NativeAdFactory before the load starts. An exception from either call
     * is logged and not rethrown.
     */
    public void loadAdxAd(final String key, NativeAdFactory.NativeAdListener listener) {

        try {
            NativeAdFactory.addListener(listener);
            NativeAdFactory.loadAd(key);
        } catch (Exception e) {
            Logger.e("mason exception load adx : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Builds the view with the container's own context, so mViewGroup must not be null.
     */
    public ViewGroup getNativeAdView(String key, ViewGroup mViewGroup) {
        return (ViewGroup) NativeAdFactory.getNativeAdView(mViewGroup.getContext(), key, mViewGroup, null);
    }

    /**
     * Unlike loadNativeAd, this hands the ads to the caller's listeners and stores nothing here. A
     * null listener leaves that format unregistered, and a null or empty key only logs. Each
     * request and each failure is sent to AnalyticsLogger, and logging errors are caught so they
     * never stop the load.
     */
    public void loadAdmobAd(final Context context, String key, NativeAppInstallAd.OnAppInstallAdLoadedListener listener1, NativeContentAd.OnContentAdLoadedListener listener2) {

        if (key != null && !key.isEmpty()) {
            Bundle extras = new FacebookAdapter.FacebookExtrasBundleBuilder()
                    .setNativeAdChoicesIconExpandable(true).build();

            AdRequest adManagerRequest = new AdRequest.Builder()
                    .addTestDevice("38340A7037B67DEC99EFE0D9B6621D35")
                    .addNetworkExtrasBundle(FacebookAdapter.class, extras)
                    .build();

            AdLoader.Builder builder = new AdLoader.Builder(context, key);

            if (listener1 != null)
                builder.forAppInstallAd(listener1);

            if (listener2 != null)
                builder.forContentAd(listener2);

            final AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Logger.e("ryan onAdFailedToLoad : " + errorCode);
                    try {
                        AnalyticsLogger.getInstance(context).logEventWithParams("Sticker_Ad_Failed", "Sticker", "Ad_Fail", "ErrorCode : " + errorCode);
                    } catch (Exception e) {
                        Logger.e("FirebaseSendAnalytics error");
                    }
                }

            }).build();

            // The request event is logged before loadAd, so it is recorded even when the load
            // later fails.
            try {
                AnalyticsLogger.getInstance(context).logEventWithParams("Sticker_Ad_Request", "Sticker", "Ad_Request", "");
            } catch (Exception e) {
                Logger.e("FirebaseSendAnalytics error");
            }
            adLoader.loadAd(adManagerRequest);
        } else {
            Logger.e("ryan ads is null or empty");
        }
    }


}
