/*
 * Starts ListenNetworkStateService when the application process is created, before any activity
 * opens.
 */
package com.alneren.android.lianyi;

import android.app.Application;
import android.content.Intent;

import com.alneren.android.lianyi.service.ListenNetworkStateService;

public class BaseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		startService(new Intent(getApplicationContext(), ListenNetworkStateService.class));
	}
}
