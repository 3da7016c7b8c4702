/*
 * One queued unit of session work: a type that selects how it is handled, the request body to
 * send, extra string parameters, and an error counter that changes only through setError.
 */
package org.apache.guacamole.auth.jumpserver.session;

import java.util.HashMap;
import java.util.Map;

import org.apache.guacamole.auth.jumpserver.api.JumpserverObject;

/**
 * 会话队列中的一项: 发往Jumpserver的body, 以及处理时需要的其它参数
 */
public class JumpserverSession extends JumpserverObject {

    public enum Type {
        CREATE, UPLOAD, FINISH, FILE_ACTION
    }

    private String uuid; // 会话ID
    private Type type; // 处理类型
    /**
     * Unlike others, body starts null and is replaced as a whole by setBody.
     */
    private Map<String, String> body; // 请求body
    /**
     * Final and created with the object, so getOthers() never returns null; it hands out the live
     * map, and changes made through it show in getOther.
     */
    private final Map<String, String> others = new HashMap<>(); // 其它参数
    /**
     * Starts at zero; nothing here increments it, so callers read it and set the next value
     * themselves.
     */
    private int error; // 出错次数

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Map<String, String> getBody() {
        return body;
    }

    public void setBody(Map<String, String> body) {
        this.body = body;
    }

    public Map<String, String> getOthers() {
        return others;
    }

    public void putOther(String key, String value) {
        others.put(key, value);
    }

    public String getOther(String key) {
        return others.get(key);
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }
}
