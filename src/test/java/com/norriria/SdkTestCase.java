/*
 * Base for Robolectric tests that drive the SDK as a game would. Each test starts an SdkServer,
 * points the SDK at it through the norriria.server system property, clears the SDK's static state,
 * builds an Activity with a fixed ANDROID_ID, then creates and resumes AppTacheImpl, and setup
 * returns only once preferences hold ACTIVE as "true". The three listeners append one line per
 * callback to results, and tests wait on those lines through waitFor, which idles the main looper
 * between checks. Helpers open the login dialog, register players, make server-side accounts, and
 * find and drive views by resource name.
 */
package com.norriria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.norriria.common.account.AccountDialog;
import com.norriria.common.account.LoginDialog;
import com.norriria.common.account.LoginFragment;
import com.norriria.common.api.ApiClient;
import com.norriria.common.account.PayFragment;
import com.norriria.common.bus.EventBus;
import com.norriria.common.bus.EventRegistry;
import com.norriria.common.request.RequestParams;
import com.norriria.common.util.PrefsUtil;
import com.norriria.common.util.ResourceUtils;
import com.norriria.listener.OnLoginListener;
import com.norriria.listener.OnLogoutListener;
import com.norriria.listener.OnPayResultListener;
import com.norriria.pay.impl.AppTacheImpl;
import com.norriria.stub.SdkServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A game's Activity with the SDK started against the server stand-in; listeners record what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected SdkServer server;
    protected Activity activity;
    protected AppTacheImpl sdk;
    private String serverAddress;
    /**
     * Lines look like "login <fid> <account> <token>", "login failed <msg>", "logout" or "paid",
     * in the order the callbacks ran.
     */
    protected final List<String> results = new ArrayList<>();

    protected final OnLoginListener loginListener = new OnLoginListener() {
        @Override
        public void OnLoginSuccess(String fid, String account, String token) {
            results.add("login " + fid + " " + account + " " + token);
        }

        @Override
        public void OnLoginFail(String msg) {
            results.add("login failed " + msg);
        }
    };

    protected final OnLogoutListener logoutListener = new OnLogoutListener() {
        @Override
        public void OnLogoutSuccess() {
            results.add("logout");
        }

        @Override
        public void OnLogoutFail(String msg) {
            results.add("logout failed " + msg);
        }
    };

    protected final OnPayResultListener payListener = new OnPayResultListener() {
        @Override
        public void onPaySuccess() {
            results.add("paid");
        }

        @Override
        public void onPayFailure(String msg) {
            results.add("pay failed " + msg);
        }
    };

    @Before
    public void startGame() throws Exception {
        // An exception that escapes on the test thread becomes an AssertionError carrying the
        // cause, so it fails the test.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> { // on a phone this ends the game
            throw new AssertionError("main thread crashed", e);
        });
        server = new SdkServer();
        // The address is kept so that network(true) can restore it after network(false).
        serverAddress = server.start();
        System.setProperty("norriria.server", serverAddress);
        // the SDK keeps its dialogs, listeners and subscriptions in statics, which outlive one test here
        for (Class<?> type : new Class<?>[]{LoginDialog.class, AccountDialog.class, PayFragment.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Only reference-typed statics are reset, because setting null on a primitive
                // field throws IllegalArgumentException.
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The float menu, bus subscriptions and sticky events are static too and would otherwise
        // carry into the next test.
        AppTacheImpl.mFloatMenu = null;
        EventRegistry.unsubscribe();
        EventBus.getInstance().removeAllStickyEvents();
        // setup() drives the Activity to the resumed, visible state.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This is set before AppTacheImpl is built, and it differs from the "other-device" id that
        // serverAccount sends.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        sdk = new AppTacheImpl(activity);
        sdk.onResume(activity);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "true".equals(PrefsUtil.getString(activity, "ACTIVE"));
            }
        });
    }

    @After
    public void stopServer() throws Exception {
        Thread.sleep(600); // lets the login page's delayed start run while its activity lives
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** Runs the main looper until the condition holds (background requests and timers post to it). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 15 seconds of wall time; the 20 ms sleeps let background threads run
        // between looper passes.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each idle, so work posted by a finished request is
            // seen on the next pass; an exception thrown by the condition ends the wait.
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; results " + results);
            }
            Thread.sleep(20);
        }
    }

    protected void waitForResult(final String prefix) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest line counts, and the prefix "login" also matches "login failed
                // ...", so a caller that needs success must check the text itself.
                return !results.isEmpty() && results.get(results.size() - 1).startsWith(prefix);
            }
        });
    }

    protected void waitForView(final Fragment fragment, final String id) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // True once the page's view exists and holds a view with that id name.
                return fragment.getView() != null && fragment.getView().findViewById(ResourceUtils.getId(id)) != null;
            }
        });
    }

    /** Sends the SDK's requests to a port where nothing listens, as with no network, or back to the server. */
    protected void network(boolean up) {
        // Nothing listens on port 1 of the loopback address, so connections are refused at once.
        System.setProperty("norriria.server", up ? serverAddress : "http://127.0.0.1:1");
    }

    protected LoginFragment openLogin() throws Exception {
        return openLogin(loginListener);
    }

    /** Opens the login dialog as a game does; returns its login page once its views are up. */
    protected LoginFragment openLogin(OnLoginListener listener) throws Exception {
        // login adds the dialog fragment, and executePendingTransactions commits it now so that
        // findFragmentByTag can find it.
        AppTacheImpl.login(activity, listener);
        activity.getFragmentManager().executePendingTransactions();
        final Fragment dialog = activity.getFragmentManager().findFragmentByTag("BSTDialogFragment");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The login page is a child fragment and appears later than its dialog.
                return !dialog.getChildFragmentManager().getFragments().isEmpty();
            }
        });
        LoginFragment login = child(dialog, LoginFragment.class);
        waitForView(login, "tv_register");
        Thread.sleep(600); // the page finishes starting 500 ms after it shows
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /** A new player: one-tap registration on the login dialog, logged in at once. */
    protected String registerAndLogin() throws Exception {
        tap(openLogin(), "tv_register");
        waitForResult("login");
        waitFor(new Callable<Boolean>() { // the first-login tip ends the login
            @Override
            public Boolean call() {
                // getTextOfLatestToast is null until a toast has shown, hence the null check.
                return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("帐号：");
            }
        });
        // The new account is read back from the "account" preference.
        return PrefsUtil.getString(activity, "account");
    }

    /** An account made on the server directly (with that phone bound when not null): {account, password, ...}. */
    protected JSONObject serverAccount(String phone) throws Exception {
        // type is 0 without a phone and 1 with one, and the deviceId is not this Activity's
        // "device-1".
        JSONObject body = new JSONObject().put("type", phone == null ? 0 : 1).put("deviceId", "other-device");
        if (phone != null) {
            RequestParams form = new RequestParams();
            form.put("type", 0);
            form.put("phone", phone);
            // Requests a code for that phone with type 0; the reply's serialNo goes into the
            // registration body, and server.smsCode gives the code the server issued.
            String serialNo = new JSONObject(ApiClient.getInstance().post("http://sdk/gamesdk-verify/getVerificationCode", form)
                    .toBlocking().first().getMessage()).getString("serialNo");
            body.put("phone", phone).put("password", "666666").put("serialNo", serialNo)
                    .put("verificationCode", server.smsCode(phone));
        }
        RequestParams params = new RequestParams();
        params.setBody(body.toString());
        // toBlocking().first() blocks this thread until the request emits its first item, and the
        // reply message parses to the account JSON.
        return new JSONObject(ApiClient.getInstance().post("http://sdk/gamesdk-register/playerRegister", params)
                .toBlocking().first().getMessage());
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(Fragment fragment, String id) {
        // The cast is unchecked, so a wrong T fails with ClassCastException where the result is
        // assigned; a fragment without a view throws NullPointerException.
        return (T) fragment.getView().findViewById(ResourceUtils.getId(id));
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    protected void type(Fragment fragment, String id, String text) {
        ((TextView) view(fragment, id)).setText(text);
    }

    protected void tap(Fragment fragment, String id) {
        // performClick runs the click listener synchronously on this thread.
        view(fragment, id).performClick();
    }

    protected <T extends Fragment> T child(Fragment parent, Class<T> type) throws Exception {
        // Returns the first child of the given class and fails the test when there is none.
        for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
