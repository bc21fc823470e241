/*
 * Static entry point that checks and stores the app key and secret, then passes each other call to
 * the MrnTracker singleton. init must come first, since the tracker reads the stored credentials
 * when it posts.
 */
package com.selvanor.mrn;

import android.content.Context;
import android.util.Log;

import com.selvanor.mrn.utils.MrnUtils;

public class MrnManager {
	public static boolean debugging = false;
	
	public static void init(Context context, String appKey, String secret) {
		// A malformed key returns before anything is stored or a session started.
		if (appKey==null || !MrnUtils.verifyAppKeyFormat(appKey)) {
			Log.e("Hook", "Invalid app key: "+appKey);
			return;
		}
		context.getSharedPreferences("mrn_preferences",Context.MODE_PRIVATE).edit()
				.putString("p_app_key", appKey).putString("p_secret", secret).commit();
		MrnTracker.getInstance(context).startSession();
	}
	
	public static boolean isActivated(Context context) {
		return MrnTracker.getInstance(context).isActivated();
	}
	
	public static void trackCustom(Context context, String data) {
		MrnTracker.getInstance(context).trackCustom(data);
	}
	
	public static void release(Context context) {
		MrnTracker.getInstance(context).release();
	}
	
	public static void uploadQueuedAppEvents(Context context) {
		MrnTracker.getInstance(context).uploadQueuedAppEvents();
	}
}
