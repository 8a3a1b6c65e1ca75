/*
 * Receives a payment's result, with a message when it fails.
 */
package com.norriria.listener;

/**
 * 游戏实现的支付结果回调
 */
public interface OnPayResultListener {
    void onPaySuccess();

    void onPayFailure(String msg);
}
