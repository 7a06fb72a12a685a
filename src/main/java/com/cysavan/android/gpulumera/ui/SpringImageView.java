/*
 * Shows a picture scaled to the screen and lets a horizontal band of it be stretched taller, with
 * undo, redo and a full-resolution export. setData scales the source to a preview, and setPosition
 * or setMoving turn screen positions of the selection bar into preview rows. initSpring cuts the
 * preview into three bands and rescales the middle one, and onDraw stacks the bands upward from a
 * fixed bottom edge. processSpring(…, true) merges the bands into a new preview, and setMoving
 * with isAdd records the band as a SpringData step. Undo and redo move the history index and
 * rebuild the preview from the source by replaying the kept steps; saveBitmap replays the same
 * steps on the source itself.
 */
package com.cysavan.android.gpulumera.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.elvaren.base.helper.BackgroundTask;
import com.elvaren.base.helper.MemoryUtil;
import com.elvaren.base.helper.log.Logger;

import java.util.ArrayList;

public class SpringImageView extends View {

	private boolean mIsHiding;
	private boolean mIsSpring;
	private boolean mIsMoving;
	private boolean mIsShowOriginal;
	private boolean mIsTouchRangeBar;
	private boolean mIsModified;
	/**
	 * When false, the next setPosition pass skips onRangeChanged once; setMoving(boolean) clears
	 * it and setPosition sets it back afterwards.
	 */
	private boolean mIsCalcRangeBar = true;

	private int mColor;
	/**
	 * First and end rows of the selected band in mBitmap; the top row is also the height of the
	 * band cut above it.
	 */
	private int mResizeTopHeight;
	private int mResizeBottomHeight;
	/**
	 * Height of the cut middle band and of its stretched version; half their difference is how far
	 * the band grows on each side.
	 */
	private int mBeforeHeight, mAfterHeight;
	private int[] mResizeSize;
	/**
	 * Half of the view height left over by the preview, recomputed by getDiff after each merge.
	 */
	private int mDiff;
	private int mMarginBottom;
	private int mEmptyHeight;
	private int mBarHeight;
	private int mAfterTop, mAfterBottom;
	private int mAmount;
	/**
	 * Number of history steps in effect; mHistory entries at this index and beyond are redo steps.
	 */
	private int mCurrentHistoryIndex;

	/**
	 * Preview height as a percentage of the source height, e.g. 1440 over 4000 gives 36.
	 */
	private float mResizeRatio;

	private Bitmap mBitmap;
	/**
	 * The middle band after scaling, drawn in place of mCuttedBitmaps[1].
	 */
	private Bitmap mResizedMid;
	/**
	 * Bands above, inside and below the selection, in that order.
	 */
	private Bitmap[] mCuttedBitmaps;
	/**
	 * Every rebuild and the export start from this source picture.
	 */
	private Bitmap mParamBitmap;
	/**
	 * The first preview, drawn while showOriginalBitmap(true) is in effect.
	 */
	private Bitmap mBitmapBefore;

	private Paint mPaint;
	private PointF mCenterPoint;
	private PointF mLayoutPoint = new PointF();
	private BeautyCallback mCallback;

	private ProgressBar pb_beauty;

	private RelativeLayout mTopBar;
	private ArrayList<SpringData> mHistory;

	private int mLastTopPosition, mLastBottomPosition;

	public void afterMove() {
		invalidate();
	}

	/**
	 * Does nothing once a preview exists, so a second call needs mBitmap recycled and cleared
	 * first, as ProcessHistory does. mDiff comes from the view's current height, and the history
	 * gets its first entry only when it is created here.
	 */
	public void setData(Bitmap bitmap, int marginBottom, int[] resize, int emptyHeight, int color, ProgressBar pb, BeautyCallback callback) {
		if (bitmap == null || bitmap.isRecycled() || mBitmap != null) {
			return;
		}

		mResizeSize = resize;
		mParamBitmap = bitmap;

		mBitmap = resizeImage(bitmap);
		mBitmapBefore = mBitmap.copy(mBitmap.getConfig(), mBitmap.isMutable());

		mResizeRatio = (float) mBitmap.getHeight() / (float) bitmap.getHeight() * 100f;
		mMarginBottom = marginBottom;
		mLayoutPoint.set(mResizeSize[0], mResizeSize[1]);
		mCuttedBitmaps = new Bitmap[3];

		mColor = color;

		mPaint = new Paint();
		mPaint.setColor(mColor);

		mCallback = callback;
		mCallback.onImageReady(mBitmap.getWidth(), mBitmap.getHeight());

		mDiff = (getHeight() - mBitmap.getHeight()) / 2;

		mEmptyHeight = emptyHeight;
		this.pb_beauty = pb;
		if (mHistory == null) {
			mHistory = new ArrayList<>();
			mHistory.add(new SpringData(mResizeTopHeight, mResizeBottomHeight, mAmount));
		}

	}

	public void setTopBar(RelativeLayout mTopBar) {
		this.mTopBar = mTopBar;
	}

	/**
	 * Drops all preview bitmaps and spring state and rebuilds the preview from the source, leaving
	 * the history as it is. If the preview plus the top bar leaves more room than the last top
	 * position, the bar moves down into that gap, e.g. 1600 - (1440 + 100) = 60 against 40 moves
	 * it to 60, and the band rows follow without a history step.
	 */
	public void reset(OnTopPositionChangeListener listener) {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}

		if (mBitmapBefore != null && !mBitmapBefore.isRecycled()) {
			mBitmapBefore.recycle();
			mBitmapBefore = null;
		}

		if (mResizedMid != null && !mResizedMid.isRecycled()) {
			mResizedMid.recycle();
			mResizedMid = null;
		}

		if (mCuttedBitmaps != null) {
			for (Bitmap b : mCuttedBitmaps) {
				if (b != null && !b.isRecycled()) {
					b.recycle();
				}
			}
			mCuttedBitmaps = null;
		}

		mBitmap = resizeImage(mParamBitmap);
		mCuttedBitmaps = new Bitmap[3];

		if (mCallback != null) {
			mCallback.onHistoryChanged();
		}

		mIsSpring = false;

		int calc = getHeight() - (mBitmap.getHeight() + mTopBar.getHeight());

		if (calc > mLastTopPosition) {
			if (mTopBar != null) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTopBar.getLayoutParams();
				params.topMargin = calc;
				mTopBar.setLayoutParams(params);
			}

			if (listener != null) {
				listener.onPositionChanged(calc);
			}

			setMoving(true, calc, mLastBottomPosition, false);
		}

		invalidate();
	}

	public void showOriginalBitmap(boolean showOriginal) {
		this.mIsShowOriginal = showOriginal;
		invalidate();
	}

	/**
	 * Turns screen positions of the bar edges into preview rows: getInitBitmapCoords() plus mDiff
	 * is the preview's top y, and barHeight is added back. Top 500, empty height 100, bar 40 and
	 * preview top 60 give row 380.
	 */
	public void setPosition(int top, int bottom, int barHeight) {
		mBarHeight = barHeight;
		mResizeTopHeight = top - mEmptyHeight + barHeight - getInitBitmapCoords() - mDiff;
		mResizeBottomHeight = bottom - mEmptyHeight + barHeight - getInitBitmapCoords() - mDiff;
	}

	/**
	 * Stretches the selected band by value extra rows. Bands are cut only while spring mode is
	 * off; while it is on, each call rescales the same cut band, so value is the total stretch,
	 * not a step. Invalid rows throw, unchecked through rethrow.
	 */
	public boolean initSpring(int value) {
		try {
			if (mBitmap == null || mBitmap.isRecycled()) {
				return false;
			}

			if (!mIsSpring) {
				// A band starting at row 0 is narrowed by a row at each end so the top band is at
				// least one row high; a top below 0 still fails the check that follows.
				if (mResizeTopHeight <= 0 && mResizeBottomHeight > 1) {
					mResizeTopHeight++;
					mResizeBottomHeight--;
				}
				int bottomHeight = mResizeBottomHeight - mResizeTopHeight;
				if (mResizeTopHeight <= 0 || bottomHeight <= 0) {
					throw new IllegalStateException("initSpring(int) -> Top or Bottom <= 0");
				}

				// With the check above, these keep each of the three cut bands at least one row
				// high and inside the preview.
				if (bottomHeight >= mBitmap.getHeight()) {
					throw new Exception("initSpring(int) -> Bottom >= bitmap.getHeight()");
				}

				if ((mResizeTopHeight + bottomHeight) >= mBitmap.getHeight()) {
					throw new Exception("initSpring(int) -> Top + Bottom >= bitmap.getHeight()");
				}

				if (mCuttedBitmaps != null) {
					for (int i = 0; i < mCuttedBitmaps.length; i++) {
						recycleBitmap(mCuttedBitmaps[i]);
					}
					mCuttedBitmaps[0] = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mResizeTopHeight);
					mCuttedBitmaps[1] = Bitmap.createBitmap(mBitmap, 0, mResizeTopHeight, mBitmap.getWidth(), bottomHeight);
					mResizedMid = mCuttedBitmaps[1].copy(mCuttedBitmaps[1].getConfig(), mCuttedBitmaps[1].isMutable());
					mCuttedBitmaps[2] = Bitmap.createBitmap(mBitmap, 0, mResizeTopHeight + bottomHeight, mBitmap.getWidth(), mBitmap.getHeight() - (bottomHeight + mResizeTopHeight));

					mBeforeHeight = mCuttedBitmaps[1].getHeight();

				}
			}

			mAmount = value;
			processSpring(value, true);
			return true;
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	/**
	 * Same as initSpring(int) but with the band rows given, as history replay passes them; it does
	 * not narrow a band at row 0, does not recycle earlier bands and does not redraw.
	 */
	public boolean initSpring(int value, int top, int bottom) {
		try {
			if (mBitmap == null || mBitmap.isRecycled()) {
				return false;
			}

			if (!mIsSpring) {

				int bottomHeight = bottom - top;
				if (top <= 0 || bottomHeight <= 0) {
					throw new Exception("initSpring(int) -> Top or Bottom <= 0");
				}

				if (bottomHeight >= mBitmap.getHeight()) {
					throw new Exception("initSpring(int) -> Bottom >= bitmap.getHeight()");
				}

				if ((top + bottomHeight) >= mBitmap.getHeight()) {
					throw new Exception("initSpring(int) -> Top + Bottom >= bitmap.getHeight()");
				}

				mCuttedBitmaps[0] = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), top);
				mCuttedBitmaps[1] = Bitmap.createBitmap(mBitmap, 0, top, mBitmap.getWidth(), bottomHeight);
				mResizedMid = mCuttedBitmaps[1].copy(mCuttedBitmaps[1].getConfig(), mCuttedBitmaps[1].isMutable());
				mCuttedBitmaps[2] = Bitmap.createBitmap(mBitmap, 0, bottom, mBitmap.getWidth(), mBitmap.getHeight() - bottom);

				mBeforeHeight = mCuttedBitmaps[1].getHeight();
			}

			mAmount = value;
			processSpring(value, false);
			return true;
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	/**
	 * Sets mCenterPoint to where drawing starts: x centres the image in the layout width and y
	 * puts its bottom mMarginBottom above the view bottom. In spring mode y is the top of the
	 * lowest band, which onDraw draws first, and the stretched band's rows are reported to the
	 * callback.
	 */
	private void setPosition() {
		try {
			if (mLayoutPoint == null) {
				return;
			}

			if (!mIsSpring || mIsShowOriginal) {
				mCenterPoint.set(mLayoutPoint.x / 2 - mBitmap.getWidth() / 2, getHeight() - mBitmap.getHeight() - mMarginBottom);
				return;
			}

			if (mResizedMid == null) {
				mCenterPoint.set(mLayoutPoint.x / 2 - mBitmap.getWidth() / 2, getHeight() - mBitmap.getHeight() - mMarginBottom);
				throw new Exception("setPosition() -> mResizeMid is null");
			}

			mCenterPoint.set(mLayoutPoint.x / 2 - mResizedMid.getWidth() / 2, getHeight() - mCuttedBitmaps[2].getHeight() - mMarginBottom);

			// Half of the added height goes to each side: before 200 and after 260 turn rows 400
			// to 600 into 370 to 630.
			mAfterTop = mResizeTopHeight - (mAfterHeight - mBeforeHeight) / 2;
			mAfterBottom = mResizeBottomHeight + (mAfterHeight - mBeforeHeight) / 2;
			if (!mIsMoving && mIsCalcRangeBar) {
				mCallback.onRangeChanged(mAfterTop, mAfterBottom, (mAfterHeight - mBeforeHeight) / 2, mDiff);
			}

			mIsCalcRangeBar = true;
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	/**
	 * Returns 0 without a preview; otherwise, added to mDiff, it gives the y of the unstretched
	 * preview's top edge, as used by onDraw and the row conversions.
	 */
	public int getInitBitmapCoords() {
		if (mBitmap == null || mBitmap.isRecycled()) {
			return 0;
		}

		return getHeight() - mBitmap.getHeight() - mMarginBottom - mDiff;
	}

	/**
	 * Accepts a stretch while the three bands fit in the view height minus one and a half bottom
	 * margins, halved by integer division first. A view of 1600 with margin 100 allows 1450, so
	 * bands of 500, 600 and 400 fail. Missing bands pass.
	 */
	private boolean checkSpringMax(Bitmap mergedMid) {
		boolean is = false;

		int maxHeight = getHeight() - mMarginBottom / 2 * 3;
		if (mCuttedBitmaps[0] == null || mergedMid == null || mCuttedBitmaps[2] == null) {
			is = true;
		} else {
			int currentHeight = mCuttedBitmaps[0].getHeight() + mergedMid.getHeight() + mCuttedBitmaps[2].getHeight();
			if (currentHeight <= maxHeight) {
				is = true;
			} else {
				is = false;
			}
		}

		return is;
	}

	/**
	 * Draws the original, the three bands or the plain preview, then, while the bar moves, the
	 * selection in the paint's colour and alpha. On a failure the plain preview is drawn at the
	 * last centre point.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode()) {
			return;
		}

		if (mLayoutPoint == null || mBitmap == null || mBitmap.isRecycled()) {
			return;
		}

		if (mPaint == null)
			return;

		canvas.save();

		try {
			setPosition();
			if (mIsShowOriginal) {
				mCenterPoint.set(mLayoutPoint.x / 2 - mBitmapBefore.getWidth() / 2, getHeight() - mBitmapBefore.getHeight() - mMarginBottom);
				canvas.drawBitmap(mBitmapBefore, mCenterPoint.x, mCenterPoint.y, null);
			} else if (mIsSpring) {

				if (mCuttedBitmaps == null || mResizedMid == null) {
					Logger.error("bitmap is null");
					return;
				}

				for (Bitmap b : mCuttedBitmaps) {
					if (b != null) {
						if (b.isRecycled()) {
							Logger.error("bitmap is recycled");
							return;
						}
					}
				}

				if (mResizedMid.isRecycled()) {
					Logger.error("bitmap is recycled");
					return;
				}

				// Bands are stacked upward from the bottom one, so a stretch pushes the top band
				// up while the bottom edge stays put.
				canvas.drawBitmap(mCuttedBitmaps[2], mCenterPoint.x, mCenterPoint.y, null);
				mCenterPoint.y = mCenterPoint.y - mResizedMid.getHeight();
				canvas.drawBitmap(mResizedMid, mCenterPoint.x, mCenterPoint.y, null);
				mCenterPoint.y = mCenterPoint.y - mCuttedBitmaps[0].getHeight();
				canvas.drawBitmap(mCuttedBitmaps[0], mCenterPoint.x, mCenterPoint.y, null);
			} else {
				mCenterPoint.set(mLayoutPoint.x / 2 - mBitmap.getWidth() / 2, getHeight() - mBitmap.getHeight() - mMarginBottom);
				canvas.drawBitmap(mBitmap, mCenterPoint.x, mCenterPoint.y, null);
			}

			if (mIsMoving) {
				canvas.drawRect(
						(getWidth() - mBitmap.getWidth()) / 2,
						mResizeTopHeight + mDiff + getInitBitmapCoords(),
						(getWidth() - mBitmap.getWidth()) / 2 + mBitmap.getWidth(),
						mResizeBottomHeight + mDiff + getInitBitmapCoords(),
						mPaint
						);

			}
		} catch (Exception e) {
			Logger.error("onDraw -> SpringFailed : " + e.getMessage());
			canvas.drawBitmap(mBitmap, mCenterPoint.x, mCenterPoint.y, null);
		}

		canvas.restore();
	}

	public Bitmap resizeImage(Bitmap src) {
		if (src == null) {
			return null;
		}

		// The height is always 80% of the screen height minus the bottom menu, and the width keeps
		// the aspect ratio. Screen 1920 and menu 120 give 1440, so a 3000x4000 source becomes
		// 1080x1440. Odd sizes are rounded up to even.
		int height = (int) ((AppConfig.screenSize.y - AppConfig.bottomMenuHeight) * 0.8);
		float ratio = (float) src.getHeight() / (float) height;
		int width = (int) (src.getWidth() / ratio);

		width = width % 2 == 1 ? width + 1 : width;
		height = height % 2 == 1 ? height + 1 : height;

		return Bitmap.createScaledBitmap(src, width, height, true);
	}

	/**
	 * Replaces mResizedMid with the cut band scaled by value rows and turns spring mode on; a
	 * stretch past checkSpringMax throws before the previous band is recycled. isUpdate false
	 * skips the redraw, as replays need.
	 */
	public void processSpring(int value, boolean isUpdate) {
		try {
			Bitmap mergedBitmap = processSpring(mCuttedBitmaps, value);

			if (mergedBitmap == null) {
				throw new Exception("processSpring(int) -> processed bitmap is null");
			}

			recycleBitmap(mResizedMid);
			mResizedMid = null;
			mResizedMid = mergedBitmap;

			int calcResize = mResizeBottomHeight - mResizeTopHeight;

			mIsSpring = true;

			mAfterHeight = mResizedMid.getHeight();

			mIsModified = true;

			if (isUpdate == true)
				invalidate();
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	/**
	 * Sets spring mode; with isSave, a stretch made since the last recorded history step is merged
	 * into the preview.
	 */
	public void processSpring(boolean isSpring, boolean isSave) {
		mIsSpring = isSpring;
		if (isSave == true && mIsModified == true) {
			mergeBitmap();
		}
	}

	public void setLastTopPosition(int pos) {
		mLastTopPosition = pos;
	}

	/**
	 * Records the current band as a step if asked, then stores new rows from the bar's screen
	 * positions. Unlike setPosition(int, int, int), no bar height is added: top 500, empty height
	 * 100 and preview top 60 give row 340.
	 */
	public void setMoving(boolean isMoving, int top, int bottom, boolean isAdd) {
		mLastBottomPosition = bottom;
		mIsMoving = isMoving;
		mIsTouchRangeBar = isMoving;

		// A history entry is added only when isAdd is set and a stretch happened since the last
		// entry. Entries past the current index are dropped first, so a new edit discards the redo
		// steps. It holds the rows the stretch was applied to, before the new positions below.
		if (isAdd == true && mIsModified == true) {
			mIsModified = false;

			// With five entries and index 2, entries 4, 3 and 2 are removed, each with its own
			// onHistoryChanged call.
			if (mCurrentHistoryIndex != mHistory.size()) {
				for (int i = mHistory.size(); i > mCurrentHistoryIndex; i--) {
					mHistory.remove(i - 1);
					mCallback.onHistoryChanged();
				}
			}
			mHistory.add(new SpringData(mResizeTopHeight, mResizeBottomHeight, mAmount));
			mCurrentHistoryIndex++;
			mCallback.onHistoryChanged();
		}
		mResizeTopHeight = top - mEmptyHeight - getInitBitmapCoords() - mDiff;
		mResizeBottomHeight = bottom - mEmptyHeight - getInitBitmapCoords() - mDiff;

		invalidate();
	}

	/**
	 * Also keeps the next draw from reporting the range.
	 */
	public void setMoving(boolean isMoving) {
		mIsMoving = isMoving;
		mIsTouchRangeBar = isMoving;
		mIsCalcRangeBar = false;
		invalidate();
	}

	/**
	 * Draws the top band, the stretched band and the bottom band into one bitmap that becomes the
	 * new preview, so later rows refer to the taller image. The slot of the unstretched band is
	 * left empty, and mDiff and the callback are updated for the new height.
	 */
	public void mergeBitmap() {
		if (mResizedMid == null) {
			return;
		}

		Bitmap[] merged = {
				Bitmap.createBitmap(mCuttedBitmaps[0]),
				Bitmap.createBitmap(mCuttedBitmaps[2]),
				Bitmap.createBitmap(mResizedMid)
		};

		for (int i = 0; i < mCuttedBitmaps.length; i++) {
			recycleBitmap(mCuttedBitmaps[i]);
			mCuttedBitmaps[i] = null;
		}

		recycleBitmap(mResizedMid);
		mResizedMid = null;

		mCuttedBitmaps[0] = merged[0];
		mCuttedBitmaps[2] = merged[1];
		mResizedMid = merged[2];

		Bitmap result = Bitmap.createBitmap(mBitmap.getWidth(), mCuttedBitmaps[0].getHeight() + mResizedMid.getHeight() + mCuttedBitmaps[2].getHeight(),
				mBitmap.getConfig());
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(mCuttedBitmaps[0], new Matrix(), null);
		canvas.drawBitmap(mResizedMid, 0, mCuttedBitmaps[0].getHeight(), null);
		canvas.drawBitmap(mCuttedBitmaps[2], 0, mCuttedBitmaps[0].getHeight() + mResizedMid.getHeight(), null);

		recycleBitmap(mBitmap);
		mBitmap = null;

		mBitmap = result;

		MemoryUtil.release();

		getDiff();

		mCallback.onImageReady(mBitmap.getWidth(), mBitmap.getHeight());
	}

	/**
	 * Raises the paint alpha, which colours the selection, to 120 over 100 ms.
	 */
	public void startFadeInAnimation() {
		ValueAnimator animator = ValueAnimator.ofInt(120);
		animator.setDuration(100);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();

				if (mPaint != null) {
					mPaint.setAlpha(value);
				}

				invalidate();
			}
		});
		animator.start();
	}

	/**
	 * Lowers that alpha to 0 over 100 ms and then ends moving, which hides the selection.
	 */
	public void startFadeOutAnimation() {
		ValueAnimator animator = ValueAnimator.ofInt(120, 0);
		animator.setDuration(100);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();

				if (mPaint != null) {
					mPaint.setAlpha(value);
				}

				if (value == 0) {
					setMoving(false);
				}

				invalidate();
			}
		});
		animator.start();
	}

	/**
	 * Must follow any change of the preview height, since the row conversions and
	 * getInitBitmapCoords read it.
	 */
	private void getDiff() {
		mDiff = (getHeight() - mBitmap.getHeight()) / 2;
	}

	/**
	 * Builds the export at source resolution by recycling the preview bitmaps and replaying the
	 * kept steps on the source. Returns null while the original is shown and the source itself
	 * when no step is kept. The preview is not rebuilt, so onDraw draws nothing afterwards.
	 */
	public Bitmap saveBitmap() {
		if (mIsShowOriginal) {
			return null;
		}

		if (mCuttedBitmaps == null || mBitmap == null || mBitmap.isRecycled()) {
			Logger.error("Save error : " + mCuttedBitmaps + " / " + mBitmap);
			return null;
		}

		Bitmap result = mParamBitmap;

		try {
			for (int i = 0; i < mCuttedBitmaps.length; i++) {
				recycleBitmap(mCuttedBitmaps[i]);
				mCuttedBitmaps[i] = null;
			}

			if (mBitmapBefore != null && !mBitmapBefore.isRecycled()) {
				mBitmapBefore.recycle();
			}

			if (mResizedMid != null && !mResizedMid.isRecycled()) {
				mResizedMid.recycle();
			}

			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
			}

			MemoryUtil.release();

			// The kept stretches up to the history index, replayed in order on the source, as the
			// view replays them on the preview: rows and stretch map from the preview by the
			// percentage ratio. For example, a ratio of 36 turns row 360 into row 1000.
			for (int i = 0; i < mCurrentHistoryIndex; i++) {
				SpringData data = mHistory.get(i);
				Bitmap source = result;
				int resultTop = (int) (data.getTopPosition() * 100 / mResizeRatio);
				int resultBottomHeight = (int) (data.getBottomPosition() * 100 / mResizeRatio) - resultTop;

				// A step at row 0 starts at row 1, and each band is kept at least one row high and
				// within the source.
				if (resultTop < 1)
					resultTop = 1;
				if (resultBottomHeight > source.getHeight())
					resultBottomHeight = source.getHeight();

				int resultLastHeight = source.getHeight() - (resultBottomHeight + resultTop);

				if (resultLastHeight < 1)
					resultLastHeight = 1;

				// When the clamped bands add up to more than the full height, the middle loses a row so
				// the last band stays inside the source.
				if (resultTop + resultBottomHeight + resultLastHeight > source.getHeight()) {
					resultBottomHeight = resultBottomHeight - 1;
				}

				mCuttedBitmaps[0] = Bitmap.createBitmap(source, 0, 0, source.getWidth(), resultTop);
				mCuttedBitmaps[1] = Bitmap.createBitmap(source, 0, resultTop, source.getWidth(), resultBottomHeight);
				mCuttedBitmaps[2] = Bitmap.createBitmap(source, 0, resultBottomHeight + resultTop, source.getWidth(), resultLastHeight);

				// The stretch amount scales the same way: 36 rows at ratio 36 become 100.
				int resizem = (int) (data.getAmount() * 100 / mResizeRatio);

				mResizedMid = Bitmap.createScaledBitmap(mCuttedBitmaps[1], source.getWidth(), resizem + mCuttedBitmaps[1].getHeight(), true);

				int height = mCuttedBitmaps[0].getHeight() + mResizedMid.getHeight() + mCuttedBitmaps[2].getHeight();

				result = Bitmap.createBitmap(source.getWidth(), height, source.getConfig());
				Canvas canvas = new Canvas(result);
				canvas.drawBitmap(mCuttedBitmaps[0], new Matrix(), null);
				canvas.drawBitmap(mResizedMid, 0, mCuttedBitmaps[0].getHeight(), null);
				canvas.drawBitmap(mCuttedBitmaps[2], 0, mCuttedBitmaps[0].getHeight() + mResizedMid.getHeight(), null);

				for (int j = 0; j < mCuttedBitmaps.length; j++) {
					recycleBitmap(mCuttedBitmaps[j]);
				}
				recycleBitmap(mResizedMid);
				// Each step's result is the next step's source; intermediate sources are recycled,
				// the original picture is not.
				if (source != mParamBitmap) {
					recycleBitmap(source);
				}
			}
		} catch (Exception e) {
			// Failures are only printed. The stretches replayed before the failure are returned.
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Scales the middle band of the given array by value rows and rejects results that break
	 * checkSpringMax; a null array gives null. The parameter shadows the field of the same name,
	 * while checkSpringMax still reads the field.
	 */
	public Bitmap processSpring(Bitmap[] mCuttedBitmaps, int value) {
		try {
			Bitmap mergedBitmap = null;

			if (mCuttedBitmaps != null) {
				mergedBitmap = Bitmap.createScaledBitmap(mCuttedBitmaps[1], mCuttedBitmaps[1].getWidth(), mCuttedBitmaps[1].getHeight() + value, true);

				if (!checkSpringMax(mergedBitmap)) {
					throw new Exception("processSpring(Bitmap, int) -> size max");
				}
			}

			return mergedBitmap;
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Takes the picture at once; with the attribute constructors setData is called later.
	 */
	public SpringImageView(Context context, Bitmap bitmap, int marginBottom, int[] resize, int emptyHeight, int color, ProgressBar pb, BeautyCallback callback) {
		super(context);
		setData(bitmap, marginBottom, resize, emptyHeight, color, pb, callback);
		mCenterPoint = new PointF();
	}

	public SpringImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCenterPoint = new PointF();
	}

	public SpringImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mCenterPoint = new PointF();
	}

	/**
	 * Rebuilds the preview from the source for undo and redo: the preview is reset before the task
	 * runs and the kept steps are replayed after it, with the progress bar shown in between.
	 */
	private class ProcessHistory extends BackgroundTask {

		@Override
		protected void onPreExecute() {
			if (pb_beauty != null) {
				pb_beauty.setVisibility(View.VISIBLE);
			}

			processSpring(false, false);

			if (mBitmap != null) {
				if (!mBitmap.isRecycled())
					mBitmap.recycle();
				// Clearing mBitmap is needed because setData returns early while a preview exists;
				// the history survives because it already exists.
				mBitmap = null;
			}

			setData(mParamBitmap, mBarHeight / 2, mResizeSize, mEmptyHeight, mColor, pb_beauty, mCallback);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}

		// Runs on the UI thread, because it replaces the bitmaps that onDraw draws.
		private void replayHistory() {
			try {
				for (int i = 0; i < mCurrentHistoryIndex; i++) {

					// Clearing spring mode makes initSpring cut the current preview anew, and
					// mergeBitmap bakes each step in so the next step's rows apply to the result.
					mIsSpring = false;
					SpringData data = mHistory.get(i);
					initSpring(data.getAmount(), data.getTopPosition(), data.getBottomPosition());
					mergeBitmap();
					if (i - 1 == mCurrentHistoryIndex) {
						setPosition(data.getTopPosition(), data.getBottomPosition(), mBarHeight / 2);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// The replay changes the view's bitmaps, so off the main thread it is posted to the
			// Activity; any other context only logs.
			if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
				if (getContext() != null) {
					if (getContext() instanceof Activity) {
						((Activity) getContext()).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								replayHistory();

								if (mCallback != null) {
									mCallback.onHistoryChanged();
								}

								if (pb_beauty != null) {
									pb_beauty.setVisibility(View.GONE);
								}

								invalidate();

							}
						});
					} else {
						Logger.error("Error : Context is not activity");
					}
				} else {
					Logger.error("Error : Context is null");
				}
			} else {
				replayHistory();

				if (mCallback != null) {
					mCallback.onHistoryChanged();
				}

				if (pb_beauty != null) {
					pb_beauty.setVisibility(View.GONE);
				}

				invalidate();
			}
		}
	}

	/**
	 * Steps back one history entry and rebuilds; at index 0 there is nothing to undo.
	 */
	public void undo() {
		if (mCurrentHistoryIndex == 0) {
			return;
		}

		mCurrentHistoryIndex--;
		new ProcessHistory().execute();
	}

	/**
	 * Steps forward one entry and rebuilds, while history holds entries beyond the index.
	 */
	public void redo() {
		if (mCurrentHistoryIndex == mHistory.size()) {
			return;
		}

		mCurrentHistoryIndex++;
		new ProcessHistory().execute();
	}

	public void setHideStatus(boolean isHiding) {
		mIsHiding = isHiding;
	}

	/**
	 * True when at least one step is in effect.
	 */
	public boolean isUndo() {
		if ((mHistory.size() > 0)) {
			if (mCurrentHistoryIndex != 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * True while history holds entries beyond the current index.
	 */
	public boolean isRedo() {
		if (mHistory.size() != mCurrentHistoryIndex) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Recycles the preview bitmaps and drops the paint, points, callback and history; afterwards
	 * onDraw returns at once because the layout point is null.
	 */
	public void destory() {
		if (mBitmap != null) {
			if (!mBitmap.isRecycled()) {
				mBitmap.recycle();
				mBitmap = null;
			}
		}

		if (mCuttedBitmaps != null) {
			for (Bitmap b : mCuttedBitmaps) {
				if (b != null) {
					if (!b.isRecycled()) {
						b.recycle();
					}
				}
			}
		}

		if (mResizedMid != null) {
			if (!mResizedMid.isRecycled()) {
				mResizedMid.recycle();
				mResizedMid = null;
			}
		}

		mLayoutPoint = null;
		mCenterPoint = null;
		mPaint = null;
		mCallback = null;

		if (mHistory != null) {
			mHistory.clear();

			mHistory = null;
		}

		pb_beauty = null;

	}

	// Rethrows a checked exception without declaring it on the caller.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked, so the original exception propagates unchanged; the
		// RuntimeException return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}

	/**
	 * One history step: the band's first and end rows in the preview at that step, and the extra
	 * rows it was stretched by.
	 */
	private class SpringData {
		private int mTopPosition;
		private int mBottomPosition;
		private int mAmount;

		private SpringData(int top, int bottom, int v) {
			mTopPosition = top;
			mBottomPosition = bottom;
			mAmount = v;
		}

		private int getTopPosition() {
			return mTopPosition;
		}

		private int getBottomPosition() {
			return mBottomPosition;
		}

		private int getAmount() {
			return mAmount;
		}
	}

	/**
	 * Receives the new top margin when reset moves the top bar.
	 */
	public interface OnTopPositionChangeListener {
		void onPositionChanged(int newPosition);
	}
}
