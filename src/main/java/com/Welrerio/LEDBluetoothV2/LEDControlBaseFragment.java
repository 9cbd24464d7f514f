/*
 * Gives control-tab fragments typed access to their host LEDControlTabFragmentActivityBase.
 */
package com.Welrerio.LEDBluetoothV2;

import android.support.v4.app.Fragment;

public abstract class LEDControlBaseFragment extends Fragment {
	/* 获取父Activity */
	public LEDControlTabFragmentActivityBase getBaseActivity() {
		return (LEDControlTabFragmentActivityBase) getActivity();
	}
}
