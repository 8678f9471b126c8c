/*
 * Feeds a grid of picture cells from a list of maps, drawing each item's "bitmap" value into the
 * cell's image view. The list is shared by reference, so the owner's additions appear after
 * notifyDataSetChanged.
 */
package com.alneren.android.lianyi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alneren.android.lianyi.R;

import java.util.HashMap;
import java.util.List;

/**
 * 发帖页面的图片格子：显示每项的 "bitmap"
 */
public class PostPictureAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<HashMap<String, Object>> mList;

	public PostPictureAdapter(Context context, List<HashMap<String, Object>> list) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.gv_item_post_picture_layout, parent, false);
		}
		((ImageView) convertView.findViewById(R.id.post_picture_iv))
				.setImageBitmap((Bitmap) mList.get(position).get("bitmap"));
		return convertView;
	}
}
