/*
 * Forwards each broadcast it receives to the NetworkMonitor singleton, if one exists, so
 * registered listeners get the current connectivity state.
 */
package com.elvaren.android.server.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 네트워크 상태를 감지하기 위한 Receiver 입니다.
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkMonitor instance = NetworkMonitor.getInstanceIfCreated();
        if(instance != null) {
            instance.notifyListeners();
        }
    }
}
