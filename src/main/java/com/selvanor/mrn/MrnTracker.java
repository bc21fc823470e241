package com.selvanor.mrn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selvanor.mrn.utils.MrnHttpHelper;
import com.selvanor.mrn.utils.MrnJSONParser;
import com.selvanor.mrn.utils.MrnUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MrnTracker {
	private final static boolean D = true;
	private static MrnTracker mInstance;
	
	private Context mContext;
	private SharedPreferences mPreferences;
	private ThreadPoolExecutor executor;
	private JSONObject integrationInfo;
	
	private MrnTracker(Context context) {
		mContext=context.getApplicationContext();
		mPreferences=mContext.getSharedPreferences("mrn_preferences",Context.MODE_PRIVATE);
		executor=new ThreadPoolExecutor(0,
	            1, 10,
	            TimeUnit.SECONDS,
	            new ArrayBlockingQueue<Runnable>(5));
		if (MrnManager.debugging) {
			integrationInfo=MrnUtils.getSdkIntegrationInfo(context.getApplicationContext());
		}
	}
	
	static MrnTracker getInstance(Context context) {
		if (mInstance==null) {
			if (D) Log.d("Hook", "Start a new session for MrnTracker.");
			if (mInstance==null) {
				mInstance=new MrnTracker(context);
			}
			mInstance.reportNewSession();
		}
		return mInstance;
	}
	
	boolean isActivated() {
		String installKey=mPreferences.getString("p_install_key", null);
		return installKey!=null;
	}
	
	void startSession() {
		reportAppEvent(AppEventType.SESSION);
	}
	
	void trackCustom(String data) {
		reportAppEvent(AppEventType.CUSTOM,data);
	}
	
	private void reportNewSession() {
		String installKey=mPreferences.getString("p_install_key", null);
		if (installKey==null) {
			reportAppEvent(AppEventType.SESSION);
		}
	}
	
	private void reportAppEvent(AppEventType appEventType) {
		reportAppEvent(appEventType, null);
	}
	
	/* Uploads any queued app events to the server */
	void release() {
		reportAppEvent(null);
	}
	
	void uploadQueuedAppEvents() {
		reportAppEvent(null);
	}
	
	private void reportAppEvent(final AppEventType appEventType, final String data) {
		if (D) Log.d("Hook", "reportAppEvent - eventType="+appEventType);
		try {
			executor.execute(new Runnable() {
				public void run() {
					String installKey=mPreferences.getString("p_install_key", null);
					
					JSONArray appEvents=new JSONArray();
						try {
							SharedPreferences dataPrefs=mContext.getSharedPreferences("mrn_data_preferences",Context.MODE_PRIVATE);
							AppEvent appEvent=new AppEvent(appEventType, data);
							
							// have something to report
							if (appEventType!=null) switch (appEventType) {
								case SESSION:
									Calendar lastSession=new GregorianCalendar();
									Calendar today=new GregorianCalendar();
									// if not later than today, we can ignore
									lastSession.setTimeInMillis(mPreferences.getLong("p_last_session_ts", 0));
									if (lastSession.get(Calendar.YEAR)==today.get(Calendar.YEAR)
											&& lastSession.get(Calendar.DAY_OF_YEAR)==today.get(Calendar.DAY_OF_YEAR)) {
										if (installKey!=null) {
											// do nothing
											return;
										}
									}
									else {
										dataPrefs.edit().putString(String.valueOf(MrnUtils.getTimeStamp()),
												appEvent.toJsonString()).commit();
										mPreferences.edit().putLong("p_last_session_ts", MrnUtils.getTimeStamp()).commit();
									}
									break;
								case CUSTOM:
									dataPrefs.edit().putString(String.valueOf(MrnUtils.getTimeStamp()),
											appEvent.toJsonString()).commit();
									break;
								default:
									break;
							}

							TreeMap<String, ?> keys = new TreeMap<String, Object>(dataPrefs.getAll());
							for (Map.Entry<String, ?> entry : keys.entrySet()) {
								if (D) Log.d("Hook", "entry key=" + entry.getKey());
								try {
									AppEvent event=new AppEvent((String)entry.getValue());
									try {
										appEvents.put(event.getJson());
									} catch (JSONException e) {}
								} catch (JSONException e) {}
							}
						} catch (JSONException e) {
							Log.e("Hook", e.toString());
						}

					if (installKey==null || appEvents.length()!=0) {
						JSONObject body=MrnUtils.getDeviceInfo(mContext);
						
						String appKey=mPreferences.getString("p_app_key", null);
						String secret=mPreferences.getString("p_secret", null);
						String installReferrer=mPreferences.getString("p_installReferrer", null);
						long timestamp=new Date().getTime();
						String url="/install/trackinstall";
						try {
							body.put("timestamp",timestamp);
							if (installKey!=null) {
								body.put("installKey",installKey);
							}
							if (installReferrer!=null) {
								body.put("installReferrer", installReferrer);
							}
							if (appEvents.length()>0) {
								body.put("appEvents", appEvents);
							}
							if (MrnManager.debugging) {
								body.put("sdkIntegrationInfo", integrationInfo);
							}
						} catch (JSONException e) {
							Log.e("Hook", e.toString());
						}
						
						try {
							if (D) Log.d("Hook", "Server POST: JSON="+body.toString());
							MrnHttpHelper.MrnResponse resp=MrnHttpHelper.doPost(appKey, secret, url, body);
							if (!resp.isSuccess()) return;
							if (installKey==null) {
								installKey=MrnJSONParser.getJSONValue(resp.getJson(), "installKey");
								if (D) Log.d("Hook", "InstallKey: "+installKey);
								mPreferences.edit().putString("p_install_key", installKey).commit();
							}
							// clear the outbound event buffer if successfully report to the server.
							mContext.getSharedPreferences("mrn_data_preferences",Context.MODE_PRIVATE).edit().clear().commit();
						} catch (IOException e) {
							Log.e("Hook", e.toString());
						} catch (JSONException e) {
							Log.e("Hook", e.toString());
						}
					}
				}
			});
			if (D) Log.d("Hook", "Added to queue");
		} catch (Exception e) {
			if (D) Log.d("Hook", "reportAppEvent - unable to queue event="+appEventType);
		}
	}
}
