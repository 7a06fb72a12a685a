/*
 * Runs the native muxer on its own thread. The constructor opens the output and the encoders
 * through FFmpeg.startMux, and run keeps calling doMux until it returns zero or less. With
 * finishOnEnd false, the caller has to call endMuxSync after joining.
 */
package com.elvaren.android.engine.video;

import android.util.Log;

import com.elvaren.android.engine.video.record.FrameSize;
import com.elvaren.android.engine.video.record.CodecConstants;

import java.io.FileNotFoundException;

public class MuxThread extends Thread {
	private final String TAG =  MuxThread.class.getSimpleName();
	private boolean stopRequested;
	private boolean finishOnEnd;

	/**
	 * getValue is passed to the native muxer, and CollageEncodeThread treats any value above zero
	 * as needing audio.
	 */
	public static enum MuxMode {
		// video only
		VIDEO_ONLY(0),
		// video + audio
		AUDIO_VIDEO(1),
		// audio only
		AUDIO_ONLY(2),
		// stream copy
		STREAM_COPY(3);

		private final int value;

		private MuxMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public MuxThread(
			String videoPath, FrameSize frameSize, long periodMs,
			int fps, MuxMode   muxMode,
			boolean  finishOnEnd
			) throws FileNotFoundException, Exception {
		this.finishOnEnd = finishOnEnd;
        int status = FFmpeg.startMux(videoPath, periodMs, fps,
        		frameSize.getWidth(), frameSize.getHeight(),
        		CodecConstants.VIDEO_BIT_RATE, CodecConstants.AUDIO_BIT_RATE, muxMode.getValue() );
		// Status 1 means the output file could not be opened; any other non-zero status means the
		// encoder setup failed.
		if (status==0) {
			setName("FFmpegMuxThread");
		} else if (status==1){
			throw new FileNotFoundException("fail to open file");
		} else {
			throw new Exception("fail init c encoder");
		}
		this.stopRequested = false;
	}

	public void run(){
		int ret = 0;
		do {
			ret = FFmpeg.doMux();
        } while (ret > 0 && !stopRequested);
		Log.d(TAG, "run() deMux loop end"+":status:"+ret+" mSignalStop:"+stopRequested);
		if (finishOnEnd) {
			FFmpeg.endMuxSync();
		}
	}
	public void awaitFinish() {
		try {
			// An interrupt is only printed, so this can return before the thread has ended.
			this.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
