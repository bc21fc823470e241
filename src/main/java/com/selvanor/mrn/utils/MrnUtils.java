package com.selvanor.mrn.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selvanor.age.utils.TapjoyManager;
import com.selvanor.mrn.MrnBroadcastReceiver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MrnUtils {
    // Debug flag
    private static final boolean D = false;

    /**
     * Static method to get current timestamp.
     */
    public static long getTimeStamp(){
        return System.currentTimeMillis();
    }

    /**
     * Static method to check whether a network connection is active or being established
     */
    public static boolean isOnline(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Static method to check the string Empty
     */
    public static boolean isEmptyStr(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Retrieves all Device information from Build class and telephony
     */
    public static JSONObject getDeviceInfo(Context context){
        // Android OS version from Build
        String osVersion     = Build.VERSION.RELEASE;

        // Set up Tapjoy before reading its UDID
        TapjoyManager.init(context);

        // Wifi MAC
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // There are several rules to obey to get the MAC address:
        // - Requires the ACCESS_WIFI_STATE permission (as of Android 2.2, at least);
        // - A device must actually have a Wi-Fi radio to get a MAC address
        // - Due to Android firmware changes, a device may not have a MAC address if Wi-Fi was never enabled
        // On some devices, the Wi-Fi MAC is available only when a Wi-Fi connection is established.
        String mac = "";
        if (wifiManager != null) {
            try {
                mac = wifiManager.getConnectionInfo().getMacAddress();
            } catch (SecurityException e) {
                // fall through -- the app lacks the ACCESS_WIFI_STATE permission
            }
        }
        // Android id, also sent as the Odin value
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String odin = androidId;
        // Operator code and country ISO, filled from telephony service if available
        String operatorCode = "";
        String isoCountryCode = "";
        // IP address (sent empty)
        String ipAddress = "";
        // Device phone number from SIM
        String phoneNumber = "";
        // HW information from hardware of device
        String hwBrand = Build.BRAND;
        String hwManu  = Build.MANUFACTURER;
        String hwProd  = Build.PRODUCT;
        String hwDev   = Build.DEVICE;
        String hwModel = Build.MODEL;
        // Tapjoy UDID
        String udid    = TapjoyManager.getTapjoyUDID();

        JSONObject deviceObj = new JSONObject();

        // Try to retrieve TelephonyManager service information
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            operatorCode = tm.getNetworkOperator();

            if (operatorCode == null || operatorCode.length() == 0)
            {
                operatorCode = tm.getSimOperator();
            }

            // Network Country ISO
            isoCountryCode = tm.getNetworkCountryIso();

            if (isoCountryCode == null || isoCountryCode.length() == 0) {
                isoCountryCode = tm.getSimCountryIso();
            }

            // If ISO code is still empty, get country code from locale.
            if (isoCountryCode == null || isoCountryCode.length() == 0) {
                isoCountryCode = context.getResources().getConfiguration().locale.getCountry();
            }

            // Device phone number, which needs the phone-state permission
            try {
                phoneNumber = tm.getLine1Number();
            } catch (SecurityException e) {
                // fall through -- the number stays empty
            }
        }

        try{
            deviceObj.put("sdkVersion", "0.9.5");
            deviceObj.put("osType", "ANDROID");
            deviceObj.put("osVersion", osVersion);
            deviceObj.put("tapjoyUdid", udid);
            deviceObj.put("mac", mac);
            deviceObj.put("androidId", androidId);
            deviceObj.put("odin1", odin);
            deviceObj.put("phone", phoneNumber);
            deviceObj.put("operatorCode", operatorCode);
            deviceObj.put("isoCountryCode", isoCountryCode);
            deviceObj.put("ipAddress", ipAddress);
            deviceObj.put("hwBrand", hwBrand);
            deviceObj.put("hwManufacturer", hwManu);
            deviceObj.put("hwProduct", hwProd);
            deviceObj.put("hwDevice", hwDev);
            deviceObj.put("hwModel", hwModel);
        } catch (JSONException e){
            Log.e("Hook", e.toString());
        }

        return deviceObj;
    }

    /**
     * Attempts to return the most recent location fix available from either the GPS or the
     * network location provider.
     */
    public static Location getLastKnownLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Location gpsLocation = null;

        try {
            gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            // fall through -- network location may be available
        } catch (IllegalArgumentException e) {
            // fall through -- device may not have gps
        }

        Location networkLocation = null;

        try {
            networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            Log.d("Hook", "Failed to retrieve network location: access appears to be disabled.");
        } catch (IllegalArgumentException e) {
            Log.d("Hook", "Failed to retrieve network location: device has no network provider.");
        }

        Location result = null;

        if (gpsLocation == null && networkLocation == null) {
            return null;
        } else if (gpsLocation != null && networkLocation != null) {
            // if we have both values, use the latest one
            if (gpsLocation.getTime() > networkLocation.getTime()) {
                result = gpsLocation;
            } else {
                result = networkLocation;
            }
        } else if (gpsLocation != null) {
            result = gpsLocation;
        } else {
            result = networkLocation;
        }

        return result;
    }

    public static boolean verifyAppKeyFormat(String appKey) {
        Pattern pattern = Pattern.compile("^\\w{8}-\\w{4}-\\w{4}-\\w{4}-\\w{12}$");
        Matcher matcher = pattern.matcher(appKey.trim());
        return matcher.matches();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

    public static boolean hasPermission(Context context, String permission) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                for (String p : packageInfo.requestedPermissions) {
                    if (p.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) { }

        return false;
    }

    public static boolean checkIfBroadcastReceiverIsRegisteredInManifest(Context appContext) {
        boolean registered = false;

        PackageManager packageManager = appContext.getPackageManager();

        try {
            ActivityInfo receiverInfo = packageManager.getReceiverInfo(new ComponentName(appContext, MrnBroadcastReceiver.class), PackageManager.GET_RECEIVERS);

            if (receiverInfo.enabled) {
                registered = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return registered;
    }

    public static JSONObject getSdkIntegrationInfo(Context appContext) {
        JSONObject sdk = new JSONObject();

        try { sdk.put("mrnBroadcastReceiver", checkIfBroadcastReceiverIsRegisteredInManifest(appContext)); } catch (JSONException e) { }
        try { sdk.put("permissionInternet", hasPermission(appContext, "android.permission.INTERNET")); } catch (JSONException e) { }
        try { sdk.put("permissionAccessCorseLocation", hasPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION")); } catch (JSONException e) { }
        try { sdk.put("permissionAccessFineLocation", hasPermission(appContext, "android.permission.ACCESS_FINE_LOCATION")); } catch (JSONException e) { }
        try { sdk.put("permissionSendSms", hasPermission(appContext, "android.permission.SEND_SMS")); } catch (JSONException e) { }
        try { sdk.put("permissionReadContacts", hasPermission(appContext, "android.permission.READ_CONTACTS")); } catch (JSONException e) { }
        try { sdk.put("permissionAccessNetworkState", hasPermission(appContext, "android.permission.ACCESS_NETWORK_STATE")); } catch (JSONException e) { }
        try { sdk.put("permissionAccessWifiState", hasPermission(appContext, "android.permission.ACCESS_WIFI_STATE")); } catch (JSONException e) { }

        return sdk;
    }
}
