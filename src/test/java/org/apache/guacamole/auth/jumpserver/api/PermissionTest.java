/*
 * Checks how Permission turns granted action names into connect, drive, upload, download, copy and
 * paste switches, and how the global JumpserverSetting switches override them. The setting is a
 * process-wide singleton, so each test's changes are undone afterwards.
 */
package org.apache.guacamole.auth.jumpserver.api;

import java.util.Arrays;

import org.apache.guacamole.auth.jumpserver.register.JumpserverSetting;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PermissionTest {

    private final JumpserverSetting setting = JumpserverSetting.get();

    /**
     * A null array leaves the action list null, which must grant nothing rather than throw.
     */
    private static Permission permission(String... actions) {
        Permission permission = new Permission();
        permission.setActions(actions == null ? null : Arrays.asList(actions));
        return permission;
    }

    @After
    public void reset() {
        // Reset after every test because JumpserverSetting.get() is shared by everything in the
        // JVM, including the servers other tests use.
        setting.setDisableAllCopyPaste(false);
        setting.setDisableAllUploadDownload(false);
        setting.setEnableRemoteAppCopyPaste(false);
        setting.setEnableRemoteAppUploadDownload(false);
    }

    @Test
    public void actionsGrantWhatTheyNameAndAllGrantsEverything() {
        Permission some = permission("connect", "upload_file");
        // connect and upload_file grant connect and upload, and upload alone is enough to enable
        // the drive, while download, copy and paste stay off.
        assertTrue(some.enableConnect() && some.enableUpload() && some.enableDrive());
        assertFalse(some.enableDownload() || some.enableCopy() || some.enablePaste());
        // The single action all grants every switch.
        Permission all = permission("all");
        assertTrue(all.enableConnect() && all.enableDownload() && all.enableCopy() && all.enablePaste());
        Permission none = permission((String[]) null);
        assertFalse(none.enableConnect() || none.enableDrive() || none.enableCopy());
    }

    @Test
    public void globalDisablesOverrideGrantedActions() {
        Permission all = permission("all");
        // Disabling copy-paste globally turns copy and paste off even under all, but leaves the
        // drive on.
        setting.setDisableAllCopyPaste(true);
        assertFalse(all.enableCopy() || all.enablePaste());
        assertTrue(all.enableDrive());
        // Disabling upload-download globally also turns off the drive, while connect is not
        // affected.
        setting.setDisableAllUploadDownload(true);
        assertFalse(all.enableDrive() || all.enableUpload() || all.enableDownload());
        assertTrue(all.enableConnect());
    }

    @Test
    public void remoteAppPermissionFollowsTheRemoteAppSettings() {
        // A new RemoteAppPermission is built after each setting change, so each one reflects the
        // settings at the time it is created.
        assertFalse(Permission.RemoteAppPermission().enableCopy());
        setting.setEnableRemoteAppCopyPaste(true);
        Permission copyPaste = Permission.RemoteAppPermission();
        assertTrue(copyPaste.enableCopy() && copyPaste.enablePaste());
        // Enabling remote-app copy-paste grants neither the drive nor connect.
        assertFalse(copyPaste.enableDrive() || copyPaste.enableConnect());
        setting.setEnableRemoteAppUploadDownload(true);
        // The drive follows the remote-app upload-download setting.
        assertTrue(Permission.RemoteAppPermission().enableDrive());
    }
}
