package com.elvaren.android.engine.video.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The MP4 file of the hardware path. It starts once every expected track (the video, and the
 * sound when a PcmEncoderSink joins) has its format; samples that come earlier wait. It stops
 * when every track is done, and deletes the file when one of them was cancelled.
 */
public class HwMuxer {
    private static final String TAG = HwMuxer.class.getSimpleName();
    private static volatile boolean running;

    private final MediaMuxer muxer;
    private final String path;
    private int expected = 1, added, done;
    private boolean started, cancelled;
    private final List<Object[]> waiting = new ArrayList<Object[]>();

    public HwMuxer(String path) throws IOException {
        this.path = path;
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        running = true;
    }

    /** True from a muxer's creation until its file is finished. */
    public static boolean isRunning() {
        return running;
    }

    synchronized void expectTrack() {
        expected++;
    }

    private synchronized int addTrack(MediaFormat format) {
        int track = muxer.addTrack(format);
        if (++added == expected) {
            muxer.start();
            started = true;
            for (Object[] s : waiting) {
                muxer.writeSampleData((Integer) s[0], (ByteBuffer) s[1], (MediaCodec.BufferInfo) s[2]);
            }
            waiting.clear();
        }
        return track;
    }

    private synchronized void writeSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (started) {
            muxer.writeSampleData(track, data, info);
        } else {
            ByteBuffer copy = ByteBuffer.allocate(info.size);
            copy.put((ByteBuffer) data.duplicate().position(info.offset).limit(info.offset + info.size)).flip();
            MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
            copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
            waiting.add(new Object[]{track, copy, copyInfo});
        }
    }

    synchronized void trackDone(boolean cancel) {
        cancelled |= cancel;
        if (++done < expected) {
            return;
        }
        try {
            if (started) {
                muxer.stop();
            }
            muxer.release();
        } catch (RuntimeException e) {
            Log.e(TAG, "stop: " + e);
        }
        if (cancelled || !started) {
            new File(path).delete();
        }
        running = false;
    }

    /**
     * Moves the codec's output into the file and returns the track's index (-1 until its format
     * came). At the end of stream it waits for the codec's last buffer.
     */
    int drain(MediaCodec codec, int track, boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int tries = 0; tries < 100; ) {
            int index = codec.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                    writeSample(track, codec.getOutputBuffer(index), info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
                tries++;
            }
        }
        return track;
    }

    /** Copies data (as much as fits) into a free input buffer: the bytes taken, -1 when none came. */
    static int queue(MediaCodec codec, byte[] data, int offset, int size, long ptsUs, int flags) {
        int index = codec.dequeueInputBuffer(10000);
        if (index < 0) {
            return -1;
        }
        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        size = Math.min(size, input.capacity());
        input.put(data, offset, size);
        codec.queueInputBuffer(index, 0, size, ptsUs, flags);
        return size;
    }
}
