/*
 * Shows the signed-in player's account screen as a dialog. On creation it reads stored credentials
 * and asks the server for player info. When that request ends, it either wires up the menu rows
 * or, when shown with the "forget_pwd" tag, opens the reset page. Row clicks add a child fragment
 * into the "flBody" container and pass it one shared Bundle holding account, password, token and
 * phone. The last row sends a logout request and reports the result through the static listener.
 * The status subscription taken in initView is released in onDismiss.
 */
package com.norriria.common.account;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norriria.common.api.ApiClient;
import com.norriria.common.bus.EventBus;
import com.norriria.common.bus.EventRegistry;
import com.norriria.common.event.MessageEvent;
import com.norriria.common.event.StatusEvent;
import com.norriria.common.model.RetModel;
import com.norriria.common.request.RequestParams;
import com.norriria.common.rxbus.RxUtils;
import com.norriria.common.tools.fragment.BaseDialogFragment;
import com.norriria.common.tools.widget.BSTToolbar;
import com.norriria.common.util.AccountUtil;
import com.norriria.common.util.DisplayUtil;
import com.norriria.common.util.EmptyChecker;
import com.norriria.common.util.PrefsUtil;
import com.norriria.common.util.ResourceUtils;
import com.norriria.common.util.StringResHelper;
import com.norriria.listener.OnLogoutListener;
import com.norriria.pay.impl.AppTacheImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 账户显示Dialog
 */
public class AccountDialog extends BaseDialogFragment implements View.OnClickListener {
    private TextView arrow1;
    private TextView arrow2, arrow2Alt;
    private TextView arrow3;
    private TextView nameText;
    private TextView item1Icon;
    private TextView item2Icon, item2IconAlt;
    private TextView item3Icon;
    private View item1Layout;
    private View item2Layout, item2LayoutAlt;
    private View item3Layout;

    private BSTToolbar toolbar;
    private Typeface typeface;
    private String phone, account, password, token, username;
    private LinearLayout toolbarContainer;
    private String tag;
    /**
     * Static and replaced on every getInstance call, so logout results go to whichever listener
     * was passed last.
     */
    private static OnLogoutListener logoutListener = null;
    private Subscription statusSubscription;
    /**
     * Created in loadPlayerInfo and filled only when that request ends. Every child page receives
     * this same object, and switchPage writes a "type" key into it before handing it over.
     */
    private Bundle arguments;

    /**
     * Creates the dialog lazily and then keeps returning that one instance. Each call overwrites
     * the static listener, so a later caller takes over the logout callbacks from an earlier one.
     */
    public static AccountDialog getInstance(OnLogoutListener listener) {
        if (instance == null) {
            instance = new AccountDialog();
        }
        logoutListener = listener;
        return instance;
    }

    private static AccountDialog instance;

    FragmentManager childFragmentManager;
    private List<Fragment> fragments = new ArrayList<>();
    private String[] fragmentNames = {"ResetFragment", "SafeSettingFragment"};
    Fragment modifyPasswordFragment, bindPhoneFragment;

    @Override
    protected XmlResourceParser getLayoutXml() {
        return ResourceUtils.getLayout("dqp_bst_account_view");
    }

    @Override
    public void onEvent(MessageEvent event) {
    }

    @Override
    protected void initView(View view) {
        // The tag given when the dialog was shown picks the mode; "forget_pwd" selects the reset
        // flow.
        tag = getTag();
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BSTFont.ttf");
        // Pairs with the release in onDismiss, which is where this subscription ends.
        subscribeEvents();
        try {
            // The request callbacks are delivered on the main thread, so they can run only after
            // initView returns. By then bindViews below has set the fields that bindTexts and
            // showResetFragment use.
            loadPlayerInfo();
            // In reset mode all four rows are hidden, leaving only the toolbar and, later, the
            // reset page.
            if ("forget_pwd".equals(tag)) {
                bindViews(view);
                item1Layout.setVisibility(View.GONE);
                item2Layout.setVisibility(View.GONE);
                item2LayoutAlt.setVisibility(View.GONE);
                item3Layout.setVisibility(View.GONE);
                setupToolbar();
            } else {
                bindViews(view);
                setupToolbar();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the toolbar in code and appends it to toolbarContainer, so it must run after
     * bindViews. The height is 55dp converted to pixels. The left button dismisses the dialog and
     * the right button does nothing.
     */
    private void setupToolbar() {
        toolbar = new BSTToolbar(context);
        toolbar.setFont(typeface);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitleText("账户");
        toolbar.setTitleTextSize(18);
        toolbar.setLeftTextColor(Color.WHITE);
        // The icon code is drawn with the custom font loaded in initView, so it renders as a
        // glyph.
        toolbar.setLeftText(StringResHelper.getIcon("e021"));
        toolbar.setLeftTextSize(30);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dp2px(context, 55));
        toolbar.setLayoutParams(params);
        toolbarContainer.addView(toolbar);
        toolbar.setOnBSTToolbarClickListener(new BSTToolbar.ToolbarClickListener() {
            @Override
            public void onLeftClick() {
                getDialog().dismiss();
            }

            @Override
            public void onRightClick() {
            }
        });
    }

    /**
     * Looks up views by resource name through ResourceUtils rather than generated ids, and gives
     * each of the four rows the same line background.
     */
    private void bindViews(View view) {
        toolbarContainer = (LinearLayout) view.findViewById(ResourceUtils.getId("toolbar"));
        item1Icon = (TextView) view.findViewById(ResourceUtils.getId("tv_icon_item1"));
        item2Icon = (TextView) view.findViewById(ResourceUtils.getId("tv_icon_item2"));
        item2IconAlt = (TextView) view.findViewById(ResourceUtils.getId("tv_icon_item2_"));
        item3Icon = (TextView) view.findViewById(ResourceUtils.getId("tv_icon_item3"));
        arrow1 = (TextView) view.findViewById(ResourceUtils.getId("tv_arrow1"));
        arrow2 = (TextView) view.findViewById(ResourceUtils.getId("tv_arrow2"));
        arrow2Alt = (TextView) view.findViewById(ResourceUtils.getId("tv_arrow2_"));
        arrow3 = (TextView) view.findViewById(ResourceUtils.getId("tv_arrow3"));
        nameText = (TextView) view.findViewById(ResourceUtils.getId("tv_name"));
        item1Layout = view.findViewById(ResourceUtils.getId("ll_item1"));
        item2Layout = view.findViewById(ResourceUtils.getId("ll_item2"));
        item2LayoutAlt = view.findViewById(ResourceUtils.getId("ll_item2_"));
        item3Layout = view.findViewById(ResourceUtils.getId("ll_item3"));
        item1Layout.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_line"));
        item2Layout.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_line"));
        item2LayoutAlt.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_line"));
        item3Layout.setBackgroundDrawable(ResourceUtils.getDrawable("dqp_shape_line"));
    }

    /**
     * Click listeners are attached only here, which runs from onCompleted of the player-info
     * request. If that request errors, the rows never become clickable.
     */
    private void bindTexts() {
        item1Layout.setOnClickListener(this);
        item2Layout.setOnClickListener(this);
        item2LayoutAlt.setOnClickListener(this);
        item3Layout.setOnClickListener(this);
        item1Icon.setTypeface(typeface);
        item1Icon.setText(StringResHelper.getIcon("e003"));
        item2Icon.setTypeface(typeface);
        item2Icon.setText(StringResHelper.getIcon("e000"));

        item2IconAlt.setTypeface(typeface);
        item2IconAlt.setText(StringResHelper.getIcon("e005"));

        item3Icon.setTypeface(typeface);
        item3Icon.setText(StringResHelper.getIcon("e010"));
        arrow1.setTypeface(typeface);
        arrow1.setText(StringResHelper.getIcon("e018"));
        arrow2.setTypeface(typeface);
        arrow2.setText(StringResHelper.getIcon("e018"));

        arrow2Alt.setTypeface(typeface);
        arrow2Alt.setText(StringResHelper.getIcon("e018"));

        arrow3.setTypeface(typeface);
        arrow3.setText(StringResHelper.getIcon("e018"));
        // Shows the raw "account" preference, not the account name that loadPlayerInfo may have
        // replaced.
        nameText.setText("帐号：" + PrefsUtil.getString(context, "account"));
    }

    /**
     * Does nothing if the dialog is hidden or not resumed when the request finishes, so the reset
     * page is then never shown. commitAllowingStateLoss lets the commit go through even after
     * state has been saved.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showResetFragment() {
        if (isHidden() || !isResumed()) {
            return;
        }
        childFragmentManager = getChildFragmentManager();
        Fragment resetFragment = new ForgetPwdFragment();
        fragments.add(0, resetFragment);
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        transaction.add(ResourceUtils.getId("flBody"), resetFragment);
        // The arguments are set before commit, so they are in place before the page attaches.
        resetFragment.setArguments(arguments);
        transaction.commitAllowingStateLoss();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void switchPage(View view) {
        childFragmentManager = getChildFragmentManager();
        modifyPasswordFragment = new ModifyPasswordFragment();
        bindPhoneFragment = new SafeSetFragment();
        SafeSetFragment unbindPhoneFragment = new SafeSetFragment();
        fragments.add(0, modifyPasswordFragment);
        fragments.add(1, bindPhoneFragment);
        fragments.add(2, unbindPhoneFragment);
        FragmentTransaction transaction = childFragmentManager.beginTransaction();

        if (view == item1Layout) {
            transaction.add(ResourceUtils.getId("flBody"), modifyPasswordFragment);
            modifyPasswordFragment.setArguments(arguments);
        } else if (view == item2Layout) {
            // The shared Bundle keeps this "type" value, so later pages built from it receive it
            // as well.
            arguments.putInt("type", 0);
            transaction.add(ResourceUtils.getId("flBody"), bindPhoneFragment);
            bindPhoneFragment.setArguments(arguments);
        } else if (view == item2LayoutAlt) {
            // Unbinding needs the phone returned by the server. With no phone, a toast is shown
            // and an empty transaction is committed.
            if (!EmptyChecker.isEmpty(phone)) {
                arguments.putInt("type", 1);
                transaction.add(ResourceUtils.getId("flBody"), unbindPhoneFragment);
                unbindPhoneFragment.setArguments(arguments);
            } else {
                showShortToast("未绑定手机号！");
            }
        }
        transaction.commitAllowingStateLoss();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onClick(View v) {
        if (v == item1Layout) {
            switchPage(v);
        } else if (v == item2Layout) {
            switchPage(v);
        } else if (v == item2LayoutAlt) {
            switchPage(v);
        } else if (v == item3Layout) {
            try {
                item3Layout.setEnabled(false);
                item3Layout.setClickable(false);
                logout();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the account, password, the app id from configParam and the token as JSON. The request
     * runs on a new thread and the result is delivered on the main thread.
     */
    private void logout() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("account", account);
        jsonObject.put("password", password);
        jsonObject.put("gameCode", AppTacheImpl.configParam.getAppId());
        jsonObject.put("token", token);
        RequestParams params = new RequestParams();
        params.setBody(jsonObject.toString());
        ApiClient.getInstance().post("https://203.0.113.10:7001/gamesdk-login/playerLogout", params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RetModel>() {
                    @Override
                    public void onError(Throwable e) {
                        showShortToast(e.getMessage());
                        item3Layout.setEnabled(true);
                        item3Layout.setClickable(true);
                    }

                    @Override
                    public void onNext(RetModel retModel) {
                        handleResult(retModel);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    // Only "success" equal to 1 counts as success; a missing key defaults to 0.
                    // For example, {"success":1} dismisses the dialog, sets STATUS to "0", clears
                    // "phone" and calls OnLogoutSuccess. {"success":0,"msg":"x"} re-enables the
                    // row and calls OnLogoutFail("x").
                    public void handleResult(RetModel retModel) {
                        try {
                            JSONObject jsonObject = new JSONObject(retModel.getMessage());
                            int success = jsonObject.optInt("success", 0);
                            retModel.setSuccess(success == 1);
                            if (retModel.isSuccess()) {
                                getDialog().dismiss();
                                PrefsUtil.putString(context, "STATUS", "0");
                                PrefsUtil.putString(context, "phone", "");
                                logoutListener.OnLogoutSuccess();
                            } else {
                                item3Layout.setEnabled(true);
                                item3Layout.setClickable(true);
                                logoutListener.OnLogoutFail(jsonObject.getString("msg"));
                            }
                            // Reached after either branch, but not when the body fails to parse.
                            EventRegistry.unsubscribe();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            item3Layout.setEnabled(true);
                            item3Layout.setClickable(true);
                            logoutListener.OnLogoutFail(retModel.getMessage());
                        }
                    }
                });
    }

    /**
     * 请求用户信息
     */
    private void loadPlayerInfo() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        RequestParams params = new RequestParams();
        account = PrefsUtil.getString(context, "account");
        if (AccountUtil.isPhoneNumber(account)) {
            String accTemp = account;
            account = PrefsUtil.getAccountByPhone(context, accTemp);
            if (EmptyChecker.isEmpty(account)) {
                account = accTemp;
            }
        }
        password = PrefsUtil.getPassword(context, account);
        token = PrefsUtil.getString(context, "token");
        if (EmptyChecker.isEmpty(password)) {
            token = "";
        }
        jsonObject.put("account", account);
        jsonObject.put("password", password);
        jsonObject.put("token", token);
        params.setBody(jsonObject.toString());
        // A new Bundle replaces the old one on each load; its keys are written only in onError or
        // onCompleted.
        arguments = new Bundle();
        ApiClient.getInstance().post("https://203.0.113.10:7001/gamesdk-account/getPlayerInfo", params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RetModel>() {
                    // In reset mode this posts a sticky BUTTONACTIVE event but does not open the
                    // reset page; only onCompleted does that.
                    @Override
                    public void onError(Throwable e) {
                        showShortToast(e.getMessage());
                        arguments.putString("account", account);
                        arguments.putString("password", password);
                        arguments.putString("token", token);
                        arguments.putString("phone", phone);
                        if (!"forget_pwd".equals(tag)) {
                            showShortToast(e.getMessage());
                        } else {
                            EventBus.getInstance().postSticky(new MessageEvent("BUTTONACTIVE"));
                        }
                    }

                    @Override
                    public void onNext(RetModel retModel) {
                        handleResult(retModel);
                    }

                    // Runs after onNext, so the Bundle gets the phone and account name set by
                    // handleResult.
                    @Override
                    public void onCompleted() {
                        arguments.putString("account", account);
                        arguments.putString("password", password);
                        arguments.putString("token", token);
                        arguments.putString("phone", phone);
                        if (!"forget_pwd".equals(tag)) {
                            bindTexts();
                        } else {
                            EventBus.getInstance().postSticky(new MessageEvent("BUTTONACTIVE"));
                            showResetFragment();
                        }
                    }

                    // The "account" field holds a nested JSON string. For example,
                    // {"success":1,"account":"{\"phone\":\"p\",\"account\":\"a\"}"} sets phone to
                    // p and replaces account with a. A failed result shows its "msg" as a toast.
                    public void handleResult(RetModel retModel) {
                        try {
                            JSONObject jsonObject = new JSONObject(retModel.getMessage());
                            int success = jsonObject.optInt("success", 0);
                            retModel.setSuccess(success == 1);
                            Log.d(getClass().getName(), retModel.getMessage());
                            if (retModel.isSuccess()) {
                                String accountJson = jsonObject.optString("account", "");
                                if (!EmptyChecker.isEmpty(accountJson)) {
                                    JSONObject accountInfo = new JSONObject(accountJson);
                                    phone = accountInfo.optString("phone", "");
                                    username = accountInfo.optString("account", "");
                                    account = username;
                                }
                            } else {
                                showShortToast(jsonObject.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }


    /**
     * Passes the previous subscription to EventRegistry.subscribe. A status code of 0 dismisses
     * the dialog; every other code is ignored.
     */
    private void subscribeEvents() {
        statusSubscription = EventRegistry.subscribe(statusSubscription, new EventRegistry.EventListener() {
            @Override
            public void onEvent(StatusEvent event) {
                switch (event.code) {
                    case 0:
                        getDialog().dismiss();
                        break;
                    default:
                        break;
                }
            }
        });

    }

    /**
     * Removes the sticky events and releases the status subscription before the base class handles
     * the dismiss.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        EventBus.getInstance().removeStickyEvent(MessageEvent.class);
        EventBus.getInstance().removeStickyEvent(StatusEvent.class);
        RxUtils.unsubscribe(statusSubscription);
        super.onDismiss(dialog);
    }


    /**
     * After the base class detaches, sets Fragment's private mChildFragmentManager field to null
     * by reflection. A missing field or denied access is rethrown as RuntimeException.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field mChildFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            mChildFragmentManager.setAccessible(true);
            mChildFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

    }
}
