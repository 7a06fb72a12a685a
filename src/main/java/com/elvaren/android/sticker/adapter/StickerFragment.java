/*
 * Shows a sticker panel over an edited image. The panel has a bottom strip of sticker packs, a
 * bottom sheet with a grid of the chosen pack's stickers, an opacity slider and an OK button, and
 * it inserts a StickerCanvas overlay beside a host-supplied anchor view. setup() must come before
 * onCreateView: it supplies the pack list, the canvas size, the listeners, the anchor and the
 * EntryPoint, and onCreateView wires the views and adds the canvas to the anchor's parent. A strip
 * tap runs selectStickerAt, which loads the pack into gridAdapter and opens the sheet through
 * changeFragment. A grid tap runs itemClickListener, which loads the image with Glide and adds it
 * to the canvas as a StickerPiece. The pack list and ownership data are shared with the static
 * StickerLoader and StickerRepository state. The store round trip (openStore, then
 * onActivityResult) refreshes that list, and when the canvas empties while the bar is hidden the
 * fragment removes itself.
 */
package com.elvaren.android.sticker.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.elvaren.android.server.ServerConfig;
import com.elvaren.android.server.manager.NetworkMonitor;
import com.elvaren.android.server.ui.NetworkDialog;
import com.elvaren.android.sticker.R;
import com.elvaren.android.sticker.ad.StickerLoader;
import com.elvaren.android.sticker.ad.StickerRepository;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.android.sticker.store.ActivityStickerStore;
import com.elvaren.android.sticker.style.TextStyler;
import com.elvaren.android.sticker.ui.HLinearLayoutManager;
import com.elvaren.base.BaseApplication;
import com.elvaren.base.animation.effect.Effect;
import com.elvaren.base.animation.effect.EffectAnimator;
import com.elvaren.base.fragment.BaseFragment2;
import com.elvaren.base.fragment.LayoutSizes;
import com.elvaren.base.helper.Fonts;
import com.elvaren.base.helper.LayoutUtils;
import com.elvaren.base.helper.MemoryUtil;
import com.elvaren.base.helper.ViewRecycler;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.tint.AnalyticsLogger;
import com.elvaren.base.tint.TintManager;
import com.elvaren.base.ui.CandyFloatingButton;
import com.elvaren.base.ui.CustomAlertDialog;
import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.ui.RippleRelativeLayout;
import com.elvaren.base.ui.bottomsheet.BottomSheetLayout;

import java.util.ArrayList;

/**
 * The arrows and the alpha close bar register this fragment as their click listener, and
 * onButtonClick below switches on those same view ids.
 */
public class StickerFragment extends BaseFragment2 {

    /**
     * Receives a sticker count. notifyCountChanged passes the canvas's current piece count, while
     * the Glide callback in itemClickListener passes the size of appliedStickers, which grows with
     * each loaded sticker.
     */
    public static interface ProgressListener {
        void onCountChanged(int itemCount);
    }

    /**
     * Created in onCreateView only when anchorView has a parent, and set back to null in
     * onDestroyView once it is removed from that parent. Most callers check it for null, and grid
     * taps are ignored while it is null.
     */
    private StickerCanvas stickerCanvas;

    private PanelListener panelListener;

    private ProgressListener progressListener;

    private StateListener stateListener;

    private ToggleListener toggleListener;

    private VisibilityListener visibilityListener;

    /**
     * Packs shown in the strip, indexed by stickerList.getSelectedStickerIndex(). It is replaced
     * by setStickers and loadStickers and dropped in onDetach.
     */
    private ArrayList<StickerItem> stickers;

    private StickerListAdapter stickerList;

    private StickerGridAdapter gridAdapter;

    private RecentStickerAdapter recentAdapter;

    /**
     * Either gridAdapter (one pack) or recentAdapter (recently used stickers), whichever currently
     * feeds the sheet's grid. itemClickListener reads image names and ids from it, and
     * updateArrows hides both arrows while it is the recent adapter.
     */
    private StickerAdapter currentAdapter;

    private RecyclerView recyclerView;

    private HLinearLayoutManager layoutManager;

    /**
     * Canvas size in pixels. It is applied to the canvas layout and to its drag bounds right
     * before each sticker load.
     */
    private int targetWidth;

    private int targetHeight;

    private SeekBar alphaSeekBar;

    private RelativeLayout alphaLayout;

    private RelativeLayout alphaCloseLayout;

    /**
     * False from the start of a grid tap's image load until Glide reports success or failure, or
     * until cancelLoad runs. isLoaded exposes it.
     */
    private boolean loadDone = true;

    private Animation fadeIn, fadeOut;

    private Animation rewardSlideUp, rewardSlideDown;

    private RippleRelativeLayout rewardLayout;

    private RippleRelativeLayout stickerButton;

    private LinearLayout favorLayout;

    private RelativeLayout bottomLayout;

    private RelativeLayout storeButton;

    private ImageView leftArrow, rightArrow;

    private ImageView newBadge;

    private ProgressBar progressBar;

    private TextView toastView;

    private View rootView;

    private BottomSheetLayout bottomSheet;

    private ValueAnimator yAnimator;

    /**
     * Stays null for the EFFECT entry point, so setOkButtonVisible and the OK parts of applyColors
     * do nothing there.
     */
    private CandyFloatingButton okButton = null;

    private TextView alphaLabel;

    private BitmapDrawable okIconDrawable;

    private Animation outLikeAnim;

    private static final Effect BOUNCE_IN = Effect.BounceIn;

    private static final Effect ZOOM_OUT = Effect.ZoomOut;

    private TextStyler textStyler;

    private SimpleTarget<Bitmap> glideTarget;

    /**
     * settingShown is set when the settings fragment is committed and cleared on back or done.
     * This lets isSettingVisible count the screen as showing before isVisible reports it.
     */
    private StickerSettingFragment settingFragment = null;

    private final String settingTag = StickerSettingFragment.class.getSimpleName();

    private boolean settingShown = false;

    /**
     * A fresh instance is made every time the sheet is shown. It is removed in onDetach.
     */
    private StickerGridFragment gridFragment = null;

    private final String gridTag = StickerGridFragment.class.getSimpleName();

    private boolean gridShown = false;

    private final String likeStickerKey = "C.arrListLikeSticker_new";

    private TintManager tintManager;

    private EntryPoint entryPoint;

    /**
     * true when the selected sticker pack is already owned by the user
     */
    private boolean stickerOwned = false;

    /**
     * sticker id to select once the list contains it
     */
    private String pendingStickerId = "";

    /**
     * A value of -1 or less means unset. onCreateView then fills it from LayoutSizes by entry
     * point, so a setBottomSize call made before the view exists takes priority.
     */
    private int bottomSize = -1;

    /**
     * Zero means the alpha layout takes bottomSize as its height and its close bar a third of
     * that. Any other value replaces bottomSize in both.
     */
    private int customHeight;

    private boolean videoMode = false;

    /**
     * While true, arrow clicks, strip selection, downloads and grid taps all return early.
     */
    private boolean disabled = false;

    /**
     * Records whether the reward layout was last slid up, so that changeSettingState animates only
     * on a real change.
     */
    private boolean rewardShown = false;

    /**
     * Set while the bar slides in (slideUpIn) or out (animateBottom's listener). selectStickerAt
     * and the recent button refuse to act while it is true.
     */
    private boolean animating = false;

    /**
     * Set when loadStickers runs before an activity exists; onCreate then retries the load.
     */
    private boolean pendingLoad;

    /**
     * Cleared by openStore and restored in onResume, so that repeated taps before the store
     * activity covers this one start it only once.
     */
    private boolean canOpenStore = true;

    private String lastDownloadId = "";

    /**
     * Whether the bouncing new badge on the store button is running; it keeps showStoreTip from
     * starting a second animator.
     */
    private boolean tipShowing = false;

    private SharedPreferences prefs;

    private SharedPreferences.Editor prefsEditor;

    private AnticipateOvershootInterpolator overshootIn = new AnticipateOvershootInterpolator();

    private AnticipateOvershootInterpolator overshootOut = new AnticipateOvershootInterpolator();

    /**
     * Each sticker loaded onto the canvas is appended here. Its size is what the Glide callback
     * reports to progressListener.
     */
    private ArrayList<StickerCanvas.StickerPiece> appliedStickers = new ArrayList<StickerCanvas.StickerPiece>();

    private View anchorView = null;

    private Activity activity;

    /**
     * Set for EFFECT in onCreateView, so the first animateBottom call consumes it and skips the
     * slide.
     */
    private boolean skipNextAnim = false;

    /**
     * imageBaseUrl and imageExtension are resolved once by resolveUrls and prefix or suffix every
     * sticker and header image URL.
     */
    private String imageBaseUrl = null;

    private String imageExtension = null;

    /**
     * Set on PREPARING and consumed on the next PEEKED, where the sheet is expanded at once
     * instead of resting at the peek height.
     */
    private boolean sheetPreparing = false;

    /**
     * Last state handled by sheetCallback; a callback repeating the same state does nothing.
     */
    private BottomSheetLayout.State sheetState = BottomSheetLayout.State.HIDDEN;

    /**
     * Last sheet translation handled, clamped to the peek translation. It starts at -1 so that the
     * first callback always runs.
     */
    private float sheetTranslation = -1.0f;

    /**
     * True while saveBtnIn or saveBtnOut is running. OK clicks are ignored during that time, and
     * setOkButtonVisible cancels the opposite animation before starting its own.
     */
    private boolean buttonAnimating = false;

    private Animation saveBtnIn = null;

    private Animation saveBtnOut = null;

    private Animation slideUpIn, slideDownOut;

    /**
     * The host screen opening the panel. It selects the strip height, the sheet peek height, the
     * tint mode, the arrow drawables, the pressed color and whether an OK button exists, and
     * getName labels analytics events.
     */
    public static enum EntryPoint {
        CAMERA {
            @Override
            public String getName() {
                return "Camera";
            }
        },
        BEAUTY_CAMERA {
            @Override
            public String getName() {
                return "Beauty";
            }
        },
        COLLAGE {
            @Override
            public String getName() {
                return "Collage";
            }
        },
        EFFECT {
            @Override
            public String getName() {
                return "Effect";
            }
        },
        VIDEO {
            @Override
            public String getName() {
                return "Video";
            }
        };
        public abstract String getName();
    }

    /**
     * isHidden is true when the sheet reaches HIDDEN and false whenever a pack or the recent list
     * opens or expands it.
     */
    public static interface StateListener {
        void onStateChanged(boolean isHidden);
    }

    /**
     * Called with false when the view is built and when the panel is shown again, and with true
     * when stickers are hidden or back finishes an empty panel.
     */
    public static interface ToggleListener {
        void onToggle(boolean sticker);
    }

    /**
     * Reports the settings screen: true when it is committed, false when back or done removes it.
     */
    public static interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * onPanelDone follows OK, either reset dialog button, a tearing-down dismissPanel, or a
     * COLLAGE canvas dropping to zero pieces while the bar is hidden. onAlphaOpened precedes
     * opening the opacity slider from a piece's handle.
     */
    public static interface PanelListener {
        void onPanelDone();

        void onAlphaOpened();

        void onPieceTouched();
    }

    /**
     * Overlay view holding the stickers. It is an inner class so that touches can reach the
     * fragment's alpha slider, listeners and toggleAlpha. List order is paint order: the last
     * piece is drawn on top and is the only one drawn with its border and handles. ACTION_DOWN
     * picks a piece and a handle, ACTION_MOVE rotates, scales or drags it, and ACTION_UP runs the
     * remove, opacity or flip handle.
     */
    public class StickerCanvas extends ImageView {
        /**
         * Paint and hit order. bringToFront moves a piece to the end, and addImage and
         * setAlphaImage both act on the last element.
         */
        public ArrayList<StickerPiece> pieces = new ArrayList<StickerPiece>();

        public float maxScale = 3.2f;

        /**
         * Five dp in pixels; it widens the hit boxes of the rotate handle and of
         * containsWithControls toward the right and bottom.
         */
        private int padding;

        /**
         * scale and rotateAndScale refuse results below this. initPosition sets it to 0, so any
         * positive factor passes.
         */
        public float minScale = 0.0f;

        private Paint fillPaint;

        /**
         * removing, alphaPressed and flipping record which handle ACTION_DOWN landed on. ACTION_UP
         * acts only when the finger is still over that same handle, so sliding off a handle
         * cancels it.
         */
        private boolean removing = false;

        private boolean moving, rotating;

        private boolean alphaPressed = false;

        private boolean flipping = false;

        /**
         * One value for the whole canvas, not per piece. initPosition resets it to 1 for each new
         * piece, and rotateAndScale multiplies it by each accepted step.
         */
        private float currentScale = 1.0f;

        private Resources resources;

        /**
         * Previous touch point. Drags use it for deltas and rotation uses it for the old angle, so
         * it must be updated after each handled move.
         */
        private float lastX, lastY;

        private int viewWidth = 0, viewHeight = 0;

        /**
         * Screen size oriented to the current configuration. For a realSize of 1080x1920, portrait
         * gives 1080 wide and 1920 high, and landscape gives 1920 and 1080. initPosition sizes new
         * pieces against these.
         */
        private int screenWidth, screenHeight;

        /**
         * selected is the piece that receives gestures, and it is null after a touch on empty
         * space. removed keeps the last piece taken off by removePiece.
         */
        private StickerPiece selected, removed;

        /**
         * View rectangle; a drag is refused when it would move a piece's centre outside it.
         */
        private RectF bounds;

        /**
         * When false, dispatchTouchEvent returns false so touches fall through to the views below,
         * and draw skips the border and handles.
         */
        private boolean clickable = true;

        /**
         * True for the 250 ms of a flip animation, during which every touch is ignored.
         */
        private boolean flipAnimating = false;

        private boolean locked = false;

        AccelerateInterpolator accelInterp = new AccelerateInterpolator();

        /**
         * Delegates to the two-argument constructor, which delegates to the three-argument one.
         * All three assign the same padding, paint, resources and screen size.
         */
        public StickerCanvas(Context context) {
            this(context, null);
            padding = dpToPx(context, 5);
            fillPaint = new Paint();
            fillPaint.setColor(Color.parseColor("#f9f9f9"));
            fillPaint.setStyle(Paint.Style.FILL);
            resources = getResources();
            screenWidth =
                    resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(LayoutSizes.realSize.x, LayoutSizes.realSize.y) :
                            Math.min(LayoutSizes.realSize.x, LayoutSizes.realSize.y);
            screenHeight =
                    resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(LayoutSizes.realSize.x, LayoutSizes.realSize.y) :
                            Math.max(LayoutSizes.realSize.x, LayoutSizes.realSize.y);
        }

        public StickerCanvas(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
            padding = dpToPx(context, 5);
            fillPaint = new Paint();
            fillPaint.setColor(Color.parseColor("#f9f9f9"));
            fillPaint.setStyle(Paint.Style.FILL);
            resources = getResources();
            screenWidth =
                    resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(LayoutSizes.realSize.x, LayoutSizes.realSize.y) :
                            Math.min(LayoutSizes.realSize.x, LayoutSizes.realSize.y);
            screenHeight =
                    resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(LayoutSizes.realSize.x, LayoutSizes.realSize.y) :
                            Math.max(LayoutSizes.realSize.x, LayoutSizes.realSize.y);
        }

        public StickerCanvas(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            padding = dpToPx(context, 5);
            fillPaint = new Paint();
            fillPaint.setColor(Color.parseColor("#f9f9f9"));
            fillPaint.setStyle(Paint.Style.FILL);
            resources = getResources();
            // The landscape check picks the longer side of LayoutSizes.realSize as width. In
            // portrait the shorter side is the width.
            screenWidth =
                    resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(LayoutSizes.realSize.x, LayoutSizes.realSize.y) :
                            Math.min(LayoutSizes.realSize.x, LayoutSizes.realSize.y);
            screenHeight =
                    resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(LayoutSizes.realSize.x, LayoutSizes.realSize.y) :
                            Math.max(LayoutSizes.realSize.x, LayoutSizes.realSize.y);
        }

        /**
         * Fades the stickers out while the sticker panel is in front, and back in.
         */
        public void animateAlpha(boolean show) {
            // 0.15 leaves the stickers faintly visible while the panel is in front. The 200 ms
            // fade uses the canvas-wide accelerate interpolator.
            float dest = 1.0f;
            if (!show) {
                dest = 0.15f;
            }
            animate().alpha(dest).setDuration(200).setInterpolator(accelInterp).start();
        }

        /**
         * Locks the stickers against editing.
         */
        public void lock() {
            // Clearing clickability also hides the handles and lets touches pass through until
            // unlock.
            locked = true;
            setmIsClickable(false);
        }

        /**
         * Releases the lock set by {@link #lock()}.
         */
        public void unlock() {
            locked = false;
            setmIsClickable(true);
        }

        public boolean isLocked() {
            return locked;
        }

        /**
         * applyDimension returns a float, which is truncated here: 5 dp at density 2.75 is 13.75,
         * which becomes 13 px.
         */
        public int dpToPx(Context context, int dp) {
            return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        }

        /**
         * A null bitmap is ignored. The new piece goes on top, tagged with its sticker id and grid
         * position for the OK analytics, and initPosition needs setViewSize to have run first,
         * which itemClickListener does. Resetting the slider to 255 fires its listener when the
         * value changes, which applies full opacity to this new top piece.
         */
        public void addImage(Bitmap bmp, String tag, int index) {
            if (bmp != null) {
                pieces.add(new StickerPiece(bmp));
                pieces.get(pieces.size() - 1).setTag(tag);
                pieces.get(pieces.size() - 1).setIndex(index);
                pieces.get(pieces.size() - 1).initPosition();
                alphaSeekBar.setProgress(255);
                notifyCountChanged();
            }
        }

        /**
         * Rebuilds the drag bounds from the new size; touches before the first call build them
         * lazily in dispatchTouchEvent.
         */
        public void setViewSize(int width, int height) {
            viewWidth = width;
            viewHeight = height;
            bounds = new RectF(0, 0, viewWidth, viewHeight);
            invalidate();
        }

        /**
         * Recycles every bitmap before dropping the pieces. No count notification is sent, so
         * clearing never triggers the panel teardown in notifyCountChanged.
         */
        public void clearAll() {
            recycleAll();
            pieces.clear();
            invalidate();
        }

        /**
         * Sets the top piece's opacity. After a touch the top piece is the selected one, because
         * bringToFront moved it last. An empty canvas is ignored.
         */
        public void setAlphaImage(int alpha) {
            if (pieces != null && pieces.size() > 0) {
                pieces.get(pieces.size() - 1).setAlpha(alpha);
                invalidate();
                notifyCountChanged();
            }
        }

        /**
         * Reports the count to progressListener. At zero pieces the opacity panel closes, and if
         * the strip is hidden as well, a COLLAGE host with a panelListener gets onPanelDone while
         * any other host has the fragment remove itself.
         */
        public void notifyCountChanged() {
            if (StickerFragment.this.progressListener != null) {
                StickerFragment.this.progressListener.onCountChanged(pieces.size());
            }
            if (pieces.size() <= 0) {
                StickerFragment.this.toggleAlpha(false);
                if (!StickerFragment.this.isBottomVisible()) {
                    if (panelListener != null && entryPoint == EntryPoint.COLLAGE) {
                        panelListener.onPanelDone();
                    } else {
                        removeFromActivity();
                    }
                }
            }
        }

        public void recycleAll() {
            for (int i = 0, len = pieces.size(); i < len; i++) {
                pieces.get(i).recycle();
            }
        }

        /**
         * Draws in list order so later pieces cover earlier ones; only the last gets its border
         * and handles.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final int count = pieces.size();
            for (int i = 0; i < count; i++) {
                if (count - 1 == i) {
                    pieces.get(i).draw(canvas, true);
                } else {
                    pieces.get(i).draw(canvas, false);
                }
            }
        }

        public boolean isClickableFlag() {
            return clickable;
        }

        /**
         * Invalidates so that the handles appear or disappear at once.
         */
        public void setmIsClickable(boolean flag) {
            clickable = flag;
            invalidate();
        }

        /**
         * Returning true consumes the event. It returns false, passing the touch to views below,
         * when the canvas isn't clickable, while a flip animates, or when no piece is selected.
         * Inside the labelled block, "break handled" jumps past the flag reset and consumes the
         * event. A plain break (ACTION_UP with a selection, or ACTION_CANCEL) leaves the switch,
         * clears the gesture flags, and then consumes.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            boolean b = false;
            if (bounds == null) {
                bounds = new RectF(0, 0, viewWidth, viewHeight);
            }
            if (clickable && !flipAnimating) {
                final float x = event.getX();
                final float y = event.getY();

                // The label lets a handled gesture step skip the flag reset below while still
                // reaching b = true.
                handled: {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (clickable) {
                            // Find the StickerPiece
                            StickerPiece piece = findPiece(x, y);
                            if (piece != null) {
                                // Selecting a piece moves it on top and shows its opacity on the
                                // slider. The slider's listener then applies that value to the top
                                // piece, which is this one.
                                bringToFront(piece);
                                alphaSeekBar.setProgress(piece.getAlpha());
                                if (!clickable && panelListener != null) {
                                    panelListener.onPieceTouched();
                                }
                            } else {
                                bringToFront(null);
                            }
                            // Handles are tested in a fixed order: rotate (bottom-right corner),
                            // remove (top-left), opacity (bottom-left), flip (top-right), then the
                            // body. Where boxes overlap, the earlier one wins.
                            if (selected != null && selected.isOnRotate(x, y)) {
                                rotating = true;
                                lastY = y;
                                lastX = x;
                                break handled;
                            }
                            if (selected != null && selected.isOnRemove(x, y)) {
                                removing = true;
                                break handled;
                            }
                            if (selected != null && selected.isOnAlpha(x, y)) {
                                alphaPressed = true;
                                break handled;
                            }
                            if (selected != null && selected.isOnFlip(x, y)) {
                                flipping = true;
                                break handled;
                            }
                            // A touch on the body, outside every handle, starts a drag from this
                            // point.
                            if (selected != null && selected.contains(x, y)) {
                                lastY = y;
                                lastX = x;
                                moving = true;
                            }
                            // A touch on empty space cleared the selection above, so the event is
                            // left unconsumed for the views below.
                            if (selected == null) {
                                return b;
                            }
                            break handled;
                        }
                        return b;
                    case MotionEvent.ACTION_UP:
                        // Removal needs both the press and the release on the remove handle; the
                        // count notification after it can end the panel.
                        if (selected != null && selected.isOnRemove(x, y) && removing) {
                            removePiece(selected);
                            return true;
                        }
                        if (selected != null && selected.isOnAlpha(x, y) && alphaPressed) {
                            // INVISIBLE is the panel's resting state, set in onCreateView and at
                            // the end of toggleAlpha(false). Any other state is treated as open
                            // and closes it.
                            if (alphaLayout.getVisibility() == View.INVISIBLE) {
                                if (panelListener != null) {
                                    panelListener.onAlphaOpened();
                                }
                                toggleAlpha(true);
                            } else {
                                toggleAlpha(false);
                            }
                            return true;
                        }
                        if (selected != null && selected.isOnFlip(x, y) && flipping) {
                            flipPiece(selected);
                            return true;
                        }
                        // Releasing anywhere else with a selection resets the gesture flags via
                        // the plain break.
                        if (selected != null) {
                            break;
                        }
                        return b;
                    // rotateAndScale computes the angle from lastX and lastY, so both must be
                    // refreshed after every rotate step.
                    case MotionEvent.ACTION_MOVE:
                        // Scale, rotate, or move the selected piece if available
                        if (rotating && selected != null) {
                            // Scale and rotate
                            selected.rotateAndScale(event);
                            invalidate();
                            lastX = x;
                            lastY = y;
                            return true;
                        }
                        if (moving && selected != null) {
                            float xChange = x - lastX;
                            float yChange = y - lastY;
                            rotating = false;
                            // Move only once the finger has travelled more than 2 pixels
                            if (Math.sqrt((xChange * xChange) + (yChange * yChange)) > 2 && selected.canMove(bounds, xChange, yChange)) {
                                selected.translate(xChange, yChange);
                                postInvalidate();
                                lastX = x;
                                lastY = y;
                            }
                            return true;
                        }
                        if (selected == null) {
                            return b;
                        }
                        break handled;
                    // A cancelled gesture falls through to the reset so that no handle action runs
                    // on a later ACTION_UP.
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    default:
                        break handled;
                    }
                    // Clears every gesture flag except alphaPressed, which the next ACTION_DOWN
                    // sets again if needed.
                    lastX = 0;
                    lastY = 0;
                    rotating = false;
                    moving = false;
                    removing = false;
                    flipping = false;
                }
                b = true;
            }
            return b;
        }

        /**
         * Searches from the end of the list, so the topmost piece wins. It uses the enlarged box,
         * so handles lying outside the bitmap still select their piece.
         */
        public StickerPiece findPiece(float x, float y) {
            for (int i = pieces.size() - 1; i >= 0; i--) {
                StickerPiece piece = pieces.get(i);
                if (piece.containsWithControls(x, y)) {
                    return piece;
                }
            }
            return null;
        }

        /**
         * Removing and re-adding moves the piece to the end of the list, which is the top of the
         * paint order. null clears the selection.
         */
        public void bringToFront(StickerPiece piece) {
            if (piece != null) {
                selected = piece;
                pieces.remove(piece);
                pieces.add(piece);
            } else {
                selected = null;
            }
            invalidate();
        }

        /**
         * Empty canvases are ignored; otherwise the count notification may close the opacity panel
         * or end the fragment.
         */
        public void removePiece(StickerPiece piece) {
            if (pieces != null && pieces.size() > 0) {
                Logger.e("!!! Remove Img : " + piece);
                removed = piece;
                pieces.remove(removed);
                invalidate();
                notifyCountChanged();
            }
        }

        public void flipPiece(StickerPiece piece) {
            piece.flip(piece);
        }

        /**
         * One sticker with its bitmap, transform matrices and handle icons. srcPoints are the
         * bitmap's four corners and centre in bitmap pixels, and draw maps them into dstPoints in
         * view coordinates. All hit tests and handle positions read dstPoints, so they reflect the
         * most recent draw.
         */
        class StickerPiece {
            private float posX, posY, scaleW, scaleH, left, right, top, bottom;

            /**
             * Pairs in both arrays: [0,1] top-left, [2,3] top-right, [4,5] bottom-right, [6,7]
             * bottom-left, [8,9] centre.
             */
            private float[] srcPoints, dstPoints;

            private RectF srcRect, dstRect;

            /**
             * matrix and baseMatrix receive the same scale, rotate and translate calls.
             * savedMatrix is the snapshot a flip animates from.
             */
            private Matrix matrix, baseMatrix, savedMatrix;

            /**
             * Each piece decodes its own copies of the four handle icons; their sizes set the
             * handle hit boxes.
             */
            private Bitmap bitmap, rotateIcon, removeIcon, flipIcon, alphaIcon;

            private int bitmapWidth, bitmapHeight;

            private float rotateW, rotateH, removeW, removeH, flipW, flipH, alphaW, alphaH;

            private Paint borderPaint, bitmapPaint;

            /**
             * Paint alpha from 0 to 255; the slider is set to it whenever the piece is touched.
             */
            private int alpha = 255;

            /**
             * tag holds the sticker id and index holds the grid position; sendOkAnalytics joins
             * both across all pieces.
             */
            private String tag = "";

            private int index = -1;

            /**
             * The first initPosition builds the matrices and fits the scale. Later calls reuse the
             * stored centre and scale.
             */
            private boolean firstDraw = true;

            public StickerPiece(Bitmap bit) {
                bitmap = bit;

                rotateIcon = BitmapFactory.decodeResource(resources, R.drawable.sticker_roate);
                rotateW = rotateIcon.getWidth();
                rotateH = rotateIcon.getHeight();

                removeIcon = BitmapFactory.decodeResource(resources, R.drawable.sticker_remove);
                removeW = removeIcon.getWidth();
                removeH = removeIcon.getHeight();

                flipIcon = BitmapFactory.decodeResource(resources, R.drawable.sticker_hflip);
                flipW = flipIcon.getWidth();
                flipH = flipIcon.getHeight();

                alphaIcon = BitmapFactory.decodeResource(resources, R.drawable.sticker_alpha);
                alphaW = alphaIcon.getWidth();
                alphaH = alphaIcon.getHeight();

                borderPaint = new Paint();
                borderPaint.setAntiAlias(true);
                borderPaint.setFilterBitmap(true);
                borderPaint.setColor(Color.WHITE);
                borderPaint.setStrokeWidth(4f);

                bitmapPaint = new Paint();
                bitmapPaint.setAntiAlias(true);
                bitmapPaint.setFilterBitmap(true);
            }

            public void setTag(String tag) {
                this.tag = tag;
            }

            public void setIndex(int index) {
                this.index = index;
            }

            /**
             * First call: the piece goes to the view centre with a placement scale of longest
             * screen side / longest bitmap side * 0.2. For 1920 and a 200x150 bitmap that is 1.92,
             * and place() then translates the matrices to the rectangle's top-left corner. Before
             * that, the matrices are scaled by size class: both sides under a quarter of the
             * screen are enlarged, and a side at half the screen or more is shrunk.
             */
            public void initPosition() {
                boolean tallEnough = true;
                bitmapWidth = bitmap.getWidth();
                bitmapHeight = bitmap.getHeight();

                float tempPosX;
                float tempPosY;
                float tempScaleW;
                float tempScaleH;

                if (firstDraw) {
                    tempPosX = viewWidth / 2;
                    tempPosY = viewHeight / 2;
                    // On a 1080x1920 portrait screen a 200x150 bitmap gives 1920 / 200 * 0.2 =
                    // 1.92.
                    tempScaleH = (float)((float)Math.max(screenWidth, screenHeight) / Math.max(bitmapWidth, bitmapHeight) * 0.2);
                    Logger.e("sc : " + tempScaleH + "width : " + bitmapWidth + " height : " + bitmapHeight);
                    firstDraw = false;

                    currentScale = 1;

                    try {
                        float fw = bitmapWidth;
                        float fh = bitmapHeight;
                        // Init srcPoints: corners and center
                        srcPoints = new float[] { 0, 0, fw, 0, fw, fh, 0, fh, fw / 2.0f, fh / 2.0f };

                        srcRect = new RectF(0, 0, fw, fh);

                        dstPoints = new float[10];

                        dstRect = new RectF();

                        matrix = new Matrix();

                        baseMatrix = new Matrix();

                        // The ratios are bitmap side over screen side: 200x150 on 1080x1920 gives
                        // 0.185 and 0.078.
                        float ratioW = (float)bitmapWidth / screenWidth;
                        float ratioH = (float)bitmapHeight / screenHeight;
                        boolean lockw = ratioW < 0.25f;
                        boolean lockh = ratioH < 0.25f;

                        if (lockw && lockh) {
                            // The ternary picks the larger ratio. In the example that is 0.185, so
                            // 0.25 / 0.185 is about 1.35: the wider side is grown to a quarter of
                            // the screen, capped at 2.3x. dstPoints is still all zeros here, so
                            // this scale pivots on the view origin.
                            float needScale = Math.min(0.25f / (!(ratioW < ratioH) ? ratioW : ratioH), 2.3f);
                            minScale = 0;
                            scale(needScale);
                            Logger.e("GGGG NEDD SCALE " + bitmapWidth + " " + screenWidth + " " + bitmapHeight + " " + screenHeight + " " + lockw + " " + lockh + " "
                                    + needScale + " " + currentScale);
                        } else {
                            // Only large bitmaps shrink. 800x400 on 1080x1920 gives ratioW 0.74,
                            // so the scale is 0.3 / 0.74, about 0.41, and width is preferred when
                            // both sides qualify. Sizes between a quarter and a half, such as
                            // 400x300, keep their native scale.
                            boolean wideEnough = ratioW >= 0.5f;
                            if (!(ratioH >= 0.5f)) {
                                tallEnough = false;
                            }
                            if (wideEnough || tallEnough) {
                                float needScale;
                                if (wideEnough) {
                                    needScale = Math.min(0.3f / ratioW, 1.0f);
                                } else {
                                    needScale = Math.min(0.3f / ratioH, 1.0f);
                                }
                                minScale = 0;
                                scale(needScale);
                                Logger.e("GGGG NEDD SCALE down " + minScale + " " + bitmapWidth + " " + screenWidth + " " + bitmapHeight + " " + screenHeight + " "
                                        + wideEnough + " " + tallEnough + " " + needScale + " " + currentScale);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    tempScaleW = tempScaleH;
                } else {
                    tempPosX = posX;
                    tempPosY = posY;
                    tempScaleW = scaleW;
                    tempScaleH = scaleH;
                    if (right < 10) {
                        tempPosX = 10;
                    } else if (left > screenWidth - 10) {
                        tempPosX = screenWidth - 10;
                    }

                    if (bottom > 10) {
                        tempPosY = 10;
                    } else if (top > screenHeight - 10) {
                        tempPosY = screenHeight - 10;
                    }
                }
                place(tempPosX, tempPosY, tempScaleW, tempScaleH, 0);
            }

            /**
             * After recycling, draw skips the piece because its bitmap is null.
             */
            public void recycle() {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }

            /**
             * Computes the rectangle of the bitmap at scale sw by sh centred on (compX, compY). It
             * is refused when it would lie wholly beyond a 10 px margin on any screen edge.
             * bitmapWidth / 2 is integer division, so a width of 201 counts as 100. When placed,
             * the bounds are stored and both matrices move by the top-left corner. When refused,
             * nothing changes and false is returned.
             */
            private boolean place(float compX, float compY, float sw, float sh, float alpha) {

                float l = compX - (bitmapWidth / 2 * sw);
                float r1 = compX + (bitmapWidth / 2 * sw);
                float t = compY - (bitmapHeight / 2 * sh);
                float b = compY + (bitmapHeight / 2 * sh);

                boolean place = true;

                if (l > screenWidth - 10) {
                    place = false;
                } else if (r1 < 10) {
                    place = false;
                } else if (t > screenHeight - 10) {
                    place = false;
                } else if (b < 10) {
                    place = false;
                }
                if (place) {
                    posX = compX;
                    posY = compY;
                    scaleW = sw;
                    scaleH = sh;
                    left = l;
                    top = t;
                    right = r1;
                    bottom = b;

                    matrix.postTranslate(left, top);
                    baseMatrix.postTranslate(left, top);
                }
                return place;
            }

            /**
             * Grows the mapped rectangle by roughly half the remove icon so that handles select
             * the piece too. With removeW 60 and padding 15, the left and top edges move out by 25
             * px and the right and bottom edges by 50 px.
             */
            public boolean containsWithControls(float x, float y) {
                RectF rectCopy = new RectF(dstRect);
                rectCopy.left -= removeW / 2 - 5;
                rectCopy.right += removeW / 2 + 5 + padding;
                rectCopy.top -= removeW / 2 - 5;
                rectCopy.bottom += removeW / 2 + 5 + padding;
                return rectCopy.contains(x, y);
            }

            public boolean contains(float x, float y) {
                return dstRect.contains(x, y);
            }

            /**
             * Sets currentScale to the factor itself rather than multiplying it in. The pivot is
             * the centre mapped by the last draw.
             */
            public void scale(float a) {
                if (a >= minScale) {
                    matrix.postScale(a, a, dstPoints[8], dstPoints[9]);
                    baseMatrix.postScale(a, a, dstPoints[8], dstPoints[9]);
                    currentScale = a;
                }
            }

            /**
             * Rotation is the angle swept around the centre between the previous and current
             * touch; both matrices get the same angle because nothing changes between the two
             * calls. The scale factor is the finger's distance from the centre over the top-left
             * corner's distance: 150 px against 100 px gives 1.5.
             */
            public void rotateAndScale(MotionEvent event) {
                // Rotate
                matrix.postRotate(rotationDelta(event), dstPoints[8], dstPoints[9]);
                baseMatrix.postRotate(rotationDelta(event), dstPoints[8], dstPoints[9]);

                // Scale
                float oldDis = distanceToCenter(dstPoints[0], dstPoints[1]);
                float newDis = distanceToCenter(event.getX(), event.getY());

                // This is the absolute difference, so scaling is skipped only when both distances
                // are equal.
                double d2 = Math.sqrt((oldDis - newDis) * (oldDis - newDis));
                if (d2 > 0) {
                    float sc = newDis / oldDis;

                    float newSc = currentScale * sc;
                    if (newSc >= minScale) {
                        matrix.postScale(sc, sc, dstPoints[8], dstPoints[9]);
                        baseMatrix.postScale(sc, sc, dstPoints[8], dstPoints[9]);
                        currentScale = newSc;
                    }
                }
            }

            public void translate(float x, float y) {
                matrix.postTranslate(x, y);
                baseMatrix.postTranslate(x, y);
            }

            /**
             * Animates a horizontal scale from 1 to -1 over 250 ms, applied before the snapshot
             * and pivoting on the bitmap's centre, so the sticker mirrors about its own vertical
             * axis. Each frame rebuilds matrix from the snapshot while baseMatrix stays unchanged.
             * Flipping again starts from the mirrored matrix and mirrors it back. Touches stay
             * blocked until the frame carrying the end value of -1.
             */
            public void flip(StickerPiece piece) {
                savedMatrix = new Matrix(matrix);

                flipAnimating = true;

                ValueAnimator anim = ValueAnimator.ofFloat(1f, -1f);
                anim.setDuration(250);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float avalue = (Float)animation.getAnimatedValue();
                        matrix = new Matrix(savedMatrix);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            matrix.preScale(avalue, 1, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                        }
                        invalidate();
                        if ((Float)animation.getAnimatedValue() == -1) {
                            flipAnimating = false;
                        }
                    }
                });
                anim.start();
            }

            /**
             * Box around the bottom-right corner: 5 px of slack on each side, plus padding to the
             * right and bottom. With rotateW 60 and padding 15 it spans x - 35 to x + 50.
             */
            private boolean isOnRotate(float x, float y) {
                float newX = dstPoints[4];
                float newY = dstPoints[5];
                RectF rect = new RectF(newX - rotateW / 2 - 5, newY - rotateH / 2 - 5, newX + rotateW / 2 + 5 + padding, newY + rotateH / 2 + 5 + padding);
                return rect.contains(x, y);
            }

            /**
             * Box around the top-left corner, sized by the remove icon plus 5 px on each side.
             */
            private boolean isOnRemove(float x, float y) {
                float h1 = dstPoints[0];
                float v1 = dstPoints[1];
                return new RectF(h1 - removeW / 2 - 5, v1 - removeH / 2 - 5, h1 + removeW / 2 + 5, v1 + removeH / 2 + 5).contains(x, y);
            }

            /**
             * Box around the top-right corner, sized by the flip icon.
             */
            private boolean isOnFlip(float x, float y) {
                float h1 = dstPoints[2];
                float v1 = dstPoints[3];
                return new RectF(h1 - flipW / 2 - 5, v1 - flipH / 2 - 5, h1 + flipW / 2 + 5, v1 + flipH / 2 + 5).contains(x, y);
            }

            /**
             * Box around the bottom-left corner, sized by the opacity icon.
             */
            private boolean isOnAlpha(float x, float y) {
                float h1 = dstPoints[6];
                float v1 = dstPoints[7];
                return new RectF(h1 - alphaW / 2 - 5, v1 - alphaH / 2 - 5, h1 + alphaW / 2 + 5, v1 + alphaH / 2 + 5).contains(x, y);
            }

            /**
             * Tests where the centre would land after the step (x, y), not the piece's whole area.
             */
            private boolean canMove(RectF bounds, float x, float y) {
                return bounds.contains(dstPoints[8] + x, dstPoints[9] + y);
            }

            private float distanceToCenter(float x, float y) {
                float x1 = x - dstPoints[8];
                float y1 = y - dstPoints[9];
                return (float)Math.sqrt((x1 * x1) + (y1 * y1));
            }

            private float rotationDelta(MotionEvent event) {
                float angle1 = angleToCenter(lastX, lastY);
                float angle2 = angleToCenter(event.getX(), event.getY());
                return angle2 - angle1;
            }

            /**
             * atan2 gives degrees from -180 to 180. Crossing the left axis, from 170 to -170,
             * yields a delta of -340, which turns the sticker the same way as +20.
             */
            private float angleToCenter(float x, float y) {
                float deltaX = x - dstPoints[8];
                float deltaY = y - dstPoints[9];
                double radians = Math.atan2(deltaY, deltaX);
                return (float)Math.toDegrees(radians);
            }

            /**
             * Maps the corners, the centre and the bounding rectangle on every draw, which keeps
             * the hit tests in step with the drawn position. The border joins the four mapped
             * corners, and each handle icon is centred on its corner. Both appear only on the top
             * piece while the canvas is clickable.
             */
            public void draw(Canvas canvas, boolean controls) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    if (matrix != null) {
                        canvas.save();
                        matrix.mapPoints(dstPoints, srcPoints);
                        baseMatrix.mapPoints(dstPoints, srcPoints);
                        matrix.mapRect(dstRect, srcRect);
                        baseMatrix.mapRect(dstRect, srcRect);
                        // Draw the Image
                        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
                        canvas.restore();

                        if (controls && clickable) {

                            // Draw the Border
                            canvas.drawLine(dstPoints[0], dstPoints[1], dstPoints[2], dstPoints[3], borderPaint);
                            canvas.drawLine(dstPoints[2], dstPoints[3], dstPoints[4], dstPoints[5], borderPaint);
                            canvas.drawLine(dstPoints[4], dstPoints[5], dstPoints[6], dstPoints[7], borderPaint);
                            canvas.drawLine(dstPoints[6], dstPoints[7], dstPoints[0], dstPoints[1], borderPaint);

                            // Draw the Icons
                            canvas.drawBitmap(rotateIcon, dstPoints[4] - rotateW / 2, dstPoints[5] - rotateH / 2, borderPaint);
                            canvas.drawBitmap(removeIcon, dstPoints[0] - removeW / 2, dstPoints[1] - removeH / 2, borderPaint);
                            canvas.drawBitmap(flipIcon, dstPoints[2] - flipW / 2, dstPoints[3] - flipH / 2, borderPaint);
                            canvas.drawBitmap(alphaIcon, dstPoints[6] - alphaW / 2, dstPoints[7] - alphaH / 2, borderPaint);
                        }
                    }
                }
            }

            /**
             * The stored value is what the slider shows when the piece is touched again.
             */
            public void setAlpha(int alpha) {
                if (bitmapPaint != null) {
                    this.alpha = alpha;
                    bitmapPaint.setAlpha(alpha);
                }
            }

            public int getAlpha() {
                return alpha;
            }

            public String getTag() {
                return tag;
            }

            public int getIndex() {
                return index;
            }

        }

    }

    /**
     * Acts once per change of state. HIDDEN fades out the arrows, brings back OK, slides the
     * reward layout away and reports hidden. PREPARING followed by PEEKED expands the sheet
     * straight away. EXPANDED refreshes the arrows and reports shown. changeFragment registers
     * this callback each time the grid is shown.
     */
    BottomSheetLayout.OnSheetStateChangeListener sheetCallback = new BottomSheetLayout.OnSheetStateChangeListener() {
        @Override
        public void onSheetStateChanged(BottomSheetLayout.State state) {
            if (sheetState != state) {
                switch (state) {
                case HIDDEN:
                    if (leftArrow != null && leftArrow.getVisibility() == View.VISIBLE) {
                        leftArrow.startAnimation(fadeOut);
                        leftArrow.setVisibility(View.GONE);
                    }
                    if (rightArrow != null && rightArrow.getVisibility() == View.VISIBLE) {
                        rightArrow.startAnimation(fadeOut);
                        rightArrow.setVisibility(View.GONE);
                    }
                    setOkButtonVisible(true);
                    changeSettingState(false);

                    if (stateListener != null) {
                        stateListener.onStateChanged(true);
                    }
                    break;
                case PREPARING:
                    if (state == BottomSheetLayout.State.PREPARING) {
                        sheetPreparing = true;
                    }
                    break;
                case PEEKED:
                    if (state == BottomSheetLayout.State.PEEKED && sheetPreparing) {
                        // peek sheet fully opened
                        if (bottomSheet != null) {
                            bottomSheet.expandSheet();
                        }
                        sheetPreparing = false;
                    }
                    break;
                case EXPANDED:
                    updateArrows();

                    if (stateListener != null) {
                        stateListener.onStateChanged(false);
                    }
                    break;
                default:
                    break;
                }
                sheetState = state;
            }
        }
    };

    /**
     * Finishes a loadStickers call made before the fragment had an activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.e("");
        activity = getActivity();
        if (pendingLoad) {
            loadStickers();
        }
    }

    /**
     * Must run before onCreateView. The list fills the strip, the target size becomes the canvas
     * size, and anchor decides where the canvas is inserted. A null entry point becomes CAMERA in
     * onCreateView.
     */
    public void setup(ArrayList<StickerItem> stickers, int targetWidth, int targetHeight, PanelListener panelListener, View anchor, EntryPoint entryPoint) {
        this.stickers = stickers;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.panelListener = panelListener;
        anchorView = anchor;
        this.entryPoint = entryPoint;
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public void setToggleListener(ToggleListener listener) {
        toggleListener = listener;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    public void setTintManager(TintManager tintManager) {
        this.tintManager = tintManager;
    }

    /**
     * Takes effect at the next grid tap, which resizes the canvas.
     */
    public void setTargetSize(int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    /**
     * Builds the panel. It loads the animations, picks the strip height by entry point, wires the
     * strip, the sheet with its resize listener, OK, the slider, the reward, store and arrow
     * buttons, and finally inserts the canvas after the anchor. Without an activity it removes
     * itself and returns no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity == null) {
            activity = getActivity();
        }
        textStyler = TextStyler.getInstance(getContext());
        if (toggleListener != null) {
            toggleListener.onToggle(false);
        }

        // The base URL and extension must be set before any sticker or header image URL is built.
        resolveUrls();

        if (activity == null) {
            removeFromActivity();
            return null;
        }

        fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        fadeIn.setDuration(250);
        fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        fadeOut.setDuration(250);

        // Unlike rewardSlideDown, this leaves the layout visible when it ends.
        rewardSlideUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        rewardSlideUp.setDuration(250);
        rewardSlideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (rewardLayout != null) {
                    rewardLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        rewardSlideDown = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        rewardSlideDown.setDuration(250);
        rewardSlideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (rewardLayout != null) {
                    rewardLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (rewardLayout != null) {
                    rewardLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Both OK button animations raise buttonAnimating for their 500 ms, which blocks OK
        // clicks.
        saveBtnIn = AnimationUtils.loadAnimation(getContext(), R.anim.effect_save_btn_anim_in);
        saveBtnIn.setDuration(500);
        saveBtnIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                buttonAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                buttonAnimating = false;
            }
        });

        saveBtnOut = AnimationUtils.loadAnimation(getContext(), R.anim.effect_save_btn_anim_out);
        saveBtnOut.setDuration(500);
        saveBtnOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                buttonAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                buttonAnimating = false;
            }
        });

        // slideUpIn starts 200 ms late and raises animating for its run, so strip taps wait until
        // the bar has settled.
        slideUpIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        slideUpIn.setDuration(500);
        slideUpIn.setStartOffset(200);
        slideUpIn.setInterpolator(new DecelerateInterpolator());
        slideUpIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
                bottomLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                bottomLayout.setVisibility(View.VISIBLE);
            }
        });

        // Its listener is attached in animateBottom on each call, because whether to remove the
        // fragment afterwards differs per call.
        slideDownOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        slideDownOut.setDuration(500);
        slideDownOut.setStartOffset(200);

        if (entryPoint == null) {
            entryPoint = EntryPoint.CAMERA;
        }
        // EFFECT gets the standard bottom height minus the top bar height; every other entry point
        // gets the full bottom height.
        if (bottomSize <= 0) {
            switch (entryPoint) {
            case CAMERA:
            case VIDEO:
            case BEAUTY_CAMERA:
            case COLLAGE:
                bottomSize = LayoutSizes.bottomHeight;
                break;
            case EFFECT:
                bottomSize = LayoutSizes.bottomHeight - LayoutSizes.bottomTopHeight;
                break;
            default:
                break;
            }
        }

        rootView = inflater.inflate(R.layout.fragment_sticker, container, false);

        toastView = (TextView)rootView.findViewById(R.id.tv_toast);
        bottomLayout = (RelativeLayout)rootView.findViewById(R.id.ly_sticker_bottom);
        stickerButton = (RippleRelativeLayout)rootView.findViewById(R.id.btn_sticker_item);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.lv_sticker);
        // Without change animations, notifyItemChanged on a selection redraws the cell in place
        // instead of cross-fading it.
        if (recyclerView.getItemAnimator() != null && recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        // Handles strip taps itself. The detector reports only single tap-ups, and a tap is
        // consumed only when it maps to a valid pack, so taps on other cells reach their own
        // listeners. Adapter position 3 becomes pack 2 after the shift below.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                boolean b = false;
                if (rv != null) {
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && detector.onTouchEvent(e)) {
                        // first adapter position is not a sticker
                        int position = rv.getChildAdapterPosition(child) - 1;
                        if (stickerList != null && stickerList.getStickers() != null && position >= 0 && position < stickerList.getStickers().size()
                                && itemSelectedListener != null) {
                            itemSelectedListener.onItemSelected(position);
                            b = true;
                        }
                    }
                }
                return b;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
        int drawablePadding = (int)textStyler.getDimension(R.dimen.bottom_menu_drawable_padding_size);
        float textSize = textStyler.getFontSize(R.dimen.bottom_menu_default_font_size);

        bottomSheet = (BottomSheetLayout)rootView.findViewById(R.id.ly_sticker_grid);
        bottomSheet.setIsDispatchBackKey(true);
        // The peek leaves the lower third of the screen covered. On a 1920 px screen that is 1280,
        // and for COLLAGE or EFFECT it sits a further bottomTopHeight higher.
        bottomSheet.setPeekSheetTranslation(LayoutSizes.realSize.y - (LayoutSizes.realSize.y / 3)
                - (entryPoint == EntryPoint.CAMERA || entryPoint == EntryPoint.BEAUTY_CAMERA || entryPoint == EntryPoint.VIDEO ? 0
                        : LayoutSizes.bottomTopHeight));

        if (entryPoint != EntryPoint.EFFECT) {
            okButton = (CandyFloatingButton)rootView.findViewById(R.id.btn_sticker_ok);

            int minTopPadding = Math.round(textStyler.getDimension(R.dimen.di_btn_camera_circle_size));

            int top = (int)(minTopPadding * textStyler.adjustRatio(0.27f));
            int right = (int)textStyler.getDimension(R.dimen.activity_camera_seekbar_beauty_margin_lr) - minTopPadding - (int)(minTopPadding * 0.27f);

            LayoutUtils.applyButtonPaddingLayout(okButton, LayoutSizes.bottomHeight, false, right, top, 0f, top);
            ((RelativeLayout.LayoutParams)okButton.getLayoutParams()).rightMargin /= 2;
            // The strip ends where the button starts, so that no cell lies under it.
            ((RelativeLayout.LayoutParams)recyclerView.getLayoutParams()).rightMargin = okButton.getLayoutParams().width + ((RelativeLayout.LayoutParams)okButton.getLayoutParams()).rightMargin;
            okButton.setShowDefaultAnimation(false);

            okButton.setNormalImage(createOkDrawable());
            okButton.refreshImage();
            // Ignored while the button animates. With stickers, the panel slides away and the
            // stickers are locked in place. Without stickers, the panel tears down. Both paths
            // then call onPanelDone.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!buttonAnimating) {
                        if (hasStickers()) {
                            sendOkAnalytics(true);
                            dismissPanel(false);
                        } else {
                            sendOkAnalytics(false);
                            dismissPanel(true);
                        }
                        if (panelListener != null) {
                            panelListener.onPanelDone();
                        }
                    }
                }
            });
            setOkButtonVisible(true);

        }

        // rv is the distance from the peek line to the screen bottom. Each rate spreads a growth
        // over it: the strip from its minimum to bottomSize, the tab from 80% to full width,
        // images from 0.7 to 1.0 and text from 0.9 to 1.0. All reach full size when dy equals the
        // peek translation and their start values when dy equals the screen height.
        float rv = LayoutSizes.realSize.y - bottomSheet.getPeekSheetTranslation();
        final int start = (int)textStyler.getDimension(R.dimen.fragment_edit_effect_menu_bottom_size_min);
        int diff = bottomSize - start;
        final float trY = (float)diff / rv;

        int mimTabSize = (int)textStyler.getDimension(R.dimen.di_sticker_lv_list_thumb_size);
        final int startf = (int)((float)mimTabSize * 0.8f);
        final float sizeTab = (float)(mimTabSize - startf) / rv;
        final float scaleImg = 0.3f / rv;
        final float scaleText = 0.100000024f / rv;

        bottomSheet.setOnTranslationChangeListener(new BottomSheetLayout.OnSheetTranslationChangeListener() {
            @Override
            public void onSheetTranslationChanged(float dy) {
                if (dy < bottomSheet.getPeekSheetTranslation() && sheetTranslation == dy) {
                    return;
                }

                // Above the peek line every size stays at its full value, so dy is clamped to the
                // peek translation.
                if (dy < bottomSheet.getPeekSheetTranslation()) {
                    dy = bottomSheet.getPeekSheetTranslation();
                }

                sheetTranslation = dy;
                int height = (int)interpolate(dy, start, trY);

                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)bottomLayout.getLayoutParams();
                param.height = height;
                bottomLayout.setLayoutParams(param);

                if (gridFragment != null) {
                    gridFragment.updateHeight(height);
                }

                if (recyclerView == null) {
                    return;
                }
                int tabSize = (int)interpolate(dy, startf, sizeTab);
                float imgsize = interpolate(dy, 0.7f, scaleImg);
                float textScale = interpolate(dy, 0.9f, scaleText);

                TextView textView = (TextView)storeButton.findViewById(R.id.tv_sticker_item);
                animateViews(textScale, textView);

                // Thumbnail cells get the new width and image scale; text cells fill the height
                // and take the text scale.
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    if (recyclerView.getChildAt(i) == null) {
                        continue;
                    }

                    View imgBtn = recyclerView.getChildAt(i).findViewById(R.id.img_filter);
                    if (imgBtn != null) {
                        if (stickerList != null) {
                            stickerList.updateSizes(imgsize, tabSize, textScale);
                        }
                        recyclerView.getChildAt(i).getLayoutParams().width = tabSize;
                        imgBtn.setScaleY(imgsize);
                        imgBtn.setScaleX(imgsize);
                    } else {
                        View textButton = recyclerView.getChildAt(i).findViewById(R.id.btn_sticker_item);
                        if (textButton != null) {
                            recyclerView.getChildAt(i).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                            textButton.setScaleY(textScale);
                            textButton.setScaleX(textScale);
                        }
                    }
                }
            }
        });

        leftArrow = (ImageView)rootView.findViewById(R.id.iv_sticker_leftbtn);
        rightArrow = (ImageView)rootView.findViewById(R.id.iv_sticker_rightbtn);
        progressBar = (ProgressBar)rootView.findViewById(R.id.sticker_pb);
        favorLayout = (LinearLayout)rootView.findViewById(R.id.layout_favor);
        alphaLayout = (RelativeLayout)rootView.findViewById(R.id.ly_sticker_alpha);
        alphaCloseLayout = (RelativeLayout)rootView.findViewById(R.id.ly_alpha_close);
        alphaSeekBar = (SeekBar)rootView.findViewById(R.id.sticker_sb_one);
        rewardLayout = (RippleRelativeLayout)rootView.findViewById(R.id.ly_reward);
        TextView rewardLabel = (TextView)rewardLayout.findViewById(R.id.tv_reward);
        textStyler.applyFont(Fonts.defaultTypeface, R.dimen.fragment_edit_effect_sticker_reward_font_size, new TextView[] { rewardLabel });
        alphaLabel = (TextView)alphaLayout.findViewById(R.id.tv_sticker_alpha);
        textStyler.applyFont(Fonts.defaultTypeface, R.dimen.fragment_edit_effect_sticker_alpha_font_size, new TextView[] { alphaLabel });

        leftArrow.bringToFront();
        rightArrow.bringToFront();
        leftArrow.setVisibility(View.INVISIBLE);
        rightArrow.setVisibility(View.INVISIBLE);

        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        bottomSheet.setVisibility(View.VISIBLE);
        alphaLayout.setVisibility(View.INVISIBLE);

        // consume clicks so they do not reach the views below
        alphaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        progressBar.setVisibility(View.GONE);
        if (prefs == null) {
            prefs = activity.getSharedPreferences(LayoutSizes.prefsName, 0);
            prefsEditor = prefs.edit();
        }

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)recyclerView.getLayoutParams();
        param.height = bottomSize;
        recyclerView.setLayoutParams(param);

        RelativeLayout.LayoutParams alphaPa = (RelativeLayout.LayoutParams)alphaLayout.getLayoutParams();
        // With a custom height, both the panel and its close bar (a third of it) follow that
        // height instead of the strip height.
        if (customHeight != 0) {
            alphaPa.height = customHeight;
        } else {
            alphaPa.height = bottomSize;
        }
        alphaLayout.setLayoutParams(alphaPa);
        if (customHeight != 0) {
            alphaCloseLayout.getLayoutParams().height = customHeight / 3;
        } else {
            alphaCloseLayout.getLayoutParams().height = bottomSize / 3;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)bottomLayout.getLayoutParams();
        lp.height = bottomSize;
        bottomLayout.setLayoutParams(lp);

        outLikeAnim = AnimationUtils.loadAnimation(activity, R.anim.out_like);
        outLikeAnim.setDuration(300);

        layoutManager = new HLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false, 1000);

        // The adapters are created once and kept across view rebuilds until onDestroy releases
        // them.
        if (stickerList == null) {
            stickerList = new StickerListAdapter(activity, StickerRepository.getInstance(activity).getQuery(), favorLayout, tintManager);
        }

        stickerList.setStickers(stickers);
        stickerList.setRippleListeners(recentClickListener, settingClickListener);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(stickerList);
        stickerList.notifyDataSetChanged();

        if (gridAdapter == null) {
            gridAdapter = new StickerGridAdapter(activity);
        }

        if (recentAdapter == null) {
            recentAdapter = new RecentStickerAdapter(activity);
        }

        if (entryPoint == EntryPoint.EFFECT) {
            skipNextAnim = true;
        }
        // For EFFECT this first call skips its slide because skipNextAnim is set.
        animateBottom(true, false);

        alphaSeekBar.setProgress(255);

        // The progress value goes straight to the top piece's paint alpha, including changes made
        // by setProgress in code.
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (stickerCanvas != null) {
                    stickerCanvas.setAlphaImage(progress);
                }
            }

        });

        // The reward layout opens the store on the selected pack; the store button opens it with
        // an empty id, which counts as the store landing.
        rewardLayout.setOnClickRippleListener(downloadClickListener);

        stickerButton.setOnClickRippleListener(new RippleClickListener() {
            @Override
            public void onClickRipple(View v) {
                openStore("");
            }
        });

        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);
        alphaCloseLayout.setOnClickListener(this);

        // The canvas goes right after the anchor in the same parent, so it draws above the anchor.
        // The four alignment rules size it to the anchor when that parent is a RelativeLayout.
        // With no anchor or parent, no canvas exists and grid taps are ignored.
        if (anchorView != null) {
            ViewGroup parent = (ViewGroup)anchorView.getParent();
            if (parent != null) {
                int index = parent.indexOfChild(anchorView) + 1;

                stickerCanvas = new StickerCanvas(activity);
                if (stickerCanvas != null) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_TOP, anchorView.getId());
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, anchorView.getId());
                    params.addRule(RelativeLayout.ALIGN_LEFT, anchorView.getId());
                    params.addRule(RelativeLayout.ALIGN_RIGHT, anchorView.getId());
                    parent.addView(stickerCanvas, index, params);
                }
            }
        }

        if (toastView != null) {
            toastView.bringToFront();
        }

        textStyler.applyStyle(toastView);

        storeButton = (RelativeLayout)bottomLayout.findViewById(R.id.btn_store);
        newBadge = (ImageView)storeButton.findViewById(R.id.img_new);
        styleTextView((TextView)storeButton.findViewById(R.id.tv_sticker_item), drawablePadding, textSize);

        applyColors();

        if (textStyler.needsResize()) {
            int margin = (int)textStyler.getDimension(R.dimen.fragment_edit_effect_sticker_lrbtn_margin_bottom);
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams)leftArrow.getLayoutParams();
            lp2.bottomMargin = margin;
            leftArrow.setLayoutParams(lp2);
            RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams)rightArrow.getLayoutParams();
            lp3.bottomMargin = margin;
            rightArrow.setLayoutParams(lp3);
            TextStyler.setHeight((int)textStyler.getDimension(R.dimen.fragment_edit_effect_sticker_reward_height), rewardLayout);
            TextStyler.setWidth((int)textStyler.getDimension(R.dimen.fragment_edit_effect_sticker_store_btn_width), storeButton);
            int gradationSize = (int)textStyler.getDimension(R.dimen.di_effect_lv_side_grdation);
            View leftView = bottomLayout.findViewById(R.id.v_shadow_left);
            View rightView = bottomLayout.findViewById(R.id.v_shadow_right);
            TextStyler.setWidths(gradationSize, new View[] { leftView, rightView });

            int margin2 = (int)textStyler.getDimension(R.dimen.fragment_edit_effect_sticker_alpha_close_btn_padding_lr);
            RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams)alphaLayout.findViewById(R.id.sticker_alpha_divider).getLayoutParams();
            lp4.leftMargin = margin2;
            lp4.rightMargin = margin2;

            int alphaBarmargin = (int)textStyler.getDimension(R.dimen.fragment_edit_effect_sticker_alpha_margin);
            RelativeLayout.LayoutParams sbLp = (RelativeLayout.LayoutParams)alphaSeekBar.getLayoutParams();
            sbLp.rightMargin = alphaBarmargin;
            sbLp.leftMargin = alphaBarmargin;

            int progressSize = (int)textStyler.getDimension(R.dimen.fragment_edit_effect_sticker_prg_size);
            TextStyler.setSize(progressSize, progressSize, progressBar);
        }

        return rootView;
    }

    /**
     * Linear in the sheet translation: with start 200, apply 0.156 and a 1920 px screen, dy 1280
     * gives 200 + 640 * 0.156, about 300.
     */
    private float interpolate(float value, float start, float apply) {
        // the sheet works with the full screen height
        return start + ((LayoutSizes.realSize.y - value) * apply);
    }

    /**
     * The icon is loaded once and cached. The background is tinted again on every call so that
     * color changes apply. Any failure logs and returns null.
     */
    private Drawable createOkDrawable() {
        try {
            if (okIconDrawable == null && getContext() != null) {
                okIconDrawable = (BitmapDrawable)ContextCompat.getDrawable(getContext(), R.drawable.btn_ic_ok);
                okIconDrawable.setGravity(Gravity.CENTER);
            }

            // tinted button background with the ok icon centered on it
            Drawable btnDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.pic_btn_w);
            btnDrawable.setColorFilter(tintManager != null ? tintManager.getTintColor() : TintManager.TintMode.CAMERA.getTintColor(), PorterDuff.Mode.SRC_ATOP);

            LayerDrawable layer = new LayerDrawable(new Drawable[] { btnDrawable, okIconDrawable });

            return layer;
        } catch (Exception e) {
            Logger.d("RB", "Exception : " + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Without a tint manager, the camera tint and ripple colors are used. Each view is
     * null-checked, so the method can run before the view exists, which setEntryPoint relies on.
     */
    public void applyColors() {
        int tintColor;
        int hintColor;
        if (tintManager == null) {
            tintColor = TintManager.TintMode.CAMERA.getTintColor();
            hintColor = TintManager.TintMode.CAMERA.getRippleColor();
        } else {
            tintColor = tintManager.getTintColor();
            hintColor = tintManager.getRippleColor();
        }

        // storeButton
        if (storeButton != null) {
            View stickerButton = storeButton.findViewById(R.id.btn_sticker_item);
            if (stickerButton != null && stickerButton instanceof RippleRelativeLayout) {
                ((RippleRelativeLayout)stickerButton).setRippleColor(hintColor);
            }

            if (storeButton != null) {
                TextView tv = (TextView)storeButton.findViewById(R.id.tv_sticker_item);
                if (tv != null) {
                    // sticker store icon
                    Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.pic_btn_store);

                    icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                    tv.setTextColor(tintColor);
                }
            }
        }

        if (okButton != null) {
            okButton.setNormalImage(createOkDrawable());
            okButton.refreshImage();
        }

        // tint the alpha seek bar
        if (alphaSeekBar != null && tintManager != null) {
            Drawable currentProgress = getResources().getDrawable(R.drawable.progress_exposure);
            Drawable thumb = getResources().getDrawable(R.drawable.draw_thumb_exposure);

            alphaSeekBar.setProgressDrawable(currentProgress);
            alphaSeekBar.setThumb(thumb);

            // For a layered progress drawable, only its progress layer is tinted along with the
            // thumb.
            Drawable[] layers = ((currentProgress != null) && (currentProgress instanceof LayerDrawable) ? new Drawable[] {
                    ((LayerDrawable)currentProgress).findDrawableByLayerId(android.R.id.progress), thumb } : new Drawable[] { currentProgress, thumb });

            tintManager.tintDrawables(alphaSeekBar, layers);
        }

        if (getActivity() != null && leftArrow != null && rightArrow != null) {
            if (entryPoint == EntryPoint.BEAUTY_CAMERA) {
                leftArrow.setImageDrawable(getResources().getDrawable(R.drawable.store_detail_arrow_left_b));
                rightArrow.setImageDrawable(getResources().getDrawable(R.drawable.store_detail_arrow_right_b));
            } else if (entryPoint == EntryPoint.VIDEO) {
                leftArrow.setImageDrawable(getResources().getDrawable(R.drawable.store_detail_arrow_left_v));
                rightArrow.setImageDrawable(getResources().getDrawable(R.drawable.store_detail_arrow_right_v));
            } else {
                leftArrow.setImageDrawable(getResources().getDrawable(R.drawable.store_detail_arrow_left));
                rightArrow.setImageDrawable(getResources().getDrawable(R.drawable.store_detail_arrow_right));
            }
        }

        if (stickerList != null) {
            stickerList.notifyDataSetChanged();
        }

        // Beauty and video hosts get their own pressed colors for the grid and the reward layout;
        // every other host uses the default color.
        int pressedColor = LayoutSizes.defaultColor;
        if (entryPoint == EntryPoint.BEAUTY_CAMERA) {
            pressedColor = 0xFFF7A8A8;
        } else if (entryPoint == EntryPoint.VIDEO) {
            pressedColor = 0xFFB892D0;
        }

        if (gridAdapter != null) {
            gridAdapter.setPressedColor(pressedColor);
        }

        if (rewardLayout != null) {
            rewardLayout.setBackgroundColor(pressedColor);
            rewardLayout.setRippleColor(pressedColor);
        }

        // CAMERA and EFFECT map to the camera tint, BEAUTY_CAMERA to the beauty tint, and
        // everything else, including COLLAGE, to the video tint.
        if (tintManager != null) {
            tintManager.setMode(entryPoint == EntryPoint.CAMERA || entryPoint == EntryPoint.EFFECT ? TintManager.TintMode.CAMERA :
                    entryPoint == EntryPoint.BEAUTY_CAMERA ? TintManager.TintMode.BEAUTY : TintManager.TintMode.VIDEO, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // check Main Store Badge (sticker)
        bottomLayout.setVisibility(View.VISIBLE);
        // The badge needs storeButton and newBadge, which onCreateView has already found.
        showStoreTip();
        StickerRepository.getInstance(getActivity()).loadPurchasedStickers();
    }

    private void styleTextView(TextView textView, int drawablePadding, float textSize) {
        textView.setCompoundDrawablePadding(drawablePadding);
        textView.setTypeface(Fonts.defaultTypeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public final static int STORE_REQUEST_CODE = 9555;

    public final static int STORE_RESULT_CODE = 9556;

    /**
     * Every return from the store (request STORE_REQUEST_CODE) refreshes the list and clears Glide's
     * memory cache. A STORE_RESULT_CODE result also selects the id passed back as dialogStickerId.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // refreshAfterStore does work only while the strip is showing and StickerLoader reports a
        // change.
        if (requestCode == STORE_REQUEST_CODE && resultCode == STORE_RESULT_CODE) {
            refreshAfterStore();

            if (data != null && data.getStringExtra("dialogStickerId") != null) {
                selectSticker(data.getStringExtra("dialogStickerId"));
            }

            Glide.get(getActivity()).clearMemory();
            MemoryUtil.check();
        } else if (requestCode == STORE_REQUEST_CODE) {
            refreshAfterStore();
            Glide.get(getActivity()).clearMemory();
            MemoryUtil.check();
        }
    }

    /**
     * Finds the pack with this id in the strip list; the loops keep the last match. With purchase
     * data, the search starts at listOffset when that is below the purchased count, and at the
     * count otherwise: offset 2 with 5 purchases starts at 2, offset 7 starts at 5. An id not
     * found becomes pendingStickerId, which setStickers retries. A found pack is selected, loaded
     * into the grid and shown, and the strip scrolls to it.
     */
    private boolean selectSticker(String id) {
        boolean result = false;

        if (stickerList != null && !id.isEmpty()) {
            int pos = 0;
            StickerItem item = null;

            if (StickerRepository.userInfo != null && StickerRepository.userInfo.purchase != null && StickerRepository.userInfo.purchase.stickers != null) {
                if (StickerRepository.listOffset < StickerRepository.userInfo.purchase.stickers.size()) {
                    for (int i = StickerRepository.listOffset; i < stickerList.getStickers().size(); i++) {
                        if (((StickerItem)stickerList.getStickers().get(i)).stickerId.equals(id)) {
                            item = (StickerItem)stickerList.getStickers().get(i);
                            pos = i;
                        }
                    }
                } else {
                    for (int i = StickerRepository.userInfo.purchase.stickers.size(); i < stickerList.getStickers().size(); i++) {
                        if (((StickerItem)stickerList.getStickers().get(i)).stickerId.equals(id)) {
                            item = (StickerItem)stickerList.getStickers().get(i);
                            pos = i;
                        }
                    }
                }
            } else {
                for (int i = 0; i < stickerList.getStickers().size(); i++) {
                    if (((StickerItem)stickerList.getStickers().get(i)).stickerId.equals(id)) {
                        item = (StickerItem)stickerList.getStickers().get(i);
                        pos = i;
                    }
                }
            }

            progressBar.setVisibility(View.VISIBLE);

            if (item == null) {
                pendingStickerId = id;
                progressBar.setVisibility(View.GONE);
            } else {
                // select list
                stickerList.setSelectedPosition(pos);
                try {
                    // The header is refreshed only while the sheet is up. The catch absorbs a grid
                    // fragment that does not exist yet.
                    if (bottomSheet.getState() != BottomSheetLayout.State.HIDDEN) {
                        gridFragment.setHeaderImage(currentImageUrl());
                    }
                } catch (Exception e) {
                }
                currentAdapter = gridAdapter;
                gridAdapter.setStickerPack(item);
                gridAdapter.notifyDataSetChanged();

                // A grid still showing the recent list is switched back to the pack adapter.
                if (gridFragment != null && gridFragment.getAdapter() != null && gridFragment.getAdapter() instanceof RecentStickerAdapter) {
                    gridFragment.setAdapter(gridAdapter);
                    if (gridFragment.getOnItemClickListener() == null) {
                        gridFragment.setOnItemClickListener(itemClickListener);
                    }
                }

                if (stickerOwned) {
                    stickerOwned = false;
                    changeSettingState(false);
                }

                if (bottomSheet != null) {
                    // show sheet
                    if (bottomSheet.getState() == BottomSheetLayout.State.HIDDEN) {
                        showSheet(true);
                        if (stateListener != null) {
                            stateListener.onStateChanged(false);
                        }
                        setOkButtonVisible(false);
                    } else if (bottomSheet.getState() == BottomSheetLayout.State.PEEKED) {
                        bottomSheet.expandSheet();
                    }
                }

                if (gridFragment != null) {
                    gridFragment.scrollToPosition(0);
                }

                // handle recyclerview
                if (recyclerView != null) {
                    stickerList.setSelectedPosition(pos);
                    stickerList.notifyDataSetChanged();

                    final int p = pos;
                    // Reapplied after the pending layout pass, because the data change above
                    // rebinds the strip.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            stickerList.setSelectedPosition(p);
                            recyclerView.smoothScrollToPosition(p);
                        }
                    });
                }
                pendingStickerId = "";
                progressBar.setVisibility(View.GONE);

                updateArrows();
                result = true;
            }
        }
        return result;
    }

    /**
     * true slides the reward layout up and false slides it down. A request matching the current
     * state does nothing.
     */
    private void changeSettingState(final boolean show) {
        if (rewardLayout != null) {
            if (rewardShown != show) {
                Animation animation = show ? rewardSlideUp : rewardSlideDown;
                rewardLayout.startAnimation(animation);
                rewardShown = show;
            }
        }
    }

    public boolean isSheetOpen() {
        return bottomSheet != null && (bottomSheet.getState() == BottomSheetLayout.State.EXPANDED || bottomSheet.getState() == BottomSheetLayout.State.PEEKED);
    }

    /**
     * The left arrow does nothing at the first pack and the right arrow nothing at the last;
     * otherwise the selection moves by one. Event codes 1 and 2 label the arrows as L and R in
     * analytics.
     */
    @Override
    protected void onButtonClick(View view) {
        if (disabled) {
            return;
        }
        int id = view.getId();
        if (id == R.id.iv_sticker_leftbtn) {
            if (stickerList != null) {
                if (stickerList.getItemPosition() == StickerListAdapter.ItemPosition.FIRST_ITEM) {
                    return;
                }
                if (stickerList.getSelectedPosition() >= 0 && stickerList.getSelectedPosition() < stickerList.getItemCount() + 1) {
                    selectStickerAt(view.getId() == R.id.iv_sticker_leftbtn ? stickerList.getSelectedPosition() - 1 : stickerList.getSelectedPosition() + 1, 1);
                }
            }
        } else if (id == R.id.iv_sticker_rightbtn) {
            if (stickerList != null) {
                if (stickerList.getItemPosition() == StickerListAdapter.ItemPosition.LAST_ITEM) {
                    return;
                }
                if (stickerList != null && stickerList.getSelectedPosition() >= 0 && stickerList.getSelectedPosition() < stickerList.getItemCount() + 1) {
                    selectStickerAt(view.getId() == R.id.iv_sticker_leftbtn ? stickerList.getSelectedPosition() - 1 : stickerList.getSelectedPosition() + 1, 2);
                }
            }
        } else if (id == R.id.ly_alpha_close) {
            toggleAlpha(false);
        }
    }

    /**
     * API 17 and above use the webp location and extension; older versions use the repository
     * server URL with .jpg. Values already set are kept.
     */
    private void resolveUrls() {
        // webp is used from API 17 on
        boolean b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
        if (imageBaseUrl == null) {
            imageBaseUrl = b ? ServerConfig.url("http://cdn.example/stickers/webps/") : StickerRepository.serverUrl;
        }
        if (imageExtension == null) {
            imageExtension = b ? ".webp" : ".jpg";
        }
    }

    /**
     * Builds the selected pack's header image as base + id + "-ref" + extension, so id abc on API
     * 17+ ends in abc-ref.webp. The result is null when there is no list or no selection.
     */
    private String currentImageUrl() {
        String url = null;
        if (stickers != null) {
            int selectedIndex = stickerList.getSelectedStickerIndex();
            if (selectedIndex >= 0) {
                url = imageBaseUrl + stickers.get(selectedIndex).stickerId + "-ref" + imageExtension;
            }
        }
        return url;
    }

    /**
     * Selects strip entry index and shows its pack. Nothing happens while disabled or animating,
     * or when the same pack is picked while the sheet is already open. Any image still loading is
     * cancelled. The strip notifies at position + 1 because its adapter position 0 is not a pack.
     * Ownership comes from a case-insensitive match against the purchased ids. The event code is
     * logged as 0 = N (strip), 1 = L, 2 = R, anything else = Unknown.
     */
    private void selectStickerAt(int index, int event) {
        if (disabled || animating) {
            return;
        }
        setOkButtonVisible(false);

        if (stateListener != null) {
            stateListener.onStateChanged(false);
        }

        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            if (glideTarget != null) {
                Glide.clear(glideTarget);
                progressBar.setVisibility(View.GONE);
            }
        }

        if (stickerList != null && (!stickerList.isSelected(index) || bottomSheet.getState() == BottomSheetLayout.State.HIDDEN)) {
            int prevIndex = stickerList.getSelectedPosition();
            stickerList.setSelectedPosition(index);
            stickerList.notifyItemChanged(prevIndex + 1);
            stickerList.notifyItemChanged(index + 1);

            int selectedIndex = stickerList.getSelectedStickerIndex();
            // An entry that maps to no pack stops here, after the strip selection has already
            // moved.
            if (selectedIndex < 0) {
                Logger.e("robin");
                return;
            }

            String selectedId = "";
            if (stickers == null) {
                selectedId = "";
            } else if (stickers.get(selectedIndex) == null) {
                selectedId = "";
            } else {
                selectedId = stickers.get(selectedIndex).stickerId;
            }

            stickerOwned = false;
            if (selectedIndex >= 0 && stickers != null && !selectedId.isEmpty()) {
                if (StickerRepository.userInfo != null && StickerRepository.userInfo.purchase != null && StickerRepository.userInfo.purchase.stickers != null) {
                    for (int i = 0; i < StickerRepository.userInfo.purchase.stickers.size(); i++) {
                        if (StickerRepository.userInfo.purchase.stickers.get(i).stickerId.equalsIgnoreCase(selectedId)) {
                            stickerOwned = true;
                        }
                    }
                }
            }

            try {
                AnalyticsLogger.getInstance(getActivity()).logEventWithParams("Sticker_Detail_Click", "Sticker", "Detail_Click", selectedId.isEmpty() ? "UnknownId" : selectedId, "Value1",
                        stickerOwned ? "N" : "Y", "Value2", event == 0 ? "N" : event == 1 ? "L" : event == 2 ? "R" : "Unknown");
            } catch (Exception e) {
                Logger.e("sendFirebaseAnalytics error");
            }

            changeSettingState(stickerOwned);

            if (gridAdapter != null && selectedIndex >= 0) {
                currentAdapter = gridAdapter;
                gridAdapter.setStickerPack(stickers.get(selectedIndex));
                gridAdapter.notifyDataSetChanged();
            }

            updateArrows();

            // A hidden sheet gets a new grid fragment through showSheet; an open one keeps its
            // fragment, takes the pack adapter and expands.
            if (bottomSheet.getState() == BottomSheetLayout.State.HIDDEN) {
                showSheet(true);
                if (stateListener != null) {
                    stateListener.onStateChanged(false);
                }
            } else {
                if (gridFragment != null) {
                    gridFragment.setAdapter(gridAdapter);
                }

                if (bottomSheet != null) {
                    bottomSheet.expandSheet();
                    if (stateListener != null) {
                        stateListener.onStateChanged(false);
                    }
                }
            }

            try {
                if (gridFragment != null) {
                    gridFragment.setHeaderImage(currentImageUrl());
                    gridFragment.scrollToPosition(0);
                }
            } catch (Exception e) {

            }

            if (recyclerView != null) {
                recyclerView.smoothScrollToPosition(index);
            }
        } else {
            Logger.e("robin");
        }
    }

    /**
     * Asks StickerLoader to refresh, then takes StickerLoader.displayStickers whatever the
     * callback's feed or error flag. Without an activity the load waits for onCreate.
     */
    public void loadStickers() {
        if (getActivity() != null) {
            StickerLoader.refreshStickers(getActivity(), new StickerRepository.MyStickersCallback() {
                @Override
                public void onMyStickers(ArrayList<StickerItem> feed, boolean error) {
                    // The callback's own arguments are not read; the shared display list is taken
                    // instead.
                    stickers = StickerLoader.displayStickers;
                    if (stickerList != null) {
                        stickerList.setStickers(stickers);
                        stickerList.notifyDataSetChanged();
                    }
                }
            });
        } else {
            pendingLoad = true;
        }
    }

    /**
     * Runs only while the bar is showing and StickerLoader.changed is set. The flag is
     * cleared first, so one store return refreshes once.
     */
    public void refreshAfterStore() {
        if (isBottomVisible() && StickerLoader.changed) {
            StickerLoader.changed = false;

            if (stickers != null && StickerLoader.stickers != null && StickerLoader.stickers.size() > 0) {
                Logger.e("onResume sticker showing - check sizes " + String.valueOf(stickers.size()));
                // The display list is rebuilt from the loader's list, merged with the user's own
                // packs when there are any. setStickers then pushes it to the strip and
                // re-selects.
                StickerLoader.displayStickers.clear();
                if (StickerRepository.myStickers != null && StickerRepository.myStickers.size() > 0) {
                    StickerLoader.displayStickers = StickerRepository.mergeLists(StickerLoader.stickers, StickerRepository.myStickers);
                } else {
                    StickerLoader.displayStickers = StickerLoader.stickers;
                }

                StickerLoader.updateStickerLists();
                setStickers(StickerLoader.displayStickers);
            }

            // Flags the shared loader so that the effect screen refreshes too.
            if (entryPoint == EntryPoint.EFFECT) {
                StickerLoader.refreshEffect = true;
            }
        }
    }

    private boolean isSettingVisible() {
        return settingFragment != null && (settingFragment.isVisible() || settingShown);
    }

    public void setVideoMode(boolean mode) {
        videoMode = mode;
    }

    public void setBottomSize(int size) {
        bottomSize = size;
    }

    public void setCustomHeight(int h) {
        customHeight = h;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Recolors at once; applyColors copes with views that do not exist yet.
     */
    public void setEntryPoint(EntryPoint entryPoint2) {
        entryPoint = entryPoint2;
        applyColors();
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Back is handled in a fixed order: the settings screen (its own answer is returned), the open
     * sheet, the opacity panel, then the strip. On the strip, EFFECT returns false, stickers on
     * the canvas open the reset dialog, and an empty canvas dismisses the panel and still returns
     * false. Without a panelListener, only the settings step can run.
     */
    public boolean onBackPressed() {
        if (isSettingVisible()) {
            boolean b = settingFragment.onBackPressed();

            if (getActivity() != null) {
                Fragment fragment = getChildFragmentManager().findFragmentByTag(settingTag);
                if (fragment != null) {
                    getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();

                }
            }
            settingShown = false;
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(false);
            }
            return b;
        }

        if (panelListener != null) {
            if (bottomSheet != null && bottomSheet.getState() != BottomSheetLayout.State.HIDDEN) {
                sendBackAnalytics("Back", "Grid", "Hide");
                if (leftArrow != null && leftArrow.getVisibility() == View.VISIBLE) {
                    leftArrow.startAnimation(fadeOut);
                    leftArrow.setVisibility(View.GONE);
                }
                if (rightArrow != null && rightArrow.getVisibility() == View.VISIBLE) {
                    rightArrow.startAnimation(fadeOut);
                    rightArrow.setVisibility(View.GONE);
                }
                showSheet(false);
                changeSettingState(false);
                return true;
            } else if (alphaLayout != null && alphaLayout.getVisibility() == View.VISIBLE) {
                sendBackAnalytics("Back", "Alpha", "Hide");
                toggleAlpha(false);
                return true;
            } else if (bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE) {
                if (entryPoint == EntryPoint.EFFECT) {
                    return false;
                }
                // has stickers
                if (hasStickers()) {
                    sendBackAnalytics("Back", "Sticker", "Detach");
                    showResetDialog();
                    return true;
                }
                sendBackAnalytics("Back", "Sticker", "Finish");
                if (toggleListener != null) {
                    toggleListener.onToggle(true);
                }
                dismissPanel(true);
            } else {
                sendBackAnalytics("Back", "Sticker", "Finish");

                clearStickers();
                dismissPanel(true);
            }
        }
        return false;
    }

    /**
     * Positive clears every sticker and tears the panel down; negative keeps them, hides the strip
     * and locks them. Both report onPanelDone before closing the dialog.
     */
    private void showResetDialog() {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity()) {
            @Override
            protected void onInitLayout() {
                super.onInitLayout();
                ly_dialog_root = (RelativeLayout)findViewById(R.id.ly_dialog_root);
                ly_dialog = (RelativeLayout)findViewById(R.id.ly_dialog);
                String title = StickerFragment.this.getString(R.string.sticker_reset_all);
                if (tv_title != null) {
                    tv_title.setText(title);
                }

                textStyler.applyFont(Fonts.defaultTypeface, R.dimen.custom_dialog_user_input_title_text_size, new TextView[] { tv_title });
                TextView tv_message = (TextView)findViewById(R.id.tv_msg);
                textStyler.applyFont(Fonts.defaultTypeface, R.dimen.custom_dialog_user_input_message_text_size, new TextView[] { tv_message });
                ImageView caution = (ImageView)findViewById(R.id.iv_caution);
                TextView dialog_posi = (TextView)findViewById(R.id.tv_dialog_posi);
                RippleRelativeLayout btn_posi_rl = (RippleRelativeLayout)findViewById(R.id.btn_posi);
                RippleRelativeLayout btn_nega_rl = (RippleRelativeLayout)findViewById(R.id.btn_nega);
                TextView btn_posi = null;
                TextView btn_nega = null;
                if (btn_posi_rl != null) {
                    btn_posi = (TextView)btn_posi_rl.findViewById(R.id.tv_dialog_posi);
                }
                if (btn_nega_rl != null) {
                    btn_nega = (TextView)btn_nega_rl.findViewById(R.id.tv_dialog_nega);
                }

                textStyler.applyFont(Fonts.defaultTypeface, R.dimen.custom_dialog_user_input_btn_text_size, new TextView[] { btn_posi, btn_nega });

                // The caution icon and buttons are tinted only when all of those views and the
                // tint manager exist.
                if (caution != null && dialog_posi != null && btn_posi_rl != null && btn_nega_rl != null && tintManager != null) {
                    tintManager.tintRipple((TintManager.Tintable)btn_posi_rl);
                    tintManager.tintRipple((TintManager.Tintable)btn_nega_rl);

                    Drawable cautionDrawable = StickerFragment.this.getResources().getDrawable(R.drawable.alert_ic_caution);
                    tintManager.tintDrawables(caution, new Drawable[] { cautionDrawable });
                    dialog_posi.setTextColor(tintManager.getTintColor());
                    tintManager.setMode(tintManager.getMode(), false);
                }
            }
        };
        alertDialog.setOnDialogResult(new CustomAlertDialog.DialogResultListener() {
            @Override
            public void onResultPositive(CustomAlertDialog dialog) {
                sendOkAnalytics(false);
                if (stickerCanvas != null) {
                    stickerCanvas.clearAll();
                    stickerCanvas.invalidate();
                }
                dismissPanel(true);
                if (panelListener != null) {
                    panelListener.onPanelDone();
                }

                dialog.dismiss();
            }

            @Override
            public void onResultNegative(CustomAlertDialog dialog) {
                sendOkAnalytics(true);
                dismissPanel(false);
                if (panelListener != null) {
                    panelListener.onPanelDone();
                }

                dialog.dismiss();
            }
        });
        alertDialog.setDialogType(CustomAlertDialog.AlertType.CUSTOM);
        alertDialog.setLayoutView(R.layout.custom_dialog_user_input);
        alertDialog.show();
    }

    /**
     * Tags and indexes are comma-joined in paint order: two pieces tagged a and b at grid
     * positions 3 and 0 give "a,b" and "3,0".
     */
    public void sendOkAnalytics(boolean hasSticker) {
        if (hasSticker) {
            try {
                String ids = "";
                String indexes = "";
                if (stickerCanvas != null) {
                    for (int i = 0; i < stickerCanvas.pieces.size(); i++) {
                        ids += (ids.isEmpty() ? "" : ",") + stickerCanvas.pieces.get(i).getTag();
                        indexes += (indexes.isEmpty() ? "" : ",") + stickerCanvas.pieces.get(i).getIndex();
                    }
                }

                Logger.e("robin sticker :: " + ids + " /// " + indexes);
                AnalyticsLogger.getInstance(getActivity()).logEventWithParams("Sticker_Ok", "Sticker", "Click", ids, indexes, "true");
            } catch (Exception e) {
                Logger.e("sendFirebaseAnalytics error");
            }
        } else {
            try {
                Logger.e("robin sticker :: false");
                AnalyticsLogger.getInstance(getActivity()).logEventWithParams("Sticker_Ok", "Sticker", "Click", "", "", "false");
            } catch (Exception e) {
                Logger.e("sendFirebaseAnalytics error");
            }
        }
    }

    /**
     * The grid tag builds a new grid fragment on the current adapter and click listener, registers
     * the sheet callback, and sets a header only for a single pack. The settings tag needs a list.
     * It detaches a showing settings fragment, replaces the container with a new one on the back
     * stack, and reports it visible.
     */
    private void changeFragment(String fragTag, boolean anim) {
        if (getChildFragmentManager() == null) {
            return;
        }
        if (fragTag.equalsIgnoreCase(gridTag)) {
            gridFragment = new StickerGridFragment();
            gridFragment.setBottomSize(bottomSize);

            gridFragment.setAdapter(currentAdapter);
            gridFragment.setOnItemClickListener(itemClickListener);
            bottomSheet.setVisibility(View.VISIBLE);
            bottomSheet.addOnSheetStateChangeListener(sheetCallback);
            if (currentAdapter instanceof StickerGridAdapter) {
                gridFragment.setHeaderImage(currentImageUrl());
            }
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            gridFragment.commitTo(transaction, R.id.ly_sticker_grid);

            gridShown = true;
        } else if (fragTag.equalsIgnoreCase(settingTag)) {
            if (stickers == null) {
                return;
            }
            Logger.e("robin changeFragment");
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (settingFragment != null && !settingFragment.isHidden() && !settingFragment.isDetached()) {
                transaction.detach(settingFragment);
                settingFragment = null;
            }

            settingFragment = new StickerSettingFragment();
            settingFragment.setStickers(stickers, settingDoneListener);
            settingFragment.setTintManager(tintManager);

            transaction.replace(R.id.ly_sticker_setting_fragment, settingFragment, fragTag);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();

            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(true);
            }

            settingShown = true;
        }
    }

    /**
     * Does nothing unless a load was ever started. Otherwise it drops the Glide request if the
     * spinner is showing, closes the opacity panel, and marks the load done.
     */
    public void cancelLoad() {
        if (glideTarget != null) {
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                Glide.clear(glideTarget);
                progressBar.setVisibility(View.GONE);
            }

            if (alphaLayout != null) {
                if (alphaLayout.getVisibility() == View.VISIBLE) {
                    toggleAlpha(false);
                }
            }

            if (!loadDone) {
                loadDone = true;
            }
        }
    }

    /**
     * Affects only a canvas that has stickers.
     */
    public void setClickable(boolean flag, boolean apply) {
        if (stickerCanvas != null && stickerCanvas.pieces.size() != 0) {
            stickerCanvas.setmIsClickable(flag);
            if (stickerCanvas != null) {
                stickerCanvas.invalidate();
            }
        }
    }

    /**
     * Returns whether the opacity panel was open and is now closing.
     */
    public boolean hideAlpha() {
        boolean hidden = false;
        if (alphaLayout != null && alphaLayout.getVisibility() == View.VISIBLE) {
            toggleAlpha(false);
            hidden = true;
        }
        return hidden;
    }

    /**
     * Hides the strip without tearing down and slides the reward layout away.
     */
    public boolean hideLayer() {
        if (bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE) {
            dismissPanel(false);
            changeSettingState(false);
            return true;
        }
        return false;
    }

    /**
     * null only refreshes the strip. Any other list replaces the strip's list. A pending id from
     * selectSticker is retried last.
     */
    public void setStickers(ArrayList<StickerItem> stickerList2) {
        if (stickerList2 == null) {
            if (stickerList != null) {
                stickerList.notifyDataSetChanged();
            }
            return;
        }
        stickers = stickerList2;

        if (stickerList != null) {
            // The whole list is applied: the teasers in front change with every purchase.
            stickerList.setStickers(stickers);

            // With the sheet hidden, the strip resets to its first entry. With the sheet open, the
            // first entry is selected and loaded through selectStickerAt, with an event code that
            // logs as Unknown.
            if (!isSheetVisible()) {
                stickerList.setSelectedPosition(0);
                stickerList.notifyDataSetChanged();
            } else {
                if (currentAdapter != null && currentAdapter instanceof RecentStickerAdapter) {
                    currentAdapter = gridAdapter;
                }
                selectStickerAt(0, -1);
            }

            if (settingFragment != null) {
                settingFragment.refresh();
            }
        }

        // While the sheet is open and purchase data exist, the header and the grid pack follow the
        // strip's current selection.
        if (isSheetVisible() && StickerRepository.userInfo != null && StickerRepository.userInfo.purchase != null && StickerRepository.userInfo.purchase.stickers != null) {

            try {
                gridFragment.setHeaderImage(currentImageUrl());
            } catch (Exception e) {

            }

            int position = stickerList.getSelectedStickerIndex();
            currentAdapter = gridAdapter;
            gridAdapter.setStickerPack(stickers.get(position));
            gridAdapter.notifyDataSetChanged();
        }

        if (pendingStickerId != null && !pendingStickerId.isEmpty()) {
            selectSticker(pendingStickerId);
        }
    }

    public boolean isSheetVisible() {
        return bottomSheet != null && bottomSheet.getState() != BottomSheetLayout.State.HIDDEN;
    }

    /**
     * Runs once per showing while the repository reports new stickers. The badge is offset up and
     * left by negative margins. Nine keyframes over 2 s make eight 250 ms steps: up at 250 ms,
     * down at 500, up at 750, down at 1000, then 1000 ms at rest before repeating.
     */
    public void showStoreTip() {
        if (StickerRepository.userInfo != null && StickerRepository.userInfo.hasNewSticker && !tipShowing && stickerButton != null && getActivity() != null) {
            try {
                if (newBadge != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)newBadge.getLayoutParams();
                    if (lp != null) {
                        int marginLeft = -(int)TextStyler.getInstance(getActivity()).getDimension(R.dimen.fragment_edit_effect_sticker_store_left_margin);
                        int marginTop = -(int)TextStyler.getInstance(getActivity()).getDimension(R.dimen.fragment_edit_effect_sticker_store_top_margin_expand);
                        lp.leftMargin = marginLeft;
                        lp.topMargin = marginTop;

                        if (TextStyler.getInstance(getActivity()).needsResize()) {
                            int width = (int)TextStyler.getInstance(getActivity()).getDimension(R.dimen.fragment_edit_effect_sticker_thumb_item_img_new_width);
                            int height = (int)TextStyler.getInstance(getActivity()).getDimension(R.dimen.fragment_edit_effect_sticker_thumb_item_img_new_height);
                            lp.width = width;
                            lp.height = height;
                        }
                    }

                    newBadge.setVisibility(View.VISIBLE);

                    // bounce the new badge twice, then rest, repeating forever
                    float y = textStyler.getDimension(R.dimen.fragment_edit_effect_sticker_thumb_item_img_new_anim);
                    yAnimator = ObjectAnimator.ofFloat(newBadge, "translationY", new float[] { 0, -y, 0, -y, 0, 0, 0, 0, 0 });
                    yAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    yAnimator.setRepeatMode(ValueAnimator.RESTART);
                    yAnimator.setDuration(2000);
                    yAnimator.setStartDelay(500);
                    yAnimator.start();
                }
                tipShowing = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the badge and stops its endless animator so that showStoreTip can start again.
     */
    private void hideStoreTip() {
        if (newBadge != null) {
            if (null != newBadge && newBadge.getVisibility() == View.VISIBLE) {
                newBadge.setVisibility(View.GONE);
            }
            if (yAnimator != null) {
                yAnimator.removeAllListeners();
                yAnimator.cancel();
                yAnimator = null;
            }

        }
        tipShowing = false;
    }

    /**
     * Recycles without a count notification, so the panel isn't dismissed by clearing.
     */
    public void clearStickers() {
        if (stickerCanvas != null) {
            stickerCanvas.clearAll();
        }
    }

    public StickerCanvas getStickerView() {
        return stickerCanvas;
    }

    public boolean hasStickers() {
        return stickerCanvas != null && stickerCanvas.pieces.size() != 0;
    }

    public boolean isBottomVisible() {
        return bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isAlphaVisible() {
        return alphaLayout != null && alphaLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isLoaded() {
        return loadDone;
    }

    /**
     * false hides the sheet, the opacity panel, OK and the arrows, then slides the strip out and
     * removes the fragment, or removes it directly when the strip is already hidden. true slides
     * the strip back, restores OK outside EFFECT, makes COLLAGE stickers editable again, reports
     * onToggle(false) and unlocks the canvas.
     */
    public void setPanelVisible(boolean visible) {
        if (visible == false) {
            if (bottomSheet != null && bottomSheet.getState() != BottomSheetLayout.State.HIDDEN) {
                showSheet(false);
            }
            if (alphaLayout != null && alphaLayout.getVisibility() == View.VISIBLE) {
                toggleAlpha(false);
            }
            setOkButtonVisible(false);
            if (leftArrow != null && leftArrow.getVisibility() == View.VISIBLE) {
                leftArrow.startAnimation(fadeOut);
                leftArrow.setVisibility(View.GONE);
            }
            if (rightArrow != null && rightArrow.getVisibility() == View.VISIBLE) {
                rightArrow.startAnimation(fadeOut);
                rightArrow.setVisibility(View.GONE);
            }
            if (bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE) {
                animateBottom(false, true);
            } else if (bottomLayout != null && bottomLayout.getVisibility() != View.VISIBLE) {
                removeFromActivity();
            }
        } else {
            if (bottomLayout != null && bottomLayout.getVisibility() != View.VISIBLE) {
                animateBottom(true, false);
            }

            if (entryPoint != EntryPoint.EFFECT && okButton != null)
                setOkButtonVisible(true);

            // collage stickers can be edited again
            if (entryPoint == EntryPoint.COLLAGE && stickerCanvas != null && hasStickers()) {
                stickerCanvas.setmIsClickable(true);
            }
            if (toggleListener != null) {
                toggleListener.onToggle(false);
            }
            showStickers();
        }
    }

    /**
     * Hides the sheet, the opacity panel and the strip without removing the fragment; the canvas
     * stays visible only when isVisible is true.
     */
    public void setHiddenForEdit(boolean isVisible) {
        cancelLoad();

        if (bottomSheet != null && bottomSheet.getState() != BottomSheetLayout.State.HIDDEN) {
            showSheet(false);
        }

        if (alphaLayout != null && alphaLayout.getVisibility() == View.VISIBLE) {
            toggleAlpha(false);
        }

        if (bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE) {
            animateBottom(false, false);
        }

        if (stickerCanvas != null) {
            stickerCanvas.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Both paths close the sheet, the opacity panel and OK. tearDown removes the fragment after
     * the slide, or at once when the strip is hidden, and reports onPanelDone. Otherwise the strip
     * slides away and hideStickers locks the canvas.
     */
    public void dismissPanel(boolean tearDown) {

        if (bottomSheet != null && bottomSheet.getState() != BottomSheetLayout.State.HIDDEN) {
            showSheet(false);
        }
        if (alphaLayout != null && alphaLayout.getVisibility() == View.VISIBLE) {
            toggleAlpha(false);
        }
        setOkButtonVisible(false);
        if (tearDown) {
            if (bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE) {
                animateBottom(false, true);
            } else if (bottomLayout != null && bottomLayout.getVisibility() != View.VISIBLE) {
                removeFromActivity();
            }
            if (panelListener != null) {
                panelListener.onPanelDone();
            }
        } else {
            if (bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE) {
                animateBottom(false, false);
            }

            hideStickers();
        }
    }

    private void animateViews(float scale, View... views) {
        for (View v : views) {
            if (v != null) {
                v.setScaleX(scale);
                v.setScaleY(scale);
            }
        }
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Keeps the first activity seen; onDetach clears it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        MemoryUtil.check();
        if (activity != null) {
            if (this.activity == null) {
                this.activity = activity;
            }
        }
    }

    /**
     * Runs in teardown order: stop the load, recycle the bitmaps, stop the badge animator, take
     * the canvas out of the anchor's parent, then release the panel's views.
     */
    @Override
    public void onDestroyView() {
        Logger.trace();
        cancelLoad();
        clearStickers();

        if (yAnimator != null) {
            yAnimator.removeAllListeners();
            yAnimator.cancel();
            yAnimator = null;
        }

        if (stickerCanvas != null) {
            if (stickerCanvas.getParent() != null) {
                ((ViewGroup)stickerCanvas.getParent()).removeView(stickerCanvas);
                stickerCanvas = null;
            }
        }

        clearStickers();

        if (rootView != null) {
            ViewRecycler.recycleView(rootView);
        }
        MemoryUtil.check();
        super.onDestroyView();
    }

    /**
     * Saves the loader's data only when the whole app has gone to the background.
     */
    @Override
    public void onStop() {
        if (getActivity() != null) {
            Application app = getActivity().getApplication();
            if (app != null && app instanceof BaseApplication) {
                if (((BaseApplication)app).getProcessState() == BaseApplication.ProcessState.BACKGROUND) {
                    Logger.e("robin : do save sticker data");
                    StickerLoader.saveStickerData(app);
                }
            }
        }
        super.onStop();
    }

    /**
     * The adapters are released here and recreated by the next onCreateView if the fragment
     * returns.
     */
    @Override
    public void onDestroy() {
        if (tintManager != null) {
            tintManager = null;
        }

        if (null != recentAdapter) {
            recentAdapter.release();
            recentAdapter = null;
        }
        if (stickerList != null) {
            stickerList.release();
            stickerList = null;
        }
        if (gridAdapter != null) {
            gridAdapter.release();
            gridAdapter = null;
        }
        super.onDestroy();
    }

    /**
     * Saves the loader's data, removes both child screens and drops the host references.
     */
    @Override
    public void onDetach() {
        if (getActivity() != null) {
            Logger.e("robin : do save sticker data");
            StickerLoader.saveStickerData(getActivity());
        }

        if (gridFragment != null && !gridFragment.isDetached()) {
            gridFragment.removeFragment();
            gridFragment = null;

        }
        if (settingFragment != null && !settingFragment.isDetached()) {
            settingFragment.removeFragment();
            settingFragment = null;
        }

        Logger.e("");
        activity = null;
        stickers = null;

        panelListener = null;
        anchorView = null;
        activity = null;

        super.onDetach();
    }

    /**
     * Re-enables openStore after the store activity returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        canOpenStore = true;
        if (activity == null) {
            activity = getActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Showing creates a new grid fragment each time; hiding only dismisses the sheet.
     */
    public void showSheet(boolean show) {
        if (show) {
            changeFragment(gridTag, false);
        } else {
            bottomSheet.dismissSheet();
        }
    }

    /**
     * Animates only on a real change of visibility, cancelling the opposite animation if it is
     * still running.
     */
    public void setOkButtonVisible(boolean visible) {
        if (visible) {
            if (okButton != null) {
                if (null != okButton && okButton.getVisibility() != View.VISIBLE) {
                    okButton.setVisibility(View.VISIBLE);

                    if (buttonAnimating && saveBtnOut != null) {
                        saveBtnOut.cancel();
                    }

                    okButton.startAnimation(saveBtnIn);
                }
            }
        } else {
            if (okButton != null) {
                if (null != okButton && okButton.getVisibility() == View.VISIBLE) {
                    if (buttonAnimating && saveBtnIn != null) {
                        saveBtnIn.cancel();
                    }
                    okButton.startAnimation(saveBtnOut);
                    okButton.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void sendBackAnalytics(String action, String target, String result) {
        try {
            AnalyticsLogger.getInstance(getActivity()).logEventWithParams("Sticker_Back", "Sticker", action, getEntryName(), "Value1", target, "Value2", result);
        } catch (Exception e) {
            Logger.e("robin send FireBaseAnalytics error");
        }
    }

    public String getEntryName() {
        return entryPoint != null ? entryPoint.getName() : "Unknown";
    }

    /**
     * EFFECT skips one slide when skipNextAnim is set. Showing plays slideUpIn. Hiding attaches a
     * new listener that closes the sheet and raises animating at the start, then makes the strip
     * INVISIBLE and, if finish is set, removes the fragment at the end. If the strip is not
     * visible, no animation starts, so finish does nothing.
     */
    private void animateBottom(final boolean showing, final boolean finish) {
        if (entryPoint == EntryPoint.EFFECT && skipNextAnim) {
            skipNextAnim = false;
        } else {
            if (showing) {
                if (bottomLayout != null && slideUpIn != null) {
                    bottomLayout.startAnimation(slideUpIn);
                }
            } else {
                if (slideDownOut != null) {
                    slideDownOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            showSheet(false);
                            animating = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (bottomLayout != null) {
                                bottomLayout.setVisibility(View.INVISIBLE);
                            }
                            if (finish) {
                                removeFromActivity();
                            }
                            animating = false;
                        }
                    });

                    if (bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE) {
                        bottomLayout.startAnimation(slideDownOut);
                    }
                }
            }
        }
    }

    /**
     * Arrows fade out at the ends of the strip and while the recent list is shown, and fade in
     * otherwise. Each one animates only when its visibility actually changes.
     */
    private void updateArrows() {
        if (stickerList != null) {
            StickerListAdapter.ItemPosition includePosition = stickerList.getItemPosition();
            boolean hideLeft = includePosition == StickerListAdapter.ItemPosition.FIRST_ITEM || (currentAdapter instanceof RecentStickerAdapter);
            boolean hideRight = includePosition == StickerListAdapter.ItemPosition.LAST_ITEM || (currentAdapter instanceof RecentStickerAdapter);

            if (leftArrow != null) {
                boolean show = !hideLeft;
                if (show && leftArrow.getVisibility() != View.VISIBLE) {
                    leftArrow.setVisibility(View.VISIBLE);
                    leftArrow.startAnimation(fadeIn);
                } else if (!show && leftArrow.getVisibility() == View.VISIBLE) {
                    leftArrow.startAnimation(fadeOut);
                    leftArrow.setVisibility(View.GONE);
                }
            }

            if (rightArrow != null) {
                boolean show = !hideRight;
                if (show && rightArrow.getVisibility() != View.VISIBLE) {
                    rightArrow.setVisibility(View.VISIBLE);
                    rightArrow.startAnimation(fadeIn);
                } else if (!show && rightArrow.getVisibility() == View.VISIBLE) {
                    rightArrow.startAnimation(fadeOut);
                    rightArrow.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Switches the grid to recently used stickers. The strip selection moves to -3 only while the
     * sheet is open. The reward layout slides away and the arrows hide. A hidden sheet is opened
     * with a new grid fragment; an open one takes the recent adapter and expands.
     */
    protected RippleClickListener recentClickListener = new RippleClickListener() {
        @Override
        public void onClickRipple(View view) {
            if (!animating && recentAdapter != null) {
                try {
                    AnalyticsLogger.getInstance(getActivity()).logEventWithParams("Sticker_Detail_Click", "Sticker", "Detail_Click", "Recent");
                } catch (Exception e) {
                    Logger.e("sendFirebaseAnalytics error");
                }
                setOkButtonVisible(false);
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    if (glideTarget != null) {
                        Glide.clear(glideTarget);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                if (stickerList != null && (bottomSheet.getState() != BottomSheetLayout.State.HIDDEN)) {
                    stickerList.setSelectedPosition(-3);
                    stickerList.notifyDataSetChanged();
                }

                stickerOwned = false;
                currentAdapter = recentAdapter;
                recentAdapter.notifyDataSetChanged();
                changeSettingState(stickerOwned);
                updateArrows();
                if (bottomSheet.getState() == BottomSheetLayout.State.HIDDEN) {
                    showSheet(true);
                    if (stateListener != null) {
                        stateListener.onStateChanged(false);
                    }
                } else {
                    if (gridFragment != null) {
                        gridFragment.setAdapter(recentAdapter);
                    }

                    if (bottomSheet != null) {
                        bottomSheet.expandSheet();
                    }
                }

                try {
                    if (gridFragment != null) {
                        gridFragment.setHeaderImage(currentImageUrl());
                        gridFragment.scrollToPosition(0);
                    }
                } catch (Exception e) {

                }

                if (recyclerView != null) {
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        }
    };

    /**
     * Opens the settings screen only once the pack list has entries; otherwise a loading toast is
     * shown.
     */
    private RippleClickListener settingClickListener = new RippleClickListener() {
        @Override
        public void onClickRipple(View view) {
            if (stickers == null || stickers.isEmpty()) {
                showToast(getResources().getString(R.string.stickerstore_loading), false);
                return;
            }
            try {
                AnalyticsLogger.getInstance(getActivity()).logEventWithParams("Sticker_Setting_Imp", "StickerSetting", "Imp", "");
            } catch (Exception e) {
            }

            changeFragment(settingTag, false);
        }
    };

    /**
     * Closes the settings screen and pushes the list back into the strip. If the sheet is open, a
     * selection still inside the list reloads its pack and arrows; otherwise the sheet closes.
     */
    private View.OnClickListener settingDoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            settingShown = false;
            if (getActivity() != null) {
                Fragment fragment = getChildFragmentManager().findFragmentByTag(settingTag);
                if (fragment != null) {
                    getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }

            if (stickerList != null) {
                stickerList.setStickers(stickers);
                if (isSheetVisible()) {
                    int index = stickerList.getSelectedStickerIndex();

                    if (index < 0 || gridAdapter == null || !(stickers.size() > index)) {
                        showSheet(false);
                    } else {
                        gridAdapter.setStickerPack(stickers.get(index));

                        updateArrows();
                    }
                }
                stickerList.notifyDataSetChanged();
            }

            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(false);
            }
        }
    };

    /**
     * Opens the store for the selected pack. It stops when disabled, offline (the network dialog
     * opens instead), with no selection, or when lastDownloadId matches the pack, which shows a
     * notice. A null pack or an index past the list shows a failure toast.
     */
    private RippleClickListener downloadClickListener = new RippleClickListener() {

        @Override
        public void onClickRipple(View view) {
            if (disabled) {
                return;
            }

            if (!NetworkMonitor.isConnected(getActivity())) {
                showNetworkDialog();
                return;
            }

            int selected = stickerList.getSelectedStickerIndex();

            if (selected >= 0) {
                if (!lastDownloadId.isEmpty()) {
                    if (lastDownloadId.equalsIgnoreCase(stickers.get(selected).stickerId)) {
                        String msg = getActivity().getResources().getString(R.string.stickerstore_down_sticker).replace(".", "");
                        showToast(msg, true);
                        return;
                    } else {
                        lastDownloadId = "";
                    }
                }

                StickerItem item = stickers.get(selected);
                if (item == null) {
                    Logger.e("robin");
                    return;
                }

                try {
                    AnalyticsLogger.getInstance(getActivity()).logEventWithParams("Sticker_Download_Click", "Sticker", "Download_Click", item == null ? "Unknown"
                            : (item.stickerId == null ? "Unknown" : item.stickerId), "Value1", "0");
                } catch (Exception e) {
                    Logger.e("sendFirebaseAnalytics error");
                }

                if (getActivity() == null || getActivity().getSupportFragmentManager() == null) {
                    showToast(getActivity().getResources().getString(R.string.stickerstore_reward_fail), false);
                } else if (stickers == null || stickerList == null || stickers.size() <= stickerList.getSelectedStickerIndex()) {
                    showToast(getActivity().getResources().getString(R.string.stickerstore_reward_fail), false);
                } else {
                    openStore(item.stickerId);
                }
            }
        }
    };

    /**
     * Strip taps use event code 0, which logs as N.
     */
    private StickerListAdapter.OnItemSelectedListener itemSelectedListener = new StickerListAdapter.OnItemSelectedListener() {
        @Override
        public void onItemSelected(int position) {
            selectStickerAt(position, 0);
        }
    };

    /**
     * Adds the tapped grid sticker to the canvas. Ignored while disabled, with no grid adapter or
     * canvas, or for an owned pack.
     */
    private StickerAdapter.OnItemClickListener itemClickListener = new StickerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(final int position) {
            if (disabled || currentAdapter == null || stickerOwned || stickerCanvas == null) {
                return;
            }

            // The canvas holds at most 20 stickers; further taps only show a toast.
            if (stickerCanvas != null && stickerCanvas.pieces.size() >= 20) {
                showToast(getString(R.string.sticker_max), false);
                return;
            }

            MemoryUtil.check();
            if (position >= currentAdapter.getItemCount()) {
                return;
            }
            // From here until Glide answers, isLoaded reports false.
            loadDone = false;

            String url = imageBaseUrl + currentAdapter.getImageName(position);

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
            }

            // The canvas is resized before the load so that initPosition centres the new piece in
            // the final size.
            stickerCanvas.setViewSize(targetWidth, targetHeight);
            RelativeLayout.LayoutParams slp = (RelativeLayout.LayoutParams)stickerCanvas.getLayoutParams();
            slp.width = targetWidth;
            slp.height = targetHeight;

            stickerCanvas.setLayoutParams(slp);

            // Glide delivers the bitmap at the adapter's icon size for both sides. Nothing is
            // added when the bitmap is null.
            glideTarget = new SimpleTarget<Bitmap>(currentAdapter.getIconSize(), currentAdapter.getIconSize()) {
                @Override
                public void onResourceReady(Bitmap bmp, GlideAnimation<? super Bitmap> glideAnimation) {
                    if (bmp != null) {
                        loadDone = true;
                        progressBar.setVisibility(View.GONE);
                        if (stickerCanvas != null) {
                            stickerCanvas.addImage(bmp, currentAdapter.getStickerId(position), position);
                            stickerCanvas.invalidate();
                            if (appliedStickers != null) {
                                appliedStickers.add(stickerCanvas.pieces.get(stickerCanvas.pieces.size() - 1));
                                if (progressListener != null) {
                                    progressListener.onCountChanged(appliedStickers.size());
                                }
                            }
                        }
                    }
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    loadDone = true;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            };
            // skipMemoryCache keeps these full stickers out of Glide's memory cache;
            // onActivityResult also clears that cache.
            Glide.with(activity).load(url).asBitmap().skipMemoryCache(true).into(glideTarget);

            // The sheet closes as soon as loading starts, and the canvas becomes editable for the
            // incoming piece.
            showSheet(false);
            if (stickerCanvas != null) {
                stickerCanvas.setmIsClickable(true);
            }

            // The third argument tells the recent list whether the tap came from the recent list
            // itself.
            if (stickerList != null && recentAdapter != null) {
                recentAdapter.addRecent(currentAdapter.getStickerId(position), position, (currentAdapter instanceof RecentStickerAdapter));
            }
        }
    };

    /**
     * Showing makes the panel visible as the 300 ms slide starts. Hiding sets INVISIBLE only when
     * the slide ends, so isAlphaVisible stays true while it slides out.
     */
    private void toggleAlpha(boolean show) {
        if (show) {
            EffectAnimator.with(Effect.SlideInUp).duration(300L).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    alphaLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }
            }).playOn(alphaLayout);
        } else {
            EffectAnimator.with(Effect.SlideOutDown).duration(300L).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    alphaLayout.setVisibility(View.INVISIBLE);
                }
            }).playOn(alphaLayout);
        }
    }

    /**
     * Green for success, red otherwise. A 400 ms fade-in, a 700 ms hold and a 500 ms fade-out keep
     * the message up for about 1.6 s. Failures are ignored.
     */
    private void showToast(String text, boolean success) {
        try {
            toastView.setText(text);
            if (success) {
                toastView.setBackgroundResource(R.drawable.shape_toast_green);
            } else {
                toastView.setBackgroundResource(R.drawable.shape_toast_red);
            }
            EffectAnimator.with(Effect.FadeIn).duration(400L).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    toastView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    EffectAnimator.with(Effect.FadeOut).duration(500L).delay(700L).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            toastView.setVisibility(View.GONE);
                        }
                    }).playOn(toastView);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            }).playOn(toastView);
        } catch (Exception e) {
        }
    }

    /**
     * Stops, with a toast or dialog, when the fragment is detached or already opening the store,
     * offline, in video mode, missing a login token, or while the loader isn't ready. Otherwise it
     * clears the new-sticker badge and flag, logs a store click for an empty id, closes the sheet,
     * and starts the store for a result so that onActivityResult can refresh the list.
     */
    private void openStore(String stickerId) {
        if (getActivity() == null || !canOpenStore) {
            return;
        }

        if (!NetworkMonitor.isConnected(getActivity())) {
            showNetworkDialog();
            return;
        }

        if (videoMode) {
            showToast(getString(R.string.sticker_msg_video), false);
            return;
        }

        String token = StickerRepository.getInstance(activity).getToken();
        if (token == null || token.isEmpty()) {
            showToast(getResources().getString(R.string.stickerstore_mail_set), false);
            return;
        }

        if (!StickerLoader.isReady()) {
            showToast(getResources().getString(R.string.stickerstore_loading), true);
            return;
        }

        if (tipShowing) {
            hideStoreTip();
        }

        if (StickerRepository.userInfo != null && StickerRepository.userInfo.hasNewSticker) {
            StickerRepository.userInfo.hasNewSticker = false;
        }

        // an empty id means the store button itself was pressed
        if (stickerId != null && stickerId.isEmpty()) {
            try {
                AnalyticsLogger.getInstance(getActivity()).logEventWithParams("Sticker_Store_Click", "Sticker", "Store_Click", getEntryName());
            } catch (Exception e) {
                Logger.e("robin send FireBaseAnalytics error");
            }
        }

        if (bottomSheet != null && bottomSheet.getState() != BottomSheetLayout.State.HIDDEN) {
            showSheet(false);
        }

        canOpenStore = false;
        Intent intent = new Intent(getActivity(), ActivityStickerStore.class);
        intent.putExtra("stickerId", stickerId);
        startActivityForResult(intent, STORE_REQUEST_CODE);
    }

    /**
     * The positive button opens the system Wi-Fi settings and the negative one closes the dialog.
     */
    private void showNetworkDialog() {
        NetworkDialog dialog = new NetworkDialog(getActivity(), R.string.msg_connect_network);
        dialog.setTintManager(tintManager);
        dialog.setOnDialogResult(new CustomAlertDialog.DialogResultListener() {
            @Override
            public void onResultPositive(CustomAlertDialog dialog) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }

            @Override
            public void onResultNegative(CustomAlertDialog dialog) {
                dialog.dismiss();
            }
        });
        dialog.setDialogType(CustomAlertDialog.AlertType.CUSTOM);
        dialog.setLayoutView(R.layout.custom_dialog_user_input);
        dialog.show();
    }

    /**
     * false dims the stickers to 0.15 opacity, and true restores full opacity.
     */
    public void setStickerAlpha(boolean b) {
        if (stickerCanvas != null) {
            stickerCanvas.animateAlpha(b);
        }
    }

    /**
     * Always reports onToggle(true). Only a canvas with stickers is locked, with its strip slid
     * away without teardown.
     */
    public void hideStickers() {
        if (toggleListener != null) {
            toggleListener.onToggle(true);
        }

        if (hasStickers()) {
            stickerCanvas.lock();
            stickerCanvas.setmIsClickable(false);
            animateBottom(false, false);
        }
    }

    /**
     * Clears the lock set by hideStickers, which also makes the canvas touchable again.
     */
    public void showStickers() {
        if (stickerCanvas != null) {
            stickerCanvas.unlock();
        }
    }

    public boolean isStickerLocked() {
        return stickerCanvas != null ? stickerCanvas.isLocked() : false;
    }

    /**
     * Reads the same animating flag as isAnimating.
     */
    public boolean isTransitioning() {
        return animating;
    }
}
