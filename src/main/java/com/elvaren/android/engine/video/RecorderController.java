/*
 * Runs a recording session as a state machine that each call to recordFrame advances by one step.
 * SIGNAL_START does the setup and starts an init thread, INIT_DONE_AND_TIMER_NOT_SET waits out a
 * start delay, RECORDING_IN_LOOP stamps and encodes frames, and SIGNAL_END starts a thread that
 * stops everything and returns to RECORDING_OFF. Frames go either to a SurfaceEncoder or, through
 * a bounded queue, to a GlWorker that converts them to YUV and reads them into the FFmpeg video
 * pool for a MuxThread. Touch counts toggle pause at the next loop frame, and paused time is
 * subtracted from the timestamps. recStatus is shared by the frame thread, the init and stop
 * threads and outside callers; transitions happen under statusLock, and the pause fields are
 * guarded by touchCounter's monitor.
 */
package com.elvaren.android.engine.video;

import android.opengl.GLES20;
import android.os.Process;
import android.util.Log;

import com.elvaren.android.engine.video.encoder.HwMuxer;
import com.elvaren.android.engine.video.encoder.PcmEncoderSink;
import com.elvaren.android.engine.video.encoder.SurfaceEncoder;
import com.elvaren.android.engine.video.record.CodecConstants;
import com.elvaren.android.engine.video.record.EncoderParams;
import com.elvaren.android.engine.video.record.FrameInfo;
import com.elvaren.android.engine.video.record.FrameListener;
import com.elvaren.android.engine.video.record.FrameSize;
import com.elvaren.android.engine.video.record.RecordManager;
import com.elvaren.android.engine.video.record.RecordState;
import com.elvaren.android.engine.video.record.WorkQueue;
import com.elvaren.android.engine.filter.ImageRotation;
import com.elvaren.android.engine.filter.TextureCoords;
import com.elvaren.android.engine.video.util.DeviceCapability;
import com.elvaren.android.engine.video.jni.NativeGL;
import com.elvaren.android.engine.video.ogles.EglSharedEnv;
import com.elvaren.android.engine.video.ogles.GlSurfaceView;
import com.elvaren.android.engine.video.ogles.core.FrameHandler;
import com.elvaren.android.engine.video.ogles.core.GlFilter;
import com.elvaren.android.engine.video.ogles.core.GlWork;
import com.elvaren.android.engine.video.ogles.core.MultiFramebuffer;
import com.elvaren.android.engine.video.ogles.core.SubFramebuffer;
import com.elvaren.android.engine.video.ogles.core.YuvRenderer;
import com.elvaren.base.helper.WeakHandler;
import com.elvaren.base.helper.log.Logger;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Candy Recorder Controller
 */
public class RecorderController 
{
    private static final String logTag = RecorderController.class.getSimpleName();

    /**
     * Parameter data for recording
     */
    private EncoderParams recordContext;

    /**
     * Target for the numbered status messages sent during init, pause, resume and stop, and for
     * the runnable that releases stopLock.
     */
    private WeakHandler handler = null; // for UI messages
    /**
     * Software-mode worker used only in sync readback mode: created and prepared on the frame
     * thread at SIGNAL_START, driven one frame at a time from enqueueFrameInfo, and finished on
     * the first RECORDING_OFF frame that carries a view.
     */
    private GlWork glWorker;
    /**
     * Current stage of the session. It is written by the frame path, the init thread, the stop
     * threads and startRecording2, hence volatile; transitions that must not race are made under
     * statusLock.
     */
    private volatile RecordState recStatus; // status for processing
    /**
     * Used only as the monitor for processFrame and for the final switch back to RECORDING_OFF, so
     * a stop request cannot change the state while a frame is in the middle of a transition.
     */
    private Object statusLock; // lock for recStatus control
    /**
     * Held from a stopRecording2 call until its follow-up runnable on the handler releases it;
     * stop requests made in the meantime are dropped.
     */
    private ReentrantLock stopLock;

    /**
     * Milliseconds after startRecording2 before the INIT_DONE_AND_TIMER_NOT_SET stage lets
     * recording begin; stopRecording2 sets it to zero to skip the wait.
     */
    private long waitTime; // how much time to wait since start setting
    /**
     * Wall-clock milliseconds taken at startRecording2; the start delay is measured from this
     * value.
     */
    private long startTime;

    /**
     * Touches since the last loop frame. Only the parity matters: an odd count toggles pause or
     * resume. The object is also the monitor that guards pauseStartTime and resumeTime.
     */
    private AtomicInteger touchCounter;

    /**
     * Frame handler that receives a fresh GlWorker in async readback mode.
     */
    private FrameHandler glThread;
    /**
     * Software mux thread, rebuilt by each initRecorder2 in software mode, started once the start
     * delay ends and awaited during stop.
     */
    private MuxThread muxer; // muxer thread (SW)

    /**
     * Created at SIGNAL_START in hardware mode; receives loop frames directly and is stopped in
     * stopAVThreads2.
     */
    private SurfaceEncoder surfaceEncoder; // HW encoder

    private final boolean audioDisabled = false;
    /**
     * Started at SIGNAL_START when AUDIO_RECORDING is set; it is paused, resumed and joined
     * alongside the video path.
     */
    private AudioRecorderThread audioThread; // for audio recording
    /**
     * Built only in hardware mode with audio enabled, on top of the SurfaceEncoder's muxer.
     */
    private PcmEncoderSink audioEncoder; // for hw audio encoding

    /**
     * Bounded hand-off (capacity 10) from enqueueFrameInfo to GlWorker.draw. It holds NORMAL
     * frames and, at stop, EOF markers.
     */
    private WorkQueue<FrameInfo> infoQueue; // bridge, queueFrame =>
    // video thread

    private boolean processingStop; // under stopping sequence(not possible
    // to duplicate)
    private FrameListener stopMode;
    /**
     * When true, processFrame ends the session itself once the pause-adjusted time or the encoded
     * frame count reaches the CodecConstants.REC_TIME_SEC limit. initRecorder2 leaves it false
     * only when audio is enabled and the device uses the audio clock.
     */
    private boolean checkTimeElapse; // flag for end check by elapsed time
    // and frame count
    private volatile long pauseStartTime, resumeTime; // internal pause time
    // measure
    private final int PAUSE_REQUESTED = -1;
    /**
     * pauseStartTime and resumeTime hold either one of these negative markers or a pts. The pairs
     * mean: RUNNING/RUNNING while recording; PAUSE_REQUESTED/RUNNING until the next frame stamps
     * the pause; pts/RUNNING while paused; pts/RESUME_REQUESTED until the next frame ends the
     * pause. The markers are negative so they can be told apart from real timestamps.
     */
    private final int RESUME_REQUESTED = -2;

    private final int RUNNING = -3;// default value for time reset

    /**
     * Chosen for each session by startRecording2; it selects the SurfaceEncoder path instead of
     * the MuxThread and GlWorker path.
     */
    private boolean isHardwareEncode; // HW encode flag

    /**
     * Builds the queue and locks and starts in RECORDING_OFF, so nothing is encoded until
     * startRecording2 and later recordFrame calls. recContext is kept by reference and written by
     * setOutput, setTotalRecTime and the session itself.
     */
    public RecorderController(FrameHandler RGLThread,
            EncoderParams recContext, WeakHandler handler) {

        Log.v(logTag, "CandyRecorderController()");

        this.handler = handler;
        this.glThread = RGLThread;

        // Recording info
        recordContext = recContext;

        // touchCounter
        touchCounter = new AtomicInteger(0);

        // frame queue creation
        infoQueue = new WorkQueue<FrameInfo>(10);

        // statusLock, flag part
        statusLock = new ReentrantLock();

        // initialize state
        recStatus = RecordState.RECORDING_OFF;

        stopLock = new ReentrantLock();
    }

    /**
     * Must be called before the session's init runs: a zero width or height, or a null video path,
     * makes initRecorder2 fail. Nothing happens when the controller was built without
     * EncoderParams.
     */
    public void setOutput(String outVideo, String outAudio, int outW, int outH) {
        Log.d(logTag, "setOutput:WH:" + outW + "/" + outH);

        if (recordContext != null) {
            recordContext.outVideoPath = outVideo;
            recordContext.pcmPath = outAudio;

            recordContext.outWidth = outW;
            recordContext.outHeight = outH;

        }
    }

    /**
     * A totalRecTime of 0 makes initRecorder2 fail; elsewhere in this class the value is only
     * logged, because the automatic end uses CodecConstants.REC_TIME_SEC. durationMillis gets an
     * int cast, which wraps for values above Integer.MAX_VALUE.
     */
    public void setTotalRecTime(long mTotalRecTime) {
        if (recordContext != null) {
            recordContext.totalRecTime = mTotalRecTime;
            recordContext.durationMillis = (int) mTotalRecTime;
        }
    }

    /**
     * Only arms the session by setting SIGNAL_START; the next recordFrame call does the actual
     * setup. waitTime is in milliseconds, counted from this call.
     */
    public void startRecording2(int waitTime, boolean hw) {

        // A stop still in progress is waited out by polling once per frame interval (1000 / FPS
        // ms, e.g. 33 ms at 30 fps) until the stop thread sets RECORDING_OFF. The loop has no
        // timeout.
        while (recStatus == RecordState.SIGNAL_END) {// if status is
            // SIGNAL_END, must wait
            // until recording is
            // finished
            Log.d(logTag,
                    "startRecording():RecStatus.SIGNAL_END => wait RECORDING_OFF");

            try {
                Thread.sleep(1000 / CodecConstants.FPS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Any state other than RECORDING_OFF means a session is live, so the request is only
        // logged.
        if (recStatus == RecordState.RECORDING_OFF) {
            Log.i(logTag,
                    "startRecording():recStatus RECORDING_OFF => SIGNAL_START");

            recStatus = RecordState.SIGNAL_START;
            this.waitTime = waitTime;

            startTime = System.currentTimeMillis();

            // hw recording use
            this.isHardwareEncode = hw;

            // FINISH is the default end mode; stopRecording2 replaces it only when it actually
            // ends a running loop.
            stopMode = FrameListener.FINISH;
            processingStop = false;

        } else {
            // already recording in progress
            Log.w(logTag,
                    "startRecording():Launch failed encoder already running = "
                            + recStatus);
        }
    }

    /**
     * Called once per rendered frame on the GL thread. pts is in milliseconds, since it is
     * compared against REC_TIME_SEC * 1000. Returns NOT_WRITTEN when the frame was skipped.
     */
    public WriteResult recordFrame(GlSurfaceView glView, SubFramebuffer buffer,
            long pts) {
        try {
            return processFrame(glView, buffer, pts);
        } finally {
        }

    }

    /**
     * Only marks the request; the next RECORDING_IN_LOOP frame replaces the marker with its own
     * pts and pauses audio. processFrame also calls this while already holding the same monitor,
     * which works because Java monitors are reentrant.
     */
    public void pauseRecording() {// flag recording pause
        synchronized (touchCounter) {
            pauseStartTime = PAUSE_REQUESTED;
        }
    }

    /**
     * Only marks the request; the next loop frame adds the pause length to the total and resets
     * both fields to RUNNING.
     */
    public void resumeRecording() {// flag recording resume
        synchronized (touchCounter) {
            resumeTime = RESUME_REQUESTED;
        }
    }

    /**
     * Returns at once and does the stop on a new thread. Requests are ignored while stopLock is
     * held, or when the session is not between SIGNAL_START and RECORDING_IN_LOOP.
     */
    public void stopRecording2(final FrameListener stopMode) {
        Logger.debug(logTag, "stopRecording():stopMode:" + stopMode + " " + stopLock.isLocked() + " " + stopLock.isHeldByCurrentThread());

        if (!stopLock.isLocked() && !stopLock.isHeldByCurrentThread()) {
            stopLock.tryLock();

            if (RecordState.SIGNAL_START.getLevel() <= recStatus.getLevel()
                    && recStatus.getLevel() <= RecordState.RECORDING_IN_LOOP.getLevel()) {
                // if in the middle of recording = do following work
                Logger.debug(logTag, "stopRecording():1a");

                // let's wait to stop

                new Thread() {
                    @Override
                    public void run() {

                        Logger.debug(logTag, "stopRecording():b");

                        // Setting the delay to zero lets a session still in
                        // INIT_DONE_AND_TIMER_NOT_SET enter the loop on its next frame, so the
                        // poll below does not last the whole start delay.
                        waitTime = 0;// no more touch wait response

                        // Polls until the frame path reaches the loop. A failed init
                        // (RECORDING_OFF) or an automatic end (SIGNAL_END) leaves this request
                        // with nothing to stop.
                        while (recStatus.getLevel() != RecordState.RECORDING_IN_LOOP
                                .getLevel()) {
                            if (recStatus == RecordState.RECORDING_OFF
                                    || recStatus == RecordState.SIGNAL_END) {
                                break;
                            }
                            try {
                                Logger.debug(logTag,
                                        "wait video running for proper stop:recStatus:"
                                                + recStatus);
                                Thread.sleep(1000 / CodecConstants.FPS);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }

                        Logger.debug(logTag, "stopRecording():2");

                        // Checked again under statusLock because a frame may have switched to
                        // SIGNAL_END between the poll and here; only a still-running loop takes
                        // this request's mode.
                        synchronized (statusLock) {

                            if (recStatus == RecordState.RECORDING_IN_LOOP) {
                                RecorderController.this.stopMode = stopMode;
                                recStatus = RecordState.SIGNAL_END;// flag stop
                            }
                        }

                        Logger.debug(logTag, "stopRecording():3");

                        // This call drives the SIGNAL_END branch without waiting for another
                        // frame; that branch never reads the null view or buffer. If
                        // processingStop is already set, the call does nothing.
                        if (recStatus == RecordState.SIGNAL_END) {
                            processFrame(null, null, 0);// recStatus =
                            // SIGNAL_END => endRecording
                        }

                        Logger.debug(logTag, "stopRecording():4");

                        // The lock is released on the handler's thread, and only if that thread is
                        // the one that took it in stopRecording2, for example when stop was
                        // requested on the handler's own thread.
                        handler.post(new Runnable() {
                            public void run() {
                                Logger.debug(logTag,
                                        "stopRecording():5 "
                                                + stopLock
                                                .isHeldByCurrentThread());

                                try {
                                    if (stopLock.isHeldByCurrentThread()) {
                                        stopLock.unlock();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }

                }.start();

            } else {
                // not recording state
                Logger.debug(logTag,
                        "stopRecording():ignored due to recStatus:"
                                + recStatus);
                // Nothing to stop, so the lock is given back at once and the next request can be
                // handled.
                try {
                    if (stopLock.isHeldByCurrentThread()) {
                        stopLock.unlock();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Logger.debug(logTag, "stopRecording():lock is taken");
        }
    }

    /**
     * Stops the audio thread only when AUDIO_RECORDING is set, without joining it, then drops the
     * frame queue. Afterwards infoQueue is null, so a later initRecorder2 fails inside its try
     * block and returns false.
     */
    public void release2() {
        Log.i(logTag, "release()");

        // finish audio thread
        if (audioThread != null) {

            if (CodecConstants.AUDIO_RECORDING) {
                audioThread.signalStop2();
            }
        }
        audioThread = null;

        infoQueue.clear();

        infoQueue = null;

    }

    /**
     * True only when the state's level lies strictly between those of RECORDING_OFF and
     * SIGNAL_END; both of those states return false.
     */
    public boolean isRecording() {
        final int state = recStatus.getLevel();

        return RecordState.RECORDING_OFF.getLevel() < state
                && state < RecordState.SIGNAL_END.getLevel();
    }

    /**
     * Counts frames handed on in the loop, null-buffer frames included. It is reset in
     * initRecorder2 and again when the loop starts.
     */
    public int getEncodeCount() {
        return recordContext.encodeCount;
    }

    /**
     * Returns a new FrameSize from the current output settings on each call.
     */
    public FrameSize getOutputSize() {
        return new FrameSize(recordContext.outWidth, recordContext.outHeight);
    }

    // =============================== pause, resume control part
    public void onTouch() {
        // May be called from any thread. The next RECORDING_IN_LOOP frame reads the count and sets
        // it back to zero, so two touches between frames cancel out.
        touchCounter.incrementAndGet();
    }

    /**
     * Returns whether recording will be paused once pending touches are applied.
     */
    public boolean isPausedAfterChange(boolean isPaused) {
        boolean actualPaused;
        boolean willChange;
        boolean futureIsPaused;

        synchronized (touchCounter) {
            // Counts as paused only when the pause carries a positive pts and no resume is
            // pending. A pause request that no frame has applied yet still counts as not paused.
            actualPaused = pauseStartTime > 0 ? true : false;
            actualPaused = actualPaused ? resumeTime == RUNNING : actualPaused;
            // An odd number of pending touches flips the state at the next frame: 3 touches flip
            // it, 2 do not.
            willChange = touchCounter.get() % 2 == 1;
            // The flip is reported only when the caller passes isPaused true. Example:
            // pauseStartTime 4000, resumeTime RUNNING, 1 pending touch and isPaused true give
            // actualPaused true and a result of false.
            futureIsPaused = (isPaused && willChange) ? !actualPaused : actualPaused;
        }

        Log.d(logTag, "actualPaused:" + actualPaused + " willChange:"
                + willChange + " => futureIsPaused:" + futureIsPaused);

        return futureIsPaused;
    }

    /**
     * Runs on its own thread started at SIGNAL_START, so frames arriving meanwhile find
     * INIT_CALLED and are skipped. It resets the per-session timing and counters, builds the
     * software MuxThread when needed and moves the state to INIT_DONE_AND_TIMER_NOT_SET; it also
     * sets checkTimeElapse. A missing setting or any exception returns false, and the caller then
     * turns the state back to RECORDING_OFF.
     */
    private boolean initRecorder2() {
        boolean isSuccess = false;

        Log.i(logTag, "outW=" + recordContext.outWidth + " outH=" + recordContext.outHeight
                + " totalRecTime=" + recordContext.totalRecTime + " mOutVideoPath="
                + recordContext.outVideoPath + " mOutAudioPath=" + recordContext.pcmPath);

        // check status
        try {
            // checking other params
            if ((recordContext.outWidth == 0)
                    || (recordContext.outHeight == 0)
                    || ((recordContext.outVideoPath == null) || (recordContext.totalRecTime == 0))) {
                Log.w(logTag,
                        "initRecorder(): rCtx data not fullfilled");
                return false;
            }

            // first frame present time init value
            infoQueue.clear();
            // -1 means no loop frame has arrived yet; the first loop frame stores its pts here as
            // time zero for the encoded timestamps.
            recordContext.firstFrameTime = -1;// init value

            recordContext.pausedTimeTotal = 0;// init value 0:paused time total

            recordContext.encodeCount = 0;

            // RUNNING in both fields means recording and not paused.
            pauseStartTime = RUNNING;

            resumeTime = RUNNING;

            audioEncoder = null;

            if (!isHardwareEncode) {
                int w = recordContext.outWidth;
                int h = recordContext.outHeight;

                boolean audio = CodecConstants.isAudioEnabled();
                String outPath = recordContext.outVideoPath;
                FrameSize size = new FrameSize(w, h);

                // With audio the mux is given -1 as its total; otherwise it gets the fixed length
                // in milliseconds, e.g. 10000 for a REC_TIME_SEC of 10.
                long total = audio ? -1 : CodecConstants.REC_TIME_SEC * 1000;
                int fps = CodecConstants.FPS;

                muxer = new MuxThread(outPath, size, total, fps,
                        audio ? MuxThread.MuxMode.AUDIO_VIDEO
                                : MuxThread.MuxMode.VIDEO_ONLY, true);
            }

            // change status
            Log.i(logTag,
                    "Init done. mRecStatus = RecStatus.INIT_DONE_AND_TIMER_NOT_SET");
            // Written outside statusLock; because recStatus is volatile, the next frame sees it
            // and starts the start-delay check.
            recStatus = RecordState.INIT_DONE_AND_TIMER_NOT_SET;

            isSuccess = true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // set flag for timer condition check
        checkTimeElapse = !DeviceCapability.useAudioClock() || !CodecConstants
                .isAudioEnabled();
        Log.d(logTag, "mCondCheckTimeElapse:" + checkTimeElapse);

        return isSuccess;
    }

    /**
     * Queues one frame for the software path. In async readback mode the frame is only queued, for
     * the worker running on glThread. In sync mode the worker is run right here for that one
     * frame, so at most one normal frame sits in the queue at a time.
     */
    private void enqueueFrameInfo(SubFramebuffer buffer, long pts) {
        Log.i(logTag, "enqueueFrameInfoForEncoding");
        try {
            // queue array
            {
                FrameInfo info = new FrameInfo();

                // add reference, buffer is released after encoding
                info.set(pts, false, false, buffer);

                // glFinish makes sure all drawing into the frame's texture is complete before a
                // context on another thread samples it.
                if (CodecConstants.ASYNC_READBACK) {
                    GLES20.glFinish();
                }

                Log.v(logTag,
                        "mInfoEncodingBridge.offerLast2(info); ++++");
                // Blocks while the queue is full; an interrupt drops this frame and is only
                // logged.
                infoQueue.enqueue(info);

                // In sync mode, draw(false) takes exactly the entry just queued and converts it.
                // It runs on this thread, whose context created the worker's GL objects at
                // SIGNAL_START.
                if (!CodecConstants.ASYNC_READBACK) {
                    glWorker.draw(false);
                }
            }

        } catch (InterruptedException e) {
            Log.i(logTag, "InterruptedException");
        }
    }

    // sftw encoding by FFMPEG
    private void startSoftwareEncoding() {
        // Called only when the start delay ends, so muxing begins with the first loop frame. In
        // async readback mode a fresh worker is handed to glThread; in sync mode the worker
        // already exists from SIGNAL_START.
        Log.i(logTag, "startSWFFmpegEncoding()");

        // start muxer here
        muxer.start();

        if (CodecConstants.ASYNC_READBACK) {
            glThread.handle(new GlWorker(0));
        }

    }

    /**
     * In sync mode, draw(false) must take one EOF and return false; a true result means a normal
     * frame was still queued. The next frame on the GL thread then frees the worker's GL objects.
     */
    private void sendEofFrames() {
        try {
            FrameInfo eof = new FrameInfo();
            eof.setEof();
            Log.i(logTag, "mInfoEncodingBridge.put(EOF)");


            // The same EOF object is queued BUFFER_COUNT times, and put blocks while the queue is
            // full. In sync mode only one of them is consumed below; the rest stay queued until
            // the next initRecorder2 clears the queue.
            for (int i = 0; i < CodecConstants.BUFFER_COUNT; i++) {
                infoQueue.put(eof);
            }

            // Runs the worker once on the stopping thread to consume one EOF, which sets the mux
            // pts to -1 and signals it. This must happen before stopAVThreads2 waits for the mux
            // to end.
            if (!CodecConstants.ASYNC_READBACK) {
                // loop body executed inside this routine

                if (glWorker.draw(false)) {
                    throw new RuntimeException(
                            "EOF processing result should stop repeat!");
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns queued frames into mux input. Each NORMAL frame's texture is drawn into an output-size
     * framebuffer, converted by YuvRenderer, read with glReadPixels into native memory from the
     * FFmpeg video pool, then stamped and signalled. prepare, draw and finish must run on one GL
     * context.
     */
    private class GlWorker implements GlWork {
        /**
         * Identifier used only in log lines.
         */
        int base;

        // for SW encoding
        MultiFramebuffer framebuffers;
        GlFilter shaderProgram;
        YuvRenderer yuvRenderer;
        /**
         * Set by cancel and checked only between queue entries, so it cannot wake a draw that is
         * blocked on an empty queue.
         */
        boolean stopRequested;

        String tag = GlWorker.class.getSimpleName();

        FloatBuffer vertexCoords;
        FloatBuffer texCoords;

        public GlWorker(int blockBegin) {
            base = blockBegin;
            stopRequested = false;
        }

        /**
         * Creates every GL object the worker owns. It needs a current GL context and the output
         * size already set in recordContext.
         */
        @Override
        public void prepare() {
            Log.d(tag, "glWorkPre:base:" + base + "threadId:"
                    + Process.myTid() + " ++++");

            MultiFramebuffer.checkGlError("pre");

            framebuffers = new MultiFramebuffer();
            shaderProgram = new GlFilter();
            yuvRenderer = new YuvRenderer();

            Log.d(tag, "glWorkPre:01");

            yuvRenderer.createProgram();
            shaderProgram.init();
            yuvRenderer
                    .allocate(recordContext.outWidth, recordContext.outHeight);

            Log.d(tag, "glWorkPre:02");

            framebuffers.allocate(recordContext.outWidth, recordContext.outHeight, false,
                    CodecConstants.BUFFER_COUNT);

            MultiFramebuffer.checkGlError("post");

            Log.d(tag, "glWorkPre:03");

            // GL reads client vertex data from direct buffers in native byte order; each buffer is
            // sized as the float count times 4 bytes.
            vertexCoords = ByteBuffer
                    .allocateDirect(CodecConstants.CUBE_COORDS.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            texCoords = ByteBuffer
                    .allocateDirect(TextureCoords.COORDS.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();

            Log.d(tag, "glWorkPre:04");

            vertexCoords.clear();
            vertexCoords.put(CodecConstants.CUBE_COORDS).position(0);

            texCoords.clear();
            // Upright texture coordinates with no mirroring, so frames keep the source
            // orientation.
            texCoords.put(
                    TextureCoords.getCoords(ImageRotation.NORMAL, false,
                            false)).position(0);

            Log.d(tag, "glWorkPre:05");

            MultiFramebuffer.checkGlError("vertex");

            Log.d(tag, "glWorkPre:base:" + base + " ----");
        }

        /**
         * With repeatMode false it handles exactly one queue entry. With true it keeps taking
         * entries until an EOF or other non-normal entry, an interrupt or cancel. Returns true
         * when the last entry handled was a normal frame and false otherwise.
         */
        @Override
        public boolean draw(boolean repeatMode) {
            boolean yet = false;
            boolean canceled = false;

            try {

                do {

                    // Blocks until an entry is available.
                    FrameInfo info = infoQueue.takeFirst();

                    FrameInfo.Type type = info.getType();

                    yet = type != FrameInfo.Type.NORMAL;

                    if (type == FrameInfo.Type.NORMAL) {
                        Log.i(tag, base + ":Normal Frame");

                        long start = System.currentTimeMillis();

                        // first half, draw
                        framebuffers.attachTexture(0);

                        // Scales the source texture to the output size in framebuffer 0 before the
                        // YUV conversion.
                        shaderProgram.draw(info.getFramebuffer().getTextureId(),
                                vertexCoords, texCoords,
                                framebuffers.getWidth(),
                                framebuffers.getHeight(), true);
                        yuvRenderer.bindOutput();

                        yuvRenderer.render(
                                framebuffers.getTextureIdAt(0), false);

                        // read back the rendered frame into the mux video pool
                        FFmpeg.muxLock.lockInterruptibly();
                        {
                            // The whole exchange with the pool happens while FFmpeg.muxLock is
                            // held. getVideoSemiFrame returns 0 or -1 as failure codes; in both
                            // cases nothing is written and no pts is set.
                            long addr = FFmpeg.getVideoSemiFrame();

                            Log.d(tag,
                                    "encodeCnt:"
                                            + getEncodeCount()
                                            + " semiFrame:"
                                            + addr);

                            if (addr == 0) {
                                Log.e(tag, "null addr");
                            } else if (addr == -1) {
                                Log.e(tag, "encoder closed");

                            } else {
                                // A result of 0 from isMuxAlive means the pool is gone: the frame
                                // is dropped, but its framebuffer is still released below.
                                if (FFmpeg.isMuxAlive() == 0) {
                                    Log.i(tag,
                                            "muxVideoPool is released (skip processing)");
                                } else {
                                    long poolBufferAddr = FFmpeg.VideoPoolGetBuffAddr(addr);
                                    Log.d(tag,
                                            "working "
                                                    + yuvRenderer
                                                    .getOutputWidth()
                                                    + " "
                                                    + yuvRenderer
                                                    .getOutputHeight()
                                                    + " addr:"
                                                    + poolBufferAddr);

                                    // Reads RGBA bytes of the YUV renderer's output, width by
                                    // height pixels, straight to the native pool address, so that
                                    // buffer must hold at least width * height * 4 bytes.
                                    NativeGL.glReadPixels(0,
                                            0,
                                            yuvRenderer
                                                    .getOutputWidth(),
                                            yuvRenderer
                                                    .getOutputHeight(),
                                            GLES20.GL_RGBA,
                                            GLES20.GL_UNSIGNED_BYTE,
                                            poolBufferAddr);

                                    // Converts the millisecond pts to a frame index: pts 2000 ms
                                    // at 30 fps gives round(2000 * 30 / 1000) = 60.
                                    int ptsUs = Math.round(info
                                            .getPts()
                                            * CodecConstants.FPS
                                            / 1000.0F);

                                    FFmpeg.setVideoPoolPts(ptsUs);

                                    Log.d(tag, "setPts(C) ts:"
                                            + info.getPts()
                                            + " fps:"
                                            + CodecConstants.FPS
                                            + " pts:" + ptsUs);

                                    FFmpeg.signalVideoProduced();

                                }
                            }

                        }
                        // The lock is released before the framebuffer goes back to the pool, so
                        // the pool release never runs under muxLock.
                        FFmpeg.muxLock.unlock();
                        SubFramebuffer fb = info.getFramebuffer();

                        // The FrameInfo reference kept the framebuffer alive until now; once read,
                        // it is handed back to RecordManager.
                        RecordManager.getInstance().release(fb, false);

                        yuvRenderer.unbindOutput();

                        long ptsGap = System.currentTimeMillis() - start;

                        Log.v(tag, base + "::glReadPixel:" + ptsGap);

                    } else if (type == FrameInfo.Type.EOF) {
                        Log.i(tag, base + ":EoF Frame");
                        // send message to video encoding thread
                        Log.i(tag, base
                                + ":video got EOF - Send");
                        // pts -1 tells the mux side that the video has ended.
                        FFmpeg.setVideoPoolPts(-1);
                        FFmpeg.signalVideoProduced();
                        Log.i(tag, base + ":videoThread fished");
                    }

                } while (!yet
                        && repeatMode
                        && !stopRequested);

            } catch (InterruptedException e) {
                Log.i(tag, base + ":interrupt");
                yet = true;
                canceled = true;
            }

            if (repeatMode) {
                Log.i(tag, base + ":end EOF interrupt:"
                        + canceled);
            } else {
                Log.v(tag, "non repeat glWorkBody end");
            }

            // yet is true for EOF, any other non-normal type and interrupts, so those all return
            // false.
            return !yet;
        }

        /**
         * Deletes the GL objects made in prepare; it must run on the same GL context.
         */
        @Override
        public void finish() {
            framebuffers.destroy();
            yuvRenderer.deleteProgram();
            shaderProgram.destroy();
        }

        @Override
        public void cancel() {
            stopRequested = true;
        }
    }

    /**
     * Advances the session state machine by one step per call, under statusLock. It is called from
     * recordFrame with a live frame and from the stop thread with nulls. Only the loop stage
     * returns WRITTEN_AND_ENCODED, when the frame was handed to an encoder or counted as a null
     * frame.
     */
    private WriteResult processFrame(GlSurfaceView glView, SubFramebuffer buffer,
            long pts) {
        // state machine advanced once per recorded frame

        synchronized (statusLock) {

            WriteResult ret = WriteResult.NOT_WRITTEN;

            if (recStatus == RecordState.RECORDING_OFF) {
                // The sync worker's GL objects are freed here, on the GL thread that made them.
                if (glWorker != null && glView != null) {
                    glWorker.finish();
                    glWorker = null;
                }
                // Only every 100th skipped frame is logged.
                if (logCounter++ % 100 == 0) {
                    Log.d(logTag,
                            "_recordFrame:RECORDING_OFF skip processing");// waiting
                    // to
                    // start
                }
            } else {
                Log.d(logTag, "_recordFrame():mRecStatus:" + recStatus);

                // First frame after startRecording2: it runs the setup that needs the GL thread,
                // then starts the init thread. The state changes to INIT_CALLED first, so later
                // frames do not repeat the setup while init runs.
                if (recStatus == RecordState.SIGNAL_START) {
                    // SIGNAL_START => INIT_CALLED

                    recStatus = RecordState.INIT_CALLED;

                    Log.i(logTag, "1a - init");

                    // send time wait message
                    if (handler != null) {
                        handler.sendEmptyMessage(5890);

                    }

                    // mkdir creates only the last directory level; an existing directory is left
                    // alone.
                    File sdFile = new File(CodecConstants.OUTPUT_DIR);
                    if (!sdFile.exists()) {
                        sdFile.mkdir();

                    }

                    // hw - encode
                    if (isHardwareEncode) {

                        // The hardware encoder shares the EGL context of glView's GL thread, so
                        // glView must be non-null on this first frame in hardware mode.
                        surfaceEncoder = new SurfaceEncoder();
                        surfaceEncoder
                                .prepare(recordContext.outVideoPath,
                                        recordContext
                                                .outWidth,
                                        recordContext
                                                .outHeight,
                                        CodecConstants.FPS,
                                        new EglSharedEnv(null, glView.glThread.getEglContext()), handler);

                        // The audio sink is built on the video encoder's muxer, so both feed the
                        // same muxer.
                        if (CodecConstants.isAudioEnabled()) {// audio on
                            audioEncoder = new PcmEncoderSink(
                                    surfaceEncoder.getMuxer(), handler);
                        }

                    }

                    // The audio thread receives recordContext, whether audio is enabled, and the
                    // hardware sink when one was built.
                    if (CodecConstants.AUDIO_RECORDING) { // for
                        // audio
                        // recording
                        // start

                        audioThread = new AudioRecorderThread(
                                recordContext,
                                CodecConstants.isAudioEnabled(),
                                audioEncoder);
                        audioThread.start();
                    }

                    // initialize the recorder on a separate thread

                    new Thread() {
                        public void run() {
                            Log.i(logTag, "thread:initRecorder");

                            // On failure, message 6050 carries the text and the state returns to
                            // RECORDING_OFF, so the next frame takes the RECORDING_OFF branch.
                            if (!initRecorder2()) {

                                if (handler != null) {

                                    handler.sendMessage(handler
                                            .obtainMessage(
                                                    6050,
                                                    "init failed!"));

                                }

                                recStatus = RecordState.RECORDING_OFF;
                            }
                        }
                    }.start();

                    // only initiate only when it is soft
                    if (isHardwareEncode == false) {

                        // In sync readback mode the worker is prepared here, so its GL objects
                        // belong to this thread's context; async mode creates its worker later, in
                        // startSoftwareEncoding.
                        if (!CodecConstants.ASYNC_READBACK) {

                            glWorker = new GlWorker(0);
                            glWorker.prepare();

                        }

                    }
                    // Statistics kept in CodecConstants, reset at the start of every session.
                    CodecConstants.NULL_FRAME_COUNT = 0;
                    CodecConstants.DROPPED_FRAME_COUNT = 0;
                    CodecConstants.LATE_FRAME_COUNT = 0;

                } else if (recStatus == RecordState.INIT_DONE_AND_TIMER_NOT_SET) {
                    // 2nd loop = waiting for touch and start threads

                    long touchWaitTime = System.currentTimeMillis()
                            - startTime;
                    Log.d(logTag, "touchWaitTime:" + touchWaitTime);

                    // Example: with waitTime 3000, a frame 1200 ms after startRecording2 is
                    // skipped; once 3000 ms have passed, the session starts.
                    if (touchWaitTime < waitTime) {
                        // just return
                        Log.i(logTag, "1b - touch and wait");

                        return ret;

                    } else {
                        // go to main
                        // statemachine

                        resetEncodeCount();

                        if (CodecConstants.AUDIO_RECORDING) {
                            Log.i(logTag, "1c - set timer wait audio HW");
                            // waitForInit blocks this frame, and statusLock with it, until the
                            // audio thread reports that it is ready.
                            audioThread.waitForInit();// cond wait

                            Log.i(logTag, "1d - run audio : audioThread"
                                    + audioThread);
                            audioThread.clearPauseRequest();

                        }

                        if (!isHardwareEncode) {
                            startSoftwareEncoding();
                        }

                        // TIMER_SET is passed through in the same step. The loop state is set
                        // right away, so this frame also falls into the RECORDING_IN_LOOP block
                        // below.
                        recStatus = RecordState.INIT_DONE_AND_TIMER_SET;
                        Log.i(logTag, "1e - RecStatus.INIT_DONE_AND_TIMER_SET");
                        recStatus = RecordState.RECORDING_IN_LOOP;// go
                        // to
                        // recording
                        // state

                        if (handler != null) {
                            handler.sendEmptyMessage(5891);

                            handler.sendEmptyMessage(6030);
                            handler.sendEmptyMessage(5880);

                        }

                    }

                }

                if (recStatus == RecordState.RECORDING_IN_LOOP) {
                    recStatus = RecordState.RECORDING_IN_LOOP;// recording

                    Log.i(logTag, "2 - rCtx.encodeCnt:"
                            + recordContext.encodeCount);

                    // firstFrameTime is -1 only until the first loop frame, whose pts becomes time
                    // zero.
                    if (recordContext.firstFrameTime < 0) {
                        Log.d(logTag, "update firstTime:" + recordContext.firstFrameTime
                                + " => " + pts);

                        recordContext.firstFrameTime = pts;

                    }

                    synchronized (touchCounter) {// queue in
                        // Reads and clears the touch count in one atomic step; an odd count
                        // toggles between recording and paused.
                        boolean isTouched = touchCounter.getAndSet(0) % 2 == 1;

                        if (isTouched) {
                            // pauseNow means recording with no request pending; resumeNow means a
                            // pause stamped with a positive pts and no resume pending. A touch in
                            // any other combination throws, including a pause that was stamped at
                            // pts 0 or below.
                            boolean pauseNow = pauseStartTime == RUNNING
                                    && resumeTime == RUNNING;
                            boolean resumeNow = pauseStartTime > 0
                                    && resumeTime == RUNNING;

                            if (pauseNow) {
                                pauseRecording();

                            } else if (resumeNow) {
                                resumeRecording();

                            } else {
                                throw new RuntimeException("exception!");
                            }
                        }

                        // A pending pause is stamped with this frame's pts; the check below then
                        // skips this frame.
                        if (pauseStartTime == PAUSE_REQUESTED) {
                            pauseStartTime = pts;

                            if (audioThread != null) audioThread.pauseRecording();// pause

                            if (handler != null) {
                                handler.sendEmptyMessage(6040);

                            }

                        }
                        if (resumeTime == RESUME_REQUESTED) {
                            if (audioThread != null) audioThread.resumeRecording();// resume

                            resumeTime = pts;
                            // The length of the pause is added to the running total: paused at
                            // 4000 and resumed at 6500 adds 2500 ms. The resume frame itself is
                            // encoded.
                            recordContext.pausedTimeTotal += resumeTime
                                    - pauseStartTime;
                            Log.d(logTag, "Paused time:"
                                    + recordContext.pausedTimeTotal);

                            resumeTime = RUNNING;// reset value
                            pauseStartTime = RUNNING;

                            if (handler != null) {
                                handler.sendEmptyMessage(6041);

                            }

                        }

                        // Any pauseStartTime other than RUNNING, whether a stamped pause or a
                        // pending request, skips encoding this frame.
                        if (pauseStartTime != RUNNING) {
                            Log.d(logTag, "Video Paused...");

                            return ret;
                        }

                    }

                    // From now(below) = check time and encoding

                    long regularTime = pts - recordContext.pausedTimeTotal - recordContext.firstFrameTime;

                    // regularTime, the encoded timestamp, is pts minus the first frame's pts minus
                    // the total pause: first 1000, pts 9000 and 2500 paused give 5500. Crossing
                    // the time limit sets SIGNAL_END, but this frame is still encoded unless the
                    // frame-count test below also trips.
                    if (checkTimeElapse && regularTime > CodecConstants.REC_TIME_SEC * 1000) {
                        Log.i(logTag, "auto SIGNAL_END by recTime end:"
                                + regularTime);

                        recStatus = RecordState.SIGNAL_END;// out
                        // of
                        // loop
                    }

                    // The frame cap is REC_TIME_SEC * FPS, e.g. 300 frames for 10 s at 30 fps.
                    // Reaching it ends the session without encoding this frame.
                    if (checkTimeElapse
                            && recordContext.encodeCount >= CodecConstants.REC_TIME_SEC
                            * CodecConstants.FPS) {
                        Log.i(logTag,
                                "auto SIGNAL_END by frameNum:"
                                        + recordContext.encodeCount);
                        recStatus = RecordState.SIGNAL_END;// out
                        // of
                        // loop
                    } else {

                        // A null buffer is not encoded but still counts as written and raises
                        // encodeCount, so it uses up part of the frame cap.
                        if (buffer == null) {
                            Log.w(logTag,
                                    "fb is null (exceed totalFrame = FPS*REC_TIME_SEC)");
                            CodecConstants.NULL_FRAME_COUNT++;
                            ret = WriteResult.WRITTEN_AND_ENCODED;
                        } else {
                            Log.i(logTag, "encode queueing pts:"
                                    + regularTime);

                            // Hardware frames go straight to the SurfaceEncoder; software frames
                            // are queued for the GlWorker.
                            if (isHardwareEncode) {
                                surfaceEncoder
                                        .encodeFrame(buffer,
                                                recordContext
                                                        .outWidth,
                                                recordContext
                                                        .outHeight,
                                                regularTime);

                            } else {

                                enqueueFrameInfo(buffer,
                                        regularTime);

                            }

                            ret = WriteResult.WRITTEN_AND_ENCODED;

                        }

                        incrementEncodeCount();
                        Log.d(logTag, "done - encodeCnt:++getEncodeCnt():"
                                + getEncodeCount());

                    }
                } else if (recStatus == RecordState.SIGNAL_END) {

                    // processingStop keeps a second SIGNAL_END call, from the next frame or from
                    // the stop thread, from starting another stop thread. It is cleared together
                    // with the return to RECORDING_OFF.
                    if (processingStop) {
                        Log.i(logTag,
                                "SIGNAL_END:mIsProcessingStop:true => ignore");
                    } else {
                        Log.i(logTag, "SIGNAL_END ++++ :mStopMode:"
                                + stopMode);

                        processingStop = true;

                        new Thread() {
                            public void run() {
                                Log.i(logTag,
                                        "SIGNAL_END:thread 0 ++++");

                                if (handler != null) {
                                    handler.sendEmptyMessage(5881);
                                    handler.sendEmptyMessage(5882);

                                }

                                // Blocks until video and audio have ended; the numbered messages
                                // before and after report progress to the handler.
                                stopAVThreads2(stopMode);

                                if (stopMode == FrameListener.CANCEL) {
                                    if (handler != null) {
                                        handler.sendEmptyMessage(5883);
                                    }

                                } else {

                                    // In hardware mode the end messages wait until HwMuxer reports
                                    // that it has stopped, polling every 50 ms.
                                    if (isHardwareEncode) {
                                        // wait for the real end of the encoding

                                        while (HwMuxer.isRunning()) {
                                            Log.d(logTag,
                                                    "wait muxer ended...");
                                            try {
                                                Thread.sleep(50);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    if (handler != null) {
                                        handler.sendEmptyMessage(5883);
                                        handler.sendEmptyMessage(5885);
                                    }

                                }

                                Log.i(logTag, "SIGNAL_END:thread 3");

                                // The state returns to RECORDING_OFF only after everything has
                                // finished, which also releases any startRecording2 waiting on
                                // SIGNAL_END.
                                synchronized (statusLock) {
                                    recStatus = RecordState.RECORDING_OFF;

                                    processingStop = false;

                                }
                                Log.i(logTag,
                                        "SIGNAL_END:thread 4 ----");

                            }
                        }.start();

                        Log.v(logTag, "SIGNAL_END ---");

                    }
                }
            }

            return ret;

        }// end of statusLock protected

    }

    /**
     * Ends encoding for the chosen stop mode on the stop thread. The software order matters: EOF
     * entries go first so the worker sets pts -1, then the code waits for the mux to end and for
     * the MuxThread.
     */
    private void stopAVThreads2(FrameListener stopMode) {
        String tprefix = "SIGNAL_END:thread:";

        Log.i(logTag, tprefix + "stopAVThreads():stopMode:"
                + stopMode + " 1a ++++");

        // stop encoding audio, video
        if (isHardwareEncode) {
            surfaceEncoder.stop(stopMode);
        } else {
            Log.v(logTag, tprefix + "swEnd:1aa");

            sendEofFrames();

            Log.v(logTag, tprefix + "swEnd:1ab");
            FFmpeg.waitMuxEnd();
            Log.v(logTag, tprefix + "swEnd:1ac");
            // release muxer

            muxer.awaitFinish();

            Log.v(logTag, tprefix + "swEnd:1ad");
        }

        Log.i(logTag, tprefix + "stopAVThreads(): 1b");
        if (audioThread != null) {

            // The audio thread is told to stop on cancel or when audio is enabled; otherwise join
            // waits for it to end on its own.
            if (stopMode == FrameListener.CANCEL || CodecConstants.isAudioEnabled()) {
                audioThread.signalStop2();
            }

            Log.i(logTag, tprefix + "stopAVThreads(): 1c");

            try {
                audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i(logTag, tprefix + "stopAVThreads(): 1d ----");

    }

    /**
     * Throttle counter for the RECORDING_OFF log in processFrame.
     */
    private int logCounter = 0;

    /**
     * Result of recordFrame. NOT_WRITTEN covers every skipped frame: not started, waiting, paused,
     * limit reached or stopping.
     */
    public static enum WriteResult {
        NOT_WRITTEN, WRITTEN_AND_ENCODED
    }

    /**
     * Not atomic; called only from processFrame while statusLock is held.
     */
    private void resetEncodeCount() {
        recordContext.encodeCount = 0;
    }

    /**
     * Not atomic; called only from processFrame while statusLock is held, once per loop frame that
     * passes the frame cap.
     */
    private void incrementEncodeCount() {
        recordContext.encodeCount++;
    }

}
