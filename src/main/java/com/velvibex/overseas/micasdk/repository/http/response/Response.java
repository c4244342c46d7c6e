package com.velvibex.overseas.micasdk.repository.http.response;

/**
 * The account server's answer: code 0 is success, any other code comes with msg.
 */
public class Response<T> {
    private int code;
    private String msg;
    private T data;

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
