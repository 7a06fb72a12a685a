package com.cysavan.android.gpulumera.camera.settings;

/**
 * The camera screen's shooting modes; each maps to a TintManager colour mode (Util.typeConvert).
 */
public class CameraModes {
    public enum Mode {
        CAMERA, BEAUTY, VIDEO
    }
}
