/*
 * Tests the account centre reached from the float menu, and the forgotten-password flow reached
 * from the login page, against the server that SdkTestCase starts. Helpers find the float logo and
 * its menu as the last child of the activity's content view, open the centre and its rows, and
 * read the pages' private serialNo and verificationCode fields by reflection to get the codes a
 * person would receive or see. Each test registers or creates an account, drives the pages by
 * tapping and typing, and checks toasts, view visibility, stored preferences and listener results.
 */
package com.norriria.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norriria.SdkTestCase;
import com.norriria.common.account.AccountDialog;
import com.norriria.common.account.ForgetPwdFragment;
import com.norriria.common.account.LoginFragment;
import com.norriria.common.account.ModifyPasswordFragment;
import com.norriria.common.account.SafeSetFragment;
import com.norriria.common.api.ApiClient;
import com.norriria.common.request.RequestParams;
import com.norriria.common.util.PrefsUtil;
import com.norriria.listener.OnLogoutListener;
import com.norriria.pay.impl.AppTacheImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class AccountCentreJobsTest extends SdkTestCase {

    private ViewGroup content() {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    private View last(ViewGroup group) {
        // The tests treat the last content child as the float logo or its open menu.
        return group.getChildAt(group.getChildCount() - 1);
    }

    /** Taps the float logo, then the menu's 账户 row. */
    private void tapAccountRow() {
        last(content()).performClick();
        ViewGroup menu = (ViewGroup) last(content());
        // Row 0's second child must read 账户, so a change in the menu's layout fails here instead
        // of tapping the wrong row.
        assertEquals("账户", ((TextView) ((ViewGroup) menu.getChildAt(0)).getChildAt(1)).getText().toString());
        menu.getChildAt(0).performClick();
    }

    private AccountDialog openAccountCentre() throws Exception {
        // The float is shown only when no menu exists yet, so a float shown earlier with another
        // listener keeps that listener.
        if (AppTacheImpl.mFloatMenu == null) {
            AppTacheImpl.showFloat(activity, logoutListener);
        }
        tapAccountRow();
        activity.getFragmentManager().executePendingTransactions();
        AccountDialog centre = (AccountDialog) activity.getFragmentManager().findFragmentByTag("manage");
        // Waits until tv_name has text, not just until the view exists.
        waitFor(() -> centre.getView() != null && ((TextView) view(centre, "tv_name")).getText().length() > 0);
        return centre;
    }

    private <T extends Fragment> T openRow(AccountDialog centre, String row, Class<T> type) throws Exception {
        tap(centre, row);
        // The row's page is a child fragment added after the tap.
        waitFor(() -> !centre.getChildFragmentManager().getFragments().isEmpty());
        T page = child(centre, type);
        waitForView(page, "btn_sure");
        return page;
    }

    private void waitForToast(String text) throws Exception {
        // The toast must equal the text exactly.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void waitForClosed(AccountDialog centre) throws Exception {
        // isAdded turns false once the dialog is removed from its fragment manager.
        waitFor(() -> !centre.isAdded());
    }

    private boolean shown(Fragment page, String id) {
        // INVISIBLE and GONE both count as not shown.
        return view(page, id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void floatMenuOpensTheAccountCentreOnlyWhenLoggedIn() throws Exception {
        AppTacheImpl.showFloat(activity, logoutListener);
        // Right after showFloat, the last content child is the logo ImageView.
        assertTrue(last(content()) instanceof ImageView);
        tapAccountRow();
        // Without a login, the row only shows 请先登录 and opens nothing.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(last(content()) instanceof ImageView); // the menu closed after the tap

        registerAndLogin();
        AccountDialog centre = openAccountCentre();
        assertTrue(centre.isAdded());
        // destoryFloat takes the logo off the content view.
        AppTacheImpl.destoryFloat();
        assertFalse(last(content()) instanceof ImageView);
    }

    @Test
    public void accountCentreShowsThePlayerAndRefusesUnbindWithoutPhone() throws Exception {
        String account = registerAndLogin();
        AccountDialog centre = openAccountCentre();
        assertEquals("帐号：" + account, ((TextView) view(centre, "tv_name")).getText().toString());
        // ll_item2_ is the unbind row, and for a newly registered account with no phone it only
        // shows a toast.
        tap(centre, "ll_item2_");
        assertEquals("未绑定手机号！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePassword() throws Exception {
        String account = registerAndLogin();
        String oldPassword = PrefsUtil.getString(activity, "password");
        String oldToken = PrefsUtil.getString(activity, "token");
        AccountDialog centre = openAccountCentre();
        ModifyPasswordFragment page = openRow(centre, "ll_item1", ModifyPasswordFragment.class);
        // A wrong old password is refused without any wait: the toast is asserted right after the
        // tap.
        type(page, "et_oldP", "wrong-password");
        tap(page, "btn_sure");
        assertEquals("输入错误", ShadowToast.getTextOfLatestToast());
        type(page, "et_oldP", oldPassword);
        tap(page, "btn_sure");
        // The right old password reveals the new-password step.
        assertTrue(shown(page, "ll_setpwd"));
        type(page, "et_newpwd", "12345");
        tap(page, "btn_sure");
        // A five-character password is refused, and the eight-character "newpass1" passes the
        // check.
        assertEquals("密码设置错误", ShadowToast.getTextOfLatestToast());
        type(page, "et_newpwd", "newpass1");
        // With requests refused, the page must leave btn_sure enabled and btn_send clickable so
        // the player can try again.
        network(false);
        tap(page, "btn_sure");
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("refused"));
        assertTrue(view(page, "btn_sure").isEnabled());
        assertTrue(view(page, "btn_send").isClickable());
        network(true);
        tap(page, "btn_sure");
        waitForToast("密码重置成功");
        waitForClosed(centre);
        // The new password is stored both in the account entry and under the "password" key, and
        // the token changes.
        assertEquals("newpass1", PrefsUtil.getPassword(activity, account));
        assertEquals("newpass1", PrefsUtil.getString(activity, "password"));
        assertNotEquals(oldToken, PrefsUtil.getString(activity, "token"));

        results.clear(); // the login page logs the saved account in again, now with the new password
        openLogin();
        waitForResult("login");
        // results was cleared, so entry 0 is the automatic login, and it must be a success line.
        assertTrue(results.get(0).startsWith("login ") && !results.get(0).startsWith("login failed"));
    }

    /**
     * Binding and unbinding share these steps: confirm the saved password, enter the phone, enter
     * the SMS code, then wait for the done toast and for the centre to close.
     */
    private void bindSteps(AccountDialog centre, String row, String phone, String done) throws Exception {
        SafeSetFragment page = openRow(centre, row, SafeSetFragment.class);
        type(page, "et_pwd", PrefsUtil.getString(activity, "password"));
        tap(page, "btn_sure");
        assertTrue(shown(page, "ll_phone"));
        type(page, "et_phone", phone);
        tap(page, "btn_sure");
        assertTrue(shown(page, "ll_vertify"));
        type(page, "et_verify", sendSmsCode(page, phone));
        tap(page, "btn_sure");
        waitForToast(done);
        waitForClosed(centre);
    }

    /** Taps 获取验证码; once the page holds the new serial number, returns the code the phone got. */
    private String sendSmsCode(Fragment page, String phone) throws Exception {
        Field serialNo = page.getClass().getDeclaredField("serialNo");
        serialNo.setAccessible(true);
        // The value from before the tap is kept so the wait needs a new serial number, not one
        // left over from an earlier request.
        Object before = serialNo.get(page);
        tap(page, "btn_send");
        waitFor(() -> serialNo.get(page) != null && !serialNo.get(page).equals(before));
        // server.smsCode gives the code the server sent to that phone.
        return server.smsCode(phone);
    }

    @Test
    public void bindAndUnbindPhone() throws Exception {
        String account = registerAndLogin();
        bindSteps(openAccountCentre(), "ll_item2", "13512345678", "绑定成功");
        assertEquals("13512345678", PrefsUtil.getPhone(activity, account));

        AccountDialog centre = openAccountCentre();
        SafeSetFragment bound = openRow(centre, "ll_item2", SafeSetFragment.class);
        // The number is masked: the first three and last four digits show, and the middle four are
        // asterisks.
        assertEquals("已绑定手机号：135****5678", ((TextView) view(bound, "btn_sure")).getText().toString());
        // Dismissing the dialog closes the centre, so the next bindSteps opens a fresh one.
        centre.getDialog().dismiss();
        waitForClosed(centre);

        bindSteps(openAccountCentre(), "ll_item2_", "13512345678", "解绑成功");
        // After unbinding, both the local entry and the server hold "" as the phone.
        assertEquals("", PrefsUtil.getPhone(activity, account));
        assertEquals("", serverPhone(account));
    }

    private String serverPhone(String account) throws Exception {
        RequestParams params = new RequestParams();
        params.setBody(new JSONObject().put("account", account).toString());
        // getPlayerInfo's reply message holds an account object, whose phone field is read.
        return new JSONObject(ApiClient.getInstance()
                .post("http://sdk/gamesdk-account/getPlayerInfo", params).toBlocking().first().getMessage())
                .getJSONObject("account").getString("phone");
    }

    @Test
    public void logoutFromTheAccountCentre() throws Exception {
        registerAndLogin();
        String token = PrefsUtil.getString(activity, "token");
        // With the stored token replaced, logout fails with 登录已失效 and the row stays enabled.
        PrefsUtil.putString(activity, "token", "stale-token");
        AccountDialog centre = openAccountCentre();
        tap(centre, "ll_item3");
        waitForResult("logout failed");
        assertEquals("logout failed 登录已失效", results.get(results.size() - 1));
        assertTrue(view(centre, "ll_item3").isEnabled());

        centre.getDialog().dismiss();
        waitForClosed(centre);
        // The real token is put back so the next logout can succeed.
        PrefsUtil.putString(activity, "token", token);
        AppTacheImpl.destoryFloat(); // the game shows the float again with another listener
        AppTacheImpl.showFloat(activity, new OnLogoutListener() {
            @Override
            public void OnLogoutSuccess() {
                results.add("other listener logout");
            }

            @Override
            public void OnLogoutFail(String msg) {
                results.add("other listener logout failed " + msg);
            }
        });
        centre = openAccountCentre();
        results.clear();
        tap(centre, "ll_item3");
        // The result goes to the listener passed in the last showFloat call, and STATUS is then
        // "0".
        waitForResult("other listener logout");
        assertEquals("other listener logout", results.get(results.size() - 1));
        assertEquals("0", PrefsUtil.getString(activity, "STATUS"));
    }

    private ForgetPwdFragment openForgotPassword(String account) throws Exception {
        LoginFragment login = openLogin();
        type(login, "et_accounts", account);
        tap(login, "tv_forget_pwd");
        // Commits the forget_pwd dialog now so that findFragmentByTag finds it.
        activity.getFragmentManager().executePendingTransactions();
        AccountDialog dialog = (AccountDialog) activity.getFragmentManager().findFragmentByTag("forget_pwd");
        waitFor(() -> dialog.getView() != null && !dialog.getChildFragmentManager().getFragments().isEmpty());
        ForgetPwdFragment page = child(dialog, ForgetPwdFragment.class);
        waitForView(page, "btn_sure");
        return page;
    }

    private String captcha(ForgetPwdFragment page) throws Exception {
        Field code = ForgetPwdFragment.class.getDeclaredField("verificationCode");
        code.setAccessible(true);
        waitFor(() -> code.get(page) != null && ((ImageView) view(page, "img_verify")).getDrawable() != null);
        // Waits until both the code and the image exist, then returns the code from the private
        // field.
        return (String) code.get(page); // what the captcha image shows a person
    }

    @Test
    public void forgotPasswordResetsItWithTheSmsCode() throws Exception {
        // The account is made on the server with this phone bound, from another device id.
        JSONObject made = serverAccount("13612345678");
        String account = made.getString("account");
        ForgetPwdFragment page = openForgotPassword(account);
        String code = captcha(page);
        // The captcha image is 200 px wide.
        assertEquals(200, ((BitmapDrawable) ((ImageView) view(page, "img_verify")).getDrawable()).getBitmap().getWidth());
        type(page, "et_accounts", account);
        // An extra trailing digit makes the typed code wrong, and the toast shows at once.
        type(page, "et_image_verify", code + "9");
        tap(page, "btn_sure");
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        type(page, "et_image_verify", code);
        tap(page, "btn_sure");
        assertTrue(shown(page, "ll_phone"));
        type(page, "et_phone", "13612345678");
        tap(page, "btn_sure");
        // The step after the phone appears only later, so the test waits for it.
        waitFor(() -> shown(page, "ll_setpwd"));
        type(page, "et_newpwd", "reset123");
        tap(page, "btn_sure");
        assertTrue(shown(page, "ll_vertify"));
        type(page, "et_verify", sendSmsCode(page, "13612345678"));
        tap(page, "btn_sure");
        Fragment login = activity.getFragmentManager().findFragmentByTag("BSTDialogFragment");
        LoginFragment loginPage = child(login, LoginFragment.class);
        // After the SMS step, the login page gets the new password and shows the phone number as
        // the account.
        waitFor(() -> "reset123".equals(((TextView) view(loginPage, "et_pwd")).getText().toString()));
        assertEquals("13612345678", ((TextView) view(loginPage, "et_accounts")).getText().toString());
        assertEquals("reset123", PrefsUtil.getPassword(activity, account));
        assertEquals("reset123", PrefsUtil.getString(activity, "password"));

        tap(loginPage, "tv_sure");
        waitForResult("login");
        // Logging in with those values gives the fid of the account made at the start.
        assertTrue(results.get(0).startsWith("login " + made.getString("fid")));

        AccountDialog centre = openAccountCentre(); // a later password change closes only the open window
        ModifyPasswordFragment modify = openRow(centre, "ll_item1", ModifyPasswordFragment.class);
        type(modify, "et_oldP", "reset123");
        tap(modify, "btn_sure");
        type(modify, "et_newpwd", "again123");
        tap(modify, "btn_sure");
        waitForToast("密码重置成功");
        waitForClosed(centre);
    }

    @Test
    public void forgotPasswordNeedsABoundPhone() throws Exception {
        ForgetPwdFragment page = openForgotPassword(serverAccount(null).getString("account"));
        TextView sure = view(page, "btn_sure");
        // For an account with no phone, btn_sure shows 未绑定手机号码 and is disabled, so no step can
        // start.
        assertEquals("未绑定手机号码", sure.getText().toString());
        assertFalse(sure.isEnabled());
    }
}
