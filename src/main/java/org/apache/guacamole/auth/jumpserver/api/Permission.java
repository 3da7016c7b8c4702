/*
 * Wraps the action names granted on an asset and answers whether each capability is allowed. The
 * wildcard all grants every action. The global copy/paste and upload/download switches from
 * JumpserverSetting.get() deny the matching capabilities whatever the actions hold. A preset for
 * remote apps is built from settings alone.
 */
package org.apache.guacamole.auth.jumpserver.api;

import java.util.ArrayList;
import java.util.List;

import org.apache.guacamole.auth.jumpserver.register.JumpserverSetting;

public class Permission extends JumpserverObject {

    private static final String ACTION_ALL = "all";
    private static final String ACTION_CONNECT = "connect";
    private static final String ACTION_DOWNLOAD_FILE = "download_file";
    private static final String ACTION_UPLOAD_FILE = "upload_file";
    private static final String ACTION_CLIPBOARD_COPY = "clipboard_copy";
    private static final String ACTION_CLIPBOARD_PASTE = "clipboard_paste";

    private List<String> actions;  // 权限

    public List<String> getActions() {
        return actions;
    }

    public void setActions(List<String> actions) {
        this.actions = actions;
    }

    /**
     * Null actions deny. connect is granted by all or by connect, and no global switch applies to
     * it.
     */
    public boolean enableConnect(){
        if (actions == null){
            return false;
        }
        return actions.contains(ACTION_ALL) || actions.contains(ACTION_CONNECT);
    }

    /**
     * True when either direction is allowed, so drive access needs only one of them.
     */
    public boolean enableDrive(){
        return enableDownload() || enableUpload();
    }

    public boolean enableDownload(){
        // 全局禁用
        if (globalDisableUploadDownload()){
            return false;
        }
        return enableAction(Permission.ACTION_DOWNLOAD_FILE);
    }

    public boolean enableUpload(){
        // 全局禁用
        if (globalDisableUploadDownload()){
            return false;
        }

        return enableAction(Permission.ACTION_UPLOAD_FILE);
    }

    public boolean enableCopy(){
        // 全局禁用
        if (globalDisableCopyPaste()){
            return false;
        }

        return enableAction(Permission.ACTION_CLIPBOARD_COPY);
    }

    public boolean enablePaste(){
        // 全局禁用
        if (globalDisableCopyPaste()){
            return false;
        }

        return enableAction(Permission.ACTION_CLIPBOARD_PASTE);
    }

    /**
     * Example: actions [connect] gives false for download_file, [all] gives true for any name, and
     * null actions give false.
     */
    public boolean enableAction(String actionName){
        if (actions == null){
            return false;
        }

        boolean enable = actions.contains(Permission.ACTION_ALL);
        if (!enable){
            enable = actions.contains(actionName);
        }
        return enable;
    }

    private boolean globalDisableCopyPaste(){
        JumpserverSetting setting = JumpserverSetting.get();
        return setting.isDisableAllCopyPaste();
    }

    private boolean globalDisableUploadDownload(){
        JumpserverSetting setting = JumpserverSetting.get();
        return setting.isDisableAllUploadDownload();
    }

    /**
     * Builds actions from the remote-app settings only and never adds connect or all, so
     * enableConnect is false on it. The global disable switches still override its copy, paste and
     * file actions when those are checked.
     */
    public static Permission RemoteAppPermission(){
        Permission perm = new Permission();
        List<String> actions = new ArrayList<>();
        JumpserverSetting setting = JumpserverSetting.get();

        if (setting.isEnableRemoteAppCopyPaste()){
            actions.add(ACTION_CLIPBOARD_PASTE);
            actions.add(ACTION_CLIPBOARD_COPY);
        }

        if (setting.isEnableRemoteAppUploadDownload()){
            actions.add(ACTION_DOWNLOAD_FILE);
            actions.add(ACTION_UPLOAD_FILE);
        }

        perm.setActions(actions);
        return perm;
    }


}
