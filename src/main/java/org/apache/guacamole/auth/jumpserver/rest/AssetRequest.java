/*
 * Carries the parameters of a request to add or remove a connection, all as plain strings with
 * getters and setters and no checks of its own.
 */
package org.apache.guacamole.auth.jumpserver.rest;

/**
 * 添加或删除连接的请求参数
 */
public class AssetRequest {

    /**
     * Nothing here checks that any field is present; a field the request omitted simply stays
     * null.
     */
    private String userId;
    private String assetId;
    private String remoteAppId;
    private String systemUserId;
    /**
     * Width and height are kept as the text received; this class neither parses nor defaults them,
     * so a non-numeric value passes through unchanged.
     */
    private String width;
    private String height;
    private String username;
    /**
     * Username and password are held as given; toString is not overridden, so the default Object
     * form is printed rather than these fields.
     */
    private String password;
    /**
     * Holds whatever token the request carries; this class does not read or check it.
     */
    private String token;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getRemoteAppId() {
        return remoteAppId;
    }

    public void setRemoteAppId(String remoteAppId) {
        this.remoteAppId = remoteAppId;
    }

    public String getSystemUserId() {
        return systemUserId;
    }

    public void setSystemUserId(String systemUserId) {
        this.systemUserId = systemUserId;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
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

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
