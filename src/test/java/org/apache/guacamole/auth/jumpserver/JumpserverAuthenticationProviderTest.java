/*
 * Checks terminal registration end to end against the shared servers started by Stands. The first
 * start registers the terminal and writes the key file, and a restart reloads that file and picks
 * up config changes. A revoked key leads to a new registration that keeps the old file as a
 * backup, registration still completes after the core has been down, and login requires a known
 * session cookie. The tests share one process-wide AccessKey and the core's recorded requests, so
 * each reads the current state instead of assuming a fresh start.
 */
package org.apache.guacamole.auth.jumpserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;

import org.apache.guacamole.auth.jumpserver.register.AccessKey;
import org.apache.guacamole.auth.jumpserver.register.JumpserverSetting;
import org.apache.guacamole.auth.jumpserver.utils.CodingUtil;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.apache.guacamole.auth.jumpserver.Stands.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * Start, terminal registration and its key file, config sync and login.
 */
public class JumpserverAuthenticationProviderTest {

    /**
     * Lives under the work folder that Stands.start wipes, so each run begins without a stored
     * key.
     */
    private static final File KEY_FILE = new File(WORK, "key/jumpserver.key");

    @BeforeClass
    public static void start() throws Exception {
        Stands.start();
    }

    private static String registeredKeyId() {
        // Takes the key ID from the last registration the core recorded, so after a new
        // registration it names the newest key; it is null when none is recorded.
        JSONArray terminals = core.received.getJSONArray("terminals");
        return terminals.isEmpty() ? null : terminals.getJSONObject(terminals.size() - 1)
                .getJSONObject("service_account").getJSONObject("access_key").getString("id");
    }

    private static String keyIdIn(File file) throws Exception {
        // The key file holds Base64 of a JSON object whose accessKey member carries the ID.
        String json = CodingUtil.base64Decoding(new String(Files.readAllBytes(file.toPath())));
        return JSON.parseObject(json).getJSONObject("accessKey").getString("id");
    }

    /** The registration sets the key before it writes the file, which is missing or empty meanwhile. */
    private static boolean keyFileHoldsTheKeyInUse() throws Exception {
        // Checking the length first keeps keyIdIn from parsing a missing or empty file; that would
        // throw, and await would end the test instead of polling again.
        return KEY_FILE.length() > 0 && AccessKey.get().getId().equals(keyIdIn(KEY_FILE));
    }

    @Test
    public void startRegistersTheTerminalAndWritesItsKey() throws Exception {
        assertEquals("guacamole", core.received.getJSONArray("terminals").getJSONObject(0).getString("type"));
        assertEquals(registeredKeyId(), AccessKey.get().getId());
        // The file is written after the key is set, so the test waits for it rather than checking
        // at once.
        await(JumpserverAuthenticationProviderTest::keyFileHoldsTheKeyInUse);
    }

    @Test
    public void restartReusesTheStoredKeyAndSyncsTheConfig() throws Exception {
        String keyId = AccessKey.get().getId();
        JSONObject config = core.data.getJSONObject("terminal_config");
        // The core's served config is changed before the new provider starts, so the sync that
        // follows must pick it up.
        config.put("TERMINAL_DISABLE_ALL_COPY_PASTE", true);
        try {
            // the key must come back from the key file, not from memory
            AccessKey.get().setId(null);
            AccessKey.get().setSecret(null);
            // Constructing a provider runs start-up again; the assertions expect the ID to come
            // back from the key file with the terminal count still at one.
            new JumpserverAuthenticationProvider();
            assertEquals(keyId, AccessKey.get().getId());
            assertEquals(1, core.received.getJSONArray("terminals").size());

            // The sync runs in the background, so the test waits until the global setting flips
            // before it adds a connection.
            await(() -> JumpserverSetting.get().isDisableAllCopyPaste());
            JSONObject params = parameters(login("sessionid=admin-session"),
                    call("POST", HOST + "/ext/jumpserver/asset/add?user_id=u1&asset_id=a-rdp&system_user_id=s-rdp"));
            // With copy and paste disabled globally, both flags are true while upload stays
            // allowed, so the switch affects only the clipboard.
            assertEquals("true", params.getString("disable-copy"));
            assertEquals("true", params.getString("disable-paste"));
            assertEquals("false", params.getString("disable-upload"));
        } finally {
            // Both the served config and the in-process setting are reset, because either would
            // carry over into other tests that share the servers.
            config.put("TERMINAL_DISABLE_ALL_COPY_PASTE", false);
            JumpserverSetting.get().setDisableAllCopyPaste(false);
        }
    }

    @Test
    public void aRejectedKeyRegistersAnewAndKeepsTheOldFile() throws Exception {
        String oldKeyId = AccessKey.get().getId();
        // Revoking on the core makes the stored key rejected, so the next start must register a
        // new terminal.
        call("POST", CORE + "/admin/revoke", null);

        new JumpserverAuthenticationProvider();
        // Waits for a changed ID that also matches the newest registration, so a swap that is only
        // half done does not pass.
        await(() -> !oldKeyId.equals(AccessKey.get().getId()) && AccessKey.get().getId().equals(registeredKeyId()));
        await(JumpserverAuthenticationProviderTest::keyFileHoldsTheKeyInUse);
        // The old key file is kept beside the new one under a name beginning jumpserver.key2, and
        // exactly one such backup is expected.
        File[] backups = KEY_FILE.getParentFile().listFiles((dir, name) -> name.startsWith("jumpserver.key2"));
        assertEquals(1, backups.length);
        assertEquals(oldKeyId, keyIdIn(backups[0]));
    }

    @Test
    public void registrationGoesOnAfterTheServerWasDown() throws Exception {
        // With the core stopped, clearing the in-memory key, the recorded terminals and the key
        // file forces a fresh registration that cannot succeed yet.
        core.stop();
        try {
            core.received.getJSONArray("terminals").clear();
            AccessKey.get().setId(null);
            AccessKey.get().setSecret(null);
            KEY_FILE.delete();
            new JumpserverAuthenticationProvider();
            // Gives the provider time to try while the core is unreachable.
            Thread.sleep(1000);
        } finally {
            // Restarted in finally so that a failure above does not leave the core down for later
            // tests.
            core.start();
        }
        // Registration must complete once the core returns, without a new provider being built.
        await(() -> AccessKey.validate() && AccessKey.get().getId().equals(registeredKeyId()));
    }

    @Test
    public void loginNeedsAJumpserverSessionCookie() throws Exception {
        // A cookie carrying a known sessionid is enough to get a Guacamole token for the matching
        // user.
        JSONObject admin = (JSONObject) call("POST", HOST + "/tokens", "csrftoken=x; sessionid=admin-session");
        assertEquals("admin", admin.getString("username"));
        assertNotEquals(null, admin.getString("authToken"));

        // No cookie and an unknown session both get 403; call adds the HTTP status to the JSON it
        // returns.
        assertEquals(403, ((JSONObject) call("POST", HOST + "/tokens", null)).getIntValue("status"));
        assertEquals(403, ((JSONObject) call("POST", HOST + "/tokens", "sessionid=unknown")).getIntValue("status"));
    }
}
