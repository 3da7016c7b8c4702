/*
 * Settings for one SSH port forward through a gateway: a local listen port, the gateway's address
 * and login, and the asset address to reach. startForward takes the instance from
 * ForwardPortUtil.newForwardPort, fills in everything but listen, and starts it. The connection
 * then targets the local host at the listen port.
 */
package org.apache.guacamole.auth.jumpserver.configuration;

/**
 * 经网关的端口转发: 本地监听端口 -> 网关(host:port) -> 资产(remoteAddr)
 */
public class ForwardPort {

    /**
     * startForward never sets this. It is read back after ForwardPortUtil.newForwardPort and is
     * passed to ForwardPortUtil.remove if starting fails.
     */
    private Integer listen; // 本地监听端口
    private String host; // 网关地址
    private Integer port; // 网关SSH端口
    private String remoteAddr; // 资产地址 ip:port
    private String username; // 网关用户名
    private String password; // 网关密码
    private String privateKey; // 网关私钥
    private boolean used; // 转发是否已开启

    public Integer getListen() {
        return listen;
    }

    public void setListen(Integer listen) {
        this.listen = listen;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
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

    public void setUsed(boolean used) {
        this.used = used;
    }
}
