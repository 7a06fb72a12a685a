/*
 * Warps a photo through a 21-by-21 vertex mesh drawn with Canvas.drawBitmapMesh to slim a face,
 * either automatically around a detected face or by manual drag strokes. FaceLift owns the vertex
 * arrays: a base grid, the mesh a stroke starts from and the mesh it produces, plus a list of
 * meshes walked by undo and redo, and a list of stroke parameters. setData copies or scales the
 * bitmap, builds the grid, then runs face detection in LoadData or falls back to manual mode. A
 * slider calls setProgress to recompute the automatic warp, and the manual touch listener smudges
 * and commits one mesh per gesture. Switching modes bakes the current mesh in as the new base and
 * files the finished strokes in mSaveHistoryData, so saveBitmap can replay everything at the full
 * size of AppConfig.resultBitmap.
 */
package com.cysavan.android.gpulumera.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.common.DensityHelper;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.cysavan.android.gpulumera.edit.beauty.FaceDetectWrapper;
import com.cysavan.android.gpulumera.edit.beauty.MinimapView;
import com.elvaren.base.BaseActivity;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.helper.MemoryUtil;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.tint.TintManager;
import com.elvaren.base.ui.CustomAlertDialog;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class FaceLiftView extends ImageView {

    /**
     * AUTO warps cheeks and jaw around the detected face by a progress value; MANUAL warps
     * wherever the user drags.
     */
    public enum TOGGLE {AUTO, MANUAL}

    /**
     * Smudge methods never change their input array; each returns a freshly allocated mesh, so an
     * array already stored in a history list stays as it was.
     */
    public static class FaceLift {
        private final int MESH_WIDTH = 20;
        private final int MESH_HEIGHT = 20;
        /**
         * 21 × 21 = 441 vertices; every mesh array holds 882 floats as interleaved x,y pairs, the
         * layout drawBitmapMesh expects.
         */
        private final int COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);
        private int mMaxWidth;
        private int mMaxHeight;
        /**
         * Position in mFaceHistory of the mesh being shown; undo and redo move it, and committed
         * strokes advance it.
         */
        private int mCurrentIndex;
        /**
         * Number of empty slots that resetFaceHistory appends after the base mesh, one per
         * automatic progress value, so each computed result can be cached.
         */
        private int mArraySize;
        /**
         * Count of recorded strokes currently applied; it moves with mCurrentIndex on undo and
         * redo, and replay uses only that many entries.
         */
        private int mDataHistoryIndex;
        private float mFaceResizeSize;
        /**
         * Input of the next smudge; after an automatic pass it is pointed back at mMatrixOriginal
         * so the next pass starts from the base again.
         */
        private float[] mMatrixBeforeMove;
        private float[] mMatrixAfterMove;
        /**
         * Base mesh: the plain grid after initVetex, or a baked mesh set by the view when
         * switching modes.
         */
        private float[] mMatrixOriginal;
        private Context mContext;
        /**
         * Slot 0 holds the base mesh; later slots hold either cached automatic results (null until
         * computed) or the meshes committed by manual strokes.
         */
        private ArrayList<float[]> mFaceHistory;
        /**
         * Parameters of each manual stroke, kept so the strokes can be replayed at another
         * resolution when saving.
         */
        private ArrayList<SmudgeData> mDataHistory;

        public FaceLift(Context c) {
            mContext = c;
            mDataHistory = new ArrayList<SmudgeData>();
        }

        /**
         * mFaceHistory is only created in initVetex, so this needs initVetex to have run first;
         * otherwise the loop over mFaceHistory throws NullPointerException.
         */
        public void destory() {
            mMatrixBeforeMove = mMatrixAfterMove = mMatrixOriginal = null;

            for (float[] data : mFaceHistory) {
                data = null;
            }
            mFaceHistory.clear();
            mFaceHistory = null;

            for (SmudgeData data : mDataHistory) {
                data = null;
            }

            mDataHistory.clear();

            mContext = null;
        }

        /**
         * Lays a regular 21 × 21 grid over the bitmap. With a 400 × 300 bitmap, vertex (column 5,
         * row 10) lands at (100, 150). A null or recycled bitmap gives an all-zero size, so every
         * vertex sits at the origin.
         */
        public void initVetex(Bitmap bitmap, int size) {

            if (bitmap != null && !bitmap.isRecycled()) {
                mMaxWidth = bitmap.getWidth();
                mMaxHeight = bitmap.getHeight();
            } else {
                mMaxWidth = 0;
                mMaxHeight = 0;
            }
            // Stored for resetFaceHistory, which reads it to size the cache of automatic results.
            mArraySize = size;

            // New arrays are allocated so that meshes already held in history are left untouched.
            mMatrixBeforeMove = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];
            mMatrixOriginal = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];
            mFaceHistory = new ArrayList<float[]>();

            int index = 0;
            for (int y = 0; y <= MESH_HEIGHT; y++) {
                // Computed in int arithmetic before widening to float, so fractions are dropped: a
                // width of 410 puts column 1 at 20, not 20.5. The last row and column still land
                // exactly on the height and width, which the smudge methods' edge tests depend on.
                float fy = mMaxHeight * y / MESH_HEIGHT;
                for (int x = 0; x <= MESH_WIDTH; x++) {
                    float fx = mMaxWidth * x / MESH_WIDTH;
                    setXY(mMatrixBeforeMove, index, fx, fy);
                    setXY(mMatrixOriginal, index, fx, fy);
                    ++index;
                }
            }

            resetFaceHistory();
        }

        /**
         * Leaves the history as [copy of base, null × mArraySize], so with mArraySize 100 the list
         * has 101 entries. If mMatrixOriginal is null, nothing goes into slot 0, and add(1, null)
         * on the empty list throws IndexOutOfBoundsException.
         */
        public void resetFaceHistory() {
            if (mFaceHistory != null) {

                mFaceHistory.clear();
                // The base is copied, not shared, so replacing mMatrixOriginal later does not
                // change slot 0.
                float[] copy = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];
                if (mMatrixOriginal != null) {
                    System.arraycopy(mMatrixOriginal, 0, copy, 0, copy.length);
                    mFaceHistory.add(copy);
                }

                // Each null slot marks an automatic result that has not been computed yet;
                // processFaceResizing fills a slot on first use.
                for (int i = 1; i <= mArraySize; i++) {
                    mFaceHistory.add(i, null);
                }

            }
        }

        /**
         * Vertex i occupies entries 2i (x) and 2i+1 (y).
         */
        private void setXY(float[] m, int index, float x, float y) {
            if (m != null) {
                m[index * 2 + 0] = x;
                m[index * 2 + 1] = y;
            }
        }

        /**
         * Returns the mesh for progress step index and caches it in mFaceHistory[index]. The cheek
         * and jaw smudges are applied index times, each pass acting on the previous pass's output,
         * so the warp grows with the step. A filled slot is returned directly, and the caller
         * receives the same array that history holds. At index 0 the loop does not run and slot 0
         * is already the base, so the base comes back.
         */
        public float[] processFaceResizing(Bitmap bitmap, int index, RectF face, int width, int height, float balance) {
            mCurrentIndex = index;
            // Truncated to a whole number: a face 181 px tall gives a radius of 90.
            mFaceResizeSize = (int) (face.height() / 2f);
            float[] ret;

            int maxWidth = bitmap.getWidth();
            int maxHeight = bitmap.getHeight();

            // Cheek points sit a quarter of the width in from each side and a sixth of the height
            // above the bottom; the chin sits at the bottom centre. Face left 100, right 300,
            // bottom 400, width 200, height 240 gives cheeks at x 250 and 150, y 360, and the chin
            // at (200, 400). The divisions are integer divisions.
            float rightCheekX = face.right - width / 4;
            float leftCheekX = face.left + width / 4;
            float cheekY = face.bottom - height / 6;
            float chinX = face.left + width / 2;
            float chinY = face.bottom;

            if (mFaceHistory.get(mCurrentIndex) == null) {

                // Repeating the three smudges compounds the displacement, which is what makes
                // higher steps stronger.
                for (int i = 0; i < mCurrentIndex; i++) {
                    mMatrixAfterMove = smudgeCheek(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mFaceResizeSize, rightCheekX, cheekY, balance, 1.0f, 1.0f, true);
                    mMatrixBeforeMove = mMatrixAfterMove;

                    mMatrixAfterMove = smudgeCheek(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mFaceResizeSize, leftCheekX, cheekY, balance, 1.0f, 1.0f, false);
                    mMatrixBeforeMove = mMatrixAfterMove;

                    mMatrixAfterMove = smudgeJaw(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mFaceResizeSize, chinX, chinY, balance);
                    mMatrixBeforeMove = mMatrixAfterMove;

                }

                // Rewinding to the base keeps the next call's result from building on this one's.
                mMatrixBeforeMove = mMatrixOriginal;
                // History gets its own copy, independent of the mMatrixAfterMove reference.
                float[] copy = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];

                if (mMatrixAfterMove != null) {
                    System.arraycopy(mMatrixAfterMove, 0, copy, 0, copy.length);
                    mFaceHistory.set(mCurrentIndex, copy);
                }
                ret = mMatrixAfterMove;

            } else {
                ret = mFaceHistory.get(mCurrentIndex);
            }

            return ret;
        }

        /**
         * Returns the history list itself; callers read the new mesh through getMatrixAfterMove.
         * All target points and the radius are multiplied by scale, which maps preview coordinates
         * onto a larger output bitmap. With fewer than 100 history entries, the mesh is recomputed
         * on every call, left only in mMatrixAfterMove, and mCurrentIndex is not changed.
         * Otherwise it behaves like the other overload, caching per index.
         */
        public ArrayList<float[]> processFaceResizing(Bitmap bitmap, int index, RectF rect, Face face, float scale, float left, float right) {
            // The int cast comes before scaling: a rectangle 181 tall at scale 2 gives 90 × 2 =
            // 180.
            mFaceResizeSize = (int) (rect.height() / 2f) * scale;
            ArrayList<float[]> history;

            int maxWidth = bitmap.getWidth();
            int maxHeight = bitmap.getHeight();

            // Offsets use the detected face's own size in float arithmetic, while the anchor edges
            // come from the selection rectangle set in drawFaceAnnotations.
            float rightCheekX = (rect.right - face.getWidth() / 4) * scale;
            float leftCheekX = (rect.left + face.getWidth() / 4) * scale;
            float cheekY = (rect.bottom - face.getHeight() / 6) * scale;
            float chinX = (rect.left + face.getWidth() / 2) * scale;
            float chinY = (rect.bottom) * scale;

            if (mFaceHistory.size() < 100) {
                for (int i = 0; i < index; i++) {

                    mMatrixAfterMove = smudgeCheek(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mFaceResizeSize, rightCheekX, cheekY, scale, left, right, true);
                    mMatrixBeforeMove = mMatrixAfterMove;

                    mMatrixAfterMove = smudgeCheek(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mFaceResizeSize, leftCheekX, cheekY, scale, left, right, false);
                    mMatrixBeforeMove = mMatrixAfterMove;

                    mMatrixAfterMove = smudgeJaw(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mFaceResizeSize, chinX, chinY, scale);
                    mMatrixBeforeMove = mMatrixAfterMove;
                }

                mMatrixBeforeMove = mMatrixOriginal;
                history = mFaceHistory;
            } else {
                mCurrentIndex = index;
                if (mFaceHistory.get(mCurrentIndex) == null) {

                    for (int i = 0; i < index; i++) {

                        mMatrixAfterMove = smudgeCheek(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mFaceResizeSize, rightCheekX, cheekY, scale, left, right, true);
                        mMatrixBeforeMove = mMatrixAfterMove;

                        mMatrixAfterMove = smudgeCheek(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mFaceResizeSize, leftCheekX, cheekY, scale, left, right, false);
                        mMatrixBeforeMove = mMatrixAfterMove;

                        mMatrixAfterMove = smudgeJaw(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mFaceResizeSize, chinX, chinY, scale);
                        mMatrixBeforeMove = mMatrixAfterMove;
                    }

                    mMatrixBeforeMove = mMatrixOriginal;
                    float[] copy = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];
                    if (mMatrixAfterMove != null) {
                        System.arraycopy(mMatrixAfterMove, 0, copy, 0, copy.length);
                        mFaceHistory.set(mCurrentIndex, copy);
                    }
                }

                history = mFaceHistory;
            }

            return history;
        }

        /**
         * Pushes vertices inside a circle of radius effectSize around (galeX, galeY) sideways.
         * angle true subtracts, moving them left, weighted by right; false adds, moving them
         * right, weighted by left. The view uses true for the right cheek and false for the left,
         * so both cheeks move inward. The shift is dpToPx((t + s) × 0.05 × f × balance), and y is
         * kept.
         */
        public float[] smudgeCheek(float[] before, int count, int maxWidth, int maxHeight, float effectSize, float galeX, float galeY, float f, float left, float right, boolean angle) {
            float[] after = new float[count * 2];
            DensityHelper helper = DensityHelper.getInstance(mContext);

            for (int i = 0; i < count * 2; i += 2) {
                float x = before[i + 0];
                float y = before[i + 1];
                // Vertices on the image border are copied unchanged, so the picture's edges stay
                // pinned. Exact equality is enough, because initVetex puts border vertices exactly
                // on 0 and the maximum and no smudge moves them.
                if (x == 0 || y == 0 || x == maxWidth || y == maxHeight) {
                    after[i + 0] = x;
                    after[i + 1] = y;
                } else {
                    float dis = (float) Math.sqrt(Math.abs(galeX - x) * Math.abs(galeX - x) + Math.abs(galeY - y) * Math.abs(galeY - y));
                    // t is 1 at the centre, 0 on the circle's edge and negative outside it;
                    // negative values are never used, because of the dis < effectSize test below.
                    float t = (effectSize - dis) / effectSize;
                    float ft = -(2.0f * t);
                    // A ripple added to the linear falloff: at t = 0.25, sin(-π/2) gives s =
                    // -0.15, so t + s = 0.1; at t = 0.75, s = +0.15, so t + s = 0.9; at the centre
                    // s is about 0, so the full weight of 1 applies.
                    float s = (float) Math.sin(ft * Math.PI) * 0.15f;

                    if (dis < effectSize) {
                        if (angle) {
                            after[i + 0] = x - helper.dpToPx((t + s) * 0.05f * f * right);
                            after[i + 1] = y;
                        } else {
                            after[i + 0] = x + helper.dpToPx((t + s) * 0.05f * f * left);
                            after[i + 1] = y;
                        }

                    } else {
                        after[i + 0] = x;
                        after[i + 1] = y;
                    }
                }
            }

            return after;
        }

        /**
         * Same falloff as smudgeCheek, but it lifts vertices near the chin point upward by
         * dpToPx((t + s) × 0.06 × f), leaving x unchanged.
         */
        public float[] smudgeJaw(float[] before, int count, int maxWidth, int maxHeight, float effectSize, float galeX, float galeY, float f) {
            float[] after = new float[count * 2];

            for (int i = 0; i < count * 2; i += 2) {
                float x = before[i + 0];
                float y = before[i + 1];
                if (x == 0 || y == 0 || x == maxWidth || y == maxHeight) {
                    after[i + 0] = x;
                    after[i + 1] = y;
                } else {
                    float dis = (float) Math.sqrt(Math.abs(galeX - x) * Math.abs(galeX - x) + Math.abs(galeY - y) * Math.abs(galeY - y));
                    float t = (effectSize - dis) / effectSize;
                    float ft = -(2.0f * t);
                    float s = (float) Math.sin(ft * Math.PI) * 0.15f;

                    if (dis < effectSize) {
                        after[i + 0] = x;
                        after[i + 1] = y - DensityHelper.getInstance(mContext).dpToPx((t + s) * 0.06f * f);
                    } else {
                        after[i + 0] = x;
                        after[i + 1] = y;
                    }
                }
            }

            return after;
        }

        /**
         * Drags vertices within size / 1.5 of the touch point (x, y) in the direction given by
         * angle in degrees. Here galeX and galeY name the vertex being moved, not the centre.
         * Displacement is (t + s) × (√effectSize / 0.5) × gap / 75 × 0.3, along sin(angle) for x
         * and -cos(angle) for y. With size 150, effectSize is 100; a gap of 40 at the centre gives
         * 20 × 0.533 × 0.3 ≈ 3.2 before dpToPx, all in x at 90°.
         */
        public float[] smudgeManual(float[] before, int count, int maxWidth, int maxHeight, float size, float x, float y, double xGap, double yGap, double angle, float f) {
            float[] after = new float[count * 2];
            float effectSize = (float) (size / 1.5);

            // Caps each drag distance at 400 × f / √effectSize: with effectSize 100 and f 1 the
            // cap is 40, so long drags stop adding strength. f is the save scale, so the cap grows
            // with the output size.
            xGap = (xGap > 400 * f / Math.sqrt(effectSize)) ? 400 * f / Math.sqrt(effectSize) : xGap;
            yGap = (yGap > 400 * f / Math.sqrt(effectSize)) ? 400 * f / Math.sqrt(effectSize) : yGap;

            double xValue = xGap / 75;
            double yValue = yGap / 75;

            for (int i = 0; i < count * 2; i += 2) {
                float galeX = before[i + 0];
                float galeY = before[i + 1];
                if (galeX == 0 || galeY == 0 || galeX == maxWidth || galeY == maxHeight) {
                    after[i + 0] = galeX;
                    after[i + 1] = galeY;
                } else {
                    float dis = (float) Math.sqrt(Math.abs(x - galeX) * Math.abs(x - galeX) + Math.abs(y - galeY) * Math.abs(y - galeY));
                    float t = (effectSize - dis) / effectSize;
                    float ft = -(2.0f * t);
                    float s = (float) Math.sin(ft * Math.PI) * 0.15f;
                    // With the convention from angles(), 90° moves vertices right, 180° down, 270°
                    // left, and 0° up.
                    float sinAng = (float) Math.sin(Math.toRadians(angle));
                    float cosAng = (float) Math.cos(Math.toRadians(angle));

                    if (dis < effectSize) {
                        after[i + 0] = galeX + DensityHelper.getInstance(mContext).dpToPx((float) (((t + s) * (Math.sqrt(effectSize) / 0.5)) * (sinAng * xValue * 0.3)));
                        after[i + 1] = galeY + DensityHelper.getInstance(mContext).dpToPx((float) (((t + s) * (Math.sqrt(effectSize) / 0.5)) * (-cosAng * yValue * 0.3)));
                    } else {
                        after[i + 0] = galeX;
                        after[i + 1] = galeY;
                    }
                }
            }

            return after;
        }

        public void reset(boolean isManual) {
            reset(isManual, true);
        }

        /**
         * Manual mode shrinks the history to just a copy of the base; automatic mode rebuilds it
         * with empty cache slots. clearFlag false keeps the stroke records, which saveBitmap needs
         * for the replay that follows. The before and after meshes end up as the same base array,
         * not copies.
         */
        public void reset(boolean isManual, boolean clearFlag) {
            if (mFaceHistory != null && isManual) {
                mFaceHistory.clear();
                float[] copy = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];
                if (mMatrixOriginal != null) {
                    System.arraycopy(mMatrixOriginal, 0, copy, 0, copy.length);
                    mFaceHistory.add(copy);
                }
            } else {
                resetFaceHistory();
            }

            if (clearFlag) {
                clearHistory();
            }

            mMatrixBeforeMove = mMatrixOriginal;
            mMatrixAfterMove = mMatrixOriginal;
            mCurrentIndex = 0;
        }

        public void clearHistory() {
            if (mDataHistory != null) {
                mDataHistory.clear();
            }
            mDataHistoryIndex = 0;
        }

        /**
         * Both indexes move back together, and entries are kept, so redo can step forward again
         * until a new stroke trims them.
         */
        private void undo() {
            if (mCurrentIndex != 0) {
                mCurrentIndex--;
                mDataHistoryIndex--;
            }
        }

        /**
         * The upper limit is the last entry in mFaceHistory.
         */
        private void redo() {
            if (mCurrentIndex != mFaceHistory.size() - 1) {
                mCurrentIndex++;
                mDataHistoryIndex++;
            }
        }

        private void removeHistoryElement(int index) {
            if (mFaceHistory != null) {
                mFaceHistory.remove(index);
            }
        }

        private void addHistoryElement(float[] data) {
            if (mFaceHistory != null) {
                mFaceHistory.add(data);
            }
        }

        private void addHistoryElement(int index, float[] data) {
            if (mFaceHistory != null) {
                mFaceHistory.add(index, data);
            }
        }

        /**
         * No bounds check; callers increment right after appending a mesh, so the index points at
         * the new last entry.
         */
        private void addCurrentIndex() {
            mCurrentIndex++;
        }

        public int getMeshWidth() {
            return MESH_WIDTH;
        }

        public int getMeshHeight() {
            return MESH_HEIGHT;
        }

        public ArrayList<float[]> getFaceHistory() {
            return mFaceHistory;
        }

        private int getCurrentIndex() {
            return mCurrentIndex;
        }

        private float[] getMatrixAfterMove() {
            return mMatrixAfterMove;
        }

        private void setMatrixAfterMove(float[] matrix) {
            this.mMatrixAfterMove = matrix;
        }

        private float[] getMatrixBeforeMove() {
            return mMatrixBeforeMove;
        }

        private void setMatrixBeforeMove(float[] matrix) {
            this.mMatrixBeforeMove = matrix;
        }

        /**
         * Stores the given array itself; the view passes one array to this and to both move
         * setters, so they share it until the next smudge replaces them.
         */
        public void setMatrixOriginal(float[] matrix) {
            mMatrixOriginal = matrix;
        }

        public float[] getMatrixOriginal() {
            return mMatrixOriginal;
        }

        private float getFaceResizeSize() {
            return mFaceResizeSize;
        }

        private void setFaceResizeSize(float resizeSize) {
            this.mFaceResizeSize = resizeSize;
        }

        public void setFaceHistory(ArrayList<float[]> faceHistory) {
            this.mFaceHistory = faceHistory;
        }

        private ArrayList<SmudgeData> getSmudgeData() {
            return mDataHistory;
        }

        private int getDataHistoryIndex() {
            return mDataHistoryIndex;
        }

        private void addDataHistoryIndex() {
            mDataHistoryIndex++;
        }

        /**
         * Inserts at the current stroke position. After an undo, later records stay behind the new
         * one, but replay reads only the first mDataHistoryIndex entries, so those records are
         * ignored. A gesture without movement inserts null, which saveManual skips.
         */
        private void addDataHistory(SmudgeData data) {
            if (mDataHistory != null) {
                mDataHistory.add(mDataHistoryIndex, data);
            }
            mDataHistoryIndex++;
        }

        /**
         * Starts an empty list instead of clearing the old one, so a list already handed to a
         * SaveHistoryData is left intact.
         */
        public void createNewHistory() {
            mDataHistory = new ArrayList<SmudgeData>();
            mDataHistoryIndex = 0;
        }

        /**
         * One manual session between mode switches: the automatic progress in effect before it,
         * how many of its strokes were applied, and their records. Sessions are replayed in order
         * in processFaceLiftFromHistory.
         */
        private static class SaveHistoryData {
            private int mAutoProgress;
            private int mManualHistoryIndex;
            private ArrayList<SmudgeData> mManualHistoryData;

            SaveHistoryData(int progress, int index, ArrayList<SmudgeData> data) {
                mAutoProgress = progress;
                mManualHistoryIndex = index;
                mManualHistoryData = data;
            }

            public int getProgress() {
                return mAutoProgress;
            }

            public int getManualHistoryIndex() {
                return mManualHistoryIndex;
            }

            public ArrayList<SmudgeData> getData() {
                return mManualHistoryData;
            }
        }

        /**
         * One manual stroke in preview-bitmap coordinates, as passed to smudgeManual; saveManual
         * multiplies size, position and gaps by the save scale.
         */
        private static class SmudgeData {
            private int mArrayCount;
            private float mSize;
            private float mX;
            private float mY;
            private double mXGap;
            private double mYGap;
            private double mAngles;

            SmudgeData(int count, float size, float x, float y, double xGap, double yGap, double angles) {
                mArrayCount = count;
                mSize = size;
                mX = x;
                mY = y;
                mXGap = xGap;
                mYGap = yGap;
                mAngles = angles;
            }

            private int getArrayCount() {
                return mArrayCount;
            }

            public float getSize() {
                return mSize;
            }

            public float getX() {
                return mX;
            }

            public float getY() {
                return mY;
            }

            private double getXGap() {
                return mXGap;
            }

            private double getYGap() {
                return mYGap;
            }

            private double getAngles() {
                return mAngles;
            }
        }
    }

    private BeautyCallback mCallback;
    private ValueAnimator mAnim;
    private Activity mActivity;
    private ProgressBar pb_beauty;
    private MinimapView mCrop;
    private CandyDialog mAlertDialog;
    private Drawable mCircle;
    private Face mCurrentFace;
    private PhotoViewAttacher mAttacher;
    /**
     * Mesh state and history; created in setData and released in destory.
     */
    private FaceLift mFace;
    private Paint mFacePaint, mBeautyBitPaint, mRectPaint;
    private Bitmap mBitmap;
    /**
     * mTouch is the raw touch position in view coordinates, used for the brush circle and the
     * minimap; mBefore is the touch-down point in bitmap pixels; mGap holds the absolute x and y
     * distances dragged from mBefore.
     */
    private PointF mTouch, mBefore, mGap;
    private PointF mCenterPoint, mCircleSizePoint;
    private Point mLayoutPoint;
    private SparseArray<Face> mFaces;
    private RectF mSelectRect;
    private Rect mBitmapRect;
    /**
     * Mesh baked in as the base at the last mode switch; during save its presence also decides
     * whether a session re-runs the automatic warp.
     */
    private float[] mLastMatrix;
    /**
     * Stroke recorded by the latest move event, committed on ACTION_UP.
     */
    private FaceLift.SmudgeData mLastData;
    private double mAngle;
    private int mMeshWidth, mMeshHeight, mArrayCount;
    /**
     * mProgress is the current automatic step; mLastAutoProgress is the step saved when switching
     * to manual, stored with that manual session; mArraySize is the number of cache slots.
     */
    private int mProgress, mLastAutoProgress, mArraySize;
    private int mCurrentFaceKey;
    /**
     * Starts at 10 and is passed through jpDpToPx in setData before use as the base brush size.
     */
    private int mCircleSize = 10;
    /**
     * mIsSaving makes onDraw draw only the mesh at bitmap coordinates, without view matrix or
     * overlays, so draw() can render into the output canvas.
     */
    private boolean mIsManual, mIsProcessing, mIsShowOriginal, mIsResizing, mIsTouchDown, mIsSaving = false, mIsMoving;
    /**
     * mIsFromBeautyEdit marks the setData path without detection, which makes saveBitmap replay
     * only the current strokes and keep mBitmap; mIsModified makes setBalance discard meshes
     * computed with the old balance.
     */
    private boolean mIsHiding, mIsEditable, mIsFromBeautyEdit, mIsWithoutDetection, mIsModified;
    private float mLeftBalance = 1f, mRightBalance = 1f;
    private final int ANIM_DURATION = 200;
    /**
     * Completed manual sessions, in order; created only by the detecting setData.
     */
    private ArrayList<FaceLift.SaveHistoryData> mSaveHistoryData;

    /**
     * Must run before anything touches points or paints; both setData overloads call it first.
     */
    private void initView() {
        mLayoutPoint = new Point();
        mCircleSizePoint = new PointF();
        initBooleanVariables();
        initPoints();
        initPaint();
    }

    /**
     * The other constructors leave mActivity null, and the detecting setData reads mActivity's
     * resources, so setActivity must be called before it on those paths.
     */
    public FaceLiftView(Activity activity, ProgressBar pb, BeautyCallback callback) {
        super(activity);
        this.mActivity = activity;
        this.mCallback = callback;
        this.pb_beauty = pb;
    }

    public FaceLiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceLiftView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
        if (null != mActivity) {
            initDialog();
        }
    }

    public boolean getStatus() {
        return mIsManual;
    }

    /**
     * Runs once per bitmap, since it returns early if mBitmap is already set. No face detection
     * runs: the view goes straight to manual mode with no cache slots, so history starts as just
     * the base grid.
     */
    public void setData(Activity activity, Bitmap bitmap, int[] size, int count, BeautyCallback callback) {
        if (null == mBitmap && null != bitmap && !bitmap.isRecycled()) {
            initView();

            if (null != activity) {
                this.mActivity = activity;

                if (null == mFace) {
                    mFace = new FaceLift(mActivity);
                }

                if (null == mSelectRect) {
                    mSelectRect = new RectF();
                }

                mAttacher = null;
                mAttacher = new PhotoViewAttacher(this);
                if (null == mCrop) {
                    mCrop = new MinimapView(mActivity, size[0]);
                }

                // A matching size is copied as a mutable ARGB_8888 bitmap so the view owns it;
                // otherwise it is scaled to the requested size.
                if (bitmap.getWidth() == size[0] && bitmap.getHeight() == size[1]) {
                    mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                } else {
                    mBitmap = Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
                }

                if (null != callback) {
                    mCallback = callback;
                }

                mMeshWidth = mFace.getMeshWidth();
                mMeshHeight = mFace.getMeshHeight();
                // Zero slots: this path has no automatic steps.
                mFace.initVetex(mBitmap, 0);
                mArrayCount = (mMeshWidth + 1) * (mMeshHeight + 1);
                mCircle = ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.pic_beauty_circle, null);
                // setSize must follow the bitmap assignment, because initSize reads mBitmap's
                // width and height.
                setSize(size[0], size[1]);

                // Starts the brush circle at the centre of the layout.
                mTouch.set(mLayoutPoint.x / 2, mLayoutPoint.y / 2);
                mCircleSize = 10;
                mCircleSize = DisplayHelper.getInstance(getContext()).jpDpToPx(mCircleSize);
                setImageBitmap(mBitmap);
                // Dropping the dialog here means failedGetFace below shows no failure dialog on
                // this path.
                mAlertDialog = null;

                mFace.setFaceResizeSize(DisplayHelper.getInstance(getContext()).jpDpToPx(mCircleSize + 125));
                failedGetFace();
                mIsWithoutDetection = true;

                if (null != mBitmap) {
                    // Area filled behind the image in onDraw; it also gives the SRC_ATOP draw
                    // pixels to composite onto.
                    mBitmapRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
                }

                mIsFromBeautyEdit = true;
            } else {
                Logger.e("Error : activity is null");
            }
        }
    }

    /**
     * Like the other overload, but it keeps count automatic cache slots and runs face detection
     * unless isFailed. When scaling, an odd width is rounded up to even: a requested width of 301
     * gives 302. setSize still receives the unrounded size.
     */
    public void setData(Bitmap bitmap, int[] size, int count, ProgressBar pb, boolean isFailed, BeautyCallback callback) {
        if (null == mBitmap && null != bitmap && !bitmap.isRecycled()) {
            initView();

            if (null == mFace) {
                mFace = new FaceLift(mActivity);
            }

            if (null == mSelectRect) {
                mSelectRect = new RectF();
            }

            if (null == mAttacher) {
                mAttacher = new PhotoViewAttacher(this);
            }

            if (null == mCrop) {
                mCrop = new MinimapView(mActivity, size[0]);
            }

            mCallback = callback;
            pb_beauty = pb;
            mArraySize = count;

            if (bitmap.getWidth() == size[0] && bitmap.getHeight() == size[1]) {
                mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                mBitmap = Bitmap.createScaledBitmap(bitmap, ((size[0] % 2 == 1) ? size[0] + 1 : size[0]), size[1], true);
            }
            mMeshWidth = mFace.getMeshWidth();
            mMeshHeight = mFace.getMeshHeight();
            mFace.initVetex(mBitmap, mArraySize);
            mArrayCount = (mMeshWidth + 1) * (mMeshHeight + 1);
            mCircle = ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.pic_beauty_circle, null);
            setSize(size[0], size[1]);

            mTouch.set(mLayoutPoint.x / 2, mLayoutPoint.y / 2);
            mCircleSize = DisplayHelper.getInstance(getContext()).jpDpToPx(mCircleSize);
            setImageBitmap(mBitmap);

            mFace.setFaceResizeSize(DisplayHelper.getInstance(getContext()).jpDpToPx(mCircleSize + 125));

            if (isFailed) {
                // Skipping detection on purpose also suppresses the failure dialog in
                // failedGetFace.
                mIsWithoutDetection = isFailed;
                failedGetFace();
            } else {
                // Detection runs off the UI thread; its onPostExecute chooses automatic or manual
                // mode.
                LoadData load = new LoadData();
                load.execute();
            }

            if (null != mBitmap) {
                mBitmapRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            }

            mSaveHistoryData = new ArrayList<FaceLift.SaveHistoryData>();
        }
    }

    /**
     * Converts a slider value to per-side weights, then raises each to at least 1, so only one
     * side ever gets stronger. Progress 30 gives left 0.7 → 1 and right 1.3; progress -30 gives
     * left 1.3 and right 0.7 → 1.
     */
    public void setBalance(int progress) {
        float fProgress = (float) progress / 100f;
        mLeftBalance = 1 - fProgress;
        mRightBalance = 1 + fProgress;

        if (mLeftBalance < 1) {
            mLeftBalance = 1;
        }

        if (mRightBalance < 1) {
            mRightBalance = 1;
        }

        // Cached automatic meshes were computed with the old weights, so they are dropped once
        // anything has been changed.
        if (mIsModified) {
            mFace.reset(mIsManual);
            mIsModified = false;
        }
    }

    /**
     * Returns to a clean grid and discards all sessions, the pending stroke, both progress values
     * and the baked mesh.
     */
    public void reset() {
        if (null != mSaveHistoryData) {
            mSaveHistoryData.clear();
        }

        if (null != mLastData) {
            mLastData = null;
        }

        if (null != mFace) {
            if (null != mBitmap && !mBitmap.isRecycled()) {
                mFace.initVetex(mBitmap, mArraySize);
            }
            mFace.reset(mIsManual);
        }
        mProgress = 0;
        mLastAutoProgress = 0;
        mLastMatrix = null;
        invalidate();
    }

    public void setSize(int width, int height) {
        if (this.mLayoutPoint != null) {
            this.mLayoutPoint.set(width, height);
        }

        initSize();
    }

    private void initBooleanVariables() {
        mIsProcessing = false;
        mIsManual = true;
        mIsEditable = true;
        mIsShowOriginal = false;
        mIsResizing = false;
        mIsTouchDown = false;
    }

    private void initPoints() {
        mBefore = new PointF();
        mGap = new PointF();
        mTouch = new PointF();
    }

    private void initDialog() {
        mAlertDialog = new CandyDialog(mActivity);
        mAlertDialog.setDialogType(CustomAlertDialog.AlertType.CUSTOM);
        mAlertDialog.setCustomType(CandyDialog.CustomType.FACE_DETECT_FAILED.toString());
    }

    public void setColorType(TintManager.TintMode type) {
        if (null != mAlertDialog) {
            mAlertDialog.setColorType(type);
        }
    }

    /**
     * Offset that centres the bitmap in the layout, in integer arithmetic: layout 1080 × 1920 and
     * bitmap 1000 × 1500 give (40, 210). mBitmap must already be set.
     */
    private void initSize() {
        if (null != mLayoutPoint) {
            mCenterPoint = new PointF(mLayoutPoint.x / 2 - mBitmap.getWidth() / 2, mLayoutPoint.y / 2 - mBitmap.getHeight() / 2);
        }
    }

    /**
     * mFacePaint outlines the detected face; mBeautyBitPaint draws the bitmap or mesh; mRectPaint
     * fills the image area and then the space around it.
     */
    private void initPaint() {
        mFacePaint = new Paint();
        mFacePaint.setAntiAlias(true);
        mFacePaint.setFilterBitmap(true);
        mFacePaint.setColor(Color.WHITE);
        mFacePaint.setStrokeWidth(4.0f);
        mFacePaint.setStyle(Paint.Style.STROKE);
        mFacePaint.setAlpha(160);

        mBeautyBitPaint = new Paint();
        mBeautyBitPaint.setAntiAlias(true);
        mBeautyBitPaint.setDither(true);
        mBeautyBitPaint.setFilterBitmap(true);

        mRectPaint = new Paint();
        mRectPaint.setStyle(Paint.Style.FILL);
        mRectPaint.setColor(0xFFf8f8f8);
    }

    /**
     * Draws in layers: the image area is filled, the bitmap or mesh is composited onto it under
     * the attacher's zoom matrix, the surroundings are filled, then the brush circle and minimap
     * go on top. While saving, the zoom matrix, background and overlays are skipped, so only the
     * warped bitmap lands at pixel coordinates.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (null == canvas || isInEditMode() || null == mLayoutPoint || null == mCenterPoint) {
            return;
        }

        // The bitmap check is skipped while saving, since saveBitmap swaps mBitmap during that
        // draw.
        if ((null == mBitmap || mBitmap.isRecycled() || mBeautyBitPaint == null) && !mIsSaving) {
            Logger.e("Bitmap is null or recycled");
            return;
        }

        if (null == mFace) {
            return;
        }

        canvas.save();
        Matrix attacherMatrix = null;

        if (null != mAttacher) {
            attacherMatrix = new Matrix();
            attacherMatrix.set(mAttacher.getDisplayMatrix());
        }

        if (null == mAttacher || null == attacherMatrix) {
            canvas.restore();
            return;
        }

        if (!mIsSaving) {
            canvas.setMatrix(attacherMatrix);

            if (null != mRectPaint && null != mBitmapRect) {
                canvas.drawRect(mBitmapRect, mRectPaint);
            }

            // SRC_ATOP paints the bitmap only where the destination already has pixels, which is
            // the rectangle just filled.
            mBeautyBitPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        }

        // The unwarped bitmap is shown and the method returns, so no overlays are drawn.
        if (mIsShowOriginal) {
            canvas.drawBitmap(mBitmap, 0, 0, mBeautyBitPaint);
            return;
        } else if (mIsManual) {
            // During a drag the live, uncommitted mesh is shown; otherwise the committed entry at
            // the current history index.
            if (mIsResizing) {
                if (mFace.getMatrixAfterMove() != null) {
                    canvas.drawBitmapMesh(mBitmap, mMeshWidth, mMeshHeight, mFace.getMatrixAfterMove(), 0, null, 0, mBeautyBitPaint);
                } else {
                    canvas.drawBitmap(mBitmap, 0, 0, mBeautyBitPaint);
                }
            } else {
                if (mFace.getFaceHistory() != null && mFace.getCurrentIndex() >= 0 && mFace.getCurrentIndex() < mFace.getFaceHistory().size()) {
                    if (mFace.getFaceHistory().get(mFace.getCurrentIndex()) != null) {
                        canvas.drawBitmapMesh(mBitmap, mMeshWidth, mMeshHeight, mFace.getFaceHistory().get(mFace.getCurrentIndex()), 0, null, 0, mBeautyBitPaint);
                    } else {
                        canvas.drawBitmap(mBitmap, 0, 0, mBeautyBitPaint);
                    }
                } else {
                    canvas.drawBitmap(mBitmap, 0, 0, mBeautyBitPaint);
                }
            }
        } else {
            // Automatic mode draws the history entry at the current index with no null check; the
            // face outline is added only when no processing is in progress.
            canvas.drawBitmapMesh(mBitmap, mMeshWidth, mMeshHeight, mFace.getFaceHistory().get(mFace.getCurrentIndex()), 0, null, 0, mBeautyBitPaint);
            if (!mIsProcessing) {
                if (null != mFacePaint) {
                    drawFaceAnnotations(canvas);
                }
            }
        }

        mBeautyBitPaint.setXfermode(null);
        canvas.restore();

        if (!mIsSaving) {
            canvas.save();

            if (null != mRectPaint) {
                // With DST_ATOP and an opaque paint, existing pixels are kept and transparent
                // areas of the view get the fill colour, so everything around the image is
                // covered.
                mRectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
                canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), mRectPaint);
                mRectPaint.setXfermode(null);
            }

            // The brush circle is drawn only when processing in manual mode, while a finger is
            // down, or while the grow animation runs.
            if ((!mIsProcessing || !mIsManual) && !mIsTouchDown && (null == mAnim || !mAnim.isRunning())) {
            } else {
                // A touch-down point still at (0, 0) is replaced with the layout centre.
                if (mBefore.x == 0 && mBefore.y == 0) {
                    mBefore.x = mLayoutPoint.x / 2;
                    mBefore.y = mLayoutPoint.y / 2;
                }

                if (mIsProcessing) {
                    // While processing, the circle tracks the current brush size directly instead
                    // of the animated value.
                    mCircleSizePoint.set(mFace.getFaceResizeSize(), mFace.getFaceResizeSize());
                }

                if (mCircle != null && mCircle instanceof BitmapDrawable) {
                    Bitmap b = ((BitmapDrawable) mCircle).getBitmap();
                    if (b != null && !b.isRecycled()) {
                        // Bounds centre the circle drawable on the finger, sized by
                        // mCircleSizePoint.
                        mCircle.setBounds((int) (mTouch.x - (mCircleSizePoint.x / 2)), (int) (mTouch.y - (mCircleSizePoint.y / 2)), (int) (mTouch.x + (mCircleSizePoint.x / 2)), (int) (mTouch.y + (mCircleSizePoint.y / 2)));
                        mCircle.setAlpha(255);
                        mCircle.draw(canvas);
                    }
                }
            }

            if (null != mCrop) {
                mCrop.draw(canvas);
            }

            canvas.restore();
        }
    }

    /**
     * Copies the current mesh, bitmap, zoom, focus point and brush into the minimap; isDown also
     * resets its position, as done at touch-down.
     */
    private void setCropView(Bitmap bitmap, PointF basePoint, float x, float y, float[] matrix, Drawable d, boolean isDown) {
        if (null != mCrop && mBeautyBitPaint != null && mAttacher != null && mFace != null) {
            mCrop.setMesh(matrix, mMeshWidth, mMeshHeight, mBeautyBitPaint);
            mCrop.setBitmap(bitmap);
            mCrop.setPoint(basePoint);
            mCrop.setScale(mAttacher.getScale());
            mCrop.setCenter(x, y);
            mCrop.setCircle(d, (int) mFace.getFaceResizeSize());
            mCrop.setViewSize(getWidth(), getHeight());

            if (isDown) {
                mCrop.initPosition();
            }
        }
    }

    /**
     * Outlines the current face, or the first detected face when none is chosen; that fallback
     * needs mFaces to be non-empty. It also fills mSelectRect, the rectangle that setProgress and
     * the save path pass to processFaceResizing, so that rectangle only holds the face after an
     * automatic-mode draw.
     */
    private void drawFaceAnnotations(Canvas canvas) {
        if (null == mCurrentFace) {
            for (int i = 0; i < 1; i++) {
                Face face = mFaces.valueAt(i);
                float left = face.getPosition().x;
                float top = face.getPosition().y;
                float right = face.getWidth() + left;
                float bottom = face.getHeight() + top;

                mSelectRect.set(left, top, right, bottom);
                canvas.drawRoundRect(mSelectRect, face.getWidth(), face.getHeight(), mFacePaint);
            }
        } else {
            float left = mCurrentFace.getPosition().x;
            float top = mCurrentFace.getPosition().y;
            float right = mCurrentFace.getWidth() + left;
            float bottom = mCurrentFace.getHeight() + top;

            mSelectRect.set(left, top, right, bottom);
            canvas.drawRoundRect(mSelectRect, mCurrentFace.getWidth(), mCurrentFace.getHeight(), mFacePaint);
        }
    }

    /**
     * In manual mode the slider sets the brush size: mCircleSize 30 and progress 40 give
     * jpDpToPx(130). In automatic mode it recomputes the mesh at scale 1 for that step, and only
     * once a face is known.
     */
    public void setProgress(int progress) {
        if (null != mFace) {
            mIsModified = true;
            if (mIsManual) {
                mFace.setFaceResizeSize(DisplayHelper.getInstance(getContext()).jpDpToPx((int) (mCircleSize + (progress * 2.5))));
            } else {
                if (null != mCurrentFace) {
                    mProgress = progress;
                    mFace.processFaceResizing(mBitmap, mProgress, mSelectRect, mCurrentFace, 1f, mLeftBalance, mRightBalance);
                }
            }
            invalidate();
        }
    }

    /**
     * Rebuilds the grid from mBitmap, clears both histories and resets the zoom to 1.
     */
    public void clearBitmap() {
        mIsEditable = true;
        mIsResizing = false;
        if (null != mFace) {
            mFace.initVetex(mBitmap, mArraySize);
            mFace.reset(mIsManual);
        }

        if (null != mAttacher) {
            mAttacher.setScale(1f);
        }
    }

    /**
     * initiallize true discards all edits. Otherwise the current mesh is baked in as the base of
     * the new mode. Switching to manual: clearBitmap leaves the history as [grid], and the insert
     * makes it [baked, grid] with index 0 on the baked mesh. The first touch-down then trims the
     * grid entry.
     */
    public void setImageSelectStatus(TOGGLE status, boolean initiallize) {
        if (status == TOGGLE.MANUAL) {
            mIsManual = true;
            mLastMatrix = null;
            if (initiallize) {
                clearBitmap();
                reset();
            } else {
                if (null != mFace && null != mFace.getFaceHistory() && mFace.getMatrixAfterMove() != null) {
                    mLastAutoProgress = mProgress;
                    mLastMatrix = new float[mArrayCount * 2];
                    // A copy is taken because clearBitmap, called next, resets mMatrixAfterMove.
                    System.arraycopy(mFace.getMatrixAfterMove(), 0, mLastMatrix, 0, mLastMatrix.length);

                    clearBitmap();
                    mFace.setMatrixOriginal(mLastMatrix);
                    mFace.setMatrixBeforeMove(mLastMatrix);
                    mFace.setMatrixAfterMove(mLastMatrix);
                    mFace.addHistoryElement(0, mLastMatrix);
                }
            }
            // The manual listener is a field initialised at construction, so it exists whenever
            // this runs.
            if (null != mOnManualTouchListener) {
                setOnTouchListener(mOnManualTouchListener);
            }
        } else {
            mIsManual = false;
            mLastMatrix = null;
            setOnTouchListener(null);

            if (initiallize) {
                if (null != mSaveHistoryData) {
                    mSaveHistoryData.clear();
                }

                clearBitmap();
                reset();
            } else {
                // Closes the manual session: its strokes are copied into a SaveHistoryData with
                // the automatic step that preceded it, and a fresh stroke list starts.
                if (null != mSaveHistoryData) {
                    ArrayList<FaceLift.SmudgeData> list = new ArrayList<FaceLift.SmudgeData>();
                    for (FaceLift.SmudgeData data : mFace.getSmudgeData()) {
                        list.add(data);
                    }
                    mSaveHistoryData.add(new FaceLift.SaveHistoryData(mLastAutoProgress, mFace.getDataHistoryIndex(), list));
                    mFace.createNewHistory();
                }

                if (mFace != null && null != mFace.getFaceHistory() && mFace.getMatrixAfterMove() != null) {
                    mLastMatrix = new float[mArrayCount * 2];
                    System.arraycopy(mFace.getMatrixAfterMove(), 0, mLastMatrix, 0, mLastMatrix.length);

                    clearBitmap();
                    mFace.setMatrixOriginal(mLastMatrix);
                    mFace.setMatrixBeforeMove(mLastMatrix);
                    mFace.setMatrixAfterMove(mLastMatrix);
                    // resetFaceHistory leaves [copy of baked, null × n]; the insert then puts the
                    // baked mesh in front, moving every cache slot up one place.
                    mFace.resetFaceHistory();
                    mFace.addHistoryElement(0, mLastMatrix);
                }
            }
        }

        if (!mIsSaving) {
            invalidate();
        }
    }

    public void setProcessingFlag(boolean isProcessing) {
        this.mIsProcessing = isProcessing;
        invalidate();
    }

    /**
     * Forces manual mode. The dialog is shown only when detection was attempted; when detection
     * was skipped on purpose, the callback gets the image size instead. The progress bar is hidden
     * either way.
     */
    private void failedGetFace() {
        mIsManual = true;
        mCurrentFace = null;
        setImageSelectStatus(TOGGLE.MANUAL, false);
        if (!mIsWithoutDetection) {
            if (null != mAlertDialog) {
                mAlertDialog.show();
            }
        } else {
            if (null != mCallback) {
                mCallback.onImageReady(mBitmap.getWidth(), mBitmap.getHeight());
            }
        }

        if (null != mCallback) {
            mCallback.onManualModeReady();
        }

        if (null != pb_beauty && pb_beauty.getVisibility() == View.VISIBLE) {
            pb_beauty.setVisibility(View.GONE);
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker; mFaces,
     * filled in the background, is read in onPostExecute.
     */
    private class LoadData extends AsyncTask<Void, Void, Void> {
        private boolean mIsAvailablePlayService = true;

        @Override
        protected void onPreExecute() {
            // Without Play services, the failure path runs here; doInBackground then skips
            // detection, so onPostExecute sees no faces and runs the failure path and onImageReady
            // again.
            if (mActivity != null && mActivity instanceof BaseActivity && !((BaseActivity) mActivity).isPlayServiceAvailable(false, true)) {
                mIsAvailablePlayService = false;
                if (null != mCallback) {
                    mCallback.onDetectUnavailable();
                    if (null != mCallback) {
                        mCallback.onImageReady(mBitmap.getWidth(), mBitmap.getHeight());
                    }
                    failedGetFace();
                }
            } else {
                if (null != pb_beauty) {
                    pb_beauty.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mIsAvailablePlayService) {
                if (null != mBitmap && !mBitmap.isRecycled()) {
                    // A detector is built for each run and released after its single frame.
                    FaceDetector detector = new FaceDetector.Builder(mActivity)
                            .setTrackingEnabled(true)
                            .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                            .build();

                    FaceDetectWrapper synchronicDetector = new FaceDetectWrapper(detector);
                    Frame frame = new Frame.Builder().setBitmap(mBitmap).build();
                    mFaces = synchronicDetector.detect(frame);
                    synchronicDetector.release();
                } else {
                    Logger.e("FaceDetector : bitmap is null or recycled");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            if (mFaces == null || mFaces.size() <= 0) {
                Logger.e("Face detect failed");
                failedGetFace();
            } else {
                Logger.e("Success. Face size : " + mFaces.size());
                // The first face by SparseArray position becomes the current face; touch smudging
                // is switched off.
                mIsManual = false;
                setImageSelectStatus(TOGGLE.AUTO, false);
                mCurrentFace = mFaces.valueAt(0);
                setOnTouchListener(null);
            }

            if (null != pb_beauty) {
                pb_beauty.setVisibility(View.GONE);
            }

            if (null != mCallback && null != mBitmap && !mBitmap.isRecycled()) {
                mCallback.onImageReady(mBitmap.getWidth(), mBitmap.getHeight());
            }
            invalidate();
        }
    }

    /**
     * Grows the brush circle toward size over ANIM_DURATION ms with deceleration, redrawing on
     * each frame.
     */
    private void startAnimation(int size) {
        mAnim = ValueAnimator.ofInt(size);
        mAnim.setDuration(ANIM_DURATION);
        mAnim.setInterpolator(new DecelerateInterpolator());
        mAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animation != null && animation.getAnimatedValue() != null) {
                    int value = (int) animation.getAnimatedValue();
                    if (null != mCircleSizePoint) {
                        mCircleSizePoint.set(value, value);
                    }
                    invalidate();
                }
            }
        });
        mAnim.start();
    }

    /**
     * Manual smudge gesture. Down sets the stroke start and trims undone entries; each move
     * recomputes the warp from the stroke's starting mesh, so only the latest finger position
     * counts; up records the stroke and commits the mesh.
     */
    private OnTouchListener mOnManualTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mIsHiding) {
                return false;
            }

            // In move mode, gestures are passed to PhotoViewAttacher for pan and zoom instead of
            // smudging.
            if (mIsMoving) {
                mAttacher.onTouch(v, event);
                return true;
            }

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    mIsTouchDown = true;
                    startAnimation((int) mFace.getFaceResizeSize());

                    if (null != mTouch) {
                        mTouch.x = event.getX();
                        mTouch.y = event.getY();
                    }

                    if (null != mBefore && null != mAttacher) {
                        // Converts to bitmap pixels: display rect left 40, scale 2 and touch x 240
                        // give (240 − 40) / 2 = 100.
                        mBefore.x = (event.getX() - mAttacher.getDisplayRect().left) / mAttacher.getScale();
                        mBefore.y = (event.getY() - mAttacher.getDisplayRect().top) / mAttacher.getScale();
                    }

                    // Entries past the current index are undone strokes; they are removed so the
                    // new stroke continues from the mesh being shown.
                    if (mFace.getCurrentIndex() != mFace.getFaceHistory().size() - 1) {
                        int index = mFace.getFaceHistory().size() - 1;
                        while (index > mFace.getCurrentIndex()) {
                            mFace.removeHistoryElement(index);
                            index--;
                        }
                        mFace.setMatrixBeforeMove(mFace.getFaceHistory().get(mFace.getCurrentIndex()));
                    }

                    if (null != mCrop && null != mBefore && null != mFace && null != mCircle) {
                        setCropView(mBitmap, mBefore, mBefore.x, mBefore.y, mFace.getMatrixAfterMove(), mCircle, true);
                        mCrop.setPaintAlpha(255);
                        mCrop.show(FaceLiftView.this);

                        if (null != mTouch) {
                            mCrop.updatePosition(mTouch.x, mTouch.y);
                        }
                    }

                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    float x = event.getX() / mAttacher.getScale() - (mAttacher.getDisplayRect().left / mAttacher.getScale());
                    float y = event.getY() / mAttacher.getScale() - (mAttacher.getDisplayRect().top / mAttacher.getScale());

                    if (null != mGap) {
                        mGap.x = Math.abs(x - mBefore.x);
                        mGap.y = Math.abs(y - mBefore.y);
                    }

                    mIsResizing = true;
                    mAngle = angles(x, y, mBefore.x, mBefore.y);

                    float size = 0;

                    if (null != mFace && null != mAttacher) {
                        // The brush is divided by the zoom so the on-screen circle covers the same
                        // image area: a brush of 200 at scale 2 affects a 100 px radius in the
                        // bitmap.
                        size = mFace.getFaceResizeSize() / mAttacher.getScale();
                        mFace.setMatrixAfterMove(mFace.smudgeManual(mFace.getMatrixBeforeMove(), mArrayCount, mBitmap.getWidth(), mBitmap.getHeight(), size, mBefore.x, mBefore.y, mGap.x, mGap.y, mAngle, 1f));
                    }

                    if (null != mLastData) {
                        mLastData = null;
                    }
                    // Replaced on every move, so only the final move of the gesture is recorded.
                    mLastData = new FaceLift.SmudgeData(mArrayCount, size, mBefore.x, mBefore.y, mGap.x, mGap.y, mAngle);

                    if (null != mBitmap && null != mBefore && null != mFace && null != mCircle) {
                        setCropView(mBitmap, mBefore, x, y, mFace.getMatrixAfterMove(), mCircle, false);
                    }

                    if (null != mCrop && null != mTouch) {
                        mCrop.updatePosition(mTouch.x, mTouch.y);
                    }

                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (null != mCrop) {
                        mCrop.hide(FaceLiftView.this);
                    }

                    if (null != mFace) {
                        // A tap with no move records null and appends a copy of the unchanged
                        // mesh, which keeps stroke records and history entries aligned.
                        mFace.addDataHistory(mLastData);
                        mLastData = null;
                        // The committed mesh becomes the start of the next stroke.
                        mFace.setMatrixBeforeMove(mFace.getMatrixAfterMove());
                        float[] copy = new float[mArrayCount * 2];
                        if (mFace.getMatrixAfterMove() != null) {
                            System.arraycopy(mFace.getMatrixAfterMove(), 0, copy, 0, copy.length);
                            mFace.addHistoryElement(copy);
                            mFace.addCurrentIndex();
                        }

                        if (null != mCallback) {
                            mCallback.onHistoryChanged();
                        }
                    }

                    invalidate();
                    mIsResizing = false;
                    mIsTouchDown = false;
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Returns the drag direction in whole degrees. Moving right gives 90, left 270, down-right at
     * 45° gives atan(1) + 90 = 135. Screen y grows downward. When x equals beforeX the result is
     * 0, which smudgeManual treats as upward.
     */
    private double angles(float x, float y, float beforeX, float beforeY) {
        double angles = 0;

        if (x - beforeX > 0) {
            angles = Math.atan((y - beforeY) / (x - beforeX)) + Math.PI / 2;
        } else if (x - beforeX < 0) {
            angles = Math.atan((y - beforeY) / (x - beforeX)) + 3 * Math.PI / 2;
        }

        return (int) Math.toDegrees(angles);
    }

    /**
     * Undo and redo only move the history indexes; the listener is notified so it can update its
     * buttons.
     */
    public void undo() {
        mFace.undo();

        if (null != mCallback) {
            mCallback.onHistoryChanged();
        }

        invalidate();
    }

    public void redo() {
        mFace.redo();

        if (null != mCallback) {
            mCallback.onHistoryChanged();
        }

        invalidate();
    }

    public void setHideStatus(boolean isHiding) {
        this.mIsHiding = isHiding;
    }

    /**
     * Renders the warp at full resolution into AppConfig.resultBitmap. The zoom is reset, the grid
     * is rebuilt at result size, and the recorded edits are replayed with positions and sizes
     * scaled by result width / preview width (3000 / 1000 = 3). The view then draws itself onto a
     * canvas over the result. It returns false when the original is being shown or a required
     * object is missing.
     */
    public boolean saveBitmap() {
        if (mIsShowOriginal) {
            return false;
        }

        if (null == mBitmap || mBitmap.isRecycled() || null == AppConfig.resultBitmap || AppConfig.resultBitmap.isRecycled() || null == mFace || null == mAttacher) {
            Logger.e("Save error : " + mBitmap + " / " + AppConfig.resultBitmap + " / " + mFace + " / " + mAttacher);
            return false;
        }

        if (!mIsFromBeautyEdit && null != mBitmap && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }

        mAttacher.setScale(1f);
        MemoryUtil.release();

        Canvas canvas = new Canvas(AppConfig.resultBitmap);

        mIsSaving = true;
        float faceScale = 0;
        mFacePaint = null;

        faceScale = (float) AppConfig.resultBitmap.getWidth() / mBitmap.getWidth();
        mFace.initVetex(AppConfig.resultBitmap, mArraySize);
        // false keeps the stroke records, because they are replayed next.
        mFace.reset(mIsManual, false);

        if (mIsFromBeautyEdit) {
            saveManual(mFace.getSmudgeData(), mFace.getDataHistoryIndex(), faceScale);
        } else {
            // The open manual session is not yet in mSaveHistoryData, so it is appended here to be
            // replayed with the others.
            if (mIsManual) {
                if (null != mSaveHistoryData) {
                    ArrayList<FaceLift.SmudgeData> list = new ArrayList<FaceLift.SmudgeData>();
                    for (FaceLift.SmudgeData data : mFace.getSmudgeData()) {
                        list.add(data);
                    }
                    mSaveHistoryData.add(new FaceLift.SaveHistoryData(mLastAutoProgress, mFace.getDataHistoryIndex(), list));
                }
            }
            processFaceLiftFromHistory(faceScale);
        }

        // The warp is drawn from a full-size copy of the result: the preview is too small (or recycled).
        Bitmap preview = mBitmap;
        mBitmap = AppConfig.resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // onDraw does not call super, so this draws only the mesh, with mIsSaving suppressing the
        // zoom matrix and overlays.
        draw(canvas);
        mBitmap.recycle();
        mBitmap = preview;

        mIsSaving = false;

        // The mesh is rebuilt at preview scale so the view keeps showing the edits after saving.
        if (mIsFromBeautyEdit) {
            mFace.initVetex(mBitmap, mArraySize);
            mFace.reset(mIsManual, false);
            saveManual(mFace.getSmudgeData(), mFace.getDataHistoryIndex(), 1);
            processFaceLiftFromHistory(1);
        }

        return true;
    }

    public void clearHistory() {
        if (null != mFace) {
            mFace.clearHistory();
        }
    }

    /**
     * Replays each saved session in order: it re-runs the automatic step when a baked mesh is
     * pending and a face is known, replays the session's strokes, then bakes the result as the
     * next base. mLastMatrix is set again after every session, so each later session also re-runs
     * its automatic step. In automatic mode, the current step is applied last.
     */
    private void processFaceLiftFromHistory(float scale) {
        if (null != AppConfig.resultBitmap && !AppConfig.resultBitmap.isRecycled()) {
            if (null != mSaveHistoryData) {
                for (FaceLift.SaveHistoryData data : mSaveHistoryData) {
                    if (null != data) {
                        if (null != mLastMatrix && null != mSelectRect && null != mCurrentFace) {
                            mFace.processFaceResizing(mBitmap, data.getProgress(), mSelectRect, mCurrentFace, scale, mLeftBalance, mRightBalance);
                            float[] copy = new float[mArrayCount * 2];
                            if (mFace.getMatrixAfterMove() != null) {
                                System.arraycopy(mFace.getMatrixAfterMove(), 0, copy, 0, copy.length);
                                mFace.setMatrixOriginal(copy);
                                mFace.setMatrixAfterMove(copy);
                                mFace.setMatrixBeforeMove(copy);
                                mFace.addHistoryElement(copy);
                                mFace.addCurrentIndex();
                            }
                            mLastMatrix = null;
                        }

                        if (null != data.getData()) {
                            saveManual(data.getData(), data.getManualHistoryIndex(), scale);
                        }

                        if (mFace != null && null != mFace.getFaceHistory()) {
                            mLastMatrix = new float[mArrayCount * 2];
                            if (mFace.getMatrixAfterMove() != null) {
                                System.arraycopy(mFace.getMatrixAfterMove(), 0, mLastMatrix, 0, mLastMatrix.length);

                                clearBitmap();
                                mFace.setMatrixOriginal(mLastMatrix);
                                mFace.setMatrixBeforeMove(mLastMatrix);
                                mFace.setMatrixAfterMove(mLastMatrix);
                                mFace.resetFaceHistory();
                                mFace.addHistoryElement(0, mLastMatrix);
                            }
                        }
                    }
                }

                if (!mIsManual && null != mCurrentFace && null != mSelectRect) {
                    mFace.processFaceResizing(mBitmap, mProgress, mSelectRect, mCurrentFace, scale, mLeftBalance, mRightBalance);
                }
            }
        }
    }

    /**
     * Replays the first count strokes, so undone strokes are skipped, each building on the
     * previous result and appended to history. Edge tests use the result bitmap's size. count must
     * not exceed data.size(); null entries from taps are skipped.
     */
    private void saveManual(ArrayList<FaceLift.SmudgeData> data, int count, float f) {
        if (null == data || data.size() == 0 || count == 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            FaceLift.SmudgeData smudgeData = data.get(i);
            if (smudgeData != null) {
                mFace.setMatrixAfterMove(mFace.smudgeManual(mFace.getMatrixBeforeMove(), smudgeData.getArrayCount(), AppConfig.resultBitmap.getWidth(), AppConfig.resultBitmap.getHeight(), smudgeData.getSize() * f, smudgeData.getX() * f, smudgeData.getY() * f, smudgeData.getXGap() * f, smudgeData.getYGap() * f, smudgeData.getAngles(), f));
                mFace.setMatrixBeforeMove(mFace.getMatrixAfterMove());
                float[] copy = new float[mArrayCount * 2];
                if (mFace.getMatrixAfterMove() != null) {
                    System.arraycopy(mFace.getMatrixAfterMove(), 0, copy, 0, copy.length);
                    mFace.addHistoryElement(copy);
                    mFace.addCurrentIndex();
                }
            }
        }
    }

    public void showOriginalBitmap(final boolean isShow) {
        mIsShowOriginal = isShow;
        invalidate();
    }

    /**
     * Recycles the bitmap, releases the mesh, minimap, attacher and session lists, and drops
     * references; the view cannot draw or edit again until setData runs.
     */
    public void destory() {
        setOnTouchListener(null);
        if (null != mBitmap && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (null != mFace) {
            mFace.destory();
            mFace = null;
        }

        if (null != mCrop) {
            mCrop.release();
            mCrop = null;
        }

        if (null != mAttacher) {
            mAttacher.cleanup();
        }

        if (null != mSaveHistoryData) {
            for (FaceLift.SaveHistoryData data : mSaveHistoryData) {
                if (null != data) {
                    if (null != data.getData()) {
                        data.getData().clear();
                    }
                }
            }
            mSaveHistoryData.clear();
            mSaveHistoryData = null;
        }

        mCircle = null;
        clearHistory();
        mBefore = null;
        mGap = null;
        mTouch = null;
        mCenterPoint = null;
        mCircleSizePoint = null;
        mLayoutPoint = null;

        if (null != mFaces) {
            mFaces.clear();
            mFaces = null;
        }

        mSelectRect = null;
        mAlertDialog = null;
        mCurrentFace = null;
        mFacePaint = mBeautyBitPaint = null;
        mAnim = null;
        mCallback = null;
        pb_beauty = null;
        mAttacher = null;
        mLastMatrix = null;
    }

    /**
     * True when the shown mesh is not the first entry; it needs mFaceHistory to exist.
     */
    public boolean isUndo() {
        return mFace != null &&  mFace.getFaceHistory().size() > 0 && mFace.getCurrentIndex() != 0;
    }

    /**
     * True when entries remain past the current index.
     */
    public boolean isRedo() {
        return mFace != null && mFace.getFaceHistory().size() - 1 != mFace.getCurrentIndex();
    }

    /**
     * true sends touches to pan and zoom; false returns them to smudging.
     */
    public void setMoving(boolean b) {
        mIsMoving = b;
    }

}
