/*
 * Tracks whether the device has usable connectivity and passes state changes on to registered
 * listeners. getInstance builds one instance lazily from the application context.
 * NetworkStateChangeReceiver later fetches it with getInstanceIfCreated and calls notifyListeners,
 * which evaluates isConnected once and hands that value to each listener. The static
 * isConnected(Context) runs the same check without needing the singleton.
 */
package com.elvaren.android.server.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;

public class NetworkMonitor {

    public interface NetworkStateListener {

        void onNetworkStateChanged(boolean connected);
    }

    /**
     * Assigned at most once, inside the double-checked block in getInstance, and never reset
     * afterwards.
     */
    private static NetworkMonitor instance;
    private Context appContext;
    private ArrayList<NetworkStateListener> listeners;
    private static final Object lock = new Object();

    /**
     * Returns null if called with a null context before any instance exists. Once an instance
     * exists, the passed context is ignored. The second null check under the lock stops two
     * threads that both saw null from each building an instance.
     */
    public static NetworkMonitor getInstance(Context context) {
        if(instance == null) {
            synchronized(lock) {
                if(instance == null && context != null) {
                    // Keeps the application context rather than the caller's, so the long-lived
                    // singleton does not hold on to an activity.
                    instance = new NetworkMonitor(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Lets the receiver reach the monitor without a context; it yields null until getInstance has
     * succeeded once.
     */
    public static NetworkMonitor getInstanceIfCreated() {
        return instance;
    }

    private NetworkMonitor(Context context) {
        this.appContext = context;
        listeners = new ArrayList<>();
    }

    /**
     * Duplicates and nulls are accepted: a listener added twice is notified twice, and null
     * entries are skipped when notifying.
     */
    public void addListener(NetworkStateListener listener) {
        if(listeners != null) {
            listeners.add(listener);
        }
    }

    /**
     * ArrayList.remove drops only the first matching occurrence, so a listener added twice must be
     * removed twice.
     */
    public void removeListener(NetworkStateListener listener) {
        if(listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Package-private so the receiver in this package can trigger it. Listeners must not add or
     * remove listeners inside onNetworkStateChanged, because the for-each over the ArrayList would
     * then throw ConcurrentModificationException.
     */
    void notifyListeners() {
        if(listeners == null) {
            return;
        }

        // Computed once before the loop, so every listener in this round sees the same value.
        final boolean connected = isConnected();
        for(NetworkStateListener listener : listeners) {
            if(listener != null) {
                listener.onNetworkStateChanged(connected);
            }
        }
    }

    /**
     * On API 23 and later, only the active network is consulted, and the result is true when it is
     * connected or connecting and is Wi-Fi or mobile. A missing active network, or a monitor
     * without a context, gives false.
     */
    @SuppressWarnings("deprecation")
    public boolean isConnected() {
        if(appContext == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.isConnectedOrConnecting()) {
                    return networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
                }
                else {
                    if (networkInfo.isConnected()) {
                        return networkInfo.getType() == ConnectivityManager.TYPE_WIMAX;
                    }
                    else {
                        return false;
                    }
                }
            }
            else {
                return false;
            }
        }
        else {
            // Below API 23, each network type is queried separately, and any one of mobile, Wi-Fi
            // or WiMAX reporting connected makes the result true.
            NetworkInfo networkInfoMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo networkInfoWIFI = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo networkInfoWIMAX = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
            // A device without a WiMAX network returns null here, which counts as not connected.
            boolean WIMAX_isConnected = networkInfoWIMAX != null ? networkInfoWIMAX.isConnected() : false;
            // When no mobile network info exists, only Wi-Fi and WiMAX decide the result.
            if (networkInfoMobile != null) {
                return networkInfoMobile.isConnected() || networkInfoWIFI.isConnected() || WIMAX_isConnected;
            }
            else {
                return networkInfoWIFI.isConnected() || WIMAX_isConnected;
            }
        }
    }

    /**
     * Same logic as the instance method, but uses the given context directly and needs no
     * singleton; a null context gives false.
     */
    @Deprecated
    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        if(context == null)
            return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.isConnectedOrConnecting()) {
                    return networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
                } else {
                    if (networkInfo.isConnected()) {
                        return networkInfo.getType() == ConnectivityManager.TYPE_WIMAX;
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } else {
            NetworkInfo networkInfoMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo networkInfoWIFI = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo networkInfoWIMAX = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
            boolean WIMAX_isConnected = networkInfoWIMAX != null ? networkInfoWIMAX.isConnected() : false;
            if (networkInfoMobile != null) {
                return networkInfoMobile.isConnected() || networkInfoWIFI.isConnected() || WIMAX_isConnected;
            } else {
                return networkInfoWIFI.isConnected() || WIMAX_isConnected;
            }
        }
    }
}
