package com.elvaren.android.engine.video.record;

/**
 * The settings and running counters of one recording (sizes, paths, times); the recorder works
 * on a copy of CodecConstants.ENCODER_CONFIG.
 */
public class EncoderParams {
    public String outVideoPath;
    /** Raw PCM of the microphone when the sound is not put in the movie. */
    public String pcmPath;
    public int outWidth, outHeight;
    public long totalRecTime;
    public int encodeCount;
    public long firstFrameTime;
    public long pausedTimeTotal;
    public int sampleRate = CodecConstants.AUDIO_SAMPLE_RATE;
    /** Microseconds per sample. */
    public double sampleDuration = 1000000.0 / sampleRate;
    /** Microseconds of sound kept so far. */
    public long audioTimestamp;
    public long audioOffset;
    /** The sound stops after this many milliseconds. */
    public int durationMillis = (int) CodecConstants.TOTAL_REC_TIME;

    public EncoderParams() {
    }

    public EncoderParams(EncoderParams p) {
        outVideoPath = p.outVideoPath;
        pcmPath = p.pcmPath;
        outWidth = p.outWidth;
        outHeight = p.outHeight;
        totalRecTime = p.totalRecTime;
        sampleRate = p.sampleRate;
        sampleDuration = p.sampleDuration;
        audioOffset = p.audioOffset;
        durationMillis = p.durationMillis;
    }
}
