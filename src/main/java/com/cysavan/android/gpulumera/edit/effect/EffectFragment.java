/*
 * Hosts a three-page editor over a photo preview: page 0 shows stickers, page 1 light overlays and
 * page 2 frame overlays. Menu taps, grid picks, recent-list picks and horizontal flings all turn
 * into a category type plus a per-category index. applyLightEffect and applyFrameEffect turn that
 * pair into an asset name, load it with Glide, and pass a chain of blend filters to the
 * EffectCallback: screen blend for the light, normal blend for the frame, in the order the
 * callback's indices set. initViews snapshots the selection so hasUnsavedChanges can compare
 * against it and hideFragment can roll back to it, and hiding records the current picks in the
 * recent-effects list. The overlay bitmaps and the adapters belong to this fragment and are
 * released in onDetach and onDestroyView.
 */
package com.cysavan.android.gpulumera.edit.effect;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.ImageOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.cysavan.android.gpulumera.R;
import com.elvaren.base.fragment.BaseFragment2;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.common.DensityHelper;
import com.cysavan.android.gpulumera.ui.ViewPagerWithLock;
import com.elvaren.android.engine.filter.Filter;
import com.elvaren.android.engine.filter.FilterChain;
import com.elvaren.android.engine.filter.GlProgram;
import com.elvaren.android.server.ServerConfig;
import com.elvaren.android.sticker.ad.StickerLoader;
import com.elvaren.android.sticker.adapter.StickerAdapter;
import com.elvaren.android.sticker.adapter.StickerFragment;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.base.helper.Fonts;
import com.elvaren.base.helper.MemoryUtil;
import com.elvaren.base.helper.ViewRecycler;
import com.elvaren.base.helper.WeakHandler;
import com.elvaren.base.helper.log.Logger;
import com.elvaren.base.tint.TintManager;
import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.ui.RippleRelativeLayout;
import com.elvaren.base.ui.SignatureTextFactory;
import com.elvaren.base.ui.bottomsheet.BottomSheetLayout;
import com.elvaren.base.ui.tab.NavigationTabBar;

import java.util.ArrayList;

/**
 * Passed as the click listener of the recent button and as the ripple listener of every category
 * item on the light and frame pages; onButtonClick tells these views apart by id.
 */
public class EffectFragment extends BaseFragment2 implements View.OnClickListener, RippleClickListener {
    /**
     * Used as the tag when showStickerFragment puts the sticker fragment into its container, so it
     * carries the sticker fragment's class name rather than this one's.
     */
    public static final String TAG = StickerFragment.class.getSimpleName();

    // Effect kinds as used by the adapters
    private static final int TYPE_FRAME = 4;
    /**
     * Kinds are set on the adapters with setEffectKind and passed as the first argument when a
     * pick is added to the recent list; selectMenuItem and the fling handler read the kind back to
     * choose between the light and frame branches.
     */
    private static final int TYPE_LIGHT = 5;

    // Light categories
    private static final int TYPE_LIGHT_NONE = -1;
    /**
     * Light and frame categories reuse the values 6, 7 and 8, with -1 for none. Because of this, a
     * frame type passed to applyEffectValue falls into the same switch cases as the light type
     * with the same value.
     */
    private static final int TYPE_LIGHT_LENS = 6;
    private static final int TYPE_LIGHT_BOKEH = 7;
    private static final int TYPE_LIGHT_SHAPE = 8;

    // Frame categories
    private static final int TYPE_FRAME_NONE = -1;
    private static final int TYPE_FRAME_POLAROID = 6;
    private static final int TYPE_FRAME_CUT = 7;
    private static final int TYPE_FRAME_BASIC = 8;

    /**
     * A final field with a constant initializer is a compile-time constant, which is what lets
     * showSelectFragment use it as a case label.
     */
    private final String fragmentTag = "frag_effect_select";

    private View rootView;
    private View touchLayout;
    private RelativeLayout bottomWrapper;
    /**
     * Set from outside through setPreviewSize and read only when a cut frame is padded to the
     * preview's aspect ratio; while both are zero, neither padding branch runs.
     */
    private int previewWidth, previewHeight;

    /**
     * Set when the sheet reports PREPARING and cleared by the first PEEKED that follows, which
     * then expands the sheet fully instead of leaving it at the peek height.
     */
    private boolean isSheetPreparing = false;
    /**
     * Set by handleBackPressed. While it is true, restoreEffectState records nothing and
     * hasUnsavedChanges returns false; showEffectView clears it.
     */
    private boolean isRestoreSkipped = false;
    /**
     * Set by the recent button so that the sheet shows the recent-effects adapter instead of a
     * category adapter; selectMenuItem clears it after it has chosen the adapter.
     */
    private boolean isStickerMode = false;

    /**
     * Indexed by pager position. Slot 0 only ever gets its menuLayout, which is hidden, while
     * slots 1 and 2 get every item view.
     */
    private EffectTabHolder[] tabHolders;
    private ViewPagerWithLock pager;

    private TintManager tintManager;
    private StickerFragment.VisibilityListener stickerCallback = null;

    /**
     * Slot 0 serves the light page (pager position 1) and slot 1 the frame page (position 2), so
     * callers index it with tabPosition - 1. The array is null between onDestroyView and the next
     * onCreateView.
     */
    private EffectAdapter[] effectAdapters;
    private EffectListAdapter effectListAdapter;

    private Animation slideDownAnimation;
    private Animation.AnimationListener slideDownListener;
    private EffectShowListener showListener = null;
    private VisibilityListener visibilityListener = null;

    private DensityHelper sizeHelper;

    /**
     * The current light and frame categories, or -1 when none is chosen. The last* copies are the
     * snapshot taken at the end of initViews; hideEffectView and hideFragment revert to them.
     */
    private int selectedLensType = TYPE_LIGHT_LENS;
    private int lastLensType = selectedLensType;
    private int selectedFrameType = TYPE_FRAME_POLAROID;
    private int lastFrameType = selectedFrameType;

    /**
     * Per-category picks, where 0 means none and n of 1 or more selects asset suffix n - 1. Each
     * saved* copy is the value at the end of initViews; hasUnsavedChanges compares against it and
     * hideFragment restores it.
     */
    private int lensIndex = 0;
    private int savedLensIndex;
    private int bokehIndex = 0;
    private int savedBokehIndex;
    private int shapeIndex = 0;
    private int savedShapeIndex;

    private int polaroidIndex = 0;
    private int savedPolaroidIndex;
    private int cutIndex = 0;
    private int savedCutIndex;
    private int basicIndex = 0;
    private int savedBasicIndex;

    /**
     * The most recent pending overlay load. Grid taps and hiding pass it to Glide.clear to cancel
     * a load that is still showing progress.
     */
    private SimpleTarget<Bitmap> glideTarget = null;
    private EffectCallback effectCallback;

    private Animation slideUpAnimation;
    private GestureDetector gestureDetector;

    /**
     * True while a light or frame chain is applied. The sticker count listener reads it to decide
     * whether the bottom bar may come back once no stickers are left.
     */
    private boolean hasEffect = false;
    /**
     * isLoading stays true from the start of an overlay load until its target has applied the
     * bitmap. isAnimating covers the slide-down, and onButtonClick ignores taps while it is set.
     */
    private boolean isLoading = false;
    private boolean isAnimating = false;

    /**
     * The minimum fling travel in pixels for the swipe gestures; initViews replaces this default
     * with a dimension resource.
     */
    private int swipeDistance = 120;
    private NavigationTabBar tabBar;
    private ProgressBar saveProgress;
    private int currentPage;
    private boolean isStickerShown = false;
    private RelativeLayout stickerContainer;
    private StickerFragment stickerFragment;
    private BottomSheetLayout bottomSheet;
    private String baseUrl = null;
    private String fileExtension = null;
    private ImageOptions imageOptions;
    /**
     * The menu slot (0 for none, 1 to 3 for the categories) last chosen on the light and frame
     * pages. It is reapplied whenever that page is selected or rebuilt.
     */
    private int lastLensMenu = 0;
    private int lastFrameMenu = 0;
    private RelativeLayout effectLayout;
    /**
     * The loaded light and frame overlays. Each apply method recycles only its own bitmap and
     * reuses the other one, when it is still unrecycled, to rebuild the full chain.
     */
    private Bitmap lightBitmap;
    private Bitmap frameBitmap;
    private boolean isCutFrame;

    /**
     * Used to defer tab setup with post, so that the work runs after the current call, such as
     * instantiateItem, has returned.
     */
    private WeakHandler mainHandler = new WeakHandler();

    private EffectSelectSheet effectSelectSheet = null;

    /**
     * Keeps the sticker UI hidden while the effect sheet covers it (PREPARING, EXPANDED) and shown
     * when the sheet is hidden or lowered to its peek.
     */
    private BottomSheetLayout.OnSheetStateChangeListener sheetCallback = new BottomSheetLayout.OnSheetStateChangeListener() {
        @Override
        public void onSheetStateChanged(BottomSheetLayout.State state) {
            switch (state) {
                case PREPARING:
                    isSheetPreparing = true;
                    if (stickerCallback != null) {
                        stickerCallback.onVisibilityChanged(false);
                    }
                    break;
                case PEEKED:
                    // Only the first peek after PREPARING is turned into a full expansion. Any
                    // later peek counts as the sheet being lowered, so the sticker UI is reported
                    // visible again.
                    if (isSheetPreparing) {
                        if (bottomSheet != null) bottomSheet.expandSheet();
                        isSheetPreparing = false;
                    } else {
                        if (stickerCallback != null) {
                            stickerCallback.onVisibilityChanged(true);
                        }
                    }
                    break;
                case HIDDEN:
                    if (stickerCallback != null) {
                        stickerCallback.onVisibilityChanged(true);
                    }
                    break;
                case EXPANDED:
                    if (stickerCallback != null) {
                        stickerCallback.onVisibilityChanged(false);
                    }
                    break;
            }
        }
    };
    private RelativeLayout recentButton;
    private TextView recentLabel;
    private StickerFragment.StateListener stickerSelectListener;
    /**
     * Passed to each new sticker fragment. It forwards state changes to the outside listener only
     * while that fragment is still added, so callbacks from a detached fragment are dropped.
     */
    private StickerFragment.StateListener stickerDismissListener = new StickerFragment.StateListener() {
        @Override
        public void onStateChanged(boolean hasSticker) {
            if (stickerSelectListener != null && stickerFragment != null && stickerFragment.isAdded()) {
                stickerSelectListener.onStateChanged(hasSticker);
            }
        }
    };

    /**
     * Holds one pager page's menu views. The none item has an icon that swaps between states,
     * while items one to three each show a select bar for the active category.
     */
    public class EffectTabHolder {
        private RelativeLayout menuLayout;
        public RippleRelativeLayout noneItem;
        public ImageView noneIcon;
        public RippleRelativeLayout oneItem;
        public ImageView oneIcon;
        public View oneSelect;
        public TextView oneLabel;
        public RippleRelativeLayout twoItem;
        public ImageView twoIcon;
        public View twoSelect;
        public TextView twoLabel;
        public RippleRelativeLayout threeItem;
        public ImageView threeIcon;
        public View threeSelect;
        public TextView threeLabel;
        private View recentWrapper;
    }

    /**
     * Implemented by the host that owns the GL preview. isEffectReady gates every apply, and
     * getLightIndex and getFrameIndex only decide the order in which the two blends are chained.
     */
    public interface EffectCallback {
        /**
         * Receives the complete chain each time it is rebuilt, so it always describes both
         * overlays and never only the one that changed.
         */
        void applyEffectGroup(Filter g);
        void setBottomVisible(boolean visible);
        boolean isEffectReady();
        int getLightIndex();
        int getFrameIndex();
    }

    /**
     * Called when the slide-up animation starts.
     */
    public interface EffectShowListener {
        void onEffectShow();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.e("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the default effect list once per process; later fragments skip the call while
        // EffectRepository.effectItems is non-empty.
        initEffectData();
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.e("");
        View root = inflater.inflate(R.layout.fragment_effect, container, false);
        // Created for each view, as onDestroyView releases them.
        if (effectAdapters == null) {
            effectAdapters = new EffectAdapter[2];
            effectAdapters[0] = new EffectAdapter(getActivity());
            effectAdapters[1] = new EffectAdapter(getActivity());
        }
        if (effectListAdapter == null) {
            effectListAdapter = new EffectListAdapter(getActivity(), EffectRepository.getInstance(getActivity()).getRecentEffects());
        }
        initViews(root);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.e("");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the sticker store's request is forwarded, and only while the sticker panel counts as visible.
        if (requestCode == StickerFragment.STORE_REQUEST_CODE && isStickerVisible()) {
            stickerFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews has already created slideUpAnimation by now, so the panel slides in as soon as
        // its view exists.
        showEffectView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.e("");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.e("");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.e("");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.e("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.e("");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.e("");
        // Adapters are released and dropped here; onCreateView makes new ones.
        if (effectAdapters != null) {
            for (EffectAdapter a : effectAdapters) {
                if (a != null) {
                    a.release();
                }
            }
            effectAdapters = null;
        }
        if (effectListAdapter != null) {
            effectListAdapter.release();
            effectListAdapter = null;
        }
        // Recycles the view tree held in rootView; the field itself keeps its reference until the
        // next onCreateView.
        ViewRecycler.recycleView(rootView);
        MemoryUtil.cleanUp();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.e("");
        if (stickerFragment != null) {
            // Stickers are cleared and the fragment reference dropped, so the next sticker page
            // visit builds a new StickerFragment.
            stickerFragment.clearStickers();
            stickerFragment = null;
        }
        // These bitmaps are created by Glide loads or by cut-frame padding and are recycled here.
        // The isRecycled check stops a second recycle of a bitmap an apply method has already
        // freed.
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            frameBitmap.recycle();
            frameBitmap = null;
        }

        if (lightBitmap != null && !lightBitmap.isRecycled()) {
            lightBitmap.recycle();
            lightBitmap = null;
        }
        MemoryUtil.cleanUp();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.e(hidden + " " + (AppConfig.resultBitmap != null) + " " + (AppConfig.resultBitmap != null && !AppConfig.resultBitmap.isRecycled()));
        // Showing replays the slide-up. Hiding runs the slide-down and also records recent effects
        // and reverts the category types.
        if (!hidden) {
            showEffectView();
        } else {
            hideEffectView();
        }
    }

    /**
     * Must be set before a cut frame finishes loading, because the padding math divides each size
     * by the other.
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setTintManager(TintManager manager) {
        tintManager = manager;
    }

    public void setShowListener(EffectShowListener listener) {
        showListener = listener;
    }

    public void setStickerCallback(StickerFragment.VisibilityListener callback) {
        stickerCallback = callback;
    }

    /**
     * The slide-up restarts on every call. isAnimating and a back press's skip of the restore are
     * cleared so menu taps work, and a suspended sticker fragment resumes.
     */
    public void showEffectView() {
        // The view is made visible before the animation starts, because hideEffectView leaves it
        // GONE once the slide-down ends.
        if (rootView != null && rootView.getVisibility() != View.VISIBLE) {
            rootView.setVisibility(View.VISIBLE);
        }
        if (rootView != null && slideUpAnimation != null) {
            rootView.startAnimation(slideUpAnimation);
        }
        // Clearing isAnimating here matters when a slide-down is cut short, since its end callback
        // would otherwise be the only thing that resets it.
        if (isAnimating) {
            isAnimating = false;
        }
        isRestoreSkipped = false;

        // hideEffectView disables the sticker fragment when the slide-down starts; this undoes
        // that.
        if (stickerFragment != null && stickerFragment.isDisabled()) {
            stickerFragment.setDisabled(false);
        }
    }

    /**
     * Applies a pick from the recent-effects list: adjType chooses the light or frame adapter,
     * filterType the category and filterValue the index. The other two categories are set to -1 on
     * the adapter so only one grid shows a selection. Unlike a grid tap, the effect is re-applied
     * even when the index is unchanged.
     */
    private void setupEffectListListener() {
        if (effectListAdapter != null) {
            effectListAdapter.setOnEffectChangeListener(new EffectListAdapter.EffectChangeListener() {
                @Override
                public void onEffectChanged(int adjType, int filterType, int filterValue) {
                    if (adjType == TYPE_LIGHT) {
                        if (effectAdapters != null) {
                            // Light picks always go to slot 0 and frame picks to slot 1, whichever
                            // page is current.
                            EffectAdapter adapter = effectAdapters[0];
                            selectedLensType = filterType;
                            switch (selectedLensType) {
                                case TYPE_LIGHT_LENS:
                                    lensIndex = filterValue;
                                    if (adapter != null) {
                                        adapter.setLensIndex(lensIndex);
                                        adapter.setBokehIndex(-1);
                                        adapter.setShapeIndex(-1);
                                    }
                                    break;
                                case TYPE_LIGHT_BOKEH:
                                    bokehIndex = filterValue;
                                    if (adapter != null) {
                                        adapter.setLensIndex(-1);
                                        adapter.setBokehIndex(bokehIndex);
                                        adapter.setShapeIndex(-1);
                                    }
                                    break;
                                case TYPE_LIGHT_SHAPE:
                                    shapeIndex = filterValue;
                                    if (adapter != null) {
                                        adapter.setLensIndex(-1);
                                        adapter.setBokehIndex(-1);
                                        adapter.setShapeIndex(shapeIndex);
                                    }
                                    break;
                            }
                            // Called even when the adapter is null, because the fields set above
                            // are what applyLightEffect reads.
                            applyLightEffect();
                        }
                    } else {
                        if (effectAdapters != null) {
                            EffectAdapter adapter = effectAdapters[1];
                            selectedFrameType = filterType;
                            switch (selectedFrameType) {
                                case TYPE_FRAME_POLAROID:
                                    polaroidIndex = filterValue;
                                    if (adapter != null) {
                                        adapter.setPolaroidIndex(polaroidIndex);
                                        adapter.setCutIndex(-1);
                                        adapter.setBasicIndex(-1);
                                    }
                                    break;
                                case TYPE_FRAME_CUT:
                                    cutIndex = filterValue;
                                    if (adapter != null) {
                                        adapter.setPolaroidIndex(-1);
                                        adapter.setCutIndex(cutIndex);
                                        adapter.setBasicIndex(-1);
                                    }
                                    break;
                                case TYPE_FRAME_BASIC:
                                    basicIndex = filterValue;
                                    if (adapter != null) {
                                        adapter.setPolaroidIndex(-1);
                                        adapter.setCutIndex(-1);
                                        adapter.setBasicIndex(basicIndex);
                                    }
                                    break;
                            }
                            // The same flow as the light branch above; any adjType other than
                            // TYPE_LIGHT is treated as a frame.
                            applyFrameEffect();
                        }
                    }
                }
            });
        }
    }

    /**
     * Wires grid taps for both adapters, and only when both exist. The tapped position is used
     * directly as the category index, and a tap on the index that is already selected changes
     * nothing.
     */
    private void setupAdapterListeners() {
        if (effectAdapters != null && effectAdapters[0] != null && effectAdapters[1] != null) {
            effectAdapters[0].setOnItemClickListener(new StickerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // A tap during a load cancels that load and hides the progress, so the new
                    // pick replaces the old one.
                    if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE && glideTarget != null) {
                        Glide.clear(glideTarget);
                        saveProgress.setVisibility(View.INVISIBLE);
                    }

                    // Progress that is still visible here has no target to cancel, for example the
                    // loop before isEffectReady returned true, and the tap is dropped.
                    if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE) return;

                    if (effectAdapters[0] == null) return;

                    switch (effectAdapters[0].getLightType()) {
                        case TYPE_LIGHT_LENS:
                            lensIndex = position;
                            // The local index is updated before this comparison, so a repeated tap
                            // leaves the fields as they were and skips the rebuild.
                            if (effectAdapters[0].getLensIndex() != lensIndex) {
                                effectAdapters[0].setLensIndex(lensIndex);
                                effectAdapters[0].setBokehIndex(-1);
                                effectAdapters[0].setShapeIndex(-1);

                                if (effectListAdapter != null) {
                                    // A grid pick clears the highlight in the recent list, because
                                    // the two lists select independently.
                                    effectListAdapter.setSelectedPosition(-1);
                                    effectListAdapter.notifyDataSetChanged();
                                }
                                effectAdapters[0].notifyDataSetChanged();
                                applyLightEffect();
                            }
                            break;

                        case TYPE_LIGHT_BOKEH:
                            bokehIndex = position;
                            if (effectAdapters[0].getBokehIndex() != bokehIndex) {
                                effectAdapters[0].setBokehIndex(bokehIndex);
                                effectAdapters[0].setLensIndex(-1);
                                effectAdapters[0].setShapeIndex(-1);
                                if (effectListAdapter != null) {
                                    effectListAdapter.setSelectedPosition(-1);
                                    effectListAdapter.notifyDataSetChanged();
                                }
                                effectAdapters[0].notifyDataSetChanged();
                                applyLightEffect();
                            }
                            break;

                        case TYPE_LIGHT_SHAPE:
                            shapeIndex = position;
                            if (effectAdapters[0].getShapeIndex() != shapeIndex) {
                                effectAdapters[0].setShapeIndex(shapeIndex);
                                effectAdapters[0].setLensIndex(-1);
                                effectAdapters[0].setBokehIndex(-1);
                                if (effectListAdapter != null) {
                                    effectListAdapter.setSelectedPosition(-1);
                                    effectListAdapter.notifyDataSetChanged();
                                }
                                effectAdapters[0].notifyDataSetChanged();
                                applyLightEffect();
                            }
                            break;
                    }
                }
            });
            // Same rules as the light listener, applied to the frame adapter in slot 1 and to
            // applyFrameEffect.
            effectAdapters[1].setOnItemClickListener(new StickerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE && glideTarget != null) {
                        Glide.clear(glideTarget);
                        saveProgress.setVisibility(View.INVISIBLE);
                    }

                    if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE) return;

                    if (effectAdapters[1] == null) return;

                    switch (effectAdapters[1].getFrameType()) {
                        case TYPE_FRAME_POLAROID:
                            polaroidIndex = position;
                            if (effectAdapters[1].getPolaroidIndex() != polaroidIndex) {
                                effectAdapters[1].setPolaroidIndex(polaroidIndex);
                                effectAdapters[1].setCutIndex(-1);
                                effectAdapters[1].setBasicIndex(-1);

                                if (effectListAdapter != null) {
                                    effectListAdapter.setSelectedPosition(-1);
                                    effectListAdapter.notifyDataSetChanged();
                                }
                                effectAdapters[1].notifyDataSetChanged();
                                applyFrameEffect();
                            }
                            break;

                        case TYPE_FRAME_CUT:
                            cutIndex = position;
                            if (effectAdapters[1].getCutIndex() != cutIndex) {
                                effectAdapters[1].setCutIndex(cutIndex);
                                effectAdapters[1].setPolaroidIndex(-1);
                                effectAdapters[1].setBasicIndex(-1);
                                if (effectListAdapter != null) {
                                    effectListAdapter.setSelectedPosition(-1);
                                    effectListAdapter.notifyDataSetChanged();
                                }
                                effectAdapters[1].notifyDataSetChanged();
                                applyFrameEffect();
                            }
                            break;

                        case TYPE_FRAME_BASIC:
                            basicIndex = position;
                            if (effectAdapters[1].getBasicIndex() != basicIndex) {
                                effectAdapters[1].setBasicIndex(basicIndex);
                                effectAdapters[1].setPolaroidIndex(-1);
                                effectAdapters[1].setCutIndex(-1);
                                if (effectListAdapter != null) {
                                    effectListAdapter.setSelectedPosition(-1);
                                    effectListAdapter.notifyDataSetChanged();
                                }
                                effectAdapters[1].notifyDataSetChanged();
                                applyFrameEffect();
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Builds the layout, the three-page pager and tab bar, the bottom sheet, the animations and
     * the listeners, then snapshots the current selection. It does nothing when the fragment has
     * no activity, which leaves rootView null, and the other view methods guard against that.
     */
    private void initViews(View root) {
        if (getActivity() == null) {
            Logger.e("start get acitivity is null");
            return;
        }
        Logger.e("start");
        sizeHelper = DensityHelper.getInstance(getContext());

        // From API 17 on, thumbnails and overlays are loaded as WebP from the server path; older
        // devices get PNG from EffectRepository.defaultBaseUrl. Every asset URL is built as
        // baseUrl + name + fileExtension.
        boolean isUsingWebp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
        baseUrl = isUsingWebp ? ServerConfig.url("http://cdn.example/effects/webps/") : EffectRepository.defaultBaseUrl;
        fileExtension = isUsingWebp ? ".webp" : ".png";

        imageOptions = new ImageOptions();
        imageOptions.fileCache = true;
        imageOptions.memCache = false;

        rootView = root;
        // Consumes every touch on the panel background so that touches do not fall through to the
        // views beneath it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        touchLayout = rootView.findViewById(R.id.layout_touch);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) touchLayout.getLayoutParams();
        touchLayout.setLayoutParams(lp);
        // touchLayout is also handed to the sticker fragment as its touch surface. Here it feeds
        // the swipe detector, and an exception from the detector makes the listener report the
        // touch as unhandled.
        touchLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;
                try {
                    gestureDetector.onTouchEvent(motionEvent);
                    result = true;
                } catch (Exception e) {
                }
                return result;
            }
        });

        // The detector is created after the listener above is set, but the listener only uses it
        // once touches arrive.
        gestureDetector = new GestureDetector(getActivity(), new SwipeListener());
        swipeDistance = getResources().getDimensionPixelSize(R.dimen.dp_swipe_distance);

        bottomWrapper = (RelativeLayout) rootView.findViewById(R.id.ly_effect_bottom_wrapper);
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) bottomWrapper.getLayoutParams();
        // The bottom area takes the shared menu height from AppConfig, so that other screens'
        // menus line up with it.
        rl.height = AppConfig.bottomMenuHeight;
        bottomWrapper.setLayoutParams(rl);

        tabHolders = new EffectTabHolder[3];
        pager = (ViewPagerWithLock) rootView.findViewById(R.id.pager_effect);
        pager.setSwipeLock();
        // Three fixed pages: 0 for stickers and 1 and 2 for the light and frame menus. Each page
        // is inflated fresh, and its views are stored in tabHolders[position] for the click,
        // select and refresh code.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view.equals(object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                View rootView = LayoutInflater.from(getContext()).inflate(R.layout.effect_child, null, false);

                if (tabHolders == null) {
                    container.addView(rootView);
                } else {
                    tabHolders[position] = new EffectTabHolder();
                    EffectTabHolder h = tabHolders[position];

                    h.menuLayout = (RelativeLayout) rootView.findViewById(R.id.ly_effect_bottom);
                    RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) h.menuLayout.getLayoutParams();

                    int bottomTopSize = (int) DensityHelper.getInstance(getActivity()).getDimension(R.dimen.bottom_top);
                    // The menu fills the bottom area minus the bottom_top strip that the tab bar
                    // uses; for example, a 300 px menu with a 60 px strip leaves 240 px.
                    rl.height = AppConfig.bottomMenuHeight - bottomTopSize;
                    h.menuLayout.setLayoutParams(rl);

                    // The sticker page keeps no menu, since its content is the sticker fragment's
                    // panel.
                    if (position == 0) {
                        h.menuLayout.setVisibility(View.GONE);
                    } else {
                        h.noneItem = (RippleRelativeLayout) rootView.findViewById(R.id.ly_effect_menu_none);
                        h.noneIcon = (ImageView) h.noneItem.findViewById(R.id.img_effect_menu_none);
                        h.noneItem.setOnClickRippleListener(EffectFragment.this);

                        h.oneItem = (RippleRelativeLayout) rootView.findViewById(R.id.ly_effect_menu_one);
                        h.oneIcon = (ImageView) h.oneItem.findViewById(R.id.img_effect_menu_one);
                        h.oneSelect = h.oneItem.findViewById(R.id.img_effect_sel_one);
                        h.oneLabel = (TextView) h.oneItem.findViewById(R.id.tv_effect_menu_one);
                        h.oneItem.setOnClickRippleListener(EffectFragment.this);

                        h.twoItem = (RippleRelativeLayout) rootView.findViewById(R.id.ly_effect_menu_two);
                        h.twoIcon = (ImageView) h.twoItem.findViewById(R.id.img_effect_menu_two);
                        h.twoSelect = h.twoItem.findViewById(R.id.img_effect_sel_two);
                        h.twoLabel = (TextView) h.twoItem.findViewById(R.id.tv_effect_menu_two);
                        h.twoItem.setOnClickRippleListener(EffectFragment.this);

                        h.threeItem = (RippleRelativeLayout) rootView.findViewById(R.id.ly_effect_menu_three);
                        h.threeIcon = (ImageView) h.threeItem.findViewById(R.id.img_effect_menu_three);
                        h.threeSelect = h.threeItem.findViewById(R.id.img_effect_sel_three);
                        h.threeLabel = (TextView) h.threeItem.findViewById(R.id.tv_effect_menu_three);
                        h.threeItem.setOnClickRippleListener(EffectFragment.this);

                        // Add item for Recently.
                        h.recentWrapper = h.menuLayout.findViewById(R.id.btn_recent);
                        // Pages 1 and 2 each assign these shared fields, so they end up pointing
                        // at whichever page was built last.
                        recentButton = (RelativeLayout) h.recentWrapper.findViewById(R.id.btn_sticker_item);
                        recentButton.setOnClickListener(EffectFragment.this);
                        recentLabel = (TextView) h.recentWrapper.findViewById(R.id.tv_sticker_item);

                        recentLabel.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pic_btn_recent), null, null);
                        recentLabel.setText(getText(R.string.sticker_recent));
                        recentLabel.setTextColor(getResources().getColor(R.color.text_color_active_gray));
                        recentLabel.setCompoundDrawablePadding((int) sizeHelper.getDimension(R.dimen.bottom_menu_drawable_padding_size));
                        recentLabel.setTypeface(Fonts.defaultTypeface);
                        recentLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeHelper.getDimension(R.dimen.bottom_menu_default_font_size));

                        sizeHelper.applyFont(Fonts.defaultTypeface, R.dimen.fragment_edit_effect_menu_font_size, new TextView[]{h.oneLabel, h.twoLabel, h.threeLabel});
                        sizeHelper.fitText(0, DensityHelper.FitMode.NONE, -2, recentLabel);

                        // On large screens the select bars, the recent button width, the right
                        // padding and the item widths all come from dedicated dimensions.
                        if (sizeHelper.isLargeScreen()) {
                            applySelectBar((int) sizeHelper.getDimension(R.dimen.fragment_edit_effect_menu_sel_bar_height),
                                    (int) sizeHelper.getDimension(R.dimen.fragment_edit_effect_menu_sel_bar_margin_bottom),
                                    h.oneSelect, h.twoSelect, h.threeSelect);

                            DensityHelper.setWidth((int) sizeHelper.getDimension(R.dimen.fragment_edit_effect_menu_recent_width), h.recentWrapper);

                            h.menuLayout.setPadding(h.menuLayout.getPaddingLeft(),
                                    h.menuLayout.getPaddingTop(),
                                    (int) sizeHelper.getDimension(R.dimen.fragment_edit_effect_menu_padding_right),
                                    h.menuLayout.getPaddingBottom());

                            applyItemWidth((int) sizeHelper.getDimension(R.dimen.fragment_edit_effect_menu_item_width),
                                    (int) sizeHelper.getDimension(R.dimen.fragment_edit_effect_menu_item_padding),
                                    h.noneItem.findViewById(R.id.ly_effect_menu_none_wrapper),
                                    h.oneItem.findViewById(R.id.ly_effect_menu_one_wrapper),
                                    h.twoItem.findViewById(R.id.ly_effect_menu_two_wrapper),
                                    h.threeItem.findViewById(R.id.ly_effect_menu_three_wrapper));

                            DensityHelper.setWidths((int) sizeHelper.getDimension(R.dimen.fragment_edit_effect_menu_item_width), new View[]{h.oneLabel, h.twoLabel, h.threeLabel});
                        }

                        // Posting lets refreshTab run after the page has been added to the
                        // container and the holder is fully filled. refreshTab then posts once
                        // more before the tab is set up.
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshTab(position);
                                }
                            });
                        }

                        container.addView(rootView);
                    }
                }
                return rootView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object view) {
                container.removeView((View) view);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                if (position == 0) {
                    // Sticker Menu
                    showStickerPanel();
                } else {
                    restoreStickerPanel();
                    selectMenuItem(position, position == 1 ? lastLensMenu : lastFrameMenu, true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A limit of 3 keeps all three pages alive, so tabHolders entries stay tied to views that
        // are still attached.
        pager.setOffscreenPageLimit(3);

        effectLayout = (RelativeLayout) rootView.findViewById(R.id.layout_effect);
        tabBar = (NavigationTabBar) rootView.findViewById(R.id.tabBar);
        tabBar.setMargin(DensityHelper.getInstance(getContext()).convertDp(2));

        SignatureTextFactory signatureTextFactory = new SignatureTextFactory(getContext());

        SignatureTextFactory.TextBlockDrawable stickerBlockDrawable = signatureTextFactory.createText(getString(R.string.sticker), SignatureTextFactory.TextStyle.TABTITLE, 0f);
        SignatureTextFactory.TextBlockDrawable lightBlockDrawable = signatureTextFactory.createText(getString(R.string.light_effect), SignatureTextFactory.TextStyle.TABTITLE, 0f);
        SignatureTextFactory.TextBlockDrawable frameBlockDrawable = signatureTextFactory.createText(getString(R.string.frame_effect), SignatureTextFactory.TextStyle.TABTITLE, 0f);

        // Each tab is sized relative to the narrowest title; for example, widths of 60, 90 and 120
        // px give ratios of 1, 1.5 and 2.
        float baseTextWidth = Math.min(stickerBlockDrawable.getTextWidth(), Math.min(lightBlockDrawable.getTextWidth(), frameBlockDrawable.getTextWidth()));
        float stickerRatio = stickerBlockDrawable.getTextWidth() / baseTextWidth;
        float lightRatio = lightBlockDrawable.getTextWidth() / baseTextWidth;
        float frameRatio = frameBlockDrawable.getTextWidth() / baseTextWidth;

        tabBar.setIconSizeFraction(1.0f);
        tabBar.setActiveColor(0xff888888);
        tabBar.setBgColor(0xfff8f8f8);
        tabBar.setInactiveColor(0xffb6b6b6);

        tabBar.setIsTabScrollSizeAnimation(false);

        tabBar.setBadgeGravity(NavigationTabBar.BadgeGravity.TOP);

        final ArrayList<NavigationTabBar.Model> models = new ArrayList<>();
        models.add(new NavigationTabBar.Model.Builder(stickerBlockDrawable, -1, stickerRatio).build());
        models.add(new NavigationTabBar.Model.Builder(lightBlockDrawable, -1, lightRatio).build());
        models.add(new NavigationTabBar.Model.Builder(frameBlockDrawable, -1, frameRatio).build());

        tabBar.setModels(models);
        // Tab switches are refused while the sticker fragment is in a transition.
        tabBar.setOnBlockListener(new NavigationTabBar.OnBlockListener() {
            @Override
            public boolean isBlocked() {
                return stickerFragment != null && stickerFragment.isTransitioning();
            }
        });

        // The pager starts on page 1, the light menu, and not on the sticker page.
        tabBar.setViewPager(pager, 1);

        if (getContext() != null && AppConfig.screenSize != null)
            tabBar.setCornersRadius(DensityHelper.getInstance(getContext()).scale(AppConfig.screenSize.x * 0.017f));

        saveProgress = (ProgressBar) rootView.findViewById(R.id.pb_save);
        RelativeLayout.LayoutParams spl = (RelativeLayout.LayoutParams) saveProgress.getLayoutParams();
        // The progress bar sits just above the bottom menu and stays hidden until an overlay load
        // begins.
        spl.bottomMargin = AppConfig.bottomMenuHeight;
        saveProgress.setLayoutParams(spl);
        saveProgress.setVisibility(View.GONE);

        RelativeLayout.LayoutParams effectLp = (RelativeLayout.LayoutParams) effectLayout.getLayoutParams();
        effectLp.height = (int) DensityHelper.getInstance(getActivity()).getDimension(R.dimen.bottom_top);
        effectLayout.setLayoutParams(effectLp);
        stickerContainer = (RelativeLayout) rootView.findViewById(R.id.sticker_fragment);
        // The sticker container stays invisible until showStickerPanel first shows it.
        stickerContainer.setVisibility(View.INVISIBLE);

        bottomSheet = (BottomSheetLayout) rootView.findViewById(R.id.ly_effect_select_grid);
        // The sheet is as tall as its expanded size and peeks by the splitter dimension;
        // setIsUnderPeekHold(true) is a BottomSheetLayout option.
        bottomSheet.getLayoutParams().height = (int) sizeHelper.getDimension(R.dimen.fragment_edit_effect_bottom_sheet_expand_size);
        bottomSheet.setPeekSheetTranslation(sizeHelper.getDimension(R.dimen.fragment_edit_effect_bottom_sheet_splitter_size));
        bottomSheet.setIsUnderPeekHold(true);

        float sheetHeight = rl.height - bottomSheet.getPeekSheetTranslation();

        int baseMenuMinSize = (int) sizeHelper.getDimension(R.dimen.fragment_edit_effect_menu_bottom_size_min);
        float minMenuOffset = (AppConfig.bottomMenuHeight - AppConfig.bottomBarHeight - baseMenuMinSize) / sheetHeight;
        int baseMenuPeekSize = (int) (AppConfig.bottomBarHeight * 0.9f);
        float peekMenuOffset = (AppConfig.bottomBarHeight - baseMenuPeekSize) / sheetHeight;
        int baseMenuHiddenSize = baseMenuMinSize + AppConfig.bottomBarHeight - (AppConfig.bottomBarHeight - (int) (AppConfig.bottomBarHeight * 0.9f));
        float hiddenMenuOffset = (AppConfig.bottomMenuHeight - baseMenuHiddenSize) / sheetHeight;
        int baseMenuItemMaxSize = (int) ((AppConfig.screenSize.x - sizeHelper.getDimension(R.dimen.fragment_edit_effect_menu_item_width_max)) / 4.0f);
        float menuItemMinWidth = (baseMenuItemMaxSize - ((int) (baseMenuItemMaxSize * 0.8f))) / sheetHeight;

        float menuItemPaddingSize = 0.3f / sheetHeight;
        float menuItemSelBarHeight = 0.19999999f / sheetHeight;
        float menuItemSelBarMargin = 0.100000024f / sheetHeight;

        slideUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        // At the start, the show listener is notified; at the end, the view is forced visible and
        // visibilityListener receives true, matching the false that the slide-down sends.
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (showListener != null) {
                    showListener.onEffectShow();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rootView.setVisibility(View.VISIBLE);

                if (visibilityListener != null) {
                    visibilityListener.onVisibilityChanged(true);
                }
            }
        });

        // The snapshot is taken here, once per view creation, before the posted tab setup runs.
        // hasUnsavedChanges and hideFragment work against these values.
        lastLensType = selectedLensType;
        savedLensIndex = lensIndex;
        savedBokehIndex = bokehIndex;
        savedShapeIndex = shapeIndex;

        lastFrameType = selectedFrameType;
        savedPolaroidIndex = polaroidIndex;
        savedCutIndex = cutIndex;
        savedBasicIndex = basicIndex;

        // Both listener setups need the adapters created in onCreateView, which runs before
        // initViews.
        setupAdapterListeners();
        setupEffectListListener();
        Logger.e("end");
    }

    /**
     * Sets a fixed width and equal padding on every side of each view; all views must sit in a
     * RelativeLayout because of the cast.
     */
    private void applyItemWidth(int size, int padding, View... v) {
        for (View vv : v) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vv.getLayoutParams();
            lp.width = size;
            vv.setLayoutParams(lp);
            vv.setPadding(padding, padding, padding, padding);
        }
    }

    /**
     * Sets the height and bottom margin of each select bar; as above, the views need
     * RelativeLayout params.
     */
    private void applySelectBar(int height, int margin, View... v) {
        for (View vv : v) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vv.getLayoutParams();
            lp.height = height;
            lp.bottomMargin = margin;
            vv.setLayoutParams(lp);
        }
    }

    @Override
    protected void onButtonClick(View view) {
        super.onButtonClick(view);
        if (isAnimating) return;

        if ((rootView != null) && (rootView.getVisibility() != View.VISIBLE)) return;

        if (tabHolders == null) return;

        EffectTabHolder h = tabHolders[currentPage];
        if (h == null) return;

        int type = -1;
        switch (view.getId()) {
            case R.id.ly_effect_menu_none:
                type = 0;
                break;
            case R.id.ly_effect_menu_one:
                type = 1;
                // Tapping the category that is already selected does nothing while the sheet is
                // fully expanded; with the sheet lower, the tap goes on and re-expands it.
                if (h.oneSelect != null && h.oneSelect.getVisibility() == View.VISIBLE) {
                    if (bottomSheet != null && bottomSheet.getState() == BottomSheetLayout.State.EXPANDED)
                        return;
                }
                break;
            case R.id.ly_effect_menu_two:
                type = 2;
                if (h.twoSelect != null && h.twoSelect.getVisibility() == View.VISIBLE) {
                    if (bottomSheet != null && bottomSheet.getState() == BottomSheetLayout.State.EXPANDED)
                        return;
                }
                break;
            case R.id.ly_effect_menu_three:
                type = 3;
                if (h.threeSelect != null && h.threeSelect.getVisibility() == View.VISIBLE) {
                    if (bottomSheet != null && bottomSheet.getState() == BottomSheetLayout.State.EXPANDED)
                        return;
                }
                break;
            case R.id.btn_sticker_item:
                // isStickerMode is set first, so the else path runs: toggleEffectSheet(true) then
                // shows the recent-effects adapter, either in the existing sheet or in a newly
                // created one.
                isStickerMode = true;
                if (!isStickerMode && effectListAdapter != null && effectSelectSheet != null && bottomSheet != null && bottomSheet.getState() != BottomSheetLayout.State.HIDDEN) {
                    effectSelectSheet.setAdapter(effectListAdapter);

                    effectListAdapter.notifyDataSetChanged();
                    bottomSheet.expandSheet();
                } else {
                    toggleEffectSheet(true);
                }
                return;
            default:
                break;
        }

        // The slot from the switch is applied to the current page; an unknown id leaves type at
        // -1, which clears every select bar.
        selectMenuItem(currentPage, type, true);
    }

    /**
     * Sets the label, then loads the named thumbnail without the memory cache. The listener
     * returns false in both callbacks, so Glide's own handling sets the image or the error.
     */
    private void loadThumbnail(TextView v, CharSequence t, ImageView iv, String iconName) {
        if (v != null) v.setText(t);
        if (iv != null && getActivity() != null) {
            Glide.with(getActivity()).load(buildThumbUrl(iconName))
                    .skipMemoryCache(true)
                    .listener(new RequestListener() {
                        @Override
                        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    }).into(iv);
        }
    }

    /**
     * Marks slot type (0 for none, 1 to 3 for the categories) on a light or frame page, stores it
     * as that page's last slot, sets the matching category on the adapter and, when toggle is
     * true, opens the sheet for 1 to 3 or dismisses it for 0. Page 0 and missing holders or
     * adapters make it return early.
     */
    private void selectMenuItem(int tabPosition, int type, boolean toggle) {
        if (tabHolders == null || tabPosition <= 0) return;
        EffectTabHolder h = tabHolders[tabPosition];
        if (h == null) return;

        // Page 1 maps to adapter 0 and page 2 to adapter 1, so the check covers both the array
        // size and a null slot.
        if (effectAdapters == null || effectAdapters.length <= (tabPosition - 1) || effectAdapters[tabPosition - 1] == null) return;

        boolean lightEffect = effectAdapters[tabPosition - 1].getEffectKind() == TYPE_LIGHT;

        // The remembered slot is stored by the adapter's kind, not by the page number.
        if (effectAdapters[tabPosition - 1].getEffectKind() == TYPE_FRAME) {
            lastFrameMenu = type;
        } else if (effectAdapters[tabPosition - 1].getEffectKind() == TYPE_LIGHT) {
            lastLensMenu = type;
        }

        // When the recent button led here, the sheet is moved back to the page's category adapter.
        if (isStickerMode) {
            effectSelectSheet.setAdapter(effectAdapters[tabPosition - 1]);
        }

        if (h.noneIcon != null) {
            h.noneIcon.setImageResource(type == 0 ? R.drawable.icon_effect_none_sel : R.drawable.icon_effect_none_gray);
            // Choosing none clears the overlay at once: the type becomes -1, which makes the apply
            // method build an empty file name and drop that overlay from the chain.
            if (type == 0) {
                if (lightEffect) {
                    selectedLensType = TYPE_LIGHT_NONE;
                    applyLightEffect();
                } else {
                    selectedFrameType = TYPE_FRAME_NONE;
                    applyFrameEffect();
                }
            }
        }

        if (h.oneSelect != null) {
            h.oneSelect.setVisibility(type == 1 ? View.VISIBLE : View.INVISIBLE);
        }

        if (h.twoSelect != null) {
            h.twoSelect.setVisibility(type == 2 ? View.VISIBLE : View.INVISIBLE);
        }

        if (h.threeSelect != null) {
            h.threeSelect.setVisibility(type == 3 ? View.VISIBLE : View.INVISIBLE);
        }

        // Slot 1 maps to lens or polaroid, slot 2 to bokeh or cut, and slot 3 to shape or basic.
        // Only the adapter's category changes here, and the stored index for that category is left
        // as it is.
        switch (type) {
            case 1:
                if (lightEffect) {
                    selectedLensType = TYPE_LIGHT_LENS;
                    effectAdapters[tabPosition - 1].setLightType(selectedLensType);
                } else {
                    selectedFrameType = TYPE_FRAME_POLAROID;
                    effectAdapters[tabPosition - 1].setFrameType(selectedFrameType);
                }
                break;

            case 2:
                if (lightEffect) {
                    selectedLensType = TYPE_LIGHT_BOKEH;
                    effectAdapters[tabPosition - 1].setLightType(selectedLensType);
                } else {
                    selectedFrameType = TYPE_FRAME_CUT;
                    effectAdapters[tabPosition - 1].setFrameType(selectedFrameType);
                }
                break;

            case 3:
                if (lightEffect) {
                    selectedLensType = TYPE_LIGHT_SHAPE;
                    effectAdapters[tabPosition - 1].setLightType(selectedLensType);
                } else {
                    selectedFrameType = TYPE_FRAME_BASIC;
                    effectAdapters[tabPosition - 1].setFrameType(selectedFrameType);
                }
                break;
        }

        // The flag is cleared on every call, so recent mode lasts only until the next menu
        // selection.
        isStickerMode = false;

        if (toggle) {
            toggleEffectSheet(type != 0);
        }
    }

    /**
     * Opening reuses the existing sheet fragment when the sheet is not hidden, swapping in the
     * recent adapter or the current page's adapter before expanding. Otherwise it creates a new
     * sheet fragment. Closing only dismisses a sheet that is showing.
     */
    private void toggleEffectSheet(boolean show) {
        if (show) {
            if (effectSelectSheet != null && bottomSheet != null && bottomSheet.getState() != BottomSheetLayout.State.HIDDEN) {
                if (isStickerMode) {
                    effectSelectSheet.setAdapter(effectListAdapter);
                    effectListAdapter.notifyDataSetChanged();
                } else {
                    // currentPage - 1 selects adapter 0 on the light page and adapter 1 on the
                    // frame page.
                    if (effectAdapters != null && effectAdapters[currentPage - 1] != null) {
                        effectSelectSheet.setAdapter(effectAdapters[currentPage - 1]);
                        effectAdapters[currentPage - 1].notifyDataSetChanged();
                    }
                }
                bottomSheet.expandSheet();
            } else {
                // A hidden or not-yet-created sheet is replaced by a new EffectSelectSheet, and
                // the state listener then expands it on its first peek.
                showSelectFragment(fragmentTag);
            }
        } else {
            if (effectSelectSheet != null && bottomSheet != null && bottomSheet.getState() != BottomSheetLayout.State.HIDDEN) {
                bottomSheet.dismissSheet();
            }
        }
    }

    /**
     * Creates a new EffectSelectSheet with the adapter for the current mode, registers the state
     * listener on the bottom sheet and shows it inside the sheet container through a child
     * transaction.
     */
    private void showSelectFragment(String tag) {
        if (getActivity() == null || getChildFragmentManager() == null) return;
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        switch (tag) {
            case fragmentTag:
                effectSelectSheet = new EffectSelectSheet();

                // The listener is added each time a new sheet is created.
                bottomSheet.addOnSheetStateChangeListener(sheetCallback);
                effectSelectSheet.setAdapter(isStickerMode ? effectListAdapter : effectAdapters[currentPage - 1]);
                effectSelectSheet.show(ft, R.id.ly_effect_select_grid);
                break;
        }
    }

    /**
     * Passes the items to the sticker fragment, if it exists; isPeelable is not used.
     */
    public void setStickerItems(ArrayList<StickerItem> items, boolean isPeelable) {
        if (stickerFragment != null) {
            stickerFragment.setStickers(items);
        }
    }

    /**
     * Sets adapter 0 to the light kind and current category, fills the three slots with their
     * labels and thumbnails, then reselects the last light slot. With lastLensMenu still at 0,
     * that selects none, which sets the light type to -1, applies it and dismisses the sheet.
     */
    private void setupLightTab(int tabPosition) {
        if (tabHolders == null) return;
        EffectTabHolder h = tabHolders[tabPosition];
        if (h == null) return;

        if (effectAdapters != null) {
            effectAdapters[0].setLightType(selectedLensType);
            effectAdapters[0].setEffectKind(TYPE_LIGHT);
        }

        if (getActivity() != null) {
            loadThumbnail(h.oneLabel, getText(R.string.lens), h.oneIcon, "thumb_light_lens");
            loadThumbnail(h.twoLabel, getText(R.string.bokeh), h.twoIcon, "thumb_light_bokeh");
            loadThumbnail(h.threeLabel, getText(R.string.shape), h.threeIcon, "thumb_light_shape");

            // The page is fixed at 1 here, whatever tabPosition was passed.
            selectMenuItem(1, lastLensMenu, true);
        }
    }

    /**
     * The frame counterpart of setupLightTab, working on adapter 1 and page 2. Unlike the light
     * version, it does not check for an activity before calling getText.
     */
    private void setupFrameTab(int tabPosition) {
        if (tabHolders == null) return;
        EffectTabHolder h = tabHolders[tabPosition];
        if (h == null) return;

        if (effectAdapters != null) {
            effectAdapters[1].setFrameType(selectedFrameType);
            effectAdapters[1].setEffectKind(TYPE_FRAME);
        }

        loadThumbnail(h.oneLabel, getText(R.string.polaroid), h.oneIcon, "thumb_frame_polaroid");
        loadThumbnail(h.twoLabel, getText(R.string.cut), h.twoIcon, "thumb_frame_cut_new");
        loadThumbnail(h.threeLabel, getText(R.string.basic), h.threeIcon, "thumb_frame_basic");

        selectMenuItem(2, lastFrameMenu, true);
    }

    /**
     * For example, "thumb_light_lens" on an API 17+ device becomes the WebP base path +
     * "thumb_light_lens.webp".
     */
    private String buildThumbUrl(String resName) {
        StringBuilder sb = new StringBuilder(baseUrl).append(resName).append(fileExtension);
        return sb.toString();
    }

    public void setEffectCallback(EffectCallback callback) {
        effectCallback = callback;
    }

    /**
     * True only while a sticker fragment exists and holds stickers; isStickerOpen below performs
     * the same check.
     */
    public boolean isStickerActive() {
        return stickerFragment != null && stickerFragment.hasStickers();
    }

    /**
     * Must not be called before initViews, because bottomSheet is dereferenced without a null
     * check.
     */
    public boolean isSheetOpen() {
        return bottomSheet.getState() == BottomSheetLayout.State.EXPANDED || bottomSheet.getState() == BottomSheetLayout.State.PEEKED;
    }

    public void setStickerSelectListener(StickerFragment.StateListener l) {
        stickerSelectListener = l;
    }

    /**
     * Builds a new StickerFragment each time it is called, wires its state, progress and panel
     * listeners, and sizes it to the screen above the bottom menu. It is committed into the
     * container only when isVisible is true, and commitAllowingStateLoss lets the commit go
     * through after the state has been saved.
     */
    private void showStickerFragment(boolean isVisible) {
        if (getActivity() == null) return;

        FragmentManager tcm = getChildFragmentManager();
        if (tcm == null) return;

        stickerFragment = new StickerFragment();
        stickerFragment.setTintManager(tintManager);
        stickerFragment.setStateListener(stickerDismissListener);
        stickerFragment.setProgressListener(new StickerFragment.ProgressListener() {
            @Override
            public void onCountChanged(int count) {
                // Any sticker hides the bottom bar. With none left, the bar returns only if no
                // light or frame chain is applied either.
                if ((count > 0)) {
                    if (effectCallback != null) {
                        effectCallback.setBottomVisible(false);
                    }
                } else {
                    if (!hasEffect) {
                        if (effectCallback != null) {
                            effectCallback.setBottomVisible(true);
                        }
                    } else {
                        if (effectCallback != null) {
                            effectCallback.setBottomVisible(false);
                        }
                    }
                }
            }
        });
        // The target area is the full screen width by the screen height minus the bottom menu;
        // touchLayout is the view the stickers use for touches.
        stickerFragment.setup(StickerLoader.displayStickers, AppConfig.screenSize.x, AppConfig.screenSize.y - AppConfig.bottomMenuHeight, new StickerFragment.PanelListener() {
            @Override
            public void onPanelDone() {
                // When the panel closes with no stickers placed, the bottom bar is shown again.
                if (stickerFragment != null && !stickerFragment.hasStickers()) {
                    if (effectCallback != null)
                        effectCallback.setBottomVisible(true);
                }
            }

            @Override
            public void onAlphaOpened() {

            }

            @Override
            public void onPieceTouched() {

            }
        }, touchLayout, StickerFragment.EntryPoint.EFFECT);
        stickerFragment.setVisibilityListener(stickerCallback);
        // The sticker panel's bottom area is the menu height minus the effect toolbar height; for
        // example, 300 - 56 gives 244 px.
        stickerFragment.setBottomSize((int) (AppConfig.bottomMenuHeight - DensityHelper.getInstance(getActivity()).getDimension(R.dimen.fragment_edit_effect_toolbar_height)));
        stickerFragment.setCustomHeight(AppConfig.bottomMenuHeight);

        if (isVisible) {
            FragmentTransaction ft = tcm.beginTransaction();
            if (ft != null) {
                ft.replace(R.id.sticker_fragment, stickerFragment, TAG);
                // The sticker fragment goes on the child back stack.
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Opens the sticker page: dismisses any open effect sheet, shows the container with an updated
     * target size, then reuses the existing sticker fragment or creates one. It returns at once
     * when the panel already counts as visible and its container is shown.
     */
    private void showStickerPanel() {
        if (isStickerVisible() && stickerContainer != null && stickerContainer.getVisibility() == View.VISIBLE)
            return;

        if (bottomSheet != null && effectSelectSheet != null && bottomSheet.getState() != BottomSheetLayout.State.HIDDEN) {
            bottomSheet.dismissSheet();
        }

        if (stickerContainer != null && stickerContainer.getVisibility() != View.VISIBLE) {
            if (stickerFragment != null) {
                stickerFragment.setTargetSize(AppConfig.screenSize.x, AppConfig.screenSize.y - AppConfig.bottomMenuHeight);
            }
            stickerContainer.setVisibility(View.VISIBLE);
        }

        if (effectAdapters != null) {

        }

        if (stickerFragment != null) {
            if (stickerFragment.hasStickers()) {
                // With stickers placed, they become touchable again and the sticker fragment's own
                // sheet is closed, so the placed stickers stay in view.
                stickerFragment.setClickable(true, true);
                if (stickerFragment.isSheetOpen()) {
                    stickerFragment.showSheet(false);
                }
            }
            // Stickers are loaded lazily on the first visit to the sticker page.
            if (!stickerFragment.isLoaded()) {
                stickerFragment.loadStickers();
            }
            stickerFragment.setPanelVisible(true);
            isStickerShown = true;
        } else {
            showStickerFragment(true);
            isStickerShown = true;
        }
    }

    /**
     * Called when leaving the sticker page: unless the fragment is locked, its sheet is closed
     * when stickers exist, and the panel is dismissed when its sheet is not showing.
     */
    private void restoreStickerPanel() {
        if (stickerFragment != null && !stickerFragment.isStickerLocked()) {
            if (stickerFragment.hasStickers() && stickerFragment.isSheetOpen()) {
                stickerFragment.showSheet(false);
            }
            if (!stickerFragment.isSheetVisible()) {
                stickerFragment.dismissPanel(false);
            }
        }
    }

    /**
     * Posts the matching refresh task for page 1 or 2, but only once the adapters exist and the
     * page's three category items are bound. Other positions do nothing.
     */
    public void refreshTab(int tabPosition) {
        if (tabHolders == null) return;
        EffectTabHolder h = tabHolders[tabPosition];
        if (h == null) return;
        switch (tabPosition) {
            case 1:
                if ((effectAdapters == null) || h.oneItem == null || h.twoItem == null || h.threeItem == null)
                    return;
                Logger.e("CHECK LIGHT ");
                if (mainHandler != null) {
                    mainHandler.post(lightRefreshTask);
                }
                break;
            case 2:
                if ((effectAdapters == null) || h.oneItem == null || h.twoItem == null || h.threeItem == null)
                    return;
                Logger.e("CHECK FRAME ");
                if (mainHandler != null) {
                    mainHandler.post(frameRefreshTask);
                }
                break;
        }
    }

    /**
     * Closes the effect sheet, resets adapter 0 to the light kind and current category, redraws it
     * and rebuilds the light page. It runs through the handler, after the page's views exist.
     */
    private Runnable lightRefreshTask = new Runnable() {
        @Override
        public void run() {
            toggleEffectSheet(false);
            if (effectAdapters == null || effectAdapters[0] == null) return;

            effectAdapters[0].setLightType(selectedLensType);
            effectAdapters[0].setEffectKind(TYPE_LIGHT);
            effectAdapters[0].notifyDataSetChanged();

            setupLightTab(1);
        }
    };

    /**
     * Frame counterpart of lightRefreshTask, using adapter 1 and page 2.
     */
    private Runnable frameRefreshTask = new Runnable() {
        @Override
        public void run() {
            toggleEffectSheet(false);
            if (effectAdapters == null || effectAdapters[1] == null) return;

            effectAdapters[1].setFrameType(selectedFrameType);
            effectAdapters[1].setEffectKind(TYPE_FRAME);
            effectAdapters[1].notifyDataSetChanged();

            setupFrameTab(2);
        }
    };

    /**
     * The panel counts as visible when the fragment is shown or has been marked shown here, and
     * its own sheet is not covering it. onActivityResult and showStickerPanel both depend on this
     * check.
     */
    private boolean isStickerVisible() {
        return stickerFragment != null && (stickerFragment.isVisible() || isStickerShown) && !stickerFragment.isSheetVisible();
    }

    /**
     * Slides the panel down, records the current picks as recent effects, cancels a pending
     * overlay load and reverts each category type that differs on its adapter from the snapshot.
     * The indices are left alone; hideFragment is the method that also restores them.
     */
    public void hideEffectView() {
        if (slideDownAnimation == null) {
            slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        }

        if (slideDownListener == null) {
            // The animation and its listener are created once and reused for every hide.
            slideDownListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimating = true;
                    if (stickerFragment != null) {
                        stickerFragment.setDisabled(true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // At the end the view is GONE, isAnimating is cleared, the sticker fragment
                    // stays disabled until showEffectView, and visibilityListener receives false.
                    if (bottomWrapper != null) {
                        bottomWrapper.clearAnimation();
                    }
                    if (rootView != null) {
                        rootView.setVisibility(View.GONE);
                    }
                    isAnimating = false;

                    if (stickerFragment != null) {
                        stickerFragment.setDisabled(true);
                    }

                    if (visibilityListener != null) {
                        visibilityListener.onVisibilityChanged(false);
                    }
                }
            };
            slideDownAnimation.setAnimationListener(slideDownListener);
        }

        // The view is set GONE when the slide-down ends. isAnimating is only set once the
        // animation actually starts.
        if ((rootView != null) && (rootView.getVisibility() == View.VISIBLE)) {
            rootView.startAnimation(slideDownAnimation);
        }

        if (stickerFragment != null) {
            stickerFragment.setHiddenForEdit(true);
        }

        // Despite its name, this only adds the current light and frame picks to the recent list;
        // commitRecent then saves that list.
        restoreEffectState();

        if (effectListAdapter != null) {
            effectListAdapter.commitRecent();
        }

        // Cancelling also hides the progress bar, but isLoading stays set until another load
        // completes.
        if (isLoading && glideTarget != null) {
            Glide.clear(glideTarget);
            saveProgress.setVisibility(View.INVISIBLE);
        }

        if (effectAdapters != null) {
            if (effectAdapters[0] != null && effectAdapters[0].getLightType() != lastLensType) {
                selectedLensType = lastLensType;
            }
            if (effectAdapters[1] != null && effectAdapters[1].getFrameType() != lastFrameType) {
                selectedFrameType = lastFrameType;
            }
        }
    }

    public int getSelectedFrameType() {
        return selectedFrameType;
    }

    public int getSelectedLensType() {
        return selectedLensType;
    }

    public int getPolaroidIndex() {
        if (effectAdapters != null && effectAdapters[1] != null) {
            return effectAdapters[1].getPolaroidIndex();
        }
        return -1;
    }

    /**
     * Returns true when the press was handled here: an open effect sheet was dismissed, or the
     * sticker fragment consumed it. Otherwise the panel is hidden and false lets the caller
     * continue with its own back handling.
     */
    public boolean handleBackPressed() {
        if (effectSelectSheet != null && bottomSheet != null && bottomSheet.getState() != BottomSheetLayout.State.HIDDEN) {
            bottomSheet.dismissSheet();
            return true;
        } else {
            if (stickerFragment != null) {
                if (!stickerFragment.onBackPressed()) {
                    isStickerShown = false;
                    // The flag is set before hideEffectView, so that call records no recent
                    // effects.
                    isRestoreSkipped = true;
                    hideEffectView();
                    return false;
                }
            } else {
                hideEffectView();
                // Here the flag is set after hideEffectView, so that call's restoreEffectState
                // still records the picks; later restores and hasUnsavedChanges are then blocked
                // until showEffectView.
                isRestoreSkipped = true;
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the light or frame selection differs from the one saved when the views were set up.
     */
    public boolean hasUnsavedChanges() {
        if (isRestoreSkipped) return false;
        // Only the active category counts. For example, with bokeh selected, savedBokehIndex 0 and
        // bokehIndex 3, the result is true; a changed lens index is ignored while bokeh is
        // selected, and type -1 never counts.
        boolean isLightModified = (selectedLensType == TYPE_LIGHT_LENS && savedLensIndex != lensIndex) ||
                (selectedLensType == TYPE_LIGHT_BOKEH && savedBokehIndex != bokehIndex) ||
                (selectedLensType == TYPE_LIGHT_SHAPE && savedShapeIndex != shapeIndex);
        boolean isFrameModified = (selectedFrameType == TYPE_FRAME_POLAROID && savedPolaroidIndex != polaroidIndex) ||
                (selectedFrameType == TYPE_FRAME_CUT && savedCutIndex != cutIndex) ||
                (selectedFrameType == TYPE_FRAME_BASIC && savedBasicIndex != basicIndex);
        return isLightModified || isFrameModified;
    }

    public boolean isStickerOpen() {
        return stickerFragment != null && stickerFragment.hasStickers();
    }

    /**
     * Adds the light pick, then the frame pick, to the recent list unless a back press has set
     * isRestoreSkipped.
     */
    public void restoreEffectState() {
        if (isRestoreSkipped) return;
        applyEffectValue(true, selectedLensType, lensIndex, bokehIndex, shapeIndex);
        applyEffectValue(false, selectedFrameType, polaroidIndex, cutIndex, basicIndex);
    }

    /**
     * Chooses which of the three indices belongs to effectType and adds it to the recent list as a
     * light or frame entry. Because frame types share the values 6 to 8, polaroid uses pValue, cut
     * uses bValue and basic uses sValue.
     */
    private void applyEffectValue(boolean lightEffect, int effectType, int pValue, int bValue, int sValue) {
        // No category chosen means nothing is recorded.
        if (effectType == -1) return;

        int effectValue;
        switch (effectType) {
            case TYPE_LIGHT_LENS:
                effectValue = pValue;
                break;
            case TYPE_LIGHT_BOKEH:
                effectValue = bValue;
                break;
            case TYPE_LIGHT_SHAPE:
                effectValue = sValue;
                break;
            default:
                effectValue = -1;
        }

        // Index 0 means none for the category, so it is never added; an unknown type gives -1 and
        // is added.
        if (effectValue == 0) return;

        if (effectListAdapter != null) {
            effectListAdapter.addRecent((lightEffect ? TYPE_LIGHT : TYPE_FRAME), effectType, effectValue, isStickerMode);
        }
    }

    @Override
    public void hideFragment() {
        if (stickerFragment != null) {
            stickerFragment.setHiddenForEdit(true);
        }

        restoreEffectState();

        if (effectListAdapter != null) {
            effectListAdapter.commitRecent();
        }

        if (isLoading && glideTarget != null) {
            Glide.clear(glideTarget);
            saveProgress.setVisibility(View.INVISIBLE);
        }

        if (effectAdapters != null) {
            if (effectAdapters[0] != null && effectAdapters[0].getLightType() != lastLensType) {
                selectedLensType = lastLensType;
            }

            if (effectAdapters[1] != null && effectAdapters[1].getFrameType() != lastFrameType) {
                selectedFrameType = lastFrameType;
            }
        }

        // Indices are rolled back without calling apply, so a chain already sent through
        // EffectCallback stays as it was.
        lensIndex = savedLensIndex;
        bokehIndex = savedBokehIndex;
        shapeIndex = savedShapeIndex;

        polaroidIndex = savedPolaroidIndex;
        cutIndex = savedCutIndex;
        basicIndex = savedBasicIndex;

        if (effectAdapters != null) {
            if (effectAdapters[0] != null) {
                effectAdapters[0].setLightType(selectedLensType);

                effectAdapters[0].setLensIndex(lensIndex);
                effectAdapters[0].setBokehIndex(bokehIndex);
                effectAdapters[0].setShapeIndex(shapeIndex);
            }

            if (effectAdapters[1] != null) {
                effectAdapters[1].setFrameType(selectedFrameType);

                effectAdapters[1].setPolaroidIndex(polaroidIndex);
                effectAdapters[1].setCutIndex(cutIndex);
                effectAdapters[1].setBasicIndex(basicIndex);
            }

        }
        // The base class's hide runs last, after the state has been rolled back.
        super.hideFragment();
    }

    /**
     * Starts the offline default load only when the shared list is empty; the listener replaces
     * the static list with the result.
     */
    private void initEffectData() {
        Logger.e("initEffectData");
        if (EffectRepository.effectItems.size() <= 0) {
            EffectRepository.getInstance(getActivity()).getEffectDefaultOffline(new EffectRepository.EffectLoadListener() {
                @Override
                public void onEffectDefault(ArrayList<EffectItem> items, boolean onServer) {
                    EffectRepository.effectItems = items;
                    Logger.e("initEffectData getEffectDefaultOffline onEffectDefault");
                }
            });
        }
    }

    /**
     * Turns selectedLensType and its index into an asset name, then either rebuilds the chain
     * without a light overlay (empty name) or loads the light bitmap and chains it with the
     * current frame. The previous light bitmap is recycled first, so it must not be used after
     * this call begins.
     */
    private void applyLightEffect() {
        if (lightBitmap != null && !lightBitmap.isRecycled()) {
            lightBitmap.recycle();
            lightBitmap = null;
        }

        String file = "";
        switch (selectedLensType) {
            case TYPE_LIGHT_LENS: //"Lens"
                // Index 0 gives an empty name, and 1 to 10 get a zero-padded suffix; for example,
                // lensIndex 1 gives "light_lens_00", 10 gives "light_lens_09" and 11 gives
                // "light_lens_10".
                if (lensIndex - 1 == -1) {
                    file = "";
                } else if (lensIndex - 1 < 10) {
                    file = "light_lens_0" + (lensIndex - 1);
                } else {
                    file = "light_lens_" + (lensIndex - 1);
                }
                break;
            case TYPE_LIGHT_BOKEH: //"Bokeh"
                if (bokehIndex - 1 == -1) {
                    file = "";
                } else if (bokehIndex - 1 < 10) {
                    file = "light_bokeh_0" + (bokehIndex - 1);
                } else {
                    file = "light_bokeh_" + (bokehIndex - 1);
                }
                break;
            case TYPE_LIGHT_SHAPE: //"Shape"
                if (shapeIndex - 1 == -1) {
                    file = "";
                } else if (shapeIndex - 1 < 10) {
                    file = "light_shape_0" + (shapeIndex - 1);
                } else {
                    file = "light_shape_" + (shapeIndex - 1);
                }
                break;
            // Type -1 (none) and any other value leave the name empty, so the overlay is removed.
            default:
                break;
        }

        if (saveProgress != null && saveProgress.getVisibility() != View.VISIBLE) {
            saveProgress.setVisibility(View.VISIBLE);
        }

        // With an empty name, the URL is just the base path plus extension, and it is only logged.
        String url = baseUrl + file + fileExtension;
        Logger.e("! url :" + url);

        // Nothing is applied until the host reports ready, and the progress bar shown above stays
        // visible in that case.
        if (effectCallback == null || !effectCallback.isEffectReady()) return;

        if (file.isEmpty()) {

            int lightIndex = -1;
            int frameindex = -1;
            if (effectCallback != null) {
                lightIndex = effectCallback.getLightIndex();
                frameindex = effectCallback.getFrameIndex();
            }

            // A non-negative light index from the host means a chain is in use, so it is rebuilt
            // with only the frame, when one is loaded, and the bottom bar stays hidden.
            if (lightIndex > -1) {
                Filter group = new Filter();

                if (frameBitmap != null && !frameBitmap.isRecycled()) {
                    FilterChain fc = new FilterChain();
                    fc.setBlend(FilterChain.BlendMode.NORMALBLEND, frameBitmap);
                    group.add(fc);
                }
                if (effectCallback != null) {
                    effectCallback.applyEffectGroup(group);
                    effectCallback.setBottomVisible(false);
                    hasEffect = true;
                }
            } else {
                // Otherwise a Filter wrapping a new GlProgram replaces the chain, and the bottom
                // bar returns unless stickers are placed.
                if (effectCallback != null) {
                    effectCallback.applyEffectGroup(new Filter(new GlProgram()));
                    hasEffect = false;
                    if (stickerFragment != null && stickerFragment.hasStickers()) {
                        effectCallback.setBottomVisible(false);
                    } else {
                        effectCallback.setBottomVisible(true);
                    }
                }
            }

            if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE) {
                saveProgress.setVisibility(View.GONE);
            }
        } else {

            if (saveProgress != null && saveProgress.getVisibility() != View.VISIBLE) {
                saveProgress.setVisibility(View.VISIBLE);
            }

            // Each load gets a new target, so glideTarget always refers to the latest one;
            // Glide.clear on it cancels that load.
            isLoading = true;
            glideTarget = new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                    applyBitmap(bitmap, glideAnimation);
                }

                public void applyBitmap(Bitmap bitmap, GlideAnimation glideAnimation) {
                    int lightIndex = -1;
                    int frameindex = -1;
                    if (effectCallback != null) {
                        lightIndex = effectCallback.getLightIndex();
                    }
                    if (effectCallback != null) {
                        frameindex = effectCallback.getFrameIndex();
                    }

                    Logger.e("frame Size : "
                            + bitmap.getWidth()
                            + " - "
                            + bitmap.getHeight()
                            + " ");
                    // The loaded bitmap becomes the current light overlay; the next
                    // applyLightEffect or onDetach recycles it.
                    lightBitmap = bitmap;

                    if (lightBitmap != null) {
                        Filter group = new Filter();

                        // The host's indices set the layer order. When frameIndex is greater than
                        // lightIndex, or -1, the frame (normal blend) goes first and the light
                        // (screen blend) second; otherwise the light goes first. For example,
                        // light 0 with frame 1 adds the frame before the light.
                        if (lightIndex > -1) {
                            if (frameindex > lightIndex || frameindex == -1) {
                                if (frameBitmap != null && !frameBitmap.isRecycled()) {
                                    FilterChain fc = new FilterChain();
                                    fc.setBlend(FilterChain.BlendMode.NORMALBLEND, frameBitmap);
                                    group.add(fc);
                                }
                                FilterChain fc = new FilterChain();
                                fc.setBlend(FilterChain.BlendMode.SCREENBLEND, lightBitmap);
                                group.add(fc);
                            } else {
                                FilterChain fc = new FilterChain();
                                fc.setBlend(FilterChain.BlendMode.SCREENBLEND, lightBitmap);
                                group.add(fc);
                                if (frameBitmap != null && !frameBitmap.isRecycled()) {
                                    FilterChain fcc = new FilterChain();
                                    fcc.setBlend(FilterChain.BlendMode.NORMALBLEND, frameBitmap);
                                    group.add(fcc);
                                }
                            }
                        } else {
                            // With a negative light index, the chain holds only the light overlay
                            // and no frame.
                            FilterChain fcc = new FilterChain();
                            fcc.setBlend(FilterChain.BlendMode.SCREENBLEND, lightBitmap);
                            group.add(fcc);
                        }

                        if (effectCallback != null) {
                            effectCallback.applyEffectGroup(group);
                            effectCallback.setBottomVisible(false);
                            hasEffect = true;
                        }

                        Logger.e("handleFrame group size " + group.size());
                    }

                    if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE) {
                        saveProgress.setVisibility(View.GONE);
                    }
                    isLoading = false;
                }
            };

            // An open sheet is told that a load has started.
            if (effectSelectSheet != null && effectSelectSheet.isVisible()) {
                effectSelectSheet.notifyLoading();
            }

            // The overlay is fetched as a bitmap without the memory cache, so each pick decodes a
            // fresh bitmap that this fragment may recycle.
            Glide.with(getActivity()).load(url).asBitmap().skipMemoryCache(true).into(glideTarget);
        }
    }

    /**
     * Frame counterpart of applyLightEffect: it builds the frame asset name, clears or loads the
     * frame overlay, pads cut frames to the preview's aspect ratio and chains the result with the
     * current light overlay. The previous frame bitmap is recycled first.
     */
    private void applyFrameEffect() {
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
        String file = "";
        // Only the cut category sets the flag that turns on padding after the load.
        isCutFrame = false;
        switch (selectedFrameType) {
            case TYPE_FRAME_POLAROID: //"Polaroid"
                if (polaroidIndex - 1 == -1) {
                    file = "";
                } else if (polaroidIndex - 1 < 10) {
                    file = "frame_polaroid_0" + (polaroidIndex - 1);
                } else {
                    file = "frame_polaroid_" + (polaroidIndex - 1);
                }
                break;
            case TYPE_FRAME_CUT: //"New Cut"
                isCutFrame = true;
                // The cut assets use the "frame_cut_new_" prefix; for example, cutIndex 3 gives
                // "frame_cut_new_02".
                if (cutIndex - 1 == -1) {
                    file = "";
                } else if (cutIndex - 1 < 10) {
                    file = "frame_cut_new_0" + (cutIndex - 1);
                } else {
                    file = "frame_cut_new_" + (cutIndex - 1);
                }
                break;
            case TYPE_FRAME_BASIC: //"Basic"
                if (basicIndex - 1 == -1) {
                    file = "";
                } else if (basicIndex - 1 < 10) {
                    file = "frame_basic_0" + (basicIndex - 1);
                } else {
                    file = "frame_basic_" + (basicIndex - 1);
                }
                break;
            default:
                break;
        }

        if (saveProgress != null && saveProgress.getVisibility() != View.VISIBLE) {
            saveProgress.setVisibility(View.VISIBLE);
        }

        String url = baseUrl + file + fileExtension;
        Logger.e("! url :" + url);

        // As with light, nothing is applied until the host is ready.
        if (effectCallback == null || !effectCallback.isEffectReady()) return;

        if (file.isEmpty()) {

            int frameIndex = -1;
            int lightIndex = -1;
            if (effectCallback != null) {
                frameIndex = effectCallback.getFrameIndex();
                lightIndex = effectCallback.getLightIndex();
            }

            // With a frame index from the host, the chain is rebuilt with only the light overlay
            // when one is loaded; otherwise the same GlProgram filter replaces it.
            if (frameIndex > -1) {
                Filter group = new Filter();

                if (lightBitmap != null && !lightBitmap.isRecycled()) {
                    FilterChain fc = new FilterChain();
                    fc.setBlend(FilterChain.BlendMode.SCREENBLEND, lightBitmap);
                    group.add(fc);
                }
                if (effectCallback != null) {
                    effectCallback.applyEffectGroup(group);
                    effectCallback.setBottomVisible(false);
                    hasEffect = true;
                }
            } else {
                if (effectCallback != null) {
                    effectCallback.applyEffectGroup(new Filter(new GlProgram()));
                    hasEffect = false;
                    if (stickerFragment != null && stickerFragment.hasStickers()) {
                        effectCallback.setBottomVisible(false);
                    } else {
                        effectCallback.setBottomVisible(true);
                    }
                }
            }

            if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE) {
                saveProgress.setVisibility(View.GONE);
            }
        } else {

            if (saveProgress != null && saveProgress.getVisibility() != View.VISIBLE) {
                saveProgress.setVisibility(View.VISIBLE);
            }

            isLoading = true;
            glideTarget = new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                    applyBitmap(bitmap, glideAnimation);
                }

                public void applyBitmap(Bitmap bitmap, GlideAnimation glideAnimation) {
                    int lightIndex = -1;
                    int frameindex = -1;
                    if (effectCallback != null) {
                        lightIndex = effectCallback.getLightIndex();
                    }
                    if (effectCallback != null) {
                        frameindex = effectCallback.getFrameIndex();
                    }

                    // The loaded bitmap becomes the current frame; for cut frames it is then
                    // replaced by a padded copy.
                    frameBitmap = bitmap;
                    if (frameBitmap != null) {

                        // Pad cut frames with white so they match the preview aspect ratio
                        if (previewWidth < previewHeight && isCutFrame) {
                            // Portrait preview: the frame grows to the preview's height-to-width
                            // ratio. For example, with a 1080x1920 preview and a 1000x1000 frame,
                            // offsetHeight = 1920/1080*1000 = 1777 and top = (1777-1000)/2 = 388.
                            int offsetHeight = (int) (previewHeight
                                    / (float) previewWidth * frameBitmap.getWidth());
                            int top = (int) ((offsetHeight - frameBitmap.getWidth()) / 2f);
                            Paint paint = new Paint();
                            paint.setColor(Color.WHITE);

                            Bitmap bmp = Bitmap.createBitmap(frameBitmap.getWidth(),
                                    offsetHeight, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bmp);
                            // White bands fill the top 388 rows and the bottom 388 rows, and the
                            // frame is drawn into the band between them, here rows 388 to 1389.
                            canvas.drawRect(0, 0, bmp.getWidth(), top, paint);
                            canvas.drawRect(0, bmp.getHeight() - top, bmp.getWidth(),
                                    bmp.getHeight(), paint);
                            canvas.drawBitmap(frameBitmap, new Rect(0, 0,
                                            frameBitmap.getWidth(), frameBitmap.getHeight()),
                                    new Rect(0, top, frameBitmap.getWidth(), offsetHeight - top),
                                    null);
                            // The unpadded bitmap is recycled once copied, so only the padded one
                            // is kept.
                            frameBitmap.recycle();
                            frameBitmap = null;
                            frameBitmap = bmp;
                        } else if (previewWidth > previewHeight && isCutFrame) {
                            // Landscape preview, mirrored: with a 1920x1080 preview and a
                            // 1000-px-wide frame, offsetWidth = 1777, and 388-px white columns are
                            // placed at the left and right edges. A square preview gets no
                            // padding.
                            int offsetWidth = (int) (previewWidth
                                    / (float) previewHeight * frameBitmap.getWidth());
                            int top = (int) ((offsetWidth - frameBitmap.getWidth()) / 2f);
                            Paint paint = new Paint();
                            paint.setColor(Color.WHITE);

                            Bitmap bmp = Bitmap.createBitmap(offsetWidth, frameBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bmp);
                            canvas.drawRect(0, 0, top, bmp.getHeight(), paint);
                            canvas.drawRect(bmp.getWidth() - top, 0, bmp.getWidth(), bmp.getHeight(), paint);
                            canvas.drawBitmap(frameBitmap, new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight()), new Rect(top, 0, bmp.getWidth() - top, bmp.getHeight()), null);
                            frameBitmap.recycle();
                            frameBitmap = null;
                            frameBitmap = bmp;
                        }

                        Filter group = new Filter();
                        // Same ordering rule as for light, seen from the frame side: when
                        // lightIndex is greater than frameindex, or -1, the light goes first and
                        // the frame second; otherwise the frame goes first.
                        if (frameindex > -1) {
                            if (lightIndex > frameindex || lightIndex == -1) {
                                if (lightBitmap != null && !lightBitmap.isRecycled()) {
                                    FilterChain fc = new FilterChain();
                                    fc.setBlend(FilterChain.BlendMode.SCREENBLEND, lightBitmap);
                                    group.add(fc);
                                }
                                FilterChain fc = new FilterChain();
                                fc.setBlend(FilterChain.BlendMode.NORMALBLEND, frameBitmap);
                                group.add(fc);
                            } else {
                                FilterChain fc = new FilterChain();
                                fc.setBlend(FilterChain.BlendMode.NORMALBLEND, frameBitmap);
                                group.add(fc);
                                if (lightBitmap != null && !lightBitmap.isRecycled()) {
                                    FilterChain fcc = new FilterChain();
                                    fcc.setBlend(FilterChain.BlendMode.SCREENBLEND, lightBitmap);
                                    group.add(fcc);
                                }
                            }
                        } else {
                            FilterChain fcc = new FilterChain();
                            fcc.setBlend(FilterChain.BlendMode.NORMALBLEND, frameBitmap);
                            group.add(fcc);
                        }

                        if (effectCallback != null) {
                            effectCallback.applyEffectGroup(group);
                            effectCallback.setBottomVisible(false);
                            hasEffect = true;
                        }

                        Logger.e("handleFrame group size " + group.size());
                    }

                    if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE) {
                        saveProgress.setVisibility(View.GONE);
                    }
                    isLoading = false;
                }
            };

            if (effectSelectSheet != null && effectSelectSheet.isVisible()) {
                effectSelectSheet.notifyLoading();
            }

            Glide.with(getActivity()).load(url).asBitmap().skipMemoryCache(true).into(glideTarget);
        }
    }

    /**
     * Returns the result bitmap with the stickers drawn in, or null when there is no sticker
     * fragment or no sticker is placed. Stickers are loaded first if needed.
     */
    public Bitmap captureStickerBitmap(int left, int top, int bottom) {
        if (stickerFragment != null) {
            if (!stickerFragment.isLoaded()) {
                stickerFragment.loadStickers();
            }

            if (stickerFragment.hasStickers()) {
                return renderStickerBitmap(left, top, bottom);
            }
        }
        return null;
    }

    /**
     * Turns sticker touch on or off; it does nothing before a sticker fragment exists.
     */
    public void setStickerEnabled(boolean touchEnabled) {
        if (stickerFragment != null) {
            stickerFragment.setClickable(touchEnabled, true);
        }
    }

    /**
     * Draws the sticker layer at touchLayout's size, then scales a crop of it onto
     * AppConfig.resultBitmap, which is changed in place and returned. It returns null when the
     * layer cannot be drawn, for example while touchLayout has not been laid out yet.
     */
    private Bitmap renderStickerBitmap(int left, int top, int bottom) {
        Bitmap bmp = null;

        if (stickerFragment != null) {
            if (!stickerFragment.isLoaded()) {
                stickerFragment.loadStickers();
            }
        }

        if (stickerFragment != null
                && stickerFragment.hasStickers()
                && touchLayout != null
                && touchLayout.getWidth() > 0
                && touchLayout.getHeight() > 0) {
            // Touch is turned off before drawing, so the stickers no longer react once they have
            // been rendered.
            stickerFragment.setClickable(false, true);
            Bitmap rootBitmap = Bitmap.createBitmap(touchLayout.getWidth(),
                    touchLayout.getHeight(), Bitmap.Config.ARGB_8888);
            if (rootBitmap == null) {
                Logger.d("Sam", "Can't create bitmap null");
                MemoryUtil.cleanUp();
                return null;
            }

            Canvas canvas = new Canvas(rootBitmap);
            stickerFragment.getStickerView().draw(canvas);

            Canvas photoCanvas = new Canvas(AppConfig.resultBitmap);
            Paint photoPain = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The source crop runs from (left, top) to (width - left, bottom) and is stretched
            // over the whole result. For example, on a 1080x1920 layer with left 0, top 100 and
            // bottom 1500, the crop is (0,100)-(1080,1500).
            photoCanvas.drawBitmap(rootBitmap, new Rect(left, top,
                            rootBitmap.getWidth() - left,
                            rootBitmap.getHeight() - (rootBitmap.getHeight() - bottom)),
                    new Rect(0, 0, AppConfig.resultBitmap.getWidth(), AppConfig.resultBitmap.getHeight()), photoPain);

            if (rootBitmap != null && !rootBitmap.isRecycled()) {
                rootBitmap.recycle();
            }

            // Once drawn into the result, the stickers are removed from the sticker fragment.
            if (stickerFragment.hasStickers()) {
                stickerFragment.clearStickers();
            } else {
                stickerFragment.setPanelVisible(false);
            }

            // The returned bitmap is the shared result bitmap itself, not a copy.
            bmp = AppConfig.resultBitmap;
            MemoryUtil.cleanUp();
        } else {
            MemoryUtil.cleanUp();
        }

        return bmp;
    }

    /**
     * Receives true at the end of the slide-up and false at the end of the slide-down.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean isVisibility);
    }

    public void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    /**
     * Handles flings on touchLayout: a horizontal fling on a light or frame page steps the active
     * category's index, and a downward fling acts as back.
     */
    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        public SwipeListener() {
            super();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Single taps are not handled here and go on to the sticker layer.
            return false;
        }

        /**
         * Any exception is swallowed, and false is always returned, so the fling is never reported
         * as handled.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling is horizontal when it moves more in x than in y, and only pages 1 and 2
                // react to it.
                if (effectAdapters != null && currentPage > 0 && Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                    // A leftward fling longer than swipeDistance moves to the next index, wrapping
                    // at each category's upper bound.
                    if ((e1.getX() - e2.getX()) > swipeDistance) {
                        // The light tab steps its light category, the frame tab its frame category.
                        if (currentPage == 1 && effectAdapters[0] != null && effectAdapters[0].getEffectKind() == TYPE_LIGHT) {
                            switch (effectAdapters[0].getLightType()) {
                                case TYPE_LIGHT_LENS:
                                    // For example, lensIndex 13 wraps to 1, and 5 becomes 6; the
                                    // new index is applied at once, with no repeat check.
                                    if (lensIndex == 13) {
                                        lensIndex = 1;
                                    } else {
                                        lensIndex++;
                                    }
                                    effectAdapters[0].setLensIndex(lensIndex);
                                    break;
                                case TYPE_LIGHT_BOKEH:
                                    if (bokehIndex == 23) {
                                        bokehIndex = 1;
                                    } else {
                                        bokehIndex++;
                                    }
                                    effectAdapters[0].setBokehIndex(bokehIndex);
                                    break;
                                case TYPE_LIGHT_SHAPE:
                                    if (shapeIndex == 21) {
                                        shapeIndex = 1;
                                    } else {
                                        shapeIndex++;
                                    }
                                    effectAdapters[0].setShapeIndex(shapeIndex);
                                    break;
                            }
                            applyLightEffect();
                        } else if (currentPage == 2 && effectAdapters[1] != null && effectAdapters[1].getEffectKind() == TYPE_FRAME) {
                            switch (effectAdapters[1].getFrameType()) {
                                case TYPE_FRAME_POLAROID:
                                    if (polaroidIndex == 30) {
                                        polaroidIndex = 1;
                                    } else {
                                        polaroidIndex++;
                                    }
                                    effectAdapters[1].setPolaroidIndex(polaroidIndex);
                                    break;
                                case TYPE_FRAME_CUT:
                                    if (cutIndex == 40) {
                                        cutIndex = 1;
                                    } else {
                                        cutIndex++;
                                    }
                                    effectAdapters[1].setCutIndex(cutIndex);
                                    break;
                                case TYPE_FRAME_BASIC:
                                    if (basicIndex == 35) {
                                        basicIndex = 1;
                                    } else {
                                        basicIndex++;
                                    }
                                    effectAdapters[1].setBasicIndex(basicIndex);
                                    break;
                            }
                            applyFrameEffect();
                        }
                        // The current page's grid is redrawn so its selection follows the swipe.
                        if (effectAdapters[currentPage - 1] != null) {
                            effectAdapters[currentPage - 1].notifyDataSetChanged();
                        }

                    } else if (effectAdapters != null && (e2.getX() - e1.getX()) > swipeDistance) {
                        // A rightward fling moves to the previous index, and index 1 wraps to the
                        // category's upper bound; for example, bokehIndex 1 becomes 23.
                        if (currentPage == 1 && effectAdapters[0] != null && effectAdapters[0].getEffectKind() == TYPE_LIGHT) {
                            switch (effectAdapters[0].getLightType()) {
                                case TYPE_LIGHT_LENS:
                                    if (lensIndex == 1) {
                                        lensIndex = 13;
                                    } else {
                                        lensIndex--;
                                    }
                                    effectAdapters[0].setLensIndex(lensIndex);
                                    break;
                                case TYPE_LIGHT_BOKEH:
                                    if (bokehIndex == 1) {
                                        bokehIndex = 23;
                                    } else {
                                        bokehIndex--;
                                    }
                                    effectAdapters[0].setBokehIndex(bokehIndex);
                                    break;
                                case TYPE_LIGHT_SHAPE:
                                    if (shapeIndex == 1) {
                                        shapeIndex = 21;
                                    } else {
                                        shapeIndex--;
                                    }
                                    effectAdapters[0].setShapeIndex(shapeIndex);
                                    break;
                            }
                            applyLightEffect();
                        } else if (currentPage == 2 && effectAdapters[1] != null && effectAdapters[1].getEffectKind() == TYPE_FRAME) {
                            switch (effectAdapters[1].getFrameType()) {
                                case TYPE_FRAME_POLAROID:
                                    if (polaroidIndex == 1) {
                                        polaroidIndex = 30;
                                    } else {
                                        polaroidIndex--;
                                    }
                                    effectAdapters[1].setPolaroidIndex(polaroidIndex);
                                    break;
                                case TYPE_FRAME_CUT:
                                    if (cutIndex == 1) {
                                        cutIndex = 40;
                                    } else {
                                        cutIndex--;
                                    }
                                    effectAdapters[1].setCutIndex(cutIndex);
                                    break;
                                case TYPE_FRAME_BASIC:
                                    if (basicIndex == 1) {
                                        basicIndex = 35;
                                    } else {
                                        basicIndex--;
                                    }
                                    effectAdapters[1].setBasicIndex(basicIndex);
                                    break;
                            }
                            applyFrameEffect();
                        }

                        // Unlike the leftward branch, this redraws without checking the adapter
                        // slot for null; a null slot throws, and the catch swallows it.
                        effectAdapters[currentPage - 1].notifyDataSetChanged();
                    }
                } else if (!((e1.getY() - e2.getY()) > swipeDistance) && (e2.getY() - e1.getY()) > swipeDistance) {
                    // The back press is skipped while the sticker panel is visible with stickers
                    // on it.
                    if (!isStickerVisible() || stickerFragment == null || !stickerFragment.hasStickers()) {
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                }
            } catch (Exception e) {
            }
            return false;
        }
    }
}
