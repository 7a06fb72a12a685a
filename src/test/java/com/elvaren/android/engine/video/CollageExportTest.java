package com.elvaren.android.engine.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import com.elvaren.android.engine.video.encode.EncodeCallback;
import com.elvaren.android.engine.video.encode.EncodeConfig;
import com.elvaren.android.engine.video.record.CaptureOption;
import com.elvaren.android.engine.video.record.FrameSize;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import sun.misc.Unsafe;

/** A collage of two clips made on this machine, exported with a logo and the first clip's sound (decoded, or copied from its PCM file). */
@RunWith(RobolectricTestRunner.class)
public class CollageExportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exportsTheClipsSideBySideForTheRequestedDurationAtTheClipsLevel() throws Exception {
        CaptureOption left = clip("left.mp4", Color.RED, new Rect(0, 0, 32, 48));
        CaptureOption right = clip("right.mp4", Color.BLUE, new Rect(32, 0, 64, 48));
        EncodeConfig config = new EncodeConfig();
        config.captures = Arrays.asList(left, right);
        config.frameSize = new FrameSize(64, 48);
        File out = export(config, left.path, "collage.mp4");
        // the mono clip's tone (amplitude 8000, RMS 5657) keeps its level: the collage's sound decoded, RMS of its middle
        long pcm = FFmpeg.malloc(44100 * 2);
        long demuxer = FFmpeg.initDemux(out.getPath(), pcm, 44100 * 2);
        while (FFmpeg.demux(demuxer, 0, 0, 0, 0, 0) == 1) ;
        FFmpeg.freeDemuxer(demuxer);
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Unsafe memory = (Unsafe) field.get(null);
        double sum = 0;
        for (int i = 8000; i < 28000; i++) sum += Math.pow(memory.getShort(pcm + 2L * i), 2);
        FFmpeg.free(pcm);
        assertEquals(8000 / Math.sqrt(2), Math.sqrt(sum / 20000), 300);

        // the sound copied from a PCM file (1.5 s) longer than the movie is cut with it
        left.audioFile = new File(tmp.getRoot(), "left.pcm").getPath();
        Files.write(new File(left.audioFile).toPath(), new byte[44100 * 3]);
        export(config, null, "copied.mp4");
    }

    /** exports the collage for 800 ms at 10 fps, as the program starts it: the sound decoded from audioPath, else copied from the first clip's PCM file */
    private File export(EncodeConfig config, String audioPath, String name) throws Exception {
        AnimationDrawable logo = new AnimationDrawable();
        logo.addFrame(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), 100);
        final int[] done = {0};
        EncodeCallback callback = new EncodeCallback() {
            public void run() {
                done[0] = result;
            }
        };
        File out = new File(tmp.getRoot(), name);
        new CollageEncodeThread(config, out.getPath(), 800, 10, new Handler(Looper.getMainLooper()), callback,
                new LogoAnimation(logo, 0, true), new Point(4, 4), audioPath, MuxThread.MuxMode.AUDIO_VIDEO, false).start();
        for (int i = 0; i < 250 && done[0] == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1000, done[0]);

        byte[] bytes = Files.readAllBytes(out.toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("mp4a"));
        ByteBuffer box = ByteBuffer.wrap(bytes);
        int mvhd = text.indexOf("mvhd") + 4;
        // the movie, sound included, lasts the asked 800 ms within one AAC frame
        assertEquals(800, 1000L * box.getInt(mvhd + 16) / box.getInt(mvhd + 12), 1000 * 1024 / 44100);
        int width = 0, height = 0;
        for (int tkhd = text.indexOf("tkhd"); tkhd >= 0 && width == 0; tkhd = text.indexOf("tkhd", tkhd + 1)) {
            width = box.getInt(tkhd + 80) >> 16;
            height = box.getInt(tkhd + 84) >> 16;
        }
        assertEquals("64x48", width + "x" + height);
        return out;
    }

    /** one second of one colour at 10 fps, with a tone, muxed as the recorder's software path does */
    private CaptureOption clip(String name, int color, Rect rect) {
        CaptureOption clip = new CaptureOption();
        clip.path = new File(tmp.getRoot(), name).getPath();
        clip.rect = rect;
        assertEquals(0, FFmpeg.startMux(clip.path, -1, 10, 32, 48, 400000, 64000, 1));
        ByteBuffer pcm = ByteBuffer.allocateDirect(44100 * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 44100; i++) pcm.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100)));
        for (int i = 0; i < pcm.capacity() / 2048; i++) {
            FFmpeg.recordSample(pcm.position(i * 2048).limit((i + 1) * 2048).asShortBuffer());
        }
        Bitmap picture = Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        for (int f = 0; f < 10; f++) {
            long frame = FFmpeg.getVideoSemiFrame();
            FFmpeg.applyLogo(frame, 32, 48, picture, 0, 0, true, null);
            FFmpeg.setVideoPoolPts(f);
            FFmpeg.signalVideoProduced();
            FFmpeg.doMux();
        }
        FFmpeg.setVideoPoolPts(-1);
        FFmpeg.signalVideoProduced();
        FFmpeg.doMux();
        FFmpeg.waitMuxEnd();
        FFmpeg.endMuxSync();
        return clip;
    }
}
