/*
 * Draws each camera texture to the display and, when the RecordManager pool has a free
 * framebuffer, also into a pooled framebuffer that RecorderController encodes. Calls must follow
 * the lifecycle: onSurfaceCreated builds the encoder and filter, updateSurfaceSize stores sizes
 * and the view, and setInputSize builds the pool and sets initDone, without which drawFrame drops
 * frames. startRecording3 sets rotation and letterbox coordinates and can start an encoder
 * RenderThread sharing the view's EGL context, which then runs the GlWork passed to handle. Static
 * helpers pick FPS, encode size and collage cell rectangles.
 */
package com.elvaren.android.engine.video;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Build;

import com.elvaren.android.engine.filter.ImageRotation;
import com.elvaren.android.engine.filter.TextureCoords;
import com.elvaren.android.engine.video.record.CaptureOption;
import com.elvaren.android.engine.video.record.CodecConstants;
import com.elvaren.android.engine.video.record.EncoderParams;
import com.elvaren.android.engine.video.record.FrameListener;
import com.elvaren.android.engine.video.record.FrameSize;
import com.elvaren.android.engine.video.record.RecordManager;
import com.elvaren.android.engine.video.util.DeviceCapability;
import com.elvaren.android.engine.video.ogles.EglContextEnv;
import com.elvaren.android.engine.video.ogles.EglHelper;
import com.elvaren.android.engine.video.ogles.EglSharedEnv;
import com.elvaren.android.engine.video.ogles.GlSurfaceView;
import com.elvaren.android.engine.video.ogles.core.FrameHandler;
import com.elvaren.android.engine.video.ogles.core.GlFilter;
import com.elvaren.android.engine.video.ogles.core.GlWork;
import com.elvaren.android.engine.video.ogles.core.MultiFramebuffer;
import com.elvaren.android.engine.video.ogles.core.RenderThread;
import com.elvaren.android.engine.video.ogles.core.SubFramebuffer;
import com.elvaren.base.helper.WeakHandler;
import com.elvaren.base.helper.log.Logger;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer class capturing preview frames and storing them in a framebuffer. Asynchronously, these framebuffers are encoded.
 */
public class VideoRenderer implements FrameHandler
{
	/**
	 * drawFrame keeps per-frame logging on only while notWrittenCount is below this value.
	 */
	private static final int STOP_GUARD = 10;
	/**
	 * Number of framebuffers requested from RecordManager.init in setInputSize.
	 */
	private static final int MAX_NUM_XXX = 10;

	private RecorderController encoder;
	private GlFilter glRenderer = new GlFilter();

	/**
	 * Direct, native-order buffer of 4 bytes per float so GL can read it from native memory;
	 * filled in the constructor and used for the display draw.
	 */
	private FloatBuffer captureVertexBuffer = ByteBuffer.allocateDirect(CodecConstants.VERTEX_COORDS.length * 4).
	order(ByteOrder.nativeOrder()).
	asFloatBuffer();
	private FloatBuffer rotatedTexBuffer;
	private FloatBuffer encodeTexBuffer;
	/**
	 * Texture coordinates for the display draw, built from getCoords(NORMAL, false, true).
	 */
	private FloatBuffer captureTexBuffer;
	/**
	 * Texture coordinates for the pooled framebuffer draw; startRecording3 rewrites them for
	 * camera rotation and letterbox crop.
	 */
	private FloatBuffer previewTexBuffer;
	private FloatBuffer previewVertexBuffer;
	/**
	 * width and height are the surface size from updateSurfaceSize; frameWidth and frameHeight are
	 * the viewport of the display draw.
	 */
	private int width, height, frameWidth, frameHeight;
	/**
	 * Set true only by setInputSize and false by stopRendering; drawFrame ignores frames while it
	 * is false.
	 */
	private boolean initDone;
	private WeakHandler handler;

	private RenderThread encoderThread;
	private GlSurfaceView surfaceView;
	private long lastTimestamp;
	private int frameIndex;
	/**
	 * Counts NOT_WRITTEN results since the last WRITTEN_AND_ENCODED; other results leave it
	 * unchanged.
	 */
	private int notWrittenCount;

	/**
	 * Sets CodecConstants.FPS in stages, each stage overriding the last: a device-level default, a
	 * media-encoder value, the camera frame rate limit (9999 leaves FPS as is), then a cap of 20
	 * on low-CPU devices. Example: level 2, media encoder, SDK-dependent FPS, SDK 22 gives 20; a
	 * limit of 30 raises it to 30; a low-CPU device brings it back to 20.
	 */
	static public void configureFps()
	{
		final int devLevel = DeviceCapability.getDeviceLevel();

		// default.
		if (1 == devLevel) {
			CodecConstants.FPS = 10;
		} else if (2 == devLevel) {
			CodecConstants.FPS = 15;
		} else {
			CodecConstants.FPS = 20;
		}

		if (CodecConstants.USE_MEDIA_ENCODER) {
			if (CodecConstants.isSdkDependentFps()) {
				if (1 == devLevel) {
					CodecConstants.FPS = 15;
				} else if (DeviceCapability.getSdkVersion() < 21) {
					CodecConstants.FPS = 15;
				} else if (DeviceCapability.getSdkVersion() < 23) {
					CodecConstants.FPS = 20;
				} else {
					CodecConstants.FPS = 30;
				}
			} else {
				if (1 == devLevel) {
					CodecConstants.FPS = 15;
				} else {
					CodecConstants.FPS = 30;
				}
			}
		}

		// device limitation.
		if (CodecConstants.frameRateLimit != 9999 && CodecConstants.FPS != CodecConstants.frameRateLimit) {
			Logger.info("update to hw cam fps (" + CodecConstants.FPS + "!=" + CodecConstants.frameRateLimit + "*)");
			CodecConstants.FPS = CodecConstants.frameRateLimit;
		}

		if (DeviceCapability.isLowCpuDevice() && CodecConstants.FPS > 20) {
			Logger.info("low cpu device => fps 20");
			CodecConstants.FPS = 20;
		}

		Logger.info("SetupFPS: devLevel:" + devLevel + " MedeaEnc:" + CodecConstants.USE_MEDIA_ENCODER + " FPS:" + CodecConstants.FPS);
	}

	public VideoRenderer()
	{
		// position(0) after each put so GL reads from the first coordinate.
		captureVertexBuffer.put(CodecConstants.VERTEX_COORDS).position(0);

		rotatedTexBuffer = ByteBuffer.allocateDirect(CodecConstants.VERTEX_COORDS.length * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		encodeTexBuffer = ByteBuffer.allocateDirect(TextureCoords.COORDS.length * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		captureTexBuffer = ByteBuffer.allocateDirect(TextureCoords.COORDS.length * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		previewTexBuffer = ByteBuffer.allocateDirect(TextureCoords.COORDS.length * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		previewVertexBuffer = ByteBuffer.allocateDirect(CodecConstants.VERTEX_COORDS.length * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		previewVertexBuffer.clear();
		previewVertexBuffer.put(CodecConstants.VERTEX_COORDS);

		encodeTexBuffer.clear();
		encodeTexBuffer.put(TextureCoords.COORDS).position(0);
		previewTexBuffer.clear();
		previewTexBuffer.put(TextureCoords.COORDS).position(0);
		captureTexBuffer.clear();
		captureTexBuffer.put(TextureCoords.getCoords(ImageRotation.NORMAL, false, true)).position(0);

		initTexCoords();
		encoderThread = null;
		lastTimestamp = -1;
		initDone = false;
		frameIndex = 0;
		notWrittenCount = 0;
	}

	/**
	 * The encoder is created only while null, so it survives surface recreation until releaseGL2;
	 * glRenderer.init runs on every call. queryMaxTextureSize needs the current GL context that
	 * this callback runs with.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		if (encoder == null) {
			queryMaxTextureSize();
			EncoderParams encParam = new EncoderParams(CodecConstants.ENCODER_CONFIG);
			encoder = new RecorderController(this, encParam, handler);
		}

		if (glRenderer != null) {
			glRenderer.init();
		}
	}

	/**
	 * frameWidth and frameHeight are always updated. Returns false when the size is unchanged and
	 * setInputSize has already run, so the caller can skip reinitialising; otherwise it notifies
	 * the handler, stores the size and keeps the view for startEncoderThread.
	 */
	public boolean updateSurfaceSize(int vw, int vh, final int w, final int h, GlSurfaceView view)
	{
		Logger.info("memory w" + w + " h:" + h);

		frameWidth = vw;
		frameHeight = vh;

		if (width == w && height == h && initDone) {
			Logger.info("memory: onSurfaceChanged() size is the same => stop init from surface change");
			return false;
		}

		if (handler != null) {
			handler.sendEmptyMessage(6030);
		}
		width = w;
		height = h;

		// set for encoder thread.
		surfaceView = view;
		return true;
	}

	/**
	 * synchronized with captureFrame and finishRecording so a frame is not drawn while recording
	 * is being finished.
	 */
	public synchronized void drawFrame(long pts, int texName)
	{
		if (!initDone) {
			Logger.warn("onDrawFrame() initDone false");
			return;
		}

		CodecConstants.FRAME_LOG_ENABLED = notWrittenCount < STOP_GUARD;

		captureFrame(texName);
	}

	/**
	 * Initiates recording.
	 */
	public boolean startRecording3(CaptureOption camOption, boolean reverse)
	{
		// Returns false without an encoder or while already recording, leaving all buffers
		// untouched.
		if (encoder == null) {
			Logger.error("mCandyRecorder is null");
			return false;
		}

		if (encoder.isRecording()) {
			Logger.warn("Recording is already started. ignore startRecording()");
			return false;
		}

		// Portrait rotations pass the horizontal flip as the second argument; landscape passes
		// false and puts the inverted flip in the third.
		ImageRotation cameraRotation = toCameraRotation(camOption.rotation);
		boolean swap = ImageRotation.isPortrait(cameraRotation);
		float[] previewSrcVertex;
		Logger.info("Rotation:" + cameraRotation + " horzFlip:" + camOption.horizontalFlip);

		if (swap) {
			previewSrcVertex = TextureCoords.getCoords(cameraRotation, camOption.horizontalFlip, true);
		} else {
			previewSrcVertex = TextureCoords.getCoords(cameraRotation, false, !camOption.horizontalFlip);
		}

		// crop vertex for letterbox.
		float pr = (float) width / height;
		// Portrait compares preview width/height with output width/height; landscape uses output
		// height/width. Example: preview 1080x1920 gives pr 0.5625, portrait output 480x640 gives
		// er 0.75, so the crop runs.
		float er = (swap ? (float) camOption.outputRect.width() / camOption.outputRect.height() : (float) camOption.outputRect
				.height() / camOption.outputRect.width());

		Logger.info("startRecording:RenderPreview WH:" + width + "/" + height + " encoderOutWH:" +
				 camOption.outputRect.width() + "/" + camOption.outputRect.height());
		if (Math.abs(pr - er) > 0.01) {
			// Half the relative height difference; for 1080x1920 that is (1920-1080)/1920/2 =
			// 0.21875. It shifts the y values (odd indices) of the four corners, with the sign set
			// by rotation.
			final float edy = (float) (height - width) / height / 2;

			Logger.debug("mPreviewSrcVertex:crop:isPortrait:" + swap + "dy:" + edy);

			if (swap) {
				if (camOption.rotation == com.elvaren.android.engine.video.recorder.Rotation.CW_0) {
					previewSrcVertex[1] += edy;
					previewSrcVertex[3] += edy;
					previewSrcVertex[5] -= edy;
					previewSrcVertex[7] -= edy;
				} else {
					previewSrcVertex[1] -= edy;
					previewSrcVertex[3] -= edy;
					previewSrcVertex[5] += edy;
					previewSrcVertex[7] += edy;
				}
			} else {
				previewSrcVertex[1] += edy;
				previewSrcVertex[3] -= edy;
				previewSrcVertex[5] += edy;
				previewSrcVertex[7] -= edy;
			}
		}//crop vertex for letterbox.

		// create encoder thread.
		if (encoderThread == null && (CodecConstants.ENCODER_MULTI_THREAD == null || CodecConstants.ENCODER_MULTI_THREAD
					.booleanValue())) {
			// Runs only when ENCODER_MULTI_THREAD is unknown (null) or true. Polls every 50 ms
			// until the thread reports its init result, then stores it, so a false result stops
			// later recordings from starting the thread. An interrupt is printed and polling goes
			// on.
			startEncoderThread(surfaceView);
			while (true) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Boolean initResult = encoderThread.getInitResult();
				if (initResult != null) {
					CodecConstants.ENCODER_MULTI_THREAD = initResult;
					break;
				}
			}
		}

		Logger.info("VideoGlobal.ENCODER_MULTI_THREAD:" + CodecConstants.ENCODER_MULTI_THREAD);

		// update for rotation.
		previewTexBuffer.clear();
		previewTexBuffer.put(previewSrcVertex).position(0);

		// Output path, format and size must be set before startRecording2 begins recording.
		encoder.setOutput(camOption.outputPath, camOption.outputFormat, camOption.outputRect.width(), camOption.outputRect
				.height());
		encoder.setTotalRecTime(CodecConstants.TOTAL_REC_TIME);
		encoder.startRecording2(CodecConstants.RECORD_MODE, CodecConstants.USE_MEDIA_ENCODER);

		return true;
	}

	public void setFrameListener(FrameListener frameListener)
	{
		if (encoder != null) {
			encoder.stopRecording2(frameListener);
		}
	}

	public void setMessageHandler(WeakHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * Forwards to encoder.onTouch; needs onSurfaceCreated to have created the encoder.
	 */
	public synchronized void finishRecording()
	{
		encoder.onTouch();
	}

	/**
	 * Releases the pool and clears initDone before stopping the encoder thread, so drawFrame stops
	 * using pooled framebuffers.
	 */
	public void stopRendering()
	{
		//release all framebuffering.
		RecordManager.getInstance().releaseFramebuffers();

		initDone = false;

		stopEncoderThread();
		encoderThread = null;
	}

	/**
	 * Clearing the encoder lets the next onSurfaceCreated build a new one.
	 */
	public void releaseGL2()
	{
		Logger.warn("memory: releaseGL()");

		stopRendering();

		handler = null;

		if (encoder != null) {
			encoder.release2();
			encoder = null;
		}

		MultiFramebuffer.checkGlError("releaseGL");
	}

	public boolean isInitDone()
	{
		return initDone;
	}

	public boolean isRecording()
	{
		return (encoder != null ? encoder.isRecording() : false);
	}

	/**
	 * Starts at 360x480 and raises it to 720x960 on Lollipop or later with device level above 2.
	 * Portrait rotations put the long edge in width: level 3 on Lollipop with CW_90 gives 960x720.
	 */
	static public FrameSize computeEncodeSize(com.elvaren.android.engine.video.recorder.Rotation rotation)
	{
		boolean isPortrait = rotation == com.elvaren.android.engine.video.recorder.Rotation.CW_90
				|| rotation == com.elvaren.android.engine.video.recorder.Rotation.CW_270;
		int shortEdge = 360;
		int longEdge = 480;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && DeviceCapability
					.getDeviceLevel() > 2) {
				shortEdge = 720;
				longEdge = 960;
			} else {
				// Jelly Bean MR2 and later get 480x640 except with the media encoder on a limited
				// device in landscape.
				if (!CodecConstants.USE_MEDIA_ENCODER || (!DeviceCapability.isLimitedDevice() || isPortrait)) {
					shortEdge = 480;
					longEdge = 640;
				}
			}
		}

		return isPortrait ? new FrameSize(
				longEdge,
				shortEdge) : new FrameSize(
				shortEdge,
				longEdge);
	}

	/**
	 * Splits iSize into numCols x numRows equal cells whose aspect follows inputFrameRatio, and
	 * overwrites iSize with the grid's total size; it may also swap iSize. Example: 480x640, 2x2,
	 * ratio 0.75, portrait: cell height alignTo(320, 4) = 320, width alignTo(240, 8) = 240, so
	 * output stays 480x640.
	 */
	static public Rect[] computeRects(FrameSize iSize, int numCols, int numRows, float
									  inputFrameRatio, com.elvaren.android.engine.video.recorder.Rotation cameraRotation)
	{
		FrameSize inputSize = new FrameSize();
		inputSize.width = iSize.width;
		inputSize.height = iSize.height;

		boolean square = iSize.width == iSize.height;

		FrameSize cellSize = new FrameSize();
		final float frameRatio = com.elvaren.android.engine.video.recorder.Rotation.isPortrait(cameraRotation) ? inputFrameRatio : 1 /
																				inputFrameRatio;

		// Rows drive the cell size when there are more rows, or a square grid in portrait;
		// otherwise columns drive it after making iSize landscape.
		if (numCols <= numRows && (numCols != numRows || com.elvaren.android.engine.video.recorder.Rotation.isPortrait(cameraRotation))) {
			cellSize.height = alignTo(iSize.height / numRows, square ? 8 : 4);
			cellSize.width = alignTo(Math.round(cellSize.height * frameRatio), 8);
		} else {
			if (iSize.width < iSize.height) {
				inputSize.swap();
				iSize.swap();
			}

			cellSize.width = alignTo(iSize.width / numCols, 8);
			cellSize.height = alignTo(Math.round(cellSize.width * (1.0f / frameRatio)), square ? 8 : 4);
		}

		// determine new total outputSize for whole collages
		iSize.width = cellSize.width * numCols;
		iSize.height = cellSize.height * numRows;

		Logger.debug("Coll:inputOutWH:" + inputSize.width + "/" +
				 inputSize.height + " col:" + numCols + " " +
				 numRows + " rot:" + com.elvaren.android.engine.video.recorder.Rotation.isPortrait(cameraRotation) + " " +
				 "colWH:" + cellSize.width + "/" +
				 cellSize.height + " outWH:" + iSize.width + "/" +
				 iSize.height + "");

		// create Rectangles
		Rect[] rects = new Rect[numCols * numRows];
		int offsetX = 0;
		int offsetY = 0;
		final int cellWidth = cellSize.getWidth();
		final int cellHeight = cellSize.getHeight();

		// Row-major: rect index is y * numCols + x, and cells tile from the origin with no gaps.
		for (int y = 0; y < numRows; y++) {
			for (int x = 0; x < numCols; x++) {
				rects[y * numCols + x] = new Rect(offsetX + cellWidth * x,
												  offsetY + cellHeight * y,
												  offsetX + cellWidth * (x + 1),
												  offsetY + cellHeight * (y + 1));
			}
		}

		return rects;
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// OPERATIONS
	//////////////////////////////////////////////////////////////////////////////////////////

	public FrameSize getEncodeSize()
	{
		// Returns the surface size from updateSurfaceSize, not the encoder output size.
		return new FrameSize(
				width,
				height);
	}

	public FrameSize getOutputSize()
	{
		// Returns 0x0 when no encoder exists.
		return (encoder == null ? new FrameSize(
				0,
				0) : encoder.getOutputSize());
	}

	/**
	 * A texName of -1 skips all drawing and the flush. Otherwise the frame goes into a pooled
	 * framebuffer when one is free, is always drawn to the display, and then goes to the encoder
	 * with the pooled buffer or null.
	 */
	private synchronized void captureFrame(int texName)
	{
		long start = System.currentTimeMillis();
		long prof = System.currentTimeMillis();

		if (texName != -1) {
			try {
				SubFramebuffer collageFramebuf;

				// check preview-store condition.
				boolean previewStoreCond = false;
				// With the pool exhausted the frame is still displayed, but the encoder gets null.
				if (RecordManager.getInstance().getFreeCount() != 0) {
					previewStoreCond = true;
				}
				if (CodecConstants.FRAME_LOG_ENABLED) {
					Logger.verbose("Record previewStoreCond(" + previewStoreCond + ")");
				}

				if (previewStoreCond) {
					collageFramebuf = RecordManager.getInstance().obtainFramebuffer();

					// The draw goes into the attached framebuffer at the pool's size; detach
					// restores the default target before the display draw.
					collageFramebuf.attach();
					// render
					glRenderer.draw(texName,
									previewVertexBuffer,
									previewTexBuffer,
									RecordManager.getInstance().getWidth(),
									RecordManager.getInstance().getHeight(),
									true);

					collageFramebuf.detach();

				} else {
					collageFramebuf = null;
				}

				frameIndex = texName;

				// render main output to display.
				glRenderer.draw(texName,
								captureVertexBuffer,
								captureTexBuffer,
								frameWidth,
								frameHeight,
								true);

				RecorderController.WriteResult recRet = encoder
						.recordFrame(surfaceView, collageFramebuf, start);

				if (CodecConstants.FRAME_LOG_ENABLED) {
					Logger.info("recRet:" + recRet);
				}

				// A NOT_WRITTEN framebuffer goes back to the pool here; after any other result
				// this method does not recycle it.
				if (collageFramebuf != null) {
					if (recRet == RecorderController.WriteResult.NOT_WRITTEN) {
						notWrittenCount++;
						RecordManager.getInstance().recycleFramebuffer(
								collageFramebuf,
								true);

					} else if (recRet == RecorderController.WriteResult.WRITTEN_AND_ENCODED) {
						notWrittenCount = 0;
					}
				}

				long endTime = System.currentTimeMillis();
				if (CodecConstants.FRAME_LOG_ENABLED) {
					Logger.verbose("onDrawFrameCapture()-Prof " + (endTime - prof));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("error!");
			}

			GLES20.glFlush();
		}
	}

	/**
	 * Builds a pool of MAX_NUM_XXX framebuffers at w x h and is the only place that enables
	 * drawFrame.
	 */
	public void setInputSize(int w, int h)
	{
		Logger.info(" inW:" + w + " inH:" + h + " texNum:" + MAX_NUM_XXX);

		RecordManager.getInstance().init(w, h, false, MAX_NUM_XXX);
		initDone = true;
	}

	public boolean isFrameReady()
	{
		return RecordManager.getInstance().isReady();
	}

	//=====================================================================================
	// MULTI THREAD for ENCODER
	//=====================================================================================

	private void startEncoderThread(GlSurfaceView view)
	{
		// Any running encoder thread is stopped first. Both EGL set-ups take the view's GL thread
		// context as shared context, so the encoder thread can use GL objects from the render
		// thread. view must be non-null, so updateSurfaceSize must run first.
		Logger.trace();

		stopEncoderThread();

		EglHelper eglContextEnv;

		if (DeviceCapability.useSharedEglContext()) {
			eglContextEnv = new EglSharedEnv(
					null,
					view.glThread.getEglContext());
			eglContextEnv.init();
		} else {
			eglContextEnv = new EglContextEnv(new WeakReference<>(null));
			((EglContextEnv) eglContextEnv).setSharedContext(view.glThread.getEglContext());
		}

		this.encoderThread = new RenderThread(eglContextEnv);
		this.encoderThread.start();
	}

	/**
	 * quit then waits at most 100 ms, so the thread may still be alive on return.
	 */
	private void stopEncoderThread()
	{
		if (encoderThread != null && encoderThread.isAlive()) {
			encoderThread.quit();
			try {
				encoderThread.join(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Queues work on the encoder thread; encoderThread must exist, so call this only after
	 * startRecording3 started it and before stopRendering.
	 */
	@Override
	public void handle(GlWork work)
	{
		encoderThread.enqueue(work);
	}

	/**
	 * CW_0, CW_90 and CW_180 map directly; any other value, null included, gives ROTATION_270.
	 */
	ImageRotation toCameraRotation(com.elvaren.android.engine.video.recorder.Rotation materialRotation)
	{
		return materialRotation == com.elvaren.android.engine.video.recorder.Rotation.CW_0 ?
				ImageRotation.NORMAL : materialRotation == com.elvaren.android
				.engine.video.recorder.Rotation.CW_90 ? ImageRotation.ROTATION_90 : materialRotation == com
				.elvaren.android.engine.video.recorder.Rotation.CW_180 ? ImageRotation.ROTATION_180 :
						ImageRotation
				.ROTATION_270;
	}

	private void initTexCoords()
	{
		float[] texCoords = {
			0.0f,
			1.0f,
			1.0f,
			1.0f,
			0.0f,
			0.0f,
			1.0f,
			0.0f,};

		Matrix mtx = new Matrix();
		mtx.postRotate(0.0f, 0.5f, 0.5f);
		mtx.mapPoints(texCoords);

		rotatedTexBuffer = ByteBuffer.allocateDirect(texCoords.length * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		rotatedTexBuffer.put(texCoords)
				.position(0);
	}

	/**
	 * Must run with a current GL context; the limit goes to DeviceCapability for later size
	 * checks.
	 */
	private void queryMaxTextureSize()
	{
		int[] v = new int[1];
		GLES20.glGetIntegerv(
				GLES20.GL_MAX_TEXTURE_SIZE,
				v,
				0);

		// store device max texture capability.
		DeviceCapability.setMaxTextureSize(v[0]);
	}

	/**
	 * Rounds item up to the next multiple of a: alignTo(243, 8) = 248, alignTo(240, 8) = 240.
	 */
	static int alignTo(int item, int a)
	{
		int retVal = item % a;
		if (retVal != 0) {
			retVal = item + (a - retVal);
		} else {
			retVal = item;
		}

		return retVal;
	}

	/**
	 * Returns whether recording was active before the stop; needs a non-null encoder.
	 */
	public boolean stopRecording()
	{
		boolean recording = encoder.isRecording();
		encoder.stopRecording2(FrameListener.FINISH);
		return recording;
	}
}
