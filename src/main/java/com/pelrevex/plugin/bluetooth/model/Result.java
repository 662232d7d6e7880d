/*
 * Immutable reply holding a success flag, a message and an optional payload. fastjson reads the
 * getters, and the test replies show that a null data field is left out of the JSON.
 */
package com.pelrevex.plugin.bluetooth.model;

/**
 * 返回给JS的结果，由 fastjson 序列化为 {"success":..., "msg":..., "data":...}
 */
public class Result<T> {
    private final boolean success;
    private final String msg;
    private final T data;

    /**
     * Leaves data null, for replies that carry only a status and a message.
     */
    public Result(boolean success, String msg) {
        this(success, msg, null);
    }

    public Result(boolean success, String msg, T data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
