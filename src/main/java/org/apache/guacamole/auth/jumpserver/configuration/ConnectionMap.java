/*
 * Process-wide registry that maps a tunnel UUID to the connection it was opened from and to the
 * time it was registered. put writes the timestamp and then the connection, and remove deletes
 * both, so the two maps hold the same keys once a call has finished.
 */
package org.apache.guacamole.auth.jumpserver.configuration;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.guacamole.net.auth.Connection;

/**
 * 已打开的通道(会话ID)与其连接, 并记录放入的时间
 */
public class ConnectionMap {

    private static final ConcurrentHashMap<String, Connection> CONNECTION_MAP = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Long> TIMESTAMP_MAP = new ConcurrentHashMap<>();

    public static Connection get(String uuid) {
        return CONNECTION_MAP.get(uuid);
    }

    public static void put(String uuid, Connection connection) {
        // Putting the same UUID again resets its timestamp to now.
        TIMESTAMP_MAP.put(uuid, System.currentTimeMillis());
        CONNECTION_MAP.put(uuid, connection);
    }

    /**
     * 放入时间(毫秒), 不存在时为 null
     */
    public static Long getTimestamp(String uuid) {
        return TIMESTAMP_MAP.get(uuid);
    }

    public static void remove(String uuid) {
        CONNECTION_MAP.remove(uuid);
        TIMESTAMP_MAP.remove(uuid);
    }

    /**
     * 当前所有会话ID的快照
     */
    public static Set<String> keys() {
        // Returns a copy, so callers can iterate while other threads add or remove entries, and
        // changes to the set do not touch the map.
        return new HashSet<>(CONNECTION_MAP.keySet());
    }
}
