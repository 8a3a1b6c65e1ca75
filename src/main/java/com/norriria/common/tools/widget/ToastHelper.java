/*
 * Wraps Toast.makeText with duration before text; the caller must still call show().
 */
package com.norriria.common.tools.widget;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    public static Toast make(Context context, int duration, String text) {
        return Toast.makeText(context, text, duration);
    }
}
