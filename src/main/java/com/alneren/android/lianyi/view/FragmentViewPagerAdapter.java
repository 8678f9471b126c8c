/*
 * Serves a fixed list of fragments to a ViewPager and registers itself as that pager's page change
 * listener. It forwards only page selections to an optional OnExtraPageChangeListener.
 */
package com.alneren.android.lianyi.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.List;

/**
 * ViewPager 的 Fragment 适配器，页面切换时通知 OnExtraPageChangeListener
 */
public class FragmentViewPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

	private final List<Fragment> mFragments;
	private OnExtraPageChangeListener mListener = null;

	public FragmentViewPagerAdapter(FragmentManager fm, ViewPager viewPager, List<Fragment> fragments) {
		super(fm);
		mFragments = fragments;
		// setOnPageChangeListener keeps a single listener, so this replaces any listener set on
		// the pager before.
		viewPager.setOnPageChangeListener(this);
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	public void setOnExtraPageChangeListener(OnExtraPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onPageSelected(int position) {
		// Selections made before a listener is set are ignored.
		if (mListener != null) {
			mListener.onExtraPageSelected(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * A class with a no-op method, so a subclass overrides onExtraPageSelected only if it needs
	 * it.
	 */
	public static class OnExtraPageChangeListener {
		public void onExtraPageSelected(int position) {
		}
	}
}
