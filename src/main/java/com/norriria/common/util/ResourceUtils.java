/*
 * Resolves SDK resources by name through getIdentifier, using the Resources and package name that
 * loadResources stores in static fields, so loadResources or init must run before any getter.
 */
package com.norriria.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

/**
 * 按名字在宿主应用的包中查找 SDK 的资源（SDK 的 res/ 合并在宿主应用中）
 */
public class ResourceUtils {
    private static Resources resources;
    private static String packageName;

    public static void init(Context context, String apkName) {
        loadResources(context);
    }

    public static void loadResources(Context context) {
        // Both fields are shared by every caller and replaced on each call.
        resources = context.getResources();
        packageName = context.getPackageName();
    }

    public static XmlResourceParser getLayout(String name) {
        // An unknown name yields id 0 from getIdentifier, and getLayout(0) then throws
        // Resources.NotFoundException; getDrawable behaves the same way.
        return resources.getLayout(getLayoutId(name));
    }

    public static int getLayoutId(String name) {
        return resources.getIdentifier(name, "layout", packageName);
    }

    public static int getId(String name) {
        return resources.getIdentifier(name, "id", packageName);
    }

    public static int getStyle(String name) {
        return resources.getIdentifier(name, "style", packageName);
    }

    public static Drawable getDrawable(String name) {
        return resources.getDrawable(resources.getIdentifier(name, "drawable", packageName));
    }
}
