/*
 * Process-wide replay storage settings inherited from TerminalReplayStorage, reached only through
 * get() because the constructor is private.
 */
package org.apache.guacamole.auth.jumpserver.register;

import org.apache.guacamole.auth.jumpserver.api.TerminalReplayStorage;

/**
 * 当前使用的录像存储配置(单例), 每次同步终端配置时更新; type 在首次同步前为 null
 */
public class ReplayStorage extends TerminalReplayStorage {

    private static final ReplayStorage replayStorage = new ReplayStorage();

    public static ReplayStorage get() {
        return replayStorage;
    }

    private ReplayStorage() {

    }
}
