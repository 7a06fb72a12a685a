/*
 * Checks two groups of Util helpers under Robolectric: the camera flip quirks, chosen by the
 * device model set through ShadowBuild, and the mapping of camera modes and capture sources to
 * tint modes.
 */
package com.cysavan.android.gpulumera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.cysavan.android.gpulumera.camera.settings.CameraModes;
import com.elvaren.base.tint.TintManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void theCameraFlipQuirksMatchTheirModelsInAnyCase() {
        // The model is written in lower case here and still matches, so the model comparison
        // ignores case.
        ShadowBuild.setModel("nexus 5X");
        assertTrue(Util.isBackCameraFlipModel());
        assertFalse(Util.isFrontCameraFlipModel());
        ShadowBuild.setModel("Nexus 6p");
        assertTrue(Util.isFrontCameraFlipModel());
        assertFalse(Util.isBackCameraFlipModel());
        // Nexus 6X shares the "Nexus 6" start with the front-flip model yet does not match, so the
        // whole model name is compared.
        ShadowBuild.setModel("Nexus 6X");
        assertFalse(Util.isFrontCameraFlipModel());
    }

    @Test
    public void modesAndSourcesMapToTheirTintsAndAnythingElseToTheCamerasTint() {
        assertEquals(TintManager.TintMode.BEAUTY, Util.typeConvert(CameraModes.Mode.BEAUTY));
        assertEquals(TintManager.TintMode.VIDEO, Util.typeConvert(CameraModes.Mode.VIDEO));
        assertEquals(TintManager.TintMode.CAMERA, Util.typeConvert(CameraModes.Mode.CAMERA));
        // The cast selects the mode overload; a null mode falls back to the camera tint.
        assertEquals(TintManager.TintMode.CAMERA, Util.typeConvert((CameraModes.Mode) null));
        // Sources map separately: video from the camera takes the video tint, and a photo from the
        // camera takes the camera tint.
        assertEquals(TintManager.TintMode.VIDEO, Util.typeConvert(ActivityCameraInternal.Source.VIDEO_FROM_CAMERA));
        assertEquals(TintManager.TintMode.CAMERA, Util.typeConvert(ActivityCameraInternal.Source.PHOTO_FROM_CAMERA));
    }
}
