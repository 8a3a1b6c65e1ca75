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
import com.norriria.common.account.PayFragment;
import com.norriria.common.bus.EventBus;
import com.norriria.common.bus.EventRegistry;
import com.norriria.common.util.PrefsUtil;
import com.norriria.common.util.ResourceUtils;
import com.norriria.listener.OnLoginListener;
import com.norriria.listener.OnLogoutListener;
import com.norriria.pay.impl.AppTacheImpl;
import com.norriria.stub.SdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    @Before
    public void startGame() throws Exception {
        server = new SdkServer();
        System.setProperty("norriria.server", server.start());
        // the SDK keeps its dialogs, listeners and subscriptions in statics, which outlive one test here
        for (Class<?> type : new Class<?>[]{LoginDialog.class, AccountDialog.class, PayFragment.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        AppTacheImpl.mFloatMenu = null;
        AppTacheImpl.userSize = 0;
        EventRegistry.unsubscribe();
        EventBus.getInstance().removeAllStickyEvents();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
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
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (background requests and timers post to it). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
                return !results.isEmpty() && results.get(results.size() - 1).startsWith(prefix);
            }
        });
    }

    protected void waitForView(final Fragment fragment, final String id) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment.getView() != null && fragment.getView().findViewById(ResourceUtils.getId(id)) != null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(Fragment fragment, String id) {
        return (T) fragment.getView().findViewById(ResourceUtils.getId(id));
    }

    protected void type(Fragment fragment, String id, String text) {
        ((TextView) view(fragment, id)).setText(text);
    }

    protected void tap(Fragment fragment, String id) {
        view(fragment, id).performClick();
    }

    protected <T extends Fragment> T child(Fragment parent, Class<T> type) throws Exception {
        for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
