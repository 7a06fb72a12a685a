package com.cysavan.android.jni;

import android.graphics.Bitmap;

/**
 * The beauty engine, written in Java on ARGB int[] pixels (its native library is not in the tree).
 * One shared instance holds a stored image and the current result of an effect on it: eye bulge,
 * skin smoothing, and the skin-colour test of the dark-circle tool.
 */
public class JPBeauty {
    private static JPBeauty sInstance;

    private int mWidth, mHeight;
    private int[] mSource;
    private int[] mResult;
    private float mSmoothStrength = 5.0f;
    private int mSmoothTicket;

    public static synchronized JPBeauty getInstance() {
        if (sInstance == null) {
            sInstance = new JPBeauty();
        }
        return sInstance;
    }

    /** Takes the bitmap's pixels as the stored image and the current result; recycles it if asked. */
    public synchronized void storeBitmap(Bitmap bitmap, boolean recycle) {
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        mSource = new int[mWidth * mHeight];
        bitmap.getPixels(mSource, 0, mWidth, 0, 0, mWidth, mHeight);
        mResult = mSource.clone();
        if (recycle) {
            bitmap.recycle();
        }
    }

    /** A new mutable ARGB_8888 bitmap of the current result (the stored image if no effect is on), or null. */
    public synchronized Bitmap getBitmap() {
        int[] pixels = current();
        if (pixels == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
        return bitmap;
    }

    /** Copies the current result into a mutable bitmap of the stored size; does nothing otherwise. */
    public synchronized void fillBitmap(Bitmap bitmap) {
        int[] pixels = current();
        if (pixels != null && bitmap != null && !bitmap.isRecycled() && bitmap.isMutable()
                && bitmap.getWidth() == mWidth && bitmap.getHeight() == mHeight) {
            bitmap.setPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
        }
    }

    public synchronized void release() {
        mSource = null;
        mResult = null;
        mWidth = mHeight = 0;
    }

    private int[] current() {
        return mResult != null ? mResult : mSource;
    }

    /** Starts an effect: the result restarts from the stored image. */
    private synchronized void begin() {
        mResult = mSource == null ? null : mSource.clone();
    }

    /** Ends an effect: its result is dropped, the stored image stays. */
    private synchronized void end() {
        mResult = null;
    }

    public void initBulgeEye() {
        begin();
    }

    public void uninitBulgeEye() {
        end();
    }

    public void initDarkCircle() {
        begin();
    }

    public void uninitDarkCircle() {
        end();
    }

    public void initSkinSmooth() {
        begin();
    }

    /**
     * Magnifies the result inside the circle of diameter size around (x, y): a pixel at distance d
     * of radius R shows the one at d * (1 - s(1 - d/R))^2, so the centre grows by 1/(1-s)^2 and
     * the rim stays. A negative strength shrinks.
     */
    public synchronized void applyBulgeEye(int x, int y, double strength, int size) {
        float radius = size / 2f;
        if (mResult == null || radius < 1) {
            return;
        }
        int[] src = mResult.clone();
        int x0 = Math.max(0, (int) (x - radius)), x1 = Math.min(mWidth - 1, (int) (x + radius));
        int y0 = Math.max(0, (int) (y - radius)), y1 = Math.min(mHeight - 1, (int) (y + radius));
        for (int py = y0; py <= y1; py++) {
            for (int px = x0; px <= x1; px++) {
                float dx = px - x, dy = py - y;
                double d = Math.sqrt(dx * dx + dy * dy);
                if (d < radius) {
                    double p = 1 - (radius - d) / radius * strength;
                    p *= p;
                    mResult[py * mWidth + px] = sample(src, x + dx * p, y + dy * p);
                }
            }
        }
    }

    /** Bilinear sample of an ARGB image of the stored size, clamped at the borders. */
    private int sample(int[] src, double fx, double fy) {
        fx = Math.max(0, Math.min(mWidth - 1, fx));
        fy = Math.max(0, Math.min(mHeight - 1, fy));
        int ix = (int) fx, iy = (int) fy;
        int jx = Math.min(ix + 1, mWidth - 1), jy = Math.min(iy + 1, mHeight - 1);
        double ax = fx - ix, ay = fy - iy;
        int c00 = src[iy * mWidth + ix], c10 = src[iy * mWidth + jx];
        int c01 = src[jy * mWidth + ix], c11 = src[jy * mWidth + jx];
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            double top = ((c00 >>> shift) & 255) * (1 - ax) + ((c10 >>> shift) & 255) * ax;
            double bottom = ((c01 >>> shift) & 255) * (1 - ax) + ((c11 >>> shift) & 255) * ax;
            out |= ((int) (top * (1 - ay) + bottom * ay + 0.5) & 255) << shift;
        }
        return out;
    }

    /** Skin colour by the YCbCr rule 77 <= Cb <= 127 and 133 <= Cr <= 173. */
    public boolean isSkin(int r, int g, int b) {
        double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
        double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
        return cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
    }

    /**
     * Edge strength of the smoothing: local contrast (standard deviation, 8-bit levels) well below
     * 4 x strength is flattened, well above it is an edge and kept. Takes effect at the next level.
     */
    public synchronized void setSkinSmoothStrength(float strength) {
        mSmoothStrength = strength;
    }

    /**
     * Smooths the skin pixels of the stored image into the result with a local mean/variance
     * (Lee) filter of window radius level: out = m + v / (v + sigma^2) * (in - m) per channel.
     * Level 0 or strength 0 gives the stored image. Runs outside the lock; of overlapping calls the last one wins.
     */
    public void setSkinSmoothLevel(int level) {
        int[] src;
        int w, h, ticket;
        float sigma;
        synchronized (this) {
            src = mSource;
            w = mWidth;
            h = mHeight;
            sigma = 4 * mSmoothStrength;
            ticket = ++mSmoothTicket;
        }
        if (src == null) {
            return;
        }
        int[] out = smooth(src, w, h, Math.max(0, level), sigma * sigma);
        synchronized (this) {
            if (src == mSource && ticket == mSmoothTicket) {
                mResult = out;
            }
        }
    }

    private int[] smooth(int[] src, int w, int h, int r, float sigma2) {
        int n = w * h;
        int[] out = src.clone();
        if (r == 0 || sigma2 <= 0) {
            return out;
        }
        boolean[] skin = new boolean[n];
        for (int i = 0; i < n; i++) {
            int c = src[i];
            skin[i] = isSkin((c >> 16) & 255, (c >> 8) & 255, c & 255);
        }
        int[] hs = new int[n], hq = new int[n];
        long[] cs = new long[w], cq = new long[w];
        for (int shift = 0; shift <= 16; shift += 8) {
            // Row sums over [x - r, x + r], then column sums of those over [y - r, y + r].
            for (int y = 0; y < h; y++) {
                int row = y * w, s = 0, q = 0;
                for (int x = 0; x < r && x < w; x++) {
                    int v = (src[row + x] >> shift) & 255;
                    s += v;
                    q += v * v;
                }
                for (int x = 0; x < w; x++) {
                    if (x + r < w) {
                        int v = (src[row + x + r] >> shift) & 255;
                        s += v;
                        q += v * v;
                    }
                    if (x - r - 1 >= 0) {
                        int v = (src[row + x - r - 1] >> shift) & 255;
                        s -= v;
                        q -= v * v;
                    }
                    hs[row + x] = s;
                    hq[row + x] = q;
                }
            }
            java.util.Arrays.fill(cs, 0);
            java.util.Arrays.fill(cq, 0);
            for (int y = 0; y < r && y < h; y++) {
                addRow(hs, hq, cs, cq, y * w, w, 1);
            }
            for (int y = 0; y < h; y++) {
                if (y + r < h) {
                    addRow(hs, hq, cs, cq, (y + r) * w, w, 1);
                }
                if (y - r - 1 >= 0) {
                    addRow(hs, hq, cs, cq, (y - r - 1) * w, w, -1);
                }
                int rows = Math.min(y + r, h - 1) - Math.max(y - r, 0) + 1;
                for (int x = 0; x < w; x++) {
                    int i = y * w + x;
                    if (!skin[i]) {
                        continue;
                    }
                    float count = rows * (Math.min(x + r, w - 1) - Math.max(x - r, 0) + 1);
                    float mean = cs[x] / count;
                    float var = Math.max(0, cq[x] / count - mean * mean);
                    int v = (src[i] >> shift) & 255;
                    int o = Math.round(mean + var / (var + sigma2) * (v - mean));
                    out[i] = (out[i] & ~(255 << shift)) | (Math.max(0, Math.min(255, o)) << shift);
                }
            }
        }
        return out;
    }

    private static void addRow(int[] hs, int[] hq, long[] cs, long[] cq, int row, int w, int sign) {
        for (int x = 0; x < w; x++) {
            cs[x] += sign * hs[row + x];
            cq[x] += sign * (long) hq[row + x];
        }
    }
}
