/* Plain stand-in for the Mobvista SDK (com.mobvista.msdk), which hosts the app wall: not the real SDK. */
package com.mobvista.msdk.base.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
