/*
 * Declares what an image display must offer: setting a bitmap, alone or with a filter, rotation,
 * flips and a handler; reading those settings back; reporting plain and final width and height;
 * and refreshing, recycling or releasing it.
 */
package com.elvaren.android.engine.view;

import android.graphics.Bitmap;

import com.elvaren.android.engine.filter.Filter;
import com.elvaren.android.engine.filter.ImageRotation;
import com.elvaren.base.helper.WeakHandler;

public interface ImageDisplay {
    
    public void refresh();
    public void setImage(Bitmap bitmap);
    public void setImageWithShader(Bitmap mBitmap, Filter shader);
    public Bitmap getImage();
    public void recycle();
    public void setImageWithOptions(Bitmap bitmap, WeakHandler handler, Filter filter, ImageRotation rotation, boolean horizontal, boolean vertical);
    public void setShader(Filter shader);
    public Filter getShader();
    public void setRotation(ImageRotation rotation);
    public ImageRotation getIRotation();
    public void setRotationAndFlip(ImageRotation rotation, boolean horizontal, boolean vertical);
    public int getWidth();
    public int getHeight();
    public int getFinalWidth();
    public int getFinalHeight();
    public void release();
    public boolean isFlipHorizontal();
    public boolean isFlipVertical();
}
