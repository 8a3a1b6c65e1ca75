/*
 * Receives a logout's result, with a message when it fails.
 */
package com.norriria.listener;

/**
 * 游戏实现的登出回调
 */
public interface OnLogoutListener {
    void OnLogoutSuccess();

    void OnLogoutFail(String msg);
}
