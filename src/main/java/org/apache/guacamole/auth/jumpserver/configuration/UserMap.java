/*
 * Holds User objects in one static, process-wide ConcurrentHashMap keyed by string; a put with an
 * existing key replaces the earlier user.
 */
package org.apache.guacamole.auth.jumpserver.configuration;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.guacamole.auth.jumpserver.api.User;

public class UserMap {

    private static final ConcurrentHashMap<String, User> USER_MAP = new ConcurrentHashMap<>();

    public static User get(String key) {
        return USER_MAP.get(key);
    }

    public static void put(String key, User user) {
        USER_MAP.put(key, user);
    }

}
