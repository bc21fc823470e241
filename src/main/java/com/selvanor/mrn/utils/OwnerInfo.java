/*
 * Reads the device owner's display name from the contacts profile in one query, returning null
 * when it cannot.
 */
package com.selvanor.mrn.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

public class OwnerInfo {
    private Context mContext;

    public OwnerInfo(Context context) {
        mContext = context;
    }

    /**
     * The device owner's display name from the profile contact, null where none can be read.
     */
    public String getName() {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                    new String[] { ContactsContract.Profile.DISPLAY_NAME }, null, null, null);
            // A null or empty cursor falls through to null; otherwise the first row's one
            // requested column is the name.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // Any failure of the query is logged and also gives null.
            Log.d("Hook", "Unable to read the owner's profile: " + e);
        } finally {
            // Runs even after the return inside try, so the cursor is closed on every path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
