/*
 * Reports Guacamole sessions to Jumpserver and uploads their recordings. Registration runs
 * synchronously. Upload, finish and file-action work is wrapped in JumpserverSession items and put
 * on a shared blocking queue, and handle() must be running for that queue to be drained, each item
 * on its own thread. Failed items go back on the queue with a growing delay until a per-type error
 * limit is reached. Connection and user data come from the static ConnectionMap and UserMap, keyed
 * by tunnel UUID and user id. Finish processing removes the ConnectionMap and ActiveTunnels
 * entries.
 */
package org.apache.guacamole.auth.jumpserver.session;

import com.google.inject.Inject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.auth.jumpserver.JumpserverEnvironment;
import org.apache.guacamole.auth.jumpserver.api.JumpserverService;
import org.apache.guacamole.auth.jumpserver.api.User;
import org.apache.guacamole.auth.jumpserver.configuration.ActiveTunnels;
import org.apache.guacamole.auth.jumpserver.configuration.ConnectionMap;
import org.apache.guacamole.auth.jumpserver.configuration.ForwardPort;
import org.apache.guacamole.auth.jumpserver.configuration.UserMap;
import org.apache.guacamole.auth.jumpserver.register.ReplayStorage;
import org.apache.guacamole.auth.jumpserver.utils.ExecuteUtil;
import org.apache.guacamole.auth.jumpserver.utils.ForwardPortUtil;
import org.apache.guacamole.auth.jumpserver.utils.StringUtil;
import org.apache.guacamole.net.auth.Connection;
import org.apache.guacamole.net.event.FileOperationEvent;
import org.apache.guacamole.protocol.GuacamoleConfiguration;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JumpserverSessionService {
    private final static Logger logger = LoggerFactory.getLogger(JumpserverSessionService.class);

    /**
     * session队列 , 进行session的处理
     */
    private BlockingQueue<JumpserverSession> queue = new LinkedBlockingQueue<>();

    @Inject
    private JumpserverEnvironment environment;
    @Inject
    private JumpserverService jumpserverService;
    @Inject
    private RecordService recordService;


    /**
     * 处理session队列
     */
    public void handle() {
        // A single dispatcher thread loops without exit and starts a new worker thread per polled
        // item. Items therefore run concurrently and need not complete in queue order.
        new Thread(() -> {
            logger.info("开始处理Session队列");
            while (true) {
                try {
                    JumpserverSession session = getSession();
                    // getSession already waits up to 500 ms, so an empty queue is checked again
                    // roughly every 2.5 s.
                    if (session == null) {
                        this.sleep(2000);
                        continue;
                    }

                    Thread thread = new Thread(() -> {
                        logger.info("Session Type: " + session.getType());
                        // This class queues only UPLOAD, FINISH and FILE_ACTION items; any other
                        // type falls to default and is dropped.
                        switch (session.getType()) {
                            case UPLOAD:
                                uploadSessionRecord(session);
                                break;
                            case FINISH:
                                terminalSession(session);
                                break;
                            case FILE_ACTION:
                                uploadSessionFileAction(session);
                                break;
                            default:
                                break;
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    logger.error("处理队列时出错, " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * 创建session , 向Jumpserver注册该session
     *
     * @param uuid
     * @throws GuacamoleException
     */
    void createSession(String uuid) throws GuacamoleException {
        // A null storage type aborts registration before Jumpserver is contacted.
        ReplayStorage replayStorage = ReplayStorage.get();
        if (replayStorage.getType() == null) {
            logger.error("注册Session失败: 未正确获取到存储配置。");
            throw new GuacamoleException("注册Session失败: 未正确获取到存储配置。");
        }


        Connection connection = ConnectionMap.get(uuid);
        if (connection == null) {
            logger.error("注册Session失败: 连接信息丢失。");
            throw new GuacamoleException("注册Session失败: 连接信息丢失。");
        }

        Map<String, String> body = new HashMap<>();
        body.put("id", uuid);
        body.put("login_from", "WT");
        body.put("is_finished", "false");
        // Protocol defaults to rdp and is changed only when the configuration's protocol is vnc,
        // so any other protocol is reported as rdp.
        body.put("protocol", "rdp");
        body.put("date_start", getUTCTimeString());

        GuacamoleConfiguration configuration = connection.getConfiguration();

        body.put("asset", configuration.getParameter("asset"));
        body.put("org_id", configuration.getParameter("orgId"));
        if (StringUtil.equals(configuration.getProtocol(), "vnc")) {
            body.put("protocol", "vnc");
        }

        String systemUser = configuration.getParameter("username");
        String systemUserId = configuration.getParameter("systemUserId");
        // Falls back to the system user id when no username parameter is set, so system_user holds
        // either a name or an id.
        if (StringUtil.isBlank(systemUser)) {
            systemUser = systemUserId;
        }
        body.put("system_user", systemUser);

        String userId = configuration.getParameter("userId");
        String assetId = configuration.getParameter("assetId");

        // Requires UserMap to hold an entry for this userId; otherwise reading from user throws.
        User user = UserMap.get(userId);
        String userName = user.getUsername();
        String name = user.getName();

        // Formats as name (username); for example, name Admin with username admin gives Admin
        // (admin).
        body.put("user", name + " (" + userName + ")");
        body.put("user_id", userId);
        body.put("asset_id", assetId);
        body.put("system_user_id", systemUserId);
        String remoteAddr = user.getForwarded();
        body.put("remote_addr", remoteAddr);

        JumpserverSession session = new JumpserverSession();
        session.setType(JumpserverSession.Type.CREATE);
        session.setBody(body);

        // The map file is created only after Jumpserver accepts the session, so a rejection throws
        // before any recording bookkeeping.
        if (!jumpserverService.createSession(session)) {
            throw new GuacamoleException("注册Session失败");
        }

        String recordPath = configuration.getParameter("recording-path");
        String recordName = configuration.getParameter("recording-name");

        recordService.createMapFile(uuid, recordPath, recordName);
    }

    /**
     * 上传session录像
     *
     * @param uuid
     */
    void uploadSessionRecord(String uuid) {
        logger.info("uploadSessionRecord: " + uuid);

        // A storage type equal to the string "null" turns off recording upload, and nothing is
        // queued.
        if ("null".equals(ReplayStorage.get().getType())) {
            logger.info("storage type: " + ReplayStorage.get().getType());
            return;
        }

        Connection connection = ConnectionMap.get(uuid);
        if (connection == null) {
            logger.error("connection is null");
            return;
        }

        JumpserverSession session = new JumpserverSession();
        session.setUuid(uuid);
        session.setType(JumpserverSession.Type.UPLOAD);

        GuacamoleConfiguration configuration = connection.getConfiguration();
        if (configuration == null) {
            logger.error("configuration is null");
            return;
        }
        String recordingPath = configuration.getParameter("recording-path");
        String recordingName = configuration.getParameter("recording-name");
        session.putOther("recording-path", recordingPath);
        session.putOther("recording-name", recordingName);

        // 重命名录像文件
        File sessionReplayFile = recordService.renameRecordFile(recordingPath, recordingName, uuid);
        // A null result from renameRecordFile leaves nothing to upload, so no UPLOAD item is
        // queued.
        if (sessionReplayFile == null) {
            return;
        }

        session.putOther("replay-file-path", sessionReplayFile.getAbsolutePath());
        session.putOther("replay-file-name", sessionReplayFile.getName());


        // The recording date comes from ConnectionMap's timestamp for this uuid, not the current
        // time, and is formatted in UTC as yyyy-MM-dd.
        DateTime dt = new DateTime(ConnectionMap.getTimestamp(uuid), DateTimeZone.UTC);
        session.putOther("recording-date", dt.toString("yyyy-MM-dd"));

        logger.info("插入队列: " + session);
        queue.offer(session);
    }

    /**
     * 结束session
     *
     * @param uuid
     */
    void finishSession(String uuid) {
        // Only the end time and finished flag are sent. Port release, drive cleanup and map
        // removal happen when terminalSession processes the queued FINISH item.
        Connection connection = ConnectionMap.get(uuid);
        if (connection == null) {
            logger.error("connection is null");
            return;
        }

        Map<String, String> body = new HashMap<>();
        body.put("is_finished", "true");
        body.put("date_end", getUTCTimeString());

        JumpserverSession session = new JumpserverSession();
        session.setUuid(uuid);
        session.setType(JumpserverSession.Type.FINISH);
        session.setBody(body);

        // The port is carried on the item so that terminalSession can release the forwarded port.
        String port = connection.getConfiguration().getParameter("port");
        session.putOther("port", port);

        queue.offer(session);
    }

    /**
     * 处理上传录像
     *
     * @param session
     */
    private void uploadSessionRecord(JumpserverSession session) {
        // replay-file-path was set by uploadSessionRecord(String) from the renamed recording file.
        String path = session.getOther("replay-file-path");
        File file = new File(path);
        logger.info("录像文件:" + file.getAbsolutePath());

        // 压缩文件
        File compressFile = recordService.compressReplayFile(file);
        // With a limit of 1, an item whose error count starts at 0 is re-queued once after a 1 s
        // sleep. A second failure drops it.
        if (compressFile == null) {
            offerError(session, 1);
            return;
        }
        logger.info("压缩文件:" + compressFile.getAbsolutePath());

        // 上传文件
        if (recordService.uploadFile(session, compressFile)) {
            // Only the compressed copy is deleted here, and only after a successful upload.
            recordService.deleteFile(compressFile);
        } else {
            offerError(session, 1);
        }
    }

    /**
     * 更新session
     *
     * @param session
     */
    private void terminalSession(JumpserverSession session) {
        try {
            // A rejected finish update retries through offerError with a limit of 10. The
            // forwarded port and the map entries are kept until the update succeeds or the retries
            // run out.
            if (!jumpserverService.terminalSession(session)) {
                offerError(session);
                return;
            }

            String uuid = session.getUuid();

            try {
                String port = session.getOther("port");
                // Integer.valueOf throws on a null or non-numeric port. The surrounding catch
                // turns that into a warning, so drive cleanup and map removal still run.
                ForwardPort forwardPort = ForwardPortUtil.get(Integer.valueOf(port));
                if (forwardPort == null) {
                    logger.warn("ForwardPort 为空，port: " + port);
                } else {
                    // 关闭本地Server
                    ForwardPortUtil.stop(forwardPort);
                }
                // The port entry is removed even when no ForwardPort was registered for it.
                ForwardPortUtil.remove(Integer.valueOf(port));
            } catch (Exception e) {
                logger.warn("ForwardPort释放失败", e);
            }

            try {
                // Reads drive-path from the connection still held in ConnectionMap. Only
                // GuacamoleException is caught here, so other exceptions reach the outer catch,
                // which re-queues the item.
                String driverPath = ConnectionMap.get(uuid).getConfiguration().getParameter("drive-path");
                logger.info("开始清理Drive: " + driverPath);
                if (StringUtil.equals(environment.getClearDriveSession(), "true")) {
                    // 删除drive目录，路径作为位置参数传入shell
                    if (StringUtil.isNotBlank(driverPath)) {
                        // The path is passed to the shell as $1 rather than spliced into the
                        // command string, so spaces or quotes stay within one argument. The
                        // contents are removed and the directory itself stays.
                        ExecuteUtil.exec(new String[]{"/bin/sh", "-c", "rm -rf \"$1\"/*", "sh", driverPath});
                    }
                }
            } catch (GuacamoleException e) {
                logger.warn("清理Drive失败", e);
            }

            // 删除Connection及Tunnel
            ConnectionMap.remove(uuid);
            ActiveTunnels.remove(uuid);
        } catch (Exception e) {
            offerError(session);
            logger.error("更新Session失败", e);
        }
    }

    /**
     * 从队列获取session , 等待500ms超时
     *
     * @return JumpserverSession
     */
    private JumpserverSession getSession() {
        try {
            // Waits up to 500 ms. An interrupt is logged and treated like an empty queue.
            return queue.poll(500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            logger.warn("队列取值超时");
        }
        return null;
    }

    /**
     * session 插入队列 , 错误最大次数为10
     *
     * @param session
     */
    private void offerError(JumpserverSession session) {
        offerError(session, 10);
    }

    /**
     * session 插入队列
     *
     * @param session
     * @param max     错误最大次数
     */
    private void offerError(JumpserverSession session, int max) {
        // Example with max 10: a first failure has count 0, sleeps 1 s and is re-queued with count
        // 1. The tenth retry sleeps 10 s, and a further failure at count 10 drops the item. The
        // sleep blocks the worker thread, not the dispatcher.
        int count = session.getError();
        if (count < max) {
            count++;
            session.setError(count);
            this.sleep(count * 1000);
            queue.offer(session);
        } else {
            // When a FINISH item is dropped, its connection and tunnel entries are still removed
            // from the maps.
            if (session.getType().equals(JumpserverSession.Type.FINISH)) {
                ConnectionMap.remove(session.getUuid());
                ActiveTunnels.remove(session.getUuid());
            }
        }
    }

    /**
     * 休眠
     *
     * @param time
     */
    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            logger.warn("Sleep出错");
        }
    }

    private String getUTCTimeString() {
        // Formats the current UTC time as date and time with a fixed +0000 suffix, the form sent
        // as date_start and date_end.
        DateTime dt = new DateTime(DateTimeZone.UTC);
        return dt.toString("yyyy-MM-dd HH:mm:ss +0000");
    }

    /**
     * Builds the file-action record synchronously from the connection and user, then queues it.
     * Operation and filename are taken directly from the event.
     */
    void uploadSessionFileOperationRecord(FileOperationEvent fileEvent) {
        String uuid = fileEvent.getTunnel().getUUID().toString();

        Connection connection = ConnectionMap.get(uuid);
        if (connection == null) {
            logger.error("connection is null, file operation record failure");
            return;
        }

        String filename = fileEvent.getFilename();
        String operation = fileEvent.getOperation();

        GuacamoleConfiguration configuration = connection.getConfiguration();

        Map<String, String> body = new HashMap<>();
        // "user": "admin (admin)",
        String uid = configuration.getParameter("userId");
        User user = UserMap.get(uid);
        // Same name (username) form as in createSession, built by placeholder replacement; it
        // requires a UserMap entry for uid.
        body.put("user", "{name} ({username})"
                .replace("{name}", user.getName())
                .replace("{username}", user.getUsername()));

        body.put("asset", configuration.getParameter("asset"));
        body.put("org_id", configuration.getParameter("orgId"));
        // Unlike createSession, system_user here comes from the systemUserName parameter, with no
        // fallback to an id.
        body.put("system_user", configuration.getParameter("systemUserName"));
        body.put("remote_addr", user.getForwarded());
        body.put("operate", operation);
        body.put("filename", filename);
        body.put("data_start", getUTCTimeString());

        // The success flag is sent as the string true or false.
        body.put("is_success", fileEvent.isSuccess() + "");

        JumpserverSession session = new JumpserverSession();
        session.setUuid(uuid);
        session.setType(JumpserverSession.Type.FILE_ACTION);
        session.setBody(body);

        queue.offer(session);
    }

    /**
     * Called by the dispatcher for FILE_ACTION items. A rejected upload is retried up to 10 times
     * through offerError.
     */
    void uploadSessionFileAction(JumpserverSession session) {
        if (!jumpserverService.uploadSessionFileAction(session)) {
            offerError(session);
        }
    }
}
