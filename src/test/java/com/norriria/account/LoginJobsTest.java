package com.norriria.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.norriria.SdkTestCase;
import com.norriria.common.account.LoginDialog;
import com.norriria.common.account.LoginFragment;
import com.norriria.common.util.PrefsUtil;
import com.norriria.pay.impl.AppTacheImpl;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginJobsTest extends SdkTestCase {

    private LoginFragment openLogin() throws Exception {
        AppTacheImpl.login(activity, loginListener);
        activity.getFragmentManager().executePendingTransactions();
        Fragment dialog = activity.getFragmentManager().findFragmentByTag("BSTDialogFragment");
        waitFor(() -> !dialog.getChildFragmentManager().getFragments().isEmpty());
        LoginFragment login = child(dialog, LoginFragment.class);
        waitForView(login, "tv_register");
        return login;
    }

    @Test
    public void oneTapRegistrationLogsTheNewAccountIn() throws Exception {
        LoginFragment login = openLogin();
        tap(login, "tv_register");
        waitForResult("login");
        JSONArray saved = new JSONArray(PrefsUtil.getString(activity, "accountsInfo"));
        String account = saved.getJSONObject(0).getString("account");
        assertEquals("login " + saved.getJSONObject(0).getString("fid") + " " + account + " "
                + PrefsUtil.getString(activity, "token"), results.get(0));
        assertEquals("1", PrefsUtil.getString(activity, "STATUS"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(account));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("密码：" + saved.getJSONObject(0).getString("password")));
    }
}
