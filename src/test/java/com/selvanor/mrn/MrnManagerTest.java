/*
 * Drives MrnManager against MrnServiceStub, a local HTTP service reached through the
 * mrn.service.url system property. It checks install registration, daily sessions, custom events,
 * queuing of failed uploads, the install referrer and debug info. Background work becomes visible
 * through finishTracker, which drains the tracker's executor and drops its singleton, so each step
 * starts a fresh tracker that rereads preferences.
 */
package com.selvanor.mrn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.selvanor.mrn.stubs.MrnServiceStub;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* Install and event tracking through MrnManager against the stand-in of the MRN service */
@RunWith(RobolectricTestRunner.class)
public class MrnManagerTest {
	/**
	 * Format is 8-4-4-4-12 hex groups; init refuses a key missing its last group, and the helper
	 * tests refuse one a character short.
	 */
	public static final String APP_KEY = "1a2b3c4d-0000-1111-2222-333344445555";
	public static final String SECRET = "s3cret";
	
	private MrnServiceStub service;
	private Context context;
	private SharedPreferences prefs;
	/**
	 * mrn_data_preferences holds queued app events, one entry each, until an upload succeeds.
	 */
	private SharedPreferences buffer;
	
	@Before
	public void setUp() throws Exception {
		service=new MrnServiceStub(APP_KEY, SECRET);
		System.setProperty("mrn.service.url", service.url());
		context=RuntimeEnvironment.getApplication();
		prefs=context.getSharedPreferences("mrn_preferences", Context.MODE_PRIVATE);
		buffer=context.getSharedPreferences("mrn_data_preferences", Context.MODE_PRIVATE);
	}
	
	@After
	public void tearDown() throws Exception {
		// Drains the tracker before the service stops so no post is cut off.
		finishTracker();
		MrnManager.debugging=false;
		service.stop();
	}
	
	/* Waits until the tracker has done all it was given, then drops the singleton */
	private static void finishTracker() throws Exception {
		Field instance=MrnTracker.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		Object tracker=instance.get(null);
		if (tracker!=null) {
			Field executor=MrnTracker.class.getDeclaredField("executor");
			executor.setAccessible(true);
			ThreadPoolExecutor pool=(ThreadPoolExecutor)executor.get(tracker);
			// shutdown lets queued tasks run to the end; awaitTermination fails the test if they
			// take over 30 seconds.
			pool.shutdown();
			assertTrue(pool.awaitTermination(30, TimeUnit.SECONDS));
		}
		// Clearing the singleton makes the next MrnManager call build a new tracker.
		instance.set(null, null);
	}
	
	private JSONObject install() throws Exception {
		MrnManager.init(context, APP_KEY, SECRET);
		finishTracker();
		return service.installPosts.poll();
	}
	
	@Test
	public void initRegistersTheInstall() throws Exception {
		JSONObject post=install();
		assertEquals("ANDROID", post.getString("osType"));
		// A first install has no key yet; the service makes one, which is then stored as
		// p_install_key.
		assertFalse(post.has("installKey"));
		assertEquals("SESSION", post.getJSONArray("appEvents").getJSONObject(0).getString("type"));
		assertTrue(service.installKeys.contains(prefs.getString("p_install_key", null)));
		assertNull(service.installPosts.poll());
		assertTrue(MrnManager.isActivated(context));
	}
	
	@Test
	public void initRefusesAMalformedKeyAndTheServiceAWrongSecret() throws Exception {
		MrnManager.init(context, "1a2b3c4d-0000-1111-2222", SECRET);
		finishTracker();
		assertNull(prefs.getString("p_app_key", null));
		// Nothing is stored or queued for the bad key.
		assertEquals(0, buffer.getAll().size());
		
		MrnManager.init(context, APP_KEY, "wrong");
		finishTracker();
		assertNull(service.installPosts.poll());
		assertNull(prefs.getString("p_install_key", null));
		// With the wrong secret the service answers 401, so no install key is saved and the event
		// stays queued as the buffer's one entry.
		assertEquals(1, buffer.getAll().size());
	}
	
	@Test
	public void initReportsOneSessionADay() throws Exception {
		install();
		String installKey=prefs.getString("p_install_key", null);
		// A second init on the same day sends no post, so poll returns null.
		assertNull(install());
		
		// Moving the last session back one day makes the next init report a new session, sent with
		// the stored install key.
		prefs.edit().putLong("p_last_session_ts", System.currentTimeMillis()-TimeUnit.DAYS.toMillis(1)).commit();
		JSONObject post=install();
		assertEquals(installKey, post.getString("installKey"));
		JSONArray events=post.getJSONArray("appEvents");
		assertEquals(1, events.length());
		assertEquals("SESSION", events.getJSONObject(0).getString("type"));
	}
	
	@Test
	public void trackCustomPostsTheEvent() throws Exception {
		install();
		MrnManager.trackCustom(context, "level=3");
		finishTracker();
		JSONObject event=service.installPosts.poll().getJSONArray("appEvents").getJSONObject(0);
		assertEquals("CUSTOM", event.getString("type"));
		assertEquals("level=3", event.getString("data"));
		assertEquals(0, buffer.getAll().size());
	}
	
	@Test
	public void releaseUploadsWhatAFailedPostLeft() throws Exception {
		install();
		// Port 1 on the loopback refuses connections, so the post fails and the event is queued.
		System.setProperty("mrn.service.url", "http://127.0.0.1:1/service");
		MrnManager.trackCustom(context, "offline");
		finishTracker();
		assertEquals(1, buffer.getAll().size());
		
		System.setProperty("mrn.service.url", service.url());
		// Now the service is reachable but refuses the secret, leaving a second queued event.
		prefs.edit().putString("p_secret", "wrong").commit();
		MrnManager.trackCustom(context, "refused");
		finishTracker();
		assertEquals(2, buffer.getAll().size());
		
		prefs.edit().putString("p_secret", SECRET).commit();
		// release uploads both queued events in one post, oldest first, and empties the buffer.
		MrnManager.release(context);
		finishTracker();
		JSONObject post=service.installPosts.poll();
		assertEquals("offline", post.getJSONArray("appEvents").getJSONObject(0).getString("data"));
		assertEquals("refused", post.getJSONArray("appEvents").getJSONObject(1).getString("data"));
		assertEquals(0, buffer.getAll().size());
	}
	
	@Test
	public void installReferrerGoesWithTheInstall() throws Exception {
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=friend", prefs.getString("p_installReferrer", null));
		assertEquals("utm_source=friend", install().getString("installReferrer"));
	}
	
	@Test
	public void debuggingSendsTheIntegrationInfo() throws Exception {
		MrnManager.debugging=true;
		JSONObject info=install().getJSONObject("sdkIntegrationInfo");
		// With debugging on, the install post carries eight integration checks, each true in this
		// setup.
		assertEquals(8, info.length());
		for (Iterator<String> keys=info.keys(); keys.hasNext();) {
			assertTrue(info.getBoolean(keys.next()));
		}
	}
}
