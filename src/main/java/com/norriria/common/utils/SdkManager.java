/*
 * Holds one process-wide reference to the application Context.
 */
package com.norriria.common.utils;

import android.content.Context;

/**
 * 持有 SDK 所在应用的 Context，退出时释放
 */
public class SdkManager {
    private static final SdkManager instance = new SdkManager();
    private Context context;

    public static SdkManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        // getApplicationContext keeps the reference off the passed Activity, so holding it does
        // not keep that Activity alive.
        this.context = context.getApplicationContext();
    }

    public void release() {
        context = null;
    }
}
