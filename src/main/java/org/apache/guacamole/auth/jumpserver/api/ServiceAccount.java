/*
 * Service account data nested in the Terminal returned by registration, which pairs an account ID
 * and name with its AccessKey.
 */
package org.apache.guacamole.auth.jumpserver.api;

import org.apache.guacamole.auth.jumpserver.register.AccessKey;

/**
 * 终端的服务账号, toString的JSON会写入Key文件
 */
public class ServiceAccount extends JumpserverObject {

    private String id; // 账号ID
    private String name; // 账号名称
    /**
     * The credential object the account carries, typed as the registration AccessKey rather than a
     * plain string.
     */
    private AccessKey accessKey; // 访问密钥

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AccessKey getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(AccessKey accessKey) {
        this.accessKey = accessKey;
    }
}
