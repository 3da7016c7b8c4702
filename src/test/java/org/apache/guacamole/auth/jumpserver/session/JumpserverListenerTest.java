/*
 * Drives sessions through the host's tunnel calls and checks what reaches the core. Opening a
 * tunnel registers an unfinished session, and closing it uploads a gzipped replay, marks the
 * session finished and removes its map, recording and drive files. A kill task handed out by the
 * core closes the tunnel and is reported finished, and file-transfer events become FTP log
 * entries. All tests log in once as admin and each adds a new RDP connection for u1.
 */
package org.apache.guacamole.auth.jumpserver.session;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.apache.guacamole.auth.jumpserver.Stands;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.apache.guacamole.auth.jumpserver.Stands.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Sessions through the host's tunnels: register, finish with replay, kill task, file transfers.
 */
public class JumpserverListenerTest {

    private static String token;

    @BeforeClass
    public static void start() throws Exception {
        Stands.start();
        token = login("sessionid=admin-session");
    }

    private static JSONObject addRdp() throws Exception {
        String id = call("POST", HOST + "/ext/jumpserver/asset/add?user_id=u1&asset_id=a-rdp&system_user_id=s-rdp").getString("result");
        // The connection ID is put into its parameters so that recording file names can be built
        // from one object.
        return connections(token).getJSONObject(id).getJSONObject("parameters").fluentPut("id", id);
    }

    private static String open(String id) throws Exception {
        // Opening a tunnel answers its uuid, which is also the session ID the core records.
        return call("POST", HOST + "/tunnel?token=" + token + "&id=" + id).getString("uuid");
    }

    private static JSONObject session(String uuid) {
        // The core keeps sessions keyed by uuid; tests later wait for changes on the same object
        // returned here.
        return core.received.getJSONObject("sessions").getJSONObject(uuid);
    }

    static String gunzip(File file) throws Exception {
        try (Scanner scanner = new Scanner(new GZIPInputStream(new FileInputStream(file)), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Test
    public void aTunnelIsASessionFinishedWithItsReplay() throws Exception {
        JSONObject p = addRdp();
        String uuid = open(p.getString("id"));
        JSONObject session = session(uuid);
        // Flags are compared as strings, in the form the core recorded them.
        assertEquals("false", session.getString("is_finished"));
        assertEquals("Administrator (admin)", session.getString("user"));
        assertEquals("127.0.0.1", session.getString("remote_addr"));
        assertEquals("rdp", session.getString("protocol"));
        assertEquals("Administrator", session.getString("system_user"));
        assertEquals("windows-rdp", session.getString("asset"));
        // While the tunnel is open, a map file named by the connection ID, -to- and the session
        // uuid sits next to the recording.
        File map = new File(p.getString("recording-path"), p.getString("id") + "-to-" + uuid + ".map");
        assertTrue(map.exists());
        File drive = new File(p.getString("drive-path"), "left.txt");
        // A file left in the drive folder must be removed once the session ends.
        assertTrue(drive.getParentFile().mkdirs() && drive.createNewFile());
        // Keeps the tunnel open for 1.5 seconds before it is closed.
        Thread.sleep(1500);

        call("DELETE", HOST + "/tunnel/" + uuid);
        // has_replay and is_finished are set only after the upload, which finishes after the close
        // returns, so both are awaited.
        await(() -> "true".equals(session.getString("has_replay")) && "true".equals(session.getString("is_finished")));
        File replay = new File(WORK, "replays/" + uuid + ".replay.gz");
        // The stored replay is gzip of Guacamole protocol text that starts with a ready
        // instruction and contains sync instructions.
        assertTrue(gunzip(replay).startsWith("5.ready,"));
        assertTrue(gunzip(replay).contains("4.sync,"));
        await(() -> !drive.exists());
        assertFalse(map.exists());
        // The recording named by the connection ID is gone after the upload.
        assertFalse(new File(p.getString("recording-path"), p.getString("id")).exists());
    }

    @Test
    public void aKillTaskFromTheHeartbeatClosesTheTunnel() throws Exception {
        String uuid = open(addRdp().getString("id"));
        // The core queues a kill task for this session, to be handed out on a later heartbeat.
        JSONObject task = call("POST", CORE + "/admin/kill?session=" + uuid);

        // The host's list of open tunnels stops naming the uuid once the task has been applied.
        await(() -> !((JSONArray) call("GET", HOST + "/tunnel", null)).contains(uuid));
        JSONObject finished = (JSONObject) core.received.getJSONArray("tasks").stream()
                .filter(t -> ((JSONObject) t).getString("id").equals(task.getString("id"))).findAny().get();
        await(() -> finished.getBooleanValue("is_finished"));
        // At least one heartbeat must have listed the session while it was open.
        assertTrue(core.received.getJSONArray("heartbeats").stream()
                .anyMatch(h -> ((JSONObject) h).getJSONArray("sessions").contains(uuid)));
        await(() -> "true".equals(session(uuid).getString("is_finished")));
    }

    @Test
    public void fileTransfersGoToTheFtpLog() throws Exception {
        String uuid = open(addRdp().getString("id"));
        // success=false must come through as is_success false in the log entry.
        call("POST", HOST + "/tunnel/" + uuid + "/file?name=report.docx&operation=Download&success=false");
        call("DELETE", HOST + "/tunnel/" + uuid);

        // The log entry is awaited because it reaches the core after the tunnel has closed.
        await(() -> core.received.getJSONArray("ftp_logs").stream()
                .anyMatch(l -> "report.docx".equals(((JSONObject) l).getString("filename"))));
        JSONObject log = (JSONObject) core.received.getJSONArray("ftp_logs").stream()
                .filter(l -> "report.docx".equals(((JSONObject) l).getString("filename"))).findAny().get();
        assertEquals("Download", log.getString("operate"));
        assertEquals("false", log.getString("is_success"));
        // system_user in the FTP log is the system user's name, while the session record carried
        // its login username.
        assertEquals("rdp-admin", log.getString("system_user"));
        assertEquals("Administrator (admin)", log.getString("user"));
    }
}
