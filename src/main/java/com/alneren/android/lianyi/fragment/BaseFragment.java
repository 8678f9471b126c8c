/*
 * Gives each fragment a log tag taken from its runtime class name. Once onCreate has run, it also
 * provides an HTTP client and a bitmap loader that caches under Globals.IMAGE_PATH.
 */
package com.alneren.android.lianyi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alneren.android.lianyi.core.Globals;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;

public class BaseFragment extends Fragment {

	public String TAG = getClass().getSimpleName();
	public FinalHttp finalHttp = null;
	public FinalBitmap finalBitmap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finalHttp = new FinalHttp();
		finalBitmap = FinalBitmap.create(getActivity(), Globals.IMAGE_PATH);
	}
}
