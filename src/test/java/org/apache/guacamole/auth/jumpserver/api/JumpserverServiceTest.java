/*
 * Checks JumpserverService, taken from the extension's injector after Stands has started
 * everything, against the sample core: asset lookup by protocol, the signature in the
 * Authorization header, and calls whose answers come straight from the core's data.
 */
package org.apache.guacamole.auth.jumpserver.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;

import org.apache.guacamole.auth.jumpserver.JumpserverAuthenticationProvider;
import org.apache.guacamole.auth.jumpserver.Stands;
import org.apache.guacamole.auth.jumpserver.register.AccessKey;
import org.apache.guacamole.auth.jumpserver.utils.HttpClientConfig;
import org.apache.guacamole.auth.jumpserver.utils.HttpClientUtil;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.apache.guacamole.auth.jumpserver.Stands.core;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class JumpserverServiceTest {

    private static JumpserverService service;

    @BeforeClass
    public static void start() throws Exception {
        Stands.start();
        // The injector is used only after Stands.start has returned, by which time the host has
        // loaded the extension.
        service = JumpserverAuthenticationProvider.getInjector().getInstance(JumpserverService.class);
    }

    @Test
    public void getAssetTakesProtocolAndPortFromTheMatchingEntry() {
        // getAsset takes the entry for the given protocol; asking for rdp on a-vnc and asking for
        // an unknown asset both return null.
        Asset vnc = service.getAsset("a-vnc", "vnc");
        assertEquals("vnc", vnc.getProtocol());
        assertEquals("15900", vnc.getPort());
        assertNull(service.getAsset("a-vnc", "rdp"));
        assertNull(service.getAsset("unknown", "rdp"));
    }

    @Test
    public void theSignatureIsBase64OfTheMd5OfSecretAndDate() throws Exception {
        // The expected header is rebuilt here from the current key: MD5 of the secret, a newline
        // and the Date header, written as lowercase hex, then Base64 of that hex text.
        HttpClientConfig config = HttpClientUtil.getSignConfig();
        String date = config.getHeader().get("Date");
        byte[] md5 = MessageDigest.getInstance("MD5")
                .digest((AccessKey.get().getSecret() + "\n" + date).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : md5) {
            hex.append(String.format("%02x", b));
        }
        String sign = Base64.getEncoder().encodeToString(hex.toString().getBytes(StandardCharsets.UTF_8));
        // The expected value is Sign, a space, the key ID, a colon and the signature, and it must
        // match exactly.
        assertEquals("Sign " + AccessKey.get().getId() + ":" + sign, config.getHeader().get("Authorization"));
    }

    @Test
    public void callsNotUsedInsideAnswerFromTheServer() {
        assertEquals("127.0.0.1", service.getDomain("d1").getGateways().get(0).getIp());
        assertEquals("jack", service.getUser("u2").getUsername());
        // The map is sent to the core, which records it under stats; the first recorded entry must
        // carry the count of 2.
        service.reportStat(Collections.singletonMap("sessions", 2));
        assertEquals(2, core.received.getJSONArray("stats").getJSONObject(0).getIntValue("sessions"));
    }
}
