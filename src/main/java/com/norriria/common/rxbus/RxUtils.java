/*
 * A null-safe unsubscribe that ignores null or already cancelled subscriptions.
 */
package com.norriria.common.rxbus;

import rx.Subscription;

public class RxUtils {
    public static void unsubscribe(Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
