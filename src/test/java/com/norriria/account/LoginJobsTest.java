/*
 * Drives the account screens end to end through the SdkTestCase helpers. openLogin shows the login
 * dialog, type and tap act on views found by resource-id name, and waitFor or waitForResult block
 * until the app's asynchronous work lands. Outcomes are read from three shared places: the results
 * list, which holds one string per listener callback; the preferences written through PrefsUtil
 * (accountsInfo, token, STATUS, account); and the latest toast. Server state is set up either
 * directly through ApiClient or through serverAccount. After network(false), requests fail until
 * network(true) is called, so a test that turns the network off must turn it back on.
 */
package com.norriria.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norriria.SdkTestCase;
import com.norriria.common.account.LoginFragment;
import com.norriria.common.account.PayFragment;
import com.norriria.common.account.RegisterFragment;
import com.norriria.common.api.ApiClient;
import com.norriria.common.request.RequestParams;
import com.norriria.common.util.PrefsUtil;
import com.norriria.common.util.ResourceUtils;
import com.norriria.listener.OnLoginListener;
import com.norriria.model.PayParams;
import com.norriria.pay.impl.AppTacheImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginJobsTest extends SdkTestCase {

    /**
     * Casts the named view to TextView, so it works for EditText and buttons as well as labels,
     * but it throws ClassCastException for any other view type.
     */
    private String text(Fragment fragment, String id) {
        return ((TextView) view(fragment, id)).getText().toString();
    }

    /**
     * Robolectric's shadow returns null until a toast has been shown, hence the null check before
     * contains. The substring match lets the toast carry extra text around the wanted part.
     */
    private void waitForToast(final String text) throws Exception {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text));
    }

    @Test
    public void dialogOpensWithTitleAndFillsTheAccountThisDeviceRegistered() throws Exception {
        RequestParams params = new RequestParams(); // a registration from this device, by another game
        params.setBody(new JSONObject().put("type", 0).put("deviceId", "device-1").toString());
        // The server answers with JSON text as the message, and its account field is the name the
        // dialog is expected to prefill.
        String account = new JSONObject(ApiClient.getInstance()
                .post("http://sdk/gamesdk-register/playerRegister", params).toBlocking().first().getMessage()).getString("account");
        serverAccount(null); // another device's account stays out

        LoginFragment login = openLogin();
        // Prefill happens asynchronously, so the test waits for the account field instead of
        // reading it right after openLogin.
        waitFor(() -> account.equals(text(login, "et_accounts")));
        // Walks the dialog's fixed layout: a ScrollView whose first child is the body, whose first
        // row holds the title text. Reshaping that layout breaks these casts.
        ViewGroup root = (ViewGroup) activity.getFragmentManager().findFragmentByTag("BSTDialogFragment").getView();
        LinearLayout body = (LinearLayout) ((ScrollView) root.getChildAt(0)).getChildAt(0);
        assertEquals("示例平台", ((TextView) ((ViewGroup) body.getChildAt(0)).getChildAt(0)).getText().toString());
        // Exactly one saved entry shows that only this device's registration was stored, not the
        // account made by serverAccount.
        assertEquals(1, new JSONArray(PrefsUtil.getString(activity, "accountsInfo")).length());
    }

    @Test
    public void oneTapRegistrationLogsTheNewAccountIn() throws Exception {
        LoginFragment login = openLogin();
        // One tap registers and logs in without any typing, and entry 0 of the saved list is read
        // as the new account.
        tap(login, "tv_register");
        waitForResult("login");
        JSONArray saved = new JSONArray(PrefsUtil.getString(activity, "accountsInfo"));
        String account = saved.getJSONObject(0).getString("account");
        // The default listener's line has the form "login <fid> <account> <token>", where the
        // token must equal the value stored under the token key.
        assertEquals("login " + saved.getJSONObject(0).getString("fid") + " " + account + " "
                + PrefsUtil.getString(activity, "token"), results.get(0));
        // STATUS holds "1" after a successful login and "0" after a failed one, as the next test
        // checks.
        assertEquals("1", PrefsUtil.getString(activity, "STATUS"));
        // The first check waits for the toast that names the account, and the second reads the
        // password from that same toast.
        waitForToast("帐号：" + account);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("密码：" + saved.getJSONObject(0).getString("password")));
    }

    @Test
    public void loginByBoundPhoneAndPassword() throws Exception {
        // serverAccount with a phone creates an account bound to that number. The login uses the
        // phone as the name and 666666 as the password.
        JSONObject made = serverAccount("13800138000");
        LoginFragment login = openLogin();
        type(login, "et_accounts", "13800138000");
        type(login, "et_pwd", "666666");
        tap(login, "tv_sure");
        waitForResult("login");
        // The reported account is the phone that was typed, while the saved list is keyed by the
        // generated account name.
        assertTrue(results.get(0).startsWith("login " + made.getString("fid") + " 13800138000 "));
        assertTrue(PrefsUtil.containsAccount(activity, made.getString("account")));
    }

    @Test
    public void failedLoginsReportTheirReasonAndALaterLoginItsOwnListener() throws Exception {
        JSONObject made = serverAccount(null);
        String account = made.getString("account");
        LoginFragment login = openLogin();
        type(login, "et_accounts", account);
        type(login, "et_pwd", "not-it");
        tap(login, "tv_sure");
        waitForResult("login");
        // A rejected password reaches the listener as "login failed " followed by the server's
        // reason.
        assertEquals("login failed 帐号或密码错误", results.get(0));
        assertEquals("0", PrefsUtil.getString(activity, "STATUS"));

        // With the network off the request itself fails, and the reason carries the connection
        // error text. results.size() == 2 is awaited because the exact line is not known ahead.
        network(false);
        login = openLogin();
        type(login, "et_accounts", account);
        type(login, "et_pwd", made.getString("password"));
        tap(login, "tv_sure");
        waitFor(() -> results.size() == 2);
        assertTrue(results.get(1).startsWith("login failed ") && results.get(1).contains("refused"));
        // Restores the network before the third login; leaving it off would make every later
        // request in this test fail.
        network(true);

        // openLogin with its own listener routes this login's callbacks to that listener, so the
        // expected line is the other screen's and not the default "login ...".
        LoginFragment again = openLogin(new OnLoginListener() { // another screen of the game asks: the right password logs in once
            @Override
            public void OnLoginSuccess(String fid, String account, String token) {
                results.add("other screen login " + account);
            }

            @Override
            public void OnLoginFail(String msg) {
                results.add("other screen login failed " + msg);
            }
        });
        type(again, "et_accounts", account);
        type(again, "et_pwd", made.getString("password"));
        tap(again, "tv_sure");
        waitForResult("other screen login " + account);
        // Sleeping and then draining the main looper gives any stray second callback time to
        // arrive. A count of 3 (two failures plus this success) proves the success was delivered
        // only once.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, results.size());
    }

    @Test
    public void emptyPasswordSendsNothing() throws Exception {
        LoginFragment login = openLogin();
        type(login, "et_accounts", "nr100001");
        tap(login, "tv_sure");
        // The empty-password check runs before any request, so its toast is present at once
        // without waiting.
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        // Same drain as above: an empty results list afterwards shows that no login attempt
        // reached a listener.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void savedAccountsMenuListsNewestFirstFillsAndDeletes() throws Exception {
        // Entries are appended oldest first, and the menu is expected to list them newest first.
        PrefsUtil.addJsonItem(activity, "accountsInfo", new JSONObject("{account:'old',password:'pw-old',phone:''}"));
        PrefsUtil.addJsonItem(activity, "accountsInfo", new JSONObject("{account:'new',password:'pw-new',phone:'13900139000'}"));
        LoginFragment login = openLogin();
        tap(login, "tv_select_accounts");
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) ((ViewGroup) popup.getContentView()).getChildAt(0);
        // Row 0 is the newer entry, and its label shows that entry's bound phone.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("13900139000", ((TextView) first.findViewById(ResourceUtils.getId("tv_itpop"))).getText().toString());
        // Clicking row 1 (the older entry, at position 1 with id 1) fills both fields from that
        // entry's saved account and password.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("old", text(login, "et_accounts"));
        assertEquals("pw-old", text(login, "et_pwd"));

        tap(login, "tv_select_accounts");
        popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        list = (ListView) ((ViewGroup) popup.getContentView()).getChildAt(0);
        // The delete icon on row 0 removes the newest entry from accountsInfo at once, leaving
        // only the older one.
        list.getAdapter().getView(0, null, list).findViewById(ResourceUtils.getId("iv_itpop")).performClick();
        JSONArray left = new JSONArray(PrefsUtil.getString(activity, "accountsInfo"));
        assertEquals(1, left.length());
        assertEquals("old", left.getJSONObject(0).getString("account"));
    }

    @Test
    public void showPasswordToggles() throws Exception {
        LoginFragment login = openLogin();
        EditText pwd = view(login, "et_pwd");
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Each tap on the visibility control flips between masked and plain text, so two taps
        // return the field to masked.
        tap(login, "tv_pwd_visible");
        assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        tap(login, "tv_pwd_visible");
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /**
     * Opens the phone-register page as a child of the login dialog and returns it once its send
     * button exists. Waiting for the child tag first avoids reading the fragment before its
     * transaction lands.
     */
    private RegisterFragment openPhoneRegister(LoginFragment login) throws Exception {
        tap(login, "tv_phone_register");
        Fragment dialog = activity.getFragmentManager().findFragmentByTag("BSTDialogFragment");
        waitFor(() -> dialog.getChildFragmentManager().findFragmentByTag("RegThirdFragment") != null);
        RegisterFragment register = child(dialog, RegisterFragment.class);
        waitForView(register, "btn_send");
        return register;
    }

    @Test
    public void phoneRegistrationWithTheSmsCode() throws Exception {
        LoginFragment login = openLogin();
        RegisterFragment register = openPhoneRegister(login);
        // The register page takes the login page's place in the same dialog by hiding it. The back
        // control reverses that and hides the register page in turn.
        assertTrue(login.isHidden());
        tap(register, "tv_back_first");
        waitFor(() -> !login.isHidden() && register.isHidden());
        tap(login, "tv_phone_register");
        waitFor(() -> !register.isHidden());

        // Five digits fail the local phone check, so the toast appears without any request being
        // made.
        type(register, "et_accounts", "12345");
        tap(register, "btn_send");
        assertEquals("号码错误", ShadowToast.getTextOfLatestToast());
        type(register, "et_accounts", "13700137000");
        tap(register, "btn_send");
        // A valid number asks the server for a code. The test waits until the fake server holds
        // one and the app has stored a serialNo.
        waitFor(() -> server.smsCode("13700137000") != null && PrefsUtil.getString(activity, "serialNo") != null);
        // After a code is sent, the send button's label turns into a countdown.
        assertTrue(text(register, "btn_send").startsWith("剩余"));

        // Picks a code certain to be wrong: 111111 if the real one is 000000, else 000000.
        type(register, "et_pwd", "000000".equals(server.smsCode("13700137000")) ? "111111" : "000000");
        tap(register, "tv_register");
        waitForToast("验证码错误");
        assertTrue(results.isEmpty());

        type(register, "et_pwd", server.smsCode("13700137000"));
        tap(register, "tv_register");
        // With the right code the new account is logged in at once, and the phone and the password
        // 666666 are saved under it.
        waitForResult("login");
        String account = PrefsUtil.getString(activity, "account");
        assertTrue(results.get(0).contains(" " + account + " "));
        assertEquals("13700137000", PrefsUtil.getPhone(activity, account));
        assertEquals("666666", PrefsUtil.getPassword(activity, account));
    }

    @Test
    public void serviceAgreementOpensTheContractPageAndPaymentsStillReport() throws Exception {
        RegisterFragment register = openPhoneRegister(openLogin());
        TextView agreement = view(register, "tvServiceAgreement");
        Spanned text = (Spanned) agreement.getText();
        // The agreement text carries clickable spans, and clicking the first one opens the
        // contract page in a PayFragment tagged ARGEE.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(agreement);
        // Fragment transactions commit asynchronously, so executePendingTransactions is needed
        // before findFragmentByTag can see the new fragment.
        activity.getFragmentManager().executePendingTransactions();
        PayFragment page = (PayFragment) activity.getFragmentManager().findFragmentByTag("ARGEE");
        WebView webView = findWebView((ViewGroup) page.getView());
        assertEquals("http://page.paysite.example/readme/contract.html", shadowOf(webView).getLastLoadedUrl());
        // Showing the agreement must not create the fragment that uses the PAY tag.
        assertNull(activity.getFragmentManager().findFragmentByTag("PAY"));

        page.dismiss(); // a payment after it still reports to the game's listener
        activity.getFragmentManager().executePendingTransactions();
        // The pay dialog is dismissed at once without paying. payListener is still expected to get
        // "pay failed " followed by the server's reason.
        AppTacheImpl.requestPay(activity, new PayParams("cp-1", "gem-60"), payListener);
        activity.getFragmentManager().executePendingTransactions();
        ((PayFragment) activity.getFragmentManager().findFragmentByTag("PAY")).dismiss();
        waitForResult("pay failed 订单不存在");
    }

    /**
     * Depth-first search over the view tree. It returns the first WebView in child order, looking
     * inside each nested group before moving to the next sibling, and returns null when the tree
     * has none.
     */
    private static WebView findWebView(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof WebView) {
                return (WebView) child;
            }
            if (child instanceof ViewGroup && findWebView((ViewGroup) child) != null) {
                return findWebView((ViewGroup) child);
            }
        }
        return null;
    }
}
