/*
 * Lets JavaScript in the invite page read the sender name, send an invitation to a phone number
 * and close the host activity. The host sets the sender name and the virtual-number choice before
 * the page calls in. sendInvitation then either posts to the service with the app key and the
 * secret kept in mrn_preferences, or sends the text itself as an SMS.
 */
package com.selvanor.age;

import android.app.Activity;
import android.content.Context;
import android.telephony.SmsManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvanor.mrn.utils.MrnHttpHelper;

import org.json.JSONObject;

/* The invite page's JavaScript interface, "agesdk" */
public class WebViewBridge {
	private final static boolean D = true;
	private Activity mActivity;
	private String appKey;
	private String senderName;
	private boolean useVirtualNumber;
	
	public WebViewBridge(Activity activity, WebView webView, String appKey) {
		mActivity=activity;
		this.appKey=appKey;
	}
	
	public void setUseVirtualNumber(boolean useVirtualNumber) {
		this.useVirtualNumber=useVirtualNumber;
	}
	
	public void setSenderName(String senderName) {
		this.senderName=senderName;
	}
	
	@JavascriptInterface
	public String getSenderName() {
		return senderName;
	}
	
	/* Sends the invitation to the number: from the service's virtual number, or as an SMS from the device */
	@JavascriptInterface
	public boolean sendInvitation(String phoneNumber) {
		// A null sender name becomes "A friend", and the link points at this app's own store page,
		// e.g. package com.game gives details?id=com.game.
		String message=(senderName!=null?senderName:"A friend")+" invites you: https://play.google.com/store/apps/details?id="
				+mActivity.getPackageName();
		if (D) Log.d("Hook", "sendInvitation to "+phoneNumber+", useVirtualNumber="+useVirtualNumber);
		try {
			if (useVirtualNumber) {
				String secret=mActivity.getSharedPreferences("mrn_preferences",Context.MODE_PRIVATE).getString("p_secret", null);
				JSONObject body=new JSONObject();
				body.put("phone", phoneNumber);
				body.put("senderName", senderName);
				body.put("message", message);
				return MrnHttpHelper.doPost(appKey, secret, "/invite/sendinvite", body).isSuccess();
			}
			// true here means the text was handed to SmsManager, not that it was delivered; any
			// exception on either path returns false.
			SmsManager.getDefault().sendTextMessage(phoneNumber, null, message, null, null);
			return true;
		} catch (Exception e) {
			Log.e("Hook", e.toString());
			return false;
		}
	}
	
	@JavascriptInterface
	public void close() {
		mActivity.finish();
	}
}
