package com.selvanor.mrn.utils;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MrnHttpHelper {
    // Debug flag
    private static final boolean D = true;

    // Parameter Keys
    private static final String P_STATUS        = "status";
    private static final String P_DESCRIPTION   = "desc";

    private static final int timeoutConnection = 100000;
    private static final int timeoutSocket = 200000;

    // Response Object
    public static class MrnResponse {
        private int code;
        private JSONObject json;
        private String message;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public boolean isSuccess() {
            return code == 1000;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public JSONObject getJson() {
            return json;
        }

        public void setJson(JSONObject json) {
            this.json = json;
        }
    }

    /*
     * Static method to make http post.
     * 1. create http object using httpPost variable
     * 2. attach json object into the http as stringEntity
     * 3. execute http post and response by using httpResponse variable
     * 4. parse the http post response into MrnResponse object
     */
    public static MrnResponse doPost(String appKey, String secret, String url, JSONObject reqJSON)
                throws ClientProtocolException, IOException, JSONException {
        MrnResponse result = new MrnResponse();

        BasicHttpParams httpParameters = new BasicHttpParams();

        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpPost httpPost = new HttpPost(System.getProperty("mrn.service.url", "https://mrn.service.example/service")+url);
        Log.d("Hook", httpPost.getURI().toString());

        String encoding = Base64.encodeToString((appKey + ":" + secret).getBytes(), Base64.NO_WRAP);
        httpPost.setHeader("Authorization", "Basic " + encoding);

        StringEntity entity = new StringEntity(reqJSON.toString());
        entity.setContentType("application/json");

        httpPost.setEntity(entity);
        Log.d("Hook", String.valueOf(appKey));
        Log.d("Hook", "doPost: sending --> " + reqJSON.toString());
        HttpResponse httpResponse = httpClient.execute(httpPost);

        Log.d("Hook", String.valueOf(httpResponse.getStatusLine().getStatusCode()));
        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            String responseText = new String(EntityUtils.toByteArray(httpResponse.getEntity()));
            Log.d("Hook", responseText);
            JSONObject json = new JSONObject(responseText);
            result.setJson(json);

            result.setCode(json.isNull(P_STATUS) ? -1 : json.getInt(P_STATUS));
            result.setMessage(json.isNull(P_DESCRIPTION) ? null : json.getString(P_DESCRIPTION));
        } else {
            result.setMessage(httpResponse.getStatusLine().getReasonPhrase());
        }
        httpClient.getConnectionManager().shutdown();

        return result;
    }

    /*
     * Static method to make http get.
     * 1. create http object using httpGet variable
     * 2. execute http get and response by using httpResponse variable
     * 3. parse the http get response into MrnResponse object
     */
    public static MrnResponse doGet(String appKey, String secret, String url)
            throws ClientProtocolException, IOException, JSONException {
        MrnResponse result = new MrnResponse();

        BasicHttpParams httpParameters = new BasicHttpParams();

        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpGet httpGet = new HttpGet(url);
        Log.d("Hook", httpGet.getURI().toString());

        String encoding = Base64.encodeToString((appKey + ":" + secret).getBytes(), Base64.NO_WRAP);
        httpGet.setHeader("Authorization", "Basic " + encoding);

        Log.d("Hook", String.valueOf(appKey));
        Log.d("Hook", "doGet: sending --> GET request");
        HttpResponse httpResponse = httpClient.execute(httpGet);

        Log.d("Hook", String.valueOf(httpResponse.getStatusLine().getStatusCode()));
        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
            String responseText = new String(EntityUtils.toByteArray(httpResponse.getEntity()));
            Log.d("Hook", responseText);

            // Hack for rewards response
            if(url.contains("http://rewards.example/manager/api/rewards")) {
                JSONObject json = new JSONObject(String.format("{ '%s' : %s }", "results", responseText));
                result.setJson(json);

                result.setCode(json.isNull(P_STATUS) ? 1000 : json.getInt(P_STATUS));
                result.setMessage(json.isNull(P_DESCRIPTION) ? null : json.getString(P_DESCRIPTION));
            }
            else {
                JSONObject json = new JSONObject(responseText);
                result.setJson(json);

                result.setCode(json.isNull(P_STATUS) ? -1 : json.getInt(P_STATUS));
                result.setMessage(json.isNull(P_DESCRIPTION) ? null : json.getString(P_DESCRIPTION));
            }
        }else{
            result.setMessage(httpResponse.getStatusLine().getReasonPhrase());
        }
        httpClient.getConnectionManager().shutdown();

        return result;
    }

}
