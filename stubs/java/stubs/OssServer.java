/*
 * Stand-in for Aliyun OSS (no served package accepts its requests): stores each signed
 * PUT /<bucket>/<object> under a folder, checking the "OSS <AccessKeyId>:<Signature>" header
 * (HMAC-SHA1 of verb, Content-MD5, Content-Type, Date, x-oss-* headers and resource).
 *
 * java stubs.OssServer <port> <folder> <access key id> <access key secret>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OssServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        String keyId = args[2];
        String secret = args[3];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            int status = handle(exchange, folder, keyId, secret);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        });
        server.start();
        System.out.println("OSS stand-in on http://127.0.0.1:" + port + ", objects in " + folder);
    }

    private static int handle(HttpExchange exchange, File folder, String keyId, String secret) throws IOException {
        // Only PUT is served here; OSS also answers GET, HEAD, DELETE and more.
        if (!exchange.getRequestMethod().equals("PUT")) {
            return 405;
        }
        // Query-string subresources are left out of the signed resource, unlike OSS.
        String resource = exchange.getRequestURI().getPath();
        StringBuilder toSign = new StringBuilder("PUT\n");
        for (String header : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            String value = exchange.getRequestHeaders().getFirst(header);
            toSign.append(value == null ? "" : value).append('\n');
        }
        Map<String, String> ossHeaders = new TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (name.toLowerCase().startsWith("x-oss-")) {
                ossHeaders.put(name.toLowerCase(), values.get(0));
            }
        });
        ossHeaders.forEach((name, value) -> toSign.append(name).append(':').append(value).append('\n'));
        toSign.append(resource);
        String expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            expected = "OSS " + keyId + ":" + Base64.getEncoder().encodeToString(
                    mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return 500;
        }
        // Date is signed but never checked for clock skew, and Content-MD5 is never compared with
        // the body, though OSS checks both.
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return 403;
        }
        File object = new File(folder, resource);
        object.getParentFile().mkdirs();
        try (InputStream in = exchange.getRequestBody()) {
            Files.copy(in, object.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return 200;
    }
}
