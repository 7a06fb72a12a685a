/*
 * Renders a camera preview or an uploaded still bitmap through an optional Filter chain on a
 * GLSurfaceView's GL thread, shows the result on screen, and can read it back as bitmaps. Each
 * frame, the source is drawn into inputFrame, or straight into outputFrame when there is no
 * pipeline. The pipeline then writes into outputFrame, and onDrawFrame copies that texture to the
 * screen, passes it to the VideoRenderer in VIDEO mode, and draws any EffectFilter on top. Setters
 * called from other threads queue their GL work through runOnGlThread. The camera's frame callback
 * sets textureDirty under the object lock, so the next frame picks up the new camera image.
 * onSurfaceCreated must run before onSurfaceChanged, drawing or setupCamera, because it creates
 * the textures, framebuffers and programs they use.
 */
package com.elvaren.android.engine.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.camera.CameraController;
import com.elvaren.android.engine.config.AppConfig;
import com.elvaren.android.engine.gl.EffectFilter;
import com.elvaren.android.engine.gl.GlUtils;
import com.elvaren.android.engine.filter.Filter;
import com.elvaren.android.engine.filter.GlProgram;
import com.elvaren.android.engine.filter.ImageRotation;
import com.elvaren.android.engine.filter.StillImageRenderer;
import com.elvaren.android.engine.filter.TextureCoords;
import com.elvaren.android.engine.ogles.GlFramebuffer;
import com.elvaren.android.engine.ogles.SurfaceTextureInput;
import com.elvaren.android.engine.video.VideoRenderer;
import com.elvaren.android.engine.video.record.CaptureOption;
import com.elvaren.android.engine.video.record.FrameListener;
import com.elvaren.android.engine.video.record.FrameSize;
import com.elvaren.base.helper.WeakHandler;
import com.elvaren.base.helper.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Receives the three GLSurfaceView.Renderer callbacks on the GL thread, and is registered as the
 * SurfaceTextureInput's listener so that onReady runs for each camera frame.
 */
public class CameraPreviewRenderer implements GLSurfaceView.Renderer, RenderTarget.RenderTargetListener {

    /**
     * Called from the Camera.FaceDetectionListener that onReady registers, with the faces array
     * exactly as the camera delivered it.
     */
    public interface FaceListener {
        void onFacesDetected(Camera.Face[] faces);
    }

    /**
     * Receives the two bitmaps read back by captureBitmaps or captureBitmapsWithCallback through a
     * handler post; inputBitmap is null when the caller did not ask for the input.
     */
    public interface BitmapCallback {
        void onBitmapsReady(Bitmap inputBitmap, Bitmap outputBitmap);
    }

    /**
     * VIDEO additionally passes each rendered frame to the VideoRenderer and enables the recording
     * methods; every recording query returns false or 0x0 under STILL_IMAGE.
     */
    public enum SourceType {
        STILL_IMAGE,
        VIDEO
    }

    /**
     * Target of queueEvent and requestRender; release sets it to null, after which queued work and
     * render requests are silently dropped.
     */
    private GLTextureAll glThread;

    private CameraController cameraController;
    /**
     * Full-screen quad corners as x,y pairs, ordered bottom-left, bottom-right, top-left,
     * top-right; updateLayout scales these to letterbox a still image.
     */
    private final float vertexCoords[] = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    private FaceListener faceListener;
    /**
     * Both stay 0 until onSurfaceChanged gets past its early returns; updateLayout and the
     * projection setup in setupCamera do nothing while they are 0.
     */
    private int surfaceWidth, surfaceHeight; // GLSurfaceView 크기 저장 변수
    /**
     * True only while imageTexture holds an uploaded bitmap; renderToTarget then draws that bitmap
     * instead of the camera texture.
     */
    protected boolean stillImageMode;

    /**
     * Receives the integer messages sent below; every send is null-checked except the posts in the
     * two captureBitmaps methods.
     */
    protected WeakHandler handler;
    private EffectFilter effectFilter;

    private boolean flipHorizontal;
    private boolean flipVertical;
    private ImageRotation imageRotation = ImageRotation.NORMAL;
    private GLTextureAll.ScaleType scaleType = GLTextureAll.ScaleType.CENTER_INSIDE;
    protected int viewWidth;
    protected int viewHeight;

    /**
     * mvpMatrix is rebuilt each frame in renderToTarget as projection * view * model; the other
     * three are set up in setupCamera, onSurfaceCreated and onSurfaceChanged.
     */
    private float[] mvpMatrix =  new float[16];
    private float[] projectionMatrix =  new float[16];
    private float[] modelMatrix =  new float[16];
    private float[] viewMatrix =  new float[16];
    /**
     * previewWidth / previewHeight from setupCamera; for example, a 1920x1080 preview gives about
     * 1.778, which is passed to stillRenderer each frame.
     */
    private float aspectRatio = 1.0f;
    private int previewWidth, previewHeight;
    private RenderTarget inputTexture; // camera preview input
    /**
     * Guarded by this object's lock: onReady sets it when a camera frame arrives, and
     * renderToTarget clears it after updating the input texture.
     */
    private boolean textureDirty = false; // camera preview frame
    /**
     * Identity from the constructor; passed to both inputTexture.setTransform and
     * stillRenderer.draw.
     */
    private float[] textureMatrix = new float[16];  // transform matrix

    private StillImageRenderer stillRenderer;

    protected Filter renderPipeline;

    /**
     * Set when VIDEO is chosen before the surface has a size; setupPreview then calls setInputSize
     * once a size is known, and clears the flag.
     */
    private boolean needsPreviewSetup;

    /**
     * Counts onReady calls since the last reset. Face detection starts when it equals 1, which is
     * the second frame after setupCamera or resetStartCount sets it to 0.
     */
    private int startCount = 0;

    private SourceType sourceType = SourceType.STILL_IMAGE;
    private VideoRenderer videoPlayer;
    /**
     * When true, onSurfaceChanged and the VIDEO branch of onSurfaceCreated return before creating
     * or resizing anything.
     */
    private boolean paused;

    private long startTime = -1;

    /**
     * The field changes at once on the caller's thread, but the runnable reads sourceType when it
     * runs, so two quick calls both act on the last value. In VIDEO mode, clearImageTexture queues
     * its own runnable, so the image texture is deleted only after this one finishes.
     */
    public void setSourceType(SourceType type) {
        sourceType = type;

        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                Logger.e("width " + surfaceWidth);
                if (sourceType == SourceType.STILL_IMAGE) {
                    if (videoPlayer != null && videoPlayer.isInitDone()) {
                        Logger.e("movie releasepartial ");
                        videoPlayer.stopRendering();
                    }
                } else {
                    needsPreviewSetup = false;
                    paused = false;
                    clearImageTexture();
                    if (videoPlayer != null && !videoPlayer.isFrameReady()) {
                        // The surface size is known only after onSurfaceChanged; otherwise the
                        // input size is deferred to setupPreview through needsPreviewSetup.
                        if (surfaceWidth > 0 && surfaceHeight > 0) {
                            Logger.e("movie setupgl ");
                            videoPlayer.setInputSize(surfaceWidth, surfaceHeight);
                        } else {
                            needsPreviewSetup = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * All vertex data lives in direct, native-order FloatBuffers of 4 bytes per float, as GLES20
     * client arrays require.
     */
    public CameraPreviewRenderer(Filter filter, GLTextureAll glThread) {
        this.glThread = glThread;
        this.renderPipeline = filter;

        previewVertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        previewVertexBuffer.put(vertexCoords).position(0);

        // Left zero-filled here; updateLayout writes the layout texture coordinates, which
        // stillOverlay reads when drawing a still image.
        previewTexBuffer = ByteBuffer.allocateDirect(TextureCoords.COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        imageVertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        imageVertexBuffer.clear();
        imageVertexBuffer.put(vertexCoords).position(0);

        imageTexBuffer = ByteBuffer.allocateDirect(TextureCoords.COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        imageTexBuffer.clear();
        // Fixed coordinates for a 180-degree rotation with a horizontal flip, which the pipeline
        // uses when it applies itself to a still image.
        imageTexBuffer.put(TextureCoords.getCoords(ImageRotation.fromAngle(180),true, false)).position(0);

        rotatedTexBuffer = ByteBuffer.allocateDirect(TextureCoords.COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        rotatedTexBuffer.clear();
        rotatedTexBuffer.put(TextureCoords.getCoords(ImageRotation.fromAngle(180),true, false)).position(0);

        // Created eagerly so the GL callbacks and setMessageHandler can pass events to it from the
        // start.
        videoPlayer = new VideoRenderer();
        paused = false;
        Matrix.setIdentityM(textureMatrix, 0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GlUtils.detectGpuLevel();
        if (sourceType == SourceType.STILL_IMAGE) {
            Logger.e("onSurfaceCreated " + hasImageTexture() + " gpu level : " + GlUtils.gpuLevel);
            if (hasImageTexture()) {
                if (renderPipeline != null) {
                    shaderDirty = true;
                }
                return;
            }
        } else {
            Logger.e("onSurfaceCreated  gpu level : " + GlUtils.gpuLevel);
            if (paused) {
                return;
            }
        }
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);

        // One texture name backs the camera SurfaceTextureInput; registering this renderer as its
        // listener is what makes onReady fire for each frame.
        int[] textures = new int[1];
        GLES20.glGenTextures(textures.length, textures, 0);
        textureId = textures[0];
        inputTexture = new SurfaceTextureInput(textureId);
        inputTexture.setListener(this);
        GLES20.glBindTexture(inputTexture.getTextureId(), textureId);
        GlUtils.setTextureParams(inputTexture.getTextureId(), GLES20.GL_LINEAR, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Both framebuffers are created without storage; onSurfaceChanged allocates them at the
        // surface size.
        outputFrame = new GlFramebuffer();

        overlayRenderer = new GlProgram();
        overlayRenderer.init();

        inputFrame = new GlFramebuffer();

        // Draws the camera texture whenever stillImageMode is false.
        stillRenderer = new StillImageRenderer(inputTexture.getTextureId());
        stillRenderer.init();

        // Same lock as onReady, so a frame notice raised before the new objects existed is
        // discarded instead of being applied to them.
        synchronized (this) {
            textureDirty = false;
        }

        if (effectFilter != null) {
            effectFilter.init();
        }
        // A new GL context means the pipeline's programs must be rebuilt; renderToTarget does this
        // on the next frame when it sees shaderDirty.
        if (renderPipeline != null) {
            shaderDirty = true;
        }

        if (AppConfig.gpuCheckMode == 0) {
            GlUtils.initGpuStatus();
        }

        // The eye sits at z=5 looking at the origin with y up. With the near plane at 5, the z=0
        // quad lies exactly on the near plane, so x in [-1,1] maps to the full frustum width.
        Matrix.setLookAtM(viewMatrix, 0, 0, 0f, 5f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);

        stillOverlay = new GlProgram();
        stillOverlay.init();

        if (videoPlayer != null) {
            videoPlayer.onSurfaceCreated(gl, config);
        }

        if (handler != null) {
            // Removing first leaves at most one copy of message 5858 in the queue.
            handler.removeMessages(5858);
            handler.sendEmptyMessage(5858);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.e("onSurfaceChanged " + hasImageTexture() + " surface size : " + width + " x " + height);
        if (hasImageTexture()) {
            if (handler != null) handler.sendEmptyMessage(5859);
            return;
        } else if (paused) {
            return;
        }
        if (outputFrame != null) {
            outputFrame.allocate(width, height);
        }

        if (inputFrame != null) {
            inputFrame.allocate(width, height);
        }

        if (overlayRenderer != null) {
            overlayRenderer.setSize(width, height);
        }
        if (renderPipeline != null) {
            renderPipeline.setSize(width, height);
        }
        surfaceWidth = width;
        surfaceHeight = height;
        // setupPreview may have run before the surface had a size; the recorder draws at this one.
        FrameSize encodeSize = videoPlayer.getEncodeSize();
        videoPlayer.updateSurfaceSize(width, height, encodeSize.width, encodeSize.height, glThread);

        updateLayout();
        // For example, a 1080x1920 surface gives a ratio of about 1.778, so the frustum spans x in
        // [-1,1] and y in [-1.778,1.778], matching the surface's aspect.
        final float ratio = (float) height / width;
        Matrix.frustumM(projectionMatrix, 0, -1, 1, -ratio, ratio, 5, 7);
        if (handler != null) {
            handler.removeMessages(5859);
            handler.sendEmptyMessage(5859);
        }
    }

    /**
     * Runs on the GL thread, queued by setupCamera. The camera size is passed transposed, so a
     * 1920x1080 preview becomes w=1080, h=1920. It also completes a setInputSize deferred by
     * setSourceType.
     */
    private synchronized void setupPreview(Camera.Size s, int width, int height) {
        int w = s.height;
        int h = s.width;
        boolean result = videoPlayer.updateSurfaceSize(width, height, w, h, glThread);
        if (needsPreviewSetup && videoPlayer != null) {
            videoPlayer.setInputSize(width, height);
            needsPreviewSetup = false;
        }
        Logger.e("setup b612 preview size: w:" + w + " h:" + w + " " + result + " " + imageWidth + " " + imageHeight);
    }

    private long lastFrameTime;
    @Override
    @SuppressLint("WrongCall")
    public void onDrawFrame(GL10 gl) {
        // lastFrameTime is updated on every frame that gets past the framebuffer check.
        if (outputFrame == null || outputFrame.isReleased()) return;
        lastFrameTime = System.currentTimeMillis();
        outputFrame.bind();
        GLES20.glViewport(0, 0, outputFrame.getWidth(), outputFrame.getHeight());
        try {
            // A false result means inputFrame is missing, and the frame ends before anything
            // reaches the screen. An exception is swallowed, and the screen then shows whatever
            // outputFrame already holds.
            boolean result = renderToTarget(outputFrame);
            if (!result) return;
        } catch(Exception e) {
            // nothing to do
        }

        // Framebuffer 0 is the window surface. Its size equals outputFrame's because both were
        // sized in onSurfaceChanged. The clear uses the light grey that renderToTarget set as the
        // clear colour.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, outputFrame.getWidth(), outputFrame.getHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        if (overlayRenderer != null) {
            overlayRenderer.draw(outputFrame.getTexture(), null);
        }

        // The recorder receives the same finished texture that was shown, stamped with wall-clock
        // milliseconds.
        if (sourceType == SourceType.VIDEO && videoPlayer != null) {
            videoPlayer.drawFrame(System.currentTimeMillis(), outputFrame.getTexture());
        }

        // Initialized lazily here because setEffectFilter only swaps the reference; drawn last so
        // it sits on top of the frame.
        if (effectFilter != null) {
            if (!effectFilter.isInitialized()) {
                effectFilter.init();
            }
            effectFilter.draw();
        }
    }

    /**
     * Draws the current source and runs the pipeline into target, leaving target bound. It returns
     * false only when inputFrame is missing or released.
     */
    private boolean renderToTarget(GlFramebuffer target) {
        if (inputFrame == null || inputFrame.isReleased()) return false;
        synchronized (this) {
            // Consumes the pending camera-frame flag under the same lock that onReady sets it
            // with.
            if (textureDirty) {
                inputTexture.release();
                inputTexture.setTransform(textureMatrix);
                textureDirty = false;
            }
        }

        // Pipeline programs are built here on the GL thread, sized to outputFrame rather than
        // target.
        if (shaderDirty) {
            Logger.e("GLEncodingWork update shader");
            if (renderPipeline != null) {
                renderPipeline.init();
                renderPipeline.setSize(outputFrame.getWidth(), outputFrame.getHeight());
            }
            shaderDirty = false;
        }

        // Render the source into the input framebuffer before the filter runs
        if (renderPipeline != null) {
            // With a pipeline, the source goes into inputFrame. Without one, the source is drawn
            // into whatever framebuffer the caller bound, which in onDrawFrame is outputFrame.
            inputFrame.bind();
            GLES20.glViewport(0, 0, inputFrame.getWidth(), inputFrame.getHeight());
        }

        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
        // A still image is drawn with full-quad vertices and the layout texture coordinates, so
        // any crop applies here; the letterboxing vertices are applied later, by the pipeline.
        if (stillImageMode) stillOverlay.draw(imageTexture, imageVertexBuffer, previewTexBuffer);
        else stillRenderer.draw(textureId, mvpMatrix, textureMatrix, aspectRatio);

        target.bind();
        GLES20.glViewport(0, 0, target.getWidth(), target.getHeight());
        // Without a pipeline the source was drawn into target itself, so it is kept.
        if (renderPipeline != null) GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // This sets the colour for the next glClear, not the one above, so onDrawFrame's screen
        // clear uses light grey.
        GLES20.glClearColor(0.9725f, 0.9725f, 0.9725f, 1.0f);

        if (renderPipeline != null) {
            if (stillImageMode) {
                // A still image passes the letterboxed vertices and the fixed 180-degree texture
                // coordinates; a camera frame uses the pipeline's own geometry.
                renderPipeline.apply(inputFrame.getTexture(), target, previewVertexBuffer, imageTexBuffer);
            } else {
                renderPipeline.apply(inputFrame.getTexture(), target);
            }
        }
        return true;
    }

    /**
     * Runs on the GL thread; the new filter is initialized on the next drawn frame.
     */
    public void setEffectFilter(final EffectFilter filter) {
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                // The old filter is released on the GL thread before the swap; passing null just
                // removes it.
                if (effectFilter != null) {
                    effectFilter.release();
                    effectFilter = null;
                }
                effectFilter = filter;
            }
        });
    }

    public Bitmap captureBitmap(int btweak, boolean deblur, boolean extend) {
        // Reads inputFrame, the source as drawn before the pipeline, through its pre-bound read.
        return inputFrame.readBitmapPreBound(btweak, deblur, extend);
    }

    /**
     * Frees the GL objects this renderer owns. After glThread is set to null, runOnGlThread and
     * requestRender do nothing.
     */
    public void release() {
        if (outputFrame != null) {
            outputFrame.release();
        }
        if (effectFilter != null) {
            effectFilter.release();
            effectFilter = null;
        }
        if (overlayRenderer != null) {
            overlayRenderer.release();
        }
        glThread = null;
        handler = null;
        clearImageTexture();
        if (inputFrame != null) {
            inputFrame.release();
        }
        if (stillOverlay != null) {
            stillOverlay.release();
        }
        if (renderPipeline != null) {
            renderPipeline.release();
        }
        if (videoPlayer != null) {
            videoPlayer.releaseGL2();
        }
    }

    @Override
    public synchronized void onReady(RenderTarget sender) {
        if (startCount == 1) {
            if (handler != null) {
                handler.sendEmptyMessage(807);
            }
            if (AppConfig.faceDetectionEnabled) {
                try {
                    Camera c = cameraController.getCamera();
                    if (cameraController.isFaceCamera()) {
                        Logger.e("Alex maxFace : " + c.getParameters().getMaxNumDetectedFaces());
                        if (c.getParameters().getMaxNumDetectedFaces() > 0) {
                            c.setFaceDetectionListener(new Camera.FaceDetectionListener() {
                                @Override
                                public void onFaceDetection(Camera.Face[] faces, Camera camera) {
                                    if (faceListener != null) faceListener.onFacesDetected(faces);
                                }
                            });
                            c.startFaceDetection();
                            AppConfig.faceDetectionActive = true;
                            Logger.e("startPreviewTry() facedetection start");
                        } else {
                            AppConfig.faceDetectionActive = false;
                            Logger.e("startPreviewTry() facedetection start error : no detection func");
                        }
                    }
                } catch (Exception e) {
                    AppConfig.faceDetectionActive = false;
                    Logger.e("startPreviewTry() facedetection start error : " + e.getLocalizedMessage());
                }
            }
        }
        startCount++;
        // Set under this method's lock; the next renderToTarget picks up the new frame.
        textureDirty = true;
        requestRender();
    }

    /**
     * Reports whether the camera supports face detection (its maximum face count is above 0), not
     * whether faces are currently found; any exception returns false.
     */
    public boolean hasFaces() {
        if (AppConfig.faceDetectionEnabled) {
            if (cameraController != null) {
                try {
                    Camera c = cameraController.getCamera();
                    if (c != null) {
                        return (c.getParameters().getMaxNumDetectedFaces() > 0);
                    }
                } catch (Exception ex) {
                    AppConfig.faceDetectionActive = false;
                }
            }
        }
        return false;
    }

    /**
     * Starts detection only when the camera supports it; any exception clears faceDetectionActive.
     */
    public void startFaceDetection() {
        if (AppConfig.faceDetectionEnabled) {
            if (cameraController != null) {
                try {
                    final Camera c = cameraController.getCamera();
                    if (c != null) {
                        if (c.getParameters().getMaxNumDetectedFaces() > 0) {
                            c.startFaceDetection();
                        }
                    }
                } catch (Exception e) {
                    AppConfig.faceDetectionActive = false;
                }
            }
        }
    }

    /**
     * The mirror of startFaceDetection, with the same support check and exception handling.
     */
    public void stopFaceDetection() {
        if (AppConfig.faceDetectionEnabled) {
            if (cameraController != null) {
                try {
                    final Camera c = cameraController.getCamera();
                    if (c != null) {
                        if (c.getParameters().getMaxNumDetectedFaces() > 0) {
                            c.stopFaceDetection();
                        }
                    }
                } catch (Exception e) {
                    AppConfig.faceDetectionActive = false;
                }
            }
        }
    }

    /**
     * Makes the next pair of onReady calls start face detection again.
     */
    public void resetStartCount() {
        startCount = 0;
    }

    ///////////////////////////////////////////
    // Camera Preview Related
    ///////////////////////////////////////////
    public boolean setupCamera() {
        startCount = 0;
        boolean result = false;
        Matrix.setIdentityM(modelMatrix, 0);
        // The model matrix is a rotation about z by the controller's mirrored camera rotation,
        // which is applied to the camera quad every frame.
        Matrix.rotateM(modelMatrix, 0, cameraController.getMirroredCameraRotation(), 0f, 0f, 1f);
        if (surfaceHeight > 0 && surfaceWidth > 0) {
            final float ratio = (float) surfaceHeight / surfaceWidth;
            Matrix.frustumM(projectionMatrix, 0, -1, 1, -ratio, ratio, 5, 7);
            Matrix.rotateM(projectionMatrix, 0, 0.0f, 0.0f, 0.0f, 1);
        }
        try {
            final Camera.Size s = cameraController.getPreviewSize2();
            previewWidth = s.width;
            previewHeight = s.height;
            inputTexture.setSize(previewWidth, previewHeight);
            inputTexture.setFilter(cameraController);
            Logger.e("ggg setCameraPreivew preview : " + previewWidth + " x " + previewHeight);
            aspectRatio = (float) previewWidth / previewHeight;
            if (videoPlayer != null) {
                glThread.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // The surface size is read when the runnable runs, so a size set by an
                        // earlier onSurfaceChanged is used.
                        setupPreview(s, surfaceWidth, surfaceHeight);
                    }
                });
                if (handler != null) handler.sendEmptyMessage(6030);
            }
            result = true;
        } catch (Exception e) {
            Logger.e("ggg setCameraPreivew error : " + e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Both bitmaps are read synchronously on the calling thread, and only the callback is posted.
     * handler must be set, since it is used without a null check.
     */
    public void captureBitmapsWithCallback(boolean withInput, int btweak, boolean deblur, boolean extend, final BitmapCallback callback) {
        final Bitmap inputBitmap = withInput ? getInputBitmap(btweak, deblur, extend) : null;
        final Bitmap outputBitmap = getOutputBitmap(btweak, deblur, extend);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onBitmapsReady(inputBitmap, outputBitmap);
                }
            }
        });

    }

    /**
     * Like captureBitmapsWithCallback, but it uses the pre-bound reads with extend fixed to false.
     */
    public void captureBitmaps(int btweak, boolean deblur, boolean withInput, final BitmapCallback callback) {
        final Bitmap inputBitmap = withInput ? captureBitmap(btweak, deblur, false) : null;
        final Bitmap outputBitmap = getOutputBitmapRaw(btweak, deblur, false);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onBitmapsReady(inputBitmap, outputBitmap);
                }
            }
        });
    }


    public void setCameraController(final CameraController cameraController) {
        this.cameraController = cameraController;
    }

    public void setFaceListener(FaceListener listener) {
        faceListener = listener;
    }

    /**
     * Drops the runnable silently when glThread is null.
     */
    protected void runOnGlThread(Runnable runnable) {
        if (glThread != null) {
            glThread.queueEvent(runnable);
        }
    }

    /**
     * Set on the GL thread by onSurfaceCreated and setRenderPipeline, and cleared by
     * renderToTarget once the pipeline has been initialized.
     */
    protected boolean shaderDirty;

    /**
     * A null filter is ignored, so this cannot remove the pipeline. Passing the current pipeline
     * releases it and then rebuilds it on the next frame.
     */
    public void setRenderPipeline(final Filter f) {
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                if (f != null) {
                    if (renderPipeline != null) {
                        renderPipeline.release();
                    }
                    renderPipeline = f;
                    shaderDirty = true;
                    requestRender();
                }
            }
        });

    }

    public Filter getRenderPipeline() {
        return renderPipeline;
    }

    /**
     * Both final buffers are rewritten in place by updateLayout with the letterbox vertices and
     * crop texture coordinates.
     */
    private final FloatBuffer previewVertexBuffer;
    private final FloatBuffer previewTexBuffer;
    private FloatBuffer imageVertexBuffer;
    private FloatBuffer imageTexBuffer;
    private FloatBuffer rotatedTexBuffer;

    /**
     * outputFrame holds the final pipeline output at surface size; inputFrame holds the source
     * before the pipeline.
     */
    protected GlFramebuffer outputFrame;
    protected GlFramebuffer inputFrame;
    /**
     * -1 means no still image is uploaded; hasImageTexture and the early returns in the surface
     * callbacks depend on this.
     */
    private int imageTexture = -1;
    private int imageWidth;
    private int imageHeight;
    private GlProgram overlayRenderer;
    protected GlProgram stillOverlay;
    /**
     * Name of the camera texture that stillRenderer draws.
     */
    private int textureId;


    /**
     * Deletes the still texture on the GL thread and sets stillImageMode to false, so
     * renderToTarget goes back to drawing the camera.
     */
    public void clearImageTexture() {
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                final int[] ts = new int[] {imageTexture};
                GLES20.glDeleteTextures(1, ts, 0);
                imageTexture = -1;
                stillImageMode = false;
            }
        });
    }

    public boolean hasImageTexture() {
        return imageTexture != -1;
    }

    public void setImageBitmap(Bitmap bitmap, boolean recycle, WeakHandler h) {
        loadImageBitmap(bitmap, recycle, h, null, null, false, false);
    }

    /**
     * Uploads the bitmap on the GL thread, replacing any earlier texture, and can also set the
     * rotation, the flips and a new pipeline. A null rotation keeps the previous rotation and
     * flips.
     */
    public void loadImageBitmap(final Bitmap bitmap, final boolean recycle, final WeakHandler h, final Filter f, final ImageRotation rotation, final boolean fh, final boolean fv) {
        if (bitmap == null) {
            return;
        }
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable because the caller may recycle the bitmap
                // before the queued work runs.
                if (bitmap == null || bitmap.isRecycled()) {
                    Logger.e("setImageBitmap error : " + (bitmap == null) + " " + (bitmap == null || bitmap.isRecycled()));
                    return;
                }
                if (imageTexture != -1) {
                    final int[] ts = new int[] {imageTexture};
                    GLES20.glDeleteTextures(1, ts, 0);
                    imageTexture = -1;
                    stillImageMode = false;
                }
                Bitmap resizeBitmap = null;
                Logger.e("setImageBitmap start resizeBitmap jni : " + (bitmap.getWidth() % 2 == 1) + " " + bitmap.getHeight());
                // Pad odd widths by one pixel before uploading the texture
                if (bitmap.getWidth() % 2 == 1) {
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    resizeBitmap = Bitmap.createBitmap(bitmap.getWidth() + 1, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(resizeBitmap);
                    canvas.drawARGB(0, 0, 0, 0);
                    canvas.drawBitmap(bitmap, 0, 0, paint);
                }
                stillImageMode = true;
                imageTexture = ImageNativeLibrary.glTexImage2D(resizeBitmap != null ? resizeBitmap : bitmap, -1);
                // Only the padded copy is recycled and reported with 5863; the caller's bitmap is
                // left alone.
                if (resizeBitmap != null && !resizeBitmap.isRecycled()) {
                    resizeBitmap.recycle();
                    if (handler != null) {
                        handler.sendEmptyMessage(5863);
                    }
                }
                if (h != null) {
                    h.sendEmptyMessage(806);
                }
                if (rotation != null) {
                    imageRotation = rotation;
                    flipHorizontal = fh;
                    flipVertical = fv;
                }
                Logger.e("setImageBitmap start resizeBitmap jni2 : " + rotation);
                // The layout uses the original, unpadded size, for example 1001 rather than 1002.
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();
                updateLayout();
                Logger.e("setImageBitmap end : " + imageWidth + " " + imageHeight + " " + imageTexture + " " + recycle);
                if (f != null) {
                    // This queues another runnable, so the pipeline swap happens after this upload
                    // completes.
                    setRenderPipeline(f);
                }
            }
        });

    }

    /**
     * Takes effect only at the next updateLayout, which runs on an image load, a rotation change
     * or a surface change.
     */
    public void setScaleType(GLTextureAll.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * Overwritten by the next updateLayout that gets past its size check.
     */
    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Fits the (possibly rotated) image inside the surface, then writes either letterbox vertices
     * or crop texture coordinates into the preview buffers. For example, a 4000x3000 image on a
     * 1080x1920 surface scales by min(0.27, 0.64) = 0.27 to 1080x810, so heightRatio is about
     * 2.370 and widthRatio is 1.0.
     */
    protected void updateLayout() {
        if (surfaceWidth == 0 || surfaceHeight == 0 || imageWidth == 0 || imageHeight == 0) {
            return;
        }
        float imageSizeX = imageWidth;
        float imageSizeY = imageHeight;
        // At 90 or 270 degrees the image's displayed width is its height.
        if (imageRotation == ImageRotation.ROTATION_90 || imageRotation == ImageRotation.ROTATION_270) {
            imageSizeX = imageHeight;
            imageSizeY = imageWidth;
        }
        int surfaceX = surfaceWidth;
        int surfaceY = surfaceHeight;
        // Odd surface sizes are rounded up to even, for example 1081 becomes 1082.
        if (surfaceX % 2 == 1) {
            surfaceX = surfaceX + 1;
        }
        if (surfaceY % 2 == 1) {
            surfaceY = surfaceY + 1;
        }
        final float ratioWidth = surfaceX / imageSizeX;
        final float ratioHeight = surfaceY / imageSizeY;
        final float ratioMax = Math.min(ratioWidth, ratioHeight);
        viewWidth = Math.round(imageSizeX * ratioMax);
        viewHeight = Math.round(imageSizeY * ratioMax);

        Logger.e("aspect collmode : " + hasImageTexture() + " imgRotation : " + imageRotation + " - ratioW : " + ratioWidth + ", " + surfaceX + " / " + imageSizeX + " - ratioH : " + ratioHeight + ", " + surfaceY + " / " + imageSizeY);
        Logger.e("aspect - ratioMax : " + ratioMax + ", sWidth : " + viewWidth + " sHeight" + viewHeight + " " + ((float)surfaceX / viewWidth) + " " + ((float)surfaceY / viewHeight));

        final float heightRatio = (float)surfaceY / viewHeight;
        final float widthRatio = (float)surfaceX / viewWidth;

        float[] texCoord;
        float[] vertCoord;

        texCoord = TextureCoords.getCoords(imageRotation, flipHorizontal, flipVertical);

        if (scaleType == GLTextureAll.ScaleType.CENTER_CROP) {
            // In the example, distHorizontal = (1 - 1/2.370)/2, about 0.289, and distVertical = 0,
            // so x samples [0.289, 0.711]: the middle 42% of the width fills the whole surface.
            final float distHorizontal = (1 - 1 / heightRatio) / 2;
            final float distVertical = (1 - 1 / widthRatio) / 2;
            texCoord = new float[] {
                    flipCoord(texCoord[0], distHorizontal), flipCoord(texCoord[1], distVertical),
                    flipCoord(texCoord[2], distHorizontal), flipCoord(texCoord[3], distVertical),
                    flipCoord(texCoord[4], distHorizontal), flipCoord(texCoord[5], distVertical),
                    flipCoord(texCoord[6], distHorizontal), flipCoord(texCoord[7], distVertical),
            };
            // The cropped image fills the whole surface.
            vertCoord = vertexCoords;
        } else {
            // In the same example, x stays at ±1 and y becomes about ±0.422, which leaves bars
            // above and below the image.
            vertCoord = new float[] { vertexCoords[0]/widthRatio, vertexCoords[1]/heightRatio, vertexCoords[2]/widthRatio, vertexCoords[3]/heightRatio, vertexCoords[4]/widthRatio, vertexCoords[5]/heightRatio, vertexCoords[6]/widthRatio, vertexCoords[7]/heightRatio };
        }

        // updateLayout can run on the caller's thread through setImageRotation while
        // renderToTarget reads these buffers on the GL thread.
        previewVertexBuffer.clear();
        previewVertexBuffer.put(vertCoord).position(0);

        previewTexBuffer.clear();
        previewTexBuffer.put(texCoord).position(0);
    }

    /**
     * Treats any nonzero texture coordinate as 1, so getCoords must return only 0s and 1s. For
     * example, 1 with 0.289 gives 0.711, and 0 gives 0.289.
     */
    private float flipCoord(float value, float distance) {
        return (value != 0.0f ? 1.0f - distance : distance);
    }

    /**
     * Recomputes the layout immediately on the calling thread.
     */
    public void setImageRotation(ImageRotation rotation) {
        imageRotation = rotation;
        updateLayout();
    }

    public void setImageRotationAndFlip(ImageRotation rotation, boolean fh, boolean fv) {
        // The flips are stored before setImageRotation so that its updateLayout sees them together
        // with the rotation.
        flipHorizontal = fh;
        flipVertical = fv;
        setImageRotation(rotation);
    }

    public ImageRotation getImageRotation() {
        return imageRotation;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    /**
     * Reads outputFrame, the final image, through its plain read rather than the pre-bound one.
     */
    public Bitmap getOutputBitmap(int btweak, boolean deblur, boolean extended) {
        return outputFrame.readBitmap(btweak, deblur, extended);
    }

    public Bitmap getOutputBitmapRaw(int btweak, boolean deblur, boolean extended) {
        return outputFrame.readBitmapPreBound(btweak, deblur, extended);
    }

    /**
     * Reads inputFrame, the source before the pipeline, through the plain read.
     */
    public Bitmap getInputBitmap(int btweak, boolean deblur, boolean extended) {
        return inputFrame.readBitmap(btweak, deblur, extended);
    }

    /**
     * Also passes the handler to videoPlayer; release clears only this class's reference.
     */
    public void setMessageHandler(WeakHandler h) {
        handler = h;
        if (videoPlayer != null) {
            videoPlayer.setMessageHandler(handler);
        }
    }

    protected void requestRender() {
        if (glThread != null) {
            glThread.requestRender();
        }
    }

    /**
     * Returns false unless the source is VIDEO.
     */
    public boolean startRecording(CaptureOption option, boolean forceW2xQ) {
        if (sourceType == SourceType.VIDEO && videoPlayer != null) {
            return videoPlayer.startRecording3(option, forceW2xQ);
        }
        return false;
    }

    public boolean isVideoReady() {
        if (sourceType == SourceType.VIDEO && videoPlayer != null) {
            return videoPlayer.isInitDone();
        }
        return false;
    }

    public boolean isVideoRecording() {
        if (sourceType == SourceType.VIDEO && videoPlayer != null) {
            return videoPlayer.isRecording();
        }
        return false;
    }

    /**
     * Ignored unless recording has already started, so it must be called after startRecording.
     */
    public void setFrameListener(FrameListener listener) {
        if (sourceType == SourceType.VIDEO && videoPlayer != null) {
            if (videoPlayer.isRecording()) videoPlayer.setFrameListener(listener);
        }
    }

    public void stopVideo() {
        if (sourceType == SourceType.VIDEO && videoPlayer != null) {
            videoPlayer.finishRecording();
        }
    }

    /**
     * 0x0 outside VIDEO mode; otherwise it is the encoder's size, which onSurfaceChanged passes to
     * videoPlayer.
     */
    public FrameSize getVideoSize() {
        if (sourceType != SourceType.VIDEO) {
            return new FrameSize(0, 0);
        }
        return videoPlayer == null ? new FrameSize(0, 0) : videoPlayer.getEncodeSize();
    }

    /**
     * 0x0 outside VIDEO mode; otherwise it is videoPlayer's output size.
     */
    public FrameSize getVideoPreviewSize() {
        if (sourceType != SourceType.VIDEO) {
            return new FrameSize(0, 0);
        }
        return videoPlayer == null ? new FrameSize(0, 0) : videoPlayer.getOutputSize();
    }

    
    public boolean isVideoAudioEnabled() {
        if (sourceType == SourceType.VIDEO && videoPlayer != null) {
            return videoPlayer.stopRecording();
        }
        return false;
    }

    /**
     * Checked only by onSurfaceChanged and the VIDEO branch of onSurfaceCreated;
     * setSourceType(VIDEO) resets it to false.
     */
    public void setPaused(boolean value) {
        paused = value;
    }
}
