/*
 * Carries the terminal settings parsed from the server's JSON: heartbeat interval, replay storage
 * and two global disable switches.
 */
package org.apache.guacamole.auth.jumpserver.api;

public class TerminalConfig extends JumpserverObject{

    /**
     * Boxed Long, so an absent interval stays null rather than zero.
     */
    private Long terminalHeartbeatInterval; // 心跳间隔
    private TerminalReplayStorage terminalReplayStorage; // 录像存储设置

    /**
     * Boxed Booleans stay null when the response omits them, so readers must handle null as well
     * as true and false.
     */
    private Boolean terminalDisableAllCopyPaste; // 全局禁止复制粘贴
    private Boolean terminalDisableAllUploadDownload; // 全局禁止上传下载

    public Boolean getTerminalDisableAllCopyPaste() {
        return terminalDisableAllCopyPaste;
    }

    public void setTerminalDisableAllCopyPaste(Boolean terminalDisableAllCopyPaste) {
        this.terminalDisableAllCopyPaste = terminalDisableAllCopyPaste;
    }

    public Boolean getTerminalDisableAllUploadDownload() {
        return terminalDisableAllUploadDownload;
    }

    public void setTerminalDisableAllUploadDownload(Boolean terminalDisableAllUploadDownload) {
        this.terminalDisableAllUploadDownload = terminalDisableAllUploadDownload;
    }

    public Long getTerminalHeartbeatInterval() {
        return terminalHeartbeatInterval;
    }

    public void setTerminalHeartbeatInterval(Long terminalHeartbeatInterval) {
        this.terminalHeartbeatInterval = terminalHeartbeatInterval;
    }

    public TerminalReplayStorage getTerminalReplayStorage() {
        return terminalReplayStorage;
    }

    public void setTerminalReplayStorage(TerminalReplayStorage terminalReplayStorage) {
        this.terminalReplayStorage = terminalReplayStorage;
    }
}
