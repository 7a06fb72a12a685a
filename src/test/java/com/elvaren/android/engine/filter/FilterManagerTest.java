/*
 * Checks FilterManager's presets and FilterChain's shader assembly. The manager is a shared
 * singleton and the chain's shader pieces are static fields, so they are cleared after every test.
 * The assembly test fills the pieces in one at a time and expects a source only once every piece
 * its filters need is present.
 */
package com.elvaren.android.engine.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FilterManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FilterManager manager = FilterManager.getInstance();

    @After
    public void forgetPieces() {
        // Without this, the static pieces set by the assembly test would carry over into later
        // tests.
        FilterChain.deFragmentShader = FilterChain.mainStartFragmentShader = FilterChain.mainEndFragmentShader = null;
        FilterChain.ulDeShader = FilterChain.ulMainShader = FilterChain.exposureDeShader = FilterChain.exposureMainShader = null;
    }

    @Test
    public void presetsBuildTheirPasses() {
        // Pass counts per preset: Picaso gives 3, sobel-w gives 2 and also sets the sobel white
        // filter, and Elsa gives 1; an unknown name and Original give null.
        assertEquals(3, manager.applyFilter(context, 1, "Picaso", new FilterChain(), false).size());
        assertEquals(2, manager.applyFilter(context, 1, "sobel-w", new FilterChain(), true).size());
        assertNotNull(manager.getSobelWhiteFilter());
        assertEquals(1, manager.applyFilter(context, 2, "Elsa", new FilterChain(), false).size());
        assertNull(manager.applyFilter(context, 0, "NoSuchPreset", new FilterChain(), false));
        assertNull(manager.applyFilter(context, 7, "Original", new FilterChain(), false));
        Bitmap lut = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        // A 512 by 512 lookup bitmap gives a single pass.
        assertEquals(1, manager.applyLookup(context, new FilterChain(), true, lut).size());
    }

    @Test
    public void scrambledImagesStayUndecodedWithoutTheHiddenTable() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // An ordinary PNG, encoded here in memory, comes back from decodeStream as null rather
        // than as a bitmap.
        assertNull(manager.decodeStream(new ByteArrayInputStream(png.toByteArray())));
    }

    @Test
    public void chainSourceJoinsPiecesInOrderAndNeedsThemAll() {
        FilterChain chain = new FilterChain();
        chain.addFilter(FilterChain.FilterType.LOOKUP, (Bitmap) null);
        chain.addFilter(FilterChain.FilterType.EXPOSURE);
        // With no pieces loaded, the source is null.
        assertNull(chain.getFragmentSource());

        FilterChain.deFragmentShader = "[de]";
        FilterChain.mainStartFragmentShader = "[start]";
        FilterChain.mainEndFragmentShader = "[end]";
        FilterChain.ulDeShader = "[ulDe]";
        FilterChain.ulMainShader = "[ul]";
        // The source is still null because the exposure pieces are missing, so having one filter's
        // pieces is not enough.
        assertNull(chain.getFragmentSource());
        FilterChain.exposureDeShader = "[exDe]";
        FilterChain.exposureMainShader = "[ex]";
        // The order is the shared head, each filter's head in chain order, the main start, each
        // filter's body in chain order, then the main end; the lookup filter uses the ul pieces.
        assertEquals("[de][ulDe][exDe][start][ul][ex][end]", chain.getFragmentSource());
    }
}
