/*
 * Data holder for a network domain and the list of gateways that belong to it, filled from
 * Jumpserver data.
 */
package org.apache.guacamole.auth.jumpserver.api;

import java.util.List;

/**
 * 网域(包含网关)
 */
public class Domain extends JumpserverObject {

    private String id; // 网域ID
    private List<Gateway> gateways; // 网关列表

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Gateway> getGateways() {
        return gateways;
    }

    public void setGateways(List<Gateway> gateways) {
        this.gateways = gateways;
    }
}
