/*
 * Runs a password change screen in steps: the typed old password is checked against the one passed
 * in the arguments, and only then is the new-password field shown. The send button starts a
 * 60-second countdown, and that countdown is what fires the verification code request. At step 1
 * the sure button checks the new password and posts the update with the stored serial number, the
 * typed code, the account, both passwords and the token. On success the returned password and
 * token are written to prefs and to the stored account entry, and a StatusEvent(0) is posted. The
 * fields are shared state: fillData fills them from the arguments, the code response adds
 * serialNo, and updatePassword reads them all.
 */
package com.norriria.common.account;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norriria.common.bus.EventBus;
import com.norriria.common.event.StatusEvent;
import com.norriria.common.model.RetModel;
import com.norriria.common.api.ApiClient;
import com.norriria.common.api.CommonParams;
import com.norriria.common.request.RequestParams;
import com.norriria.common.tools.fragment.BaseFragment;
import com.norriria.common.util.EmptyChecker;
import com.norriria.common.util.PrefsUtil;
import com.norriria.common.util.ResourceUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 修改密码的fragment，发送请求
 */
public class ModifyPasswordFragment extends BaseFragment implements View.OnClickListener {


    private TextView confirmView;
    private EditText verifyCodeInput;
    private EditText newPasswordInput;
    private EditText oldPasswordInput;
    private Button sendButton;
    private Button sureButton;
    private TextView tipView;

    private View oldPasswordLayout, setPasswordLayout, verifyLayout;
    /**
     * Holds 0 while the old password is being checked, and becomes 1 once it matches.
     */
    private int step;

    private String account; // 账号
    private String token; // 用户token
    /**
     * Starts as the password from the arguments and is the value the old password is compared
     * with. At step 1 it is replaced by the typed new password, and after a successful update by
     * the password the server returns.
     */
    private String password; // 新密码
    /**
     * Set to the password from the arguments so it has a value before step 0 runs. Overwritten by
     * whatever is typed into the old password field.
     */
    private String oldPassword; // 旧密码
    private Bundle arguments; // 页面参数
    private String phone; // 手机号
    private String serialNo; // 序列号
    /**
     * Filled from the code response, but updatePassword overwrites it with the typed code before
     * sending.
     */
    private String verificationCode; // 验证码

    @Override
    public void initView(View parent) {
        // bindViews has to run first, because it stores the arguments bundle that fillData reads.
        bindViews(parent);
        fillData();
    }

    @Override
    public XmlResourceParser getLayoutXml() {
        return ResourceUtils.getLayout("dqp_modify_fragment");
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvents() {

    }

    private void bindViews(View parent) {
        // Kept in a field so fillData can read account, password, token and phone from it.
        arguments = getArguments();
        // Views are found by resource name through ResourceUtils, so these strings must match the
        // names in the layout.
        confirmView = (TextView) parent.findViewById(ResourceUtils.getId("tv_sure"));
        sureButton = (Button) parent.findViewById(ResourceUtils.getId("btn_sure"));
        sendButton = (Button) parent.findViewById(ResourceUtils.getId("btn_send"));
        tipView = (TextView) parent.findViewById(ResourceUtils.getId("tv_show_toolip"));
        verifyLayout = parent.findViewById(ResourceUtils.getId("ll_vertify"));
        setPasswordLayout = parent.findViewById(ResourceUtils.getId("ll_setpwd"));
        oldPasswordLayout = parent.findViewById(ResourceUtils.getId("ll_oldP"));
        newPasswordInput = (EditText) parent.findViewById(ResourceUtils.getId("et_newpwd"));
        verifyCodeInput = (EditText) parent.findViewById(ResourceUtils.getId("et_verify"));
        oldPasswordInput = (EditText) parent.findViewById(ResourceUtils.getId("et_oldP"));

        confirmView.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        tipView.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_line"));
        confirmView.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_line"));
        sendButton.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_orange"));

        oldPasswordLayout.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_round_gray_bored"));
        setPasswordLayout.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_round_gray_bored"));
        verifyLayout.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_round_gray_bored"));
    }

    private void fillData() {
        // The password passed in is the reference value for the step-0 check.
        account = arguments.getString("account");
        password = arguments.getString("password");
        oldPassword = password;
        token = arguments.getString("token");
        phone = arguments.getString("phone");
        tipView.setText("如未修改初始密码，默认初始密码为666666");
        sureButton.setVisibility(View.VISIBLE);
        oldPasswordLayout.setVisibility(View.VISIBLE);
        // Resets the flow so the first sure click always checks the old password.
        step = 0;
    }

    @Override
    public void onClick(View view) {
        if (view == confirmView) {
            // 不处理
        } else if (view == sureButton) {
            // The old password passes only if it is non-empty, equals the password from the
            // arguments and is at least 6 characters long. For example, a stored "12345" typed
            // correctly still fails on length. A pass reveals the new password layout and moves to
            // step 1.
            if (step == 0) {
                oldPassword = oldPasswordInput.getText().toString().trim();
                if (EmptyChecker.isEmpty(oldPassword))
                    showShortToast("请输入旧密码");
                    // 检验旧密码
                else if (oldPassword.equals(password) && oldPassword.length() >= 6) {
                    tipView.setVisibility(View.GONE);
                    sureButton.setVisibility(View.VISIBLE);
                    setPasswordLayout.setVisibility(View.VISIBLE);
                    step = 1;
                } else {
                    showShortToast("输入错误");
                }

            } else if (step == 1) {
                // The field is overwritten before the check, so a rejected value still stays in
                // password. Anything under 6 characters, for example "abc12", shows the error
                // toast and sends nothing.
                password = newPasswordInput.getText().toString().trim();
                if (EmptyChecker.isEmpty(password)
                        || password.length() < 6)
                    showShortToast("密码设置错误");
                else {
                    try {
                        // A JSONException here can only come from building the request body, and
                        // it is only printed.
                        updatePassword();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (step == 2) {
                try {
                    updatePassword();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (view == sendButton) {
            // The code request is not sent here directly; the countdown's subscribe hook sends it.
            // The phone number comes from the arguments, not from an input.
            startCountdown();
        }

    }

    /**
     * 获取验证码
     */
    private void requestVerificationCode() {
        // Type 0 asks for a code for the phone number from the arguments.
        String url = "https://203.0.113.24:7001/gamesdk-verify/getVerificationCode";
        RequestParams params = new RequestParams();

        params.put("type", 0);
        params.put("phone", phone);

        // The network call runs on a new thread and the result comes back on the main thread, so
        // the toasts and field writes happen on the UI thread.
        ApiClient.getInstance().post(url, params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RetModel>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showShortToast(e.getMessage());

                    }

                    @Override
                    public void onNext(RetModel retModel) {
                        handleResult(retModel);

                    }

                    public void handleResult(RetModel ret) {
                        try {
                            // Success is checked twice: first the transport result, then the
                            // body's "success" flag. A body without "success" defaults to 0 and
                            // counts as a failure.
                            if (ret.isSuccess()) {
                                JSONObject object = new JSONObject(ret.getMessage());
                                int result = object.optInt("success", 0);
                                ret.setSuccess(result == 1);
                                if (ret.isSuccess()) {
                                    // The empty string is the default when a key is absent.
                                    // serialNo is what updatePassword later sends with the code.
                                    serialNo = object.optString("serialNo", "");
                                    verificationCode = object.optString("verificationCode", "");
                                } else {
                                    showShortToast(object.getString("msg"));
                                }
                            } else {
                                showShortToast(ret.getMessage());
                            }
                        } catch (JSONException e) {
                            // Reached when the message is not JSON or has no "msg". The raw
                            // message is shown instead.
                            e.printStackTrace();
                            showShortToast(ret.getMessage());
                        }
                    }

                });
    }

    /**
     * 验证码点击之后激活的状态
     */
    private void startCountdown() {
        // take(61) lets through ticks 0 to 60, and map turns them into 60 down to 0. Tick 0 shows
        // "剩余60秒", tick 60 shows "剩余0秒", and then onCompleted restores the button.
        countdownSubscription = Observable.interval(0, 1, TimeUnit.SECONDS) // 0 表示立刻执行首次，1 表示按照1s 每次
                .take(61) // 总共执行61次
                .map(new Func1<Long, Long>() { // 将时间 0,1,2... 映射为 60,59,58...
                    @Override
                    public Long call(Long aLong) {
                        return (60 - aLong); // 返回映射结果
                    }
                })
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // The button is grayed and made unclickable before the first tick. onNext
                        // sets enabled back to true each tick, but clickable stays false until
                        // onCompleted, so it can't be tapped during the countdown.
                        sendButton.setEnabled(false);
                        sendButton.setClickable(false);
                        sendButton.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_gray"));
                        // Runs once at subscription, on the clicking thread. So one click always
                        // sends exactly one code request.
                        requestVerificationCode();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onCompleted() {
                        // Runs after the 61st tick and returns the button to its clickable orange
                        // state.
                        sendButton.setText("获取验证码"); // 执行完毕后还原文字
                        sendButton.setClickable(true);
                        sendButton.setTextColor(Color.WHITE);
                        sendButton.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_orange"));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error is only printed; no button state is restored here.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Long num) {
                        sendButton.setText("剩余" + num + "秒");
                        sendButton.setEnabled(true);
                        sendButton.setTextColor(Color.WHITE);

                    }
                });
    }

    private void updatePassword() throws JSONException {
        // The typed code replaces whatever the code response stored, so the user's input is what
        // gets sent.
        verificationCode = verifyCodeInput.getText().toString().trim();
        // CommonParams.build supplies the shared base fields; the request fields are added on top
        // and the whole object is sent as the body.
        JSONObject object = CommonParams.build(context);
        RequestParams params = new RequestParams();

        object.put("type", 1);
        // If no code was requested yet, serialNo is null, and JSONObject.put with a null value
        // leaves the key out.
        object.put("serialNo", serialNo);
        object.put("verificationCode", verificationCode);
        object.put("account", account);
        object.put("password", password);
        object.put("oldPwd", oldPassword);
        object.put("token", token);

        params.setBody(object.toString());
        String url = "https://203.0.113.24:7001/gamesdk-account/updatePassword";
        // doOnSubscribe comes after subscribeOn, so it runs on the thread that subscribes (the
        // click's UI thread). That is why it can show progress and disable both buttons there.
        requestSubscription = ApiClient.getInstance().post(url, params)
                .subscribeOn(Schedulers.newThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        showProgress();
                        sureButton.setEnabled(false);
                        sendButton.setClickable(false);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RetModel>() {
                    @Override
                    public void onCompleted() {
                        hideProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The buttons are re-enabled so the user can try again after a network
                        // error.
                        hideProgress();
                        showShortToast(e.getMessage());
                        sureButton.setEnabled(true);
                        sendButton.setClickable(true);
                    }

                    @Override
                    public void onNext(RetModel retModel) {
                        handleResult(retModel);

                    }

                    public void handleResult(RetModel ret) {
                        try {
                            // Unlike the code request, the transport flag is not checked; the
                            // message is parsed directly.
                            JSONObject object = new JSONObject(ret.getMessage());
                            int result = object.optInt("success", 0);
                            ret.setSuccess(result == 1);

                            if (ret.isSuccess()) {
                                JSONObject accountObj = new JSONObject();
                                // getString throws if password or token is missing, which leads to
                                // the catch below. On success the buttons stay disabled.
                                password = object.getString("password");
                                token = object.getString("token");
                                // The new credentials go into the single "password" and "token"
                                // prefs keys and also into the matching "accountsInfo" entry. The
                                // fid for that entry is taken from prefs, not from the response.
                                PrefsUtil.putString(getActivity(), "password", password);
                                PrefsUtil.putString(getActivity(), "token", token);

                                accountObj.put("account", account);
                                accountObj.put("password", password);
                                accountObj.put("token", token);
                                accountObj.put("phone", phone);
                                accountObj.put("fid", PrefsUtil.getString(context, "fid"));
                                showLongToast("密码重置成功");

                                PrefsUtil.updateJsonItem(context, "accountsInfo", accountObj);
                                // Tells StatusEvent listeners that the change finished.
                                EventBus.getInstance().post(new StatusEvent(0));

                            } else {
                                // A failure reported by the server shows its "msg" and re-enables
                                // both buttons.
                                showShortToast(object.getString("msg"));
                                sureButton.setEnabled(true);
                                sendButton.setClickable(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A response that can't be parsed, or lacks a needed key, unlocks the
                            // buttons and shows the raw message.
                            sureButton.setEnabled(true);
                            sendButton.setClickable(true);
                            showShortToast(ret.getMessage());
                        }
                    }

                });


    }
}
