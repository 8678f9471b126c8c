/*
 * Common base for the app's activities. onCreate records the activity and its application context,
 * registers the activity with AppManager, creates a FinalBitmap loader that caches under
 * Globals.IMAGE_PATH and a FinalHttp client, and prepares a CustomDialog that back can cancel but
 * outside touches cannot. Subclasses must call super.onCreate before they use these public fields.
 */
package com.alneren.android.lianyi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.alneren.android.core.AppManager;
import com.alneren.android.lianyi.core.Globals;
import com.alneren.android.lianyi.view.CustomDialog;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalFragmentActivity;
import net.tsz.afinal.FinalHttp;

public class BaseActivity extends FinalFragmentActivity {
	
	public String TAG = getClass().getSimpleName();//成员变量（activity名称）
	public FinalBitmap finalBitmap = null;
	public FinalHttp finalHttp = null;
	public Activity activity = null;
	public Context context = null;
	public Bundle bundle = null;
	public CustomDialog mDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = this;
		context = activity.getApplicationContext();
		AppManager.getAppManager().addActivity(activity);
		
		finalBitmap = FinalBitmap.create(context, Globals.IMAGE_PATH);
		finalHttp = new FinalHttp();
		
		bundle = getIntent().getExtras();
		// After onCreate the bundle is never null, so subclasses can read extras without checking.
		if(null == bundle) {
			bundle = new Bundle();
		}
		
		mDialog = new CustomDialog(activity);
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(false);
	}
}
