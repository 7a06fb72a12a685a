package com.elvaren.android.engine.video.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;

import com.elvaren.android.engine.filter.ImageRotation;
import com.elvaren.android.engine.filter.TextureCoords;
import com.elvaren.android.engine.gl.GlUtils;
import com.elvaren.android.engine.video.ogles.EglSharedEnv;
import com.elvaren.android.engine.video.ogles.core.GlFilter;
import com.elvaren.android.engine.video.ogles.core.MultiFramebuffer;
import com.elvaren.android.engine.video.ogles.core.SubFramebuffer;
import com.elvaren.android.engine.video.ogles.core.YuvRenderer;
import com.elvaren.android.engine.video.record.CodecConstants;
import com.elvaren.android.engine.video.record.FrameListener;
import com.elvaren.android.engine.video.record.RecordManager;
import com.elvaren.base.helper.WeakHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The video track of the hardware path: each captured framebuffer is scaled to the output size
 * and turned into I420 on the GPU (YuvRenderer) in the EGL context its texture lives in, read
 * back, and encoded to H.264 by a MediaCodec into the HwMuxer.
 */
public class SurfaceEncoder {
    private MediaCodec codec;
    private HwMuxer muxer;
    private int track = -1;
    private MultiFramebuffer scaled;
    private GlFilter filter;
    private YuvRenderer yuv;
    private FloatBuffer vertices, texCoords;
    private byte[] frame;
    private long lastUs;

    /** The frames' textures belong to env's shared context; they are read on the thread that records. */
    public void prepare(String path, int width, int height, int fps, EglSharedEnv env, WeakHandler handler) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, CodecConstants.VIDEO_BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            muxer = new HwMuxer(path);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    public HwMuxer getMuxer() {
        return muxer;
    }

    /** On the GL thread; the framebuffer goes back to the pool. */
    public synchronized void encodeFrame(SubFramebuffer fb, int width, int height, long ptsMs) {
        if (yuv == null) {
            scaled = new MultiFramebuffer();
            scaled.allocate(width, height, false, 1);
            filter = new GlFilter();
            filter.init();
            yuv = new YuvRenderer();
            yuv.createProgram();
            yuv.allocate(width, height);
            vertices = GlUtils.createFloatBuffer(CodecConstants.VERTEX_COORDS);
            texCoords = GlUtils.createFloatBuffer(TextureCoords.getCoords(ImageRotation.NORMAL, false, false));
            frame = new byte[yuv.getOutputWidth() * yuv.getOutputHeight() * 4];
        }
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        scaled.attachTexture(0);
        filter.draw(fb.getTextureId(), vertices, texCoords, width, height, true);
        yuv.bindOutput();
        yuv.render(scaled.getTextureIdAt(0), false);
        ByteBuffer pixels = ByteBuffer.allocateDirect(frame.length).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, yuv.getOutputWidth(), yuv.getOutputHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        yuv.unbindOutput();
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        RecordManager.getInstance().release(fb, false);

        pixels.get(frame);
        lastUs = ptsMs * 1000;
        HwMuxer.queue(codec, frame, 0, width * height * 3 / 2, lastUs, 0);
        track = muxer.drain(codec, track, false);
    }

    /** Ends the track; a CANCEL deletes the file once the muxer stops. */
    public synchronized void stop(FrameListener mode) {
        HwMuxer.queue(codec, new byte[0], 0, 0, lastUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        track = muxer.drain(codec, track, true);
        codec.stop();
        codec.release();
        muxer.trackDone(mode == FrameListener.CANCEL);
    }
}
