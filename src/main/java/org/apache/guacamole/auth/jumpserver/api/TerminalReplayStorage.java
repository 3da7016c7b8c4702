/*
 * Replay storage settings from the terminal configuration, held as a flat set of optional strings.
 * type picks the backend, and the other fields fall into groups by backend: the container,
 * account, key and endpoint suffix fields for Azure, the region, bucket, access key, secret key
 * and endpoint fields for object stores, and protocol and signer for swift.
 */
package org.apache.guacamole.auth.jumpserver.api;

/**
 * 终端配置中的录像存储设置
 */
public class TerminalReplayStorage extends JumpserverObject {

    /**
     * Null is one of the listed values, so readers must handle a null type as well as the named
     * backends.
     */
    private String type; // 存储类型: server, s3, swift, oss, azure, null
    private String containerName; // Azure容器
    private String accountName; // Azure账号
    /**
     * Secret value; keep it out of log messages.
     */
    private String accountKey; // Azure密钥
    private String endpointSuffix; // Azure域名后缀
    private String region; // 区域
    private String bucket; // 存储桶
    /**
     * A plain string here, unlike the AccessKey type held by ServiceAccount.
     */
    private String accessKey; // Access Key
    /**
     * Secret value; keep it out of log messages.
     */
    private String secretKey; // Secret Key
    private String endpoint; // 服务地址
    /**
     * Only meaningful for swift, and holds the scheme name in upper case as listed.
     */
    private String protocol; // swift协议: HTTP, HTTPS
    private String signer; // swift签名算法

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    public String getEndpointSuffix() {
        return endpointSuffix;
    }

    public void setEndpointSuffix(String endpointSuffix) {
        this.endpointSuffix = endpointSuffix;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getSigner() {
        return signer;
    }

    public void setSigner(String signer) {
        this.signer = signer;
    }
}
