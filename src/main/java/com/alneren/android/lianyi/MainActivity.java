/*
 * Hosts the app's five main sections as fragments in a swipeable pager, with a row of five tab
 * labels that highlight the current page. Taps, swipes and returns to the screen all go through
 * setTabItem, which records the requested position, then moves the pager and recolours the tabs.
 * Positions 3 and 4 need AppConstans.loginStatus to equal 1; otherwise setTabItem opens
 * LoginActivity instead. The Back key never leaves directly: it must be pressed again before the
 * service is stopped and every activity is finished.
 */
package com.alneren.android.lianyi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alneren.android.core.AppManager;
import com.alneren.android.lianyi.core.AppConstans;
import com.alneren.android.lianyi.fragment.ExchangeExperiencesFragment;
import com.alneren.android.lianyi.fragment.HomepageFragment;
import com.alneren.android.lianyi.fragment.PostFragment;
import com.alneren.android.lianyi.fragment.SelfCenterFragment;
import com.alneren.android.lianyi.fragment.SharePrivacyFragment;
import com.alneren.android.lianyi.service.ListenNetworkStateService;
import com.alneren.android.lianyi.util.LogUtil;
import com.alneren.android.lianyi.view.FragmentViewPagerAdapter;
import com.alneren.android.util.BackToExitUtil;
import com.alneren.android.util.ToastUtil;

import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * ============================================================================
 * Description: 主界面入口
 * ============================================================================
 */
public class MainActivity extends BaseActivity {
	/**
	 * The pager's page index is the same position number that setTabItem and onClick use.
	 */
	@ViewInject(id = R.id.pager)
	ViewPager mPager;
	/**
	 * The tab labels are in pager order, 0 to 4; the afinal annotation binds each one to its view
	 * id and names onClick as its click handler.
	 */
	@ViewInject(id = R.id.homepage_tv, click = "onClick")
	TextView mHomepageTv;
	@ViewInject(id = R.id.share_privacy_tv, click = "onClick")
	TextView mShareSecretTv;
	@ViewInject(id = R.id.exchange_experiences_tv, click = "onClick")
	TextView mExchangeExpTv;
	@ViewInject(id = R.id.send_posts_tv, click = "onClick")
	TextView mPostsTv;
	@ViewInject(id = R.id.self_center_tv, click = "onClick")
	TextView mSelfCenterTv;
	
	/**
	 * This decides whether a Back press is the confirming second press.
	 */
	private BackToExitUtil mBackToExit = null;
	private ArrayList<Fragment> mFragmentsList = null;
	private FragmentViewPagerAdapter mAdapter = null;
	/**
	 * Holds the last position passed to setTabItem; it is recorded even when the login gate
	 * refuses it, so onResume can retry that position after the user returns from login.
	 */
	private int mCurrentPager = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		
		mBackToExit = new BackToExitUtil();
		// The list order fixes the tab positions: 0 homepage, 1 share privacy, 2 exchange
		// experiences, 3 posts, 4 self centre. The indices hard-coded in onClick, onResume and
		// setTabItem depend on this order.
		mFragmentsList = new ArrayList<Fragment>();
		mFragmentsList.add(HomepageFragment.getInstance());
		mFragmentsList.add(SharePrivacyFragment.getInstance());
		mFragmentsList.add(ExchangeExperiencesFragment.getInstance());
		mFragmentsList.add(PostFragment.getInstance());
		mFragmentsList.add(SelfCenterFragment.getInstance());
		
		mAdapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), mPager, mFragmentsList);
		mPager.setAdapter(mAdapter);
		
		// Swipes also go through setTabItem, so swiping to page 3 while logged out opens the login
		// page. In that case the pager has already moved, but the highlight stays on the old tab.
		mAdapter.setOnExtraPageChangeListener(new FragmentViewPagerAdapter.OnExtraPageChangeListener(){
			@Override
			public void onExtraPageSelected(int position) {
				super.onExtraPageSelected(position);
				setTabItem(position);
			}
		});
		
		// Starting through setTabItem leaves exactly one tab highlighted from the first frame.
		setTabItem(0);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Say a logged-out user taps tab 4: mCurrentPager becomes 4 and login opens. If they come
		// back still logged out, this resets to tab 0. If they logged in, the next branch calls
		// setTabItem(4), which now passes the gate and actually shows the page.
		if(AppConstans.loginStatus != 1 
				&& (mCurrentPager == 3 || mCurrentPager == 4)){  //未登录，且已发布、个人中心页面被选中 
			setTabItem(0);
		} else if(AppConstans.loginStatus == 1 
				&& (mCurrentPager == 3 || mCurrentPager == 4)){ //已登录，且已发布、个人中心页面被选中
			setTabItem(mCurrentPager);
		}
	}


	/**
	 * Each label maps to its fixed pager position; any other view is ignored.
	 */
	public void onClick(View v) {
		if(v == mHomepageTv){   //首页
			setTabItem(0);
		} else if(v == mShareSecretTv){  //分享隐私
			setTabItem(1);
		} else if(v == mExchangeExpTv){  //交流经验
			setTabItem(2);
		} else if(v == mPostsTv){  //已发布
			setTabItem(3);
		} else if(v == mSelfCenterTv){  //个人中心
			setTabItem(4);
		}
	}
	
	/**
	 * Callers may pass any position, but only 0 to 4 change the highlight.
	 */
	public void setTabItem(int position){
		mCurrentPager = position;
		LogUtil.e(TAG, "setTabItem()......mCurrentPager=" + mCurrentPager + "; loginStatus=" + AppConstans.loginStatus);
		//需要登录才能访问的tab(未登录，且已发布、个人中心页面被选中)
		if(AppConstans.loginStatus != 1 
				&& (position == 3 || position == 4)){
			// When refused, setTabItem neither moves the pager nor recolours the tabs; it only
			// asks the user to log in.
			ToastUtil.show(context, R.string.tips_please_login);
			startActivity(new Intent(context, LoginActivity.class));  //跳转至登录页面
			return;
		}
		// The switch paints the chosen tab with the pressed colour and resets the other four, so
		// exactly one tab stays highlighted.
		mPager.setCurrentItem(position);
		switch (position) {
		case 0:
			mHomepageTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg_pressed));
			mShareSecretTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			mExchangeExpTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			mPostsTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			mSelfCenterTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			break;
		case 1:
			mHomepageTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			mShareSecretTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg_pressed));
			mExchangeExpTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			mPostsTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			mSelfCenterTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			break;
		case 2:
			mHomepageTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			mShareSecretTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			mExchangeExpTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg_pressed));
			mPostsTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			mSelfCenterTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			break;
		case 3:
			mHomepageTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			mShareSecretTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			mExchangeExpTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			mPostsTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg_pressed));
			mSelfCenterTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			break;
		case 4:
			mHomepageTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			mShareSecretTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			mExchangeExpTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			mPostsTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg));
			mSelfCenterTv.setBackgroundColor(getResources().getColor(R.color.main_tap_bar_bg_pressed));
			break;
		// An out-of-range position has still been passed to setCurrentItem, but the tab colours
		// are left as they were.
		default:
			break;
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every Back press is consumed here, returning true, so the activity is never closed by
		// the default Back handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){  //双击事件
			pressAgainToExit();
		} else{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	/**
	 * The first press, or any press for which isExit() is false, only shows a toast and calls
	 * doExitInOneSecond. A press while isExit() is true does the full shutdown.
	 */
	private void pressAgainToExit(){
		if(mBackToExit.isExit()){
			// The network listener service is stopped explicitly because finishing the activities
			// is not done by this code to stop it.
			stopService(new Intent(getApplicationContext(), ListenNetworkStateService.class));
			if(mFragmentsList != null){
				mFragmentsList.clear();
				mFragmentsList = null;
			}
			// This closes every activity that AppManager tracks, not just this one.
			AppManager.getAppManager().finishAllActivity();
		} else {
			ToastUtil.show(getBaseContext(), R.string.again_back_to_exit);
			mBackToExit.doExitInOneSecond();
		}
	}
	
}
