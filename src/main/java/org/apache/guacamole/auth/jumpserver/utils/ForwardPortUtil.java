/*
 * Keeps a static registry of SSH port forwards keyed by local listen port and drives the external
 * ssh-forward tool to open and close them. newForwardPort reserves a free random port in the
 * registry; start then writes any private key into a per-process, owner-only temp directory and
 * launches the forward; stop deletes that key file and sends the matching stop command. start and
 * stop find the key file through the same path, built from the listen port, so one ForwardPort
 * object can be used for both calls.
 */
package org.apache.guacamole.auth.jumpserver.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.guacamole.GuacamoleException;
import org.apache.guacamole.auth.jumpserver.configuration.ForwardPort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwardPortUtil {

    //保存private key文件用目录
    private static final String TEMP_DIR = "/tmp/";

    //TEMP_DIR下仅当前用户可访问的子目录, 首次使用时创建
    private static Path keyDir;

    private static final Logger logger = LoggerFactory.getLogger(ForwardPortUtil.class);
    //最小端口
    private static final Integer MIN_PORT = 20000;
    //最大端口
    private static final Integer MAX_PORT = 65535;
    //端口映射
    private static final ConcurrentHashMap<Integer, ForwardPort> PORT_MAP = new ConcurrentHashMap<>();

    /**
     * Replaces any entry already held for the port.
     */
    public static void put(Integer port, ForwardPort forwardPort) {
        PORT_MAP.put(port, forwardPort);
    }

    public static ForwardPort get(Integer port) {
        return PORT_MAP.get(port);
    }

    /**
     * Removing the entry lets newForwardPort hand out this port again.
     */
    public static void remove(Integer port) {
        PORT_MAP.remove(port);
    }

    /**
     * 创建ForwardPort
     *
     * @return
     */
    public static synchronized ForwardPort newForwardPort() throws GuacamoleException {
        Random random = new Random();
        int count = 0;
        Integer port;
        do {
            // nextInt(65535) yields 0..65534; modulo 45536 and plus 20000 maps it into
            // 20000..65535, so a draw of 50000 becomes 50000 % 45536 + 20000 = 24464.
            port = random.nextInt(MAX_PORT) % (MAX_PORT - MIN_PORT + 1) + MIN_PORT;
            count++;
        } while (PORT_MAP.containsKey(port) && count < 1000);
        // Gives up after 1000 draws when none of them is free.
        if (PORT_MAP.containsKey(port)) {
            throw new GuacamoleException("无法生成端口，端口占用过多");
        }
        ForwardPort forwardPort = new ForwardPort();
        forwardPort.setListen(port);
        // The port is reserved inside this synchronized method before it is returned, so two calls
        // to newForwardPort never get the same port; put() is not synchronized with it.
        PORT_MAP.put(port, forwardPort);
        return forwardPort;

    }

    /**
     * 开启端口转发
     *
     * @param forwardPort
     * @throws GuacamoleException
     */
    public static void start(ForwardPort forwardPort) throws GuacamoleException {
        //私钥处理
        String path = getKeyDir() + forwardPort.getListen() + ".rsa";
        // The key file is written only when a key is present, yet its path is always passed as
        // -privateKey below.
        if (StringUtil.isNotBlank(forwardPort.getPrivateKey())) {
            createPrivateKeyFile(path, forwardPort.getPrivateKey());
        }
        // The used flag is set before the command runs, so it stays true if exec throws.
        forwardPort.setUsed(true);
        String addrIp = getLocalHostIP();
        String listenAddr = addrIp + ":" + forwardPort.getListen();
        // A blank password is sent as the two-character argument '' rather than as an empty
        // argument, because Runtime.exec with an array does not go through a shell.
        String pwd = StringUtil.isBlank(forwardPort.getPassword()) ? "''" : forwardPort.getPassword();
        String[] command = {"ssh-forward", "-listen", listenAddr,
                "-host", String.valueOf(forwardPort.getHost()),
                "-port", String.valueOf(forwardPort.getPort()),
                "-remoteAddr", String.valueOf(forwardPort.getRemoteAddr()),
                "-username", String.valueOf(forwardPort.getUsername()),
                "-password", pwd,
                "-privateKey", path,
                "-d"};
        exec(command);

    }

    /**
     * 关闭端口转发
     *
     * @param forwardPort
     * @throws GuacamoleException
     */
    public static void stop(ForwardPort forwardPort) throws GuacamoleException {
        //私钥处理
        String path = getKeyDir() + forwardPort.getListen() + ".rsa";
        // The key file is removed before the stop command runs, so it is gone even when that
        // command fails.
        deletePrivateKeyFile(path);
        forwardPort.setUsed(false);
        String addrIp = getLocalHostIP();
        String listenAddr = addrIp + ":" + forwardPort.getListen();
        // The stop command names the forward by the same listen address, host, port and remoteAddr
        // that start used.
        String[] command = {"ssh-forward", "-listen", listenAddr,
                "-host", String.valueOf(forwardPort.getHost()),
                "-port", String.valueOf(forwardPort.getPort()),
                "-remoteAddr", String.valueOf(forwardPort.getRemoteAddr()),
                "-s", "stop"};
        exec(command);
    }


    private static void exec(String[] cmd) throws GuacamoleException {
        //日志中隐藏密码
        String[] shown = cmd.clone();
        for (int i = 0; i + 1 < shown.length; i++) {
            if ("-password".equals(shown[i])) {
                shown[i + 1] = "******";
            }
        }
        String display = String.join(" ", shown);
        try {
            logger.info("exec: " + display);
            Process process = Runtime.getRuntime().exec(cmd);
            // Blocks until the launched process exits; only its exit code is checked, and its
            // output is not read.
            int exitValue = process.waitFor();
            if (0 != exitValue) {
                throw new GuacamoleException("命令执行失败, 返回值:" + exitValue);
            } else {
                logger.info("success: " + display);
            }
        } catch (Throwable e) {
            // Throwable is caught here, so the non-zero-exit exception above is also wrapped again
            // under this prefix.
            throw new GuacamoleException("命令执行失败: " + e.getMessage(), e);
        }
    }

    /**
     * 创建私钥文件
     *
     * @param path
     * @param content
     * @throws GuacamoleException
     */
    private static void createPrivateKeyFile(String path, String content) throws GuacamoleException {
        File file = new File(path);
        // Opening the stream creates or truncates the file, so an old key at the same path is
        // overwritten.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            if (!file.exists()) {
                file.createNewFile();
            }
            // The key text is written with the platform default charset.
            fos.write(content.getBytes());
            fos.flush();
            logger.info("创建文件: " + path);
        } catch (Exception e) {
            logger.error("创建private key文件失败: " + path, e);
            // The cause is only logged; the thrown exception carries just the path.
            throw new GuacamoleException("创建private key文件失败: " + path);
        }
    }

    /**
     * 私钥文件目录: TEMP_DIR下新建的随机名目录, 权限rwx------
     */
    private static synchronized String getKeyDir() throws GuacamoleException {
        try {
            // The directory is created once per JVM, and the synchronized method keeps concurrent
            // first calls from creating two.
            if (keyDir == null) {
                // Needs a POSIX file system; elsewhere the attribute is rejected and the failure
                // is reported by the catch below.
                keyDir = Files.createTempDirectory(Paths.get(TEMP_DIR), "jumpserver-",
                        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
                // deleteOnExit removes a directory only if it is empty when the JVM exits.
                keyDir.toFile().deleteOnExit();
            }
            // The trailing separator lets callers append a file name directly, for example
            // <dir>/24464.rsa.
            return keyDir + File.separator;
        } catch (Exception e) {
            throw new GuacamoleException("创建private key目录失败: " + TEMP_DIR, e);
        }
    }

    /**
     * 删除私钥文件
     *
     * @param path
     */
    private static void deletePrivateKeyFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            // A failed delete is only logged as a warning and is not thrown.
            if (!file.delete()) {
                logger.warn("删除private key文件失败: " + path);
            }
            logger.info("删除文件: " + path);
        }
    }

    /**
     * Resolves the address of the local host name; the forwards listen on that address.
     */
    public static String getLocalHostIP() throws GuacamoleException {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            throw new GuacamoleException(e);
        }
    }
}
