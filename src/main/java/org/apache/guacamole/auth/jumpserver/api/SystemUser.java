/*
 * Account used to log in to an asset. Its protocol is passed to the asset lookup, and its username
 * and password are used only when the request leaves them blank. Its name is stored in the
 * configuration as systemUserName.
 */
package org.apache.guacamole.auth.jumpserver.api;

/**
 * 系统用户(资产登录账号)
 */
public class SystemUser extends JumpserverObject {

    private String id; // 系统用户ID
    private String name; // 名称
    private String username; // 登录用户名
    private String password; // 登录密码
    private String protocol; // 协议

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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
}
