/*
 * Per-request HTTP settings: a header map, a fixed UTF-8 charset, and timeouts that
 * buildRequestConfig turns into an Apache HttpClient RequestConfig.
 */
package org.apache.guacamole.auth.jumpserver.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;

/**
 * 单次请求的配置: 请求头、编码与超时(毫秒)
 */
public class HttpClientConfig {

    private final Map<String, String> header = new HashMap<>();

    private final String charset = "UTF-8";

    /**
     * Ten seconds, used both to open the connection and to obtain one from the pool; it has no
     * setter.
     */
    private final int connectTimeout = 10 * 1000;

    /**
     * Thirty seconds by default; this is the only timeout that can change, and a change counts
     * only if made before buildRequestConfig.
     */
    private int socketTimeout = 30 * 1000;

    public Map<String, String> getHeader() {
        return header;
    }

    public void addHeader(String name, String value) {
        // A second value for the same name replaces the first; the map holds one value per name.
        header.put(name, value);
    }

    public String getCharset() {
        return charset;
    }

    /**
     * 0 表示不超时
     */
    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public RequestConfig buildRequestConfig() {
        return RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout)
                .build();
    }
}
