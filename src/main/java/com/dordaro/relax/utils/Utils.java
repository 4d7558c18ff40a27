/*
 * Holds string keys, activity and permission request codes, and two small helpers for logging and
 * checking network state.
 */
package com.dordaro.relax.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

public class Utils {

    public static final String SP_LOGIN_PREFS = "loginprefsdata";
    public static final String SP_PIN_KEY = "loginpindata";
    public static final String SP_EMAIL_KEY = "loginemaildata";
    public static final String SP_DEFAULT_STR_KEY = "";
    public static final String FILTER_TEXT_KEY = "filter_text";

    public static final int LOCATION_PERMISSION_CODE = 101;
    public static final int REGISTER_REQUEST_CODE = 102;
    public static final int MAIN_REQUEST_CODE = 103;
    public static final int ACTIVITY_LINK_REQUEST_CODE = 104;
    public static final int FILTER_REQUEST_CODE = 106;
    public static final int SCREEN_LOCK_CODE = 107;

    /**
     * Logs every message at warning level under the given tag.
     */
    public static void Log(final String TAG, String msg) {
        Log.w(TAG, msg);
    }

    /**
     * Returns true only when the connectivity service exists and reports an active network; it
     * does not test that the network actually reaches the internet.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetworkInfo() != null;
    }
}
