/*
 * SSH gateway data. startForward copies its ip, port, username, password and private key into a
 * ForwardPort so an asset inside a domain is reached through this host.
 */
package org.apache.guacamole.auth.jumpserver.api;

/**
 * 网关(SSH)
 */
public class Gateway extends JumpserverObject {

    private String ip; // 地址
    /**
     * Boxed, so it can be null, and it is copied unchanged into ForwardPort.port.
     */
    private Integer port; // SSH端口
    private String username; // 用户名
    private String password; // 密码
    private String privateKey; // 私钥

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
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

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }
}
