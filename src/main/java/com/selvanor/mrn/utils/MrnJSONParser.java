/*
 * Reads typed values from org.json objects, giving fixed defaults for absent keys, and converts
 * between JSON and MrnReward objects. Every getter first calls checkEmptyJson. A present key is
 * read with the strict org.json getter, so a value that cannot be coerced still throws. Each
 * conversion method rewraps its failures as JSONException, keeping only the original message.
 */
package com.selvanor.mrn.utils;

import com.selvanor.mrn.MrnReward;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MrnJSONParser {
    // Debug flag
    private static final boolean D = true;

    /**
     * A missing key gives "". getString turns a non-string value, such as a number, into its text.
     */
    public static String getJSONValue(JSONObject json, String key) throws JSONException{
        checkEmptyJson(json, key);

        // Check and return if key exists.
        return json.has(key) ? json.getString(key) : "";
    }

    public static JSONArray getJSONArray(JSONObject json, String key) throws JSONException {
        checkEmptyJson(json, key);

        // Check and return if key exists.
        return json.has(key) ? json.getJSONArray(key) : new JSONArray();
    }

    /**
     * This getter returns null for a missing key, where the others return a value, so callers must
     * check for null.
     */
    public static JSONObject getJSONObject(JSONObject json, String key) throws JSONException {
        checkEmptyJson(json, key);

        // Check and return if key exists.
        return json.has(key) ? json.getJSONObject(key) : null;
    }

    public static boolean getJSONBoolean(JSONObject json, String key) throws JSONException {
        checkEmptyJson(json, key);

        // Check and return if key exists.
        return json.has(key) ? json.getBoolean(key) : false;
    }

    /**
     * A missing key gives 0, which looks the same as a stored 0. getInt also accepts numeric
     * strings such as "12".
     */
    public static Integer getJSONInteger(JSONObject json, String key) throws JSONException {
        checkEmptyJson(json, key);

        // Check and return if key exists.
        return json.has(key) ? json.getInt(key) : 0;
    }

    public static MrnReward convertJSONToMrnReward(JSONObject json) throws JSONException {
        // The key is only used for the empty-key test, so this call just rejects a null object.
        checkEmptyJson(json, "results");

        try {
            MrnReward reward = new MrnReward(getJSONInteger(json, "id"),
                    getJSONInteger(json, "virtualCurrency"),
                    getJSONValue(json, "type"),
                    getJSONValue(json, "status"));

            return reward;
        } catch(Exception e) {
            throw new JSONException("Unable to convert to MrnReward object: " + e.getMessage());
        }
    }

    public static JSONArray convertMrnRewardSetToJSONArray(Set<MrnReward> rewards) throws JSONException {
        try {
            JSONArray jsonArray = new JSONArray();

            // An empty set yields an empty array. A null set throws NullPointerException, which is
            // rethrown as JSONException.
            if (!rewards.isEmpty()) {
                Iterator<MrnReward> itr = rewards.iterator();

                while (itr.hasNext()) {
                    MrnReward reward = itr.next();

                    JSONObject json = new JSONObject();
                    // The output uses the key transactionId, while convertJSONToMrnReward reads
                    // id.
                    json.put("transactionId", reward.getTransactionId());
                    json.put("virtualCurrency", reward.getVirtualCurrency());
                    json.put("type", reward.getType());
                    json.put("status", reward.getStatus());
                    jsonArray.put(json);
                }
            }

            return jsonArray;
        } catch(Exception e) {
            throw new JSONException("Unable to convert from MrnReward Set to JSONArray: " + e.getMessage());
        }
    }

    /**
     * Checks JSON for null object or empty key
     * @param json
     * @param key
     * @throws JSONException
     */
    private static void checkEmptyJson(JSONObject json, String key) throws JSONException {
        // A null key throws NullPointerException here, not JSONException.
        if (json == null || key.equals("")) {
            throw new JSONException("Empty JSON or key");
        }
    }

}
