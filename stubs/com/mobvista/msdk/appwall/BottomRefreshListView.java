/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.appwall;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/** A list that asks for more when the user's scroll stops at its end, showing the bottom view meanwhile. */
public class BottomRefreshListView extends ListView implements AbsListView.OnScrollListener {
    private View bottomView;
    private OnScrollBottomListener listener;
    private boolean loading;

    public BottomRefreshListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public void setBottomView(View view) {
        bottomView = view;
        bottomView.setVisibility(View.GONE);
        addFooterView(view, null, false);
    }

    public void setOnScroolBottomListener(OnScrollBottomListener listener) {
        this.listener = listener;
    }

    public void finishLoading() {
        loading = false;
        if (bottomView != null) {
            bottomView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        if (state == SCROLL_STATE_IDLE && !loading && listener != null && getLastVisiblePosition() == getCount() - 1) {
            loading = true;
            if (bottomView != null) {
                bottomView.setVisibility(View.VISIBLE);
            }
            listener.onScrollBottom();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
    }

    public interface OnScrollBottomListener {
        void onScrollBottom();
    }
}
