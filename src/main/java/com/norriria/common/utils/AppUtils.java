/*
 * Checks whether any installed activity handles a VIEW intent for a URI.
 */
package com.norriria.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppUtils {

    /**
     * 是否有已安装的应用能打开该地址（如 weixin://、alipays://）
     */
    public static boolean isAppInstalled(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // With flags 0, every matching activity counts, not only those marked default; an empty
        // list gives false.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
