package com.elvaren.android.engine.video.record;

import android.os.Environment;

import java.io.File;

/**
 * Recording settings shared by the camera view, the recorder and the encoders.
 */
public class CodecConstants {
    /** The camera's frame-rate limit for recording; 9999 for none. */
    public static int frameRateLimit = 9999;
    /** Frames per second of the recording; VideoRenderer.configureFps() sets it for the device. */
    public static int FPS = 20;
    /** Hardware path (MediaCodec/MediaMuxer) when set, else the software path (FFmpeg). */
    public static boolean USE_MEDIA_ENCODER = true;
    /** Runs the microphone thread at all. */
    public static boolean AUDIO_RECORDING = true;
    /** Sound goes into the movie (else the microphone thread writes EncoderParams.pcmPath). */
    public static boolean AUDIO_IN_MOVIE = true;
    /** Recording ends after this many seconds of recorded (unpaused) time. */
    public static long REC_TIME_SEC = 10;
    public static long TOTAL_REC_TIME = REC_TIME_SEC * 1000;
    /** Milliseconds of frames dropped after a start before recording begins. */
    public static int RECORD_MODE = 0;
    public static int BUFFER_COUNT = 10;
    /** The software path reads frames back on the encoder thread, not on the GL thread. */
    public static boolean ASYNC_READBACK = true;
    /** null until the encoder thread has reported whether it runs. */
    public static Boolean ENCODER_MULTI_THREAD = null;
    public static boolean FRAME_LOG_ENABLED = true;
    public static int NULL_FRAME_COUNT, DROPPED_FRAME_COUNT, LATE_FRAME_COUNT;

    public static int VIDEO_BIT_RATE = 2000000;
    public static int AUDIO_BIT_RATE = 64000;
    /** The FFmpeg audio pool's rate: mono 16-bit at 44100 Hz. */
    public static final int AUDIO_SAMPLE_RATE = 44100;
    public static int LOGO_WIDTH = 96;
    public static int LOGO_HEIGHT = 48;

    public static final float[] VERTEX_COORDS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    public static final float[] CUBE_COORDS = VERTEX_COORDS;
    public static String OUTPUT_DIR = new File(Environment.getExternalStorageDirectory(), "DCIM/gpulumera").getPath();

    public static final EncoderParams ENCODER_CONFIG = new EncoderParams();

    public static boolean isAudioEnabled() {
        return AUDIO_RECORDING && AUDIO_IN_MOVIE;
    }

    public static boolean isHwAacEnabled() {
        return isAudioEnabled();
    }

    /** The media encoder's frame rate follows the SDK level. */
    public static boolean isSdkDependentFps() {
        return true;
    }
}
