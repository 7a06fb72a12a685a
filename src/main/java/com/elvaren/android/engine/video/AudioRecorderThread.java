/*
 * Captures mono 16-bit PCM from the camcorder microphone on its own thread and routes it either
 * live to an encoder (a hardware AAC sink, or FFmpeg.recordSample in 2048-byte frames) or to a raw
 * PCM file at config.pcmPath. Control threads call waitForInit, then clearPauseRequest to begin
 * delivery, pauseRecording and resumeRecording to toggle it, and signalStop2 to end; the threads
 * share volatile flags and the pauseRequested atomic. The capture loop advances
 * config.audioTimestamp from the bytes handed on and stops at durationMillis. In file mode the
 * saved PCM is read back after the loop, faded around each pause point and at both ends, then
 * rewritten. A static helper mixes several PCM files sample by sample.
 */
package com.elvaren.android.engine.video;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.elvaren.android.engine.video.encoder.PcmEncoderSink;
import com.elvaren.android.engine.video.record.CodecConstants;
import com.elvaren.android.engine.video.record.EncoderParams;
import com.elvaren.android.engine.video.record.RecordState;
import com.elvaren.android.engine.video.util.AudioFileIo;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioRecorderThread extends Thread {
    private static final String TAG = AudioRecorderThread.class.getSimpleName();

    private final AudioRecord audioRecord;
    private int bufferSize;
    /**
     * Written by both the capture thread and signalStop2, and polled by waitForInit and the pause
     * and resume waits, so it is volatile.
     */
    private volatile RecordState recordStatus;
    /**
     * Set only by signalStop2 and checked at the top of each loop pass, so a stop takes effect
     * after the current read returns.
     */
    private volatile boolean stopSignalled;

    private int lastReadSize; // last audio sample size in read bytes
    /**
     * Total PCM bytes handed on since start; reads taken while paused are not counted. Halved, it
     * gives the sample count that drives the timestamp and the pause indexes.
     */
    private long bytesRead;


    private EncoderParams config;

    private ByteBuffer audioBuffer;

    private long resumeMillis;
    /**
     * Sum of all pause spans in ms; converted to ns and subtracted from System.nanoTime() so
     * hardware encoder timestamps skip paused time.
     */
    private long totalPausedMillis;
    /**
     * Also set at construction, so the wait between construction and clearPauseRequest is counted
     * as paused time.
     */
    private volatile long pauseStartMillis;

    /**
     * Sample positions at which recording was paused
     */
    private List<Integer> pausedPositionIndexes;
    /**
     * The capture thread's acknowledgement of pauseRequested; pauseRecording and resumeRecording
     * spin until it flips.
     */
    private volatile boolean isPaused;
    /**
     * True hands samples to an encoder during capture; false writes them to config.pcmPath for
     * post-processing after the loop.
     */
    private boolean onTheFlyRecording;
    /**
     * Starts true, so the loop reads but discards audio until clearPauseRequest or resumeRecording
     * sets it false.
     */
    private AtomicBoolean pauseRequested;
    private PcmEncoderSink hwAacEncoder;

    public AudioRecorderThread(EncoderParams config, boolean onTheFlyRecording, PcmEncoderSink hwAacEncoder) {
        setName(TAG);
        Log.i(TAG, "AudioRecorderThread():onTheFlyRecording:" + onTheFlyRecording);

        this.config = config;

        // Rounded up to a 2048-byte multiple so the FFmpeg path can split a full read into whole
        // frames.
        bufferSize = getDeviceBufferSize(this.config.sampleRate);
        Log.i(TAG, "mBufferSizeInBytes:" + bufferSize);

        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.CAMCORDER,
                this.config.sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
        );
        recordStatus = RecordState.RECORDING_OFF;

        // Reused for every read; each consumer sets position and limit explicitly before taking
        // bytes from it.
        audioBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());

        //pause
        totalPausedMillis = 0; //millisec
        pausedPositionIndexes = new ArrayList<Integer>();
        isPaused = false;
        pauseStartMillis = System.currentTimeMillis();

        this.onTheFlyRecording = onTheFlyRecording;
        this.hwAacEncoder = hwAacEncoder;

        pauseRequested = new AtomicBoolean(true); //left to start Recording

        // Construction fails when the hardware AAC path is enabled but no sink was supplied.
        if(CodecConstants.USE_MEDIA_ENCODER && CodecConstants.isHwAacEnabled()) {
            if(this.hwAacEncoder == null) {
                throw new RuntimeException("mHWAACEncoder is null");
            }
        }
    }

    /**
     * audio recording thread로. Enc Lib(FFmpeg)에 넘길 sample을 얻는다.
     */
    @Override
    public void run() {
        Log.v(TAG, "run() - 0:threadId:" + android.os.Process.myTid());
        if (audioRecord == null) {
            Log.e(TAG, "mAudioRecord is null");
            return;
        }
        // Audio priority helps reads keep pace with the device buffer.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // Status values are ordered; waitForInit returns once this reaches INIT_CALLED_HW_READY.
        recordStatus = RecordState.INIT_CALLED;

        int audioFailCount = 0;
        Log.v(TAG, "run() - 1 : mAudioRecord != null");

        // wait until the AudioRecord is initialized
        while (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            sleepMillis(100);
        }
        audioRecord.startRecording();
        Log.v(TAG, "run() - 2 : this.mAudioRecord.getState() != 0");

        // Releases waitForInit callers now that the microphone is running.
        recordStatus = RecordState.INIT_CALLED_HW_READY;

        bytesRead = 0L;
        // Reset so isDurationReached measures from zero for this session.
        this.config.audioTimestamp = 0L;

        OutputStream aos = null;
        WritableByteChannel wbc = null;
        // File mode: raw PCM is written to pcmPath and faded after capture; if the file cannot be
        // opened the thread returns before entering the loop.
        if (onTheFlyRecording == false) {
            try {
                aos = new BufferedOutputStream(new FileOutputStream(this.config.pcmPath));
                wbc = Channels.newChannel(aos);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
        }

        recordStatus = RecordState.RECORDING_IN_LOOP;
        // The loop ends on a stop signal (even one sent before it started) or once audioTimestamp
        // reaches durationMillis * 1000.
        while (!stopSignalled && recordStatus != RecordState.SIGNAL_END && isDurationReached() == false) {
            // Computed before the read, so the timestamp reflects samples handed on so far, not
            // this read.
            updateTimestamp2();

            Log.d(TAG, "00:mAudioRecord.read:mBufferSizeInBytes:" + bufferSize + " ++++ ");
            // Reading continues while paused, so the device buffer keeps draining; paused data is
            // simply dropped below.
            lastReadSize = audioRecord.read(audioBuffer, bufferSize);
            Log.d(TAG, "01:mAudioRecord.read:mBufferSizeInBytes: ---- ");
            if (config.audioOffset < 0) {
            }

            // Paused: bytesRead is not advanced, so the timestamp freezes until resume.
            if (pauseRequested.get()) {
                if (isPaused == false) {
                    isPaused = true;
                    // Example: after 96000 bytes handed on, the pause is recorded at sample 48000.
                    int posFloat = (int) (bytesRead / (long) 2); // sample index of the pause
                    pausedPositionIndexes.add(posFloat);
                    Log.d(TAG, "audioPause:mPausedPositionIndexs.add:" + bytesRead + " stopDelay:" + (System.currentTimeMillis() - pauseStartMillis));
                }
            } else {
                // First unpaused pass after a pause closes the span opened at pauseStartMillis.
                if (isPaused == true) {
                    isPaused = false;
                    resumeMillis = System.currentTimeMillis();
                    totalPausedMillis += (resumeMillis - pauseStartMillis);
                }

                if (lastReadSize > 0) {
                    try {
                        if (onTheFlyRecording) {
                            if(CodecConstants.USE_MEDIA_ENCODER && this.hwAacEncoder != null) {
                                byte[] input = new byte[lastReadSize]; // copy of the PCM bytes for the hardware encoder
                                ((ByteBuffer) audioBuffer.position(0).limit(lastReadSize)).get(input);
                                // Example: after 1.5 s of total pause, the timestamp is shifted
                                // back by 1,500,000,000 ns.
                                this.hwAacEncoder.encode(input, System.nanoTime() - (totalPausedMillis * 1000 * 1000));
                            } else {
                                // hand the samples to the muxer in 2048-byte frames
                                for (int i = 0; i < lastReadSize / 2048; i++) {
                                    FFmpeg.recordSample(((ByteBuffer) audioBuffer.position((0 + i) * 2048).limit((1 + i) * 2048)).asShortBuffer());
                                }
                            }
                        } else {
                            // Writes exactly the bytes read in this pass.
                            wbc.write((ByteBuffer) audioBuffer.position(0).limit(lastReadSize));
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    Log.v(TAG, "03:mmReadBytesAcc:" + bytesRead);
                    // Added after the try, so bytes whose hand-off threw an IOException are still
                    // counted.
                    bytesRead += lastReadSize;
                } else {
                    // Empty or error read: back off 33 ms for failures 1 to 99, then 1 s each,
                    // logging every 1000th; the counter is not reset by later good reads.
                    audioFailCount++;
                    if (audioFailCount % 1000 == 0) {
                        Log.e(TAG, "read size 0 state:" + audioRecord.getState());
                    }
                    if (audioFailCount < 100) {
                        sleepMillis(33);
                    } else {
                        Log.e(TAG, "audioFailCnt: " + audioFailCount + " seems audio is broken... giving up... (sleep 1sec)");
                        sleepMillis(1000);
                    }
                    continue;
                }
            }
        }//end-while

        //out of the loop.
        Log.i(TAG, "run() 4 - thread exit : "
                + "\ncond1:" + (recordStatus != RecordState.RECORDING_OFF)
                + " mRecStatus" + recordStatus + " "
                + "\n"
                + "cond3:" + (config.audioTimestamp < (long) config.durationMillis * 1000L) + " "
                + config.audioTimestamp + "<" + ((long) config.durationMillis * 1000L)
                + "\n"
                + "cond4:" + (audioFailCount > 100) + " audioFailCnt:" + audioFailCount + "\n");

        //audio 완료시 sample -1 지정
        if (CodecConstants.USE_MEDIA_ENCODER && CodecConstants.isHwAacEnabled()) {
        } else {
            // Sent in file mode as well, whether the loop ended by stop or by duration.
            ShortBuffer tSample = ShortBuffer.allocate(1);  //sample
            tSample.put((short) -1);

            FFmpeg.recordSample(tSample);
        }

        // Lets pauseRecording and resumeRecording waiters leave their loops.
        recordStatus = RecordState.SIGNAL_END;

        if (onTheFlyRecording == false) {
            try {
                // Closing flushes the buffered stream so the read-back below sees every byte.
                aos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // Reads back exactly bytesRead bytes and views them as little-endian 16-bit samples.
            ByteBuffer arr = readFileToBuffer(this.config.pcmPath, (int) bytesRead);
            arr.position(0);
            ShortBuffer array2 = arr.asShortBuffer();
            boolean shouldFadeOut = false;
            // fade around every pause position
            for (int i = 0; i < pausedPositionIndexes.size(); i++) {
                Integer pausedPositionIdx = pausedPositionIndexes.get(i);
                shouldFadeOut = i == (pausedPositionIndexes.size() - 1);
                // Distance to the next pause index, or to the end of the samples for the last
                // pause.
                int fadeSize = shouldFadeOut ? array2.limit() : pausedPositionIndexes.get(i + 1).intValue();  //getNext
                fadeSize = fadeSize - pausedPositionIdx;
                // Capped at 6144 samples; a shorter gap uses a quarter of it, e.g. a 4000-sample
                // gap gives a fade of 1000.
                fadeSize = (fadeSize > 1536 * 2 * 2) ? (1536 * 2 * 2) : (fadeSize / 4);
                applyFade(pausedPositionIdx, fadeSize, array2, true);
            }
            // Index -1 makes only the right side run: samples 0..3071 are zeroed and 3072..6143
            // ramp up from silence.
            applyFade(-1, 1536 * 2 * 2, array2, true);  //Fade In
            // Index limit-1 makes only the left side run: the last 3072 samples are zeroed and the
            // 3072 before them ramp down toward that silence.
            applyFade(array2.limit() - 1, 1536 * 2 * 2, array2, true); //Fade Out

            // Rewind so saveBuffer writes from the first byte.
            arr.position(0);
            saveBuffer(arr, this.config.pcmPath);
        }

        // The sink is finished in either mode once capture and post-processing are done.
        if (CodecConstants.USE_MEDIA_ENCODER && hwAacEncoder != null) {
            hwAacEncoder.finish();
        }
        Log.i(TAG, "mAudioRecord.stop() & release() ++++ ");
        // Stop and release happen only here, at the end of a run that reached the loop.
        audioRecord.stop();
        audioRecord.release();
        Log.i(TAG, "mAudioRecord.stop() & release() ---- ");
    }

    /**
     * Example: 96000 bytes read is 48000 samples, multiplied by config.sampleDuration. While
     * paused the value stays equal, so each pass logs the skip.
     */
    private void updateTimestamp2() {
        long prevTimestamp = config.audioTimestamp;
        long currTimestamp = (long) (((long) (bytesRead / (long) 2)) * config.sampleDuration);
        boolean isFrameSamecnt = prevTimestamp == currTimestamp;
        boolean isColdStart = prevTimestamp == 0L;
        if (isColdStart || isFrameSamecnt == false) {
            config.audioTimestamp = currTimestamp;
        } else {
            Log.w(TAG, "updateTimestamp() **duplicate(skip cond):" + isFrameSamecnt + " coldStart(run cond):" + isColdStart);
        }
    }

    private boolean isDurationReached() {
        // durationMillis is scaled by 1000 to compare against audioTimestamp.
        return (config.audioTimestamp >= ((long) config.durationMillis * 1000L));
    }

    private static int getDeviceBufferSize(int recordingRate) {
        int bytes = AudioRecord.getMinBufferSize(recordingRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        Log.i(TAG, "getDeviceAudioSampleSizeInBytes:bytes:" + bytes);
        // round up to a multiple of 2048 bytes
        if (bytes % 2048 != 0) {
            // Example: 3528 has remainder 1480, so 568 is added to give 4096; a value already a
            // multiple passes unchanged.
            bytes = bytes + (2048 - (bytes % 2048));
        }
        return bytes;
    }

    public void waitForInit() {
        // Polls every 10 ms until run() has started the microphone.
        while (recordStatus.getValue() < RecordState.INIT_CALLED_HW_READY.getValue()) {
            sleepMillis(10);
        }
    }

    public void clearPauseRequest() {
        // Unlike resumeRecording, returns without waiting for the capture thread to notice.
        pauseRequested.set(false);
    }

    public void pauseRecording() {
        Log.d(TAG, "recordPause()");
        // Stamped before raising the flag so the pause span starts at the request, not at the
        // loop's acknowledgement.
        pauseStartMillis = System.currentTimeMillis();
        pauseRequested.set(true);
        // wait until the audio thread has paused
        while (isPaused == false && recordStatus != RecordState.SIGNAL_END) {
            Log.d(TAG, "recordPause():wait audio thread mIsStop");
            sleepMillis(25);
        }
    }

    public void resumeRecording() {
        Log.d(TAG, "recordResume()");
        pauseRequested.set(false);
        // The paused span is closed by the loop when it sees the flag, not here.
        while (isPaused == true && recordStatus != RecordState.SIGNAL_END) {
            Log.d(TAG, "recordPause():wait audio thread alive");
            sleepMillis(25);
        }
    }

    public void signalStop2() {
        Log.i(TAG, "audioThread:signalStop()");
        stopSignalled = true;
        recordStatus = RecordState.SIGNAL_END;
        // A pass already past its stop check but not yet at the pause check drops its data.
        pauseRequested.set(true);
    }

    /**
     * Mixes the PCM files pairwise into the first one and writes it to outPath.
     *
     * @return the smallest buffer capacity in samples
     */
    public static int mixCollages(String[] fileAbsPaths, String outPath) {
        // Several inputs: buffers are combined pairwise in place, each result kept in the earlier
        // buffer, so the first file's bytes end up holding the mix.
        if (fileAbsPaths.length > 1) {
            List<ShortBuffer> list = new LinkedList<ShortBuffer>();
            ByteBuffer firstReference = null;
            for (int i = 0; i < fileAbsPaths.length; i++) {
                ByteBuffer reference = AudioFileIo.readFile(fileAbsPaths[i]);
                firstReference = i == 0 ? reference : firstReference;
                list.add(reference.asShortBuffer());
            }
            List<ShortBuffer> workList = list;
            // Capacity counts 16-bit samples; samples past this count in the first buffer keep
            // their original values.
            int minBufferSize = minBufferCapacity(workList);
            ShortBuffer oddWork = null;
            // With an odd count, the last buffer is set aside and mixed into the survivor after
            // the pairwise passes.
            if ((workList.size() % 2) == 1) {
                oddWork = workList.get(workList.size() - 1);
                workList.remove(oddWork);
            }
            List<ShortBuffer> doneWork = new LinkedList<ShortBuffer>();
            do {
                // A pass over an odd count leaves its last buffer for the next pass.
                for (int i = 0; i + 1 < workList.size(); i += 2) {
                    ShortBuffer v1 = workList.get(i + 0);
                    ShortBuffer v2 = workList.get(i + 1);

                    Log.d(TAG, "mixCollagesSafeClip:merge " + i + " + " + (i + 1));
                    for (int j = 0; j < minBufferSize; j++) {
                        final int m = v1.get(j);
                        final int n = v2.get(j);
                        short s = mixSample(m, n);
                        v1.put(j, s);
                    }
                    // v2 is now folded into v1 and is dropped after the pass.
                    doneWork.add(v2);
                }
                for (int i = 0; i < doneWork.size(); i++) {
                    workList.remove(doneWork.get(i));
                }
                Log.d(TAG, "mixCollagesSafeClip:workList.size():" + workList.size());
            } while (workList.size() > 1);
            if (oddWork != null) {
                Log.d(TAG, "mixCollagesSafeClip:oddWork");
                ShortBuffer v1 = workList.get(0);
                ShortBuffer v2 = oddWork;
                for (int j = 0; j < minBufferSize; j++) {
                    final int m = v1.get(j);
                    final int n = v2.get(j);
                    v1.put(j, mixSample(m, n));
                }
            }
            // The surviving ShortBuffer is a view over this byte buffer, so writing it outputs the
            // mix.
            ByteBuffer outBuffer = firstReference;

            AudioFileIo.writeFile(outBuffer, outPath);
            return minBufferSize;
        } else {
            // Single input: copied to outPath unchanged; the file is read once to size it and
            // again to write it.
            List<ShortBuffer> workList = new LinkedList<ShortBuffer>();

            workList.add(AudioFileIo.readFile(fileAbsPaths[0]).asShortBuffer());
            int minBufferSize = minBufferCapacity(workList);

            AudioFileIo.writeFile(AudioFileIo.readFile(fileAbsPaths[0]), outPath);
            return minBufferSize;
        }
    }

    /**
     * Shifts both samples to 0..65535; if both are below the midpoint the result is their product
     * over 32768, else 2(a+b) - ab/32768 - 65536. Example: two -16384 samples become 16384 each,
     * giving 8192, so the output is -24576.
     */
    private static short mixSample(int n1, int n2) {
        n1 = (n1 + 32768);
        n2 = (n2 + 32768);
        int r = 0;
        if (n1 < 32768 && n2 < 32768) {
            r = ((n1 * n2) / 32768);
        } else {
            r = (2 * (n1 + n2) - (n1 * n2) / 32768 - 65536);
        }
        if (r == 65536)
            r = 65535;
        r = r - 32768;
        return (short) r;
    }

    private static int minBufferCapacity(List<ShortBuffer> workList) {
        // An empty list returns this starting value.
        int minBufferSize = 999999999;
        for (int i = 0; i < workList.size(); i++) {
            int s = workList.get(i).capacity();
            if (s < minBufferSize) {
                minBufferSize = s;
            }
        }
        return minBufferSize;
    }

    /**
     * Lowers the volume of the samples on both sides of index.
     *
     * @param index    auto-fade target point
     * @param peakHalf audio fade range(desc).
     * @param buffer
     * @param audioFadeOn silence the inner half and fade the outer half, else fade linearly
     */
    private void applyFade(int index, int peakHalf, ShortBuffer buffer, boolean audioFadeOn) {
        int step = peakHalf;
        int limit = buffer.limit();
        int fadeLeft = 0;
        int fadeRight = 0;
        // Example with step 8: samples index-3..index+4 are zeroed, then the next four on each
        // side are scaled by 0, 1/4, 2/4 and 3/4; bounds checks clip either side at the buffer
        // edges.
        if (audioFadeOn) {
            for (int i = 0; i < step / 2; i++) {
                if (index + 1 + i < limit) {
                    buffer.put(index + 1 + i, (short) 0);
                    fadeRight++;
                }
                if (index - i >= 0) {
                    buffer.put(index - i, (short) 0);
                    fadeLeft++;
                }
            }
            final int offset = step / 2;
            for (int i = offset; i < step; i++) {
                if (index + 1 + i < limit) {
                    // The product is taken in int before the cast, and the factor stays below 1,
                    // so the scaled value fits in a short.
                    buffer.put(index + 1 + i, (short) (buffer.get(index + 1 + i) * (i - offset) / offset));
                    fadeRight++;
                }
                if (index - i >= 0) {
                    buffer.put(index - i, (short) (buffer.get(index - i) * (i - offset) / offset));
                    fadeLeft++;
                }
            }
        } else {
            // Linear mode scales the sample at distance i by i/step on both sides, with no silent
            // zone; index and index+1 both get factor 0.
            fadeLeft = 0;
            for (int i = 0; i < step; i++) {
                if (index + 1 + i < limit) {
                    buffer.put(index + 1 + i, (short) (buffer.get(index + 1 + i) * i / step));
                    fadeRight++;
                }
                if (index - i >= 0) {
                    buffer.put(index - i, (short) (buffer.get(index - i) * i / step));
                    fadeLeft++;
                }
            }
        }
        Log.d(TAG, "audioFade:peakLeft:" + index + " fadeLeft:" + fadeLeft + " fadeRight:" + fadeRight);
    }

    private void saveBuffer(ByteBuffer buff, String fileAbsPath) {
        Log.i(TAG, "saveByteBufferToPath:" + fileAbsPath);
        try {
            FileChannel channel = (new FileOutputStream(fileAbsPath)).getChannel();
            // Writes from the buffer's position to its limit in one call; errors are only logged.
            int w = channel.write(buff);
            channel.close();
            Log.i(TAG, "saveByteBufferToPath:written" + w);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private ByteBuffer readFileToBuffer(String path, int sizeByte) {
        FileInputStream fis = null;
        ByteBuffer buff = ByteBuffer.allocate(sizeByte);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        try {
            fis = new FileInputStream(path);
            fis.getChannel().read(buff);
            // Flip makes the limit equal to the bytes actually read; on an IOException null is
            // returned.
            buff.flip();
        } catch (IOException e) {
            e.printStackTrace();
            buff = null;
        }
        return buff;
    }


    private void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption is swallowed, so callers' polling loops keep waiting.
            ;
        }
    }



}
