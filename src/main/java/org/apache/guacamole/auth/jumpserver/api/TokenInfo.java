/*
 * What a connection token resolves to: the user, asset and system user IDs. addAssetByToken copies
 * them into the request before it runs the normal, permission-checked asset path.
 */
package org.apache.guacamole.auth.jumpserver.api;

/**
 * 连接Token对应的连接信息
 */
public class TokenInfo extends JumpserverObject {

    private String user; // 用户ID
    private String asset; // 资产ID
    private String systemUser; // 系统用户ID

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAsset() {
        return asset;
    }

    public void setAsset(String asset) {
        this.asset = asset;
    }

    public String getSystemUser() {
        return systemUser;
    }

    public void setSystemUser(String systemUser) {
        this.systemUser = systemUser;
    }
}
