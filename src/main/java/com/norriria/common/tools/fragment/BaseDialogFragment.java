/*
 * Base for dialog fragments that shows a subclass layout in an untitled window with a transparent
 * background, zero padding and full alpha. onCreate sets the style. onCreateView inflates the
 * layout, adjusts the dialog window, calls initView, and then subscribes to the event registry so
 * its callbacks reach onEvent. It also offers one reusable progress dialog and toast helpers.
 */
package com.norriria.common.tools.fragment;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.norriria.common.event.MessageEvent;
import com.norriria.common.tools.widget.ToastHelper;
import com.norriria.common.util.ResourceUtils;

import com.norriria.common.bus.EventRegistry;

import rx.Subscription;

public abstract class BaseDialogFragment extends DialogFragment {

    protected Context context;

    private Window window;

    private ProgressDialog progressDialog;

    /**
     * Passed back into EventRegistry.subscribe, and the returned subscription is stored here.
     */
    public Subscription subscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        setStyle(DialogFragment.STYLE_NO_TITLE, ResourceUtils.getStyle("DPQFloatTheme"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the root element's layout params are not resolved against
        // a parent.
        View view = inflater.inflate(getLayoutXml(), null, false);

        // getDialog must be non-null here. The window is kept because adjustInputMode uses it
        // later.
        window = getDialog().getWindow();
        window.setBackgroundDrawable(ResourceUtils.getDrawable("transparent_bg"));
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.alpha = 1f;
        window.setAttributes(attributes);

        if (attributes != null) {
            attributes.gravity = Gravity.CENTER;
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        initView(view);

        // Subscribing after initView means the views already exist when onEvent can first run.
        bindCallback();

        return view;
    }

    protected abstract XmlResourceParser getLayoutXml();

    protected abstract void initView(View view);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // With no dialog, showsDialog is turned off before super runs so that super skips its
        // dialog set-up.
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    private void bindCallback() {

        subscription = EventRegistry.subscribe(subscription, new EventRegistry.EventCallback() {
            @Override
            public void onMessage(MessageEvent event) {
                onEvent(event);
            }
        });

    }

    public abstract void onEvent(MessageEvent event);

    public void adjustInputMode() {
        // Can only be called after onCreateView, because window is assigned there.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void showProgress() {
        // One ProgressDialog is created on first use; later calls just show it again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ResourceUtils.getStyle("DPQFloatTheme"));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } else {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    public void showShortToast(String content) {
        // Only API 25 (N_MR1) uses the platform Toast; every other level goes through ToastHelper.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
        } else {
            ToastHelper.make(context, Toast.LENGTH_SHORT, content).show();
        }
    }

    public void showMessage(String msg) {
        // On API 25 this message falls back to a short platform Toast; elsewhere it is long.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            ToastHelper.make(context, Toast.LENGTH_LONG, msg).show();
        }
    }
}
