/*
 * Java front for a native FFmpeg-based muxer and demuxer: the static initializer loads the native
 * libraries in a fixed order and initializes the native side once, on first use of the class.
 * Recording uses startMux to launch the muxer, recordSample or recordAudioFile to feed audio, and
 * endMuxSync or waitMuxEnd to finish; demuxing goes through initDemux, demux and freeDemuxer with
 * a long handle. Many calls pass native memory as long keys from malloc, released with free.
 */
package com.elvaren.android.engine.video;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FFmpeg {

    private static final String TAG = FFmpeg.class.getSimpleName();

    static {
        // A missing library throws UnsatisfiedLinkError and the class fails to initialize.
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("swscale");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("avdevice");
        System.loadLibrary("avfilter");
        System.loadLibrary("ffmpeg_prog");
        System.loadLibrary("ffmpeg");
        initFFmpeg();
    }

    private native static void initFFmpeg();

    /**
     * Muxer 종료를 기다린다.
     */
    public native static void waitMuxEnd();

    /**
     * Muxer synchronously 종료
     */
    public static void endMuxSync() {
        Log.d(TAG, "endMuxSync ++++");
        // Holding muxLock keeps two callers from running endMux at the same time.
        muxLock.lock();
        endMux();
        muxLock.unlock();
        Log.d(TAG, "endMuxSync ----");
    }

    private native static void endMux();

    /**
     * Opens a demuxer for inputPath.
     *
     * @param inputPath
     * @param videoStartTimeMillis
     * @param audioStartTimeMillis
     * @return native demuxer handle
     */
    public native static long initDemux(String inputPath, long videoStartTimeMillis, int audioStartTimeMillis);

    public native static int demux(long dm, long videoFrameBuffKey, int videoDurationMillis,
                                   int audioFrameBuffKey, int audioDurationMillis, int frameRate);

    public native static void freeDemuxer(long demuxerKey);

    public native static int resample(long audioFrameBuffKey, int inputSize, long outputBuffKey, int outputSize, int ch);

    public native static void applyLogo(long inputKey, int sampleBufSize, int channels, Bitmap logo, int width, int height, boolean isFront, int[] rcs);

    public native static long getVideoSemiFrame();

    public native static int getPtsFromSemiFrame(long semiFrameKey);

    public native static int writeVideoOutput(long outputBuff, long s, int offset, int n, int offSetVFB, int sizes);

    public native static void signalVideoProduced();

    public native static long getAudioPoolAddr();

    public native static long VideoPoolGetBuffAddr(long ret);

    public native static void setVideoPoolPts(long ptr);

    public native static int getAudioPoolSize();

    /**
     * Record과정 중의 Muxing 호출
     * native Muxer를 실행시킨다.
     *
     * @param outputPath
     * @param periodMs
     * @param fps
     * @param width
     * @param height
     * @param videoBitRate
     * @param audioBitRate
     * @param muxMode
     * @return
     */
    public native static int startMux(String outputPath, long periodMs, int fps, int width, int height, int videoBitRate, int audioBitRate, int muxMode);

    /**
     * Audio sample을 Mux 대상으로 보낸다.
     *
     * @param sampleBuffer
     */
    public native static void recordSample(ShortBuffer sampleBuffer);

    public native static int doMux();

    public native static int isMuxAlive();

    public native static void free(long xorBufferKey);

    public native static long malloc(int sizeof);

    /**
     * Audio sample record
     *
     * @param audioPCMPath
     * @return number of bytes read, or -1 if the muxer is not alive
     */
    public static int recordAudioFile(String audioPCMPath) {
        int ret;
        // Refuses to feed audio unless the native muxer reports it is alive.
        if (isMuxAlive() == 0) {
            Log.e(TAG, "recordSample():isMuxAlive() return 0");
            ret = -1;
        } else {

            byte[] buff;
            try {
                RandomAccessFile raf = new RandomAccessFile(audioPCMPath, "r");
                // Loads the whole file at once; any failure is rethrown unchecked with the path.
                buff = new byte[(int) raf.length()];
                raf.read(buff);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("faild to read audioPCMPath:" + audioPCMPath);
            }
            // A direct buffer can be addressed by native code; asShortBuffer takes its default
            // big-endian byte order.
            ByteBuffer bf = ByteBuffer.allocateDirect(buff.length);
            bf.put(buff);
            ShortBuffer shortBF = ((ByteBuffer) bf.position(0).limit(buff.length)).asShortBuffer();
            Log.i(TAG, "Record all_Audio:" + shortBF.remaining());

            recordSample(shortBF);

            // Returns bytes, not samples: a 96000-byte file returns 96000 for 48000 samples.
            ret = buff.length;
        }
        return ret;
    }

    public native static void updateSampleProdIdxByWrittenShort(int i0);

    /**
     * Guards endMux() so that only one caller ends the muxer at a time.
     */
    public static Lock muxLock = new ReentrantLock();

}
