/*
 * Single-method callback through which ripple views report a click, passing the clicked view.
 */
package com.elvaren.base.ui;

import android.view.View;

public interface RippleClickListener {
    public void onClickRipple(View view);
}
