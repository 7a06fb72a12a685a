package com.cysavan.android.gpulumera.common.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.cysavan.android.gpulumera.common.AppConfig;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.display.DisplayHelper;

/**
 * A panel of the camera screen that follows the current filter: its view (filter_down in the
 * subclass's layout) shows above the bottom bar, or hides behind it.
 */
public abstract class BasePanelFragment extends Fragment {
    protected View filterDownView;
    protected DisplayHelper displayHelper;

    public abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        filterDownView = view.findViewById(R.id.filter_down);
        return view;
    }

    @Override
    public void onDestroyView() {
        filterDownView = null;
        super.onDestroyView();
    }

    public ActivityCameraInternal getHostActivity() {
        return (ActivityCameraInternal) getActivity();
    }

    protected boolean isAnimationEnabled() {
        return false;
    }

    protected int getAnimationDuration() {
        return 0;
    }

    protected abstract void updateForFilter(FilterVo data, boolean animate);

    protected void updatePanelVisibility(boolean visible, boolean animate) {
        setPanelVisible(visible, animate && isAnimationEnabled());
    }

    public abstract void setPanelVisible(boolean visible, boolean animate);

    /** The panel's distance from the screen bottom: the bottom bar's height. */
    protected int getDefaultBottomMargin() {
        return AppConfig.bottomBarHeight;
    }

    /** For the store and premium pages' filters (categories -2 and -1): higher by filter_down_alternate_margin. */
    protected int getAlternateBottomMargin() {
        return AppConfig.bottomBarHeight + getResources().getDimensionPixelSize(R.dimen.filter_down_alternate_margin);
    }
}
