/*
 * Stand-in for the Guacamole web application, the host that loads this extension (guacamole.war
 * cannot be had here). It loads the extension jar through its guac-manifest.json (from the
 * classpath when no jar is given), instantiates the auth providers and listeners it names and
 * serves on loopback:
 *   POST   /api/tokens                                  login with the request's cookies
 *   GET    /api/session/data/{ds}/connections?token=    the user's connections and parameters
 *   *      /api/ext/{provider}/...                      the provider's getResource(), through Jersey
 *   POST   /api/tunnel?token=&id=                       open a connection (TunnelConnectEvent)
 *   GET    /api/tunnel                                  the open tunnels
 *   DELETE /api/tunnel/{uuid}                           close it (TunnelCloseEvent, also when guacd ends it)
 *   POST   /api/tunnel/{uuid}/file?name=&operation=&success=   a file transfer (FileOperationEvent)
 *
 * java stubs.GuacamoleHost [extension.jar] [port]
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.environment.LocalEnvironment;
import org.apache.guacamole.io.GuacamoleReader;
import org.apache.guacamole.net.GuacamoleTunnel;
import org.apache.guacamole.net.auth.AuthenticatedUser;
import org.apache.guacamole.net.auth.AuthenticationProvider;
import org.apache.guacamole.net.auth.Connection;
import org.apache.guacamole.net.auth.Credentials;
import org.apache.guacamole.net.auth.UserContext;
import org.apache.guacamole.net.event.TunnelCloseEvent;
import org.apache.guacamole.net.event.TunnelConnectEvent;
import org.apache.guacamole.net.event.listener.Listener;
import org.apache.guacamole.properties.FileGuacamoleProperties;
import org.apache.guacamole.protocol.GuacamoleClientInformation;
import org.apache.guacamole.protocol.GuacamoleInstruction;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

@Path("/api")
@Produces("application/json")
public class GuacamoleHost {

    private final ClassLoader loader;
    private final List<AuthenticationProvider> providers = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, Login> logins = new ConcurrentHashMap<>();
    private final Map<String, Login> tunnelLogins = new ConcurrentHashMap<>();
    private final Map<String, GuacamoleTunnel> tunnels = new ConcurrentHashMap<>();

    private static class Login {
        AuthenticatedUser user;
        UserContext context;
    }

    /**
     * Loads one jar and reads only the authProviders and listeners lists of its manifest, where
     * Guacamole loads every jar in GUACAMOLE_HOME/extensions and also uses the manifest's other
     * entries, such as scripts, styles and translations.
     */
    public GuacamoleHost(File jar, int port) throws Exception {
        // as the web application does: GUACAMOLE_HOME/guacamole.properties (guacd host and port)
        File properties = new File(LocalEnvironment.getInstance().getGuacamoleHome(), "guacamole.properties");
        if (properties.exists()) {
            LocalEnvironment.getInstance().addGuacamoleProperties(new FileGuacamoleProperties(properties));
        }
        URL manifest;
        if (jar != null) {
            loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, GuacamoleHost.class.getClassLoader());
            manifest = new URL("jar:" + jar.toURI() + "!/guac-manifest.json");
        } else {
            loader = GuacamoleHost.class.getClassLoader();
            manifest = loader.getResource("guac-manifest.json");
        }
        JSONObject json;
        try (InputStream in = manifest.openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            json = JSON.parseObject(scanner.useDelimiter("\\A").next());
        }
        for (String name : json.getJSONArray("authProviders").toJavaList(String.class)) {
            providers.add((AuthenticationProvider) loader.loadClass(name).getConstructor().newInstance());
        }
        for (String name : json.getJSONArray("listeners").toJavaList(String.class)) {
            listeners.add((Listener) loader.loadClass(name).getConstructor().newInstance());
        }
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        ResourceConfig config = new ResourceConfig().register(this).register(JacksonFeature.class);
        context.addServlet(new ServletHolder(new ServletContainer(config)), "/*");
        server.setHandler(context);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        File jar = args.length > 0 ? new File(args[0]) : null;
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
        new GuacamoleHost(jar, port);
        System.out.println("Guacamole stand-in on http://127.0.0.1:" + port);
    }

    @POST
    @Path("tokens")
    public Response login(@Context HttpServletRequest request) {
        // Username and password stay null, unlike Guacamole, which takes them from the request's
        // username and password parameters, so only a provider that authenticates from the request
        // itself, such as by its cookies, can log in here.
        Credentials credentials = new Credentials(null, null, request);
        credentials.setRemoteAddress(request.getRemoteAddr());
        try {
            for (AuthenticationProvider provider : providers) {
                AuthenticatedUser user = provider.authenticateUser(credentials);
                if (user != null) {
                    Login login = new Login();
                    login.user = user;
                    // Only the authenticating provider's user context is kept, where Guacamole
                    // gathers a user context from every loaded provider for the session.
                    login.context = provider.getUserContext(user);
                    String token = UUID.randomUUID().toString();
                    logins.put(token, login);
                    // Guacamole's answer also lists availableDataSources, which this one leaves
                    // out.
                    return answer(200, "authToken", token, "username", user.getIdentifier(), "dataSource", provider.getIdentifier());
                }
            }
            return answer(403, "message", "Permission Denied.");
        } catch (GuacamoleException e) {
            return answer(403, "message", e.getMessage());
        }
    }

    @GET
    @Path("session/data/{dataSource}/connections")
    public Object connections(@QueryParam("token") String token) throws GuacamoleException {
        Login login = logins.get(String.valueOf(token));
        if (login == null) {
            return answer(403, "message", "Permission Denied.");
        }
        Map<String, Object> result = new HashMap<>();
        for (Connection connection : login.context.getConnectionDirectory().getAll(
                login.context.getConnectionDirectory().getIdentifiers())) {
            Map<String, Object> item = new HashMap<>();
            item.put("name", connection.getName());
            item.put("protocol", connection.getConfiguration().getProtocol());
            // The parameters come with each connection here, which Guacamole's connection list
            // does not do; it serves them at a separate parameters path.
            item.put("parameters", connection.getConfiguration().getParameters());
            result.put(connection.getIdentifier(), item);
        }
        return result;
    }

    @Path("ext/{provider}")
    public Object extension(@PathParam("provider") String identifier) throws GuacamoleException {
        for (AuthenticationProvider provider : providers) {
            if (provider.getIdentifier().equals(identifier)) {
                return provider.getResource();
            }
        }
        return null;
    }

    @POST
    @Path("tunnel")
    public Response open(@QueryParam("token") String token, @QueryParam("id") String id) {
        Login login = logins.get(String.valueOf(token));
        try {
            Connection connection = login == null ? null : login.context.getConnectionDirectory().get(id);
            if (connection == null) {
                return answer(404, "message", "No such connection.");
            }
            // The token map is empty, where Guacamole fills it with tokens about the user and
            // connection, such as GUAC_USERNAME, for parameter substitution.
            GuacamoleTunnel tunnel = connection.connect(new GuacamoleClientInformation(), new HashMap<>());
            try {
                fire(new TunnelConnectEvent(login.user, login.user.getCredentials(), tunnel));
            } catch (GuacamoleException e) {
                tunnel.close();
                return answer(403, "message", e.getMessage());
            }
            String uuid = tunnel.getUUID().toString();
            tunnels.put(uuid, tunnel);
            tunnelLogins.put(uuid, login);
            new Thread(() -> read(uuid, tunnel)).start();
            return answer(200, "uuid", uuid);
        } catch (GuacamoleException e) {
            return answer(500, "message", e.getMessage());
        }
    }

    @GET
    @Path("tunnel")
    public Object openTunnels() {
        return tunnels.keySet();
    }

    @DELETE
    @Path("tunnel/{uuid}")
    public Response close(@PathParam("uuid") String uuid) {
        return answer(closed(uuid) ? 200 : 404, "uuid", uuid);
    }

    @POST
    @Path("tunnel/{uuid}/file")
    public Response file(@PathParam("uuid") String uuid, @QueryParam("name") String name,
                         @QueryParam("operation") String operation, @QueryParam("success") boolean success) throws Exception {
        GuacamoleTunnel tunnel = tunnels.get(uuid);
        if (tunnel == null) {
            return answer(404, "message", "No such tunnel.");
        }
        // The event class comes with the extension, as with Guacamole built for it.
        Object event = loader.loadClass("org.apache.guacamole.net.event.FileOperationEvent")
                .getConstructor(GuacamoleTunnel.class, String.class, String.class, String.class, boolean.class)
                .newInstance(tunnel, name, "application/octet-stream", operation, success);
        fire(event);
        return answer(200, "uuid", uuid);
    }

    /**
     * Reads the tunnel as a browser would, answering sync, until guacd or a close ends it.
     */
    private void read(String uuid, GuacamoleTunnel tunnel) {
        try {
            GuacamoleReader reader = tunnel.acquireReader();
            GuacamoleInstruction instruction;
            while ((instruction = reader.readInstruction()) != null && !"disconnect".equals(instruction.getOpcode())
                    && !"error".equals(instruction.getOpcode())) {
                if ("sync".equals(instruction.getOpcode())) {
                    tunnel.acquireWriter().writeInstruction(instruction);
                    tunnel.releaseWriter();
                }
            }
        } catch (GuacamoleException e) {
            // closed
        }
        closed(uuid);
    }

    private boolean closed(String uuid) {
        GuacamoleTunnel tunnel = tunnels.remove(uuid);
        if (tunnel == null) {
            return false;
        }
        Login login = tunnelLogins.remove(uuid);
        try {
            tunnel.close();
        } catch (GuacamoleException e) {
            // already closed
        }
        try {
            fire(new TunnelCloseEvent(login.user, login.user.getCredentials(), tunnel));
        } catch (GuacamoleException e) {
            System.out.println("TunnelCloseEvent: " + e.getMessage());
        }
        return true;
    }

    private void fire(Object event) throws GuacamoleException {
        for (Listener listener : listeners) {
            listener.handleEvent(event);
        }
    }

    private static Response answer(int status, String... pairs) {
        Map<String, String> body = new HashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            body.put(pairs[i], pairs[i + 1]);
        }
        return Response.status(status).entity(body).build();
    }
}
