/* Plain stand-in for the Adx (com.adxcorp) SDK, which ships these com.mopub.nativeads classes: not the real SDK. */
package com.mopub.nativeads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mobvista.msdk.appwall.loader.CampaignLoader;
import com.mobvista.msdk.appwall.request.listener.CampaignLoadListener;
import com.mobvista.msdk.base.core.SdkCore;
import com.mobvista.msdk.base.db.CampaignDao;
import com.mobvista.msdk.base.entity.CampaignUnit;
import com.mobvista.msdk.base.utils.LogUtil;
import com.mobvista.msdk.shell.MVActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The app wall, shown by the Mobvista SDK's MVActivity. sid is the wall's placement id; bannerType
 * lists its top-ad sources, ids separated by commas (1, 2 MV native, 3 Facebook, 6 AdMob, 7 myTarget).
 * The properties (wall_button_background_id, wall_load_id, wall_facebook_placement_id,
 * cancel_admob_audo_download_image) become the arguments of the wall's tabs.
 */
public class AppWallFactory {
    private static final Map<String, Object> properties = new HashMap<>();
    private static Context context;
    private static String sid;
    private static String bannerType;

    public static void init(Context appContext, String wallSid, String wallBannerType) {
        context = appContext.getApplicationContext();
        sid = wallSid;
        bannerType = wallBannerType;
        SdkCore.getInstance().setContext(context);
    }

    /** Loads each tab's campaigns into CampaignDao, where the wall's tabs look first. */
    public static void preloadAppWall() {
        for (int type = 0; type < MVActivity.TABS.length; type++) {
            final int wallType = type;
            new CampaignLoader(context).load(type, sid, type != 0 ? 2 : 0, "", new CampaignLoadListener() {
                @Override
                public void onLoadSuccess(CampaignUnit unit) {
                    CampaignDao.getInstance(context).saveCampaigns(wallType, sid, unit.getAds());
                }

                @Override
                public void onLoadFailed(int code, String message) {
                    LogUtil.w("AppWall", "preload failed: " + message);
                }
            }, "2");
        }
    }

    public static void loadAppWall(Activity activity) {
        loadAppWallWithProperties(activity, properties);
    }

    public static void loadAppWallWithProperties(Activity activity, Map<String, Object> wallProperties) {
        Intent intent = new Intent(activity, MVActivity.class)
                .putExtra(MVActivity.EXTRA_PLACEMENT_ID, sid)
                .putExtra(MVActivity.EXTRA_AD_SOURCES, bannerType);
        for (Map.Entry<String, Object> property : wallProperties.entrySet()) {
            if (property.getValue() instanceof Integer) {
                intent.putExtra(property.getKey(), (Integer) property.getValue());
            } else if (property.getValue() instanceof Boolean) {
                intent.putExtra(property.getKey(), (Boolean) property.getValue());
            } else if (property.getValue() != null) {
                intent.putExtra(property.getKey(), property.getValue().toString());
            }
        }
        activity.startActivity(intent);
    }

    public static Map<String, Object> getAppWallProperties() {
        return properties;
    }
}
