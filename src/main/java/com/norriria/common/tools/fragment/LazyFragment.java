/*
 * Base for fragments that delays work until the fragment is first seen and reports when it becomes
 * visible or hidden. onCreate resets the flags. onViewCreated caches the first view and, if the
 * fragment is already visible, fires onFirstVisible and onVisibilityChanged(true). Later
 * setUserVisibleHint calls fire these hooks as the hint flips. After set-up it loads a typeface,
 * calls initView and initData, subscribes to bus messages, and runs initEvents 500 ms later on the
 * main thread. onDestroy cancels the bus subscription and any timer still pending.
 */
package com.norriria.common.tools.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norriria.common.event.MessageEvent;
import com.norriria.common.bus.EventRegistry;
import com.norriria.common.rxbus.RxUtils;
import com.norriria.common.tools.widget.ToastHelper;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public abstract class LazyFragment extends Fragment {

    protected View rootView;

    protected Context context;
    protected Typeface typeface;
    protected LayoutInflater layoutInflater;

    /**
     * 是否复用已缓存的视图
     */
    private boolean reuseView;
    /**
     * pendingLoad stays true until onFirstVisible has fired once. loaded records that the last
     * report was visible, so a hidden report only follows a visible one.
     */
    private boolean pendingLoad;
    private boolean loaded;
    private Subscription delaySubscription;
    private Subscription subscription;
    /**
     * Set by the first onViewCreated and cleared only in resetState. While it is null,
     * setUserVisibleHint only records the hint.
     */
    private View cachedView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        resetState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutXml(), container, false);
        layoutInflater = inflater;
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return rootView;
    }

    public abstract XmlResourceParser getLayoutXml();

    public abstract void initView(View view);

    public abstract void onEvent(MessageEvent event);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs only for the first view of this instance. A later view skips the visibility checks,
        // and super still receives the first view because reuseView is true after resetState.
        if (cachedView == null) {
            cachedView = view;
            // Below API 15 (ICE_CREAM_SANDWICH_MR1) no visibility hooks fire from here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                if (getUserVisibleHint()) {
                    if (pendingLoad) {
                        onFirstVisible();
                        pendingLoad = false;
                    }
                    onVisibilityChanged(true);
                    loaded = true;
                }
            }
        }
        super.onViewCreated(reuseView && cachedView != null ? cachedView : view, savedInstanceState);

        // Loaded on each onViewCreated. getActivity supplies the assets, so the fragment must be
        // attached.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BSTFont.ttf");

        // initView receives the newly created view, not the cached one.
        initView(view);
        initData();
        subscribeEvents();

        // If onDestroy runs within the 500 ms, it cancels the timer and initEvents never runs.
        postDelayed(delaySubscription, 500, new EventRegistry.DelayCallback() {
            @Override
            public void doNext(long i) {
                initEvents();
            }
        });

    }

    /**
     * The timer is stored in the delaySubscription field so that unsubscribeDelay and onDestroy
     * can cancel it. After its single tick, the callback runs and then the timer is unsubscribed.
     */
    private void postDelayed(Subscription delaySubscription, long delay, final EventRegistry.DelayCallback callback) {
        this.delaySubscription = Observable.timer(delay, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long tick) {
                        onTick(tick);
                    }

                    public void onTick(Long times) {
                        if (callback != null)
                            callback.doNext(times);

                        unsubscribeDelay();
                    }
                });
    }

    private void unsubscribeDelay() {
        if (delaySubscription != null && !delaySubscription.isUnsubscribed()) {
            delaySubscription.unsubscribe();
        }
    }

    // 重置界面状态
    private void resetState() {
        // reuseView is set to true here and changed nowhere else.
        pendingLoad = true;
        loaded = false;
        cachedView = null;
        reuseView = true;
    }

    public abstract void initData();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hints that arrive before the first view are handled later in onViewCreated via
        // getUserVisibleHint. For example, visible, visible, hidden gives onFirstVisible once,
        // onVisibilityChanged(true) twice, then false once. A hidden hint first gives nothing.
        if (cachedView != null) {
            if (pendingLoad && isVisibleToUser) {
                onFirstVisible();
                pendingLoad = false;
            }
            if (isVisibleToUser) {
                onVisibilityChanged(true);
                loaded = true;
            } else if (loaded) {
                loaded = false;
                onVisibilityChanged(false);
            }
        }
    }

    // 第一次界面可见
    protected void onFirstVisible() {

    }

    // 界面可见或不可见时触发
    protected void onVisibilityChanged(boolean visible) {

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void subscribeEvents() {
        // Events delivered through the registry callback go to the subclass's onEvent until
        // onDestroy unsubscribes.
        subscription = EventRegistry.subscribe(subscription, new EventRegistry.EventCallback() {
            @Override
            public void onMessage(MessageEvent event) {
                onEvent(event);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RxUtils.unsubscribe(subscription);
        unsubscribeDelay();
    }

    public void showShortToast(String content) {
        // API 25 uses the platform Toast; other levels use ToastHelper.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
        } else {
            ToastHelper.make(context, Toast.LENGTH_SHORT, content).show();
        }
    }

    public abstract void initEvents();
}
