package com.cysavan.android.gpulumera;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.cysavan.android.gpulumera.common.AppConfig;
import com.elvaren.android.server.manager.NetworkMonitor;
import com.elvaren.android.server.manager.NetworkStateChangeReceiver;
import com.elvaren.android.ad.AdManager;
import com.elvaren.base.BaseApplication;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.helper.Fonts;

/**
 * The app's Application: readies at start what the screens expect to find loaded.
 */
public class MainApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Fonts.init(this);
        AppConfig.screenSize = DisplayHelper.getInstance(this).getRealSize();
        com.elvaren.android.engine.config.AppConfig.screenSize = AppConfig.screenSize;
        // Connectivity changes reach NetworkMonitor's listeners once the monitor exists.
        NetworkMonitor.getInstance(this);
        registerReceiver(new NetworkStateChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Ads: the SDKs, the app wall, the native ad preloaded for the full-screen ad and the next promo GIF
        AdManager adManager = AdManager.getInstance();
        adManager.initAdmob(this, getString(R.string.admob_app_id));
        adManager.initAdx(this);
        adManager.initAppWall(this, getString(R.string.app_wall_sid), getString(R.string.app_wall_banner_type));
        adManager.preloadAppWall();
        adManager.loadNativeAd(this, getString(R.string.admob_native_ad_unit_id));
        adManager.loadGifConfig(this, null);
        adManager.loadNextGif(this);
    }
}
