/*
 * Keeps SDK values in the private "norriria_sdk" SharedPreferences, both as plain strings and as a
 * JSON array of account objects stored as one string. Every account operation reads the whole
 * array, changes it and writes it back, and because apply updates the in-memory preferences at
 * once, the next read sees the change. Lookups by account or phone go through find, which returns
 * the first match.
 */
package com.norriria.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 的本地存储。accountsInfo 为账号数组 {account, password, fid, token, phone}，最近使用的在末尾
 */
public class PrefsUtil {
    private static final String NAME = "norriria_sdk";
    private static final String ACCOUNTS = "accountsInfo";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    private static JSONArray items(Context context, String key) throws JSONException {
        String json = getString(context, key);
        // A missing or empty value starts a new empty array; malformed JSON throws JSONException.
        return EmptyChecker.isEmpty(json) ? new JSONArray() : new JSONArray(json);
    }

    /**
     * 第一个该字段等于 value 的账号，无则 null
     */
    private static JSONObject find(Context context, String field, String value) throws JSONException {
        JSONArray array = items(context, ACCOUNTS);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // A null or empty value never matches, so an entry lacking the field (optString gives
            // "") is never returned for it.
            if (!EmptyChecker.isEmpty(value) && value.equals(item.optString(field))) {
                return item;
            }
        }
        return null;
    }

    public static String getPassword(Context context, String account) throws JSONException {
        JSONObject item = find(context, "account", account);
        // A found entry with no password field gives "" rather than null.
        return item == null ? null : item.optString("password");
    }

    public static String getPhone(Context context, String account) throws JSONException {
        JSONObject item = find(context, "account", account);
        return item == null ? null : item.optString("phone");
    }

    public static String getAccountByPhone(Context context, String phone) throws JSONException {
        JSONObject item = find(context, "phone", phone);
        return item == null ? null : item.optString("account");
    }

    public static boolean containsAccount(Context context, String account) throws JSONException {
        return find(context, "account", account) != null;
    }

    public static void addJsonItem(Context context, String key, JSONObject obj) throws JSONException {
        JSONArray array = items(context, key);
        array.put(obj);
        putString(context, key, array.toString());
    }

    /**
     * 替换账号相同的一项
     */
    public static void updateJsonItem(Context context, String key, JSONObject obj) throws JSONException {
        JSONArray array = items(context, key);
        for (int i = 0; i < array.length(); i++) {
            // Every entry with the same account is replaced in place and keeps its position; with
            // no match, the array is written back unchanged.
            if (array.getJSONObject(i).optString("account").equals(obj.optString("account"))) {
                array.put(i, obj);
            }
        }
        putString(context, key, array.toString());
    }

    public static void putJson(Context context, String key, JSONObject obj) throws JSONException {
        // Whether the account exists is always checked in the accountsInfo array, whatever key is
        // passed; key then only decides which array is updated or appended to.
        if (containsAccount(context, obj.optString("account"))) {
            updateJsonItem(context, key, obj);
        } else {
            addJsonItem(context, key, obj);
        }
    }

    /**
     * 按账号或手机号删除
     */
    public static void removeJsonItem(Context context, String key, String account) throws JSONException {
        JSONArray array = items(context, key);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // An entry is dropped when the string equals its account or its phone, so every such
            // entry goes, not only the first.
            if (!account.equals(item.optString("account")) && !account.equals(item.optString("phone"))) {
                kept.put(item);
            }
        }
        putString(context, key, kept.toString());
    }

    /**
     * 把该账号移到末尾（账号菜单按最近使用排列）
     */
    public static void markAccountUsed(Context context, String account) throws JSONException {
        // Example: [A, B, C] with B marked becomes [A, C, B]. The removal also drops any entry
        // whose phone equals the account string, before the found copy is appended.
        JSONObject item = find(context, "account", account);
        if (item != null) {
            removeJsonItem(context, ACCOUNTS, account);
            addJsonItem(context, ACCOUNTS, item);
        }
    }

    public static void savePhone(Context context, String account, String phone) throws JSONException {
        JSONObject item = find(context, "account", account);
        if (item != null) {
            // The phone is set on the found copy, and updateJsonItem writes it back at the same
            // position.
            item.put("phone", phone);
            updateJsonItem(context, ACCOUNTS, item);
        }
    }
}
