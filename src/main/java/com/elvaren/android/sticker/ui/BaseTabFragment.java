package com.elvaren.android.sticker.ui;

import android.support.v4.app.Fragment;

/**
 * A fragment that is itself a TabSelectionListener. tabListener is null until set.
 */
public abstract class BaseTabFragment extends Fragment implements TabSelectionListener {

    protected TabSelectionListener tabListener;

    /**
     * Set the {@link TabSelectionListener} held by this fragment.
     */
    public void setTabListener(TabSelectionListener listener) {
        this.tabListener = listener;
    }

}
