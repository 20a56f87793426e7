/*
 * Requests a fixed URL by GET and stores the JSON reply's integer "status" in preference 1805. A
 * null body stores 0.
 */
package com.baidu;

import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerStatusHandler extends HttpTask {
	public ServerStatusHandler() {
		super(null);
		usePost = false;
		url = ResourceStrings.urls[32];
	}
	@Override
	protected final void onResponse(byte[] result) throws JSONException {
		int status = 0;
		if(result!=null&&ImeState.prefs !=null){
			// optInt gives 0 for a missing key; a body that is not JSON throws JSONException to
			// the caller.
			status = new JSONObject(new String(result)).optInt("status");
		}
		if(ImeState.prefs!=null){
			ImeState.prefs.setInt(1805, status);
		}
	}
}
