/*
 * Records one app event (its type, optional data text and creation time) and turns it to and from
 * JSON for queuing and upload.
 */
package com.selvanor.mrn;

import com.selvanor.mrn.utils.MrnUtils;

import org.json.JSONException;
import org.json.JSONObject;

class AppEvent {
	private AppEventType type;
	private String data;
	private long timestamp;
	
	AppEvent(AppEventType type, String data) {
		this.type=type;
		this.data=data;
		this.timestamp=MrnUtils.getTimeStamp();
	}
	
	/**
	 * Reads the form getJson writes; put drops a null data from that JSON, so optString's null
	 * default gives it back as null.
	 */
	AppEvent(String json) throws JSONException {
		JSONObject obj=new JSONObject(json);
		type=AppEventType.valueOf(obj.getString("type"));
		data=obj.optString("data", null);
		timestamp=obj.getLong("timestamp");
	}
	
	JSONObject getJson() throws JSONException {
		JSONObject json=new JSONObject();
		json.put("type", type.name());
		json.put("data", data);
		json.put("timestamp", timestamp);
		return json;
	}
	
	String toJsonString() throws JSONException {
		return getJson().toString();
	}
}
