package org.apache.guacamole.auth.jumpserver.utils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.stream.Stream;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.auth.jumpserver.configuration.ForwardPort;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The gateway forward's private key (job 14); with no gateway here the start fails and the key
 * file stays until stop.
 */
public class ForwardPortUtilTest {

    @Test
    public void theGatewayKeyLiesInAFolderOnlyThisUserReaches() throws Exception {
        ForwardPort forwardPort = ForwardPortUtil.newForwardPort();
        forwardPort.setHost("127.0.0.1");
        forwardPort.setPort(1);
        forwardPort.setRemoteAddr("127.0.0.1:1");
        forwardPort.setUsername("gateway");
        forwardPort.setPrivateKey("gateway key");
        try {
            ForwardPortUtil.start(forwardPort);
        } catch (GuacamoleException e) {
            // no gateway
        }
        String name = forwardPort.getListen() + ".rsa";
        Path key;
        // /tmp itself is searched along with each of its entries; get() throws when none holds the
        // file, which fails the test.
        try (Stream<Path> dirs = Stream.concat(Stream.of(Paths.get("/tmp")), Files.list(Paths.get("/tmp")))) {
            key = dirs.map(dir -> dir.resolve(name)).filter(Files::exists).findFirst().get();
        }
        try {
            assertEquals("gateway key", new String(Files.readAllBytes(key), StandardCharsets.UTF_8));
            assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(key.getParent())));
        } finally {
            Files.delete(key);
            ForwardPortUtil.remove(forwardPort.getListen());
        }
    }
}
