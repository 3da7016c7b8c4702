/*
 * Registration reply, holding only the service account that Jumpserver returns for this terminal.
 */
package org.apache.guacamole.auth.jumpserver.api;

/**
 * 注册终端的返回结果
 */
public class Terminal extends JumpserverObject {

    private ServiceAccount serviceAccount; // 服务账号

    public ServiceAccount getServiceAccount() {
        return serviceAccount;
    }

    public void setServiceAccount(ServiceAccount serviceAccount) {
        this.serviceAccount = serviceAccount;
    }
}
