package com.cysavan.android.gpulumera;

import com.elvaren.base.BaseApplication;

/**
 * The app's Application: readies at start what the screens expect to find loaded.
 */
public class MainApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // TODO(lead): Fonts.init(this) joins here, once com.elvaren.base.helper.Fonts is merged.
    }
}
