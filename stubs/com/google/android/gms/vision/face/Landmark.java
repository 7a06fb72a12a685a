// Stand-in for Google Play services Vision (com.google.android.gms:play-services-vision), which is not
// served on Maven Central: a named point of a face.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Landmark {
    public static final int LEFT_EYE = 1;
    public static final int RIGHT_EYE = 2;
    public static final int NOSE_BASE = 3;
    public static final int LEFT_CHEEK = 4;
    public static final int RIGHT_CHEEK = 5;
    public static final int LEFT_MOUTH = 6;
    public static final int RIGHT_MOUTH = 7;

    private final PointF position;
    private final int type;

    public Landmark(PointF position, int type) {
        this.position = position;
        this.type = type;
    }

    public PointF getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }
}
