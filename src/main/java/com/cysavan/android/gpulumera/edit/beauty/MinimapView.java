package com.cysavan.android.gpulumera.edit.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The loupe of the beauty views: a square a third of the view wide in a top corner (the other one
 * when the finger comes near) that shows the image around the point being edited, twice as large
 * as on screen, with the brush, path and area of the host on it. The host draws it into its own
 * canvas with draw(Canvas) while it is shown.
 * Points are in the image's pixels; with a PhotoViewAttacher set they are in the view's pixels, as
 * are the manual areas, and are mapped through its display rect.
 */
public class MinimapView extends View {

    /** A host's movable area as drawn on the view, painted again inside the loupe. */
    public interface ManualArea {
        void drawOnMinimap(Canvas canvas, Paint paint);
    }

    private static final float ZOOM = 2f;

    private final int mSize;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAreaPaint = new Paint();
    private Bitmap mBitmap, mBaseBitmap;
    private float mScale = 1f, mBubbleSize, mPathWidth;
    private final PointF mCenter = new PointF();
    private final PointF mTouch = new PointF();
    private int mViewWidth;
    private PhotoViewAttacher mAttacher;
    private ManualArea mArea;
    private Path mPath;
    private Paint mPathPaint, mMaskPaint, mCirclePaint, mMeshPaint;
    private PointF mCirclePoint;
    private Drawable mCircle;
    private int mCircleSize;
    private float[] mMesh;
    private int mMeshWidth, mMeshHeight;

    public MinimapView(Context context, int width) {
        super(context);
        mSize = width / 3;
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(4f);
        mFramePaint.setColor(Color.WHITE);
        setVisibility(GONE);
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setBaseBitmap(Bitmap bitmap) {
        mBaseBitmap = bitmap;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    public void setViewSize(int width, int height) {
        mViewWidth = width;
    }

    public void setPhotoAttacher(PhotoViewAttacher attacher) {
        mAttacher = attacher;
    }

    public void setManualAreaBitmap(ManualArea area) {
        mArea = area;
    }

    public void setCenter(float x, float y) {
        mCenter.set(x, y);
    }

    public void setPoint(PointF point) {
        if (point != null) {
            mCenter.set(point);
        }
    }

    /** Starts the loupe in its first corner. */
    public void initPosition() {
        mTouch.set(mViewWidth, mViewWidth);
    }

    /** The finger in view pixels: the loupe keeps out of its way. */
    public void updatePosition(float x, float y) {
        mTouch.set(x, y);
    }

    public void setPath(Path path, Paint paint, float width) {
        mPath = path;
        mPathPaint = paint;
        mPathWidth = width;
    }

    public void setBubbleSize(float size) {
        mBubbleSize = size;
    }

    public void setMaskPaint(Paint paint) {
        mMaskPaint = paint;
    }

    public void setMesh(float[] verts, int meshWidth, int meshHeight, Paint paint) {
        mMesh = verts;
        mMeshWidth = meshWidth;
        mMeshHeight = meshHeight;
        mMeshPaint = paint;
    }

    public void setCircle(Drawable circle, int size) {
        mCircle = circle;
        mCircleSize = size;
    }

    public void setCircle(PointF point, int size, Paint paint) {
        mCirclePoint = point;
        mCircleSize = size;
        mCirclePaint = paint;
    }

    public void setPaintAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    public void show(View host) {
        setVisibility(VISIBLE);
        host.invalidate();
    }

    public void hide(View host) {
        setVisibility(GONE);
        host.invalidate();
    }

    public void release() {
        mBitmap = mBaseBitmap = null;
        mArea = null;
        mPath = null;
        mMesh = null;
        mAttacher = null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (getVisibility() != VISIBLE || mBitmap == null || mBitmap.isRecycled() || mSize <= 0) {
            return;
        }
        float left = mTouch.x < mSize * 1.2f && mTouch.y < mSize * 1.2f ? mViewWidth - mSize : 0;
        RectF box = new RectF(left, 0, left + mSize, mSize);
        // Image pixels to the loupe: the centre point comes to the box's centre, ZOOM times the screen size.
        PointF c = new PointF(mCenter.x, mCenter.y);
        Matrix toView = null;
        RectF display = mAttacher != null ? mAttacher.getDisplayRect() : null;
        if (display != null) {
            toView = mAttacher.getDisplayMatrix();
            c.set((c.x - display.left) / mScale, (c.y - display.top) / mScale);
        }
        float zoom = ZOOM * mScale;
        canvas.save();
        canvas.clipRect(box);
        canvas.drawColor(Color.DKGRAY);
        canvas.translate(box.centerX(), box.centerY());
        canvas.scale(zoom, zoom);
        canvas.translate(-c.x, -c.y);
        if (mMesh != null) {
            canvas.drawBitmapMesh(mBitmap, mMeshWidth, mMeshHeight, mMesh, 0, null, 0, mMeshPaint);
        } else {
            canvas.drawBitmap(mBitmap, 0, 0, mPaint);
        }
        if (mBubbleSize > 0) {
            if (mBaseBitmap != null && !mBaseBitmap.isRecycled()) {
                // The brush shows what it will paint: the base image inside its circle.
                Path bubble = new Path();
                bubble.addCircle(c.x, c.y, mBubbleSize, Path.Direction.CW);
                canvas.save();
                canvas.clipPath(bubble);
                canvas.drawBitmap(mBaseBitmap, null, new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mPaint);
                canvas.restore();
            }
            canvas.drawCircle(c.x, c.y, mBubbleSize, mMaskPaint != null ? mMaskPaint : mFramePaint);
        }
        if (mPath != null && mPathPaint != null) {
            Paint p = new Paint(mPathPaint);
            p.setStrokeWidth(mPathWidth);
            canvas.drawPath(mPath, p);
        }
        if (mCirclePoint != null && mCirclePaint != null) {
            float px = mCirclePoint.x, py = mCirclePoint.y;
            if (display != null) {
                px = (px - display.left) / mScale;
                py = (py - display.top) / mScale;
            }
            canvas.drawCircle(px, py, mCircleSize / 2f, mCirclePaint);
        }
        if (mCircle != null && mCircleSize > 0) {
            mCircle.setBounds((int) (c.x - mCircleSize / 2), (int) (c.y - mCircleSize / 2), (int) (c.x + mCircleSize / 2), (int) (c.y + mCircleSize / 2));
            mCircle.draw(canvas);
        }
        if (mArea != null && toView != null) {
            Matrix inverse = new Matrix();
            if (toView.invert(inverse)) {
                canvas.concat(inverse);
                mArea.drawOnMinimap(canvas, mAreaPaint);
            }
        }
        canvas.restore();
        canvas.drawRect(box, mFramePaint);
    }
}
