/*
 * Plays the game side of the SDK calls. onCreate builds the SDK object and three buttons, onResume
 * calls the SDK's two resume hooks and starts login only once, and onPause calls activityPause. A
 * successful login shows the float menu with the shared logout listener and sends role data. Every
 * callback ends in show, which stores its text in lastResult for ExampleRun to poll and prints it.
 */
package com.norriria.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norriria.listener.OnLoginListener;
import com.norriria.listener.OnLogoutListener;
import com.norriria.listener.OnPayResultListener;
import com.norriria.model.PayParams;
import com.norriria.pay.impl.AppTacheImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's part: an Activity that starts the SDK, logs in at start and has pay, logout and exit buttons.
 * Each result the SDK hands back is printed.
 */
public class GameActivity extends Activity {
    private AppTacheImpl sdk;
    /**
     * Set on the first onResume, so login runs once per activity instance rather than on every
     * return to the foreground.
     */
    private boolean started;
    Button payButton, logoutButton, exitButton;
    /**
     * Package-private so ExampleRun can read it; it stays null until the first callback.
     */
    String lastResult;

    /**
     * One listener serves both the logout button and the float menu passed to showFloat, so both
     * routes report through the same show texts.
     */
    private final OnLogoutListener logoutListener = new OnLogoutListener() {
        @Override
        public void OnLogoutSuccess() {
            show("logout success");
        }

        @Override
        public void OnLogoutFail(String msg) {
            show("logout failure: " + msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdk = new AppTacheImpl(this);
        LinearLayout buttons = new LinearLayout(this);
        payButton = button(buttons, "购买 gem-60");
        logoutButton = button(buttons, "登出");
        exitButton = button(buttons, "退出");
        setContentView(buttons);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new pay request with the same fixed PayParams; the outcome
                // arrives through the listener.
                AppTacheImpl.requestPay(GameActivity.this, new PayParams("cp-order-1", "gem-60"), new OnPayResultListener() {
                    @Override
                    public void onPaySuccess() {
                        show("pay success");
                    }

                    @Override
                    public void onPayFailure(String msg) {
                        show("pay failure: " + msg);
                    }
                });
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppTacheImpl.logout(GameActivity.this, logoutListener);
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppTacheImpl.exit(GameActivity.this);
                // exit gets the activity while it is still alive, and finish comes only after that
                // call returns.
                finish();
            }
        });
    }

    /** What the game shows of each result: here it prints it. */
    private void show(String result) {
        lastResult = result;
        System.out.println(result);
    }

    private Button button(LinearLayout parent, String text) {
        Button button = new Button(this);
        button.setText(text);
        parent.addView(button);
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both resume hooks run on every resume, before the one-time login check.
        sdk.onResume(this);
        sdk.activityResume(this);
        if (!started) {
            started = true;
            AppTacheImpl.login(GameActivity.this, new OnLoginListener() {
                @Override
                public void OnLoginSuccess(String fid, String account, String token) {
                    show("login success: account=" + account + " fid=" + fid + " token=" + token);
                    // The float menu is shown only on login success, and it gets logoutListener so
                    // its logout reports like the button's.
                    AppTacheImpl.showFloat(GameActivity.this, logoutListener);
                    // JSONObject.put declares JSONException, hence the try. A failure here is only
                    // printed, and the login success already shown still stands.
                    try {
                        JSONObject role = new JSONObject().put("cpRoleId", "role-1").put("roleName", "勇者").put("level", 1);
                        AppTacheImpl.addData(GameActivity.this, "13", role);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void OnLoginFail(String msg) {
                    show("login failure: " + msg);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        // The SDK pause hook runs before super.onPause, the reverse of the order used in onResume.
        sdk.activityPause(this);
        super.onPause();
    }
}
