package com.elvaren.base.fragment;

import android.graphics.Color;
import android.graphics.Point;

/**
 * Shared pixel sizes. Zero means unset, and configureDefaultSizes fills only fields that are still
 * zero.
 */
public class LayoutSizes {
    final public static int defaultColor = Color.parseColor("#9055c0bb");
    public static int circleButtonSize;

    //Bottom의 기본 사이즈를 지정한다.
    public static int bottomHeight;

    //Bottom의 정가운데 더 올라온 부분을 지정한다.
    public static int bottomTopHeight;

    public static Point realSize;
    public static String tag = "gpulumera";
    public static String prefsName = tag;

    public LayoutSizes() {

    }
}
