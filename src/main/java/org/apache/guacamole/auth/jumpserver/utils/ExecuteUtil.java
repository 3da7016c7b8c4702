/*
 * Runs an external command array synchronously and turns a non-zero exit code, or any exception,
 * into a GuacamoleException.
 */
package org.apache.guacamole.auth.jumpserver.utils;

import org.apache.guacamole.GuacamoleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h1>执行命令</h1>
 *
 */
public class ExecuteUtil {
    private static final Logger logger = LoggerFactory.getLogger(ExecuteUtil.class);

    public static void exec(String[] cmd) throws GuacamoleException {
        try {
            // The third array element is logged as the command text, so the array needs at least
            // three elements; a shorter array fails here and is reported through the catch below.
            logger.info("exec: " + cmd[2]);
            Process process = Runtime.getRuntime().exec(cmd);

            int exitValue = process.waitFor();
            if (0 != exitValue) {
                throw new GuacamoleException("命令执行失败, 返回值:" + exitValue);
            } else {
                logger.info("success: " + cmd[2]);
            }
        } catch (Exception e) {
            // The GuacamoleException for a non-zero exit is also caught here and wrapped again, so
            // its message appears after this prefix.
            throw new GuacamoleException("命令执行失败: " + e.getMessage(), e);
        }
    }

}
