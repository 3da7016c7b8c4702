/*
 * Exercises the extension's REST calls through the running host. It adds asset, remote-app and
 * token connections and checks each parameter built from the core's sample data, the error codes
 * for missing IDs and refused permissions, and deletion by asset. Each test reads results back
 * through a logged-in token's connection listing, so it checks what the user sees and not the REST
 * answer alone.
 */
package org.apache.guacamole.auth.jumpserver;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.apache.guacamole.auth.jumpserver.Stands.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The /api/ext/jumpserver calls, through the host as Guacamole serves them.
 */
public class RESTServiceTest {

    private static final String EXT = HOST + "/ext/jumpserver";

    @BeforeClass
    public static void start() throws Exception {
        Stands.start();
    }

    @Test
    public void assetAddBuildsRdpAndVncConnections() throws Exception {
        String token = login("sessionid=admin-session");
        // Width and height pass unchanged into the connection parameters.
        JSONObject rdp = call("POST", EXT + "/asset/add?user_id=u1&asset_id=a-rdp&system_user_id=s-rdp&width=1024&height=768");
        assertEquals(200, rdp.getIntValue("code"));
        // The answer's result is the new connection's identifier, which is also its key in the
        // connection listing.
        String id = rdp.getString("result");
        JSONObject connection = connections(token).getJSONObject(id);
        assertEquals("rdp", connection.getString("protocol"));
        JSONObject p = connection.getJSONObject("parameters");
        // Host and port come from the sample asset, whose port matches the socket that Stands
        // holds open for RDP.
        assertEquals("127.0.0.1", p.getString("hostname"));
        assertEquals("13389", p.getString("port"));
        // Credentials come from system user s-rdp; asset and systemUserName carry display names,
        // while the ID parameters repeat the request.
        assertEquals("Administrator", p.getString("username"));
        assertEquals("Passw0rd", p.getString("password"));
        assertEquals("windows-rdp", p.getString("asset"));
        assertEquals("o1", p.getString("orgId"));
        assertEquals("u1", p.getString("userId"));
        assertEquals("a-rdp", p.getString("assetId"));
        assertEquals("s-rdp", p.getString("systemUserId"));
        assertEquals("rdp-admin", p.getString("systemUserName"));
        assertEquals("1024", p.getString("width"));
        assertEquals("768", p.getString("height"));
        // For u1 on this asset the drive is enabled and download is not disabled.
        assertEquals("true", p.getString("enable-drive"));
        assertEquals("false", p.getString("disable-download"));
        // Only the RDP connection sets ignore-cert and security; the VNC connection below leaves
        // ignore-cert unset.
        assertEquals("true", p.getString("ignore-cert"));
        assertEquals("any", p.getString("security"));
        // The recording path is the absolute record folder, the current UTC date as yyyy-MM-dd,
        // and a trailing slash, and each recording is named by the connection ID.
        String date = new DateTime(DateTimeZone.UTC).toString("yyyy-MM-dd");
        assertEquals(new File(WORK, "record").getAbsolutePath() + "/" + date + "/", p.getString("recording-path"));
        assertEquals(id, p.getString("recording-name"));
        // Only the drive root prefix is checked.
        assertTrue(p.getString("drive-path").startsWith(new File(WORK, "drive").getAbsolutePath() + "/"));

        // No width or height is passed here, so this also shows that a connection builds without
        // them.
        String vncId = call("POST", EXT + "/asset/add?user_id=u1&asset_id=a-vnc&system_user_id=s-vnc").getString("result");
        JSONObject vnc = connections(token).getJSONObject(vncId);
        assertEquals("vnc", vnc.getString("protocol"));
        p = vnc.getJSONObject("parameters");
        assertEquals("15900", p.getString("port"));
        // Copy stays allowed while paste is refused for this user and system user, so each
        // clipboard direction is set on its own.
        assertEquals("false", p.getString("disable-copy"));
        assertEquals("true", p.getString("disable-paste"));
        assertEquals("false", p.getString("enable-drive"));
        assertNull(p.getString("ignore-cert"));
    }

    @Test
    public void assetAddForAUserNotLoggedInShowsAtHisLogin() throws Exception {
        // The connection is added for u2 before that user logs in, and the later login with jack's
        // session must list it.
        String id = call("POST", EXT + "/asset/add?user_id=u2&asset_id=a-rdp&system_user_id=s-rdp").getString("result");
        JSONObject p = connections(login("sessionid=jack-session")).getJSONObject(id).getJSONObject("parameters");
        // u2 gets tighter rights on the same asset: copy is disabled and there is no drive.
        assertEquals("true", p.getString("disable-copy"));
        assertEquals("false", p.getString("enable-drive"));
    }

    @Test
    public void missingIdsAnswer400AndRefusalsAnswer500() throws Exception {
        // Each of these calls lacks its required ID (asset, remote app, token, or asset for
        // delete) and gets 400.
        assertEquals(400, call("POST", EXT + "/asset/add?user_id=u1&system_user_id=s-rdp").getIntValue("code"));
        assertEquals(400, call("POST", EXT + "/remote-app/add?user_id=u1&system_user_id=s-rdp").getIntValue("code"));
        assertEquals(400, call("GET", EXT + "/asset/token/add").getIntValue("code"));
        assertEquals(400, call("GET", EXT + "/asset/delete?user_id=u1").getIntValue("code"));

        // u2 has no permission on a-vnc, so the add is refused with 500 and a message, not with
        // 403.
        JSONObject refused = call("POST", EXT + "/asset/add?user_id=u2&asset_id=a-vnc&system_user_id=s-vnc");
        assertEquals(500, refused.getIntValue("code"));
        assertEquals("没有连接该资产的权限", refused.getString("result"));
        assertEquals(500, call("POST", EXT + "/remote-app/add?user_id=u2&remote_app_id=r1&system_user_id=s-rdp").getIntValue("code"));
        // An asset token that is present but unknown also gets 500, not 400.
        assertEquals(500, call("GET", EXT + "/asset/token/add?asset_token=unknown").getIntValue("code"));
    }

    @Test
    public void remoteAppAddBuildsARemoteAppConnection() throws Exception {
        String token = login("sessionid=admin-session");
        JSONObject answer = call("POST", EXT + "/remote-app/add?user_id=u1&remote_app_id=r1&system_user_id=s-rdp");
        assertEquals(200, answer.getIntValue("code"));
        JSONObject p = parameters(token, answer);
        // The remote-app parameter is two bars followed by the program name; asset holds the app
        // name while assetId names the asset it runs on.
        assertEquals("||chrome", p.getString("remote-app"));
        assertEquals("chrome", p.getString("asset"));
        assertEquals("a-rdp", p.getString("assetId"));
        // Remote apps use the remote-app permission instead of the user's, so under default
        // settings copy is disabled and the drive is off.
        assertEquals("true", p.getString("disable-copy"));
        assertEquals("false", p.getString("enable-drive"));
    }

    @Test
    public void tokenAddBuildsTheTokensConnection() throws Exception {
        String token = login("sessionid=admin-session");
        // The token alone supplies user, asset and system user; width passes through and height is
        // left out.
        JSONObject answer = call("GET", EXT + "/asset/token/add?asset_token=token-1&width=800");
        assertEquals(200, answer.getIntValue("code"));
        JSONObject p = parameters(token, answer);
        assertEquals("u1", p.getString("userId"));
        assertEquals("a-rdp", p.getString("assetId"));
        assertEquals("s-rdp", p.getString("systemUserId"));
        assertEquals("800", p.getString("width"));
    }

    @Test
    public void deleteRemovesThatAssetsConnections() throws Exception {
        String token = login("sessionid=admin-session");
        call("POST", EXT + "/asset/add?user_id=u1&asset_id=a-rdp&system_user_id=s-rdp");
        String vnc = call("POST", EXT + "/asset/add?user_id=u1&asset_id=a-vnc&system_user_id=s-vnc").getString("result");

        // Deleting by asset removes that asset's connections for the user and keeps those of other
        // assets.
        assertEquals(200, call("GET", EXT + "/asset/delete?user_id=u1&asset_id=a-rdp").getIntValue("code"));
        JSONObject connections = connections(token);
        assertTrue(connections.containsKey(vnc));
        // Every remaining connection is checked, so a-rdp connections added for u1 by earlier
        // tests must be gone as well.
        connections.values().forEach(c -> assertFalse(((JSONObject) c).getJSONObject("parameters")
                .getString("assetId").equals("a-rdp")));
    }
}
