/*
 * Takes the user through binding or unbinding a phone number on an account, using three taps of
 * one confirm button. The first tap checks the typed password against the stored one, the second
 * validates the typed phone number, and the third sends the bind request. The step field records
 * which check the next tap runs, and each passed check reveals the next input row. The send button
 * starts a 60-second countdown, and subscribing to it fires the verification-code request, whose
 * response stores serialNo. The final bind request sends serialNo with the phone, the stored
 * password, and the account and token from the fragment arguments. On success it posts a status
 * event and saves the updated account info to preferences.
 */
package com.norriria.common.account;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norriria.common.event.StatusEvent;
import com.norriria.common.model.RetModel;
import com.norriria.common.api.ApiClient;
import com.norriria.common.api.CommonParams;
import com.norriria.common.request.RequestParams;
import com.norriria.common.bus.EventBus;
import com.norriria.common.tools.fragment.BaseFragment;
import com.norriria.common.util.AccountUtil;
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

public class SafeSetFragment extends BaseFragment implements View.OnClickListener {

    private Button btnSure;
    private Bundle args;
    private View llVerify;
    private String token;
    private Button btnSend;
    private View llSetPwd;
    private View llPhone;
    private EditText etVerify;
    private EditText etPhone;
    /**
     * Filled only by a successful verification-code response and null until then. JSONObject.put
     * with a null value drops the key, so a bind sent before that response carries no serialNo.
     */
    private String serialNo;
    private String account;
    /**
     * Loaded from preferences in verifyPassword and reused unchanged in the bind body and in the
     * saved account info.
     */
    private String password;
    private String verificationCode;
    private EditText etPassword;
    protected TextView tvBindTitle;
    protected TextView tvBindDone;

    private String phone;
    private int type;
    protected TextView tvToolTip;
    /**
     * 0 checks the password, 1 checks the phone, 2 sends the bind. Only a passed check moves it
     * forward and nothing resets it, so every tap after reaching 2 sends the bind request again.
     */
    private int step = 0;

    @Override
    public void initView(View view) {
        bindViews(view);
    }

    @Override
    public void initData() {
    }

    @Override
    public void initEvents() {
    }

    @Override
    public XmlResourceParser getLayoutXml() {
        return ResourceUtils.getLayout("dqp_safeset_fragment");
    }

    private void bindViews(View view) {
        // getArguments must be non-null here. getInt returns 0 when "type" is absent, which
        // selects bind mode.
        args = getArguments();
        account = args.getString("account");
        token = args.getString("token");
        phone = args.getString("phone");
        type = args.getInt("type");//0:绑定手机号，1: 解绑手机号

        btnSure = (Button) view.findViewById(ResourceUtils.getId("btn_sure"));
        btnSend = (Button) view.findViewById(ResourceUtils.getId("btn_send"));

        llVerify = view.findViewById(ResourceUtils.getId("ll_vertify"));
        llSetPwd = view.findViewById(ResourceUtils.getId("ll_setpwd"));
        llPhone = view.findViewById(ResourceUtils.getId("ll_phone"));

        tvBindTitle = (TextView) view.findViewById(ResourceUtils.getId("tv_bind"));
        tvBindDone = (TextView) view.findViewById(ResourceUtils.getId("tv_bind3"));
        tvToolTip = (TextView) view.findViewById(ResourceUtils.getId("tv_show_toolip"));

        etPassword = (EditText) view.findViewById(ResourceUtils.getId("et_pwd"));
        etVerify = (EditText) view.findViewById(ResourceUtils.getId("et_verify"));
        etPhone = (EditText) view.findViewById(ResourceUtils.getId("et_phone"));

        // 设置背景
        tvToolTip.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_line"));
        btnSend.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_orange"));
        llSetPwd.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_round_gray_bored"));
        llPhone.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_round_gray_bored"));
        llVerify.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_round_gray_bored"));
        // Only type 1 changes the title texts; any other value keeps the layout's own wording.
        if (type == 1) {
            tvBindTitle.setText("帐号解绑");
            tvBindDone.setText("解绑完成");
        }

        // When binding and a phone is already on record, the confirm button only shows the phone
        // as formatted by AccountUtil.maskPhone. Neither button gets a click listener, so the flow
        // cannot start.
        if (type == 0 && !EmptyChecker.isEmpty(phone)) {
            btnSure.setText("已绑定手机号：" + AccountUtil.maskPhone(phone));
            btnSure.setTextSize(13);
            llSetPwd.setVisibility(View.GONE);
            tvToolTip.setVisibility(View.GONE);
        } else {
            tvToolTip.setText("如未修改初始密码，默认初始密码为666666");
            tvToolTip.setVisibility(View.VISIBLE);
            btnSure.setOnClickListener(this);
            btnSend.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == btnSure) {
            try {
                // A step value outside 0..2 does nothing. A JSONException from building the bind
                // body is only logged and leaves the UI unchanged.
                switch (step) {
                    case 0:
                        verifyPassword();
                        break;
                    case 1:
                        verifyPhone();
                        break;
                    case 2:
                        bindAccount();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (view == btnSend) {
            startCountdown();
        }
    }

    // 验证密码
    private void verifyPassword() {
        // The stored password is read again on each tap. If it is null, equals returns false, so
        // the check fails and the toast shows.
        password = PrefsUtil.getString(context, "password");
        if (etPassword.getText().toString().trim().equals(password)) {
            tvToolTip.setVisibility(View.GONE);
            llPhone.setVisibility(View.VISIBLE);
            step = 1;
        } else {
            showShortToast("密码错误");
        }
    }

    // 验证手机号
    private void verifyPhone() {
        // Only a number that passes the check is copied into phone, replacing the value from the
        // arguments.
        if (AccountUtil.isPhoneNumber(etPhone.getText().toString().trim())) {
            llVerify.setVisibility(View.VISIBLE);
            phone = etPhone.getText().toString().trim();
            step = 2;
        } else
            showShortToast("号码错误");
    }

    // 请求验证码
    private void requestVerificationCode() {
        // This request sends key-value params, while bindAccount sends a JSON string body.
        RequestParams params = new RequestParams();
        params.put("type", 0);
        params.put("phone", phone);

        String url = "https://203.0.113.1:7001/gamesdk-verify/getVerificationCode";
        // The request runs on a new thread and the callbacks run on the main thread, so the toasts
        // and the serialNo write below happen on the UI thread.
        ApiClient.getInstance().post(url, params).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<RetModel>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                showShortToast(e.getMessage());
            }

            @Override
            public void onNext(RetModel retModel) {
                handleResponse(retModel);
            }

            // Success is checked twice: the transport flag must be true, then the message is
            // parsed as JSON and its success field must equal 1 (a missing field counts as 0). For
            // example, {"success":1,"serialNo":"x"} stores x, {"success":0,"msg":"m"} shows m, and
            // a body that is not JSON shows the raw message.
            public void handleResponse(RetModel model) {
                try {
                    if (model.isSuccess()) {
                        JSONObject json = new JSONObject(model.getMessage());
                        model.setSuccess(json.optInt("success", 0) == 1);
                        if (model.isSuccess()) {
                            serialNo = json.getString("serialNo");
                        } else {
                            showShortToast(json.getString("msg"));
                        }
                    } else {
                        showShortToast(model.getMessage());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showShortToast(model.getMessage());
                }
            }
        });
    }

    /**
     * 倒计时操作
     */
    private void startCountdown() {
        final long counts = 60;//秒
        // interval(0, 1s) emits 0, 1, 2, … starting at once. take(61) keeps 0..60 and map turns
        // each value into 60 minus it, so the button reads 60 first and 0 last before onCompleted
        // restores it.
        countdownSubscription = Observable.interval(0, 1, TimeUnit.SECONDS)
                .take((int) counts + 1)
                .map(new Func1<Long, Long>() {

                    @Override
                    public Long call(Long aLong) {
                        return counts - aLong;
                    }
                })
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // doOnSubscribe runs once, on the main thread that subscribes, before the
                        // first tick. So the button is locked and the code request is fired once
                        // per countdown.
                        btnSend.setEnabled(false);
                        btnSend.setClickable(false);
                        btnSend.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_gray"));
                        requestVerificationCode();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onCompleted() {
                        btnSend.setText("获取验证码");
                        btnSend.setClickable(true);
                        btnSend.setTextColor(Color.WHITE);
                        btnSend.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_orange"));
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Long num) {
                        showCountdown(num);
                    }

                    private void showCountdown(Long num) {
                        btnSend.setText("剩余" + num + "秒");
                        // enabled turns true again from the first tick, but clickable stays false
                        // until onCompleted, so taps stay blocked until the count reaches 0.
                        btnSend.setEnabled(true);
                        btnSend.setTextColor(Color.WHITE);
                    }
                });
    }

    // 绑定
    private void bindAccount() throws JSONException {
        // The body merges the common params with values gathered across the steps: serialNo from
        // the code response, phone from step 1, password from step 0, and account and token from
        // the arguments.
        verificationCode = etVerify.getText().toString().trim();

        // 组装参数
        JSONObject jsonParams = CommonParams.build(context);
        RequestParams params = new RequestParams();
        jsonParams.put("serialNo", serialNo);
        jsonParams.put("type", type);
        jsonParams.put("verificationCode", verificationCode);
        jsonParams.put("account", account);
        jsonParams.put("password", password);
        jsonParams.put("phone", phone);
        jsonParams.put("token", token);

        params.setBody(jsonParams.toString());

        String url = "https://203.0.113.1:7001/gamesdk-account/accountBind";
        // doOnSubscribe sits below subscribeOn, so the progress dialog and the button lock run on
        // the calling main thread before the request starts.
        requestSubscription = ApiClient.getInstance().post(url, params).subscribeOn(Schedulers.newThread()).doOnSubscribe(new Action0() {
            @Override
            public void call() {
                showProgress();
                btnSure.setEnabled(false);
                btnSure.setClickable(false);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<RetModel>() {
            @Override
            public void onCompleted() {
                hideProgress();
            }

            @Override
            public void onError(Throwable e) {
                hideProgress();
                showShortToast(e.getMessage());
                btnSure.setEnabled(true);
                btnSure.setClickable(true);
            }

            @Override
            public void onNext(RetModel retModel) {
                handleResponse(retModel);
            }

            // Unlike the code response, the transport flag is not checked here; the parsed success
            // field alone decides. A body that is not JSON re-enables the button and shows the raw
            // message.
            public void handleResponse(RetModel model) {
                try {
                    JSONObject json = new JSONObject(model.getMessage());
                    model.setSuccess(json.optInt("success", 0) == 1);
                    JSONObject accountJson = new JSONObject();
                    // After success the confirm button stays disabled; only the failure paths and
                    // onError re-enable it.
                    if (model.isSuccess()) {
                        //修改账号信息
                        EventBus.getInstance().post(new StatusEvent(0));

                        accountJson.put("account", account);
                        accountJson.put("password", password);
                        accountJson.put("token", token);
                        // Unbinding blanks the stored phone and rewrites the stored account;
                        // binding only records the new phone in the account info.
                        if (type == 1) {//解绑
                            PrefsUtil.putString(getActivity(), "phone", "");
                            PrefsUtil.putString(getActivity(), "account", account);
                            accountJson.put("phone", "");
                            showLongToast("解绑成功");
                        } else {
                            accountJson.put("phone", phone);
                            showLongToast("绑定成功");
                        }
                        // The account info also carries the stored fid, next to account, password,
                        // token and phone.
                        accountJson.put("fid", PrefsUtil.getString(context, "fid"));
                        PrefsUtil.putJson(getActivity(), "accountsInfo", accountJson);
                    } else {
                        btnSure.setEnabled(true);
                        btnSure.setClickable(true);
                        showShortToast(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    btnSure.setEnabled(true);
                    btnSure.setClickable(true);
                    showShortToast(model.getMessage());
                }
            }
        });
    }
}
