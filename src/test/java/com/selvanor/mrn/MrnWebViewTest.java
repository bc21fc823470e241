/*
 * Starts the MrnWebView activity in its two modes and checks what its WebView loads and how it
 * handles links, HTTP auth and the invite page's JavaScript interface. setUp stores the app key
 * and secret directly, so no init or tracker is involved. The virtual-number case posts to a local
 * MrnServiceStub.
 */
package com.selvanor.mrn;

import static com.selvanor.mrn.MrnManagerTest.APP_KEY;
import static com.selvanor.mrn.MrnManagerTest.SECRET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvanor.age.WebViewBridge;
import com.selvanor.mrn.stubs.MrnServiceStub;
import com.selvanor.mrn.utils.CryptString;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

/* The offer wall and the invite page */
@RunWith(RobolectricTestRunner.class)
public class MrnWebViewTest {
	private static final String OFFER_WALL = "https://offers.example/service/install/ow/";
	/**
	 * Paging query that the offer wall address ends with, after the encrypted part.
	 */
	private static final String PAGING = "?fr=0&size=10";
	
	private Context context;
	private SharedPreferences prefs;
	
	@Before
	public void setUp() {
		context=RuntimeEnvironment.getApplication();
		prefs=context.getSharedPreferences("mrn_preferences", Context.MODE_PRIVATE);
		// Written straight to preferences, where MrnManager.init would store them.
		prefs.edit().putString("p_app_key", APP_KEY).putString("p_secret", SECRET).commit();
	}
	
	private static WebView webViewOf(Activity activity) {
		// The activity's WebView is the first child of its content view.
		return (WebView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
	}
	
	/**
	 * ad_type 0 opens the offer wall and 1 the invite page, as the two tests use them.
	 */
	private static Activity start(int adType) {
		Intent intent=new Intent(RuntimeEnvironment.getApplication(), MrnWebView.class).putExtra("ad_type", adType);
		return Robolectric.buildActivity(MrnWebView.class, intent).setup().get();
	}
	
	@Test
	public void offerWallLoadsTheEncryptedAddressAndOpensMarketLinks() throws Exception {
		prefs.edit().putString("p_install_key", "install-1").commit();
		Location gps=new Location(LocationManager.GPS_PROVIDER);
		gps.setLatitude(1.5);
		gps.setLongitude(2.25);
		LocationManager lm=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Gives the offer wall a location fix to put into its address.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		
		Activity activity=start(0);
		WebView webView=webViewOf(activity);
		String url=shadowOf(webView).getLastLoadedUrl();
		assertTrue(url.startsWith(OFFER_WALL) && url.endsWith(PAGING));
		String query=url.substring(OFFER_WALL.length(), url.length()-PAGING.length());
		// The part between base and paging decrypts with the app key to the install key and
		// latitude,longitude, here 1.5,2.25.
		assertEquals("installKey=install-1&location=1.5,2.25", new CryptString(APP_KEY).decryptBase64(query));
		
		WebViewClient client=shadowOf(webView).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps/details?id=com.game"));
		assertEquals("market://details?id=com.game", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.other"));
		assertEquals("market://details?id=com.other", shadowOf(activity).getNextStartedActivity().getDataString());
		// A store link without a details id stays in the WebView, as do further offer-wall pages.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps"));
		assertFalse(client.shouldOverrideUrlLoading(webView, OFFER_WALL+"next"));
		// Links to any other host leave the WebView and open as an intent for that address.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/page"));
		assertEquals("https://elsewhere.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
		
		final List<String> answers=new ArrayList<String>();
		HttpAuthHandler handler=new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				answers.add(username+":"+password);
			}
			
			@Override
			public void cancel() {
				answers.add("cancel");
			}
		};
		// Only the offer wall host gets the app key and secret as user and password; the other
		// request is cancelled, giving the joined answers below.
		client.onReceivedHttpAuthRequest(webView, handler, "offers.example", "realm");
		client.onReceivedHttpAuthRequest(webView, handler, "elsewhere.example", "realm");
		assertEquals(APP_KEY+":"+SECRET+",cancel", String.join(",", answers));
	}
	
	@Test
	public void invitePageSendsBySmsOrThroughTheService() throws Exception {
		RoboCursor profile=new RoboCursor();
		profile.setColumnNames(List.of(ContactsContract.Profile.DISPLAY_NAME));
		profile.setResults(new Object[][] { { "Ann Owner" } });
		shadowOf(context.getContentResolver()).setCursor(ContactsContract.Profile.CONTENT_URI, profile);
		// With the virtual number off, the invitation goes out as an SMS.
		prefs.edit().putBoolean("p_use_virtual_number", false).commit();
		
		Activity activity=start(1);
		WebView webView=webViewOf(activity);
		assertEquals("file:///android_asset/Invite.html", shadowOf(webView).getLastLoadedUrl());
		// Fails if the page asset is missing from the build.
		activity.getAssets().open("Invite.html").close();
		WebViewBridge bridge=(WebViewBridge)shadowOf(webView).getJavascriptInterface("agesdk");
		// The sender name comes from the faked profile cursor.
		assertEquals("Ann Owner", bridge.getSenderName());
		assertTrue(bridge.sendInvitation("5550100"));
		SmsManager sms=SmsManager.getDefault();
		assertEquals("5550100", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
		bridge.close();
		assertTrue(activity.isFinishing());
		
		MrnServiceStub service=new MrnServiceStub(APP_KEY, SECRET);
		try {
			System.setProperty("mrn.service.url", service.url());
			prefs.edit().putBoolean("p_use_virtual_number", true).commit();
			// A new activity reads the changed preference; its invitation posts to the local
			// service, which records the phone number.
			bridge=(WebViewBridge)shadowOf(webViewOf(start(1))).getJavascriptInterface("agesdk");
			assertTrue(bridge.sendInvitation("5550101"));
			assertEquals("5550101", service.invitations.poll().getString("phone"));
		} finally {
			service.stop();
		}
	}
}
