/*
 * A static entry point for a game SDK. On resume it loads a channel configuration on an IO thread,
 * then uses it to set up Tracking and TeaAgent analytics, send a startup report, and refresh the
 * stored phone number for each saved account one request at a time. Login, payment and account
 * management are shown as dialog fragments, and the account dialog opens from a floating menu. All
 * methods share the static context and configParam fields. Network calls run on a new thread and
 * deliver their results to RxJava subscribers on the main thread.
 */
package com.norriria.pay.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.norriria.common.account.AccountDialog;
import com.norriria.common.account.LoginDialog;
import com.norriria.common.account.PayFragment;
import com.norriria.common.request.RequestParams;
import com.norriria.common.bus.EventBus;
import com.norriria.common.bus.EventRegistry;
import com.norriria.common.api.ApiClient;
import com.norriria.common.api.CommonParams;
import com.norriria.common.util.EmptyChecker;
import com.norriria.common.util.PrefsUtil;
import com.norriria.common.util.ResourceUtils;
import com.norriria.common.utils.SdkManager;
import com.norriria.common.util.StringResHelper;
import com.norriria.common.model.ConfigParam;
import com.norriria.common.model.RetModel;
import com.norriria.common.tools.widget.FloatMenu;
import com.norriria.common.tools.widget.FloatMenuItem;
import com.norriria.common.tools.widget.FloatMenuView;
import com.norriria.common.tools.widget.ToastHelper;
import com.norriria.listener.OnLoginListener;
import com.norriria.listener.OnLogoutListener;
import com.norriria.listener.OnPayResultListener;
import com.norriria.model.PayParams;
import com.reyun.tracking.sdk.Tracking;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.TeaConfigBuilder;
import com.ss.android.common.lib.AppLogNewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AppTacheImpl {
    /**
     * The single floating menu shared by all calls: showFloat builds it once, and destoryFloat
     * destroys it and sets it to null so that the next showFloat builds a new one.
     */
    public static FloatMenu mFloatMenu;
    /**
     * Set by onResume and read by the menu click handler, addReport and copySource2SD, so those
     * need onResume to have run first; the click handler also casts it to Activity.
     */
    public static Context context;
    /**
     * The index of the saved account that checkAccount is requesting; updateUserInfo resets it to
     * 0 and each finished request moves it forward by one.
     */
    public static int userSize = 0;//更新账号索引
    /**
     * Assigned in initSD's onNext and cleared by exit; logout, getPayInfo and addData (for any
     * type other than "1") read getAppId() from it.
     */
    public static ConfigParam configParam=null;

    /**
     * The argument is ignored; all state lives in static fields.
     */
    public AppTacheImpl(Context context) {
    }

    /**
     * Every resume stores the context and runs init again, so the configuration is reloaded and
     * analytics are set up again each time.
     */
    public void onResume(Context context) {
        AppTacheImpl.context = context;
        init(context);

    }

    /**
     * 初始化操作
     */
    public static void init(Context context) {
        // Sets up resource lookup before initSD starts; initSD later calls
        // ResourceUtils.loadResources once the configuration has loaded.
        ResourceUtils.init(context, "norriria.apk");
        SdkManager.getInstance().init(context);
        //初始化reyun
        initSD(context);

    }


    /**
     * 显示浮标
     */
    public static void showFloat(final Context context, final OnLogoutListener onLogoutListener) {
        // The menu holds one item, and the click handler ignores position and itemText, so
        // clicking it runs only the STATUS check below.
        ArrayList<FloatMenuItem> functionList = new ArrayList<>();
        functionList.add(new FloatMenuItem("账户",
                0xff010101, 0x99000000, StringResHelper.getIcon("e004"), String.valueOf(0)));

        // Only the first call builds the menu, and the builder casts context to Activity. The
        // onLogoutListener captured here is the one used until destoryFloat runs; a listener
        // passed to a later call is ignored.
        if (mFloatMenu == null) {
            mFloatMenu = new FloatMenu.FloatMenuBuilder().withActivity((Activity) context).background(//设置 activity
                    ResourceUtils.getDrawable("bst_float_dialog_bg")).logo(ResourceUtils.getDrawable("dq_float")).drawCircleBackground(true)
                    .menuColor(android.R.color.holo_red_dark).items(functionList)//设置菜单 item
                    .location(1).showCount(false)
                    .create(new FloatMenuView.FloatMenuItemListener() {
                        @Override
                        public void onItemClick(int position, String itemText) {
                            // Reads STATUS through the static context, not the showFloat argument.
                            // Only the exact value "1" opens the account dialog; a missing or any
                            // other value shows the toast instead.
                            if ("1".equals(PrefsUtil.getString(AppTacheImpl.context, "STATUS"))) {
                                AccountDialog.getInstance(onLogoutListener).show(((Activity) AppTacheImpl.context).getFragmentManager(), "manage");
                            } else {
                                ToastHelper.make(AppTacheImpl.context, Toast.LENGTH_SHORT, "请先登录").show();
                            }
                        }

                        @Override
                        public void dismiss() {
                        }
                    });
        } else {
            // An existing menu is shown again rather than rebuilt.
            mFloatMenu.show();
        }

    }

    /**
     * 隐藏浮标
     */
    public static void hideFloat() {
        Log.d("BST_SDK_LOG","hideFloat==");
    }
    /**
     * 销毁浮标
     */
    public static void destoryFloat() {
        Log.d("BST_SDK_LOG","destoryFloat==");
        // The null check means calling this before showFloat, or twice in a row, only clears the
        // field.
        if (mFloatMenu != null) {
            mFloatMenu.destroy();
        }
        mFloatMenu = null;
    }

    /**
     * 登录
     */
    public static void login(Context context, OnLoginListener listener) {
        // Calling show on a DialogFragment that is already added throws IllegalStateException, so
        // an attached instance has its dialog shown again instead.
        LoginDialog fragment = LoginDialog.getInstance(listener);
        if (!fragment.isAdded()) {
            fragment.show(((Activity) context).getFragmentManager(), "BSTDialogFragment");
        } else {
            fragment.getDialog().show();
        }

    }

    /**
     * 登出
     */
    public static void logout(final Context context, final OnLogoutListener listener) {
        // The request body combines the stored account, password and token with the
        // configuration's app id; the catch handles only JSONException raised while building it.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("account", PrefsUtil.getString(context, "account"));
            jsonObject.put("password", PrefsUtil.getString(context, "password"));
            jsonObject.put("gameCode", configParam.getAppId());
            jsonObject.put("token", PrefsUtil.getString(context, "token"));
            RequestParams requestParams = new RequestParams();
            requestParams.setBody(jsonObject.toString());
            // The request runs on a new thread and is observed on the main thread, so the listener
            // callbacks and the preference writes below happen on the main thread.
            ApiClient.getInstance().post("https://203.0.113.10:7001/gamesdk-login/playerLogout", requestParams)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<RetModel>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A transport failure reaches the listener as the exception's message.
                            listener.OnLogoutFail(e.getMessage());
                        }

                        @Override
                        public void onNext(RetModel retModel) {
                            try {
                                // The response message is itself JSON, and only "success" equal to
                                // 1 counts as success; a missing field defaults to 0. For example,
                                // {"success":0,"msg":"x"} calls OnLogoutFail("x").
                                JSONObject result = new JSONObject(retModel.getMessage());
                                int code = result.optInt("success", 0);
                                retModel.setSuccess(code == 1);
                                if (retModel.isSuccess()) {
                                    // Sets STATUS to "0" and empties phone, drops event
                                    // subscriptions and sticky events, and only then notifies the
                                    // listener.
                                    PrefsUtil.putString(context, "STATUS", "0");
                                    PrefsUtil.putString(context, "phone", "");
                                    EventRegistry.unsubscribe();
                                    EventBus.getInstance().removeAllStickyEvents();
                                    listener.OnLogoutSuccess();
                                } else {
                                    // If "msg" is missing, getString throws, and the catch below
                                    // reports the raw response text instead.
                                    String message = result.getString("msg");
                                    listener.OnLogoutFail(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A response body that cannot be parsed as JSON is also reported
                                // as a failure.
                                listener.OnLogoutFail(retModel.getMessage());
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 退出
     */
    public static void exit(Context context) {
        Log.d("BST_SDK_LOG","exit()");
        // Tears down in order: the float menu, the session preferences, the subscriptions,
        // configParam, SdkManager, the sticky events and then Tracking. configParam stays null
        // until init runs again.
        destoryFloat();
        PrefsUtil.putString(context, "STATUS", "1");
        PrefsUtil.putString(context, "phone", "");
        EventRegistry.unsubscribe();
        configParam=null;
        SdkManager.getInstance().release();
        EventBus.getInstance().removeAllStickyEvents();
        Tracking.exitSdk();
    }


    /**
     * 请求支付
     */
    public static void requestPay(final Context context, final PayParams params, final OnPayResultListener listener) {
        // The pay dialog is shown in every branch if it is not already added; a missing phone only
        // adds a toast first. Android 7.1 (API 25) and later use a system toast and show the
        // dialog at once.
        String phone = PrefsUtil.getString(context, "phone");
        if (EmptyChecker.isEmpty(phone)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                Toast.makeText(context, "为了您的帐号安全，请绑定手机号", Toast.LENGTH_SHORT).show();
                PayFragment fragment = PayFragment.getInstance(params, listener);
                if (!fragment.isAdded()) {
                    fragment.show(((Activity) context).getFragmentManager(), "PAY");
                }
            } else {
                ToastHelper.make(context, Toast.LENGTH_LONG, "为了您的帐号安全，请绑定手机号").show();
                // Below API 25, a long toast is shown and the dialog is added after a 100 ms delay
                // scheduled through EventRegistry.
                EventRegistry.delay(100L, new EventRegistry.DelayCallback() {
                    @Override
                    public void doNext(long l) {
                        PayFragment fragment = PayFragment.getInstance(params, listener);
                        if (!fragment.isAdded()) {
                            fragment.show(((Activity) context).getFragmentManager(), "PAY");
                        }
                    }
                });
            }
        } else {
            PayFragment fragment = PayFragment.getInstance(params, listener);
            if (!fragment.isAdded()) {
                fragment.show(((Activity) context).getFragmentManager(), "PAY");
            }
        }

    }

    /**
     * 上报统计
     */
    @SneakyThrows
    public static void addData(final Context context, String type, JSONObject jsonObject) {
        // Wraps the payload as {"type", "body", "info"}, with body and info stored as JSON
        // strings. @SneakyThrows lets a JSONException escape without being declared.
        RequestParams jsonParams = new RequestParams();
        JSONObject params = new JSONObject();
        JSONObject deviceInfo = CommonParams.getDeviceInfo(context);
        params.put("type", type);
        if (!"1".equals(type)) {
            // Any type other than "1" adds gameCode to the caller's own object, so the caller sees
            // that change too.
            jsonObject.put("gameCode", configParam.getAppId());
        }
        params.put("body", jsonObject.toString());
        params.put("info", deviceInfo.toString());
        jsonParams.setBody(params.toString());
        Log.d("BST_SDK_LOG", "addData()" + "https://203.0.113.10:7001/".substring(0, "https://203.0.113.10:7001/".length() - 5) + params.toString());
        //appLog标准化事件数据
        try {
            // Sends an extra TeaAgent event only for types 12, 13 and 14, and type 14 also adds
            // the level. For any other type "event" is never set, so getString throws. A missing
            // cpRoleId or a non-numeric type throws as well. The empty catch swallows all of
            // these, and the upload below still runs.
            JSONObject teaJson = new JSONObject();
            teaJson.put("role_id",jsonObject.get("cpRoleId"));
            switch (Integer.valueOf(type)) {
                case 12:
                    teaJson.put("event","ROLE_CREATE");
                    break;
                case 13:
                    teaJson.put("event","ROLE_LOGIN");
                    break;
                case 14:
                    teaJson.put("event","ROLE_UPDATE_LEVEL");
                    teaJson.put("role_level",jsonObject.get("level"));
                    break;
            }
            AppLogNewUtils.onEventV3(teaJson.getString("event"), teaJson);
        }
        catch (Exception e) {}
        ApiClient.getInstance().post("https://203.0.113.10:7001/gamesdk-data-record/addData", jsonParams)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RetModel>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.d("BST_SDK_LOG", e.getMessage());
                    }

                    @Override
                    public void onNext(RetModel retModel) {
                        try {
                            Log.d("BST_SDK_LOG", retModel.getMessage());
                            // ACTIVE becomes "true" only when both the transport result and the
                            // inner "success" field equal success; every other outcome writes a
                            // different value. A parse failure leaves ACTIVE as it was.
                            if (retModel.isSuccess()) {
                                JSONObject result = new JSONObject(retModel.getMessage());
                                int code = result.optInt("success", 0);
                                retModel.setSuccess(code == 1);
                                if (retModel.isSuccess()) {
                                    PrefsUtil.putString(context, "ACTIVE", "true");
                                } else {
                                    PrefsUtil.putString(context, "ACTIVE", "fale");
                                }
                            } else {
                                PrefsUtil.putString(context, "ACTIVE", "fale");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * Sends the account, fid and app id, and only logs the response. Errors are ignored, and only
     * body-building errors reach the caller.
     */
    public static void getPayInfo(Context context, String fid) throws JSONException {
        RequestParams requestParams = new RequestParams();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("account", PrefsUtil.getString(context, "account"));
        jsonObject.put("fid", fid);
        jsonObject.put("gameCode", configParam.getAppId());
        requestParams.setBody(jsonObject.toString());
        Log.d("BST_SDK_LOG", fid);
        ApiClient.getInstance().post("https://203.0.113.10:7001//gamesdk-pay/getPayInfo", requestParams).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RetModel>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(RetModel retModel) {
                        Log.d("BST_SDK_LOG", retModel.getMessage());
                    }
                });
    }

    /**
     * 渠道参数表更新
     */
    public static void initSD(final Context context) {
        // readFile builds the configuration on an IO thread. onNext stores it, and onCompleted,
        // which runs after onNext, uses configParam for the remaining setup. If loading fails,
        // only onError runs and none of that setup happens.
        Observable.just(context).flatMap(new Func1<Context, Observable<ConfigParam>>() {
            @Override
            public Observable<ConfigParam> call(Context context) {
                return readFile(context);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber<ConfigParam>() {
                    @Override
                    public void onCompleted() {
                        /**
                         * reyun
                         */
                        String trackId = configParam.getTkKey();
                        // Tracking is set up with the configuration's key and its platform value
                        // as the channel id.
                        Tracking.initWithKeyAndChannelId(context, trackId, configParam.getPlatform());
                        Log.d("BST_SDK_LOG", "configParam==" + configParam.toString());
                        Log.d("BST_SDK_LOG", "trackId==" + trackId);
                        //AppLog初始化
                        TeaAgent.init(TeaConfigBuilder.create(context)
                                .setAppName(configParam.getTeaAgentAppName()) // 设置App Name
                                .setChannel(configParam.getPlatform()) // 设置渠道号
                                .setAid(Integer.valueOf(configParam.getTeaAgentAppId()))
                                .setAutoActiveUser(true)//是否自动激活注册用户信息
                                .createTeaConfig());
                        TeaAgent.setDebug(true);

                        Log.d("BST_SDK_LOG", "TEA_AGENT==" + configParam.toString());
                        //AppLog数据上报
                        AppTacheImpl.addReport();

                        ResourceUtils.loadResources(context);
                        //遍历账号进行本地更新
                        try {
                            // Runs last; any JSONException from the saved accounts is only logged.
                            updateUserInfo(context);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(ConfigParam s) {
                        try {
                            configParam = s;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 拷贝SourceConfig文件操作
     *
     * @throws IOException
     */
    public static void copySource2SD(String config) throws IOException {
        // The target is bst/<package name> on the SD card, and nothing is written unless that
        // folder already exists. An empty or single-line saved file is always overwritten.
        File root = new File(EmptyChecker.getSdCardDir().getAbsolutePath() + File.separator + "bst" + File.separator + context.getPackageName());
        File configFile = EmptyChecker.getFile(root, "SourceConfig");
        if (root.exists()) {
            String sourceConfig = EmptyChecker.readFile(configFile.getAbsolutePath(), "UTF-8");
            if (!EmptyChecker.isEmpty(sourceConfig)) {
                String[] configLines = config.split("\r\n");
                String[] savedLines = sourceConfig.split("\r\n");
                // With more than one saved line, the new config is written unless the text after
                // ':' on its second line is exactly "1000;". For example, a second line "k:1000;"
                // skips the write. The new config needs a second line containing ':', or an
                // ArrayIndexOutOfBoundsException is thrown.
                if (savedLines.length > 1) {
                    if (!"1000;".equals(configLines[1].split(":")[1])) {
                        EmptyChecker.writeFile(configFile.getAbsolutePath(), config, false);
                    }
                } else {
                    String write = EmptyChecker.writeFile(configFile.getAbsolutePath(), config, false);
                    Log.d("BST_SDK_LOG", write + sourceConfig);
                }
            } else {
                String write = EmptyChecker.writeFile(configFile.getAbsolutePath(), config, false);
                Log.d("BST_SDK_LOG", write + sourceConfig);
            }
        }
    }

    /**
     * 读取SourceConfig文件
     */
    public static Observable<ConfigParam> readFile(Context context) {
        // The map runs only when subscribed, so initConfig executes on the thread chosen by the
        // subscriber (IO in initSD).
        return Observable.just(context).map(new Func1<Context, ConfigParam>() {
            @Override
            public ConfigParam call(Context context) {
                return initConfig(context);
            }
        });
    }

    /**
     * Chooses between the configuration read from SourceConfig and the default one.
     */
    private static ConfigParam initConfig(Context context) {
        boolean isCopy = false;
        ConfigParam configParamUp = EmptyChecker.readConfig(context, "SourceConfig");
        ConfigParam defaultConfig = EmptyChecker.readDefaultConfig(context);
        /**
         * 复制操作
         */
        if (configParamUp != null && (defaultConfig == null || !"1000".equals(configParamUp.getPlatform()))) {
            try {
                EmptyChecker.writeFile(EmptyChecker.getConfigFile(context).getAbsolutePath(), configParamUp.toString(), false);
                isCopy = true;
            } catch (Exception e) {
                e.printStackTrace();
                // Setting isCopy after a failed write still returns the SourceConfig
                // configuration, even though it was not copied.
                isCopy = true;
            }
        }

        //查看是否复制操作
        if (!isCopy) {//不复制
            // When SourceConfig gives nothing usable, the default is returned, and it may be null.
            configParamUp = defaultConfig;
        }
        return configParamUp;
    }

    /**
     * 上报统计
     */
    public static void addReport() {
        try {
            // Uses the static context, so onResume must have run.
            JSONObject jsonObject = CommonParams.build(context);
            addData(context, "1", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 更新账号信息
     *
     * @throws JSONException
     */
    private static void updateUserInfo(Context context) throws JSONException {
        // Text that is not a JSON array throws JSONException to initSD, which logs it.
        String accountsInfo = PrefsUtil.getString(context, "accountsInfo");
        if (accountsInfo != null) {
            JSONArray array = new JSONArray(accountsInfo);
            int size = array.length();
            userSize = 0;
            // An empty array still calls checkAccount, whose array.get(0) throws JSONException.
            checkAccount(context, array, size);
        }
    }

    /**
     * 获取用户信息，更新用户手机号码信息
     *
     * @throws JSONException
     */
    private static void checkAccount(final Context context, final JSONArray array, final int size) throws JSONException {
        // Sends one request per account, in array order. Each finished request advances userSize
        // and recurses, so only one request is open at a time. With three accounts, requests go
        // out for indices 0, 1 and 2, and after the third completes userSize is 3 and the chain
        // stops.
        JSONObject item = (JSONObject) array.get(userSize);
        JSONObject params = new JSONObject();
        RequestParams requestParams = new RequestParams();
        params.put("account", item.optString("account", ""));
        params.put("password", item.optString("password", ""));
        // The token is sent empty; only the account and password identify the player.
        params.put("token", "");
        requestParams.setBody(params.toString());
        ApiClient.getInstance().post("https://203.0.113.10:7001/gamesdk-account/getPlayerInfo", requestParams).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RetModel>() {
                    @Override
                    public void onCompleted() {
                        userSize++;
                        if (userSize < size) {
                            try {
                                checkAccount(context, array, size);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request is treated as finished, so one error does not stop the
                        // remaining accounts.
                        onCompleted();
                    }

                    @Override
                    public void onNext(RetModel retModel) {
                        try {
                            // The response's "account" field is a nested JSON string; its phone is
                            // saved under the account name from the response, not the name that
                            // was sent.
                            JSONObject jsonObject = new JSONObject(retModel.getMessage());
                            int code = jsonObject.optInt("success", 0);
                            retModel.setSuccess(code == 1);
                            String accountJson = jsonObject.optString("account", "");
                            if (!EmptyChecker.isEmpty(accountJson)) {
                                JSONObject accountInfo = new JSONObject(accountJson);
                                String phone = accountInfo.optString("phone", "");
                                String account = accountInfo.optString("account", "");
                                PrefsUtil.savePhone(context, account, phone);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Forwards the activity's resume to TeaAgent; unlike onResume, it does not run init again.
     */
    public void activityResume(Context context) {
        TeaAgent.onResume(context);
    }

    /**
     * Forwards the activity's pause to TeaAgent.
     */
    public void activityPause(Context context) {
        TeaAgent.onPause(context);
    }
}
