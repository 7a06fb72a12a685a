/*
 * Checks the recorder's static rules. The frame rate follows from the device's texture size, the
 * encoder switch and a limit, and the encode size from the texture size and rotation. Also checked
 * are the layout of collage cells, the mixing of PCM clips into the length of the first, and the
 * fades added to sound kept in a PCM file across a pause. The tests set static fields on
 * CodecConstants and DeviceCapability, and restore puts three CodecConstants values back after
 * each test.
 */
package com.elvaren.android.engine.video;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import com.elvaren.android.engine.video.record.CodecConstants;
import com.elvaren.android.engine.video.record.EncoderParams;
import com.elvaren.android.engine.video.record.FrameSize;
import com.elvaren.android.engine.video.recorder.Rotation;
import com.elvaren.android.engine.video.util.AudioFileIo;
import com.elvaren.android.engine.video.util.DeviceCapability;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/** The recorder's device settings, collage layout and sound helpers. */
@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void restore() {
        // Puts back the values these tests change; frameRateLimit 9999 is above every rate
        // expected here.
        CodecConstants.USE_MEDIA_ENCODER = true;
        CodecConstants.AUDIO_IN_MOVIE = true;
        CodecConstants.frameRateLimit = 9999;
    }

    @Test
    public void framesPerSecondFollowTheDeviceTheEncoderAndTheCamera() {
        // Traced: texture 1024 with the software muxer gives 10 fps, with the media encoder 15;
        // texture 4096 with a limit of 12 gives 12, so the limit caps the rate.
        DeviceCapability.setMaxTextureSize(1024);
        CodecConstants.USE_MEDIA_ENCODER = false;
        VideoRenderer.configureFps();
        assertEquals(10, CodecConstants.FPS);
        CodecConstants.USE_MEDIA_ENCODER = true;
        VideoRenderer.configureFps();
        assertEquals(15, CodecConstants.FPS);
        DeviceCapability.setMaxTextureSize(4096);
        CodecConstants.frameRateLimit = 12;
        VideoRenderer.configureFps();
        assertEquals(12, CodecConstants.FPS);
    }

    @Test
    public void encodeSizeFollowsTheDeviceAndTheRotation() {
        DeviceCapability.setMaxTextureSize(4096);
        // Texture 4096 and CW_90 give 960x720; texture 2048 and CW_0 give 480x640.
        assertSize(960, 720, VideoRenderer.computeEncodeSize(Rotation.CW_90));
        DeviceCapability.setMaxTextureSize(2048);
        assertSize(480, 640, VideoRenderer.computeEncodeSize(Rotation.CW_0));
        // a limited device gets the small landscape size from the media encoder only
        DeviceCapability.setMaxTextureSize(1024);
        assertSize(360, 480, VideoRenderer.computeEncodeSize(Rotation.CW_180));
        assertSize(640, 480, VideoRenderer.computeEncodeSize(Rotation.CW_270));
    }

    @Test
    public void collageCellsAreAlignedAndTheTotalFollowsThem() {
        FrameSize size = new FrameSize(480, 640);
        // A 2x2 grid on 480x640 leaves the size as it was, and cell 3 is the bottom-right quarter,
        // 240,320 to 480,640.
        Rect[] rects = VideoRenderer.computeRects(size, 2, 2, 0.75f, Rotation.CW_90);
        assertSize(480, 640, size);
        assertEquals(new Rect(240, 320, 480, 640), rects[3]);
        // wider than high: the input turns landscape and cells fit the width
        size = new FrameSize(480, 640);
        // Three cells in a row, 216 wide each: 3 * 216 = 648, the new total width, with a height
        // of 164.
        rects = VideoRenderer.computeRects(size, 3, 1, 0.75f, Rotation.CW_0);
        assertEquals(new Rect(216, 0, 432, 164), rects[1]);
        assertSize(648, 164, size);
    }

    @Test
    public void mixesAnOddNumberOfClipsIntoTheFirst() {
        // Seven clips: clip0 has 100 samples and the others 120; only clip5 is loud, at 1000.
        String[] paths = new String[7];
        for (int i = 0; i < paths.length; i++) {
            // silence mixes in unchanged, so the one loud clip must come through every pass
            paths[i] = pcm("clip" + i, i == 0 ? 100 : 120, i == 5 ? 1000 : 0);
        }
        String out = new File(tmp.getRoot(), "mix.pcm").getPath();
        // Returns 100, the first clip's sample count, and the mix is cut to that length.
        assertEquals(100, AudioRecorderThread.mixCollages(paths, out));
        ShortBuffer mixed = AudioFileIo.readFile(out).asShortBuffer();
        assertEquals(100, mixed.limit());
        // 1000 at both ends shows the loud clip passing unchanged over the whole length.
        assertEquals(1000, mixed.get(0));
        assertEquals(1000, mixed.get(99));
    }

    @Test
    public void soundKeptInAFileIsFadedAtEveryPause() throws Exception {
        // A microphone that writes 4660 in every 16-bit sample and sleeps as long as real time
        // would take: 4096 bytes are 2048 samples, about 46 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) buffer.order(ByteOrder.nativeOrder()).putShort(i, (short) 4660);
                try {
                    Thread.sleep(size * 1000L / 2 / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // With sound kept out of the movie, the recorder writes it to pcmPath.
        CodecConstants.AUDIO_IN_MOVIE = false;
        EncoderParams params = new EncoderParams();
        params.pcmPath = new File(tmp.getRoot(), "sound.pcm").getPath();
        // 100 s, far beyond the second recorded here, so only signalStop2 ends the recording.
        params.durationMillis = 100000;
        AudioRecorderThread thread = new AudioRecorderThread(params, false, null);
        thread.clearPauseRequest();
        thread.start();
        while (params.audioTimestamp < 500000) Thread.sleep(5);
        // A pause and an immediate resume put a single pause in the middle of the sound.
        thread.pauseRecording();
        thread.resumeRecording();
        long resumedAt = params.audioTimestamp;
        while (params.audioTimestamp < resumedAt + 500000) Thread.sleep(5);
        thread.signalStop2();
        thread.join();

        ShortBuffer sound = AudioFileIo.readFile(params.pcmPath).asShortBuffer();
        // silence and a ramp of 3072 samples each at both ends and on both sides of the pause
        for (int i = 0; i < 3073; i++) {
            assertEquals(0, sound.get(i));
            assertEquals(0, sound.get(sound.limit() - 1 - i));
        }
        assertEquals(4660, sound.get(6144));
        int silent = 0;
        for (int i = 6144; i < sound.limit() - 6144; i++) if (sound.get(i) == 0) silent++;
        // Zeros found between the faded ends come only from the pause: 6146 of them.
        assertEquals(6146, silent);
    }

    private String pcm(String name, int samples, int value) {
        // Writes the value into each of the given number of 16-bit little-endian samples, in a
        // file under tmp.
        ByteBuffer data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) data.putShort((short) value);
        String path = new File(tmp.getRoot(), name).getPath();
        AudioFileIo.writeFile(data, path);
        return path;
    }

    private static void assertSize(int width, int height, FrameSize size) {
        // Compared as "WxH" so a failure shows both sides.
        assertEquals(width + "x" + height, size.getWidth() + "x" + size.getHeight());
    }
}
