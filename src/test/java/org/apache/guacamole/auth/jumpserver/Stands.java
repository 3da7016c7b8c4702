/*
 * Starts, once per JVM, the servers every test class needs: a JumpserverCore on port 18080 fed
 * from a sample data file, a Guacd on 4822, two listening sockets as RDP and VNC targets, and a
 * GuacamoleHost on 18081 that loads the extension. It then waits until the extension holds a valid
 * key. The static helpers call the host over HTTP, log in with a cookie and read a token's
 * connections, so test classes share both the servers and their recorded state.
 */
package org.apache.guacamole.auth.jumpserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.apache.guacamole.auth.jumpserver.register.AccessKey;

import stubs.Guacd;
import stubs.GuacamoleHost;
import stubs.JumpserverCore;

import static org.junit.Assert.assertTrue;

/**
 * Starts the stand-ins once for the whole test run, as the README runs them (ports and folders as
 * set in the pom's test environment), with the sample data file; the host loads the extension
 * through the guac-manifest.json on the classpath.
 */
public class Stands {

    public static final String HOST = "http://127.0.0.1:18081/api";
    public static final String CORE = "http://127.0.0.1:18080";
    /**
     * Resolved against the working directory, and wiped at the first start so that files from
     * earlier runs cannot satisfy a test.
     */
    public static final File WORK = new File("target/it");
    /**
     * Set at the first start, and its non-null value also serves as the flag that start has
     * already run.
     */
    public static JumpserverCore core;

    public static synchronized void start() throws Exception {
        if (core != null) {
            return;
        }
        if (WORK.exists()) {
            try (Stream<java.nio.file.Path> paths = Files.walk(WORK.toPath())) {
                // Reverse order deletes children before their folders, because File.delete fails
                // on a folder that is not empty.
                paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        core = new JumpserverCore(new File("stubs/jumpserver-data.json"), 18080, new File(WORK, "replays"));
        new Guacd(4822);
        // the sample's RDP and VNC targets: accept and hold
        for (int port : new int[]{13389, 15900}) {
            ServerSocket target = new ServerSocket(port);
            // Keeps accepting until accept throws; the accepted sockets are never closed here.
            new Thread(() -> {
                while (true) {
                    try {
                        target.accept();
                    } catch (Exception e) {
                        return;
                    }
                }
            }).start();
        }
        new GuacamoleHost(null, 18081);
        // Registration at start-up runs in the background, so start returns only once AccessKey
        // holds both an ID and a secret, or fails after 45 seconds.
        await(AccessKey::validate);
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // Allows 45 seconds and polls every 200 ms; an exception thrown by the condition ends the
        // wait at once and fails the caller.
        long end = System.currentTimeMillis() + 45000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /** Calls url and answers its JSON, with "status" added for an object. */
    public static Object call(String method, String url, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // Opening and closing the output stream sends the POST with an empty form body.
        if (method.equals("POST")) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            connection.getOutputStream().close();
        }
        int status = connection.getResponseCode();
        // Statuses of 400 and above are read from the error stream, because getInputStream throws
        // for them.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The \A delimiter makes next() return the whole body as one token; an empty body
            // throws NoSuchElementException.
            Object json = JSON.parse(scanner.useDelimiter("\\A").next());
            if (json instanceof JSONObject) {
                ((JSONObject) json).put("status", status);
            }
            return json;
        }
    }

    public static JSONObject call(String method, String url) throws Exception {
        return (JSONObject) call(method, url, null);
    }

    public static String login(String cookie) throws Exception {
        return ((JSONObject) call("POST", HOST + "/tokens", cookie)).getString("authToken");
    }

    public static JSONObject connections(String token) throws Exception {
        JSONObject connections = call("GET", HOST + "/session/data/jumpserver/connections?token=" + token);
        // The status added by call is removed so that only connection entries remain as keys.
        connections.remove("status");
        return connections;
    }

    /** The parameters of the connection that an /api/ext/jumpserver answer names. */
    public static JSONObject parameters(String token, JSONObject answer) throws Exception {
        return connections(token).getJSONObject(answer.getString("result")).getJSONObject("parameters");
    }
}
