/*
 * A named event carrying a key-value map. put overwrites an existing key, and getValue returns
 * null for a missing key.
 */
package com.norriria.common.event;

import java.util.HashMap;
import java.util.Map;

/**
 * 带类型与参数的消息事件
 */
public class MessageEvent {
    private final String type;
    private final Map<String, Object> values = new HashMap<>();

    public MessageEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object getValue(String key) {
        return values.get(key);
    }
}
