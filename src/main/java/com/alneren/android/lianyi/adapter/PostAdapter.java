/*
 * Binds a list of string maps to post list rows, filling each row's title and type from the
 * "title" and "type" keys. The list is held by reference, so the owner changes it and then calls
 * notifyDataSetChanged.
 */
package com.alneren.android.lianyi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alneren.android.lianyi.R;

import java.util.List;
import java.util.Map;

/**
 * 帖子列表：每行显示标题和类型
 */
public class PostAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<Map<String, String>> mList;

	public PostAdapter(Context context, List<Map<String, String>> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it moves when items are inserted before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.lv_item_post_list_layout, parent, false);
		}
		// Rows are reused through convertView, so both texts are set on every call; a map without
		// a key gives null for that text.
		Map<String, String> map = mList.get(position);
		((TextView) convertView.findViewById(R.id.post_title_tv)).setText(map.get("title"));
		((TextView) convertView.findViewById(R.id.classify_tv)).setText(map.get("type"));
		return convertView;
	}
}
