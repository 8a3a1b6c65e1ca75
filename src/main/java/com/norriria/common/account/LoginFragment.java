/*
 * Drives an account login screen: it binds views from a named layout, fills the account and
 * password fields from values kept through PrefsUtil, and sends login, quick-register and
 * device-account lookups through ApiClient. Each request runs on a new thread, and its result is
 * handled on the main thread. There the response message is parsed as JSON and counts as
 * successful only when its success field is 1. Outcomes go back as MessageEvents on the shared
 * EventBus, while onEvent reacts to events from elsewhere to log in after registration or refill
 * the fields after a password reset. The stored accountsInfo JSON array, together with the
 * account, password, fid and token keys, is the state shared by these paths and by the next start
 * of the screen.
 */
package com.norriria.common.account;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norriria.common.util.DeviceUtils;
import com.norriria.common.util.DisplayUtil;
import com.norriria.common.util.PrefsUtil;
import com.norriria.common.util.ResourceUtils;
import com.norriria.common.util.StringResHelper;
import com.norriria.common.util.EmptyChecker;
import com.norriria.common.util.AccountUtil;
import com.norriria.common.api.ApiClient;
import com.norriria.common.api.CommonParams;
import com.norriria.common.request.RequestParams;
import com.norriria.common.bus.EventBus;
import com.norriria.common.event.MessageEvent;
import com.norriria.common.tools.fragment.LazyFragment;
import com.norriria.common.tools.widget.ActionPopupWindow;
import com.norriria.common.model.ActionItem;
import com.norriria.common.model.RetModel;
import com.reyun.tracking.sdk.Tracking;
import com.ss.android.common.lib.EventUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * Clicks on every interactive view go through the single onClick below, which tells them apart by
 * comparing the clicked view against the bound fields.
 */
public class LoginFragment extends LazyFragment implements View.OnClickListener {

    private TextView sureView, registerView, pwdVisibleView, selectAccountsView, declarationView, declarationIconView, forgetPwdView, phoneRegisterView;
    private EditText accountEdit, pwdEdit;
    /**
     * pwdVisible tracks whether the password field shows plain text. accountsSelected tracks
     * whether the saved-account icon is in its open state; the icon click, a menu item click and
     * the turnSelect event each flip it.
     */
    private boolean pwdVisible = false,accountsSelected = false;
    /**
     * Trimmed password captured by login() so the asynchronous success callback can store it. A
     * later login() call before the response arrives replaces it.
     */
    private String password;
    private View cellView,cellView2,bgView;

    @Override
    public void initView(View rootView) {
        // Every view and drawable is looked up by resource name through ResourceUtils, so these
        // names must match the layout returned by getLayoutXml.
        bgView = rootView.findViewById(ResourceUtils.getId("ll_bg"));
        cellView = rootView.findViewById(ResourceUtils.getId("ll_cell"));
        cellView2 = rootView.findViewById(ResourceUtils.getId("ll_cell2"));
        bgView.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_round_gray_bored"));
        cellView.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_line"));
        cellView2.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_line"));
        sureView = (TextView) rootView.findViewById(ResourceUtils.getId("tv_sure"));
        registerView = (TextView) rootView.findViewById(ResourceUtils.getId("tv_register"));
        selectAccountsView = (TextView) rootView.findViewById(ResourceUtils.getId("tv_select_accounts"));
        pwdVisibleView = (TextView) rootView.findViewById(ResourceUtils.getId("tv_pwd_visible"));
        declarationView = (TextView) rootView.findViewById(ResourceUtils.getId("tv_declaration"));
        declarationIconView = (TextView) rootView.findViewById(ResourceUtils.getId("tv_declaration_icon"));
        forgetPwdView = (TextView) rootView.findViewById(ResourceUtils.getId("tv_forget_pwd"));
        phoneRegisterView = (TextView) rootView.findViewById(ResourceUtils.getId("tv_phone_register"));

        accountEdit = (EditText) rootView.findViewById(ResourceUtils.getId("et_accounts"));
        pwdEdit = (EditText) rootView.findViewById(ResourceUtils.getId("et_pwd"));

    }

    @Override
    public XmlResourceParser getLayoutXml() {
        // Names the layout whose views initView binds.
        return ResourceUtils.getLayout("dqp_register_dialog_first");
    }

    @Override
    public void initData() {
        // The forgot-password and phone-register labels are underlined from index 0 to the full
        // text length, so the whole label is underlined.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("忘记密码");
        ssb.setSpan(new UnderlineSpan(), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        forgetPwdView.setText(ssb);
        SpannableStringBuilder ssb2 = new SpannableStringBuilder();
        ssb2.append("手机注册");
        ssb2.setSpan(new UnderlineSpan(), 0, ssb2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        phoneRegisterView.setText(ssb2);
        // The password field starts masked, matching pwdVisible being false and the e025 icon set
        // below; onClick switches the mask and the icon together.
        pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // typeface is not declared in this class and comes from the superclass; the icon views use
        // it to render the codes returned by StringResHelper.getIcon.
        selectAccountsView.setTypeface(typeface);
        selectAccountsView.setText(StringResHelper.getIcon("e022"));
        pwdVisibleView.setTypeface(typeface);
        pwdVisibleView.setText(StringResHelper.getIcon("e025"));
        declarationIconView.setTypeface(typeface);
        declarationIconView.setText(StringResHelper.getIcon("e026"));
        forgetPwdView.setTextColor(Color.RED);
        phoneRegisterView.setTextColor(Color.RED);
        selectAccountsView.setTextColor(Color.DKGRAY);
        pwdVisibleView.setTextColor(Color.DKGRAY);
        declarationIconView.setTextColor(Color.DKGRAY);
        declarationView.setTextColor(Color.DKGRAY);
        // Marquee scrolling on a single-line view only runs while the view is selected and
        // focusable, which is why the next three calls are needed.
        declarationView.setSingleLine();
        declarationView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        declarationView.setSelected(true);
        declarationView.setFocusable(true);
        declarationView.setFocusableInTouchMode(true);
        // This method uses the views bound in initView, so it must run after it.
        sureView.setOnClickListener(this);
        registerView.setOnClickListener(this);
        pwdVisibleView.setOnClickListener(this);
        selectAccountsView.setOnClickListener(this);
        forgetPwdView.setOnClickListener(this);
        phoneRegisterView.setOnClickListener(this);
    }

    @Override
    public void initEvents() {
        // An empty accountsInfo means no account list is saved on this device, so the accounts are
        // requested from the server by device ID instead of being filled in locally.
        String infoJson = PrefsUtil.getString(getActivity(), "accountsInfo");
        try {
            if (EmptyChecker.isEmpty(infoJson)) {
                fetchAccounts();
            } else {
                // The last used account is shown. A non-phone account that has a bound phone
                // number is displayed as that phone number instead.
                String account = PrefsUtil.getString(context, "account");
                accountEdit.setText(account);
                if (!AccountUtil.isPhoneNumber(account)) {
                    String phoneNumber = PrefsUtil.getPhone(context, account);
                    if (!EmptyChecker.isEmpty(phoneNumber)) {
                        accountEdit.setText(phoneNumber);
                    }
                }
                // Passwords are stored per account name, so a stored phone number is first mapped
                // back to its account through getAccountByPhone, while a plain account name is
                // used as it is.
                String pwdAccount = AccountUtil.isPhoneNumber(account) ? PrefsUtil.getAccountByPhone(context, account) : account;
                if(!EmptyChecker.isEmpty(pwdAccount)){
                    String pwd = PrefsUtil.getPassword(context, pwdAccount);
                    // the first login of a phone account keeps its password under the shared "password" key
                    if (EmptyChecker.isEmpty(pwd) && AccountUtil.isPhoneNumber(account)) {
                        String firstUser = PrefsUtil.getString(context, "phoneUserFirst");
                        // With no first-user marker the method returns here, which leaves the
                        // password field empty and skips auto-login.
                        if (EmptyChecker.isEmpty(firstUser)) return;
                        if (pwdAccount.equals(firstUser)) {
                            pwd = PrefsUtil.getString(context, "password");
                            // The marker is cleared after one use, so the shared password key is
                            // used only for the first restore after that phone account's first
                            // login.
                            PrefsUtil.putString(context, "phoneUserFirst", "");
                        }
                    }
                    pwdEdit.setText(pwd);
                    // Auto-login happens only when STATUS is exactly "1" and an account for the
                    // password lookup was found.
                    String status = PrefsUtil.getString(getActivity(), "STATUS");
                    if (!EmptyChecker.isEmpty(status) && status.equals("1")) {
                        login();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEvent(MessageEvent event) {
        switch (event.getType()) {
            case "turnSelect":
                // Flips the selection flag and puts back the closed-state icon without touching
                // the menu.
                accountsSelected = !accountsSelected;
                selectAccountsView.setText(StringResHelper.getIcon("e022"));
                break;
            case "BUTTONACTIVE":
                // Restores the real forgot-password action after onClick replaced it with a
                // throttle toast. Until this event arrives, further taps only show that toast.
                forgetPwdView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PrefsUtil.putString(context, "account", accountEdit.getText().toString().trim());
                        AccountDialog forgetPwdDialog = new AccountDialog();
                        forgetPwdDialog.show(getActivity().getFragmentManager(), "forget_pwd");
                    }
                });
                break;
            case "REGISTERSUCCESS":
                try {
                    // After a successful registration the new account is logged in straight away.
                    loginAfterRegister();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "RESETPASSWORD":
                try {
                    // After a password reset the fields are refilled, but no login is sent.
                    refillAccount();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Relies on the register success handler having stored the new account under the account key
     * and its password for that account, so the fields get those values and login() sends them.
     */
    private void loginAfterRegister() throws JSONException {
        String acc = PrefsUtil.getString(context, "account");
        String pwd = PrefsUtil.getPassword(context, acc);
        accountEdit.setText(acc);
        pwdEdit.setText(pwd);
        login();
    }

    /**
     * Refills the fields from the stored last account without logging in. The password lookup maps
     * a phone number to its account first, and the displayed value prefers the account's bound
     * phone number.
     */
    private void refillAccount() throws JSONException {
        String acc = PrefsUtil.getString(context, "account");
        String pwd = PrefsUtil.getPassword(context, AccountUtil.isPhoneNumber(acc) ? PrefsUtil.getAccountByPhone(context, acc) : acc);
        if (!AccountUtil.isPhoneNumber(acc)) {
            String accSubPhone = PrefsUtil.getPhone(context, acc);
            if (!EmptyChecker.isEmpty(accSubPhone)) {
                acc = accSubPhone;
            }
        }
        accountEdit.setText(acc);
        pwdEdit.setText(pwd);
    }

    @Override
    public void onClick(View v) {
        if (v == sureView) {
            try {
              login();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (v == registerView) {
            try {
                register();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (v == pwdVisibleView) {
            // HideReturnsTransformationMethod shows the password as plain text, and
            // PasswordTransformationMethod masks it again. The icon swaps in step with the mode.
            pwdVisible = !pwdVisible;
            if (pwdVisible) {
                pwdVisibleView.setText(StringResHelper.getIcon("e024"));
                pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                pwdVisibleView.setText(StringResHelper.getIcon("e025"));
                pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        } else if (v == selectAccountsView) {
            try {
                // The flag and icon are switched before the stored list is read, and the menu
                // opens only in the selected state.
                accountsSelected = !accountsSelected;
                if(accountsSelected){
                    selectAccountsView.setText(StringResHelper.getIcon("e023"));
                    showAccountMenu(accountEdit);
                }else{
                    selectAccountsView.setText(StringResHelper.getIcon("e022"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(v == forgetPwdView) {
            // Before the dialog opens, the listener is swapped for one that only shows a "clicking
            // too often, try later" toast, so repeated taps do not open more dialogs. The
            // BUTTONACTIVE event restores the original action.
            forgetPwdView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showShortToast("点击过于频繁 请稍后再试");
                }
            });
            // Saving the typed value first puts the current entry in the shared account key when
            // the dialog opens, and refillAccount reads the same key after RESETPASSWORD.
            PrefsUtil.putString(context, "account", accountEdit.getText().toString().trim());
            AccountDialog forgetPwdDialog = new AccountDialog();
            forgetPwdDialog.show(getActivity().getFragmentManager(), "forget_pwd");
        } else if(v == phoneRegisterView){
            // Posts toSecond for the host to switch to phone registration; this fragment does
            // nothing more.
            EventBus.getInstance().post(new MessageEvent("toSecond"));
        }
    }

    /**
     * Builds a popup of saved accounts from the accountsInfo array. Picking an entry fills both
     * fields, and tapping its icon deletes that entry and refills the fields. A null stored string
     * shows no menu.
     */
    private void showAccountMenu(View anchor) throws JSONException {
        String info = PrefsUtil.getString(getActivity(), "accountsInfo");
        if (info != null) {
            JSONArray infoArray = new JSONArray(info);
            // Width is 176 dp converted to pixels, and the height wraps its content.
            final ActionPopupWindow popupWindow = new ActionPopupWindow(context, DisplayUtil.dp2px(getActivity(),176), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Walks the array from last to first, so the most recently appended entries are added
            // to the popup first.
            for (int i = infoArray.length() - 1; i >= 0; i--) {
                JSONObject obj = (JSONObject) infoArray.get(i);
                String phone = obj.optString("phone", "");
                // An entry with a phone number is listed by that number, otherwise by its account
                // name. Both carry the stored password as content, and getString throws if a key
                // is missing, which stops the whole menu.
                if (!EmptyChecker.isEmpty(phone)) {
                    popupWindow.addAction(new ActionItem(phone, obj.getString("password"), 9));
                } else {
                    String acc = obj.getString("account");
                    popupWindow.addAction(new ActionItem(acc, obj.getString("password"), 9));
                }
            }
            popupWindow.setTextColor(Color.BLACK);
            popupWindow.setOnActionItemClickListener(new ActionPopupWindow.OnActionItemClickListener() {
                @Override
                public void onItemClick(ActionItem item, int position) {
                    // Flips the flag back, since choosing an item closes the menu.
                    accountsSelected = !accountsSelected;
                    accountEdit.setText(item.mTitle);
                    pwdEdit.setText(item.mContent);
                    popupWindow.dismiss();
                }
            });
            popupWindow.setOnActionIconClickListener(new ActionPopupWindow.OnActionIconClickListener() {
                @Override
                public void onIconClick(ActionItem item) {
                    try {
                        popupWindow.dismiss();
                        // The title removed here is whatever was listed, either a phone number or
                        // an account name. The last-account key is cleared only when it equals
                        // that exact title.
                        String account = item.mTitle.toString().trim();
                        PrefsUtil.removeJsonItem(context, "accountsInfo", account);
                        String userAcc = PrefsUtil.getString(context, "account");
                        if (account != null && userAcc != null) {
                            if (account.equals(userAcc)) {
                                PrefsUtil.putString(context, "account", "");
                            }
                        }
                        refillAccount();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            popupWindow.showAtAnchor(anchor, 1);
        }
    }

    /**
     * Sends the typed account and password to the login endpoint and reports the result as a login
     * event. An empty password only shows a toast and sends nothing.
     */
    private void login() throws JSONException {
        RequestParams params = new RequestParams();
        String account = accountEdit.getText().toString().trim();
        password = pwdEdit.getText().toString().trim();
        JSONObject jsonObject = CommonParams.build(getActivity());
        jsonObject.put("type", 0);
        jsonObject.put("account", account);
        // The log line is written before the password is added, so it holds the common fields,
        // type and account only.
        Log.d("BST_SDK_LOG", jsonObject.toString());
        jsonObject.put("password", password);
        // The account is marked as used before the empty-password check, so even an attempt that
        // is not sent marks it. A phone number is mapped to its account first and is skipped when
        // no account is bound to it.
        if (AccountUtil.isPhoneNumber(account)) {
            String acc = PrefsUtil.getAccountByPhone(context, account);
            if (!EmptyChecker.isEmpty(acc)) {
                PrefsUtil.markAccountUsed(context, acc);
            }
        } else {
            PrefsUtil.markAccountUsed(context, account);
        }
        jsonObject.put("token", "");
        params.setBody(jsonObject.toString());
        if (EmptyChecker.isEmpty(password)) {
            showShortToast("密码不能为空");
        } else {
            // LOADING is posted when the subscription starts, before the request goes out.
            ApiClient.getInstance()
                .post("https://203.0.113.24:7001/gamesdk-login/playerLogin", params)
                .subscribeOn(Schedulers.newThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            EventBus.getInstance().post(new MessageEvent("LOADING"));
                        }
                    }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RetModel>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network errors are reported as a failed login carrying the throwable's
                        // message.
                        MessageEvent messageEvent = new MessageEvent("login");
                        messageEvent.put("success", false);
                        messageEvent.put("msg", e.getMessage());
                        EventBus.getInstance().post(messageEvent);
                    }

                    @Override
                    public void onNext(RetModel retModel) {
                        try {
                            MessageEvent messageEvent = new MessageEvent("login");
                            // The response message is itself a JSON string. Success requires its
                            // success field to equal 1, and a missing field counts as 0.
                            JSONObject retObj = new JSONObject(retModel.getMessage());
                            retModel.setSuccess(retObj.optInt("success", 0) == 1);
                            if (retModel.isSuccess()) {
                                String fid = retObj.getString("fid");
                                // account is optional in the response, while fid and token are
                                // required. A missing fid or token throws into the catch, which
                                // reports failure with the raw message.
                                String acc = retObj.optString("account","");
                                String token = retObj.getString("token");
                                String phoneNumber = PrefsUtil.getPhone(context, acc);
                                JSONObject infoObj = new JSONObject();
                                infoObj.put("account", acc);
                                infoObj.put("password", password);
                                infoObj.put("fid", fid);
                                infoObj.put("token", token);
                                infoObj.put("phone", phoneNumber);
                                // loginAccount is the server's account, or the typed value when
                                // the server returned none. For example, typing a phone number and
                                // receiving account abc gives abc.
                                String loginAccount = EmptyChecker.isEmpty(acc)?account:acc;
                                // A first-time account is appended to accountsInfo and recorded as
                                // phoneUserFirst, which lets initEvents later fall back to the
                                // shared password key. A known account has its entry updated
                                // instead.
                                if(!PrefsUtil.containsAccount(context, loginAccount)){
                                    PrefsUtil.putString(context, "phoneUserFirst", loginAccount);
                                    PrefsUtil.addJsonItem(context, "accountsInfo", infoObj);
                                }else{
                                    PrefsUtil.updateJsonItem(context, "accountsInfo", infoObj);
                                }
                                // The typed value, which may be a phone number, becomes the last
                                // account, while password, fid and token overwrite the single
                                // shared keys.
                                PrefsUtil.putString(context, "account", account);
                                PrefsUtil.putString(context, "password", password);
                                PrefsUtil.putString(context, "fid", fid);
                                PrefsUtil.putString(context, "token", token);
                                // Reports the successful login to the tracking SDK under
                                // loginAccount.
                                Tracking.setLoginSuccessBusiness(loginAccount);
                                messageEvent.put("fid", retObj.getString("fid"));
                                messageEvent.put("success", true);
                                messageEvent.put("msg", "登录成功");
                            } else {
                                messageEvent.put("success", false);
                                messageEvent.put("msg", retObj.getString("msg"));
                            }
                            EventBus.getInstance().post(messageEvent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A response that is not valid JSON, or that lacks a required key,
                            // becomes a failed login carrying the raw message.
                            MessageEvent messageEvent = new MessageEvent("login");
                            messageEvent.put("success", false);
                            messageEvent.put("msg", retModel.getMessage());
                            EventBus.getInstance().post(messageEvent);
                        }
                    }
                });
        }

    }

    /**
     * Requests a new account from the register endpoint, sending the stored serialNo and the
     * password field's text as verificationCode, and reports the outcome as a register event.
     */
    private void register() throws JSONException {
        // The button stays disabled while the request runs and is re-enabled in onCompleted and in
        // onError, so a second tap cannot start a parallel registration.
        registerView.setClickable(false);
        registerView.setEnabled(false);
        EventBus.getInstance().post(new MessageEvent("LOADING"));
        RequestParams params = new RequestParams();
        JSONObject json = CommonParams.build(context);
        json.put("type", 0);
        json.put("serialNo", PrefsUtil.getString(context, "serialNo"));
        // Logged before the verification code is added.
        Log.d(getClass().getName(), json.toString());
        json.put("verificationCode", pwdEdit.getText().toString().trim());
        params.setBody(json.toString());
        // All callbacks of this request share one event object, so the values put on it
        // accumulate.
        final MessageEvent registerEvent = new MessageEvent("register");
        ApiClient.getInstance()
                .post("https://203.0.113.24:7001/gamesdk-register/playerRegister",params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RetModel>() {
                    @Override
                    public void onCompleted() {
                       registerView.setClickable(true);
                       registerView.setEnabled(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        registerEvent.put("success", false);
                        registerEvent.put("msg", e.getMessage());
                        EventBus.getInstance().post(registerEvent);
                        registerView.setClickable(true);
                        registerView.setEnabled(true);
                    }

                    @Override
                    public void onNext(RetModel retModel) {
                        try {
                            JSONObject retObj = new JSONObject(retModel.getMessage());
                            retModel.setSuccess(retObj.optInt("success", 0) == 1);
                            // On success the issued account and password become a new accountsInfo
                            // entry with an empty phone. They also fill the shared account,
                            // password, token and fid keys, which loginAfterRegister reads when
                            // REGISTERSUCCESS arrives.
                            if (retModel.isSuccess()) {
                                JSONObject jsonObject = new JSONObject();
                                // optString gives an empty string for a missing key, while get and
                                // getString on fid throw, which sends the handler to the catch.
                                String acc = retObj.optString("account");
                                String pwd = retObj.optString("password");
                                String token = retObj.optString("token");
                                jsonObject.put("account", acc);
                                jsonObject.put("password", pwd);
                                jsonObject.put("fid", retObj.get("fid"));
                                jsonObject.put("phone", "");
                                jsonObject.put("token", retObj.get("token"));
                                PrefsUtil.addJsonItem(context, "accountsInfo", jsonObject);
                                PrefsUtil.putString(context, "account", acc);
                                PrefsUtil.putString(context, "password", pwd);
                                PrefsUtil.putString(context, "token", token);
                                PrefsUtil.putString(context, "fid", retObj.getString("fid"));
                                // Marks the new account as a first login for whoever reads
                                // FIRSTLOGIN.
                                PrefsUtil.putString(context,"FIRSTLOGIN","true");
                                // Reports the registration to both analytics SDKs.
                                Tracking.setRegisterWithAccountID(acc);
                                EventUtils.setRegister("mobile",true);
                                Log.i("TEA_AGENT_STATUS","Register");
                                registerEvent.put("success", true);
                                registerEvent.put("fid", retObj.get("fid"));

                            } else {
                                registerEvent.put("success", false);
                               }
                            // msg is read for both outcomes. When it is missing, getString throws,
                            // and the catch replaces the result with a failure carrying the raw
                            // message, even after the success branch has saved the account.
                            registerEvent.put("msg",retObj.getString("msg"));
                            EventBus.getInstance().post(registerEvent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            registerEvent.put("success", false);
                            registerEvent.put("msg", retModel.getMessage());
                            EventBus.getInstance().post(registerEvent);
                        }
                    }
                });
    }

    /**
     * Looks up the accounts registered for this device ID and saves each one into accountsInfo
     * with an empty password, so that later starts can fill the fields locally.
     */
    private void fetchAccounts() throws JSONException {
        RequestParams params = new RequestParams();
        JSONObject json = new JSONObject();
        json.put("deviceId", DeviceUtils.getDeviceId(context));
        params.setBody(json.toString());
        ApiClient.getInstance()
            .post("https://203.0.113.24:7001/gamesdk-account/getPlayerAccountByDeviceId",params)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<RetModel>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // A request failure is posted as ONERROR with the throwable's message.
                    MessageEvent event = new MessageEvent("ONERROR");
                    event.put("msg", e.getMessage());
                    EventBus.getInstance().post(event);
                }

                @Override
                public void onNext(RetModel retModel) {
                    try {
                        JSONObject retObj = new JSONObject(retModel.getMessage());
                        retModel.setSuccess(retObj.optInt("success", 0) == 1);
                        if (retModel.isSuccess()) {
                            // An empty or missing accounts value leaves everything unchanged and
                            // posts no event.
                            String accounts = retObj.optString("accounts");
                            if (!EmptyChecker.isEmpty(accounts)) {
                                JSONArray array = new JSONArray(accounts);
                                for (int i=0 ; i < array.length(); i++){
                                    JSONObject item = (JSONObject) array.get(i);
                                    JSONObject jsonObject = new JSONObject();
                                    String account=item.optString("account");
                                    String phone = item.optString("phone");
                                    String token = item.optString("token");
                                    String fid = item.optString("fid");
                                    // Only the first returned account goes into the field and
                                    // becomes the last account. For a response with three
                                    // accounts, index 0 fills the field and all three are saved.
                                    if(i==0){
                                        accountEdit.setText(account);
                                        PrefsUtil.putString(context, "account", account);
                                    }
                                    jsonObject.put("account", account);
                                    // The server list carries no passwords, so each saved entry
                                    // has an empty one, and the user must type a password before
                                    // login() will send a request.
                                    jsonObject.put("password","");
                                    jsonObject.put("token", token);
                                    jsonObject.put("fid", fid);
                                    jsonObject.put("phone", phone);
                                    PrefsUtil.addJsonItem(context, "accountsInfo", jsonObject);
                               }

                            }

                        } else {
                            // A server-side failure is posted as ONERROR with the server's msg.
                            // JSON errors in this handler are only printed, and no event is
                            // posted.
                            MessageEvent event = new MessageEvent("ONERROR");
                            event.put("msg", retObj.getString("msg"));
                            EventBus.getInstance().post(event);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
    }

}
