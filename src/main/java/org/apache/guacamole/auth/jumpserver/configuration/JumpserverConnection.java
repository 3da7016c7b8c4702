/*
 * Connection that registers each new tunnel's UUID in ConnectionMap and ActiveTunnels on every
 * successful connect, so other code can find the connection and the tunnel by session ID.
 * Registration happens only after super.connect returns, so nothing is recorded when it throws.
 */
package org.apache.guacamole.auth.jumpserver.configuration;

import java.util.Map;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.net.GuacamoleTunnel;
import org.apache.guacamole.net.auth.simple.SimpleConnection;
import org.apache.guacamole.protocol.GuacamoleClientInformation;
import org.apache.guacamole.protocol.GuacamoleConfiguration;

/**
 * 连接打开时登记通道, 供会话的注册、结束与关闭任务使用
 */
public class JumpserverConnection extends SimpleConnection {

    public JumpserverConnection(String name, String identifier, GuacamoleConfiguration config) {
        super(name, identifier, config);
    }

    @Override
    public GuacamoleTunnel connect(GuacamoleClientInformation info, Map<String, String> tokens)
            throws GuacamoleException {
        GuacamoleTunnel tunnel = super.connect(info, tokens);
        String uuid = tunnel.getUUID().toString();
        // Each connect yields a new tunnel UUID, so one connection can be registered under several
        // session IDs at once.
        ConnectionMap.put(uuid, this);
        ActiveTunnels.put(uuid, tunnel);
        return tunnel;
    }
}
