/*
 * Stand-in for ByteDance AppLog's AppLogNewUtils, which no registry serves here.
 * It keeps only the call the SDK makes and logs it with its arguments under the tag "AppLog".
 */
package com.ss.android.common.lib;

import android.util.Log;

import org.json.JSONObject;

public class AppLogNewUtils {

    public static void onEventV3(String event, JSONObject params) {
        Log.d("AppLog", "onEventV3 " + event + " " + params);
    }
}
