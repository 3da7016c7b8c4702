/*
 * Process-wide registry of open tunnels, keyed by the tunnel UUID string and filled by
 * JumpserverConnection.connect. Its ConcurrentHashMap rejects null keys, so get, put or remove
 * with a null UUID throws.
 */
package org.apache.guacamole.auth.jumpserver.configuration;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.guacamole.net.GuacamoleTunnel;

/**
 * 已打开的通道, 以会话ID(通道UUID)为键
 */
public class ActiveTunnels {

    private static final ConcurrentHashMap<String, GuacamoleTunnel> TUNNEL_MAP = new ConcurrentHashMap<>();

    public static GuacamoleTunnel get(String uuid) {
        return TUNNEL_MAP.get(uuid);
    }

    public static void put(String uuid, GuacamoleTunnel tunnel) {
        TUNNEL_MAP.put(uuid, tunnel);
    }

    public static void remove(String uuid) {
        TUNNEL_MAP.remove(uuid);
    }
}
