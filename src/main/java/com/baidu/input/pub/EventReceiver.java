/*
 * Broadcast receiver that handles three kinds of intents. "com.baidu.input.mm" results are stored
 * as pending results in ImeState. Package-added and package-changed events pass the intent's data
 * string to ResultUploader. Any other action makes the bound ImeService save to the core. The
 * no-argument constructor leaves imeService null, so with that constructor the last branch does
 * nothing.
 */
package com.baidu.input.pub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.ResultUploader;
import com.baidu.input_spec.ImeService;

public final class EventReceiver extends BroadcastReceiver
{
	private ImeService imeService;

	public EventReceiver(ImeService service)
	{
		imeService = service;
	}
	public EventReceiver() {}

	private final void handleResultIntent(Intent intent)
	{
		// A missing "result" extra reads as 0, which records a pending result with the url
		// "false".
		byte result = intent.getExtras().getByte("result", (byte) 0);
		ImeState.orientationChanged = intent.getExtras().getBoolean("oriChanged", false);
		// Case 1 is stored only when a url is present. Case 0 passes the url "false", so
		// setPendingResult still marks a result as pending. Case 2 passes only the picture path.
		// Other values are ignored.
		switch (result) {
		case 1:
			if (intent.getExtras().getString("url") != null) {
				ImeState.setPendingResult(
						result,
						intent.getStringExtra("url"),
						intent.getStringExtra("verify_code"),
						intent.getStringExtra("til_str"),
						intent.getStringExtra("ttl_notie"),
						null);
			}
			break;
		case 0:
			ImeState.setPendingResult(result,
					"false", null, null, null, null);
			break;
		case 2:
			ImeState.setPendingResult(result, null, null, null,
					null, intent.getStringExtra("pic_path"));
			break;
		}
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		if (intent != null) {
			if (intent.getAction().equals("com.baidu.input.mm")) {
				handleResultIntent(intent);
			}
			else if (intent.getAction().equals(
					"android.intent.action.PACKAGE_ADDED")
					|| intent.getAction().equals(
							"android.intent.action.PACKAGE_CHANGED")) {
				ResultUploader.onPackageChanged(intent.getDataString());
			}
			else if (imeService != null) {
				imeService.save2Core(true);
			}
		}
	}
}
