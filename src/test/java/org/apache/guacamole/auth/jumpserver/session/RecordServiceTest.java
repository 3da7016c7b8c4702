/*
 * Plants three leftover recordings under WORK's record folder (an already gzipped <id>.gz, a plain
 * <id>.replay, and a raw file tied to its session only by the name of an empty .map file) and then
 * constructs a JumpserverAuthenticationProvider. It waits for has_replay "true" on each session,
 * checks each uploaded replay's text and waits for the folder to empty.
 */
package org.apache.guacamole.auth.jumpserver.session;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.apache.guacamole.auth.jumpserver.JumpserverAuthenticationProvider;
import org.apache.guacamole.auth.jumpserver.Stands;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.apache.guacamole.auth.jumpserver.Stands.*;
import static org.junit.Assert.assertEquals;

/**
 * Recordings left in the record folder are uploaded again at start, whatever stage they stopped at.
 */
public class RecordServiceTest {

    @BeforeClass
    public static void start() throws Exception {
        Stands.start();
    }

    @Test
    public void leftoverRecordingsAreUploadedAtStart() throws Exception {
        File dir = new File(WORK, "record/2026-01-02");
        dir.mkdirs();
        String gz = UUID.randomUUID().toString();
        String replay = UUID.randomUUID().toString();
        String raw = UUID.randomUUID().toString();
        for (String uuid : new String[]{gz, replay, raw}) {
            // JumpserverCore answers 400 to a replay whose id is not among the received sessions,
            // so each id is entered first.
            core.received.getJSONObject("sessions").put(uuid, new JSONObject().fluentPut("id", uuid));
        }
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, gz + ".gz")))) {
            out.write("compressed".getBytes(StandardCharsets.UTF_8));
        }
        Files.write(new File(dir, replay + ".replay").toPath(), "renamed".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "connection-1").toPath(), "raw".getBytes(StandardCharsets.UTF_8));
        // The name connection-1-to-<id>.map links the raw file connection-1 to session <id>.
        new File(dir, "connection-1-to-" + raw + ".map").createNewFile();

        new JumpserverAuthenticationProvider();
        for (String uuid : new String[]{gz, replay, raw}) {
            await(() -> "true".equals(core.received.getJSONObject("sessions").getJSONObject(uuid).getString("has_replay")));
        }
        // Gunzipping once gives the planted text, so the .gz file was sent as it was and not
        // compressed a second time.
        assertEquals("compressed", JumpserverListenerTest.gunzip(new File(WORK, "replays/" + gz + ".replay.gz")));
        assertEquals("renamed", JumpserverListenerTest.gunzip(new File(WORK, "replays/" + replay + ".replay.gz")));
        assertEquals("raw", JumpserverListenerTest.gunzip(new File(WORK, "replays/" + raw + ".replay.gz")));
        await(() -> dir.list().length == 0);
    }
}
