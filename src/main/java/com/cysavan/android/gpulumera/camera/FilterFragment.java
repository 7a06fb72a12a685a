/*
 * Bottom panel holding a strength slider for the host activity's current filter, plus a separate
 * filterDownView that slides in or out. updateForFilter shows the panel only for filters that are
 * neither original nor locked, and moves the slider to the filter's strength. Dragging the slider
 * writes the new strength back into the filter and selects it again through the host activity.
 * setPanelVisible takes a bottom margin from the host's pending filter id or the current filter's
 * category, and uses it to place filterDownView, either at once or with a 300 ms animation.
 */
package com.cysavan.android.gpulumera.camera;

import android.animation.Animator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.cysavan.android.gpulumera.common.fragment.BasePanelFragment;
import com.cysavan.android.gpulumera.ui.FilterSeekBar;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.ui.StartPointSeekBar;

public class FilterFragment extends BasePanelFragment {
    /**
     * Null until onCreateView runs; updateForFilter checks for that before using it.
     */
    private FilterSeekBar seekBar;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_filter;
    }

    /** The strength slider: moving it gives the current filter that strength and applies it again. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        seekBar = (FilterSeekBar) view.findViewById(R.id.sb_filter);
        seekBar.setPaintColor(getResources().getColor(R.color.filter_seekbar_value));
        seekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onValueChanged(StartPointSeekBar bar, double value) {
                // Slider values are truncated to int for both the comparison and setStrength, e.g.
                // 57.8 becomes 57. With no current filter nothing happens.
                FilterVo filter = (FilterVo) getHostActivity().getCurrentFilter();
                // updateForFilter's setValue reports the strength the filter has already
                if (filter != null && filter.getStrength() != (int) value) {
                    filter.setStrength((int) value);
                    // Passes the same filter object, now holding the new strength, back to the
                    // host.
                    getHostActivity().selectFilter(filter);
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getHostActivity() != null) {
        }
    }

    // for Animation
    @Override
    protected boolean isAnimationEnabled() {
        return true;
    }

    @Override
    protected int getAnimationDuration() {
        // Same 300 ms as the filterDownView animations in setPanelVisible.
        return 300;
    }

    @Override
    protected void updateForFilter(FilterVo data, boolean animate) {
        // The panel is hidden for the original filter and for locked filters, and shown for any
        // other.
        updatePanelVisibility(!data.isOriginal() && !data.isLocked(), animate);
        // Before onCreateView the slider is still null, so only the panel visibility is updated.
        if (seekBar != null) {
            seekBar.setValue(data.getStrength());
        }
    }

    @Override
    public void setPanelVisible(final boolean visible, boolean animate) {
        // A pending filter id takes precedence over the current filter. Pending ids -2 and -1, and
        // a current filter of category -2 or -1, get the alternate margin; all others the default. With no host activity the default
        // margin stays.
        int bottom_margin = getDefaultBottomMargin();
        if (getHostActivity() != null) {
            if (getHostActivity().getPendingFilterId() == null) {
                if (getHostActivity().getCurrentFilter() != null) {
                    if (((FilterVo)getHostActivity().getCurrentFilter()).getCategory() == -2 || ((FilterVo)getHostActivity().getCurrentFilter()).getCategory() == -1) {
                        bottom_margin = getAlternateBottomMargin();
                    } else {
                        bottom_margin = getDefaultBottomMargin();
                    }
                }
            } else {
                if (getHostActivity().getPendingFilterId() == -2 || getHostActivity().getPendingFilterId() == -1) {
                    bottom_margin = getAlternateBottomMargin();
                } else {
                    bottom_margin = getDefaultBottomMargin();
                }
            }
        }

        if (filterDownView != null) {
            // Hidden offset: the translation is the margin minus the bottom bar height, e.g. 300 -
            // 120 = 180.
            final int fy = bottom_margin - AppConfig.bottomBarHeight;
            // Created on first use and kept in the inherited field for later calls.
            if (displayHelper == null) {
                displayHelper = DisplayHelper.getInstance(getContext());
            }
            // Shown position from the top of the screen: screen height minus margin, view height
            // and the extra gap, e.g. 1920 - 300 - 100 - 20 = 1500.
            final float y = AppConfig.screenSize.y - bottom_margin - filterDownView.getHeight() - displayHelper.dimenIdToJpPx(R.dimen.filter_down_margin_bottom);
            filterDownView.setAlpha(1);
            if (animate) {
                // Makes the view visible when a show animation starts and sets it GONE when a hide
                // animation ends, so it stays on screen for the whole slide in either direction;
                // cancel and repeat do nothing.
                Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        if (filterDownView != null) {
                            if (visible) {
                                filterDownView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (filterDownView != null) {
                            if (!visible) {
                                filterDownView.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                };

                if (visible) {
                    // Showing animates the absolute y, while hiding animates translationY, so the
                    // two end states are set through different properties.
                    filterDownView.animate().setListener(listener).setDuration(300).y(y).start();
                } else {
                    filterDownView.animate().setListener(listener).setDuration(300).translationY(fy).start();
                }
            } else {
                if (visible) {
                    filterDownView.setY(y);
                } else {
                    filterDownView.setTranslationY(fy);
                }
                // Without animation a hidden view becomes INVISIBLE, not GONE, so it keeps its
                // layout space, unlike the end of the animated hide.
                filterDownView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
}
