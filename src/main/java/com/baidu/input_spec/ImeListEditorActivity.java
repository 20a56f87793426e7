/*
 * Shows the list editor layout, with no title bar when ImeState.isPortrait is false or densityX is
 * at most 0.75, and finishes on any configuration change.
 */
package com.baidu.input_spec;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import com.baidu.input.pub.ImeState;

public class ImeListEditorActivity extends Activity {
	/**
	 * 创建
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The title feature must be chosen before setContentView below.
		if (!ImeState.isPortrait
				|| ImeState.densityX <= 0.75F)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		else
			setTitle(R.string.editlist);
		setContentView(R.layout.listeditor);
	}

	/**
	 * 配置更改
	 */
	@Override
	public final void onConfigurationChanged(Configuration newc) {
		super.onConfigurationChanged(newc);
		// go back to previous screen
		finish();
	}
}
