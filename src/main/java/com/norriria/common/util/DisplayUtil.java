/*
 * Converts dp to pixels, reads screen and status-bar sizes from the context's resources, and uses
 * them to size a window.
 */
package com.norriria.common.util;

import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

public class DisplayUtil {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3dp at
        // density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the framework has no such dimen, and 0 is then returned as
        // the height.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * 登录窗口：居中，宽 340dp（不超过屏宽）
     */
    public static void setupWindow(Window window) {
        Context context = window.getContext();
        // Example: 340dp at density 3 is 1020 px, so on a 720 px wide screen the window gets 720;
        // the height follows the content.
        window.setLayout(Math.min(dp2px(context, 340), getScreenWidth(context)), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }
}
