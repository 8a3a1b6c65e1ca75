/*
 * Base for plain fragments that inflates a subclass layout, runs the subclass set-up hooks and
 * cancels request work on destroy. onCreateView inflates the layout and consumes all touches on
 * its root. onViewCreated then calls initView, initData and initEvents in that order. onDestroy
 * unsubscribes the request and countdown subscriptions that subclasses store in the protected
 * fields, and dismisses any progress dialog. context follows the attached activity.
 */
package com.norriria.common.tools.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norriria.common.rxbus.RxUtils;
import com.norriria.common.tools.widget.ToastHelper;

import rx.Subscription;

public abstract class BaseFragment extends Fragment {

    protected View rootView;
    protected Context context;
    protected LayoutInflater layoutInflater;

    /**
     * Subclasses assign running requests and countdowns here for onDestroy to cancel. Only the
     * last one assigned to each field is cancelled.
     */
    protected Subscription requestSubscription;
    protected Subscription countdownSubscription;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        rootView = inflater.inflate(getLayoutXml(), container, false);
        layoutInflater = inflater;
        // Returning true consumes every touch on the root, so touches do not pass to views beneath
        // this layout.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initData();
        initEvents();
    }

    public abstract XmlResourceParser getLayoutXml();

    public abstract void initView(View view);

    public abstract void initData();

    public abstract void initEvents();

    @Override
    public void onDestroy() {
        super.onDestroy();
        RxUtils.unsubscribe(requestSubscription);
        RxUtils.unsubscribe(countdownSubscription);
        hideProgress();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    public void showShortToast(String content) {
        // API 25 uses the platform Toast; all other levels use ToastHelper.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
        } else {
            ToastHelper.make(context, Toast.LENGTH_SHORT, content).show();
        }
    }

    public void showLongToast(String content) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            // On API 25 the long toast falls back to LENGTH_SHORT.
            Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
        } else {
            ToastHelper.make(context, Toast.LENGTH_LONG, content).show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach context is null, so toasts or progress dialogs requested by late callbacks
        // get a null context.
        context = null;
    }

    public void showProgress() {
        // Created lazily with the current context and reused on every later call.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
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
}
