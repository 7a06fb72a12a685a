/*
 * Builds a collage video: several recorded clips are demuxed in step, each is drawn into its own
 * rectangle of one shared output frame, a logo animation is optionally stamped on it, and the
 * frame goes to a MuxThread that encodes and writes the file. When the mux mode carries audio, the
 * audio is prepared before the muxer starts, either by decoding and resampling a separate file or
 * by copying the first clip's audio. Frames and audio pass through pools in the FFmpeg native
 * layer, and setVideoPoolPts plus signalVideoProduced tell the muxer when each frame is ready. The
 * outcome code is set on the callback, which is then posted to the given handler.
 */
package com.elvaren.android.engine.video;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;

import com.elvaren.android.engine.video.record.CaptureOption;
import com.elvaren.android.engine.video.encode.EncodeCallback;
import com.elvaren.android.engine.video.encode.EncodeConfig;
import com.elvaren.android.engine.video.record.FrameSize;
import com.elvaren.android.engine.video.record.CodecConstants;
import com.elvaren.android.engine.video.util.AudioFileIo;

import java.io.FileNotFoundException;
import java.nio.ShortBuffer;
import java.util.List;

public class CollageEncodeThread extends Thread {
	final private static String TAG = CollageEncodeThread.class.getSimpleName();
	private String videoPath;

	private List<CaptureOption>	inputs;
	private FrameSize  outputSize;
	private MuxThread.MuxMode  muxMode;

	/**
	 * Native demuxer handles, one per entry of inputs and in the same order; none is zero, because
	 * the constructor throws instead.
	 */
	private long[] demuxers;
	private int fps;
	private int durationMs;
	private EncodeCallback callback;
	private Handler handler;
	private LogoAnimation frameSource;
	private String audioPath;
	private Point   logoOffset;
	/**
	 * Width of the pts rounding step used by normalizePts, fixed in the constructor from fps and
	 * stretchPts.
	 */
	private int     chunkSize;
	private boolean stretchPts;

	public CollageEncodeThread(
			EncodeConfig conf,
			String videoPath,
			int durationMs, int fps,
			Handler handler, EncodeCallback callback,
			LogoAnimation frameSource,
			Point logoOffset,
			String audioPath,
			MuxThread.MuxMode   muxMode,
			boolean 			stretchPts
			)
	{
		setName(CollageEncodeThread.class.getSimpleName());
		this.videoPath = videoPath;
		this.inputs    = conf.captures;
		this.durationMs = durationMs;
		this.fps = fps;
		this.callback  = callback;
		this.handler   = handler;
		this.frameSource	   = frameSource;
		this.audioPath  	   = audioPath;
		this.logoOffset  	   = logoOffset;
		this.outputSize        = conf.frameSize;
		this.muxMode		   = muxMode;
		this.stretchPts		   = stretchPts;
		demuxers         = new long[inputs.size()];
        for (int i=0; i < inputs.size(); i++) {
        	// Each capture is opened here, so construction fails with a RuntimeException as soon
        	// as any path yields a zero handle.
        	demuxers[i] = FFmpeg.initDemux(inputs.get(i).path, 0, 0);
        	if (demuxers[i] == 0) throw new RuntimeException("failed to create demux for path:" + inputs.get(i).path);
        	Log.d(TAG, "created dec" + i + " addr:" + demuxers[i] + " from:" + inputs.get(i).path);
        }
        if (stretchPts) {
        	// For example, at 20 fps this is 10240 / 2 = 5120, and higher frame rates give smaller
        	// chunks.
        	chunkSize = (int)(10240.f / ((float)fps / 10.f));
        } else {
    		// Without stretching the chunk is 512 at 20 fps or more and 1024 below that.
    		if (fps >= 20)			 chunkSize =  512;
    		else				     chunkSize = 1024;
        }
	}
	
	public void run(){
        Log.d(TAG, "threadId:" + android.os.Process.myTid());
    	try {
    		int status = 0;
        	// Creating the muxer here means that an open or encoder failure throws before any
        	// audio work is done.
        	MuxThread muxThread = new MuxThread(videoPath, outputSize, durationMs, fps, muxMode, false);
        	long timeA = System.currentTimeMillis();
	    	// Every mode except VIDEO_ONLY has a positive value, so audio is prepared for
	    	// AUDIO_VIDEO, AUDIO_ONLY and STREAM_COPY, and always before the muxer thread starts.
	    	if (muxMode.getValue() > 0) {
				if (audioPath != null) {
					// Audio encode
					long audioFPtr = FFmpeg.getAudioPoolAddr();
		            int bufferSize = FFmpeg.getAudioPoolSize();
		            // Two bytes per (mono) sample over the whole duration. For example, 2000 ms at 44100
		            // Hz is 88200 * 2 = 176400 bytes. This is int arithmetic, so durationMs times
		            // the rate must stay within int range.
		            int tmpBufSize = (int)((durationMs * (long)CodecConstants.AUDIO_SAMPLE_RATE / 1000) * 2);
		            long tmpBufAddr = FFmpeg.malloc(tmpBufSize);
		            if( AudioFileIo.exists(audioPath) ){
						Log.d(TAG, "decode audio path:" + audioPath);
		            	// The demuxer decodes into the temporary buffer, and looping until demux
		            	// stops returning 1 drains the whole file into it before resampling.
		            	long aDemuxPtr = FFmpeg.initDemux(audioPath, tmpBufAddr, tmpBufSize);
			            while( FFmpeg.demux(aDemuxPtr, 0,0,0,0,0) == 1 ){
			            	// just eat
			            }
			            FFmpeg.freeDemuxer(aDemuxPtr);
		            } else {
		            	throw new RuntimeException("audio file: "+audioPath+" not exists");
		            }
		            // The result is a byte count written into the audio pool, or -1 on failure.
		            status = FFmpeg.resample(tmpBufAddr, tmpBufSize, audioFPtr, bufferSize, durationMs);
		            FFmpeg.free(tmpBufAddr);
				} else {
					// Audio copy, cut at durationMs (two bytes per sample) as resample cuts the decoded audio
					status = (int) Math.min(FFmpeg.recordAudioFile(inputs.get(0).audioFile), durationMs * 2L * CodecConstants.AUDIO_SAMPLE_RATE / 1000);
				}
	        	long timeC = System.currentTimeMillis();
	            if( status == -1 ) {
	            	Log.e(TAG, "resampling returned -1 => failed!");
	            } else {
	            	Log.i( TAG ,"AAC => PCM convert length : "+(float)(status / 2) / CodecConstants.AUDIO_SAMPLE_RATE);
	            	// Bytes are halved to shorts, e.g. 88200 bytes advance the pool by 44100
	            	// samples.
	            	FFmpeg.updateSampleProdIdxByWrittenShort( status / 2 );
	            }
	            Log.i( TAG ,"Send audio EOF");
            	// A single short 0xffff is sent as the audio end marker, even when resampling
            	// failed.
            	FFmpeg.recordSample(ShortBuffer.wrap(new short[] { (short)(0xffff) }));
	            Log.d(TAG, "Audio Convert["+(timeC - timeA)+"]ms");
	    	}

    		muxThread.start();
            // Starts true for every input so each is demuxed on the first frame; a false entry
            // makes the next frame write that input again without demuxing it.
            boolean[] decodePreventions = new boolean[inputs.size()];
            for (int i=0; i < decodePreventions.length; i++) decodePreventions[i] = true;

            // For example, 2000 ms at 20 fps gives 2000 / 50 = 40 output frames; any fraction is
            // truncated.
            int fN = (int)((float)durationMs / (1000.f / fps));
            try {
            for (int f=0; f < fN; f++) {
            	Log.d(TAG, "demuxPipe:frame:" + f + "/" + fN);
				long semiFrameAddr = FFmpeg.getVideoSemiFrame();
				if (semiFrameAddr == 0) {
					Log.e(TAG, "semiFrameAddr==0 maybe muxer is ended due to audio ended first");
					break;
				}
	            for (int i=0; i < inputs.size(); i++) {
	            	Log.d(TAG, "collMerge:frame:" + f + " colIdx:" + i);
	            	
	            	Rect rect = inputs.get(i).rect;
					// Each rectangle must fit inside the output frame; a violation throws, the
					// finally block still stops the muxer, and the outer catch reports 2000.
					if (rect.left + rect.width() > outputSize.getWidth()) {
						String msg = "collMerge: width exceed: L(" + rect.left + ") + W(" + rect.width() +")>= Out.W" + outputSize.getWidth();
						Log.e(TAG, msg);
						throw new RuntimeException( msg );
					}
					if (rect.top + rect.height() > outputSize.getHeight()) {
						String msg = "collMerge: height exceed: T(" + rect.top + ") + H(" + rect.height() +") >= Out.H" + outputSize.getHeight();
						Log.e(TAG, msg);
						throw new RuntimeException( msg );
					}
	            	int status2 = (decodePreventions[i]) 
	            			? FFmpeg.demux(demuxers[i], 0,0,0,0,0) 
	            			: 1;
	            	// An input at end of stream leaves its rectangle unwritten for this frame,
	            	// while the other inputs carry on.
	            	if (status2==0) {
	            		Log.w(TAG, "demux ended at frame(EOF):"+f+" colIdx:"+i);
	            	} else {
		            	FFmpeg.writeVideoOutput
		            		(demuxers[i], semiFrameAddr, 
		            			rect.left, rect.top, rect.width(), rect.height());
		            	
		            	int pts = FFmpeg.getPtsFromSemiFrame(semiFrameAddr);
		            	int normPts = normalizePts(pts);
		            	
		            	Log.v(TAG, "collMerge:pts:frame:"+f+" col:"+i+ " pts:" + pts + " normPts:" + normPts );
		            	// A clip whose normalized pts is ahead of the output index is held for one
		            	// frame so the timeline catches up; e.g. chunkSize 512 and pts 1300 give
		            	// normPts 3, so at frame 2 the input is not demuxed next time.
		            	if( f < normPts ){
		            		Log.d(TAG, "collMerge:preventNextFrameDecoding " + f + " < "+normPts+" colIdx:"+i);
		            		decodePreventions[i] = false;
		            	} else {
		            		decodePreventions[i] = true;
		            	}
	            	}
	            }
	            // The output frame index itself becomes the pts of the produced frame.
	            FFmpeg.setVideoPoolPts(f);
            	
				Log.d(TAG, "re-encode pts:normPts:frameIdx:" + f);
				if (frameSource != null) {
					// Integer milliseconds for this frame, e.g. frame 7 at 20 fps is 7000 / 20 =
					// 350.
					long elapsedMs = (f*1000)/fps;
					Bitmap bmpFrame = frameSource.getFrameBitmap(elapsedMs);
					if (bmpFrame != null) {
						bmpFrame.setHasAlpha(true);
						Bitmap bmpFrame2 = Bitmap.createScaledBitmap(bmpFrame,
								CodecConstants.LOGO_WIDTH, CodecConstants.LOGO_HEIGHT, true);
						Log.d(TAG, "rgba:scaledWH:"+bmpFrame2.getWidth()+"/"+bmpFrame2.getHeight());
						// The scaled logo sits in the bottom-right corner, inset from the right
						// and bottom edges by logoOffset.x and logoOffset.y.
						FFmpeg.applyLogo(semiFrameAddr, outputSize.getWidth(), outputSize.getHeight(), bmpFrame2,
								 (outputSize.getWidth() - bmpFrame2.getWidth()) - logoOffset.x,
								 (outputSize.getHeight() - bmpFrame2.getHeight()) - logoOffset.y,
								 true, null);
						// createScaledBitmap can return its source when no scaling is needed, so
						// only a distinct copy is recycled and the animation's own bitmap stays
						// usable.
						if (bmpFrame != bmpFrame2)
							bmpFrame2.recycle();
					}
				}
	            FFmpeg.signalVideoProduced();
            }
            } finally {
			// Raise signalStop
            FFmpeg.setVideoPoolPts(-1);
            FFmpeg.signalVideoProduced();
			muxThread.join();
			FFmpeg.endMuxSync();
            }
			freeDemuxers();
            // 1000 is reported on completion and on interruption, and 2000 on a missing file or
            // any other exception.
            callback.setResult(1000);
		} catch (InterruptedException e) {
            e.printStackTrace();
			callback.setResult(1000);
		} catch (FileNotFoundException e) {
            e.printStackTrace();
			callback.setResult(2000);
		} catch (Exception e) {
            e.printStackTrace();
			callback.setResult(2000);
		}
        // Reached on every path, so the callback always runs on the handler's thread after its
        // result is set.
        handler.post(callback);
	}

	// rounds a pts to the nearest chunk index, stretched when requested
	private int normalizePts(int pts) {
		// Adding half a chunk before dividing rounds to the nearest index, e.g. (256 + 1300) / 512
		// = 3.
		int chunkIdx = (chunkSize / 2 + pts) / chunkSize;
		// Multiplication comes before the integer division, so index 17 becomes 340 / 17 = 20.
		return stretchPts ? chunkIdx * 20 / 17 : chunkIdx;
	}

	private void freeDemuxers() {
		for (int i=0; i < demuxers.length; i++) {
			FFmpeg.freeDemuxer(demuxers[i]);
		}
	}
}
