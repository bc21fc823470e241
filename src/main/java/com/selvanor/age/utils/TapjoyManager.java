/*
 * Stand-in for Tapjoy's SDK, which is not served: it reads the device's own id
 * (Settings.Secure.ANDROID_ID) once and gives it as the Tapjoy UDID.
 */
package com.selvanor.age.utils;

import android.content.Context;
import android.provider.Settings;

public class TapjoyManager {
    private static String udid;

    public static void init(Context context) {
        if (udid == null) {
            udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    public static String getTapjoyUDID() {
        return udid;
    }
}
