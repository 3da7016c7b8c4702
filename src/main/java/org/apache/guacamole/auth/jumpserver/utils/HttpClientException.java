/*
 * Unchecked exception that HttpClientUtil throws when building a client, encoding a form body or
 * running a request fails.
 */
package org.apache.guacamole.auth.jumpserver.utils;

/**
 * HttpClient异常
 *
 */
public class HttpClientException extends RuntimeException {
    public HttpClientException(String msg, Throwable ex) {
        super(msg, ex);
    }
}
