/*
 * Data holder for an asset returned by Jumpserver, read by the configuration service when it
 * builds a connection. ip and port become the hostname and port parameters, a non-blank domain
 * sends the connection through a gateway forward, and hostname names the connection unless a
 * RemoteApp name is given.
 */
package org.apache.guacamole.auth.jumpserver.api;

import java.util.List;

/**
 * 资产
 */
public class Asset extends JumpserverObject {

    private String id; // 资产ID
    private String hostname; // 主机名
    private String ip; // 地址
    /**
     * Holds entries such as rdp/3389, while protocol and port hold the single values that the
     * connection uses.
     */
    private List<String> protocols; // 协议列表, 如 rdp/3389
    private String protocol; // 协议
    /**
     * A string that is passed unchanged as the Guacamole port parameter.
     */
    private String port; // 端口
    private String domain; // 网域ID
    private String orgId; // 组织ID

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public List<String> getProtocols() {
        return protocols;
    }

    public void setProtocols(List<String> protocols) {
        this.protocols = protocols;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
