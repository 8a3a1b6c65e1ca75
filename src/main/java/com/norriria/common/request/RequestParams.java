/*
 * ApiClient's payload: a non-null body goes out as JSON, otherwise the fields are form-encoded in
 * insertion order.
 */
package com.norriria.common.request;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数：JSON 请求体，或表单字段
 */
public class RequestParams {
    private String body;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    /**
     * Putting an existing key again replaces its value but keeps its first position.
     */
    public void put(String key, Object value) {
        fields.put(key, value);
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
