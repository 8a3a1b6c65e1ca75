/*
 * A process-wide bus built on one serialized PublishSubject. post reaches only current
 * subscribers, while postSticky also keeps the last event of each exact class so toObservable can
 * replay it to later subscribers.
 */
package com.norriria.common.bus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.functions.Func0;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * 全局事件总线，粘性事件保留到被移除，并先交给之后的订阅者
 */
public class EventBus {
    private static final EventBus instance = new EventBus();

    /**
     * SerializedSubject makes it safe to call onNext from several threads at once.
     */
    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());
    private final Map<Class<?>, Object> stickyEvents = new ConcurrentHashMap<>();

    public static EventBus getInstance() {
        return instance;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public void postSticky(Object event) {
        // Keyed by runtime class, so a new sticky event replaces the older one of the same class,
        // and a subclass event is not found under its parent type.
        stickyEvents.put(event.getClass(), event);
        post(event);
    }

    public void removeStickyEvent(Class<?> type) {
        stickyEvents.remove(type);
    }

    public void removeAllStickyEvents() {
        stickyEvents.clear();
    }

    /**
     * 该类型的事件流，先发出保留的粘性事件
     */
    <T> Observable<T> toObservable(final Class<T> type) {
        // defer reads the sticky map at each subscription, so each subscriber gets the sticky
        // event current at that moment. Removing it later does not affect existing subscribers.
        return Observable.defer(new Func0<Observable<T>>() {
            @Override
            public Observable<T> call() {
                Object sticky = stickyEvents.get(type);
                Observable<T> events = bus.ofType(type);
                return sticky == null ? events : Observable.concat(Observable.just(type.cast(sticky)), events);
            }
        });
    }
}
