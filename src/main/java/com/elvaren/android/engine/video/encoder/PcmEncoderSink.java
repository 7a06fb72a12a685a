package com.elvaren.android.engine.video.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.elvaren.android.engine.video.record.CodecConstants;
import com.elvaren.base.helper.WeakHandler;

import java.io.IOException;

/**
 * The sound track of the hardware path: mono 16-bit PCM into an AAC MediaCodec, into the muxer.
 * Times start at the first sample.
 */
public class PcmEncoderSink {
    private static final String TAG = PcmEncoderSink.class.getSimpleName();
    private final HwMuxer muxer;
    private final MediaCodec codec;
    private int track = -1;
    private long firstNanos = -1, lastUs;

    public PcmEncoderSink(HwMuxer muxer, WeakHandler handler) {
        this.muxer = muxer;
        muxer.expectTrack();
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, CodecConstants.AUDIO_SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, CodecConstants.AUDIO_BIT_RATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    /** ptsNanos: System.nanoTime() less the paused time. */
    public synchronized void encode(byte[] pcm, long ptsNanos) {
        if (firstNanos < 0) {
            firstNanos = ptsNanos;
        }
        long ptsUs = (ptsNanos - firstNanos) / 1000;
        // An input buffer may take only part of a read; the rest follows at its own time.
        for (int offset = 0; offset < pcm.length; ) {
            long us = ptsUs + offset / 2 * 1000000L / CodecConstants.AUDIO_SAMPLE_RATE;
            int taken = HwMuxer.queue(codec, pcm, offset, pcm.length - offset, us, 0);
            if (taken <= 0) {
                Log.w(TAG, "no input buffer, sound dropped");
                break;
            }
            offset += taken;
            lastUs = us;
            track = muxer.drain(codec, track, false);
        }
    }

    public synchronized void finish() {
        HwMuxer.queue(codec, new byte[0], 0, 0, lastUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        track = muxer.drain(codec, track, true);
        codec.stop();
        codec.release();
        muxer.trackDone(false);
    }
}
