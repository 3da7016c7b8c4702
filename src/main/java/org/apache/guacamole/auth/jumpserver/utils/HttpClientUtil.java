/*
 * Sends single HTTP requests with Apache HttpClient and returns the status code together with the
 * body, decoded in the config's charset, inside a ReturnHolder. Each call builds its own client,
 * HTTPS-capable when the URL starts with "https", applies the config's timeouts and headers plus a
 * Content-Encoding header holding the charset, and closes the client when the call returns. Form
 * posts and patches share execute; get, postJSON and upload build their requests in the same way
 * inline. getSignConfig produces a config whose Date and Authorization headers carry a signature
 * made from the access key, and all failures surface as HttpClientException.
 */
package org.apache.guacamole.auth.jumpserver.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.guacamole.auth.jumpserver.register.AccessKey;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http client 模版
 *
 */
public class HttpClientUtil {
    private static Logger logger = LoggerFactory.getLogger(HttpClientUtil.class);

    private static final String HTTPS = "https";

    /**
     * The prefix test is case-sensitive, so only URLs starting with lowercase "https" get the
     * explicit system-default SSL context.
     */
    private static CloseableHttpClient buildHttpClient(String url) {
        try {
            if (url.startsWith(HTTPS)) {
                //使用系统默认的证书及主机名验证
                SSLContext sslContext = SSLContexts.createSystemDefault();
                return HttpClients.custom().setSSLContext(sslContext)
                        .build();
            } else {
                return HttpClientBuilder.create().build();
            }
        } catch (Exception e) {
            throw new HttpClientException("HttpClient构建失败", e);
        }
    }

    /**
     * Shared by post and patch; the body is sent as URL-encoded form fields in the config's
     * charset.
     */
    private static ReturnHolder execute(HttpEntityEnclosingRequestBase request, String url, Map<String, String> body, HttpClientConfig config) {
        // A null config is replaced by defaults for this call only.
        if (config == null) {
            config = new HttpClientConfig();
        }

        // The client is closed when this block ends, so the response body is read fully into a
        // String before returning.
        try (CloseableHttpClient httpClient = buildHttpClient(url)) {
            //参数配置
            request.setConfig(config.buildRequestConfig());
            //额外请求头信息
            config.getHeader().forEach(request::addHeader);
            //请求编码
            request.addHeader(HTTP.CONTENT_ENCODING, config.getCharset());
            //请求body参数装载
            if (body != null && body.size() > 0) {
                // A null or empty body map sends the request with no entity at all.
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                body.forEach((key, value) -> {
                    nvps.add(new BasicNameValuePair(key, value));
                });
                try {
                    request.setEntity(new UrlEncodedFormEntity(nvps, config.getCharset()));
                } catch (Exception e) {
                    logger.error("HttpClient转换编码错误", e);
                    // This exception is caught again by the outer handler and wrapped a second
                    // time as a query failure.
                    throw new HttpClientException("HttpClient转换编码错误", e);
                }
            }
            //执行请求
            org.apache.http.HttpResponse response = httpClient.execute(request);
            //获取结果实体
            HttpEntity entity = response.getEntity();
            // 按指定编码转换结果实体为String类型
            return new ReturnHolder(response.getStatusLine().getStatusCode(), EntityUtils.toString(entity, config.getCharset()));
        } catch (Exception e) {
            logger.error("HttpClient查询失败", e);
            throw new HttpClientException("HttpClient查询失败", e);
        }
    }


    public static ReturnHolder get(String url, HttpClientConfig config) {
        if (config == null) {
            config = new HttpClientConfig();
        }
        // Same steps as execute, without a body.
        try (CloseableHttpClient httpClient = buildHttpClient(url)) {
            HttpGet httpGet = new HttpGet(url);
            //参数配置
            httpGet.setConfig(config.buildRequestConfig());
            //额外请求头信息
            config.getHeader().forEach(httpGet::addHeader);
            //请求编码
            httpGet.addHeader(HTTP.CONTENT_ENCODING, config.getCharset());
            //执行请求
            org.apache.http.HttpResponse response = httpClient.execute(httpGet);
            //获取结果实体
            HttpEntity entity = response.getEntity();
            // 按指定编码转换结果实体为String类型
            return new ReturnHolder(response.getStatusLine().getStatusCode(), EntityUtils.toString(entity, config.getCharset()));
        } catch (Exception e) {
            logger.error("HttpClient查询失败", e);
            throw new HttpClientException("HttpClient查询失败", e);
        }

    }

    public static ReturnHolder post(String url, Map<String, String> body, HttpClientConfig config) {
        HttpPost httpPost = new HttpPost(url);
        return execute(httpPost, url, body, config);

    }

    /**
     * The map is serialized to JSON with fastjson under a fixed application/json Content-Type; an
     * empty map sends no body, not "{}".
     */
    public static ReturnHolder postJSON(String url, Map<String, Object> body, HttpClientConfig config) {
        if (config == null) {
            config = new HttpClientConfig();
        }
        HttpPost request = new HttpPost(url);
        try (CloseableHttpClient httpClient = buildHttpClient(url)) {
            //参数配置
            request.setConfig(config.buildRequestConfig());
            //额外请求头信息
            config.getHeader().forEach(request::addHeader);
            //请求编码
            request.addHeader(HTTP.CONTENT_ENCODING, config.getCharset());
            //请求内容类型
            request.addHeader(HTTP.CONTENT_TYPE, "application/json");
            //请求body参数装载
            if (body != null && body.size() > 0) {
                request.setEntity(new StringEntity(JSONObject.toJSONString(body), config.getCharset()));
            }
            //执行请求
            org.apache.http.HttpResponse response = httpClient.execute(request);
            //获取结果实体
            HttpEntity entity = response.getEntity();
            // 按指定编码转换结果实体为String类型
            return new ReturnHolder(response.getStatusLine().getStatusCode(), EntityUtils.toString(entity, config.getCharset()));
        } catch (Exception e) {
            logger.error("HttpClient查询失败", e);
            throw new HttpClientException("HttpClient查询失败", e);
        }
    }

    public static ReturnHolder upload(String url, List<File> files, HttpClientConfig config) {
        if (config == null) {
            config = new HttpClientConfig();
        }
        //不设读取超时
        config.setSocketTimeout(0);

        try (CloseableHttpClient httpClient = buildHttpClient(url)) {
            HttpPost httpPost = new HttpPost(url);
            //参数配置
            httpPost.setConfig(config.buildRequestConfig());
            //额外请求头信息
            config.getHeader().forEach(httpPost::addHeader);
            //请求编码
            httpPost.addHeader(HTTP.CONTENT_ENCODING, config.getCharset());
            //请求body参数装载
            if (files != null && files.size() > 0) {
                MultipartEntityBuilder mEntityBuilder = MultipartEntityBuilder.create();
                // Every file is added under the same part name "file", so the server receives them
                // as repeated parts.
                mEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                mEntityBuilder.setCharset(Charset.forName(config.getCharset()));
                for (File file : files) {
                    mEntityBuilder.addBinaryBody("file", file);
                }
                httpPost.setEntity(mEntityBuilder.build());
            }
            //执行请求
            org.apache.http.HttpResponse response = httpClient.execute(httpPost);
            //获取结果实体
            HttpEntity entity = response.getEntity();
            // 按指定编码转换结果实体为String类型
            return new ReturnHolder(response.getStatusLine().getStatusCode(), EntityUtils.toString(entity, config.getCharset()));
        } catch (Exception e) {
            logger.error("HttpClient查询失败", e);
            throw new HttpClientException("HttpClient查询失败", e);
        }

    }

    public static ReturnHolder patch(String url, Map<String, String> body, HttpClientConfig config) {
        HttpPatch httpPatch = new HttpPatch(url);
        return execute(httpPatch, url, body, config);

    }

    /**
     * Builds headers for signed API calls: the signature is Base64 of the MD5 of secret + "\n" +
     * date, sent as "Sign <id>:<signature>".
     */
    public static HttpClientConfig getSignConfig() {
        try {
            HttpClientConfig config = new HttpClientConfig();

            // The same date string goes into both the Date header and the signed text, so the
            // receiver can recompute the signature from the header.
            String date = DateUtils.formatDate(new Date());
            config.addHeader("Date", date);
            String toSign = AccessKey.get().getSecret() + "\n" + date;
            //计算签名
            String md5 = CodingUtil.md5(toSign);
            String sign = CodingUtil.base64Encoding(md5);
            String auth = "Sign " + AccessKey.get().getId() + ":" + sign;
            config.addHeader("Authorization", auth);

            // 所有操作都行在`ROOT`组织上
            config.addHeader("X-JMS-ORG", "ROOT");
            return config;
        } catch (Exception e) {
            logger.error("构建签名失败");
            // On any failure, such as an unusable AccessKey, null is returned; the request methods
            // then fall back to a default config and send the request without these headers.
            return null;
        }
    }

}
