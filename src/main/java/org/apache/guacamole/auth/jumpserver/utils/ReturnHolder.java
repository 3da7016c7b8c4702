/*
 * Immutable pair of an HTTP status code and response body text, passed unchanged to REST callers;
 * toString prints both.
 */
package org.apache.guacamole.auth.jumpserver.utils;

/**
 * 请求结果: Jumpserver的HTTP状态码与响应体, 也作为REST接口的返回值
 */
public class ReturnHolder {

    private final int code;

    private final String result;

    public ReturnHolder(int code, String result) {
        this.code = code;
        this.result = result;
    }

    public int getCode() {
        return code;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "ReturnHolder{code=" + code + ", result=" + result + "}";
    }
}
