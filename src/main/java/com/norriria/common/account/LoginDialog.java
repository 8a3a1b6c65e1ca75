/*
 * Hosts the login and registration pages in one dialog. initView creates a container in code and
 * adds the login page, and the pages report back through MessageEvent types handled in onEvent. A
 * "login" event dismisses the dialog, records STATUS, calls the static listener and then fetches
 * player info. The result of that fetch decides which account tip is shown. Switching pages hides
 * the current page and adds or shows the target. onDismiss clears sticky events and the progress
 * indicator.
 */
package com.norriria.common.account;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.norriria.common.api.ApiClient;
import com.norriria.common.bus.EventBus;
import com.norriria.common.event.MessageEvent;
import com.norriria.common.event.StatusEvent;
import com.norriria.common.model.RetModel;
import com.norriria.common.request.RequestParams;
import com.norriria.common.tools.fragment.BaseDialogFragment;
import com.norriria.common.tools.widget.ToastHelper;
import com.norriria.common.util.DisplayUtil;
import com.norriria.common.util.EmptyChecker;
import com.norriria.common.util.PrefsUtil;
import com.norriria.common.util.ResourceUtils;
import com.norriria.listener.OnLoginListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 登录器Dialog
 */
public class LoginDialog extends BaseDialogFragment {
    private static LoginDialog instance = null;
    /**
     * Static and replaced on every getInstance call, so login results go to the most recent
     * caller's listener.
     */
    private static OnLoginListener loginListener = null;

    private Fragment currentFragment;
    FragmentManager fragmentManager;
    Fragment loginFragment, registerFragment;
    private List<Fragment> fragments = new ArrayList<>();
    private String[] fragmentNames = new String[]{
            "RegFirstFragment",
            "RegThirdFragment",
    };
    /**
     * Fixed id given to the container created in initView; switchFragment adds pages into this
     * same container.
     */
    private int containerId = 1011011101;


    public static LoginDialog getInstance(OnLoginListener onLoginListener) {
        if (instance == null) {
            instance = new LoginDialog();
        }
        loginListener = onLoginListener;
        return instance;
    }

    @Override
    protected XmlResourceParser getLayoutXml() {
        return ResourceUtils.getLayout("dqp_vp_dialog");
    }

    /**
     * Walks the layout by child index: root, then ScrollView, then body, then header, then title.
     * Reordering the layout breaks these casts. A 300dp container is appended to the body. Login
     * is stored at list index 0 and register at index 1, which onEvent relies on.
     */
    @SuppressLint("ResourceType")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void initView(final View view) {
        DisplayUtil.setupWindow(getDialog().getWindow());
        adjustInputMode();
        ScrollView scrollView = (ScrollView) ((ViewGroup) view).getChildAt(0);
        LinearLayout body = (LinearLayout) scrollView.getChildAt(0);
        body.setBackground(ResourceUtils.getDrawable("dqp_shape_round_gray_bored"));
        LinearLayout header = (LinearLayout) body.getChildAt(0);
        TextView title = (TextView) header.getChildAt(0);
        title.setText("示例平台");
        FrameLayout fragmentLayout = new FrameLayout(context);
        fragmentLayout.setId(containerId);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dp2px(context, 300));
        fragmentLayout.setLayoutParams(layoutParams);
        body.addView(fragmentLayout);
        fragmentManager = getChildFragmentManager();
        loginFragment = new LoginFragment();
        registerFragment = new RegisterFragment();
        fragments.add(0, loginFragment);
        fragments.add(1, registerFragment);
        currentFragment = loginFragment;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(containerId, loginFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onEvent(MessageEvent event) {
        // Progress is hidden for every event first, and "LOADING" then shows it again.
        hideProgress();
        switch (event.getType()) {
            case "ONERROR":
                hideProgress();
                showShortToast((String) event.getValue("msg"));
                break;
            case "LOADING":
                showProgress();
                break;
            case "login":
                getDialog().dismiss();
                // The dialog is dismissed before "success" is read. A missing value fails when
                // unboxed to boolean.
                boolean success = (boolean) event.getValue("success");
                if (success) {
                    PrefsUtil.putString(getActivity(), "STATUS", "1");
                    String account = PrefsUtil.getString(context, "account");
                    String token = PrefsUtil.getString(context, "token");
                    String fid = (String) event.getValue("fid");
                    // fid comes from the event, while account and token come from preferences.
                    loginListener.OnLoginSuccess(fid, account, token);
                    try {
                        requestPlayerInfo(account, fid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showShortToast((String) event.getValue("msg"));
                    PrefsUtil.putString(getActivity(), "STATUS", "0");
                    loginListener.OnLoginFail((String) event.getValue("msg"));
                }
                break;
            case "toSecond":
                // Position 1 also picks the tag, so the register page is added with the tag
                // "RegThirdFragment".
                switchFragment(currentFragment, fragments.get(1), 1);
                break;

            // Has no handler body, so it only hides progress.
            case "tothird":
                break;
            case "backFirst":
                switchFragment(currentFragment, fragments.get(0), 0);
                break;
            case "register": {
                hideProgress();
                boolean result = (boolean) event.getValue("success");
                String message = (String) event.getValue("msg");
                if (result) {
                    // A successful registration is sent out again on the bus as REGISTERSUCCESS.
                    EventBus.getInstance().post(new MessageEvent("REGISTERSUCCESS"));
                } else {
                    showShortToast(message);
                }
            }
            break;
        }
    }

    /**
     * Does nothing if the target is already current. On the first visit the target is added with
     * the tag at fragmentNames[position]; later visits only show it. The previous page is hidden
     * in both cases.
     */
    public void switchFragment(Fragment from, Fragment to, int position) {
        if (currentFragment != to) {
            currentFragment = to;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (!to.isAdded()) {
                transaction.hide(from).add(containerId, to, fragmentNames[position]).commitAllowingStateLoss(); // 隐藏当前的fragment，add下一个
            } else {
                transaction.hide(from).show(to).commitAllowingStateLoss(); // 隐藏当前的fragment，显示下一个
            }
        }

    }

    /**
     * 用户登录完成后，在请求一次用户信息
     */
    private void requestPlayerInfo(final String loginAccount, final String fid) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        RequestParams params = new RequestParams();
        final String account = PrefsUtil.getString(context, "account");
        final String password = PrefsUtil.getPassword(context, account);
        final String token = PrefsUtil.getString(context, "token");
        jsonObject.put("account", account);
        jsonObject.put("password", password);
        jsonObject.put("token", token);
        params.setBody(jsonObject.toString());
        ApiClient.getInstance().post("https://203.0.113.10:7001/gamesdk-account/getPlayerInfo", params)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RetModel>() {
                    @Override
                    public void onError(Throwable e) {
                        // Failure falls through to onCompleted, so a tip is still shown when the
                        // request fails.
                        onCompleted();
                    }

                    @Override
                    public void onNext(RetModel retModel) {
                        handleResult(retModel);
                    }

                    @Override
                    public void onCompleted() {
                        // When FIRSTLOGIN is empty or "true", a type 0 tip shows credentials,
                        // using the phone as the account name if one is stored. For example, on a
                        // first login with no phone, the tip shows loginAccount and the bind
                        // advice. Later logins show only the bind advice, and only while no phone
                        // is stored.
                        String phone = PrefsUtil.getString(context, "phone");
                        String first = PrefsUtil.getString(context, "FIRSTLOGIN");
                        boolean isFirst = EmptyChecker.isEmpty(first);
                        if ("true".equals(first) || isFirst) {
                            // Reads the plain "password" key, which is separate from the
                            // per-account getPassword lookup.
                            String pwd = PrefsUtil.getString(context, "password");
                            if (EmptyChecker.isEmpty(phone))
                                showAccountTip(0, loginAccount, pwd, phone);
                            else
                                showAccountTip(0, phone, pwd, phone);
                        } else {
                            if (EmptyChecker.isEmpty(phone))
                                showAccountTip(1, null, null, null);
                        }
                    }

                    // The "account" field is a nested JSON string. If it is empty, parsing throws
                    // and is caught, so "phone" is not written. If a phone is present and no
                    // password is stored for that account, the request's credentials, fid and
                    // phone are saved under "accountsInfo".
                    public void handleResult(RetModel retModel) {
                        try {
                            JSONObject jsonObject = new JSONObject(retModel.getMessage());
                            int success = jsonObject.optInt("success", 0);
                            retModel.setSuccess(success == 1);
                            if (retModel.isSuccess()) {
                                String accountJson = jsonObject.optString("account", "");
                                JSONObject accountInfo = new JSONObject(accountJson);
                                String phone = accountInfo.optString("phone", "");
                                if (!EmptyChecker.isEmpty(phone)) {
                                    String account = accountInfo.optString("account", "");
                                    String pwd = PrefsUtil.getPassword(context, account);
                                    if (EmptyChecker.isEmpty(pwd)) {
                                        JSONObject accObj = new JSONObject();
                                        accObj.put("account", account);
                                        accObj.put("password", password);
                                        accObj.put("fid", fid);
                                        accObj.put("token", token);
                                        accObj.put("phone", phone);
                                        PrefsUtil.putJson(context, "accountsInfo", accObj);
                                    }
                                }
                                PrefsUtil.putString(context, "phone", phone);
                            } else {
                                JSONObject object = new JSONObject(retModel.getMessage());
                                showShortToast(object.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Type 0 sets FIRSTLOGIN to "false", so later logins take the other branch. On API level 25 a
     * short platform Toast is used; other levels use ToastHelper with a long duration.
     */
    private void showAccountTip(int type, String acc, String pwd, String phone) {

        if (type == 0) {
            PrefsUtil.putString(context, "FIRSTLOGIN", "false");
            StringBuilder sb = new StringBuilder("\n");
            sb.append("尊敬的用户,你的帐号和初始密码为：\n");
            sb.append("帐号：" + acc + "\n");
            sb.append("密码：" + pwd + "\n");
            if (EmptyChecker.isEmpty(phone))
                sb.append("为了更好的保障帐号安全，请进行手机号绑定\n");

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                Toast.makeText(context, sb.toString(), Toast.LENGTH_SHORT).show();
            } else {
                ToastHelper.make(context, Toast.LENGTH_LONG, sb.toString())
                        .show();
            }
        } else {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                Toast.makeText(context, "为了更好的保障帐号安全，请进行手机号绑定", Toast.LENGTH_SHORT).show();
            } else {
                ToastHelper.make(context, Toast.LENGTH_LONG, "为了更好的保障帐号安全，请进行手机号绑定")
                        .show();
            }
        }

    }

    /**
     * Clears both sticky event types and then every remaining sticky event, and hides progress
     * before the base class handles the dismiss.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        EventBus.getInstance().removeStickyEvent(MessageEvent.class);
        EventBus.getInstance().removeStickyEvent(StatusEvent.class);
        EventBus.getInstance().removeAllStickyEvents();
        hideProgress();
        super.onDismiss(dialog);
    }

    /**
     * After the base class detaches, nulls Fragment's private mChildFragmentManager field by
     * reflection. Lookup or access failures are rethrown as RuntimeException.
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
