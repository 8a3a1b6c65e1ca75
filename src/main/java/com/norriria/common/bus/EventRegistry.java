/*
 * Static helpers that subscribe callbacks to EventBus's MessageEvent or StatusEvent streams and
 * deliver each event on the Android main thread. Every subscription is tracked in one shared
 * CompositeSubscription, so a single unsubscribe call cancels them all. delay is a separate
 * one-shot main-thread timer.
 */
package com.norriria.common.bus;

import com.norriria.common.event.MessageEvent;
import com.norriria.common.event.StatusEvent;
import com.norriria.common.rxbus.RxUtils;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * 订阅事件总线，回调均在主线程
 */
public class EventRegistry {
    private static final CompositeSubscription subscriptions = new CompositeSubscription();

    public interface EventCallback {
        void onMessage(MessageEvent event);
    }

    public interface EventListener {
        void onEvent(StatusEvent event);
    }

    public interface DelayCallback {
        void doNext(long l);
    }

    /**
     * Cancels the subscription passed in before creating a new one, so passing back the last
     * returned subscription replaces it instead of adding a second. A sticky MessageEvent, if one
     * exists, arrives right after subscribing.
     */
    public static Subscription subscribe(Subscription subscription, final EventCallback callback) {
        RxUtils.unsubscribe(subscription);
        Subscription s = EventBus.getInstance().toObservable(MessageEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MessageEvent>() {
                    @Override
                    public void call(MessageEvent event) {
                        callback.onMessage(event);
                    }
                });
        subscriptions.add(s);
        return s;
    }

    public static Subscription subscribe(Subscription subscription, final EventListener listener) {
        RxUtils.unsubscribe(subscription);
        Subscription s = EventBus.getInstance().toObservable(StatusEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<StatusEvent>() {
                    @Override
                    public void call(StatusEvent event) {
                        listener.onEvent(event);
                    }
                });
        subscriptions.add(s);
        return s;
    }

    /**
     * 取消全部订阅，之后仍可再订阅
     */
    public static void unsubscribe() {
        // clear cancels every tracked subscription but leaves the composite usable. After
        // CompositeSubscription.unsubscribe, by contrast, any new subscription added would be
        // cancelled at once.
        subscriptions.clear();
    }

    /**
     * After ms milliseconds, doNext runs once on the main thread with the timer's value 0. The
     * timer is not added to subscriptions, so unsubscribe does not cancel it.
     */
    public static void delay(long ms, final DelayCallback callback) {
        Observable.timer(ms, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long l) {
                        callback.doNext(l);
                    }
                });
    }
}
