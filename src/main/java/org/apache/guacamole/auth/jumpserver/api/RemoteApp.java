/*
 * Data for a remote application hosted on an asset. addRemoteApp connects to the asset named by
 * the asset field and uses name as the connection name. Every non-blank entry of parameters is
 * then copied into the configuration of a non-VNC connection, after all the other parameters.
 */
package org.apache.guacamole.auth.jumpserver.api;

import java.util.Map;

/**
 * 远程应用, parameters为RDP RemoteApp参数(如 remote-app, remote-app-dir, remote-app-args)
 */
public class RemoteApp extends JumpserverObject {

    private String id; // 远程应用ID
    private String name; // 名称
    private String asset; // 所在资产ID
    private Map<String, String> parameters; // RDP RemoteApp参数

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAsset() {
        return asset;
    }

    public void setAsset(String asset) {
        this.asset = asset;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }
}
