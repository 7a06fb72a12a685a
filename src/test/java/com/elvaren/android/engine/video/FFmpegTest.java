/*
 * Drives the native muxer and demuxer through FFmpeg's static natives. mux writes clips of one
 * colour with an optional tone. The collage test demuxes two clips into cells of one frame and
 * fills the audio pool with the first clip's resampled sound. A third test checks the results on
 * paths that cannot be opened. Every mux session runs in the same order: startMux, then samples
 * and frames (getVideoSemiFrame, fill, setVideoPoolPts, signalVideoProduced, doMux), then end().
 * The natives take no mux handle, so each session is ended before the next one starts. countFrames
 * and assertMp4 check the files that result.
 */
package com.elvaren.android.engine.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native muxer and demuxer, driven through FFmpeg's natives the way MuxThread and CollageEncodeThread drive them. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegTest {
    /**
     * Rate given to every startMux; frame f gets pts f, so 10 frames make one second.
     */
    private static final int FPS = 10;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void muxesFramesAndSoundIntoAnMp4() throws IOException {
        // 10 frames at 10 fps give the 1000 ms checked next.
        File clip = mux("clip.mp4", 64, 48, 10, Color.RED, true);
        assertMp4(clip, 64, 48, 1000);
        assertTrue(new String(Files.readAllBytes(clip.toPath()), StandardCharsets.ISO_8859_1).contains("mp4a"));
        assertEquals(10, countFrames(clip));
    }

    @Test
    public void demuxesTwoClipsIntoACollageWithTheFirstClipsSound() throws IOException {
        // b is muxed without sound, so the collage's sound can only come from a.
        File a = mux("a.mp4", 32, 48, 10, Color.RED, true), b = mux("b.mp4", 16, 16, 10, Color.BLUE, false);
        File out = new File(tmp.getRoot(), "collage.mp4");
        int durationMs = 1000;
        // Here a duration of 1000 ms is given, where mux passes -1; the last argument 1 asks for a
        // sound track.
        assertEquals(0, FFmpeg.startMux(out.getPath(), durationMs, FPS, 64, 48, 400000, 64000, 1));
        // 1000 * 44100 / 1000 * 4 = 176400 bytes, 4 bytes for each of a second's 44100 samples.
        int tmpSize = durationMs * 44100 / 1000 * 4;
        long tmpBuf = FFmpeg.malloc(tmpSize);
        // Given a buffer, the demuxer decodes a's sound into tmpBuf; the loop drains it until
        // demux stops returning 1.
        long audio = FFmpeg.initDemux(a.getPath(), tmpBuf, tmpSize);
        while (FFmpeg.demux(audio, 0, 0, 0, 0, 0) == 1) ;
        FFmpeg.freeDemuxer(audio);
        // Resamples into the muxer's audio pool; one second comes out as 44100 two-byte samples,
        // 88200 bytes.
        int written = FFmpeg.resample(tmpBuf, tmpSize, FFmpeg.getAudioPoolAddr(), FFmpeg.getAudioPoolSize(), durationMs);
        FFmpeg.free(tmpBuf);
        assertEquals(44100 * 2, written);
        // Takes a count of shorts: 88200 / 2 = 44100.
        FFmpeg.updateSampleProdIdxByWrittenShort(written / 2);
        FFmpeg.recordSample(ShortBuffer.wrap(new short[]{-1}));

        // Opened with no buffer, these demuxers give only video frames here.
        long[] cells = {FFmpeg.initDemux(a.getPath(), 0, 0), FFmpeg.initDemux(b.getPath(), 0, 0)};
        for (int f = 0; f < 10; f++) {
            long frame = FFmpeg.getVideoSemiFrame();
            for (int i = 0; i < cells.length; i++) {
                // Both clips hold 10 frames, so each of the 10 rounds must get one from each.
                assertEquals(1, FFmpeg.demux(cells[i], 0, 0, 0, 0, 0));
                // Cell i starts at x = i * 32: a fills 0 to 32 and b fills 32 to 64 of the 64-wide
                // frame.
                FFmpeg.writeVideoOutput(cells[i], frame, i * 32, 0, 32, 48);
                // at 10 fps the MP4 time base gives 1024 ticks a frame, CollageEncodeThread's chunk size
                assertEquals(f * 1024, FFmpeg.getPtsFromSemiFrame(frame));
            }
            // doMux returns 1 while frames keep coming.
            FFmpeg.setVideoPoolPts(f);
            FFmpeg.signalVideoProduced();
            assertEquals(1, FFmpeg.doMux());
        }
        // After ten frames a's demuxer is exhausted and returns 0.
        assertEquals(0, FFmpeg.demux(cells[0], 0, 0, 0, 0, 0));
        end();
        FFmpeg.freeDemuxer(cells[0]);
        FFmpeg.freeDemuxer(cells[1]);
        assertMp4(out, 64, 48, durationMs);
        assertEquals(10, countFrames(out));
    }

    @Test
    public void reportsFilesThatCannotBeOpened() {
        // With a missing directory startMux returns 1, no session is alive, getVideoSemiFrame
        // returns 0, and initDemux on a missing file returns 0.
        assertEquals(1, FFmpeg.startMux(tmp.getRoot() + "/no/dir/x.mp4", -1, FPS, 64, 48, 400000, 64000, 0));
        assertEquals(0, FFmpeg.isMuxAlive());
        assertEquals(0, FFmpeg.getVideoSemiFrame());
        assertEquals(0, FFmpeg.initDemux(tmp.getRoot() + "/missing.mp4", 0, 0));
    }

    /** frames of one colour (painted with applyLogo), with a second of 440 Hz tone fed as AudioRecorderThread feeds it */
    private File mux(String name, int w, int h, int frames, int color, boolean withAudio) throws IOException {
        File out = new File(tmp.getRoot(), name);
        // The last argument is 1 only when withAudio, so clips without sound get no sound track.
        assertEquals(0, FFmpeg.startMux(out.getPath(), -1, FPS, w, h, 400000, 64000, withAudio ? 1 : 0));
        assertEquals(1, FFmpeg.isMuxAlive());
        if (withAudio) {
            // One second of a 440 Hz sine, amplitude 8000: 44100 samples of 16 bits in native byte
            // order.
            ByteBuffer pcm = ByteBuffer.allocateDirect(44100 * 2).order(ByteOrder.nativeOrder());
            for (int i = 0; i < 44100; i++) pcm.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100)));
            // Fed in slices of 2048 bytes: 88200 / 2048 gives 43 whole slices (88064 bytes), so
            // the last 136 bytes are not recorded.
            for (int i = 0; i < pcm.capacity() / 2048; i++) {
                FFmpeg.recordSample(pcm.position(i * 2048).limit((i + 1) * 2048).asShortBuffer());
            }
        }
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        for (int f = 0; f < frames; f++) {
            long frame = FFmpeg.getVideoSemiFrame();
            // Drawing the whole bitmap at 0,0 fills the frame with the colour.
            FFmpeg.applyLogo(frame, w, h, picture, 0, 0, true, null);
            FFmpeg.setVideoPoolPts(f);
            FFmpeg.signalVideoProduced();
            assertEquals(1, FFmpeg.doMux());
        }
        end();
        return out;
    }

    /**
     * A pts of -1 ends the stream: doMux returns 0, and after waitMuxEnd and endMuxSync no session
     * is alive.
     */
    private static void end() {
        FFmpeg.setVideoPoolPts(-1);
        FFmpeg.signalVideoProduced();
        assertEquals(0, FFmpeg.doMux());
        FFmpeg.waitMuxEnd();
        FFmpeg.endMuxSync();
        assertEquals(0, FFmpeg.isMuxAlive());
    }

    /**
     * Demuxed with no buffer, this counts video frames only, as the count of 10 on a clip with
     * sound shows.
     */
    private static int countFrames(File file) {
        long demuxer = FFmpeg.initDemux(file.getPath(), 0, 0);
        int n = 0;
        while (FFmpeg.demux(demuxer, 0, 0, 0, 0, 0) == 1) n++;
        FFmpeg.freeDemuxer(demuxer);
        return n;
    }

    /** reads the movie header's duration and the video track header's size */
    private static void assertMp4(File file, int width, int height, int durationMs) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        ByteBuffer box = ByteBuffer.wrap(bytes);
        // The index after the type is the box body. There, in a version 0 mvhd, the timescale sits
        // at offset 12 and the duration at 16; 1000 * duration / timescale gives milliseconds,
        // checked within 100.
        int mvhd = text.indexOf("mvhd") + 4;
        assertEquals(durationMs, 1000L * box.getInt(mvhd + 16) / box.getInt(mvhd + 12), 100);
        int w = 0, h = 0;
        // Offsets are from the type, so a tkhd body's width (76) and height (80) sit at 80 and 84.
        // Both are 16.16 fixed point, hence >> 16. Tracks of width 0, such as sound, are skipped
        // until a video track is found.
        for (int tkhd = text.indexOf("tkhd"); tkhd >= 0 && w == 0; tkhd = text.indexOf("tkhd", tkhd + 1)) {
            w = box.getInt(tkhd + 80) >> 16;
            h = box.getInt(tkhd + 84) >> 16;
        }
        assertEquals(width, w);
        assertEquals(height, h);
    }
}
