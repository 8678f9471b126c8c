/*
 * Shows the user's personal hub: a nickname and portrait read from stored preferences, and four
 * rows that each open another screen when tapped. A single instance is shared through getInstance
 * and cleared in onDestroy.
 */
package com.alneren.android.lianyi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alneren.android.lianyi.ManagePasswordActivity;
import com.alneren.android.lianyi.PostListActivity;
import com.alneren.android.lianyi.R;
import com.alneren.android.lianyi.SelfDataActivity;
import com.alneren.android.lianyi.util.LogUtil;
import com.alneren.android.util.PreferencesUtil;
import com.alneren.android.util.StringUtil;

public class SelfCenterFragment extends BaseFragment implements View.OnClickListener {
    private static SelfCenterFragment instance = null;
    private RelativeLayout mSelfDataLayout, mPostLayout, mManagePswLayout, mCollectionLayout;
    private ImageView portraitIv = null;
    private TextView nicknameTv = null;
    private PreferencesUtil mPreferencesUtil = null;

    /**
     * Creates the shared fragment on first call and returns it until onDestroy nulls it.
     */
    public static SelfCenterFragment getInstance() {
        if(instance == null) {
            instance = new SelfCenterFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.self_center_layout, container, false);

        mSelfDataLayout = (RelativeLayout)rootView.findViewById(R.id.self_data_layout);
        mPostLayout = (RelativeLayout)rootView.findViewById(R.id.my_post_layout);
        mManagePswLayout = (RelativeLayout)rootView.findViewById(R.id.manage_password_layout);
        mCollectionLayout = (RelativeLayout)rootView.findViewById(R.id.my_collection_layout);

        portraitIv = (ImageView)rootView.findViewById(R.id.portrait_iv);
        nicknameTv = (TextView)rootView.findViewById(R.id.nickname_tv);

        mSelfDataLayout.setOnClickListener(this);
        mPostLayout.setOnClickListener(this);
        mManagePswLayout.setOnClickListener(this);
        mCollectionLayout.setOnClickListener(this);

        // Profile values are read each time the view is built, so changes saved elsewhere show up
        // only after it is rebuilt. An empty nickname or portrait URL leaves the layout's default
        // in place.
        mPreferencesUtil = PreferencesUtil.getInstance(getActivity(), "lianyi");
        String nickname = mPreferencesUtil.getString("nickname");
        if(StringUtil.isNotEmpty(nickname)) {
            nicknameTv.setText(nickname);
        }
        String portraitUrl = mPreferencesUtil.getString("portraitUrl");

        if(StringUtil.isNotEmpty(portraitUrl)) {
            // finalBitmap, inherited from BaseFragment, loads the stored portrait URL into the
            // image view.
            finalBitmap.display(portraitIv, portraitUrl);
        }
        LogUtil.i(TAG, "onCreateView()--> nickname=" + nickname + "; portraitUrl=" + portraitUrl);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The post and collection rows both open PostListActivity and differ only by the "type"
        // extra, 4 or 5. Only these four rows register this listener, so one branch always sets
        // the target class.
        Intent intent = new Intent();
        if(v == mSelfDataLayout) {
            intent.setClass(getActivity(), SelfDataActivity.class);
        } else if(v == mPostLayout) {
            intent.setClass(getActivity(), PostListActivity.class);
            intent.putExtra("type", 4);
        } else if(v == mCollectionLayout) {
            intent.setClass(getActivity(), PostListActivity.class);
            intent.putExtra("type", 5);
        } else if(v == mManagePswLayout) {
            intent.setClass(getActivity(), ManagePasswordActivity.class);
        }
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the shared reference makes the next getInstance call build a new fragment.
        if(instance != null) {
            instance = null;
        }
    }
}
