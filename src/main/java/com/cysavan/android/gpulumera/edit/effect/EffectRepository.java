/*
 * Holds the effect catalogue as six families (frame and light, three types each) with their item
 * counts. It also keeps the recent effects as one preferences string. count prefers the entries in
 * effectItems and falls back to the built-in COUNTS table. family and count index their tables by
 * kind - 4 and type - 6, so only kinds 4–5 and types 6–8 are valid.
 */
package com.cysavan.android.gpulumera.edit.effect;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvaren.android.server.ServerConfig;

import java.util.ArrayList;

/**
 * The effect catalogue (light and frame families with their item counts), the server folder of their images,
 * and the recent effects kept in the preferences.
 */
public class EffectRepository {
    public static String defaultBaseUrl = ServerConfig.url("http://cdn.example/effects/pngs/");
    /**
     * count searches this list first; while it is empty, the built-in counts apply.
     */
    public static ArrayList<EffectItem> effectItems = new ArrayList<>();

    private static final String PREFS = "effect_recent", KEY = "recent";
    /**
     * Rows are kind - 4 (frame, then light) and columns are type - 6; COUNTS lines up with this
     * entry by entry.
     */
    private static final String[][] FAMILIES = {{"frame_polaroid", "frame_cut_new", "frame_basic"}, {"light_lens", "light_bokeh", "light_shape"}};
    private static final int[][] COUNTS = {{30, 40, 35}, {13, 23, 21}};
    private static EffectRepository instance;
    private final SharedPreferences prefs;

    public interface EffectLoadListener {
        void onEffectDefault(ArrayList<EffectItem> items, boolean onServer);
    }

    private EffectRepository(Context context) {
        // The singleton keeps the application context, not the caller's.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized EffectRepository getInstance(Context context) {
        if (instance == null) {
            instance = new EffectRepository(context);
        }
        return instance;
    }

    /** The name of a family: kind 4 frame or 5 light, type 6, 7 or 8. */
    static String family(int kind, int type) {
        // Any kind outside 4–5 or type outside 6–8 throws ArrayIndexOutOfBoundsException.
        return FAMILIES[kind - 4][type - 6];
    }

    /** The number of items of a family in the catalogue. */
    static int count(int kind, int type) {
        // The first catalogue entry of the family wins; its value is the item count.
        for (EffectItem item : effectItems) {
            if (item.kind == kind && item.type == type) {
                return item.value;
            }
        }
        return COUNTS[kind - 4][type - 6];
    }

    /** The catalogue that ships with the app. */
    public void getEffectDefaultOffline(EffectLoadListener listener) {
        ArrayList<EffectItem> items = new ArrayList<>();
        // Builds six entries, frame families first and then light, and reports them with onServer
        // false.
        for (int kind = 4; kind <= 5; kind++) {
            for (int type = 6; type <= 8; type++) {
                items.add(new EffectItem(kind, type, COUNTS[kind - 4][type - 6]));
            }
        }
        listener.onEffectDefault(items, false);
    }

    public ArrayList<EffectItem> getRecentEffects() {
        ArrayList<EffectItem> items = new ArrayList<>();
        // The stored form is "kind,type,value;" per entry. An empty string gives one empty entry,
        // which is skipped because it lacks three fields. A non-numeric field throws
        // NumberFormatException.
        for (String entry : prefs.getString(KEY, "").split(";")) {
            String[] v = entry.split(",");
            if (v.length == 3) {
                items.add(new EffectItem(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2])));
            }
        }
        return items;
    }

    void saveRecentEffects(ArrayList<EffectItem> items) {
        StringBuilder sb = new StringBuilder();
        for (EffectItem item : items) {
            sb.append(item.kind).append(',').append(item.type).append(',').append(item.value).append(';');
        }
        // apply() writes to disk in the background, and later reads see the new string at once.
        prefs.edit().putString(KEY, sb.toString()).apply();
    }
}
