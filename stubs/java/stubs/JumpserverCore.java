/*
 * Stand-in for the Jumpserver core server (not to be had on these machines). It answers the API
 * paths that the extension calls from a JSON data file (users with their session cookie, assets,
 * platforms, system users, permissions, remote apps, domains, connection tokens, terminal config,
 * bootstrap token) and keeps what it receives: terminals, heartbeats, sessions, replays (saved as
 * files), FTP logs, stats and tasks. Admin paths read them back and queue kill_session tasks.
 *
 * java stubs.JumpserverCore [data.json] [port] [replay folder]
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JumpserverCore {

    /** The user's data file, read again when it changes. */
    public JSONObject data;
    private final File dataFile;
    private long dataModified;
    /** What the extension sent: terminals, heartbeats, sessions, ftp_logs, stats, tasks. */
    public final JSONObject received = new JSONObject(new LinkedHashMap<>());
    private final File replayDir;
    private final int port;
    private HttpServer server;

    public JumpserverCore(File dataFile, int port, File replayDir) throws IOException {
        this.dataFile = dataFile;
        readData();
        this.replayDir = replayDir;
        for (String name : new String[]{"terminals", "heartbeats", "ftp_logs", "stats", "tasks"}) {
            received.put(name, new JSONArray());
        }
        received.put("sessions", new JSONObject(new LinkedHashMap<>()));
        this.port = port;
        start();
    }

    /** Answers on its port; again after stop(), as a core server that was down for a while. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String data = args.length > 0 ? args[0] : "stubs/jumpserver-data.json";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
        File replays = new File(args.length > 2 ? args[2] : "target/replays");
        new JumpserverCore(new File(data), port, replays);
        System.out.println("Jumpserver core stand-in on http://127.0.0.1:" + port + ", replays in " + replays);
    }

    private void readData() throws IOException {
        dataModified = dataFile.lastModified();
        data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int[] code = {200};
        Object answer;
        try {
            answer = answer(exchange, code);
        } catch (Exception e) {
            code[0] = 500;
            answer = new JSONObject().fluentPut("detail", e.toString());
        }
        byte[] bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code[0], bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code[0]);
    }

    private synchronized Object answer(HttpExchange exchange, int[] code) throws Exception {
        if (dataFile.lastModified() != dataModified) {
            readData();
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = contentType.startsWith("application/x-www-form-urlencoded")
                ? form(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<>();

        // 管理接口: 读回收到的数据, 排队关闭会话任务, 删除终端
        if (path.startsWith("/admin/")) {
            String what = path.substring("/admin/".length());
            if ("kill".equals(what)) {
                JSONObject task = new JSONObject().fluentPut("id", UUID.randomUUID().toString())
                        .fluentPut("name", "kill_session").fluentPut("args", query.get("session"))
                        .fluentPut("is_finished", false);
                received.getJSONArray("tasks").add(task);
                return task;
            }
            if ("revoke".equals(what)) {
                received.getJSONArray("terminals").clear();
                return received.getJSONArray("terminals");
            }
            return received.get(what);
        }

        if (path.equals("/api/v2/terminal/terminal-registrations/") && method.equals("POST")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!("BootstrapToken " + data.getString("bootstrap_token")).equals(auth)) {
                return error(code, 401, "Invalid bootstrap token");
            }
            JSONArray terminals = received.getJSONArray("terminals");
            for (Object t : terminals) {
                if (((JSONObject) t).getString("name").equals(form.get("name"))) {
                    return error(code, 400, "name already exists");
                }
            }
            JSONObject accessKey = new JSONObject().fluentPut("id", UUID.randomUUID().toString())
                    .fluentPut("secret", UUID.randomUUID().toString());
            JSONObject account = new JSONObject().fluentPut("id", UUID.randomUUID().toString())
                    .fluentPut("name", form.get("name")).fluentPut("access_key", accessKey);
            JSONObject terminal = new JSONObject(new LinkedHashMap<>(form)).fluentPut("service_account", account);
            terminals.add(terminal);
            code[0] = 201;
            return terminal;
        }

        if (path.equals("/api/v1/users/profile/")) {
            String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
            for (Object u : data.getJSONArray("users")) {
                JSONObject user = (JSONObject) u;
                // Any Cookie header that contains a user's cookie value selects that user, the
                // first in the data file winning, where Jumpserver looks the session cookie up to
                // find its user.
                if (cookie.contains(user.getString("cookie"))) {
                    return user;
                }
            }
            JSONObject terminal = signedTerminal(exchange);
            if (terminal == null) {
                return error(code, 401, "Authentication credentials were not provided.");
            }
            JSONObject account = terminal.getJSONObject("service_account");
            return new JSONObject().fluentPut("id", account.getString("id")).fluentPut("username", account.getString("name"));
        }

        // 以下接口都需要签名
        JSONObject terminal = signedTerminal(exchange);
        if (terminal == null) {
            return error(code, 401, "Invalid signature.");
        }

        Matcher m;
        if ((m = match("/api/v1/users/users/([^/]+)/", path)) != null) {
            return found(code, find("users", m.group(1)));
        }

        if (path.equals("/api/v1/terminal/terminals/config/")) {
            return data.getJSONObject("terminal_config");
        }
        if (path.equals("/api/v1/terminal/terminals/status/")) {
            received.getJSONArray("heartbeats").add(JSON.parseObject(new String(body, StandardCharsets.UTF_8)));
            JSONArray tasks = new JSONArray();
            for (Object t : received.getJSONArray("tasks")) {
                if (!((JSONObject) t).getBooleanValue("is_finished")) {
                    tasks.add(t);
                }
            }
            code[0] = 201;
            return tasks;
        }
        if ((m = match("/api/v1/terminal/tasks/([^/]+)/", path)) != null) {
            for (Object t : received.getJSONArray("tasks")) {
                if (((JSONObject) t).getString("id").equals(m.group(1))) {
                    ((JSONObject) t).put("is_finished", Boolean.valueOf(form.get("is_finished")));
                    return t;
                }
            }
            return error(code, 404, "Not found.");
        }
        if (path.equals("/api/v1/users/connection-token/")) {
            return found(code, data.getJSONObject("connection_tokens").getJSONObject(query.get("token")));
        }
        if ((m = match("/api/v1/assets/assets/([^/]+)/", path)) != null) {
            return found(code, find("assets", m.group(1)));
        }
        if ((m = match("/api/v1/assets/assets/([^/]+)/platform/", path)) != null) {
            JSONObject asset = find("assets", m.group(1));
            return found(code, asset == null ? null : find("platforms", asset.getString("platform")));
        }
        if ((m = match("/api/v1/assets/assets/([^/]+)/gateways/", path)) != null) {
            JSONObject asset = find("assets", m.group(1));
            if (asset == null) {
                return error(code, 404, "Not found.");
            }
            JSONObject domain = find("domains", asset.getString("domain"));
            return domain == null ? new JSONArray() : domain.getJSONArray("gateways");
        }
        if ((m = match("/api/v1/assets/domains/([^/]+)/", path)) != null) {
            return found(code, find("domains", m.group(1)));
        }
        if ((m = match("/api/v1/assets/system-users/([^/]+)/assets/([^/]+)/auth-info/", path)) != null) {
            JSONObject systemUser = find("system_users", m.group(1));
            if (systemUser != null && !query.getOrDefault("username", "").isEmpty()) {
                systemUser = ((JSONObject) systemUser.clone()).fluentPut("username", query.get("username"));
            }
            return found(code, systemUser);
        }
        if (path.equals("/api/v1/perms/asset-permissions/user/actions/")) {
            JSONArray actions = new JSONArray();
            for (Object p : data.getJSONArray("permissions")) {
                JSONObject perm = (JSONObject) p;
                if (perm.getString("user").equals(query.get("user_id")) && perm.getString("asset").equals(query.get("asset_id"))
                        && perm.getString("system_user").equals(query.get("system_user_id"))) {
                    actions.addAll(perm.getJSONArray("actions"));
                }
            }
            return new JSONObject().fluentPut("actions", actions);
        }
        if ((m = match("/api/v1/applications/remote-apps/([^/]+)/connection-info/", path)) != null) {
            return found(code, find("remote_apps", m.group(1)));
        }
        if (path.equals("/api/v1/perms/remote-app-permissions/user/validate/")) {
            JSONObject app = find("remote_apps", query.get("remote_app_id"));
            boolean allowed = app != null && app.getJSONArray("users").contains(query.get("user_id"))
                    && app.getJSONArray("system_users").contains(query.get("system_user_id"));
            return new JSONObject().fluentPut("msg", allowed);
        }
        JSONObject sessions = received.getJSONObject("sessions");
        if (path.equals("/api/v1/terminal/sessions/") && method.equals("POST")) {
            sessions.put(form.get("id"), new JSONObject(new LinkedHashMap<>(form)));
            code[0] = 201;
            return sessions.get(form.get("id"));
        }
        if ((m = match("/api/v1/terminal/sessions/([^/]+)/", path)) != null && method.equals("PATCH")) {
            JSONObject session = sessions.getJSONObject(m.group(1));
            if (session == null) {
                return error(code, 404, "Not found.");
            }
            session.putAll(form);
            return session;
        }
        if ((m = match("/api/v1/terminal/sessions/([^/]+)/replay/", path)) != null && method.equals("POST")) {
            byte[] file = multipartFile(contentType, body);
            if (file == null || !sessions.containsKey(m.group(1))) {
                return error(code, 400, "No replay file.");
            }
            replayDir.mkdirs();
            File replay = new File(replayDir, m.group(1) + ".replay.gz");
            Files.write(replay.toPath(), file);
            code[0] = 201;
            return new JSONObject().fluentPut("msg", "ok").fluentPut("file", replay.getPath());
        }
        if (path.equals("/api/v1/audits/ftp-logs/") && method.equals("POST")) {
            received.getJSONArray("ftp_logs").add(new JSONObject(new LinkedHashMap<>(form)));
            code[0] = 201;
            return form;
        }
        if (path.equals("/api/v1/terminal/status/") && method.equals("POST")) {
            received.getJSONArray("stats").add(JSON.parseObject(new String(body, StandardCharsets.UTF_8)));
            code[0] = 201;
            return new JSONObject();
        }
        return error(code, 404, "Not found.");
    }

    /**
     * The terminal whose key signed the request: "Sign <key id>:<base64(md5(secret + "\n" + date))>".
     */
    private JSONObject signedTerminal(HttpExchange exchange) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String date = exchange.getRequestHeaders().getFirst("Date");
        // The Date header is used only in the signature and its age is not checked, unlike
        // Jumpserver, which refuses a signed request whose date is more than 15 minutes old.
        if (auth == null || date == null || !auth.startsWith("Sign ") || !auth.contains(":")) {
            return null;
        }
        String keyId = auth.substring(5, auth.indexOf(':'));
        String signature = auth.substring(auth.indexOf(':') + 1);
        for (Object t : received.getJSONArray("terminals")) {
            JSONObject key = ((JSONObject) t).getJSONObject("service_account").getJSONObject("access_key");
            if (key.getString("id").equals(keyId)) {
                byte[] md5 = MessageDigest.getInstance("MD5")
                        .digest((key.getString("secret") + "\n" + date).getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : md5) {
                    hex.append(String.format("%02x", b));
                }
                String expected = Base64.getEncoder().encodeToString(hex.toString().getBytes(StandardCharsets.UTF_8));
                return expected.equals(signature) ? (JSONObject) t : null;
            }
        }
        return null;
    }

    private JSONObject find(String list, String id) {
        for (Object o : data.getJSONArray(list)) {
            if (((JSONObject) o).getString("id").equals(id)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static Object found(int[] code, JSONObject object) {
        return object != null ? object : error(code, 404, "Not found.");
    }

    private static JSONObject error(int[] code, int status, String detail) {
        code[0] = status;
        return new JSONObject().fluentPut("detail", detail);
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * The content of the first part of a multipart/form-data body.
     */
    private static byte[] multipartFile(String contentType, byte[] body) {
        int b = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/form-data") || b < 0) {
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(b + 9).split(";")[0].trim();
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary));
        int end = text.indexOf("\r\n" + boundary, start);
        if (start < 0 || end < 0) {
            return null;
        }
        return text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }
}
