/*
 * Draws a bitmap clipped to an oval or a rounded rectangle, with an optional stroked border whose
 * color can follow drawable state. The bitmap is painted through a clamped BitmapShader, so the
 * shape comes from the drawn geometry rather than from a canvas clip. Each bounds change stores
 * the new bounds and, per scale type, recomputes an outer rectangle for the border, an inner
 * rectangle for the image and the shader's local matrix; draw only reads those three. The static
 * helpers turn other drawables, including each layer of a LayerDrawable, into instances of this
 * class.
 */
package com.elvaren.base.ui;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import com.elvaren.base.helper.log.Logger;

public class ShapedBitmapDrawable extends Drawable {
    private final int bitmapWidth;
    private final int bitmapHeight;
    /**
     * Last bounds received in onBoundsChange; every recomputation of the shader matrix starts from
     * it.
     */
    private final RectF viewBounds = new RectF();
    /**
     * Rectangle the image is filled into: the shape area less the border width on each side.
     */
    private final RectF innerBounds = new RectF();
    /**
     * The bitmap's own extent in pixels, used as the source rectangle for every scale-to-fit
     * mapping.
     */
    private final RectF bitmapRect = new RectF();
    /**
     * Rectangle the border is stroked along; updateShaderMatrix insets it by half the border
     * width.
     */
    private final RectF scaledBounds = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private final Paint imagePaint;
    private final Paint borderPaint;
    private final BitmapShader bitmapShader;
    private float cornerRadius = 0f;
    private boolean oval = false;
    /**
     * Border width in pixels; at zero, draw skips the border paint. It is subtracted from every
     * side of innerBounds.
     */
    private float borderWidth = 0;
    private ColorStateList borderColor = ColorStateList.valueOf(Color.BLACK);
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

    public ShapedBitmapDrawable(Bitmap bitmap) {
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        bitmapRect.set(0, 0, bitmapWidth, bitmapHeight);

        bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // A new Matrix is the identity, so until the first bounds change the bitmap is drawn at
        // natural size from the origin.
        bitmapShader.setLocalMatrix(shaderMatrix);

        imagePaint = new Paint();
        imagePaint.setStyle(Paint.Style.FILL);
        imagePaint.setAntiAlias(true);
        imagePaint.setShader(bitmapShader);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor.getColorForState(getState(), Color.BLACK));
        borderPaint.setStrokeWidth(borderWidth);
    }

    /**
     * Returns null for a null bitmap instead of throwing, so an unchecked decode result can be
     * passed straight through.
     */
    public static Drawable fromBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            return new ShapedBitmapDrawable(bitmap);
        } else {
            return null;
        }
    }

    /**
     * Null, instances of this class and ColorDrawable come back unchanged. A LayerDrawable is
     * changed in place, with each layer wrapped recursively. Anything else is rasterized and
     * replaced, or returned unchanged with a log message if no bitmap could be made.
     */
    @SuppressWarnings("deprecation")
    public static Drawable wrap(Drawable drawable) {
        if (drawable != null && !(drawable instanceof ShapedBitmapDrawable) && !(drawable instanceof ColorDrawable)) {
            if (drawable instanceof LayerDrawable) {
                LayerDrawable ld = (LayerDrawable) drawable;
                // setDrawableByLayerId finds layers by id, and ids may be unset or repeated, so
                // each layer temporarily gets its index as id; the second loop then replaces
                // exactly layer i, and the third restores the original ids.
                int N = ld.getNumberOfLayers();
                int[] ids = new int[N];
                for (int i = 0; i < N; i++) {
                    ids[i] = ld.getId(i);
                    ld.setId(i, i);
                }
                for (int i = 0; i < N; i++) {
                    Drawable d = ld.getDrawable(i);
                    ld.setDrawableByLayerId(i, wrap(d));
                }
                for (int i = 0; i < N; i++) {
                    ld.setId(i, ids[i]);
                }

                return ld;
            } else {
                Bitmap bitmap = drawableToBitmap(drawable);
                if (bitmap != null) {
                    drawable = new ShapedBitmapDrawable(bitmap);
                } else {
                    Logger.d("Failed to create bitmap from drawable!");
                }
            }
        }

        return drawable;
    }

    /**
     * A BitmapDrawable gives up its own bitmap; any other drawable is drawn into a new ARGB_8888
     * bitmap at its intrinsic size. Returns null when either intrinsic dimension is zero or
     * negative, because no size is known to draw at.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();

            if (w <= 0 || h <= 0) {
                return null;
            } else {
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Overwrites the source drawable's bounds with the bitmap size so that it fills
                // the whole canvas.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                return bitmap;
            }
        }
    }

    /**
     * State only affects the border color, so the drawable is stateful exactly when that color
     * list is.
     */
    @Override
    public boolean isStateful() {
        return borderColor.isStateful();
    }

    /**
     * Falls back to 0, fully transparent, when the list has no color for the state. Returning true
     * when the paint color changed tells the framework to redraw.
     */
    @Override
    protected boolean onStateChange(int[] state) {
        int newColor = borderColor.getColorForState(state, 0);
        boolean changed;
        if (borderPaint.getColor() != newColor) {
            borderPaint.setColor(newColor);
            changed = true;
        } else {
            changed = super.onStateChange(state);
        }

        return changed;
    }

    /**
     * Recomputes scaledBounds, innerBounds and the shader matrix from viewBounds, borderWidth and
     * scaleType. It runs from onBoundsChange and setScaleType, and draw relies on its output.
     */
    private void updateShaderMatrix() {
        float scale;
        float dx;
        float dy;
        scaledBounds.set(viewBounds);
        innerBounds.set(borderWidth, borderWidth, scaledBounds.width() - borderWidth, scaledBounds.height() - borderWidth);
        switch (scaleType) {
            case CENTER:
                scaledBounds.set(viewBounds);
                innerBounds.set(borderWidth, borderWidth, scaledBounds.width() - borderWidth, scaledBounds.height() - borderWidth);
                shaderMatrix.set(null);
                // Centers the bitmap at natural size. The +.5f before the int cast rounds to the
                // nearest pixel. Example: inner 100x100, bitmap 60x40 gives a translation of (20,
                // 30). A bitmap larger than the area gets a negative offset and is cropped.
                shaderMatrix.setTranslate((int) ((innerBounds.width() - bitmapWidth) * .5f + .5f), (int) ((innerBounds.height() - bitmapHeight) * .5f + .5f));
                break;

            case CENTER_CROP:
                scaledBounds.set(viewBounds);
                innerBounds.set(borderWidth, borderWidth, scaledBounds.width() - borderWidth, scaledBounds.height() - borderWidth);
                shaderMatrix.set(null);
                // Compares aspect ratios by cross-multiplying instead of dividing. A relatively
                // wider bitmap is scaled to the inner height and centered horizontally; otherwise
                // it is scaled to the width and centered vertically. Example: inner 100x100,
                // bitmap 200x100: 200*100 > 100*100, so scale is 1 and dx is -50, cropping 50
                // pixels from each side.
                if (bitmapWidth * innerBounds.height() > innerBounds.width() * bitmapHeight) {
                    scale = innerBounds.height() / (float) bitmapHeight;
                    dx = (innerBounds.width() - (float) bitmapWidth * scale) * 0.5F;
                    dy = 0.0F;
                } else {
                    scale = innerBounds.width() / (float) bitmapWidth;
                    dy = (innerBounds.height() - bitmapHeight * scale) * 0.5F;
                    dx = 0.0F;
                }

                shaderMatrix.setScale(scale, scale);
                // Adds borderWidth because innerBounds begins at borderWidth, not at zero.
                shaderMatrix.postTranslate((int) (dx + 0.5f) + borderWidth, (int) (dy + 0.5f) + borderWidth);
                break;

            case CENTER_INSIDE:
                shaderMatrix.set(null);
                // Only shrinks: a bitmap that fits keeps scale 1, otherwise the smaller ratio
                // makes both sides fit. Example: view 100x100, bitmap 200x50: scale min(0.5, 2) =
                // 0.5 gives 100x25, dx 0 and dy (int)(37.5 + .5) = 38.
                if (bitmapWidth <= viewBounds.width() && bitmapHeight <= viewBounds.height()) {
                    scale = 1.0F;
                } else {
                    scale = Math.min(viewBounds.width() / bitmapWidth, viewBounds.height() / bitmapHeight);
                }

                dx = (int) ((viewBounds.width() - bitmapWidth * scale) * 0.5F + .5f);
                dy = (int) ((viewBounds.height() - bitmapHeight * scale) * 0.5F + .5f);
                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate(dx, dy);
                // Maps the bitmap rectangle through the fitted matrix to find where it lands. That
                // area, less the border, becomes innerBounds, and the matrix is then rebuilt to
                // fill innerBounds exactly.
                scaledBounds.set(bitmapRect);
                shaderMatrix.mapRect(scaledBounds);
                innerBounds.set(scaledBounds.left + borderWidth, scaledBounds.top + borderWidth, scaledBounds.right - borderWidth, scaledBounds.bottom - borderWidth);
                shaderMatrix.setRectToRect(bitmapRect, innerBounds, Matrix.ScaleToFit.FILL);
                break;

            case FIT_CENTER:
                scaledBounds.set(bitmapRect);
                // ScaleToFit.CENTER keeps the aspect ratio and centers, then the same
                // map-and-refill steps follow, so the image is squeezed to make room for the
                // border. Example: a fitted 100x50 area with border 5 gives an inner 90x40,
                // scaling x by 0.9 of the fit and y by 0.8.
                shaderMatrix.setRectToRect(bitmapRect, viewBounds, Matrix.ScaleToFit.CENTER);
                shaderMatrix.mapRect(scaledBounds);
                innerBounds.set(scaledBounds.left + borderWidth, scaledBounds.top + borderWidth, scaledBounds.right - borderWidth, scaledBounds.bottom - borderWidth);
                shaderMatrix.setRectToRect(bitmapRect, innerBounds, Matrix.ScaleToFit.FILL);
                break;

            case FIT_END:
                scaledBounds.set(bitmapRect);
                // Same as FIT_CENTER, but the fitted area is aligned to the right or bottom of the
                // view.
                shaderMatrix.setRectToRect(bitmapRect, viewBounds, Matrix.ScaleToFit.END);
                shaderMatrix.mapRect(scaledBounds);
                innerBounds.set(scaledBounds.left + borderWidth, scaledBounds.top + borderWidth, scaledBounds.right - borderWidth, scaledBounds.bottom - borderWidth);
                shaderMatrix.setRectToRect(bitmapRect, innerBounds, Matrix.ScaleToFit.FILL);
                break;

            case FIT_START:
                scaledBounds.set(bitmapRect);
                // Same as FIT_CENTER, but the fitted area is aligned to the left or top of the
                // view.
                shaderMatrix.setRectToRect(bitmapRect, viewBounds, Matrix.ScaleToFit.START);
                shaderMatrix.mapRect(scaledBounds);
                innerBounds.set(scaledBounds.left + borderWidth, scaledBounds.top + borderWidth, scaledBounds.right - borderWidth, scaledBounds.bottom - borderWidth);
                shaderMatrix.setRectToRect(bitmapRect, innerBounds, Matrix.ScaleToFit.FILL);
                break;

            default:
                // FIT_XY and every type not handled above stretch the bitmap over the whole area
                // inside the border, ignoring its aspect ratio.
                scaledBounds.set(viewBounds);
                innerBounds.set(0 + borderWidth, 0 + borderWidth, scaledBounds.width() - borderWidth, scaledBounds.height() - borderWidth);
                shaderMatrix.set(null);
                shaderMatrix.setRectToRect(bitmapRect, innerBounds, Matrix.ScaleToFit.FILL);

        }

        // A stroke is centered on its path, so insetting by half the width keeps the stroke inside
        // the outer rectangle and makes its inner edge meet innerBounds. Example: with border 4,
        // the path runs 2 pixels in and the stroke covers pixels 0 to 4.
        scaledBounds.inset(borderWidth / 2, borderWidth / 2);
        bitmapShader.setLocalMatrix(shaderMatrix);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        viewBounds.set(bounds);
        updateShaderMatrix();
    }

    /**
     * Draws the border first and the image over it, both from rectangles prepared by
     * updateShaderMatrix.
     */
    @Override
    public void draw(Canvas canvas) {
        if (oval) {
            if (borderWidth > 0) {
                canvas.drawOval(scaledBounds, borderPaint);
                canvas.drawOval(innerBounds, imagePaint);
            } else {
                canvas.drawOval(innerBounds, imagePaint);
            }

        } else {
            if (borderWidth > 0) {
                canvas.drawRoundRect(scaledBounds, cornerRadius, cornerRadius, borderPaint);
                // Reduces the inner corner radius by the border width, clamped at zero, so the
                // image curve follows the border's inner edge. Example: radius 10 with border 4
                // gives an inner radius of 6.
                canvas.drawRoundRect(innerBounds, Math.max(cornerRadius - borderWidth, 0), Math.max(cornerRadius - borderWidth, 0), imagePaint);
            } else {
                canvas.drawRoundRect(innerBounds, cornerRadius, cornerRadius, imagePaint);
            }
        }

    }

    @Override
    public int getOpacity() {
        // Reports translucent because pixels outside the oval or rounded corners are left
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Alpha, color filter, dither and filtering change the image paint only; the border paint
     * keeps its own settings.
     */
    @Override
    public void setAlpha(int alpha) {
        imagePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        imagePaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public void setDither(boolean dither) {
        imagePaint.setDither(dither);
        invalidateSelf();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        imagePaint.setFilterBitmap(filter);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmapWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmapHeight;
    }

    //corner radius used when not drawn as oval
    public ShapedBitmapDrawable setCornerRadius(float cornerRadius) {
        // Neither this nor setOval triggers a redraw; the value is used at the next draw.
        this.cornerRadius = cornerRadius;
        return this;
    }

    /**
     * The stroke width changes at once, but innerBounds and the border rectangle are only
     * recomputed on the next bounds or scale type change.
     */
    public ShapedBitmapDrawable setBorderWidth(int borderWidth) {
        this.borderWidth = (float) borderWidth;
        this.borderPaint.setStrokeWidth(this.borderWidth);
        return this;
    }

    /**
     * A null list becomes a single transparent color, so the border stays invisible while
     * borderWidth > 0 still reserves its space.
     */
    public ShapedBitmapDrawable setBorderColor(ColorStateList borderColor) {
        this.borderColor = borderColor == null ? ColorStateList.valueOf(0) : borderColor;
        this.borderPaint.setColor(this.borderColor.getColorForState(this.getState(), Color.BLACK));
        return this;
    }

    public ShapedBitmapDrawable setOval(boolean oval) {
        this.oval = oval;
        return this;
    }

    /**
     * Null falls back to FIT_XY. The matrix is recomputed only when the type actually changes,
     * using the last viewBounds.
     */
    public ShapedBitmapDrawable setScaleType(ImageView.ScaleType scaleType) {
        if (scaleType == null) {
            scaleType = ImageView.ScaleType.FIT_XY;
        }

        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;
            updateShaderMatrix();
        }

        return this;
    }
}
