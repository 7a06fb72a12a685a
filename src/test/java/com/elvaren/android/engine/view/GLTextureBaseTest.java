/*
 * Drives a GLTextureBase under Robolectric with a GL capability shadow. The test gives the view a
 * surface, sets a rotated bitmap with a filter, and waits for the render thread to build the
 * filter's program and run a queued runnable. It then idles the main looper so the handler's
 * messages land in a list. It checks the codes the view reported, that the program was built, and
 * the size the view fitted the image to.
 */
package com.elvaren.android.engine.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.elvaren.android.engine.GlCapsShadow;
import com.elvaren.android.engine.filter.Filter;
import com.elvaren.android.engine.filter.GlProgram;
import com.elvaren.android.engine.filter.ImageRotation;
import com.elvaren.base.helper.WeakHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlCapsShadow.class)
public class GLTextureBaseTest {
    /**
     * Collects every msg.what the view sends through the handler, in arrival order; it is only
     * read after the main looper has been idled.
     */
    private final List<Integer> messages = new ArrayList<Integer>();
    // Held here: the WeakHandler keeps its callback only weakly.
    private final WeakHandler.HandlerCallback record = msg -> messages.add(msg.what);

    @Test
    public void showsAPhotoThroughAFilter() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GLTextureBase view = new GLTextureBase(activity);
        activity.setContentView(view);
        WeakHandler handler = new WeakHandler(record);
        view.setHandler(handler);

        // The window system hands the view its surface.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), 1080, 1920);
        GlProgram pass = new GlProgram();
        view.setImageWithOptions(Bitmap.createBitmap(401, 300, Bitmap.Config.ARGB_8888), handler,
                new Filter(pass), ImageRotation.ROTATION_90, false, false);
        // Polls up to 200 times at 10 ms, about 2 s, until the render thread has set the program
        // field to a non-zero handle; the loop ends quietly either way, and the assert below
        // catches a failure.
        for (int i = 0; i < 200 && (int) ReflectionHelpers.getField(pass, "program") == 0; i++) {
            Thread.sleep(10);
        }
        CountDownLatch done = new CountDownLatch(1);
        // Waits up to 2 s for a runnable queued on the view's render thread, then idles the main
        // looper so messages posted from that thread are handled.
        view.queueEvent(done::countDown);
        assertTrue(done.await(2, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(messages.containsAll(java.util.Arrays.asList(5858, 5859, 806, 5863)));
        assertNotEquals(0, (int) ReflectionHelpers.getField(pass, "program"));
        // 300x401 turned upright, fitted into 1080x1920.
        assertEquals(1080, view.getFinalWidth());
        // The width is the bound: 1080 / 300 = 3.6, and 401 × 3.6 = 1443.6, which comes out as
        // 1444, under the 1920 limit.
        assertEquals(1444, view.getFinalHeight());
    }
}
