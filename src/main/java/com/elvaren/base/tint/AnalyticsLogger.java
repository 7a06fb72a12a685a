/*
 * Sends Firebase Analytics events with optional string parameters through one shared instance.
 * Construction stores the context, fetches the FirebaseAnalytics instance and sets country and
 * language user properties from the device locale. Each log method then builds a Bundle from
 * whichever arguments are non-empty and logs it under the event name, dropping the event when the
 * name is null or empty.
 */
package com.elvaren.base.tint;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {

    /**
     * Created lazily by getInstance; once it is set, later calls return it unchanged and ignore
     * the context they pass.
     */
    private static AnalyticsLogger instance;
    private Context context;
    private FirebaseAnalytics analytics;

    public static AnalyticsLogger getInstance(Context context){
        if (instance == null) {
            instance = new AnalyticsLogger(context);
        }
        return instance;
    }

    public AnalyticsLogger(Context context) {
        this.context = context;
        initUserProperties();
    }

    /**
     * The constructor also calls this. Any failure while reading the locale is printed and
     * swallowed, which leaves analytics assigned but the user properties unset.
     */
    public void initUserProperties(){
        analytics = FirebaseAnalytics.getInstance(context);
        try {
            analytics.setUserProperty("country", context.getResources().getConfiguration().locale.getCountry());
            analytics.setUserProperty("language", context.getResources().getConfiguration().locale.getLanguage());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void logEvent(final String eventsName, final String groupId, final String contentType, final String itemCategory, final String itemName) {
        // analytics is null only if initUserProperties threw before assigning it; in that case
        // every event is silently dropped.
        if (analytics != null) {
            if (eventsName == null || eventsName.isEmpty()) {
                return;
            }
            Bundle bundle = new Bundle();
            if (groupId != null && !groupId.isEmpty()) {
                bundle.putString("group_id", groupId);
            }
            if (contentType != null && !contentType.isEmpty()) {
                bundle.putString("content_type", contentType);
            }
            if (itemCategory != null && !itemCategory.isEmpty()) {
                bundle.putString("item_category", itemCategory);
            }
            if (itemName != null && !itemName.isEmpty()) {
                bundle.putString("item_name", itemName);
            }

            analytics.logEvent(eventsName, bundle);
        }
    }

    // params are key/value pairs; pairs with an empty key or a missing value are skipped
    public void logEventWithParams(final String eventsName, final String contentType, final String itemCategory, final String itemName, final String... params) {
        if (analytics != null) {
            if (eventsName == null || eventsName.isEmpty()) {
                return;
            }
            Bundle bundle = new Bundle();
            if (contentType != null && !contentType.isEmpty()) {
                bundle.putString("content_type", contentType);
            }
            if (itemCategory != null && !itemCategory.isEmpty()) {
                bundle.putString("item_category", itemCategory);
            }
            if (itemName != null && !itemName.isEmpty()) {
                bundle.putString("item_name", itemName);
            }
            // Example: params ("source", "menu", "", "x", "k") stores source=menu, skips the pair
            // with the empty key, and skips "k" because no value follows it. An odd-length array
            // therefore always loses its last element.
            if (params != null) {
                for (int idx = 0; idx < params.length; idx+=2) {
                    if (params[idx] == null || params[idx].isEmpty() || params.length <= idx+1 || params[idx+1] == null) {
                        continue;
                    }
                    bundle.putString(params[idx], params[idx+1]);
                }
            }

            // Extra pairs are written after the fixed keys, so a pair named "item_name" or
            // "content_type" overwrites the value passed as an argument.
            analytics.logEvent(eventsName, bundle);
        }
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }
}
