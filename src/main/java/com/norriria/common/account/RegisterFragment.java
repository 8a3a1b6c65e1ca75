/*
 * Registers a player by phone number. The user types a number, taps send to start a 60-second
 * countdown that requests a code, then types the code and taps register. The code response gives a
 * serial number, which is saved to prefs and read back when registering. The registration request
 * sends the number as both phone and account, the fixed password string, that serial number and
 * the typed code. The outcome is not shown here: it is posted on the EventBus as a
 * MessageEvent("register") with "success" and "msg", after a "LOADING" event. A successful
 * registration also saves the returned credentials to prefs and reports the registration to the
 * tracking calls. The back links only post navigation events, and the countdown is unsubscribed in
 * onDestroy.
 */
package com.norriria.common.account;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norriria.common.bus.EventBus;
import com.norriria.common.event.MessageEvent;
import com.norriria.common.model.RetModel;
import com.norriria.common.api.ApiClient;
import com.norriria.common.api.CommonParams;
import com.norriria.common.request.RequestParams;
import com.norriria.common.rxbus.RxUtils;
import com.norriria.common.tools.fragment.LazyFragment;
import com.norriria.common.util.AccountUtil;
import com.norriria.common.util.PrefsUtil;
import com.norriria.common.util.ResourceUtils;
import com.norriria.common.util.StringResHelper;
import com.reyun.tracking.sdk.Tracking;
import com.ss.android.common.lib.EventUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RegisterFragment extends LazyFragment implements View.OnClickListener {
    // views
    private TextView backFirstView;
    /**
     * Hidden in initData, but still given a listener that posts "toSecond".
     */
    private TextView backSecondView;
    private View backgroundView, cellView, cell2View;
    private TextView registerView;
    private TextView serviceAgreementView;
    private EditText accountInput;
    /**
     * Despite its name, this input holds the verification code; register sends its text as
     * "verificationCode".
     */
    private EditText passwordInput;
    private Button sendButton;
    // datas
    private String phone;
    /**
     * Also saved to prefs under "serialNo", and register reads it from there rather than from this
     * field.
     */
    private String serialNo;
    private SpannableStringBuilder agreementText;
    /**
     * Set by each code response, true on success and false on failure.
     */
    private boolean codeSent = false; // 验证码是否已发送成功
    /**
     * Kept so onDestroy can stop the countdown.
     */
    private Subscription countdownSubscription;

    @Override
    public void initView(View parent) {
        backgroundView = parent.findViewById(ResourceUtils.getId("ll_bg"));
        cellView = parent.findViewById(ResourceUtils.getId("ll_cell"));
        cell2View = parent.findViewById(ResourceUtils.getId("ll_cell2"));
        // Backgrounds are loaded by drawable name through ResourceUtils, like the ids below.
        backgroundView.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_round_gray_bored"));
        cellView.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_line"));
        cell2View.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_line"));

        backFirstView = (TextView) parent.findViewById(ResourceUtils.getId("tv_back_first"));
        backSecondView = (TextView) parent.findViewById(ResourceUtils.getId("tv_back_second"));
        sendButton = (Button) parent.findViewById(ResourceUtils.getId("btn_send"));
        sendButton.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_orange"));
        serviceAgreementView = (TextView) parent.findViewById(ResourceUtils.getId("tvServiceAgreement"));
        registerView = (TextView) parent.findViewById(ResourceUtils.getId("tv_register"));
        accountInput = (EditText) parent.findViewById(ResourceUtils.getId("et_accounts"));
        passwordInput = (EditText) parent.findViewById(ResourceUtils.getId("et_pwd"));
    }

    @Override
    public XmlResourceParser getLayoutXml() {
        return ResourceUtils.getLayout("dqp_register_dialog_third");
    }

    @Override
    public void initData() {
        agreementText = new SpannableStringBuilder();
        // The span starts at index 7, right after the seven characters 我已阅读并同意, so only 《服务协议》 is
        // clickable.
        agreementText.append("我已阅读并同意《服务协议》");

        ClickableSpan service = new ClickableSpan() {
            public void onClick(View view) {
                //在此处理点击事件
                PayFragment payFragment = PayFragment.getInstance(null, null);
                // Tapping the agreement opens a PayFragment dialog with tag "ARGEE".
                payFragment.show(getActivity().getFragmentManager(), "ARGEE");
            }

            public void updateDrawState(TextPaint ds) {
                //设置文字颜色
                ds.setColor(Color.RED);
                //设置下划线
                ds.setUnderlineText(true);
            }
        };
        agreementText.setSpan(service, 7, agreementText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        serviceAgreementView.setText(agreementText);
        String backText = "返回登录";
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(backText);
        // Adds an icon character from StringResHelper. It is drawn with the typeface set on the
        // view below.
        spannable.append(StringResHelper.getIcon("e021"));

        backFirstView.setTypeface(typeface);
        backFirstView.setTextColor(Color.DKGRAY);
        backFirstView.setText(spannable.toString());
        // Without LinkMovementMethod, the ClickableSpan would never receive taps.
        serviceAgreementView.setMovementMethod(LinkMovementMethod.getInstance());
        backFirstView.setOnClickListener(this);
        backSecondView.setOnClickListener(this);
        backSecondView.setVisibility(View.GONE);
        sendButton.setOnClickListener(this);
        registerView.setOnClickListener(this);
    }

    @Override
    public void initEvents() {
    }

    @Override
    public void onEvent(MessageEvent event) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer so it no longer updates the send button once the fragment is destroyed.
        RxUtils.unsubscribe(countdownSubscription);
    }

    @Override
    public void onClick(View view) {
        if (view == backFirstView) {
            // Navigation happens only through these EventBus messages, handled by whoever listens
            // for "backFirst" or "toSecond".
            EventBus.getInstance().post(new MessageEvent("backFirst"));
        } else if (view == backSecondView) {
            EventBus.getInstance().post(new MessageEvent("toSecond"));
        } else if (view == registerView) {
            try {
                register();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (view == sendButton) {
            phone = accountInput.getText().toString().trim();
            // Only a number that passes AccountUtil.isPhoneNumber starts the countdown and the
            // code request; any other input just shows a toast.
            if (AccountUtil.isPhoneNumber(phone)) {
                startCountdown();
            } else {
                showShortToast("号码错误");
            }

        }
    }

    private void requestVerificationCode() {
        String url = "https://203.0.113.24:7001/gamesdk-verify/getVerificationCode";
        RequestParams param = new RequestParams();
        // Type 0 asks for a code for the number saved at send time.
        param.put("type", 0);
        param.put("phone", phone);
        ApiClient.getInstance().post(url, param)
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
                            // There is no transport check here; the message is parsed as JSON
                            // right away, and a failure shows the raw message rather than a "msg"
                            // field.
                            JSONObject object = new JSONObject(ret.getMessage());
                            int result = object.optInt("success", 0);
                            ret.setSuccess(result == 1);
                            if (ret.isSuccess()) {
                                codeSent = true;
                                // getString throws if serialNo is missing. That leads to the
                                // catch, with codeSent already set to true.
                                serialNo = object.getString("serialNo");
                                PrefsUtil.putString(context, "serialNo", serialNo);
                            } else {
                                codeSent = false;
                                showShortToast(ret.getMessage());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showShortToast(ret.getMessage());
                        }
                    }

                });
    }

    /**
     * 点击后锁定时间控件
     */
    private void startCountdown() {
        // The same countdown as on the password screen: ticks 0 to 60 become 60 down to 0, then
        // the button is restored.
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
                        sendButton.setEnabled(false);
                        sendButton.setClickable(false);
                        sendButton.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_gray"));
                        // Called from the subscribe hook, so each accepted send click sends one
                        // code request before the first tick.
                        requestVerificationCode();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onCompleted() {
                        sendButton.setText("获取验证码"); // 执行完毕后还原文字
                        sendButton.setClickable(true);
                        sendButton.setTextColor(Color.WHITE);
                        sendButton.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_orange"));
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Long num) {
                        sendButton.setText("剩余" + num + "秒");
                        // Enabled is set back each tick, but clickable stays false until
                        // onCompleted.
                        sendButton.setEnabled(true);
                        sendButton.setTextColor(Color.WHITE);
                    }
                });
    }

    /**
     * 注册接口对应的方法
     */
    private void register() throws JSONException {
        // LOADING goes out before the request is built. Every path below then posts exactly one
        // "register" event, so a listener can close whatever LOADING opened.
        EventBus.getInstance().post(new MessageEvent("LOADING"));

        String url = "https://203.0.113.24:7001/gamesdk-register/playerRegister";
        RequestParams params = new RequestParams();
        JSONObject object = CommonParams.build(context);
        object.put("type", 1);
        // The typed number is used as both phone and account. The password is a fixed string, and
        // the code comes from the field named passwordInput.
        object.put("phone", accountInput.getText().toString().trim());
        object.put("account", accountInput.getText().toString().trim());
        object.put("password", "666666");
        // Reads the serial number saved by the last successful code response.
        object.put("serialNo", PrefsUtil.getString(context, "serialNo"));
        object.put("verificationCode", passwordInput.getText().toString().trim());
        params.setBody(object.toString());

        // Declared final so the inner subscriber can fill it in and post it.
        final MessageEvent messageEvent = new MessageEvent("register");
        ApiClient.getInstance().post(url, params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RetModel>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network error is reported as a failed registration carrying the
                        // exception message.
                        messageEvent.put("success", false);
                        messageEvent.put("msg", e.getMessage());
                        EventBus.getInstance().post(messageEvent);

                    }

                    @Override
                    public void onNext(RetModel retModel) {
                        handleResult(retModel);
                    }

                    public void handleResult(RetModel ret) {
                        try {
                            // The body's "success" flag decides the outcome; when it is absent it
                            // defaults to 0, which means failure.
                            JSONObject retObj = new JSONObject(ret.getMessage());
                            int result = retObj.optInt("success", 0);
                            ret.setSuccess(result == 1);
                            if (ret.isSuccess()) {
                                // 记录账号信息
                                JSONObject accountObj = new JSONObject();
                                // optString returns an empty string for a missing key, so an
                                // incomplete success body still saves empty values.
                                String account = retObj.optString("account");
                                String password = retObj.optString("password");
                                String token = retObj.optString("token");
                                accountObj.put("account", account);
                                accountObj.put("password", password);
                                accountObj.put("phone", phone);
                                accountObj.put("token", token);
                                // get throws if "fid" is absent, which moves the flow to the catch
                                // branch and reports a failure.
                                accountObj.put("fid", retObj.get("fid"));
                                // putJson stores this account under "accountsInfo"; the password
                                // screen later updates it through updateJsonItem.
                                PrefsUtil.putJson(context, "accountsInfo", accountObj);

                                // The same credentials are also kept in separate prefs keys for
                                // direct lookup.
                                PrefsUtil.putString(context, "account", account);
                                PrefsUtil.putString(context, "password", password);
                                PrefsUtil.putString(context, "token", token);

                                // Each outcome is reported to the tracking calls, and the failure
                                // branch reports false.
                                Tracking.setRegisterWithAccountID(account);
                                EventUtils.setRegister("mobile", true);

                                // Sets a "FIRSTLOGIN" flag in prefs after a successful
                                // registration.
                                PrefsUtil.putString(context, "FIRSTLOGIN", "true");
                                // 注册成功
                                messageEvent.put("success", true);

                            } else {
                                // 注册失败
                                EventUtils.setRegister("mobile", false);
                                messageEvent.put("success", false);
                            }
                            // Both branches take "msg" from the body. If it is missing, getString
                            // throws and the catch posts a failure with the raw message instead.
                            messageEvent.put("msg", retObj.getString("msg"));
                            EventBus.getInstance().post(messageEvent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that can't be parsed, or is missing "msg" or "fid", is
                            // reported as a failure, so the listener still gets an answer.
                            messageEvent.put("success", false);
                            messageEvent.put("msg", ret.getMessage());
                            EventBus.getInstance().post(messageEvent);
                        }
                    }


                });
    }

}
