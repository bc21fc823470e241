/*
 * Stores the referrer text of a market install broadcast in mrn_preferences as p_installReferrer,
 * where the install post picks it up.
 */
package com.selvanor.mrn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/* Keeps the install referrer that the market sends with com.android.vending.INSTALL_REFERRER */
public class MrnBroadcastReceiver extends BroadcastReceiver {
	private final static boolean D = true;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer=intent.getStringExtra("referrer");
		if (D) Log.d("Hook", "Install referrer: "+referrer);
		// commit writes synchronously, and a missing extra gives null, which removes any earlier
		// referrer.
		context.getSharedPreferences("mrn_preferences",Context.MODE_PRIVATE).edit()
				.putString("p_installReferrer", referrer).commit();
	}
}
