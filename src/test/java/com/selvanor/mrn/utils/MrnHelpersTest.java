/*
 * Exercises the helpers in com.selvanor.mrn.utils directly: HTTP calls against a local
 * MrnServiceStub, JSON lookups with defaults, reward conversion, CryptString round trips, device
 * info, location choice and the key, network and permission checks. Most cases set the device
 * state they need through Robolectric shadows.
 */
package com.selvanor.mrn.utils;

import static com.selvanor.mrn.MrnManagerTest.APP_KEY;
import static com.selvanor.mrn.MrnManagerTest.SECRET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.selvanor.mrn.MrnReward;
import com.selvanor.mrn.stubs.MrnServiceStub;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* The public helpers: HTTP, JSON and rewards, encryption, device */
@RunWith(RobolectricTestRunner.class)
public class MrnHelpersTest {
	@Test
	public void httpHelperReadsStatusReasonAndRewards() throws Exception {
		MrnServiceStub service=new MrnServiceStub(APP_KEY, SECRET);
		try {
			System.setProperty("mrn.service.url", service.url());
			JSONObject invitation=new JSONObject().put("phone", "5550100");
			// doPost sends the JSON to the path under the service URL, with the key and secret as
			// Basic auth.
			MrnHttpHelper.MrnResponse ok=MrnHttpHelper.doPost(APP_KEY, SECRET, "/invite/sendinvite", invitation);
			assertTrue(ok.isSuccess());
			// The message is the desc field of the answer, "OK".
			assertEquals("OK", ok.getMessage());
			
			MrnHttpHelper.MrnResponse refused=MrnHttpHelper.doPost(APP_KEY, "wrong", "/invite/sendinvite", invitation);
			// On a 401 the message is the HTTP reason phrase and there is no JSON body.
			assertEquals("Unauthorized", refused.getMessage());
			assertNull(refused.getJson());
			// The refused post was never stored, so only the first invitation counts.
			assertEquals(1, service.invitations.size());
			
			service.rewards.put(new JSONObject().put("id", 7));
			// doGet takes a full address; the local service ignores the query part.
			String url=service.rewardsUrl()+"?for=http://rewards.example/manager/api/rewards";
			MrnHttpHelper.MrnResponse rewards=MrnHttpHelper.doGet(APP_KEY, SECRET, url);
			// The service answers a bare array; the helper reports it as code 1000 with the array
			// under results.
			assertEquals(1000, rewards.getCode());
			assertEquals(7, rewards.getJson().getJSONArray("results").getJSONObject(0).getInt("id"));
		} finally {
			service.stop();
		}
	}
	
	@Test
	public void jsonParserGivesDefaultsAndRefusesEmptyInput() throws Exception {
		JSONObject empty=new JSONObject();
		// A missing key gives an empty string, empty array, null object, false or 0, depending on
		// the getter.
		assertEquals("", MrnJSONParser.getJSONValue(empty, "a"));
		assertEquals(0, MrnJSONParser.getJSONArray(empty, "a").length());
		assertNull(MrnJSONParser.getJSONObject(empty, "a"));
		assertFalse(MrnJSONParser.getJSONBoolean(empty, "a"));
		assertEquals(Integer.valueOf(0), MrnJSONParser.getJSONInteger(empty, "a"));
		try {
			// A null object or an empty key is refused with JSONException instead of a default.
			MrnJSONParser.getJSONValue(null, "a");
			fail();
		} catch (JSONException e) {
		}
		try {
			MrnJSONParser.getJSONInteger(empty, "");
			fail();
		} catch (JSONException e) {
		}
	}
	
	@Test
	public void rewardsConvertBothWays() throws Exception {
		// org.json accepts unquoted keys and single-quoted strings here.
		JSONObject json=new JSONObject("{id:7, virtualCurrency:50, type:'coins', status:'paid'}");
		MrnReward reward=MrnJSONParser.convertJSONToMrnReward(json);
		// id becomes transactionId on the way in and is written back under that name.
		JSONObject back=MrnJSONParser.convertMrnRewardSetToJSONArray(Collections.singleton(reward)).getJSONObject(0);
		assertEquals(7, back.getInt("transactionId"));
		assertEquals(50, back.getInt("virtualCurrency"));
		assertEquals("coins", back.getString("type"));
		assertEquals("paid", back.getString("status"));
	}
	
	@Test
	public void cryptStringDecryptsOnlyWithItsKey() throws Exception {
		String text="installKey=k&location=1.5,2.25";
		String sealed=new CryptString(APP_KEY).encryptBase64(text);
		// The same key decrypts its own output back to the text.
		assertEquals(text, new CryptString(APP_KEY).decryptBase64(sealed));
		String opened=null;
		try {
			// A different key either throws or gives other text; both pass the check.
			opened=new CryptString("9f8e7d6c-0000-1111-2222-333344445555").decryptBase64(sealed);
		} catch (Exception e) {
		}
		assertNotEquals(text, opened);
	}
	
	@Test
	public void deviceInfoCarriesTheTapjoyUdid() throws Exception {
		Context context=RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		JSONObject info=MrnUtils.getDeviceInfo(context);
		assertEquals("device-1", info.getString("androidId"));
		// TapjoyManager reads the same ANDROID_ID, so both fields match.
		assertEquals("device-1", info.getString("tapjoyUdid"));
		assertEquals("ANDROID", info.getString("osType"));
		assertEquals(android.os.Build.MODEL, info.getString("hwModel"));
		
		// without the phone-state or Wi-Fi permission, or without a Wi-Fi radio, the rest still comes
		shadowOf((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		shadowOf((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).setAccessWifiStatePermission(false);
		assertEquals("device-1", MrnUtils.getDeviceInfo(context).getString("androidId"));
		ContextWrapper noWifi=new ContextWrapper(context) {
			@Override
			public Object getSystemService(String name) {
				// Simulates a device with no Wi-Fi service at all.
				return Context.WIFI_SERVICE.equals(name) ? null : super.getSystemService(name);
			}
		};
		assertEquals("device-1", MrnUtils.getDeviceInfo(noWifi).getString("androidId"));
	}
	
	@Test
	public void lastKnownLocationIsTheNewerFix() {
		Context context=RuntimeEnvironment.getApplication();
		// No provider has a fix yet, so the result is null.
		assertNull(MrnUtils.getLastKnownLocation(context));
		LocationManager lm=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		Location gps=new Location(LocationManager.GPS_PROVIDER);
		gps.setTime(1000);
		Location network=new Location(LocationManager.NETWORK_PROVIDER);
		network.setTime(2000);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		// The fix with the later time wins: network at 2000 beats GPS at 1000 here, then GPS at
		// 3000 beats network at 2000.
		assertEquals(LocationManager.NETWORK_PROVIDER, MrnUtils.getLastKnownLocation(context).getProvider());
		gps.setTime(3000);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		assertEquals(LocationManager.GPS_PROVIDER, MrnUtils.getLastKnownLocation(context).getProvider());
	}
	
	@Test
	public void appKeyNetworkAndPermissionChecks() {
		assertTrue(MrnUtils.verifyAppKeyFormat(APP_KEY));
		// The last group has 11 characters instead of 12, so the format check fails.
		assertFalse(MrnUtils.verifyAppKeyFormat("1a2b3c4d-0000-1111-2222-33334444555"));
		
		Context context=RuntimeEnvironment.getApplication();
		assertTrue(MrnUtils.isOnline(context));
		assertTrue(MrnUtils.isNetworkAvailable(context));
		ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes both checks false.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(MrnUtils.isOnline(context));
		assertFalse(MrnUtils.isNetworkAvailable(context));
		
		// The answer follows what the test app has been granted.
		assertTrue(MrnUtils.hasPermission(context, "android.permission.SEND_SMS"));
		assertFalse(MrnUtils.hasPermission(context, "android.permission.CAMERA"));
	}
}
