/*
 * Drives GameActivity through one scripted session as a single Robolectric test. It starts
 * SdkServer and points the SDK at it through the norriria.server system property, then taps views
 * and waits for each result in order. Every wait goes through waitForView, which runs pending
 * main-looper work and polls a lookup until it returns a view or 15 seconds pass; waitFor and
 * waitForResult adapt boolean checks to it. Progress is read from state the SDK and the game share
 * with the test: the static AppTacheImpl.configParam and mFloatMenu fields, and
 * GameActivity.lastResult.
 */
package com.norriria.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norriria.common.account.LoginFragment;
import com.norriria.common.account.PayFragment;
import com.norriria.common.tools.widget.BSTToolbar;
import com.norriria.common.util.ResourceUtils;
import com.norriria.pay.impl.AppTacheImpl;
import com.norriria.stub.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the example game under Robolectric (Android's host here) against the server stand-in, tapping as a new
 * player would: one-tap registration, pay for one item and close the cashier, log out, exit.
 * Run with: mvn -B -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        SdkServer server = new SdkServer();
        // The address start() returns becomes the base that ApiClient uses. It is set before
        // buildActivity because setup() runs onResume, and onResume starts login.
        System.setProperty("norriria.server", server.start());
        System.out.println("server stand-in at " + System.getProperty("norriria.server"));
        // Fixes the Android ID on the Robolectric application before any activity code runs, so
        // any code that reads ANDROID_ID sees the same value on every run.
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "example-device");
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        final GameActivity game = controller.get();
        // Waits until the SDK config is loaded; CommonParams.build dereferences configParam, so
        // requests built with it cannot go out before this.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTacheImpl.configParam != null;
            }
        });

        // The dialog is found by tag once, but its LoginFragment child may not have a view yet, so
        // the lookup below keeps polling until it does.
        final Fragment dialog = game.getFragmentManager().findFragmentByTag("BSTDialogFragment");
        final View register = waitForView(new Callable<View>() {
            @Override
            public View call() {
                for (Fragment child : dialog.getChildFragmentManager().getFragments()) {
                    if (child instanceof LoginFragment && child.getView() != null) {
                        return child.getView().findViewById(ResourceUtils.getId("tv_register"));
                    }
                }
                return null;
            }
        });
        System.out.println("tap: 一键注册");
        register.performClick();
        // The test takes a non-null mFloatMenu to mean login is done; GameActivity calls showFloat
        // only from its login success callback.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTacheImpl.mFloatMenu != null;
            }
        });

        System.out.println("tap: " + game.payButton.getText());
        game.payButton.performClick();
        // Commits any fragment transaction the pay click queued, so findFragmentByTag on the next
        // line can see the PAY fragment.
        game.getFragmentManager().executePendingTransactions();
        final PayFragment pay = (PayFragment) game.getFragmentManager().findFragmentByTag("PAY");
        final WebView webView = (WebView) waitForView(new Callable<View>() {
            @Override
            public View call() {
                return pay.getView() == null ? null : find(pay.getView(), WebView.class);
            }
        });
        // The cashier HTML arrives through loadDataWithBaseURL, which Robolectric's shadow records
        // instead of rendering; the test waits for that record and reads the page from it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(webView).getLastLoadDataWithBaseURL() != null;
            }
        });
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        System.out.println("cashier page: " + page);
        // the page's script hands the order id over, as a WebView would run it
        Matcher orderId = Pattern.compile("app\\.getOrderId\\('([^']+)'\\)").matcher(page);
        // The result of find() is not checked: if the page has no app.getOrderId('...') call,
        // group(1) throws IllegalStateException and the test fails there.
        orderId.find();
        // Makes the call the page's script would make, with the captured id; for example, a page
        // containing app.getOrderId('A1') passes A1.
        pay.getOrderId(orderId.group(1));
        System.out.println("tap: close the cashier");
        ((ViewGroup) find(pay.getView(), BSTToolbar.class)).getChildAt(0).performClick();
        // The toolbar's child 0 is BSTToolbar's left view, whose tap goes to onLeftClick. The wait
        // accepts any result starting with pay, whether success or failure.
        waitForResult(game, "pay");

        System.out.println("tap: " + game.logoutButton.getText());
        game.logoutButton.performClick();
        waitForResult(game, "logout");
        System.out.println("tap: " + game.exitButton.getText());
        game.exitButton.performClick();
        // Runs the rest of the lifecycle, which includes onPause and so sdk.activityPause, before
        // the server is stopped.
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Depth-first, pre-order search. It returns root if root has the type, otherwise the first
     * match among the children in index order, or null if there is none. Subclasses also match
     * because isInstance is used.
     */
    private static View find(View root, Class<? extends View> type) {
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void waitForResult(final GameActivity game, final String prefix) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Matching on the prefix lets both success and failure end the wait. An older
                // result with the same prefix would match too.
                return game.lastResult != null && game.lastResult.startsWith(prefix);
            }
        });
    }

    /**
     * Adapts a boolean check to waitForView: a true result becomes a throwaway View, only so the
     * loop sees a non-null value.
     */
    private static void waitFor(final Callable<Boolean> condition) throws Exception {
        waitForView(new Callable<View>() {
            @Override
            public View call() throws Exception {
                return condition.call() ? new View(org.robolectric.RuntimeEnvironment.getApplication()) : null;
            }
        });
    }

    /**
     * Polls every 20 ms for up to 15000 ms of wall-clock time. Each pass first idles the main
     * looper, so posted work such as observeOn(mainThread) deliveries runs before lookup checks
     * for its effect. On timeout it throws AssertionError; exceptions from lookup pass straight
     * through.
     */
    private static View waitForView(Callable<View> lookup) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            View view = lookup.call();
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("the example timed out");
    }
}
