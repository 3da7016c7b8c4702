/*
 * Asset platform data. For non-VNC connections the configuration service copies the meta values
 * security and console into the configuration when they are present and not blank.
 */
package org.apache.guacamole.auth.jumpserver.api;

import java.util.Map;

/**
 * 资产平台, meta中可含RDP的 security 与 console
 */
public class Platform extends JumpserverObject {

    private String id; // 平台ID
    private String name; // 名称
    /**
     * May be null, and addConnection checks for that before it reads any key.
     */
    private Map<String, String> meta; // 平台参数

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

    public Map<String, String> getMeta() {
        return meta;
    }

    public void setMeta(Map<String, String> meta) {
        this.meta = meta;
    }
}
