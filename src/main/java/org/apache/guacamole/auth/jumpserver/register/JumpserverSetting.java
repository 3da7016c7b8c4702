/*
 * Process-wide holder of the copy/paste and upload/download flags, reached only through the single
 * instance from get(). JumpserverRegisterService sets them at startup from the environment, and
 * its config thread may change the two global disable flags from server config once a minute.
 */
package org.apache.guacamole.auth.jumpserver.register;

/**
 * @Description: 配置
 */
public class JumpserverSetting {

    /**
     * Only the two global disable flags are changed by terminal config sync. The Remote App flags
     * come from the environment alone.
     */
    private boolean disableAllCopyPaste;

    private boolean disableAllUploadDownload;

    private boolean enableRemoteAppCopyPaste;

    private boolean enableRemoteAppUploadDownload;


    /**
     * Created when the class loads; the private constructor stops any other instance from being
     * made.
     */
    private static final JumpserverSetting setting = new JumpserverSetting();

    public static JumpserverSetting get() {
        return setting;
    }

    private JumpserverSetting() {

    }

    public boolean isDisableAllCopyPaste() {
        return disableAllCopyPaste;
    }

    public void setDisableAllCopyPaste(boolean disableAllCopyPaste) {
        this.disableAllCopyPaste = disableAllCopyPaste;
    }

    public boolean isDisableAllUploadDownload() {
        return disableAllUploadDownload;
    }

    public void setDisableAllUploadDownload(boolean disableAllUploadDownload) {
        this.disableAllUploadDownload = disableAllUploadDownload;
    }

    public boolean isEnableRemoteAppCopyPaste() {
        return enableRemoteAppCopyPaste;
    }

    public void setEnableRemoteAppCopyPaste(boolean enableRemoteAppCopyPaste) {
        this.enableRemoteAppCopyPaste = enableRemoteAppCopyPaste;
    }

    public boolean isEnableRemoteAppUploadDownload() {
        return enableRemoteAppUploadDownload;
    }

    public void setEnableRemoteAppUploadDownload(boolean enableRemoteAppUploadDownload) {
        this.enableRemoteAppUploadDownload = enableRemoteAppUploadDownload;
    }
}
