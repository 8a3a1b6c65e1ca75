/*
 * Stand-in for ByteDance AppLog's TeaAgent, which no registry serves here.
 * It keeps only the calls the SDK makes and logs each one under the tag "AppLog".
 */
package com.ss.android.common.applog;

import android.content.Context;
import android.util.Log;

public class TeaAgent {

    public static void init(TeaConfig config) {
        Log.d("AppLog", "init " + config);
    }

    public static void setDebug(boolean debug) {
        Log.d("AppLog", "setDebug " + debug);
    }

    public static void onResume(Context context) {
        Log.d("AppLog", "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d("AppLog", "onPause " + context.getClass().getName());
    }
}
