/*
 * Carries one public, mutable int code to EventRegistry's StatusEvent listeners.
 */
package com.norriria.common.event;

/**
 * 状态事件，code 0 关闭账户窗口
 */
public class StatusEvent {
    public int code;

    public StatusEvent(int code) {
        this.code = code;
    }
}
