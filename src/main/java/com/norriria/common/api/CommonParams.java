/*
 * Builds the JSON fields shared by requests from the SDK's static config and the device. build
 * needs AppTacheImpl.configParam loaded first, because it reads it without a null check;
 * getDeviceInfo needs only the context and android.os.Build values.
 */
package com.norriria.common.api;

import android.content.Context;
import android.os.Build;

import com.norriria.common.util.DeviceUtils;
import com.norriria.pay.impl.AppTacheImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每个请求共有的参数
 */
public class CommonParams {

    public static JSONObject build(Context context) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("gameCode", AppTacheImpl.configParam.getAppId());
        params.put("platform", AppTacheImpl.configParam.getPlatform());
        params.put("deviceId", DeviceUtils.getDeviceId(context));
        return params;
    }

    public static JSONObject getDeviceInfo(Context context) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("deviceId", DeviceUtils.getDeviceId(context));
        info.put("model", Build.MODEL);
        info.put("osVersion", Build.VERSION.RELEASE);
        return info;
    }
}
