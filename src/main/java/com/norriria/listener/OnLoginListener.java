/*
 * Receives a login's result: fid, account and token, or a failure message.
 */
package com.norriria.listener;

/**
 * 游戏实现的登录回调
 */
public interface OnLoginListener {
    void OnLoginSuccess(String fid, String account, String token);

    void OnLoginFail(String msg);
}
