/*
 * Holds UserContext objects in one static ConcurrentHashMap keyed by string, shared by the whole
 * process; put replaces any earlier value for the same key and remove returns the removed context
 * or null.
 */
package org.apache.guacamole.auth.jumpserver.configuration;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.guacamole.net.auth.UserContext;

public class UserContextMap {

    private static final ConcurrentHashMap<String, UserContext> USER_CONTEXT_MAP = new ConcurrentHashMap<>();

    public static UserContext get(String key) {
        return USER_CONTEXT_MAP.get(key);
    }

    public static void put(String key, UserContext userContext) {
        USER_CONTEXT_MAP.put(key, userContext);
    }

    public static UserContext remove(String key) {
        return USER_CONTEXT_MAP.remove(key);
    }

}
