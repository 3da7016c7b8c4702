/*
 * Holds a terminal key ID and signing secret; the instance returned by get() is shared by the
 * whole process, and validate() checks only that shared instance.
 */
package org.apache.guacamole.auth.jumpserver.register;

import org.apache.guacamole.auth.jumpserver.utils.StringUtil;

/**
 * 终端的Access Key, get() 为进程内使用的单例; 其它实例只在解析服务账号JSON时创建
 */
public class AccessKey {

    /**
     * Created when the class loads, so get() never returns null; its fields stay null until they
     * are set.
     */
    private static final AccessKey accessKey = new AccessKey();

    private String id; // Key ID
    private String secret; // 签名密钥

    public static AccessKey get() {
        return accessKey;
    }

    /**
     * id 与 secret 都不为空时有效
     */
    public static boolean validate() {
        // Blank means null or whitespace only, as in StringUtil.isBlank, so a key made of spaces
        // counts as invalid.
        return StringUtil.isNotBlank(accessKey.getId()) && StringUtil.isNotBlank(accessKey.getSecret());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
