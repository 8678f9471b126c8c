/*
 * Keeps AppConstans.netwaorkState at 1 while a network is connected and 0 otherwise. It sets the
 * value once at creation and again on every connectivity broadcast until the service is destroyed.
 */
package com.alneren.android.lianyi.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.alneren.android.lianyi.core.AppConstans;
import com.alneren.android.util.NetworkUtil;

/**
 * 监听网络状态，保存在 AppConstans.netwaorkState
 */
public class ListenNetworkStateService extends Service {

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateNetworkState();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Sets the state before registering, so it is correct even if no broadcast ever arrives.
		updateNetworkState();
		registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void updateNetworkState() {
		AppConstans.netwaorkState = NetworkUtil.isNetworkConnected(this) ? 1 : 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients cannot bind to this service.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
}
