/*
 * Builds filter presets on a caller-supplied FilterChain from a mode number and a preset name. It
 * loads lookup and blend textures from raw resources and returns a FilterPipeline built over that
 * chain, or null when the name or mode is not recognised. Raw bitmaps pass through loadRawBitmap,
 * which drops byte ranges listed in a native table before decoding the rest. Before any preset is
 * built, initFilters decrypts shader sources with a native AES key, and registerShader stores
 * them, with placeholder tokens renamed, in static fields of FilterChain and other shader classes.
 * A shared instance keeps the current lookup and blend bitmaps and recycles them at the start of
 * the next applyLookup or applyFilter call.
 */
package com.elvaren.android.engine.filter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.R;
import com.elvaren.android.engine.filter.FilterChain.FilterType;
import com.elvaren.base.helper.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * State here is shared across preset builds: the last chain, the effect objects some presets
 * create, the bitmaps this class owns and the byte-skip table read once from the native library.
 */
public class FilterManager {
    /**
     * Created lazily by getInstance. initFiltersAsync also reaches the manager through
     * getInstance, so a separately constructed instance would not be the one its background thread
     * initialises.
     */
    private static FilterManager instance = null;
    /**
     * The chain most recently passed to applyLookup or applyFilter. It is kept even when
     * applyFilter returns null, and getFilterChain hands it back.
     */
    private FilterChain filterChain;
    /**
     * Set only by the mode 1 "Sobel-W" preset. Later presets leave it in place, so
     * getSobelWhiteFilter can return an object from an earlier build.
     */
    private SobelFilter sobelWhiteFilter;
    /**
     * Set only by the mode 1 "CarToon" preset, with three float arguments. Later presets do not
     * clear it.
     */
    private FloatParamFilter carToonFilter;
    /**
     * Set only by the mode 1 "Picaso" preset. "4-Picaso" builds its own FloatParamFilter without
     * storing it here.
     */
    private FloatParamFilter picassoFilter;
    /**
     * Taken from the first Context seen by either apply method and reused afterwards, so a later
     * context does not change where resources are looked up.
     */
    private Resources resources;

    /**
     * Lookup texture of the current preset, owned by this manager. The next apply call recycles
     * it, so nothing may keep using it after another preset is built. In applyLookup the caller's
     * bitmap is stored here and falls under the same rule.
     */
    private Bitmap lookupBitmap;
    /**
     * Second texture used by the blend presets of mode 1 and by "4-Picaso". It is recycled under
     * the same rule as lookupBitmap.
     */
    private Bitmap blendBitmap;

    /**
     * Even-indexed entries of the native skip table: counts of 1024-byte read calls after which
     * bytes are dropped. The list is filled once and shared by loadRawBitmap and decodeStream,
     * which both work on copies.
     */
    private ArrayList<Integer> skipOffsets = new ArrayList<Integer>();
    /**
     * Odd-indexed entries of the same table: how many bytes to skip at the matching offset. An
     * odd-length table leaves this list one shorter than skipOffsets, and the last offset then has
     * no partner and is never acted on.
     */
    private ArrayList<Integer> skipLengths = new ArrayList<Integer>();
    /**
     * Set by initFilters before loading begins. initFiltersAsync reads it without the lock, only
     * to avoid starting a thread; initFilters checks it again under the lock.
     */
    private boolean initialized;

    /**
     * Creates the instance on first use and returns that same instance afterwards.
     */
    public static FilterManager getInstance() {
        if (instance == null) {
            instance = new FilterManager();
        }
        return instance;
    }

    /**
     * Builds a pipeline around a caller-provided lookup bitmap instead of a named preset. Shaders
     * are initialised first and the previous preset's bitmaps are recycled. The LOOKUP filter is
     * then appended to the chain, followed by EXPOSURE for the front camera. The returned pipeline
     * is never null.
     */
    public Filter applyLookup(Context context, FilterChain filterChain, boolean isFrontCam, Bitmap lut) {
        // initFilters is synchronized and does its work once. After the first call it returns at
        // once, but it blocks while a background initFiltersAsync load is still running.
        initFilters(context);
        // Recycling happens before lut is stored. If the caller passes the same Bitmap that is
        // already lookupBitmap, it is recycled here before being added to the chain.
        if (lookupBitmap != null) {
            lookupBitmap.recycle();
            lookupBitmap = null;
        }
        if (blendBitmap != null) {
            blendBitmap.recycle();
            blendBitmap = null;
        }

        // Only the first context's Resources are kept. lut does not come from resources, so this
        // matters only for later applyFilter calls.
        if (resources == null) {
            resources = context.getResources();
        }

        this.filterChain = filterChain;
        // The pipeline is created over the chain before any filters are appended. LOOKUP and
        // EXPOSURE go onto the chain object itself.
        Filter filterPipeline = new FilterPipeline(filterChain);
        lookupBitmap = lut;
        // The passed bitmap now belongs to this manager and is recycled on the next applyLookup or
        // applyFilter call.
        filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
        // For the front camera, EXPOSURE goes after LOOKUP, so it is the last filter added to the
        // chain.
        if (isFrontCam) {
            filterChain.addFilter(FilterType.EXPOSURE);
        }

        return filterPipeline;
    }

    /**
     * Chooses a preset from one of four tables by mode (0 to 3) and a case-insensitive name, adds
     * its filters to the chain and returns a pipeline over it. "Original" adds nothing but still
     * yields a pipeline. An unknown name, an unknown mode or, in mode 0 only, an exception while
     * building returns null. In every case the chain is stored in filterChain and front-camera
     * EXPOSURE is appended. A null modeInfo ends as null in mode 0 through the catch, but throws
     * from modes 1 to 3.
     */
    public Filter applyFilter(Context context, int mode, String modeInfo, FilterChain filterChain, boolean isFrontCam) {
        // modeInfo is logged before any check. A null name prints as "null" here and fails only at
        // the first equalsIgnoreCase of modes 0 to 3.
        Logger.e(" FILTER_MODE : " + modeInfo);

        // Shaders must be registered in FilterChain's static fields before filters are added
        // below. initFilters runs its body at most once, so later calls return at once.
        initFilters(context);
        // The previous preset's bitmaps are released before the branches below assign new ones. A
        // branch that loads no bitmap leaves both fields null.
        if (lookupBitmap != null) {
            lookupBitmap.recycle();
            lookupBitmap = null;
        }
        if (blendBitmap != null) {
            blendBitmap.recycle();
            blendBitmap = null;
        }

        if (resources == null) {
            resources = context.getResources();
        }

        this.filterChain = filterChain;
        // Declared as FilterPipeline rather than Filter because several mode 1 presets add filters
        // directly to the pipeline, next to those on the chain.
        FilterPipeline filterPipeline = new FilterPipeline(filterChain);
        // Mode 0 is the only table inside a try. An exception from a branch makes the result null.
        // Filters the branch already added stay on the chain, such as a vignette added before a
        // failing lookup.
        if (mode == 0) {

            try {

                // Empty branch: no filters are added, and a pipeline over the unchanged chain is
                // returned.
                if (modeInfo.equalsIgnoreCase("Original")) {

                } else if (modeInfo.equalsIgnoreCase("Champagne")) {
                    // loadRawBitmap returns null rather than throwing when decoding fails, and
                    // that null is passed to addFilter as it is. A missing resource id, however,
                    // throws from openRawResource and lands in the catch below.
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_champagne);
                    // Vignettes in this table go onto the chain before the lookup. Each takes a
                    // PointF, a three-float colour and two floats. All presets use the centre
                    // (0.5, 0.5) and differ in colour and in the last two values, for example 0.3
                    // and 0.85 here against 0.4 and 0.95 for SugarGold.
                    filterChain.addFilter(FilterType.VIGNETTE, new PointF(0.5f, 0.5f), new float[]{0.15f, 0.15f, 0.15f}, 0.3f, 0.85f); // lookup_champagne
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("Midnight")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_midnight);
                    filterChain.addFilter(FilterType.VIGNETTE, new PointF(0.5f, 0.5f), new float[]{0f, 0f, 0f}, 0.3f, 0.85f); // lookup_midnight
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("IceBlue")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_iceblue); // lookup_iceblue
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("SugarGold")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_surgargold); // lookup_surgargold
                    filterChain.addFilter(FilterType.VIGNETTE, new PointF(0.5f, 0.5f), new float[]{0.1f, 0.1f, 0.1f}, 0.4f, 0.95f);
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("Monogram")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_monogram); // lookup_monogram
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("Kakao")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_kakao); // lookup_kakao
                    filterChain.addFilter(FilterType.VIGNETTE, new PointF(0.5f, 0.5f), new float[]{0.1f, 0.1f, 0.1f}, 0.3f, 0.89f);
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("Dramatic")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_dramatic); // lookup_dramatic
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("Moonrise")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_moonrise);
                    filterChain.addFilter(FilterType.VIGNETTE, new PointF(0.5f, 0.5f), new float[]{0f, 0f, 0f}, 0.4f, 0.7892f); // lookup_moonrise
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("DarkKnight")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_darknight);
                    filterChain.addFilter(FilterType.VIGNETTE, new PointF(0.5f, 0.5f), new float[]{0f, 0f, 0f}, 0.2f, 0.8535f); // lookup_darknight
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("BlueMoon")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_bluemoon); // lookup_bluemoon
                    filterChain.addFilter(FilterType.VIGNETTE, new PointF(0.5f, 0.5f), new float[]{0f, 0f, 0f}, 0.2f, 0.9142f);
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("Caramel")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_caramel);// lookup_caramel
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("Spotlight")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_spotlight); // lookup_spotlight
                    filterChain.addFilter(FilterType.VIGNETTE, new PointF(0.5f, 0.5f), new float[]{0f, 0f, 0f}, 0.2892857f, 0.8507143f);
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("Vampire")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_vampire); // lookup_vampire
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("Smokey")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_smorkey); // lookup_smorkey
                    filterChain.addFilter(FilterType.VIGNETTE, new PointF(0.5f, 0.5f), new float[]{0f, 0f, 0f}, 0.2f, 0.9035714f);
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("BloomingPurple")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_blooming); // lookup_blooming
                    filterChain.addFilter(FilterType.VIGNETTE, new PointF(0.5f, 0.5f), new float[]{0f, 0f, 0f}, 0.1f, 1f);
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("Lovemode")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_lovemode); // lookup_lovemode
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("HappyTogether")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_happy); // lookup_happy
                    filterChain.addFilter(FilterType.VIGNETTE, new PointF(0.5f, 0.5f), new float[]{0f, 0f, 0f}, 0.4f, 0.9f);
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("Lonely")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_medical); // lookup_medical
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("Paparazzi")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_paparazzi); // lookup_paparazzi
                    filterChain.addFilter(FilterType.VIGNETTE, new PointF(0.5f, 0.5f), new float[]{0f, 0f, 0f}, 0.35f, 0.8f);
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("CharlieChaplin")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_cartoon_chari); // lookup_cartoon_chari
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("RetroToon")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_cartoon_vintage); // lookup_cartoon_vintage
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("Fantastic")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_cartoon_sweetcandy); // lookup_cartoon_sweetcandy
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("AboutTime")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_dokdo); // lookup_dokdo
                    filterChain.addFilter(FilterType.VIGNETTE, new PointF(0.5f, 0.5f), new float[]{0f, 0f, 0f}, 0.2f, 0.9124f);
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("SecretGarden")) {
                    // add vignetting filter
                    lookupBitmap = loadRawBitmap(resources, R.raw.lookup_green_red);// lookup_green_red
                    // Same vignette-then-lookup order as the other mode 0 presets, with a 0.1 grey
                    // colour and 0.45 and 0.923 as the two trailing values.
                    filterChain.addFilter(FilterType.VIGNETTE, new PointF(0.5f, 0.5f), new float[]{0.1f, 0.1f, 0.1f}, 0.45f, 0.923f);
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("BlushCrush")) {
                    // Lookup-only preset, like IceBlue: no vignette is added before the LOOKUP
                    // filter.
                    lookupBitmap = loadRawBitmap(resources, R.raw.i10);// i10
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else if (modeInfo.equalsIgnoreCase("IneedU")) {
                    lookupBitmap = loadRawBitmap(resources, R.raw.n21);
                    filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                } else {
                    filterPipeline = null;
                }
            } catch (Exception e) {
                // Any exception in the mode 0 branches becomes a null result, including a
                // NullPointerException from a null modeInfo.
                filterPipeline = null;
            }
        } else if (mode == 1) {
            // Mode 1 is not inside a try, so exceptions from openRawResource or from addFilter
            // reach the caller. Besides lookup presets, it has blend presets that load a second
            // bitmap into blendBitmap and effect presets that need no bitmap.
            if (modeInfo.equalsIgnoreCase("Original")) {

            } else if (modeInfo.equalsIgnoreCase("SweetCandy")) {
                // Blend presets add LOOKUP first and the blend second. Both bitmaps sit in fields
                // and are recycled on the next call.
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_vintage_red);
                blendBitmap = loadRawBitmap(resources, R.raw.a_30_texture04);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                filterChain.addFilter(FilterType.NORMALBLEND, blendBitmap);

            } else if (modeInfo.equalsIgnoreCase("EveryDay")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_bri_2);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
            } else if (modeInfo.equalsIgnoreCase("Cherryade")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_pinkylove);
                blendBitmap = loadRawBitmap(resources, R.raw.t_2_lighten);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                filterChain.addFilter(FilterType.LIGHTENBLEND, blendBitmap);

            } else if (modeInfo.equalsIgnoreCase("1986")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_sutro);
                blendBitmap = loadRawBitmap(resources, R.raw.vinnet_sutro_overlay);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                filterChain.addFilter(FilterType.OVERAYBLEND, blendBitmap);

            } else if (modeInfo.equalsIgnoreCase("MarshMallow")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_mushmellow);
                blendBitmap = loadRawBitmap(resources, R.raw.t_5_vinet);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                filterChain.addFilter(FilterType.MULTIPLYBLEND, blendBitmap);

            } else if (modeInfo.equalsIgnoreCase("WithoutU")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_withoutu);
                filterChain.addFilter(FilterType.VIGNETTE, new PointF(0.5f, 0.5f), new float[]{0.1f, 0.1f, 0.1f}, 0.4f, 0.95f);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
            } else if (modeInfo.equalsIgnoreCase("C.C Cream")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_ice_1);
                filterChain.addFilter(FilterType.VIGNETTE, new PointF(0.5f, 0.5f), new float[]{0.1f, 0.1f, 0.1f}, 0.4f, 0.95f);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
            } else if (modeInfo.equalsIgnoreCase("BarbiePink")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_xoxo);
                filterChain.addFilter(FilterType.VIGNETTE, new PointF(0.5f, 0.5f), new float[]{0.1f, 0.1f, 0.1f}, 0.4f, 0.95f);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
            } else if (modeInfo.equalsIgnoreCase("KissMe")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_kissme);
                filterChain.addFilter(FilterType.VIGNETTE, new PointF(0.5f, 0.5f), new float[]{0.1f, 0.1f, 0.1f}, 0.4f, 0.95f);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
            } else if (modeInfo.equalsIgnoreCase("LoveMe")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_loveme);
                filterChain.addFilter(FilterType.VIGNETTE, new PointF(0.5f, 0.5f), new float[]{0.1f, 0.1f, 0.1f}, 0.4f, 0.95f);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
            } else if (modeInfo.equalsIgnoreCase("MoonLight")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_moonlight);
                blendBitmap = loadRawBitmap(resources, R.raw.vinnet_f_1);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                filterChain.addFilter(FilterType.SOFTLIGHTBLEND, blendBitmap);
            } else if (modeInfo.equalsIgnoreCase("Lemonade")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_lemonade);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
            } else if (modeInfo.equalsIgnoreCase("Rainbow")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_vintage_blue);
                blendBitmap = loadRawBitmap(resources, R.raw.a_14_texture03);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                filterChain.addFilter(FilterType.SCREENBLEND, blendBitmap);

            } else if (modeInfo.equalsIgnoreCase("BabyPink")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_pinkbaby);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("PuppleKiss")) {
                // Same lookup table and SCREENBLEND type as Rainbow, with vinnet_f_1 as the blend
                // texture instead of a_14_texture03.
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_vintage_blue);
                blendBitmap = loadRawBitmap(resources, R.raw.vinnet_f_1);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                filterChain.addFilter(FilterType.SCREENBLEND, blendBitmap);

            } else if (modeInfo.equalsIgnoreCase("MilkSkin")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_milkskin);
                blendBitmap = loadRawBitmap(resources, R.raw.vinnet_e_2);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                filterChain.addFilter(FilterType.SOFTLIGHTBLEND, blendBitmap);

            } else if (modeInfo.equalsIgnoreCase("PeachPunch")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_vintage_b);
                blendBitmap = loadRawBitmap(resources, R.raw.a_16_texture2_1224);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                filterChain.addFilter(FilterType.SOFTLIGHTBLEND, blendBitmap);

            } else if (modeInfo.equalsIgnoreCase("Sunrise")) {
                // Loads the same two resources and uses the same filter types as MoonLight, so
                // both names build the same chain.
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_moonlight);
                // vinnet_f_1
                blendBitmap = loadRawBitmap(resources, R.raw.vinnet_f_1);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                filterChain.addFilter(FilterType.SOFTLIGHTBLEND, blendBitmap);

            } else if (modeInfo.equalsIgnoreCase("BlueOcean")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_vintage_blue_weak);
                blendBitmap = loadRawBitmap(resources, R.raw.vinnet_e_2);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                filterChain.addFilter(FilterType.SOFTLIGHTBLEND, blendBitmap);

            } else if (modeInfo.equalsIgnoreCase("RetroBlack")) {
                // dacho_clut
                // surubu_multiply_blend_480

                lookupBitmap = loadRawBitmap(resources, R.raw.dacho_clut);
                // Lookup then MULTIPLYBLEND, in the same order MarshMallow uses.
                blendBitmap = loadRawBitmap(resources, R.raw.surubu_multiply_blend_480);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
                filterChain.addFilter(FilterType.MULTIPLYBLEND, blendBitmap);

            } else if (modeInfo.equalsIgnoreCase("VividPop")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_cross);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
            } else if (modeInfo.equalsIgnoreCase("Cappuccino")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.kabi_clut_before);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
            } else if (modeInfo.equalsIgnoreCase("BabyFace")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_babyface);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
            } else if (modeInfo.equalsIgnoreCase("RomaticBlue")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.town_clut_before);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("OrangeKiss")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.jaejungim_4);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("CookieNCream")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_jaejungim_bw);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("VintageGray")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.inkel);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Monster")) {
                // From here down to Mosaic no lookup bitmap is loaded. Of these effect presets,
                // only 4-Picaso loads a blend bitmap.
                filterChain.addFilter(FilterType.STRETCHDISTORTION, 0);

            } else if (modeInfo.equalsIgnoreCase("Sketch")) {
                filterChain.addFilter(FilterType.SKETCH, 0);
            } else if (modeInfo.equalsIgnoreCase("W-Cross")) {

                filterChain.addFilter(FilterType.CROSSHATCH, 0);
            } else if (modeInfo.equalsIgnoreCase("B-Cross")) {
                // Same CROSSHATCH type as W-Cross, with two extra floats, 0.01 and 0.005.
                // registerShader renames the crosshatch shader's placeholders to crossHatchSpacing
                // and crossHatchLineWidth.
                filterChain.addFilter(FilterType.CROSSHATCH, 0, 0.01f, 0.005f);
            } else if (modeInfo.equalsIgnoreCase("Sobel-W")) {
                // This filter goes on the pipeline, not the chain. It is kept in sobelWhiteFilter,
                // which getSobelWhiteFilter returns.
                sobelWhiteFilter = new SobelFilter();
                filterPipeline.addFilter(sobelWhiteFilter);
            } else if (modeInfo.equalsIgnoreCase("Sobel-B")) {
                // GRAYSCALE goes on the chain, while a fresh SobelBlackFilter goes on the pipeline
                // through addFilters. This filter is not stored in a field.
                filterChain.addFilter(FilterType.GRAYSCALE);
                filterPipeline.addFilters(new SobelBlackFilter());
            } else if (modeInfo.equalsIgnoreCase("Painting")) {
                filterChain.addFilter(FilterType.CGACOLORSPACE, 0);

            } else if (modeInfo.equalsIgnoreCase("X-ray")) {
                filterChain.addFilter(FilterType.INVERT);
            } else if (modeInfo.equalsIgnoreCase("CarToon")) {
                // Saturation 2.0 goes on the chain. The three-float FloatParamFilter goes on the
                // pipeline and is kept for getCarToonFilter.
                filterChain.addFilter(FilterType.SATURATION, 2.f);
                carToonFilter = new FloatParamFilter(1.f, 0.18f, 7.f);
                filterPipeline.addFilters(carToonFilter);
            } else if (modeInfo.equalsIgnoreCase("Picaso")) {
                // Two pipeline filters are added in one addFilters call, StrengthFilter(0.5)
                // first. Only the second is stored, in picassoFilter.
                picassoFilter = new FloatParamFilter(0.2f, 1.f);
                filterPipeline.addFilters(new StrengthFilter(0.5f), picassoFilter);
            } else if (modeInfo.equalsIgnoreCase("4-Picaso")) {
                // Unlike Picaso, this preset puts a HARDBLEND texture on the chain and adds a
                // FloatParamFilter(5, 1) to the pipeline that no getter returns.
                blendBitmap = loadRawBitmap(resources, R.raw.art_h_light);
                filterChain.addFilter(FilterType.HARDBLEND, blendBitmap);
                filterPipeline.addFilter(new FloatParamFilter(5.f, 1.f));

            } else if (modeInfo.equalsIgnoreCase("Mosaic")) {
                // Three arguments follow the type. registerShader renames the pixellate shader's
                // placeholders to pixelFractionalWidthOfPixel and pixelAspectRatio.
                filterChain.addFilter(FilterType.PIXELLATE, 0, 0.02f, 1f);
            } else if (modeInfo.equalsIgnoreCase("Rose")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_rose);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);
            } else {
                // As in mode 0, an unknown name yields null after the chain was stored.
                filterPipeline = null;
            }
        } else if (mode == 2) {

            // Mode 2 holds only lookup presets: every named branch other than Original loads one
            // table and adds one LOOKUP filter.
            if (modeInfo.equalsIgnoreCase("Original")) {

            } else if (modeInfo.equalsIgnoreCase("LookAtMe")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_uni);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Elsa")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n1);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("RainyDay")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n6);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("FreshFace")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n8);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Maroon")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n16);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Storm")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n9);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Astro")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n11);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Antique")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n12);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Naked")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n13);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Airbrush")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n23);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Nostalgia")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.looup_n1);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Misty")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_j1);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Parisienne")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.gill);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("TheNile")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_j2);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("DandyLion")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.pureface);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Brooklyn")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n29);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Oak")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n30);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("DarkHorse")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n31);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Casper")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n32);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Mojito")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n33);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("MissYou")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n21_2);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("SnowWhite")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n22);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("DoeEyes")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n5);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Sangria")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n24);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Peony")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_st);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("CreamSoda")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n26);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Halo")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n27);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("TheNile.B")) {
                // These four presets skip loadRawBitmap. They decode a drawable resolved by name
                // through getIdentifier in another package, with no byte skipping. getIdentifier
                // returns 0 when that package has no such name.
                lookupBitmap = BitmapFactory.decodeResource(resources,
                        resources.getIdentifier("lookup_au_1", "drawable", "com.cysavan.android.gpulumera.au"));
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("TheNile.M")) {
                lookupBitmap = BitmapFactory.decodeResource(resources,
                        resources.getIdentifier("lookup_au_2", "drawable", "com.cysavan.android.gpulumera.au"));
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("TheNile.P")) {
                lookupBitmap = BitmapFactory.decodeResource(resources,
                        resources.getIdentifier("lookup_au_3", "drawable", "com.cysavan.android.gpulumera.au"));
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("TheNile.N")) {
                lookupBitmap = BitmapFactory.decodeResource(resources,
                        resources.getIdentifier("lookup_au_4", "drawable", "com.cysavan.android.gpulumera.au"));
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else {
                filterPipeline = null;
            }
        } else if (mode == 3) {
            // Mode 3 repeats the first twenty mode 2 presets, with "1" added to each name and the
            // same resources. The TheNile.B to TheNile.N variants and the mode 2 entries from
            // MissYou to Halo have no counterpart here.
            if (modeInfo.equalsIgnoreCase("Original")) {

            } else if (modeInfo.equalsIgnoreCase("LookAtMe1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_uni);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Elsa1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n1);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("RainyDay1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n6);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("FreshFace1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n8);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Maroon1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n16);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Storm1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n9);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Astro1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n11);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Antique1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n12);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Naked1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n13);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Airbrush1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n23);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Nostalgia1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.looup_n1);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Misty1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_j1);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Parisienne1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.gill);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("TheNile1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.lookup_j2);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("DandyLion1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.pureface);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Brooklyn1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n29);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Oak1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n30);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("DarkHorse1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n31);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Casper1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n32);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else if (modeInfo.equalsIgnoreCase("Mojito1")) {
                lookupBitmap = loadRawBitmap(resources, R.raw.n33);
                filterChain.addFilter(FilterType.LOOKUP, lookupBitmap);

            } else {
                filterPipeline = null;
            }
        } else {
            // Any other mode number returns null without reading modeInfo.
            filterPipeline = null;
        }

        // Appended after the preset's filters in every mode, even when the result is null.
        // applyLookup does the same.
        if (isFrontCam) {
            filterChain.addFilter(FilterType.EXPOSURE);
        }
        // A null result means the preset is unknown or failed. A pipeline is returned for
        // "Original" too.
        return filterPipeline;
    }

    /**
     * Returns the chain last passed to applyLookup or applyFilter, or null before either has run.
     */
    public FilterChain getFilterChain() {
        return filterChain;
    }

    /**
     * Returns the filter from the last Sobel-W build, or null if that preset has never been built.
     * Other presets do not clear it.
     */
    public SobelFilter getSobelWhiteFilter() {
        return sobelWhiteFilter;
    }

    /**
     * Returns the FloatParamFilter from the last CarToon build, or null if that preset has not
     * been built.
     */
    public FloatParamFilter getCarToonFilter() {
        return carToonFilter;
    }

    /**
     * Returns the second filter from the last Picaso build. The one created by 4-Picaso is not
     * reachable here.
     */
    public FloatParamFilter getPicassoFilter() {
        return picassoFilter;
    }

    /**
     * Reads a raw resource in 1024-byte read calls, drops the byte ranges described by the native
     * skip table, and decodes what remains with BitmapFactory. Returns null for a null res, an
     * empty skip table, a read or decode failure, or data that does not decode. openRawResource is
     * outside the try, so an unknown id throws.
     */
    public Bitmap loadRawBitmap(Resources res, int id) {
        // A null res returns before the native table is touched.
        if (res == null) {
            return null;
        }
        Bitmap image = null;
        // The table is fetched only while skipOffsets is empty. A non-empty table is read once and
        // kept, while an empty one is fetched again on the next call.
        if (skipOffsets.size() == 0) {
            int[] skip = ImageNativeLibrary.loadCandyFilters();
            for (int i = 0; i < skip.length; i++) {
                // Entries alternate between offset and length: a table {0, 16, 3, 8} gives offsets
                // [0, 3] and lengths [16, 8].
                if (i % 2 == 0) {
                    skipOffsets.add(skip[i]);
                } else {
                    skipLengths.add(skip[i]);
                }
                Logger.e("loadFilter init " + skip[i]);
            }
        }
        // Without a table nothing is decoded, so this method and decodeStream return null until
        // the native library supplies one.
        if (skipOffsets.size() == 0 || skipLengths.size() == 0) {
            return null;
        }

        // Copies are made because consumed entries are removed below, while skipOffsets and
        // skipLengths must stay whole for later calls.
        ArrayList<Integer> lOffsets = new ArrayList<Integer>();
        lOffsets.addAll(skipOffsets);
        ArrayList<Integer> lLengths = new ArrayList<Integer>();
        lLengths.addAll(skipLengths);

        // Outside the try, so Resources.NotFoundException for a bad id propagates to the caller.
        InputStream inputStream = res.openRawResource(id);
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // The buffer size is the unit that offsets count in. Changing it shifts where each skip
        // falls.
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        int idx = 0;
        try {
            // Offsets count buffer reads; after each listed read the paired number of bytes is skipped
            if (0 == lOffsets.get(0).intValue()) {
                // An offset of 0 means skip before the first read. With {0, 16, 3, 8}, the first
                // 16 bytes of the resource are dropped here.
                inputStream.skip(lLengths.get(0).intValue());
                lOffsets.remove(0);
                lLengths.remove(0);
            }
            // read may return fewer than 1024 bytes, yet each call still counts as one step of
            // idx. Offsets therefore count calls, not exact bytes.
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
                idx++;
                // Only the head entry is compared, and idx grows by one per read, so offsets must
                // be ascending. With {0, 16, 3, 8}, 8 bytes are skipped after the third read. An
                // offset below the current count would never match and would hold back the entries
                // after it.
                if (lOffsets.size() > 0 && lLengths.size() > 0 && idx == lOffsets.get(0).intValue()) {
                    inputStream.skip(lLengths.get(0).intValue());
                    lOffsets.remove(0);
                    lLengths.remove(0);
                }
            }

            // toByteArray never returns null, so this check always passes. An empty array or
            // unreadable data makes decodeByteArray return null.
            byte[] buffers = byteBuffer.toByteArray();
            if (buffers != null) {
                // Decodes with default options, unlike decodeStream, which sets its own.
                image = BitmapFactory.decodeByteArray(buffers, 0, buffers.length);
            }
            byteBuffer.close();
            inputStream.close();
        } catch (Exception ex) {
            // Errors are logged and swallowed, so callers see only a null bitmap.
            Logger.e("loadFilter error : " + ex.getLocalizedMessage());
        }
        return image;
    }

    /**
     * Applies the same skip table to a stream the caller supplies and decodes the result as a
     * full-size, immutable bitmap with ARGB_8888 requested. The caller keeps the stream: only the
     * internal buffer is closed here. Returns null for a null stream, an empty table, a read
     * failure or undecodable data.
     */
    public Bitmap decodeStream(InputStream inputStream) {
        if (inputStream == null)
            return null;
        Bitmap image = null;

        // Same one-time table fill as loadRawBitmap, using the same lists, so whichever method
        // runs first loads the table.
        if (skipOffsets.size() == 0) {
            int[] skip = ImageNativeLibrary.loadCandyFilters();
            for (int i = 0; i < skip.length; i++) {
                if (i % 2 == 0) {
                    skipOffsets.add(skip[i]);
                } else {
                    skipLengths.add(skip[i]);
                }
                Logger.e("loadFilter init " + skip[i]);
            }
        }
        if (skipOffsets.size() == 0 || skipLengths.size() == 0) {
            return null;
        }

        // Copies are made for the same reason as in loadRawBitmap: entries are consumed as the
        // stream is read.
        ArrayList<Integer> lOffsets = new ArrayList<Integer>();
        lOffsets.addAll(skipOffsets);
        ArrayList<Integer> lLengths = new ArrayList<Integer>();
        lLengths.addAll(skipLengths);

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        int idx = 0;
        try {
            // Offsets count buffer reads; after each listed read the paired number of bytes is skipped
            if (0 == lOffsets.get(0).intValue()) {
                // A first offset of 0 skips bytes from the stream's current position, before
                // anything is read.
                inputStream.skip(lLengths.get(0).intValue());
                lOffsets.remove(0);
                lLengths.remove(0);
            }
            // Same loop and ordering rule as loadRawBitmap: each read call advances idx by one,
            // and the head offset triggers the next skip.
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
                idx++;
                if (lOffsets.size() > 0 && lLengths.size() > 0 && idx == lOffsets.get(0).intValue()) {
                    inputStream.skip(lLengths.get(0).intValue());
                    lOffsets.remove(0);
                    lLengths.remove(0);
                }
            }

            byte[] buffers = byteBuffer.toByteArray();
            if (buffers != null) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;   // Disable Android's auto-scaling of bitmaps for different resource densities when loading.
                // Requests an immutable bitmap, so callers cannot draw into the result.
                options.inMutable = false;
                // Asks the decoder for four bytes per pixel, 8 bits per channel. This is a
                // preference passed to BitmapFactory, not a guarantee.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // A sample size of 1 decodes at full resolution; 2 would halve each dimension.
                options.inSampleSize = 1;
                image = BitmapFactory.decodeByteArray(buffers, 0, buffers.length, options);
            }
            // The caller's stream is left open.
            byteBuffer.close();
        } catch (Exception ex) {
            Logger.d("Robin", "loadFilter error : " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
        // Null on any error, as in loadRawBitmap.
        return image;
    }

    /**
     * Starts a background thread that runs initFilters on the shared instance. The flag check here
     * is unsynchronized and only saves a thread when loading has already started. Two quick calls
     * may start two threads; the second waits on initFilters' lock and then returns.
     */
    public void initFiltersAsync(Context context) {
        if (!initialized) {
            Logger.e("ifilter thread 1");

            new Thread(new Runnable() {
                public void run() {
                    Logger.e("ifilter thread 1-1");
                    // Goes through getInstance() rather than this, so it is the shared instance's
                    // initialized flag that gets set.
                    FilterManager.getInstance().initFilters(context);
                    Logger.e("ifilter thread 2");
                }
            }).start();
        }
    }

    /**
     * Decrypts every raw resource whose name contains "vert" or "frag" and passes its text to
     * registerShader. The flag is set before any work. A failure is therefore never retried, and a
     * second call made while loading is still running waits for it to finish, then returns.
     */
    public synchronized void initFilters(Context context) {
        if (!initialized) {
            initialized = true;
            Logger.e("init filters start");
            try {
                // The key comes from the native library. A null key still reads each matching
                // resource but registers none.
                byte[] key = ImageNativeLibrary.loadFilterStringKey();
                // Reflection over the generated R.raw class lists each raw resource name compiled
                // into this module, so a shader file is picked up by its name alone.
                Field[] fields = R.raw.class.getFields();
                for (int i = 0; i < fields.length; i++) {
                    String name = fields[i].getName();
                    // A plain substring test. Any raw resource with vert or frag anywhere in its
                    // name is read and decrypted, but registerShader keeps only the names it
                    // lists.
                    if (name.contains("vert") || name.contains("frag")) {
                        // The id is resolved by name against the context's package instead of
                        // reading the field's value.
                        int resourceId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
                        InputStream inputStream = context.getResources().openRawResource(resourceId);
                        // The buffer is sized from available() and filled by a single read call.
                        byte[] buffer = new byte[inputStream.available()];
                        inputStream.read(buffer);
                        inputStream.close();
                        if (key != null) {
                            // decryptShader rethrows any cipher failure unchecked. The catch below
                            // then ends the loop: shaders registered earlier stay in place and the
                            // rest stay unset.
                            byte[] result = decryptShader(key, buffer);
                            // new String uses the platform default charset, which is UTF-8 on
                            // Android.
                            registerShader(name, new String(result));
                        }
                    }
                }
                Logger.info("init filters success");
            } catch (Exception e) {
                Logger.e("init filters fail " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Stores decrypted shader source in a static field chosen by resource name, matched
     * case-insensitively. Generic placeholder tokens are renamed to effect-specific names. Null or
     * empty source is ignored and leaves the previous value, and unlisted names are dropped
     * without notice.
     */
    private void registerShader(String name, String source) {
        if (source == null || source.isEmpty()) {
            return;
        }
        // Vertex names are tested first, so a name containing both _vert and _frag is only looked
        // up among the vertex shaders.
        if (name.contains("_vert")) {
            if (name.equalsIgnoreCase("de_vert")) {
                FilterChain.deVertexShader = source;
            } else if (name.equalsIgnoreCase("main_start_vert")) {
                FilterChain.mainStartVertexShader = source;
            } else if (name.equalsIgnoreCase("main_end_vert")) {
                FilterChain.mainEndVertexShader = source;
            } else if (name.equalsIgnoreCase("bb_ss_vert")) {
                BbSsShader.vertexSource = source;
            } else if (name.equalsIgnoreCase("bb_ss_v_vert")) {
                BbSsVShader.vertexSource = source;
            } else if (name.equalsIgnoreCase("bb_ss_h_vert")) {
                BbSsHShader.vertexSource = source;
            }
        } else if (name.contains("_frag")) {
            if (name.equalsIgnoreCase("de_frag")) {
                FilterChain.deFragmentShader = source;
            } else if (name.equalsIgnoreCase("main_start_frag")) {
                FilterChain.mainStartFragmentShader = source;
            } else if (name.equalsIgnoreCase("main_end_frag")) {
                FilterChain.mainEndFragmentShader = source;
            } else if (name.equalsIgnoreCase("exposure_de_frag")) {
                // String.replace swaps every literal occurrence, not a regex, so all fragTexture
                // tokens in the source become exposure. The de and main variants of each effect
                // get identical renames.
                FilterChain.exposureDeShader = source.replace("fragTexture", "exposure");
            } else if (name.equalsIgnoreCase("exposure_main_frag")) {
                FilterChain.exposureMainShader = source.replace("fragTexture", "exposure");
            } else if (name.equalsIgnoreCase("contrast_de_frag")) {
                FilterChain.contrastDeShader = source.replace("fragTexture", "contrast");
            } else if (name.equalsIgnoreCase("contrast_main_frag")) {
                FilterChain.contrastMainShader = source.replace("fragTexture", "contrast");
            } else if (name.equalsIgnoreCase("brighteness_de_frag")) {
                FilterChain.brightnessDeShader = source.replace("fragTexture", "brightness");
            } else if (name.equalsIgnoreCase("brighteness_main_frag")) {
                FilterChain.brightnessMainShader = source.replace("fragTexture", "brightness");
            } else if (name.equalsIgnoreCase("invert_main_frag")) {
                FilterChain.invertMainShader = source;
            } else if (name.equalsIgnoreCase("sg_main_frag")) {
                FilterChain.sgMainShader = source;
            } else if (name.equalsIgnoreCase("scc_main_frag")) {
                FilterChain.sccMainShader = source;
            } else if (name.equalsIgnoreCase("saturation_de_frag")) {
                FilterChain.saturationDeShader = source.replace("fragTexture", "saturation");
            } else if (name.equalsIgnoreCase("saturation_main_frag")) {
                FilterChain.saturationMainShader = source.replace("fragTexture", "saturation");
            } else if (name.equalsIgnoreCase("vignette_de_frag")) {
                // Six tokens are renamed: fragVal1 to vignetteCenter, fragValR, fragValG and
                // fragValB to the three colour names, and fragVal3 and fragVal4 to vignetteStart
                // and vignetteEnd. Any fragVal2 is left as it is.
                FilterChain.vignetteDeShader = source.replace("fragVal1", "vignetteCenter").replace("fragValR", "vignetteColorR")
                        .replace("fragValG", "vignetteColorG").replace("fragValB", "vignetteColorB").replace("fragVal3", "vignetteStart")
                        .replace("fragVal4", "vignetteEnd");
            } else if (name.equalsIgnoreCase("vignette_main_frag")) {
                FilterChain.vignetteMainShader = source.replace("fragVal1", "vignetteCenter").replace("fragValR", "vignetteColorR")
                        .replace("fragValG", "vignetteColorG").replace("fragValB", "vignetteColorB").replace("fragVal3", "vignetteStart")
                        .replace("fragVal4", "vignetteEnd");
            } else if (name.equalsIgnoreCase("preview_vignette_de_frag")) {
                // Same tokens as the vignette shaders but with a preview prefix, so the two
                // vignette variants end up with distinct names.
                FilterChain.previewVignetteDeShader = source.replace("fragVal1", "previewVignetteCenter").replace("fragValR", "previewVignetteColorR")
                        .replace("fragValG", "previewVignetteColorG").replace("fragValB", "previewVignetteColorB").replace("fragVal3", "previewVignetteStart")
                        .replace("fragVal4", "previewVignetteEnd");
            } else if (name.equalsIgnoreCase("preview_vignette_main_frag")) {
                FilterChain.previewVignetteMainShader = source.replace("fragVal1", "previewVignetteCenter").replace("fragValR", "previewVignetteColorR")
                        .replace("fragValG", "previewVignetteColorG").replace("fragValB", "previewVignetteColorB").replace("fragVal3", "previewVignetteStart")
                        .replace("fragVal4", "previewVignetteEnd");
            } else if (name.equalsIgnoreCase("ds_de_frag")) {
                // The ds resources fill the sd fields, with fragVal1 becoming sdCenter and
                // fragVal2 becoming sdIntensity.
                FilterChain.sdDeShader = source.replace("fragVal1", "sdCenter").replace("fragVal2", "sdIntensity");
            } else if (name.equalsIgnoreCase("ds_main_frag")) {
                FilterChain.sdMainShader = source.replace("fragVal1", "sdCenter").replace("fragVal2", "sdIntensity");
            } else if (name.equalsIgnoreCase("ip_de_frag")) {
                // Same two-token rename used by the pixellate, crosshatch and ks pairs below, each
                // pair with its own target names.
                FilterChain.ipDeShader = source.replace("fragVal1", "pixelFractionalWidthOfPixel").replace("fragVal2", "pixelAspectRatio");
            } else if (name.equalsIgnoreCase("ip_main_frag")) {
                FilterChain.ipMainShader = source.replace("fragVal1", "pixelFractionalWidthOfPixel").replace("fragVal2", "pixelAspectRatio");
            } else if (name.equalsIgnoreCase("cs_de_frag")) {
                FilterChain.csDeShader = source.replace("fragVal1", "crossHatchSpacing").replace("fragVal2", "crossHatchLineWidth");
            } else if (name.equalsIgnoreCase("cs_main_frag")) {
                FilterChain.csMainShader = source.replace("fragVal1", "crossHatchSpacing").replace("fragVal2", "crossHatchLineWidth");
            } else if (name.equalsIgnoreCase("ks_de_frag")) {
                FilterChain.ksDeShader = source.replace("fragVal1", "texelWidth").replace("fragVal2", "texelHeight");
            } else if (name.equalsIgnoreCase("ks_main_frag")) {
                FilterChain.ksMainShader = source.replace("fragVal1", "texelWidth").replace("fragVal2", "texelHeight");
            } else if (name.equalsIgnoreCase("hs_de_frag")) {
                FilterChain.hsDeShader = source.replace("fragVal1", "simageWidthFactor").replace("fragVal2", "simageHeightFactor")
                        .replace("fragVal3", "sharpness");
            } else if (name.equalsIgnoreCase("hs_main_frag")) {
                FilterChain.hsMainShader = source.replace("fragVal1", "simageWidthFactor").replace("fragVal2", "simageHeightFactor")
                        .replace("fragVal3", "sharpness");
            } else if (name.equalsIgnoreCase("ul_de_frag")) {
                // The lookup shaders rename both a texture token and a value token: fragTexture to
                // lookupTexture and fragVal1 to lookup_intensity.
                FilterChain.ulDeShader = source.replace("fragTexture", "lookupTexture").replace("fragVal1", "lookup_intensity");
            } else if (name.equalsIgnoreCase("ul_main_frag")) {
                FilterChain.ulMainShader = source.replace("fragTexture", "lookupTexture").replace("fragVal1", "lookup_intensity");
            } else if (name.equalsIgnoreCase("bn_de_frag")) {
                // The pairs from here to bh_main_frag only rename fragTexture, each pair to a
                // different name ending in blendTexture.
                FilterChain.bnDeShader = source.replace("fragTexture", "nblendTexture");
            } else if (name.equalsIgnoreCase("bn_main_frag")) {
                FilterChain.bnMainShader = source.replace("fragTexture", "nblendTexture");
            } else if (name.equalsIgnoreCase("bl_de_frag")) {
                FilterChain.blDeShader = source.replace("fragTexture", "lblendTexture");
            } else if (name.equalsIgnoreCase("bl_main_frag")) {
                FilterChain.blMainShader = source.replace("fragTexture", "lblendTexture");
            } else if (name.equalsIgnoreCase("bo_de_frag")) {
                FilterChain.boDeShader = source.replace("fragTexture", "oblendTexture");
            } else if (name.equalsIgnoreCase("bo_main_frag")) {
                FilterChain.boMainShader = source.replace("fragTexture", "oblendTexture");
            } else if (name.equalsIgnoreCase("bm_de_frag")) {
                FilterChain.bmDeShader = source.replace("fragTexture", "mblendTexture");
            } else if (name.equalsIgnoreCase("bm_main_frag")) {
                FilterChain.bmMainShader = source.replace("fragTexture", "mblendTexture");
            } else if (name.equalsIgnoreCase("bsl_de_frag")) {
                FilterChain.bslDeShader = source.replace("fragTexture", "slblendTexture");
            } else if (name.equalsIgnoreCase("bsl_main_frag")) {
                FilterChain.bslMainShader = source.replace("fragTexture", "slblendTexture");
            } else if (name.equalsIgnoreCase("bs_de_frag")) {
                FilterChain.bsDeShader = source.replace("fragTexture", "sblendTexture");
            } else if (name.equalsIgnoreCase("bs_main_frag")) {
                FilterChain.bsMainShader = source.replace("fragTexture", "sblendTexture");
            } else if (name.equalsIgnoreCase("bh_de_frag")) {
                FilterChain.bhDeShader = source.replace("fragTexture", "hblendTexture");
            } else if (name.equalsIgnoreCase("bh_main_frag")) {
                FilterChain.bhMainShader = source.replace("fragTexture", "hblendTexture");
            } else if (name.equalsIgnoreCase("ss_de_frag")) {
                // Stored unchanged, like the other shaders with no placeholders.
                FilterChain.ssDeShader = source;
            } else if (name.equalsIgnoreCase("ss_main_frag")) {
                FilterChain.ssMainShader = source;
            } else if (name.equalsIgnoreCase("ss7_frag")) {
                // Some shaders go to classes other than FilterChain. Ss7Shader, Ss8Shader, the
                // BbSs classes, ContextHolder and FlShader each hold their own static copy.
                Ss7Shader.source = source;
            } else if (name.equalsIgnoreCase("ss8_frag")) {
                Ss8Shader.source = source;
            } else if (name.equalsIgnoreCase("bb_ss_frag")) {
                BbSsShader.fragmentSource = source;
            } else if (name.equalsIgnoreCase("bb_ss_v_frag")) {
                BbSsVShader.fragmentSource = source;
            } else if (name.equalsIgnoreCase("bb_ss_h_frag")) {
                BbSsHShader.fragmentSource = source;
            } else if (name.equalsIgnoreCase("bti_ss2_frag")) {
                ContextHolder.ss2Shader = source;
            } else if (name.equalsIgnoreCase("fl_frag")) {
                // Every }; in the text becomes }, not only the first.
                FlShader.source = source.replace("};", "}");
            }
        }
    }

    /**
     * Uses the provider's default transformation for "AES", with no IV or parameters passed to
     * init. SecretKeySpec accepts any length, but init rejects keys that are not 16, 24 or 32
     * bytes.
     */
    private byte[] decryptShader(byte[] key, byte[] data) {
        try {
            SecretKeySpec secKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secKey);
            return cipher.doFinal(data);
        } catch (Throwable t) {
            // Checked failures such as BadPaddingException leave unwrapped. initFilters catches
            // them as Exception, but an Error would pass its catch.
            throw sneakyThrow(t);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so no throws clause is needed. The cast
     * is erased at runtime, and the original Throwable is thrown unchanged. The method never
     * returns; its RuntimeException return type only lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }

}
