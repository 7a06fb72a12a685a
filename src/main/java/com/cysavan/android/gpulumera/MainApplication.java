package com.cysavan.android.gpulumera;

import com.cysavan.android.gpulumera.common.AppConfig;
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
    }
}
