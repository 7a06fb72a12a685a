package com.cysavan.android.gpulumera.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.elvaren.base.BaseActivity;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * The beauty views' test host: a plain activity, a generated photo as the editor's working bitmap
 * (full size) and its preview, touches, and pixel comparisons.
 */
public class BeautyHost {
    static final int W = 240, H = 320;

    public static class Host extends BaseActivity {
    }

    /** Counts the host events the views send. */
    static class Events extends BeautyCallback {
        int ready, history, failed, processed;

        @Override
        public void onProcessed(int left, int top, int right, int bottom) {
            processed++;
        }

        @Override
        public void onImageReady(int w, int h) {
            ready++;
        }

        @Override
        public void onHistoryChanged() {
            history++;
        }

        @Override
        public void onFaceDetectFailed() {
            failed++;
        }
    }

    final Host activity = Robolectric.buildActivity(Host.class).setup().get();
    final Events events = new Events();
    final ProgressBar progress = new ProgressBar(activity);
    final Bitmap original;
    final Bitmap preview;

    BeautyHost() {
        AppConfig.screenSize = new Point(W, H);
        AppConfig.bottomMenuHeight = 0;
        AppConfig.resultBitmap = photo(2 * W, 2 * H);
        original = AppConfig.resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
        preview = photo(W, H);
    }

    /** A photo with no two alike neighbourhoods: colour ramps across and down, and a checker. */
    static Bitmap photo(int w, int h) {
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int check = ((x * 16 / w) + (y * 16 / h)) % 2 == 0 ? 0 : 120;
                pixels[y * w + x] = 0xff000000 | (x * 255 / w) << 16 | (y * 255 / h) << 8 | (check + 60);
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    /** Puts the view on screen at W x H and lays it out. */
    <T extends View> T show(T view) {
        activity.setContentView(view, new ViewGroup.LayoutParams(W, H));
        view.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, W, H);
        idle();
        return view;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background jobs post their end to it). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** A finger put down at (x0, y0), moved in steps to (x1, y1) and lifted there; what showed before the lift. */
    public static Bitmap drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        Bitmap held = render(view);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
        return held;
    }

    /** What the view shows now. */
    public static Bitmap render(View view) {
        idle();
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    /** How many pixels differ between the two bitmaps inside the rect. */
    public static int changed(Bitmap a, Bitmap b, RectF r) {
        int n = 0;
        for (int y = (int) r.top; y < (int) r.bottom; y++) {
            for (int x = (int) r.left; x < (int) r.right; x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The square of half-size r around (x, y), scaled by s. */
    public static RectF around(float x, float y, float r, float s) {
        return new RectF((x - r) * s, (y - r) * s, (x + r) * s, (y + r) * s);
    }

    /** The edit shows on the preview around (x, y) (preview pixels) and, saved, in the working bitmap there. */
    void assertEditedAround(Bitmap before, Bitmap after, float x, float y) {
        assertTrue(changed(before, after, around(x, y, 40, 1)) > 200);
        assertTrue(savedChange(x, y, 40) > 800);
    }

    /** Pixels of the saved working bitmap changed around (x, y) of the preview (r preview pixels). */
    int savedChange(float x, float y, float r) {
        return changed(original, AppConfig.resultBitmap, around(x, y, r, 2));
    }
}
