/*
 * Implements WebConnection with the kevinsawicki HttpRequest library and creates a fresh request
 * for each call. setProperties gives every request the same defaults: the caller's agent or this
 * instance's random User-Agent, gzip with automatic decompression, JSON and UTF-8 Accept headers
 * and any extra headers. GETs also get the configured timeouts. get returns null for any non-200
 * reply, while posts return the body whatever the status. Downloads go through
 * ClosableHttpRequest.receive.
 */
package com.melneza.common.conn.httprequest;

import com.melneza.common.conn.HttpResponse;
import com.melneza.common.conn.WebConnection;
import com.melneza.common.utils.UserAgentUtils;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.util.Map;

public class HttpRequestConnection implements WebConnection {

    private int connectionTimeout;

    private int readTimeout;

    private String userAgent;

    public HttpRequestConnection() {
        // Defaults: 15 s to connect and 30 s to read.
        this(15 * 1000, 30 * 1000);
    }

    public HttpRequestConnection(int connectionTimeout, int readTimeout) {
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
        // keepAlive is a static library setting, so it applies to every HttpRequest in the
        // process, not only to this instance.
        HttpRequest.keepAlive(true);
    }

    @Override
    public String get(String url, String userAgent) throws Exception {
        return get(url, userAgent, null);
    }

    @Override
    public String get(String url, String userAgent, Map<String, String> headers) throws Exception {
        HttpRequest request = getHttpRequest(url, userAgent, headers);
        // ok() sends the request and is true only for status 200.
        if (request.ok()) {
            return request.body();
        }
        return null;
    }

    @Override
    public String post(String url, Map<?, ?> params, String userAgent) throws Exception {
        return postHttpRequest(url, params, userAgent, null).body();
    }

    @Override
    public String post(String url, String body, String userAgent, Map<String, String> headers) throws Exception {
        // Params are null here, so the URL is used as given. The content type must be set before
        // send writes the JSON body, and body() then reads the reply.
        HttpRequest request = postHttpRequest(url, null, userAgent, headers);
        request.contentType("application/json");
        request.send(body);
        return request.body();
    }

    @Override
    public HttpResponse getWithResponse(String url, String userAgent) throws Exception {
        HttpRequest request = getHttpRequest(url, userAgent, null);
        return new HttpResponse(request.body(), request.lastModified(), request.date(), request.eTag());
    }

    @Override
    public boolean notModify(String url, String userAgent, String eTag, long lastModifyTime) throws Exception {
        HttpRequest request = getHttpRequest(url, userAgent, null);
        // Adds both conditional headers. notModified() then sends the request and is true only for
        // status 304.
        return request.ifNoneMatch(eTag).ifModifiedSince(lastModifyTime).notModified();
    }

    @Override
    public void download(String url, String userAgent, String filePath, ProgressController controller)
            throws Exception {
        File file = new File(filePath);
        ClosableHttpRequest request = getClosableHttpRequest(url, userAgent, null);
        // receive resumes from the current file length and reports to the controller.
        request.receive(file, controller);
    }

    private ClosableHttpRequest getClosableHttpRequest(String src, String userAgent, Map<String, String> headers) {
        return (ClosableHttpRequest) setProperties(ClosableHttpRequest.get(src), userAgent, headers, true);
    }

    private HttpRequest getHttpRequest(String src, String userAgent, Map<String, String> headers) {
        return setProperties(HttpRequest.get(src), userAgent, headers, true);
    }

    private HttpRequest postHttpRequest(String src, Map<?, ?> params, String userAgent, Map<String, String> headers) {
        // The true flag URL-encodes params into the query string. Posts get no timeouts, because
        // withTimeout is false.
        return setProperties(HttpRequest.post(src, params, true), userAgent, headers, false);
    }

    private HttpRequest setProperties(HttpRequest request,
                                      String userAgent,
                                      Map<String, String> headers,
                                      boolean withTimeout) {
        userAgent = userAgent == null ? getUserAgent() : userAgent;
        // uncompress(true) makes the library inflate gzip bodies, which matches the
        // Accept-Encoding added just before it.
        request.userAgent(userAgent).acceptGzipEncoding().uncompress(true).acceptJson().acceptCharset("UTF-8");

        if (withTimeout) {
            request.connectTimeout(connectionTimeout).readTimeout(readTimeout);
        }

        if (headers != null) {
            request.headers(headers);
        }

        return request;
    }

    public String getUserAgent() {
        if (userAgent == null) {
            userAgent = UserAgentUtils.random();
        }
        return userAgent;
    }

}
