package com.norriria.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.norriria.SdkTestCase;
import com.norriria.common.account.PayFragment;
import com.norriria.common.bus.EventBus;
import com.norriria.common.bus.EventRegistry;
import com.norriria.common.event.MessageEvent;
import com.norriria.common.tools.widget.BSTToolbar;
import com.norriria.common.util.PrefsUtil;
import com.norriria.model.PayParams;
import com.norriria.pay.impl.AppTacheImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppTacheJobsTest extends SdkTestCase {

    /**
     * True when any log line under the tag contains the text as a substring; "aid=160001" matches
     * the TeaConfig text that TeaAgent.init logs.
     */
    private boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first record, in the order the server stored them, whose "type" field equals the
     * given string, or null if none does.
     */
    private JSONObject record(String type) {
        for (JSONObject record : server.records()) {
            if (type.equals(record.optString("type"))) {
                return record;
            }
        }
        return null;
    }

    /**
     * Depth-first and pre-order: the root itself is tested first, then each child subtree in full,
     * left to right. A root that is not a ViewGroup ends the loop at once. Null means no view of
     * that class exists in the tree.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void startReadsTheConfigReportsActivationAndRefreshesSavedPhones() throws Exception {
        // No start call appears in this method, so these checks read state set before the test
        // body runs.
        assertEquals("10001", AppTacheImpl.configParam.getAppId());
        assertEquals("1000", AppTacheImpl.configParam.getPlatform());
        assertTrue(logged("Tracking", "initWithKeyAndChannelId demo-track-key 1000"));
        assertTrue(logged("AppLog", "aid=160001"));
        // The first record is the activation report, type "1", one of the four types the server's
        // addData accepts.
        assertEquals("1", server.records().get(0).getString("type"));

        JSONObject made = serverAccount("13312345678");
        // The saved list names the account but leaves its phone empty. The phone wait below can
        // pass only after a resume has looked the phone up on the server.
        String saved = new JSONArray().put(new JSONObject().put("account", made.getString("account")).put("phone", "")).toString();
        for (int start = 2; start <= 3; start++) { // each later start refreshes them again
            PrefsUtil.putString(activity, "accountsInfo", saved);
            sdk.onResume(activity);
            waitFor(() -> "13312345678".equals(PrefsUtil.getPhone(activity, made.getString("account"))));
            // The lambda needs an effectively final copy of the loop variable. On the first pass
            // starts is 2, so two records must exist.
            final int starts = start;
            waitFor(() -> server.records().size() == starts); // and reports activation again
        }
    }

    private PayFragment openCashier() throws Exception {
        // requestPay adds the cashier through a fragment transaction. Running pending transactions
        // at once lets findFragmentByTag("PAY") see it.
        AppTacheImpl.requestPay(activity, new PayParams("cp-1", "gem-60"), payListener);
        activity.getFragmentManager().executePendingTransactions();
        PayFragment pay = (PayFragment) activity.getFragmentManager().findFragmentByTag("PAY");
        // Waits for both the view and a loadDataWithBaseURL call, because the page arrives from
        // createOrder over HTTP after the fragment is shown.
        waitFor(() -> pay.getView() != null && shadowOf(find(pay.getView(), WebView.class)).getLastLoadDataWithBaseURL() != null);
        return pay;
    }

    private String orderIdOnPage(PayFragment pay) {
        String page = shadowOf(find(pay.getView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("gem-60"));
        // Captures the argument of app.getOrderId('…') in the page's script; the server builds
        // these ids as "NO" followed by its running counter.
        Matcher matcher = Pattern.compile("app\\.getOrderId\\('([^']+)'\\)").matcher(page);
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @Test
    public void paymentStaysUnpaidUntilTheOrderIsPaid() throws Exception {
        registerAndLogin();
        results.clear();
        PayFragment pay = openCashier();
        assertEquals("为了您的帐号安全，请绑定手机号", ShadowToast.getTextOfLatestToast());
        pay.getOrderId(orderIdOnPage(pay)); // as the page's script does
        ((ViewGroup) find(pay.getView(), BSTToolbar.class)).getChildAt(0).performClick();
        waitForResult("pay");
        assertEquals("pay failed 订单未支付", results.get(0));

        pay = openCashier(); // the network drops before the cashier closes
        pay.getOrderId(orderIdOnPage(pay));
        // With the network down, the order query made on close fails, and the result text carries
        // the connection error. The network is restored before the third round.
        network(false);
        pay.quitBack();
        waitFor(() -> results.size() == 2);
        assertTrue(results.get(1).startsWith("pay failed ") && results.get(1).contains("refused"));
        network(true);

        pay = openCashier();
        String orderId = orderIdOnPage(pay);
        pay.getOrderId(orderId);
        // Paid before quitBack, so the query made on close sees the order as paid and reports
        // success.
        server.markPaid(orderId, "wxpay");
        pay.quitBack();
        waitFor(() -> results.size() == 3);
        assertEquals("paid", results.get(2));
    }

    @Test
    public void cashierRefusesAStaleTokenAndHandsPayLinksOut() throws Exception {
        registerAndLogin();
        // A token the server does not hold fails createOrder's check. The server then answers 403
        // with the plain body "登录已失效", which the cashier shows as a toast.
        PrefsUtil.putString(activity, "token", "stale");
        AppTacheImpl.requestPay(activity, new PayParams("cp-2", "gem-60"), payListener);
        activity.getFragmentManager().executePendingTransactions();
        waitFor(() -> "登录已失效".equals(ShadowToast.getTextOfLatestToast()));
        PayFragment pay = (PayFragment) activity.getFragmentManager().findFragmentByTag("PAY");

        // No activity handles the weixin link until a ResolveInfo is registered for that
        // ACTION_VIEW intent; after that, the same call returns true.
        assertFalse(pay.isInstallApp("weixin://wap/pay"));
        ResolveInfo wechat = new ResolveInfo();
        wechat.activityInfo = new ActivityInfo();
        wechat.activityInfo.packageName = "com.example.wallet";
        wechat.activityInfo.name = "Pay";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://wap/pay")), wechat);
        assertTrue(pay.isInstallApp("weixin://wap/pay"));

        WebView webView = find(pay.getView(), WebView.class);
        // The WebViewClient takes over an alipays link (returns true) and starts an activity whose
        // data is that URI.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "alipays://platformapi/pay"));
        assertEquals(Uri.parse("alipays://platformapi/pay"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void roleReportsReachTheServerAndAppLog() throws Exception {
        JSONObject role = new JSONObject().put("cpRoleId", "role-9").put("level", 3);
        // ACTIVE is cleared first, so the wait below can pass only on a write made by this report.
        PrefsUtil.putString(activity, "ACTIVE", "");
        AppTacheImpl.addData(activity, "12", role);
        waitFor(() -> "true".equals(PrefsUtil.getString(activity, "ACTIVE")));
        assertEquals("10001", new JSONObject(record("12").getString("body")).getString("gameCode"));
        assertTrue(logged("AppLog", "onEventV3 ROLE_CREATE"));

        // The server refuses type 99, so ACTIVE ends up not "true" and no record of that type is
        // kept.
        AppTacheImpl.addData(activity, "99", role);
        waitFor(() -> !"true".equals(PrefsUtil.getString(activity, "ACTIVE")));
        assertNull(record("99"));
    }

    @Test
    public void logoutDropsTheTokenOnce() throws Exception {
        registerAndLogin();
        results.clear();
        // The single-thread executor is held on the latch, so IO work routed to it waits until
        // countDown.
        ExecutorService io = Executors.newSingleThreadExecutor();
        CountDownLatch readConfig = new CountDownLatch(1);
        io.execute(() -> {
            try {
                readConfig.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.from(io)); // the config is read again, held back here
        sdk.onResume(activity); // the game comes back to the front and logs out at once
        // The hook is reset right after onResume, so only work scheduled during onResume goes to
        // the held executor. Logout therefore runs while that config read is still pending.
        RxJavaHooks.setOnIOScheduler(null);
        AppTacheImpl.logout(activity, logoutListener);
        readConfig.countDown();
        waitForResult("logout");
        assertEquals("logout", results.get(0));
        assertEquals("0", PrefsUtil.getString(activity, "STATUS"));
        // The first logout cleared the server's token, so the second one fails the token check
        // with "登录已失效".
        AppTacheImpl.logout(activity, logoutListener);
        waitFor(() -> results.size() == 2);
        assertEquals("logout failed 登录已失效", results.get(1));
    }

    @Test
    public void exitReleasesTheSdkAndLifecycleReachesAppLog() throws Exception {
        AppTacheImpl.showFloat(activity, logoutListener);
        final List<String> delivered = new ArrayList<>();
        // This subscription is made before exit. An empty list after the post shows that exit
        // stopped event delivery to it.
        EventRegistry.subscribe(null, new EventRegistry.EventCallback() {
            @Override
            public void onMessage(MessageEvent event) {
                delivered.add(event.getType());
            }
        });
        AppTacheImpl.exit(activity);
        assertNull(AppTacheImpl.mFloatMenu);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertFalse(content.getChildAt(content.getChildCount() - 1) instanceof ImageView);
        EventBus.getInstance().post(new MessageEvent("after-exit"));
        // Idling the main looper runs anything posted there, so a late delivery would show up
        // before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(delivered.isEmpty());
        assertTrue(logged("Tracking", "exitSdk"));

        sdk.activityResume(activity);
        sdk.activityPause(activity);
        assertTrue(logged("AppLog", "onResume"));
        assertTrue(logged("AppLog", "onPause"));
    }
}
