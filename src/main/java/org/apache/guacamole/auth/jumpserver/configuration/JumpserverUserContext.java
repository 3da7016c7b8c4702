/*
 * Turns a map of connection identifiers to GuacamoleConfiguration objects into the connections
 * that one user can see, and reports that user's permissions. The constructor wraps each
 * configuration as a JumpserverConnection and stores all of them in one JumpserverDirectory, which
 * getConnectionDirectory returns. self() builds a SimpleUser whose permission sets are read from
 * the connection and connection group directories each time they are asked for. Resource lookups
 * go to the AuthenticationProvider passed in.
 */
package org.apache.guacamole.auth.jumpserver.configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.net.auth.AbstractUserContext;
import org.apache.guacamole.net.auth.AuthenticationProvider;
import org.apache.guacamole.net.auth.Connection;
import org.apache.guacamole.net.auth.Directory;
import org.apache.guacamole.net.auth.User;
import org.apache.guacamole.net.auth.permission.ObjectPermissionSet;
import org.apache.guacamole.net.auth.simple.SimpleObjectPermissionSet;
import org.apache.guacamole.net.auth.simple.SimpleUser;
import org.apache.guacamole.protocol.GuacamoleConfiguration;

/**
 * @Description: Context for the current user. Each UserContext corresponds to
 *               one User.
 */
public class JumpserverUserContext extends AbstractUserContext {

    /**
     * The AuthenticationProvider that created this UserContext.
     */
    private final AuthenticationProvider authProvider;

    // 当前用户名
    private final String username;
    /**
     * The connection directory for this context.
     */
    private final Directory<Connection> connectionDirectory;

    /**
     * 构造UserContext.
     *
     * @param authProvider
     *            The AuthenticationProvider that created this UserContext.
     */
    public JumpserverUserContext(AuthenticationProvider authProvider, String username,
                                 Map<String, GuacamoleConfiguration> configs) {
        // Sized to the number of configurations. ConcurrentHashMap rejects null keys and values,
        // so a null identifier or configuration in configs throws NullPointerException here.
        Map<String, Connection> connections = new ConcurrentHashMap<>(configs.size());
        for (Map.Entry<String, GuacamoleConfiguration> configEntry : configs.entrySet()) {
            String identifier = configEntry.getKey();
            GuacamoleConfiguration config = configEntry.getValue();
            // The map key is passed as both of the first two arguments, so a connection's
            // identifier and its name are the same string.
            Connection connection = new JumpserverConnection(identifier, identifier, config);
            connections.put(identifier, connection);
        }
        this.username = username;
        this.authProvider = authProvider;
        // The directory is built once, so later changes to configs do not reach this context.
        this.connectionDirectory = new JumpserverDirectory<>(connections);
    }

    @Override
    public User self() {
        // The permission sets are not stored: each call lists the identifiers that the directories
        // hold at that moment, so the user gets permission on every connection and connection
        // group listed.
        return new SimpleUser(username) {

            @Override
            public ObjectPermissionSet getConnectionGroupPermissions()
                    throws GuacamoleException {
                // getConnectionGroupDirectory is inherited from AbstractUserContext, since this
                // class does not override it.
                return new SimpleObjectPermissionSet(
                        getConnectionGroupDirectory().getIdentifiers());
            }

            @Override
            public ObjectPermissionSet getConnectionPermissions()
                    throws GuacamoleException {
                return new SimpleObjectPermissionSet(
                        getConnectionDirectory().getIdentifiers());
            }

        };
    }

    @Override
    public Object getResource() throws GuacamoleException {
        // Delegates to the provider, so this context has no resource of its own.
        return authProvider.getResource();
    }

    @Override
    public AuthenticationProvider getAuthenticationProvider() {
        return authProvider;
    }

    @Override
    public Directory<Connection> getConnectionDirectory()
            {
        return connectionDirectory;
    }

}
