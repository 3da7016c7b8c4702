/*
 * Guacamole authentication extension that signs a user in from the cookies of the incoming request
 * rather than from a typed name and password, then hands out a per-user context of connections.
 * The constructor builds one Guice injector from the extension module, the REST module and a
 * binding of this instance as the AuthenticationProvider. It keeps that injector in a static field
 * so other classes can reach the same services through getInjector, and then starts the
 * registration, session and record services in that order. authenticateUser caches the user in
 * UserMap by ID, and getUserContext later unwraps that same User to fetch or create its context.
 */
package org.apache.guacamole.auth.jumpserver;

import com.google.inject.Guice;
import com.google.inject.Injector;

import javax.servlet.http.HttpServletRequest;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.auth.jumpserver.api.JumpserverService;
import org.apache.guacamole.auth.jumpserver.api.User;
import org.apache.guacamole.auth.jumpserver.configuration.JumpserverConfigurationService;
import org.apache.guacamole.auth.jumpserver.configuration.UserMap;
import org.apache.guacamole.auth.jumpserver.register.JumpserverRegisterService;
import org.apache.guacamole.auth.jumpserver.rest.RESTService;
import org.apache.guacamole.auth.jumpserver.rest.RESTServiceModule;
import org.apache.guacamole.auth.jumpserver.session.JumpserverSessionService;
import org.apache.guacamole.auth.jumpserver.session.RecordService;
import org.apache.guacamole.auth.jumpserver.utils.StringUtil;
import org.apache.guacamole.net.auth.AbstractAuthenticatedUser;
import org.apache.guacamole.net.auth.AbstractAuthenticationProvider;
import org.apache.guacamole.net.auth.AuthenticatedUser;
import org.apache.guacamole.net.auth.AuthenticationProvider;
import org.apache.guacamole.net.auth.Credentials;
import org.apache.guacamole.net.auth.UserContext;
import org.apache.guacamole.net.auth.credentials.CredentialsInfo;
import org.apache.guacamole.net.auth.credentials.GuacamoleInvalidCredentialsException;

/**
 * Jumpserver认证扩展: 以Jumpserver的会话Cookie登录, 并启动终端注册、会话与录像服务
 */
public class JumpserverAuthenticationProvider extends AbstractAuthenticationProvider {

    /**
     * Static and reassigned by every constructor call, so getInjector returns the injector of the
     * most recently built provider, and null before the first one.
     */
    private static Injector injector;

    public JumpserverAuthenticationProvider() throws GuacamoleException {
        injector = Guice.createInjector(
                new JumpserverAuthenticationProviderModule(),
                new RESTServiceModule(),
                binder -> binder.bind(AuthenticationProvider.class).toInstance(this));

        // The services come from the injector just built, so they share its bindings, including
        // this provider as AuthenticationProvider.
        injector.getInstance(JumpserverRegisterService.class).init();
        injector.getInstance(JumpserverSessionService.class).handle();
        injector.getInstance(RecordService.class).handle();
    }

    public static Injector getInjector() {
        return injector;
    }

    @Override
    public String getIdentifier() {
        return "jumpserver";
    }

    @Override
    public Object getResource() {
        // Guacamole serves this object as the extension's REST resource, and it is fetched from
        // the shared injector on each call.
        return injector.getInstance(RESTService.class);
    }

    @Override
    public AuthenticatedUser authenticateUser(Credentials credentials) throws GuacamoleException {
        HttpServletRequest request = credentials.getRequest();
        // The user is resolved only from the request cookies, and the name and password in
        // credentials are not read. A null result rejects the login with empty credential info, so
        // no form fields are asked for.
        User user = injector.getInstance(JumpserverService.class).getUser(request.getCookies());
        if (user == null) {
            throw new GuacamoleInvalidCredentialsException("Jumpserver用户认证失败", CredentialsInfo.EMPTY);
        }
        // The header value is stored exactly as sent. A missing or blank header falls back to the
        // socket's remote address.
        String forwarded = request.getHeader("X-Forwarded-For");
        user.setForwarded(StringUtil.isBlank(forwarded) ? request.getRemoteAddr() : forwarded);
        // Caching by ID lets the configuration service find a signed-in user without asking
        // Jumpserver, and a later login with the same ID replaces the entry.
        UserMap.put(user.getId(), user);
        return new JumpserverAuthenticatedUser(this, credentials, user);
    }

    @Override
    public UserContext getUserContext(AuthenticatedUser authenticatedUser) {
        // The User here is the one cached at login in authenticateUser, and contexts are looked up
        // by its ID.
        User user = ((JumpserverAuthenticatedUser) authenticatedUser).user;
        return injector.getInstance(JumpserverConfigurationService.class).getUserContext(user);
    }

    /**
     * 登录的Jumpserver用户, 标识为其用户名
     */
    private static class JumpserverAuthenticatedUser extends AbstractAuthenticatedUser {

        private final AuthenticationProvider authProvider;
        private final Credentials credentials;
        private final User user;

        JumpserverAuthenticatedUser(AuthenticationProvider authProvider, Credentials credentials, User user) {
            this.authProvider = authProvider;
            this.credentials = credentials;
            this.user = user;
            // The Guacamole identifier is the username, while UserMap and the context map are
            // keyed by the user ID.
            setIdentifier(user.getUsername());
        }

        @Override
        public AuthenticationProvider getAuthenticationProvider() {
            return authProvider;
        }

        @Override
        public Credentials getCredentials() {
            return credentials;
        }
    }
}
