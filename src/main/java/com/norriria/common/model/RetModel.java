/*
 * The result of one ApiClient call: success is true only for a 2xx status, and message holds the
 * reply body text.
 */
package com.norriria.common.model;

/**
 * 接口返回结果
 */
public class RetModel {
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
