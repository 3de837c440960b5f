// Stand-in for the analytics service (Mixpanel), which can't be reached here: it only logs the events.
package com.tallelin.smartcoach;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class MixPanel {

	private static final String TAG = "MixPanel";
	private static MixPanel instance;

	/**
	 * The context is not used; every caller gets the same lazily built instance, and the class
	 * lock guards its creation.
	 */
	public static synchronized MixPanel getInstance(Context context) {
		if (instance == null) instance = new MixPanel();
		return instance;
	}

	public void track(String event) {
		Log.d(TAG, "track " + event);
	}

	public void track(String event, JSONObject properties) {
		Log.d(TAG, "track " + event + " " + properties);
	}

	public void setUserId(String userId) {
		Log.d(TAG, "user " + userId);
	}

	public void flush() {
		Log.d(TAG, "flush");
	}
}
