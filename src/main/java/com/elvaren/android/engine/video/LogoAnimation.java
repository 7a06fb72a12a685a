/*
 * Maps a time in milliseconds to one frame bitmap of an AnimationDrawable. The constructor builds
 * cumulative frame start times once; getFrameBitmap looks the time up in them, returns null before
 * the start offset, and past the end either wraps around or holds the last frame.
 */
package com.elvaren.android.engine.video;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class LogoAnimation {
	private static final String TAG = LogoAnimation.class.getSimpleName();
	
	private boolean loop;
	private int frameCount;
	private int[]   frameTimes;
	private int 	startOffsetMs;
	private AnimationDrawable animation;

	/** The animation's frames with their durations, shown from startOffsetMs on. */
	public LogoAnimation(AnimationDrawable animation, int startOffsetMs, boolean loop) {
		this.animation = animation;
		this.startOffsetMs = startOffsetMs;
		this.loop = loop;
		frameCount = animation.getNumberOfFrames();
		// frameTimes[i] is when frame i starts and the last entry is the total length, e.g.
		// durations 100 and 150 give [0, 100, 250].
		frameTimes = new int[frameCount + 1];
		for (int i = 0; i < frameCount; i++) {
			frameTimes[i + 1] = frameTimes[i] + animation.getDuration(i);
		}
	}
	
	public Bitmap getFrameBitmap(long elapsedMs) {
		Log.d(TAG, "elspMs:" + elapsedMs);
		if (elapsedMs < startOffsetMs) {
			return null;
		} else {
			long test = elapsedMs - startOffsetMs;
			// elapsedMS offsetTo logodraw starting point
			long  truncMs = (loop) ?
					(test % frameTimes[frameTimes.length-1]) : test;

			if (truncMs < frameTimes[frameCount]) {
				int frameIdx = 0;
				for(frameIdx = 0; frameIdx < frameCount; frameIdx++) {
					if( frameTimes[frameIdx] <= truncMs 
							&& truncMs < frameTimes[frameIdx + 1]) {
						Drawable d = animation.getFrame(frameIdx);
						// Each frame must be a BitmapDrawable, or this cast throws.
						BitmapDrawable bd = (BitmapDrawable) d;
						Bitmap ret = bd.getBitmap();
						return ret;
					}
				}
			} else {
				Drawable d = animation.getFrame(frameCount-1);// apply last logo frame rest of time
				BitmapDrawable bd = (BitmapDrawable) d;
				Bitmap ret = bd.getBitmap();
				return ret;
				
			}
			return null;
		}
	}

}
