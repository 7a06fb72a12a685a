/*
 * Measures the default display once, derives a guide ratio by comparing a 50 dp reference in
 * pixels with the screen width, and uses that ratio to rescale dp values, dimension resources and
 * text sizes. getInstance builds the single instance. Its constructor calls getRealSize, which
 * caches the width and usable height and runs initGuideSize, so every conversion method relies on
 * the ratio set there. configureDefaultSizes writes bottom-bar and circle-button sizes into the
 * static LayoutSizes fields, each only while it is still zero. Static helpers write widths,
 * heights and margins into views' layout params.
 */
package com.elvaren.base.display;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DimenRes;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elvaren.base.fragment.LayoutSizes;
import com.elvaren.base.helper.Fonts;
import com.elvaren.base.helper.log.Logger;

import java.lang.reflect.Method;

/**
 * Singleton that measures the display, converts dp and pixel sizes by the guide ratio
 * and applies sizes and typefaces to views.
 */

public class DisplayHelper {
    /**
     * Guards creation of the single instance in getInstance.
     */
    protected final static Object instanceLock = new Object();
    protected static DisplayHelper instance;

    /**
     * Application context from getInstance, used for resources, display metrics and the window
     * service.
     */
    protected final Context context;
    /**
     * Full display width and usable height in pixels, filled once by getRealSize and null until
     * then.
     */
    protected Point realSize;
    /**
     * True when initGuideSize found the width-based ratio off the reference constant, so
     * conversions scale.
     */
    protected boolean customRatio;
    /**
     * Set only by getRealSize when the real height exceeds the usable height; zero otherwise.
     */
    protected int navBarHeight; // 기기 네비게이션 바 height
    /**
     * Gates the per-call conversion logging; it starts false, so those messages are skipped.
     */
    protected boolean logEnabled = false;
    /**
     * True only when the guide ratio is above 1; the typeface-and-size methods set text sizes only
     * then.
     */
    protected boolean scaled = false;

    /**
     * Starts at 0 so initGuideSize computes it; afterwards it is either exactly 1 or the factor
     * every conversion method multiplies by.
     */
    private float ratio = 0f; // 보정된 해상도를 판별하기 위한 마지막 변수값.

    /**
     * The constructor measures the display at once, so the ratio is ready before any conversion
     * can run.
     */
    protected DisplayHelper(Context context) {

        this.context = context;

        getRealSize();

        // scaled is fixed here and never recomputed; a ratio below 1 still shrinks the conversions
        // but leaves scaled false.
        if (getRatio() > 1) {
            scaled = true;
        }
    }

    /**
     * Lazily creates the singleton under instanceLock; only the first caller's context is used,
     * and the application context is kept so the instance does not hold on to an activity.
     */
    public static DisplayHelper getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new DisplayHelper(context.getApplicationContext());
            }
            return instance;
        }
    }


    /**
     * Parameters are dimension resource ids except drawableResId. Fields already set are left
     * alone, so later calls with other ids change nothing. bottomTopHeight is settled before
     * bottomHeight because bottomHeight adds it.
     */
    public void configureDefaultSizes(int bottomTopHeight, int bottomPadding, int drawableResId, int boxLayoutSize) {
        if (LayoutSizes.realSize == null)
            LayoutSizes.realSize = getRealSize();

        // 화면 세로/가로 비율
        float limit = realSize.y / (float) realSize.x;
        boolean isNeedResize = false;

        if (limit >= 1.8f) {
            isNeedResize = true;
            Logger.log("jayden is need resize bottomTop height");
        }

        if (LayoutSizes.bottomTopHeight == 0) {
            // The dimension is already scaled by the guide ratio; on screens below 1.8 it is only
            // rounded.
            float convertHeight = dimenIdToJpPx(bottomTopHeight);
            if (isNeedResize) {
                // limit is reused as the height of a 3:4 area as wide as the screen. The local
                // ratio below shadows the guide-ratio field, which stays untouched.
                limit = (float) (realSize.x * 1.33333333333333);
                float diff = (float) (realSize.y - limit);
                float ratio = diff / limit;

                // Grows the height by the tall screen's extra length: for 1080 x 2076, limit is
                // 1440, diff 636 and ratio ≈ 0.4417, so a 100 px height becomes (int)144.17 = 144.
                // A smaller result falls back to the rounded base height.
                int derivedpx = (int) ((1 + ratio) * convertHeight);

                if (derivedpx >= convertHeight)
                    LayoutSizes.bottomTopHeight = derivedpx;
                else
                    LayoutSizes.bottomTopHeight = Math.round(convertHeight);

                Logger.log("jayden : " + limit + " / " + diff + " / " + ratio);
            } else {
                LayoutSizes.bottomTopHeight = Math.round(convertHeight);
            }
        }

        if (LayoutSizes.bottomHeight == 0) {
            // Truncated 4:3 height of the width: 1080 * 1.33333333333333 is just under 1440, so sk
            // is 1439.
            int sk = (int) (realSize.x * 1.33333333333333);

            Drawable btcObtained = ResourcesCompat.getDrawable(context.getResources(), drawableResId, null);
            // The bar must hold this drawable height plus the padding above and below it.
            int btcHeight = btcObtained.getIntrinsicHeight();
            float paddingPx = dimenIdToJpPx(bottomPadding); // btn과 box 위아래 사이 간격.

            //bottom bar
            LayoutSizes.bottomHeight = Math.round(btcHeight + paddingPx * 2) + LayoutSizes.bottomTopHeight;
            // The bar must at least fill what remains below the 4:3 area. With 1080 x 2076 that is
            // 2076 - 1439 = 637, so a 200 px drawable with 30 px padding and a 144 px top, 404 px
            // in all, is raised to 637.
            int minBottomHeight = realSize.y - sk;

            if (LayoutSizes.bottomHeight < minBottomHeight)
                LayoutSizes.bottomHeight = minBottomHeight;
        }

        if (LayoutSizes.circleButtonSize == 0) {
            // Stored rounded to whole pixels.
            LayoutSizes.circleButtonSize = Math.round(dimenIdToJpPx(boxLayoutSize));
        }
        Logger.log("initDefaultSize BOTTOM_TOP_HEIGHT : " + LayoutSizes.bottomTopHeight + " BOTTOM_HEIGHT : " + LayoutSizes.bottomHeight + " CIRCLE_BTN_SIZE : " + LayoutSizes.circleButtonSize);
    }


    /**
     * Measures once and caches: later calls return the same Point object, so a caller changing it
     * changes the cached size. The SDK branches below pick the call each API level supports.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Point getRealSize() {
        if (realSize == null) {
            Display display = getDisplay();
            int usableHeight = 0;

            try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getMetrics(displayMetrics);
                // Reported height of the app area, which can be smaller than the real height of
                // the display.
                usableHeight = displayMetrics.heightPixels;
            } catch (Exception ignore) {
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // 17 and up
                realSize = new Point();
                // Reports the whole physical display, including any navigation bar.
                display.getRealSize(realSize);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // 14 -> 16
                int realWidth;
                int realHeight;

                try {
                    // API 14 to 16 have no public getRealSize, so the raw-size methods are looked
                    // up by reflection; if that fails, the app-area width and height are used
                    // instead.
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    Method mGetRawW = Display.class.getMethod("getRawWidth");
                    realWidth = (Integer) mGetRawW.invoke(display);
                    realHeight = (Integer) mGetRawH.invoke(display);
                } catch (Exception e) {
                    realWidth = display.getWidth();
                    realHeight = display.getHeight();
                    Logger.log("Couldn't use reflection to get the real display metrics.");
                }

                realSize = new Point(realWidth, realHeight);
            } else {
                // below 14
                int realWidth = display.getWidth();
                int realHeight = display.getHeight();
                realSize = new Point(realWidth, realHeight);
            }

            // Keeps the full width but only the usable height, storing the difference: a real
            // height of 2220 with a usable height of 2076 gives navBarHeight 144 and realSize.y
            // 2076.
            if (realSize.y > usableHeight) {
                navBarHeight = realSize.y - usableHeight;
                realSize.y = usableHeight;
            }

            // Runs only on the first measurement and after realSize is set, since the ratio
            // divides by realSize.x.
            initGuideSize();

            Logger.log(Build.VERSION.SDK_INT + " realWidth : " + realSize.x + " realHeight : " + realSize.y + " usableheight : " + usableHeight);
        }

        return realSize;
    }

    /**
     * Turns the 50 dp reference into a scale factor. The raw ratio is the reference in pixels over
     * the width; if it matches 0.13888888 within 1e-6, scaling is off with ratio 1, otherwise
     * ratio becomes the constant divided by the raw ratio.
     */
    protected void initGuideSize() {
        float targetScreen = 0f;

        // targetScreen starts at 0, so this branch always runs.
        if (targetScreen == 0)
            targetScreen = dpToPx(50f);

        // ratio is still 0 on the first call, so the raw ratio is computed from the width here.
        if (ratio == 0)
            ratio = targetScreen / realSize.x;

        // Example: density 2 and width 1080 give 100 / 1080 ≈ 0.0926, off the constant, so ratio
        // becomes 0.13888888 / 0.0926 ≈ 1.5. Density 3 on the same width gives 150 / 1080, within
        // 1e-6, so ratio is 1.
        if (Math.abs(ratio - 0.13888888f) > 1e-06f) {
            customRatio = true;
            ratio = 0.13888888f / ratio;
        } else {
            customRatio = false;
            ratio = 1;
        }

        Logger.log("DisplayHelper initJPGuideSize" + targetScreen + " / " + realSize.x + " targetRatio : " + ratio + " diff ratio :  + " + (Math.abs(ratio - 0.13888888f)));
    }

    /**
     * Converts a JP pixel value to real pixels by the guide ratio.
     *
     * @param fromPixel in pixel size to converted JP Pixel
     * @return real pixels of JP Pixel
     */
    public float jpPxToPx(float fromPixel) {
        // Skipped when ratio is exactly 1, which is how initGuideSize marks no scaling; 100 px
        // with ratio 1.5 gives 150.
        if (ratio != 1) {
            if (logEnabled) {
                Logger.log("DisplayHelper convertJPPXtoPX(float fromPixel) : " + (ratio * fromPixel) + " = " + fromPixel + " * " + ratio + " from " + fromPixel + "px");
            }
            fromPixel *= ratio;
        }

        return fromPixel;
    }


    /**
     * Convert dp to Pixels then convert to JP Pixels
     *
     * @param dp density pixels
     * @return as float of JP pixels
     */
    public float dpToJpPx(float dp) {
        // Unrounded: 10 dp at density 2 with ratio 1.5 gives 30.0.
        float a = dpToPx(dp);
        if (ratio != 1) {
            return a * ratio;
        }
        return a;
    }


    /**
     * Convert dp to Pixels then convert to JP Pixels with round by int
     *
     * @param fromDp density pixels
     * @return as int of JP pixels
     */
    public int jpDpToPx(int fromDp) {
        int b;
        // The int overload dpToPx(int) already rounds, so this scales a whole pixel count and
        // rounds again. For 1 dp at density 1.5 it rounds to 2 px, then 2 * 1.5 gives 3, while
        // dpToJpPxRounded gives round(2.25) = 2.
        float a = Math.round(dpToPx(fromDp));
        if (ratio != 1) {
            b = Math.round(ratio * a);
            if (logEnabled) {
                Logger.log("DisplayHelper convertJPDPtoPX(int fromDp) : " + b + " = " + a + " * " + ratio + " from " + fromDp + "dp");
            }
        } else {
            b = Math.round(a);
        }
        return b;
    }

    /**
     * Convert dp to Pixels then convert to JP Pixels with round by float
     *
     * @param fromDp density pixels
     * @return as int of JP pixels
     */
    public int dpToJpPxRounded(float fromDp) {
        int b;
        // Keeps the unrounded pixel value and rounds only the scaled result.
        float a = dpToPx(fromDp);
        if (ratio != 1) {
            b = Math.round(ratio * a);
            if (logEnabled) {
                Logger.log("DisplayHelper convertJPDPtoPX(float fromDp) : " + b + " = " + a + " * " + ratio + " : " + fromDp + "dp");
            }
        } else {
            b = Math.round(a);
        }

        return b;
    }


    /**
     * Convert dp to Pixels then convert to JP Pixels from Dimen in values folder
     * R.dimen. ....
     *
     * @param dimenId Layout offset dimension
     * @return as float of JP pixels
     */
    public float dimenIdToJpPx(int dimenId) {
        // getDimensionPixelOffset truncates the resource to whole pixels before scaling. The
        // scaled value is rounded, so the float returned always holds a whole number.
        float a = context.getResources().getDimensionPixelOffset(dimenId);
        if (ratio != 1) {
            if (logEnabled) {
                Logger.log("DisplayHelper convertJPDPtoPXFromDimenId(int dimenId) :  " + Math.round(ratio * a) + " = " + a + " * " + ratio + " from dimenId : " + dimenId);
            }
            a = Math.round(ratio * a);
        }

        return a;
    }


    /**
     * Removes the compound drawable padding, applies the default typeface and,
     * unless textSize is -1, sets the text size in pixels.
     *
     * @param view
     * @param textSize
     */
    protected void applyFont(TextView view, float textSize) {
        // Null views are ignored, and a textSize of -1 keeps the current text size.
        if (view != null) {
            view.setCompoundDrawablePadding(0);
            view.setTypeface(Fonts.typeface);
            if (textSize != -1)
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    public void setTextSizeFromDimen(TextView view, @DimenRes int dimen) {
        // Does nothing unless scaled, which leaves the size the layout set. Sizes are given in
        // pixels because the dimension is already converted.
        if (view != null && scaled) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenIdToJpPx(dimen));
        }
    }

    /**
     * Sets the typeface on every non-null view. Only when scaled does it also set the text size,
     * computed once from the dimension and shared by all views.
     */
    public void setTypefaceAndSize(Typeface typeface, @DimenRes int dimen, TextView... views) {
        if (!scaled) {
            for (final TextView v : views) {
                if (v != null) {
                    v.setTypeface(typeface);
                }
            }
        } else {
            float a = dimenIdToJpPx(dimen);
            for (final TextView v : views) {
                if (v != null) {
                    v.setTypeface(typeface);
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, a);
                }
            }
        }
    }

    /**
     * Same rule as setTypefaceAndSize, but passes the style on to setTypeface.
     */
    public void setTypefaceStyleAndSize(Typeface typeface, int style, @DimenRes int dimen, TextView... views) {
        if (!scaled) {
            for (final TextView v : views) {
                if (v != null) {
                    v.setTypeface(typeface, style);
                }
            }
        } else {
            float a = dimenIdToJpPx(dimen);
            for (final TextView v : views) {
                if (v != null) {
                    v.setTypeface(typeface, style);
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, a);
                }
            }
        }
    }


    /**
     * Convert dp to pixel
     *
     * @param dp
     * @return pixels
     */
    public float dpToPx(float dp) {
        // Uses the resources' display metrics, so the result follows screen density: 50 dp at
        // density 2 is 100 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }


    /**
     * Convert Pixels
     *
     * @param valueInPx
     * @return pixels
     */
    public float toPixels(float valueInPx) {
        // applyDimension with COMPLEX_UNIT_PX returns the value unchanged, so this gives back its
        // argument.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, valueInPx, context.getResources().getDisplayMetrics());
    }

    protected final Display getDisplay() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }

    public boolean isCustomRatio() {
        return customRatio;
    }

    public float getRatio() {
        return ratio;
    }

    /**
     * Rounds to the nearest pixel; Java picks this overload for int arguments, so jpDpToPx
     * receives an already rounded value.
     */
    public int dpToPx(int dp) { return Math.round(dpToPx((float) dp)); }
    public int dpToPixel(int dp) { return dpToPx(dp); }
    public float getDimension(@DimenRes int resId) { return getDimensionPx(resId); }
    public float getFontSize(@DimenRes int resId) { return getDimensionPx(resId); }
    public boolean needsResize() { return scaled; }
    public float adjustRatio(float value) { return jpPxToPx(value); }
    /**
     * Delegates to setTypefaceAndSize, as applyTextStyle below does.
     */
    public void applyFont(Typeface typeface, @DimenRes int dimen, TextView... views) { setTypefaceAndSize(typeface, dimen, views); }
    public void applyTextStyle(Typeface typeface, @DimenRes int dimen, TextView... views) { setTypefaceAndSize(typeface, dimen, views); }

    /**
     * When scaled, returns the truncated and scaled offset; otherwise it returns the raw,
     * unrounded resource dimension.
     */
    public float getDimensionPx(@DimenRes int resId){
        return scaled?dimenIdToJpPx(resId):context.getResources().getDimension(resId);
    }

    /**
     * Writes the width into the view's existing layout params and sets them back so the view picks
     * up the change; null views are skipped.
     */
    public static void setWidth(int width, View view) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            view.setLayoutParams(params);
        }
    }

    public static void setWidths(int width, View... views) {
        for (final View v : views) {
            setWidth(width, v);
        }
    }
    public static void setHeight(int height, View view) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    public static void setHeights(int height, View... views) {
        for (final View v : views) {
            setHeight(height, v);
        }
    }
    public static void setSize(int width, int height, View view) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    /**
     * Only views whose layout params carry margins are changed; others are left as they are.
     */
    public static void setMargins(int left,int top,int right,int bottom,View view){
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(left,top,right,bottom);
            view.setLayoutParams(params);
        }
    }

    public static void setSizes(int width, int height, View... views) {
        for (final View v : views) {
            setSize(width, height, v);
        }
    }

    /**
     * Same rule as setTypefaceAndSize for buttons: typeface always, pixel text size only when
     * scaled.
     */
    public void setButtonTypefaceAndSize(Typeface typeface, @DimenRes int dimen, Button... buttons) {
        if (!scaled) {
            for (final Button v : buttons) {
                if (v != null) {
                    v.setTypeface(typeface);
                }
            }
        } else {
            float a = dimenIdToJpPx(dimen);
            for (final Button v : buttons) {
                if (v != null) {
                    v.setTypeface(typeface);
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, a);
                }
            }
        }
    }

}
