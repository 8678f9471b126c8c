/*
 * Shows two entries that open the post list screen with type 2 or 3. One static instance is reused
 * until the fragment is destroyed.
 */
package com.alneren.android.lianyi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alneren.android.lianyi.PostListActivity;
import com.alneren.android.lianyi.R;

/**
 * 交流经验：两个栏目，打开帖子列表 type 2、3
 */
public class ExchangeExperiencesFragment extends BaseFragment implements View.OnClickListener {
	private static ExchangeExperiencesFragment instance = null;

	public static ExchangeExperiencesFragment getInstance() {
		if (instance == null) {
			instance = new ExchangeExperiencesFragment();
		}
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.exchange_experiences_fragment_layout, container, false);
		rootView.findViewById(R.id.exchange_experiences_item_1_layout).setOnClickListener(this);
		rootView.findViewById(R.id.exchange_experiences_item_2_layout).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(getActivity(), PostListActivity.class);
		// Only the first entry's id is tested, so any other clicked view, including the second
		// entry, maps to type 3.
		intent.putExtra("type", v.getId() == R.id.exchange_experiences_item_1_layout ? 2 : 3);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the static reference makes getInstance build a fresh fragment instead of
		// returning the destroyed one.
		instance = null;
	}
}
