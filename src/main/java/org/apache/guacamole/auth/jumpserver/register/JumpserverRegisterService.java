/*
 * Starts this extension's link to the Jumpserver server: default flags, stored access key,
 * terminal registration, a sync of terminal settings, a heartbeat and drive cleanup. init() runs
 * these in order; registration, config sync and heartbeat each get their own endless background
 * thread, and the last two wait until AccessKey.validate() passes. The JumpserverSetting,
 * ReplayStorage and AccessKey singletons hold the shared state that the threads write and other
 * code reads. Heartbeat replies can carry kill-session tasks, which close tunnels held in
 * ActiveTunnels.
 */
package org.apache.guacamole.auth.jumpserver.register;

import com.alibaba.fastjson.JSONObject;
import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.auth.jumpserver.JumpserverEnvironment;
import org.apache.guacamole.auth.jumpserver.api.JumpserverService;
import org.apache.guacamole.auth.jumpserver.api.ServiceAccount;
import org.apache.guacamole.auth.jumpserver.api.SessionTask;
import org.apache.guacamole.auth.jumpserver.api.Terminal;
import org.apache.guacamole.auth.jumpserver.api.TerminalConfig;
import org.apache.guacamole.auth.jumpserver.api.TerminalReplayStorage;
import org.apache.guacamole.auth.jumpserver.api.User;
import org.apache.guacamole.auth.jumpserver.configuration.ActiveTunnels;
import org.apache.guacamole.auth.jumpserver.configuration.ConnectionMap;
import org.apache.guacamole.auth.jumpserver.utils.CodingUtil;
import org.apache.guacamole.auth.jumpserver.utils.ExecuteUtil;
import org.apache.guacamole.auth.jumpserver.utils.StringUtil;
import org.apache.guacamole.net.GuacamoleTunnel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注册服务
 */
public class JumpserverRegisterService {

    private static final Logger logger = LoggerFactory.getLogger(JumpserverRegisterService.class);

    @Inject
    private JumpserverEnvironment environment;

    @Inject
    private JumpserverService jumpserverService;

    // api服务心跳间隔，默认 30 秒
    private static long API_HEART_BEAT_INTERVAL = 30 * 1000;

    // api服务心跳启动时间
    private static final String API_HEART_BEAT_BOOT_TIME = System.currentTimeMillis() + "";

    /**
     * Pattern for the timestamp appended directly to the key file path, with no separator, when an
     * old key file is backed up.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss";

    /**
     * Single thread, used only by the hourly drive cleanup.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    /**
     * Order matters: defaults are set before the config thread can overwrite them, and a stored
     * key is read before getAccessKey decides whether to register. If a stored key passes
     * AccessKey.validate(), this call blocks until the server answers the profile check.
     */
    public void init() {
        // 设置默认设置
        setDefaultSetting();

        // 1. 读取access key文件，启用本地配置
        readAccessKey();

        // 2. 获取access key
        getAccessKey();

        // 3. 同步配置
        getTerminalConfig();

        // 4. 连接心跳
        keepHeartbeat();

        // 5. 清理
        clearDrive();
    }

    /**
     * 设置默认配置
     */
    private void setDefaultSetting() {
        // Flags are only turned on, and only when the environment value is exactly "true"
        // (case-sensitive; a null value counts as off). Nothing here sets a flag back to false.
        JumpserverSetting setting = JumpserverSetting.get();

        if ("true".equals(environment.getRemoteAppCopyPasteEnable())) {
            setting.setEnableRemoteAppCopyPaste(true);
            logger.info("默认开启Remote App复制粘贴");
        }
        if ("true".equals(environment.getRemoteAppUploadDownloadEnable())) {
            setting.setEnableRemoteAppUploadDownload(true);
            logger.info("默认开启Remote App上传下载");
        }

        if ("true".equals(environment.getDisableAllCopyPaste())) {
            setting.setDisableAllCopyPaste(true);
            logger.info("默认配置全局复制粘贴禁用");
        }

        if ("true".equals(environment.getDisableAllUploadDownload())) {
            setting.setDisableAllUploadDownload(true);
            logger.info("默认配置全局上传下载禁用");
        }
    }

    /**
     * 读取Access Key
     */
    private void readAccessKey() {
        // 获取path
        String path = environment.getKeyFilePath();
        // With no key file, the AccessKey is left unset and getAccessKey registers a new terminal.
        File file = new File(path);
        if (!file.exists()) {
            logger.info("Key文件不存在");
            return;
        }
        //创建BufferReader对象
        try (BufferedReader br = new BufferedReader(new FileReader(file))){
            //定义行字符串
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = br.readLine()) != null) {
                // Lines are trimmed and joined with no separator, so Base64 text that is wrapped
                // over several lines joins back into one string.
                builder.append(line.trim());
            }
            String base64 = builder.toString();
            // An empty or blank file is treated like a missing one.
            if ("".equals(base64.trim())) {
                return;
            }
            // The decoded text must be ServiceAccount JSON, the same form writeAccessKey stores.
            // Bad Base64 or JSON is caught below and logged, and startup goes on to registration.
            convertAccessKey(CodingUtil.base64Decoding(base64));
            logger.info("读取Key文件成功");
        } catch (Exception e) {
            logger.error("读取Key文件失败", e);
        }
    }

    /**
     * 获取Access Key
     */
    private void getAccessKey() {
        // A stored key skips registration only if it passes the local check and the server then
        // returns a non-null profile.
        if (AccessKey.validate()) {
            // 重启时校验access key
            if (validateAccessKey()) {
                logger.info("AccessKey验证成功");
                return;
            }
        }
        // 注册终端线程
        Thread thread = new Thread(() -> {
            try {
                String name;
                try {
                    String hostname = "[Gua]" + InetAddress.getLocalHost().getHostName();
                    // The name is cut to at most 32 characters. For example, a 40-character host
                    // name plus the 5-character prefix gives 45 characters, and the first 32 are
                    // kept.
                    name = hostname.substring(0, Math.min(hostname.length(), 32));
                } catch (UnknownHostException uhe) {
                    name = "UnknownHost";
                }
                String comment = "From Guacamole Jumpserver Extension";
                // Retries every 10 seconds until the server returns a terminal whose service
                // account gives a valid AccessKey; only then is the key saved and the loop left.
                while (true) {
                    // A failed attempt (e.g. the server unreachable) is logged and retried.
                    try {
                        Terminal terminal = jumpserverService.getRegisterTerminal(name, comment);
                        if (terminal != null) {
                            // 解析access key
                            convertAccessKey(terminal.getServiceAccount());
                            if (AccessKey.validate()) {
                                // Stores serviceAccount.toString(), so readAccessKey can parse it
                                // on a later start only if that string is ServiceAccount JSON.
                                writeAccessKey(terminal.getServiceAccount().toString());
                                logger.info("注册终端成功");
                                break;
                            }
                        }
                    } catch (Exception e) {
                        logger.error("注册终端失败", e);
                    }
                    sleep(10 * 1000L);
                }
            } catch (Exception e) {
                logger.error("注册终端失败", e);
            }
        });
        thread.start();
    }

    /**
     * 同步jumpserver终端配置
     */
    private void getTerminalConfig() {
        // 同步配置线程
        Thread thread = new Thread(() -> {
            // Outer loop: after each attempt, successful or not, it waits a minute and fetches the
            // config again. terminalConfig is reset to null on every pass, so the inner wait
            // starts over each time.
            while (true) {
                try {
                    TerminalConfig terminalConfig = null;
                    // 等待注册终端并获取到配置
                    while (true) {
                        // Polls once a second. The config is requested only after registration or
                        // a stored key has made AccessKey valid.
                        if (AccessKey.validate()) {
                            logger.info("开始获取终端配置");
                            terminalConfig = jumpserverService.getTerminalConfig();
                        } else {
                            logger.warn("等待注册终端");
                        }
                        if (terminalConfig != null) {
                            break;
                        }
                        sleep(1000L);
                    }
                    logger.info("获取终端配置成功");
                    JumpserverSetting setting = JumpserverSetting.get();
                    // 全局粘贴复制
                    if (terminalConfig.getTerminalDisableAllCopyPaste() != null) {
                        setting.setDisableAllCopyPaste(terminalConfig.getTerminalDisableAllCopyPaste());
                        if (setting.isDisableAllCopyPaste()) logger.info("终端配置：全局禁用复制粘贴");
                    }
                    // 全局上传下载
                    if (terminalConfig.getTerminalDisableAllUploadDownload() != null) {
                        setting.setDisableAllUploadDownload(terminalConfig.getTerminalDisableAllUploadDownload());
                        if (setting.isDisableAllUploadDownload()) logger.info("终端配置：全局禁用上传下载");
                    }

                    // 录像保存配置
                    ReplayStorage replayStorage = ReplayStorage.get();
                    // Every replay storage field is copied from the server's config into the
                    // ReplayStorage singleton on each sync, replacing earlier values. Any
                    // exception, including one from a missing storage section, is caught below and
                    // retried a minute later.
                    TerminalReplayStorage terminalReplayStorage = terminalConfig.getTerminalReplayStorage();
                    replayStorage.setType(terminalReplayStorage.getType());
                    replayStorage.setContainerName(terminalReplayStorage.getContainerName());
                    replayStorage.setAccountName(terminalReplayStorage.getAccountName());
                    replayStorage.setAccountKey(terminalReplayStorage.getAccountKey());
                    replayStorage.setEndpointSuffix(terminalReplayStorage.getEndpointSuffix());
                    replayStorage.setRegion(terminalReplayStorage.getRegion());
                    replayStorage.setBucket(terminalReplayStorage.getBucket());
                    replayStorage.setAccessKey(terminalReplayStorage.getAccessKey());
                    replayStorage.setSecretKey(terminalReplayStorage.getSecretKey());
                    replayStorage.setEndpoint(terminalReplayStorage.getEndpoint());
                    replayStorage.setProtocol(terminalReplayStorage.getProtocol());
                    replayStorage.setSigner(terminalReplayStorage.getSigner());
                    logger.info("录像存储方式: " + replayStorage.getType());

                } catch (Exception e) {
                    logger.error("获取终端配置失败", e);
                }
                // 每分钟获取一次配置更新
                sleep(60 * 1000L);
            }
        });
        thread.start();
    }

    /**
     * 签名心跳保活
     */
    private void keepHeartbeat() {
        // 保活线程
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    if (AccessKey.validate()) {
                        // Sends the boot time, which is fixed when the class loads and so is the
                        // same on every beat, along with the current ConnectionMap keys. Runs
                        // every API_HEART_BEAT_INTERVAL milliseconds (30 seconds).
                        List<SessionTask> list = jumpserverService.getHeartbeat(API_HEART_BEAT_BOOT_TIME, ConnectionMap.keys());
                        if (list != null) {
                            logger.info("心跳成功: " + list);
                            closeTunnel(list);
                        }
                    } else {
                        logger.info("等待心跳，AccessKey验证未通过");
                    }
                } catch (Exception e) {
                    logger.error("心跳异常", e);
                }
                sleep(API_HEART_BEAT_INTERVAL);
            }
        });
        thread.start();
    }

    /**
     * 关闭通道
     * @param list session task list
     */
    private void closeTunnel(List<SessionTask> list) {
        // Only kill-session tasks are acted on, and their args hold the tunnel UUID. The task is
        // reported done via terminalTask only after an open tunnel has been closed and removed, so
        // a missing or already-closed tunnel is never reported. Each task's exceptions are caught
        // on their own, so one failure does not stop the rest.
        list.forEach(task -> {
            logger.debug("name: {}, args: {}", task.getName(), task.getArgs());
            if (task.isKillSessionTask()) {
                String uuid = task.getArgs();
                try {
                    GuacamoleTunnel tunnel = ActiveTunnels.get(uuid);
                    if (tunnel != null && tunnel.isOpen()) {
                        tunnel.close();
                        ActiveTunnels.remove(uuid);
                        if (jumpserverService.terminalTask(task.getId())) {
                            logger.info("关闭通道成功, tunnel: " + uuid);
                        }
                    }
                } catch (Exception e) {
                    logger.error("通道关闭异常, tunnel: " + uuid, e);
                }
            }
        });
    }

    private void convertAccessKey(String json) {
        // A JSON null, or empty input, gives a null ServiceAccount, which is logged; the AccessKey
        // is then left as it was.
        ServiceAccount serviceAccount = JSONObject.parseObject(json, ServiceAccount.class);
        if (serviceAccount == null) {
            logger.error("转换AccessKey失败，JSON: " + json);
            return;
        }
        convertAccessKey(serviceAccount);
    }

    private void convertAccessKey(ServiceAccount serviceAccount) {
        // Copies the id and secret into the shared AccessKey singleton. A service account with no
        // access key throws here, and the caller's catch handles it.
        AccessKey.get().setId(serviceAccount.getAccessKey().getId());
        AccessKey.get().setSecret(serviceAccount.getAccessKey().getSecret());
    }

    private void writeAccessKey(String json) {
        // Null or blank input writes nothing and leaves any existing key file as it is.
        if (json == null || "".equals(json.trim())) {
            return;
        }
        try {
            File dir = new File(environment.getKeyDir());
            // existDir is true if the directory was already there or was just created.
            boolean existDir = dir.exists() || dir.mkdirs(); // 创建key存放目录，不存在时创建

            String keyFilePath = environment.getKeyFilePath();
            File file = new File(keyFilePath);
            if (file.exists()) {
                String bakFilePath = keyFilePath + new SimpleDateFormat(DATE_FORMAT).format(new Date());
                File bakFile = new File(bakFilePath);
                // 备份原Key文件
                if (file.renameTo(bakFile)) {
                    logger.info("原Access key备份到 " + bakFilePath);
                }
            }
            // The file is created only when the directory is usable. If it is not, the FileWriter
            // still tries to open the file, and any failure is logged below.
            if (!file.exists() && existDir) {
                // 创建key文件
                boolean success = file.createNewFile();
                if (!success) {
                    logger.error("创建Key文件失败");
                    return;
                }
            }
            // 写入Key
            try (FileWriter fileWriter = new FileWriter(file)) {
                // Base64-encoded so that readAccessKey's decoding gives back the same JSON.
                String base64 = CodingUtil.base64Encoding(json);
                fileWriter.write(base64);
                fileWriter.flush();
            }

        } catch (Exception e) {
            logger.error("写Key文件失败", e);
        }
    }

    /**
     * drive 清理
     */
    private void clearDrive() {
        String schedule = environment.getClearDriveSchedule(); // 清理日期
        String drivePath = environment.getDrivePath(); // drive 路径
        // Cleanup is scheduled only when both the drive path and the schedule are non-blank.
        if (!StringUtil.isNotBlank(drivePath) || !StringUtil.isNotBlank(schedule)) {
            return;
        }
        // Runs first an hour after startup, then every hour.
        executor.scheduleAtFixedRate(() -> {
            try {
                logger.info("开始清理" + drivePath);
                // Runs find through /bin/sh. It deletes entries under drivePath whose names
                // contain a dot and that were modified more than schedule days ago; for example,
                // schedule "7" becomes "-mtime +7".
                ExecuteUtil.exec(new String[]{"/bin/sh", "-c", "find " + drivePath + " -mtime +"  + schedule.trim() + " -name \"*.*\" -exec rm -Rf {} \\;"});
            } catch (GuacamoleException e) {
                logger.warn("清理Drive失败", e);
            }
        }, 1,1, TimeUnit.HOURS);
    }

    /**
     * An interrupt only logs a warning and ends this pause early; the calling loops keep running.
     */
    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            logger.warn("Sleep出错");
        }
    }

    /**
     * 验证 Access Key
     * @return true：已验证成功  false：还未验证
     */
    private boolean validateAccessKey() {
        // Returns true for a non-null profile and false for null. An exception leads to another
        // try after 10 seconds, with no limit on tries, which holds up init() the whole time.
        while (true) {
            try {
                User user = jumpserverService.getProfile();
                return user != null;
            } catch (Exception e) {
                logger.error("校验access key异常" + e);
                sleep(10 * 1000L);
            }
        }
    }

}
