/*
 * Runs a multi-step password reset inside a fragment. The user first proves the account with an
 * image captcha, then confirms the bound phone number, then enters a new password, and finally
 * submits an SMS code to the reset endpoint. The `step` field picks which check the confirm button
 * runs. Each check that passes reveals the next hidden section and advances `step`.
 * Verification-code responses fill `serialNo` and `verificationCode`, which later steps compare
 * against or send back. Requests run on a new thread and report on the main thread, and a
 * successful reset stores the new credentials in preferences and posts bus events.
 */
package com.norriria.common.account;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.norriria.common.request.RequestParams;
import com.norriria.common.bus.EventBus;
import com.norriria.common.event.StatusEvent;
import com.norriria.common.event.MessageEvent;
import com.norriria.common.api.ApiClient;
import com.norriria.common.api.CommonParams;
import com.norriria.common.utils.ImageLoader;
import com.norriria.common.util.PrefsUtil;
import com.norriria.common.util.ResourceUtils;
import com.norriria.common.util.EmptyChecker;
import com.norriria.common.util.AccountUtil;
import com.norriria.common.model.RetModel;
import com.norriria.common.tools.fragment.BaseFragment;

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

public class ForgetPwdFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Section for the first stage; initData hides it when no phone is bound, which stops the flow
     * before it starts.
     */
    private View llImageVerify;
    /**
     * Phone-entry section, made visible once verifyAccount accepts the account and captcha.
     */
    private View llPhone;
    /**
     * New-password section, revealed by the getPlayerInfo completion handler when the phone
     * matches.
     */
    private View llSetPwd;
    /**
     * SMS-code section, revealed by checkNewPassword once the password is long enough.
     */
    private View llVertify;

    /**
     * Wrappers around the captcha and SMS inputs; only their backgrounds are set in this class.
     */
    private View llImgVerify;
    private View llVerify;

    private ImageView imgVerify;

    private EditText etAccounts;
    private EditText etImageVerify;
    private EditText etPhone;
    private EditText etNewPwd;
    private EditText etVerify;

    private Button btnSure;
    private Button btnSend;

    /**
     * initData reads "phone" and "account" from these arguments, so the fragment needs them set
     * before initData runs.
     */
    private Bundle arguments;

    /**
     * Replaced on every successful verification-code response, so the serial from the most recent
     * request is the one sent to updatePassword.
     */
    private String serialNo;    //返回用户验证用的唯一序列号


    //0:输入名字并验证
    //1:输入手机号并验证
    //2:输入密码
    //3:输入验证重置密码
    private int step = 0;

    /**
     * updatePassword later overwrites this with the SMS code the user typed before sending it.
     */
    private String verificationCode;    // 返回的验证码, 后期用于与输入的验证码比较

    /**
     * Starts as the bound phone from the arguments; a successful getPlayerInfo response replaces
     * it with the server's value.
     */
    private String phone;
    /**
     * Emptied by verifyAccount, sent with getPlayerInfo, and replaced by the token returned from a
     * successful reset.
     */
    private String token;

    private String account;
    /**
     * Unset until checkNewPassword accepts a value; after a reset it holds the password string the
     * server returns.
     */
    private String password;

    @Override
    public void initView(View contentView) {

        llImageVerify = contentView.findViewById(ResourceUtils.getId("ll_image_verify"));
        llPhone = contentView.findViewById(ResourceUtils.getId("ll_phone"));
        llSetPwd = contentView.findViewById(ResourceUtils.getId("ll_setpwd"));
        llVertify = contentView.findViewById(ResourceUtils.getId("ll_vertify"));
        llImgVerify = contentView.findViewById(ResourceUtils.getId("ll_img_verify"));
        llVerify = contentView.findViewById(ResourceUtils.getId("ll_verify"));

        btnSure = (Button) contentView.findViewById(ResourceUtils.getId("btn_sure"));
        btnSend = (Button) contentView.findViewById(ResourceUtils.getId("btn_send"));
        imgVerify = (ImageView) contentView.findViewById(ResourceUtils.getId("img_verify"));

        etAccounts = (EditText) contentView.findViewById(ResourceUtils.getId("et_accounts"));
        etImageVerify = (EditText) contentView.findViewById(ResourceUtils.getId("et_image_verify"));
        etPhone = (EditText) contentView.findViewById(ResourceUtils.getId("et_phone"));
        etNewPwd = (EditText) contentView.findViewById(ResourceUtils.getId("et_newpwd"));
        etVerify = (EditText) contentView.findViewById(ResourceUtils.getId("et_verify"));


        etAccounts.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_round_gray_bored"));

        etAccounts.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_round_gray_bored"));
        imgVerify.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_orange"));
        etPhone.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_round_gray_bored"));
        etNewPwd.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_round_gray_bored"));

        btnSend.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_orange"));

        llImgVerify.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_round_gray_bored"));
        llVerify.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_round_gray_bored"));
    }

    @Override
    public XmlResourceParser getLayoutXml() {
        // The layout is resolved by name, so renaming the layout resource breaks the lookup.
        return ResourceUtils.getLayout("dqp_forget_frag");
    }

    @Override
    public void initData() {
        arguments = getArguments();
        phone = arguments.getString("phone");
        account = arguments.getString("account");

        if (EmptyChecker.isEmpty(phone)) {
            llImageVerify.setVisibility(View.GONE);
            btnSure.setText("未绑定手机号码");
            btnSure.setClickable(false);
            btnSure.setEnabled(false);

        } else {
            imgVerify.setOnClickListener(this);
            btnSure.setOnClickListener(this);
            btnSend.setOnClickListener(this);
            requestVerificationCode(1);
        }

    }

    @Override
    public void initEvents() {

    }

    @Override
    public void onClick(View view) {
        if (view == imgVerify) {
            requestVerificationCode(1);
        } else if (view == btnSure) {
            // Any step value outside 0 to 3 falls through and the tap does nothing.
            switch (step) {
                case 0:
                    verifyAccount();
                    break;
                case 1:
                    try {
                        verifyPhone();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    checkNewPassword();
                    break;
                case 3:
                    try {
                        submitReset();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } else if (view == btnSend) {
            startCountdown();
        }
    }

    /**
     * 加载验证码
     */
    private void loadVerifyImage(String verifyContent) {
        ImageLoader.getInstance().setBackgroundColor(0xFFFF8400)
                .setCharCount(4)
                .setTextSize(35)
                .setPadding(21)
                .setText(verifyContent)
                .setSize(200, 80)
                .setType(ImageLoader.ImageType.CODECHAR)
                .into(imgVerify);
    }

    /**
     * 验证输入账号
     */
    private void verifyAccount() {
        // Passes only when both inputs are non-empty, the trimmed captcha equals the stored image
        // code exactly, and the typed account equals either the bound phone or the account name.
        // For example, with account "abc" and phone "13800000000", typing either value works.
        String fAccount = etAccounts.getText().toString().trim();
        String fVerifyCode = etImageVerify.getText().toString().trim();
        // Cleared so the getPlayerInfo request in the next stage sends an empty token.
        token = "";//至空
        Log.d("BST_SDK_LOG", "fAccount=" + fAccount +
                " phone=" + phone +
                " account=" + account +
                " ");
        // The captcha is checked before the account, so a wrong or empty code reports a code error
        // even if the account is also wrong.
        if (!EmptyChecker.isEmpty(fAccount) && !EmptyChecker.isEmpty(fVerifyCode) && fVerifyCode.equals(verificationCode)) {
            boolean isOwnAccount = fAccount.equals(phone) || fAccount.equals(account);
            if (!isOwnAccount) {
                showShortToast("帐号错误");
            } else {
                // Advancing step here makes the next confirm press run verifyPhone instead of this
                // method.
                step = 1;
                llPhone.setVisibility(View.VISIBLE);
                etPhone.requestFocus();
            }
        } else {
            showShortToast("验证码错误");
        }
    }

    /**
     * 验证新密码长度
     */
    private void checkNewPassword() {
        // Accepts a trimmed length of six or more: "12345" is rejected and "123456" is accepted.
        String newPwd = etNewPwd.getText().toString().trim();
        if (newPwd.length() >= 6) {
            password = newPwd;
            // Sets step straight to 3, so the next confirm press submits the reset.
            step = 3;
            llVertify.setVisibility(View.VISIBLE);
            etVerify.requestFocus();

        } else {
            showShortToast("密码过于简单，请大于6位数");
        }
    }


    /**
     * Step 3 ends here; the reset request itself is built in updatePassword.
     */
    private void submitReset() throws JSONException {
        updatePassword();
    }

    /**
     * 验证手机号码
     */
    private void verifyPhone() throws JSONException {
        // The number must pass AccountUtil's phone format check and equal the bound phone. The
        // step only advances later, in the getPlayerInfo completion handler, not in this method.
        String number = etPhone.getText().toString().trim();
        if (AccountUtil.isPhoneNumber(number) && number.equals(phone)) {
            queryPlayerInfo(number);
        } else {
            showShortToast("号码错误");
        }
    }

    /**
     * 倒计时获取验证码
     */
    private void startCountdown() {
        // The interval emits 0 through 60 because of take(61), and the map turns these into 60
        // down to 0. The button therefore counts down roughly once a second before onCompleted
        // restores it.
        countdownSubscription = Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(61)
                .map(new Func1<Long, Long>() {
                    @Override
                    public Long call(Long aLong) {
                        // The first tick 0 shows 60 and the last tick 60 shows 0.
                        return 60L - aLong;
                    }
                })
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {

                        // No subscribeOn sits above this doOnSubscribe, so the button changes and
                        // the SMS request (type 0) run on the thread that subscribed, which is the
                        // click's main thread.
                        btnSend.setEnabled(false);
                        btnSend.setClickable(false);
                        btnSend.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_gray"));
                        requestVerificationCode(0);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onCompleted() {
                        //恢复文字和背景
                        btnSend.setText("获取验证码");
                        // onNext re-enables the button on every tick, but it stays unclickable
                        // until this completion handler restores clickability and the orange
                        // background.
                        btnSend.setClickable(true);
                        btnSend.setTextColor(Color.WHITE);
                        btnSend.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_orange"));
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Long aLong) {

                        updateCountdownText(aLong);
                    }

                    private void updateCountdownText(Long aLong) {
                        //更新按钮
                        btnSend.setText("剩余" + aLong + "秒");
                        btnSend.setEnabled(true);
                        btnSend.setTextColor(Color.WHITE);
                    }
                });
    }

    /**
     * @param type 0:短信，1:图片
     */
    private void requestVerificationCode(final int type) {
        // Posts the type and the bound phone. On success it stores the serial number and code, and
        // only image requests (non-zero type) render the code. Any failed request draws retry text
        // into the captcha image, which the user can tap to ask again.
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("phone", phone);
        String url = "https://203.0.113.10:7001/gamesdk-verify/getVerificationCode";
        ApiClient.getInstance().post(url, params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RetModel>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadVerifyImage("重新获取");
                    }

                    @Override
                    public void onNext(RetModel model) {
                        handleVerifyResponse(model);
                    }

                    public void handleVerifyResponse(RetModel model) {
                        try {
                            // The RetModel message is parsed as JSON, and success is recomputed
                            // from its "success" field: 1 means success, and a missing field
                            // defaults to 0.
                            JSONObject result = new JSONObject(model.getMessage());
                            model.setSuccess(result.optInt("success", 0) == 1);
                            if (model.isSuccess()) {
                                serialNo = result.optString("serialNo", "");
                                verificationCode = result.optString("verificationCode", "");
                                // An SMS code is kept for the later request but never shown on
                                // screen.
                                if (type != 0) {
                                    loadVerifyImage(verificationCode);
                                }
                            } else {
                                // getString throws if "msg" is absent; the catch then shows the
                                // raw response text instead.
                                showShortToast(result.getString("msg"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showShortToast(model.getMessage());
                        }
                    }

                });
    }

    /**
     * 查询用户信息接口
     */
    private void queryPlayerInfo(final String fPhone) throws JSONException {
        // Sends account, password and token in a JSON body. The subscriber only advances step in
        // onCompleted, which runs after onNext has had a chance to replace phone and account with
        // the server's values. On a rejected response or a parse error, onNext unsubscribes, so
        // onCompleted never fires and step stays at 1.
        JSONObject bodyJson = new JSONObject();
        RequestParams params = new RequestParams();
        bodyJson.put("account", account);
        bodyJson.put("password", password);
        bodyJson.put("token", token);
        params.setBody(bodyJson.toString());
        String url = "https://203.0.113.10:7001/gamesdk-account/getPlayerInfo";
        ApiClient.getInstance().post(url, params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RetModel>() {
                    @Override
                    public void onCompleted() {
                        // With no bound phone, the typed number is adopted as the phone and the
                        // flow moves on.
                        if (EmptyChecker.isEmpty(phone)) {
                            phone = fPhone;
                            llSetPwd.setVisibility(View.VISIBLE);
                            step = 2;
                        } else if (fPhone.equals(phone)) {
                            llSetPwd.setVisibility(View.VISIBLE);
                            step = 2;
                        } else {
                            showShortToast("请正确输入你所绑定的手机号码");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showShortToast(e.getMessage());
                    }

                    @Override
                    public void onNext(RetModel model) {
                        handlePlayerResponse(model);
                    }

                    public void handlePlayerResponse(RetModel model) {
                        try {
                            JSONObject result = new JSONObject(model.getMessage());

                            model.setSuccess(result.optInt("success", 0) == 1);

                            if (model.isSuccess()) {
                                // getJSONObject and getString throw when "account" or its fields
                                // are missing, and the catch then handles it like a rejection.
                                JSONObject accountInfo = result.getJSONObject("account");
                                phone = accountInfo.getString("phone");
                                account = accountInfo.getString("account");

                            } else {
                                unsubscribe();
                                showShortToast(result.getString("msg"));
                            }
                        } catch (JSONException e) {
                            unsubscribe();
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 修改密码接口
     */
    private void updatePassword() throws JSONException {
        // The SMS code the user typed replaces the stored server code and is sent with the serial
        // number, so the server does the comparison. Because subscribeOn sits above doOnSubscribe,
        // the progress indicator and button disabling run on the calling thread. Every failure
        // path re-enables the confirm button, while success leaves it disabled.
        verificationCode = etVerify.getText().toString().trim();
        JSONObject bodyJson = CommonParams.build(context);
        RequestParams params = new RequestParams();
        bodyJson.put("type", 0);
        bodyJson.put("account", account);
        bodyJson.put("serialNo", serialNo);
        bodyJson.put("verificationCode", verificationCode);
        bodyJson.put("password", password);
        bodyJson.put("token", "");
        params.setBody(bodyJson.toString());

        String url = "https://203.0.113.10:7001/gamesdk-account/updatePassword";
        requestSubscription = ApiClient.getInstance()
                .post(url, params)
                .subscribeOn(Schedulers.newThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        showProgress();
                        btnSure.setEnabled(false);
                        btnSure.setClickable(false);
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
                        hideProgress();
                        showShortToast(e.getMessage());
                        btnSure.setEnabled(true);
                        btnSure.setClickable(true);
                    }

                    @Override
                    public void onNext(RetModel model) {
                        handleUpdateResponse(model);
                    }

                    public void handleUpdateResponse(RetModel model) {
                        try {
                            // Success is checked twice: first the RetModel flag, then the body's
                            // own "success" field.
                            if (model.isSuccess()) {
                                final JSONObject result = new JSONObject(model.getMessage());
                                model.setSuccess(result.optInt("success", 0) == 1);
                                if (model.isSuccess()) {
                                    // The StatusEvent is posted before "password" and "token" are
                                    // read, so a response missing them still sends the event
                                    // before the catch re-enables the button.
                                    EventBus.getInstance().post(new StatusEvent(0));
                                    JSONObject accountInfo = new JSONObject();
                                    password = result.getString("password");
                                    token = result.getString("token");


                                    // The latest password and token are stored under fixed keys.
                                    // The account record is then updated in place in the
                                    // "accountsInfo" list if that account is already there, or
                                    // appended if not.
                                    PrefsUtil.putString(ForgetPwdFragment.this.getActivity(), "password", password);
                                    PrefsUtil.putString(ForgetPwdFragment.this.getActivity(), "token", token);
                                    accountInfo.put("account", account);
                                    accountInfo.put("password", password);
                                    accountInfo.put("fid", "");
                                    accountInfo.put("token", token);
                                    accountInfo.put("phone", phone);

                                    if (PrefsUtil.containsAccount(context, account)) {
                                        PrefsUtil.updateJsonItem(context, "accountsInfo", accountInfo);
                                    } else {
                                        PrefsUtil.addJsonItem(context, "accountsInfo", accountInfo);
                                    }

                                    // Posted only after preferences are written, so listeners
                                    // reading stored credentials see the new values.
                                    EventBus.getInstance().post(new MessageEvent("RESETPASSWORD"));

                                } else {
                                    btnSure.setEnabled(true);
                                    btnSure.setClickable(true);
                                    showShortToast(result.getString("msg"));
                                }
                            } else {
                                btnSure.setEnabled(true);
                                btnSure.setClickable(true);
                                showShortToast(model.getMessage());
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
