/*
 * A dialog in the CustomDialog style whose content, the progress_dialog layout, is set in the
 * constructor.
 */
package com.alneren.android.lianyi.view;

import android.app.Activity;
import android.app.Dialog;

import com.alneren.android.lianyi.R;

/**
 * 加载中对话框
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Activity activity) {
		super(activity, R.style.CustomDialog);
		setContentView(R.layout.progress_dialog);
	}
}
