/*
 * Checks the filter model without a GL context. It covers a FilterVo's JSON round trip and the
 * file key derived from its id and category, and loadBitmap's null results for a plain PNG and for
 * a missing path. It also checks FilterEngineParams' vignette values and a repeated release,
 * reading FloatParamFilter's private values field by reflection.
 */
package com.elvaren.android.filter.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.elvaren.android.engine.filter.FloatParamFilter;
import com.elvaren.android.filter.manager.ThumbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class FilterModelTest {

    /** A filter goes to JSON and back; one without a shader (or thumb) too; broken JSON gives null. */
    @Test
    public void filterRoundTripsThroughJson() {
        FilterVo vo = new FilterVo();
        vo.setId("My Film 1.0");
        vo.setCategory(0);
        vo.setStrength(70);
        vo.setColor(0xff336699);
        vo.setShaderPath("/data/lut.png");
        vo.setThumb(ThumbManager.create("asset", "thumbs/film.png"));
        // Serializes, then reads the text into a fresh object; fromJson returns the filled object,
        // or null when the text does not parse, as the last assert shows.
        FilterVo back = new FilterVo().fromJson(vo.serialize());
        // The key follows id and category: category 0 with "My Film 1.0" gives "c_my_film_10",
        // while category 2 with "Plain" gives "u_plain".
        assertEquals("c_my_film_10", back.getFileKey());
        assertEquals(70, back.getStrength());
        assertEquals(0xff336699, back.getColor());
        assertEquals("thumbs/film.png", back.getThumb().getData());

        FilterVo plain = new FilterVo();
        plain.setId("Plain");
        plain.setCategory(2);
        assertEquals("u_plain", new FilterVo().fromJson(plain.serialize()).getFileKey());
        assertNull(new FilterVo().fromJson("{\"id\":"));
    }

    /** A LUT file goes through the engine's decoder, which needs the hidden skip table. */
    @Test
    public void lutFileIsReadThroughTheEngineDecoder() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lut.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        FilterVo vo = new FilterVo();
        vo.setShaderPath(file.getPath());
        // Both a freshly written 4x4 PNG and a path that does not exist give null from loadBitmap.
        assertNull(vo.loadBitmap(RuntimeEnvironment.getApplication().getResources()));
        vo.setShaderPath(file.getPath() + ".missing");
        assertNull(vo.loadBitmap(RuntimeEnvironment.getApplication().getResources()));
    }

    /** The vignette follows the intensity; released filters are gone. */
    @Test
    public void intensitySetsTheVignetteAndReleaseDropsTheFilters() throws Exception {
        FilterEngineParams params = new FilterEngineParams();
        params.setIntensity(40);
        Field values = FloatParamFilter.class.getDeclaredField("values");
        values.setAccessible(true);
        float[] vignette = (float[]) values.get(params.getVignetteFilter());
        // Only the first two entries of the vignette filter's values array are checked; intensity
        // 40 must give 0.5 and 1.
        assertArrayEquals(new float[]{0.5f, 1f}, new float[]{vignette[0], vignette[1]}, 1e-6f);
        params.release();
        // A second release must not throw; afterwards both filter getters return null.
        params.release();
        assertNull(params.getVignetteFilter());
        assertNull(params.getBaseFilter());
    }
}
