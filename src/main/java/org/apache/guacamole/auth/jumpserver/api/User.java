/*
 * Jumpserver user, found from cookies at login or by ID in the configuration service, and cached
 * by ID in UserMap.
 */
package org.apache.guacamole.auth.jumpserver.api;

/**
 * Jumpserver用户
 */
public class User extends JumpserverObject {

    private String id; // 用户ID
    private String username; // 用户名
    private String name; // 姓名
    /**
     * Not part of the lookup result. authenticateUser sets it on each login, and a user fetched by
     * ID for a REST call keeps it unset.
     */
    private String forwarded; // 客户端地址

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getForwarded() {
        return forwarded;
    }

    public void setForwarded(String forwarded) {
        this.forwarded = forwarded;
    }
}
