/*
 * Implements WebConnection over one pooled Apache HttpClient per instance, built on first use.
 * Every request comes from getHttpGet or getHttpPost. These fill in the User-Agent, which is a
 * random one fixed per instance when the caller passes null, and any extra headers; only GETs
 * carry the timeout config. Text bodies are returned whatever the status code. Each method
 * releases its connection back to the pool in a finally block. download resumes a partial file
 * through HTTP Range requests and reports to a ProgressController.
 */
package com.melneza.common.conn.httpclient;

import com.melneza.common.conn.HttpResponse;
import com.melneza.common.conn.WebConnection;
import com.melneza.common.conn.httprequest.ProgressController;
import com.melneza.common.utils.Strings;
import com.melneza.common.utils.UserAgentUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGetHC4;
import org.apache.http.client.methods.HttpPostHC4;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntityHC4;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtilsHC4;

public class HttpClientConnection implements WebConnection {

    private RequestConfig requestConfig;

    private String userAgent;

    private CloseableHttpClient client;

    public HttpClientConnection() {
        // Defaults: 8000 ms to wait for data and 3000 ms to connect.
        this(8000, 3000);
    }

    public HttpClientConnection(int socketTimeout, int connectionTimeout) {
        requestConfig = RequestConfig.custom().setSocketTimeout(socketTimeout)
                .setConnectTimeout(connectionTimeout).build();
    }

    @Override
    public String get(String url, String userAgent) throws Exception {
        return get(url, userAgent, null);
    }

    @Override
    public String get(String url, String userAgent, Map<String, String> headers) throws Exception {
        HttpGetHC4 get = getHttpGet(url, userAgent, headers);
        try {
            CloseableHttpResponse rep = getHttpClient().execute(get);
            // The entity is read fully into a string before the finally releases the connection. A
            // non-2xx reply still returns its body.
            return EntityUtilsHC4.toString(rep.getEntity());
        }
        finally {
            get.releaseConnection();
        }
    }

    @Override
    public String post(String url, Map<?, ?> params, String userAgent) throws Exception {
        // Params are encoded into the query string, and the body is returned whatever the status.
        URIBuilder uri = new URIBuilder(url);
        if (params != null) {
            for (Map.Entry<?, ?> entry : params.entrySet()) {
                uri.addParameter(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return execute(getHttpPost(uri.build().toString(), userAgent, null));
    }

    @Override
    public String post(String url, String body, String userAgent, Map<String, String> header) throws Exception {
        // The JSON string is the only payload, sent as UTF-8.
        HttpPostHC4 post = getHttpPost(url, userAgent, header);
        StringEntityHC4 entity = new StringEntityHC4(body, "UTF-8");
        entity.setContentType("application/json");
        post.setEntity(entity);
        return execute(post);
    }

    /**
     * Shared tail of both post forms: reads the whole reply body as text, then frees the
     * connection even if execution or reading fails.
     */
    private String execute(HttpPostHC4 post) throws Exception {
        try {
            return EntityUtilsHC4.toString(getHttpClient().execute(post).getEntity());
        }
        finally {
            post.releaseConnection();
        }
    }

    @Override
    public HttpResponse getWithResponse(String url, String userAgent) throws Exception {
        HttpGetHC4 get = getHttpGet(url, userAgent, null);
        try {
            CloseableHttpResponse rep = getHttpClient().execute(get);
            // Reads the body first, then the three headers from the same response. Missing date
            // headers become -1 and a missing ETag becomes null.
            return new HttpResponse(EntityUtilsHC4.toString(rep.getEntity()), this.getLastModifyTime(rep),
                    this.getServerDate(rep), this.getETag(rep));
        }
        finally {
            get.releaseConnection();
        }
    }

    @Override
    public boolean notModify(String url, String userAgent, String eTag, long lastModifyTime) throws Exception {
        HttpGetHC4 get = getHttpGet(url, userAgent, null);
        // Sends If-None-Match, and If-Modified-Since unless the time is 0. True only for a 304.
        get.setHeader("If-None-Match", Strings.nullToEmpty(eTag));
        if (lastModifyTime != 0) {
            get.setHeader("If-Modified-Since", DateUtils.formatDate(new Date(lastModifyTime)));
        }
        try {
            return getHttpClient().execute(get).getStatusLine().getStatusCode() == 304;
        }
        finally {
            get.releaseConnection();
        }
    }

    /**
     * Resumable like HttpRequestConnection's: asks for the bytes after those already on disk and
     * appends them, or starts the file anew when the reply has no Content-Range.
     */
    @Override
    public void download(String url, String userAgent, String filePath, ProgressController controller)
            throws Exception {
        // With a null or already stopped controller, nothing is requested at all.
        if (controller == null || controller.isStop())
            return;

        File file = new File(filePath);
        HttpGetHC4 get = getHttpGet(url, userAgent, null);
        // Asks for everything from the current file length on. For a missing file the length is 0,
        // which gives "bytes=0-".
        get.setHeader("Range", String.format("bytes=%d-", file.length()));
        try {
            CloseableHttpResponse rep = getHttpClient().execute(get);
            long written = 0;
            // This total is kept only when no Content-Range matches; otherwise the total comes
            // from the range header below.
            long total = rep.getEntity().getContentLength();
            Header range = rep.getFirstHeader("Content-Range");
            // "bytes */total" answers a range past the end: the file is already complete.
            Matcher matcher = Pattern.compile("^bytes\\s(?:(\\d+)\\-\\d+|\\*)\\/(\\d+)$")
                    .matcher(range == null ? Strings.EMPTY : range.getValue());
            if (matcher.matches()) {
                total = Long.parseLong(matcher.group(2));
                written = matcher.group(1) == null ? total : Long.parseLong(matcher.group(1));
            }
            else {
                // Without a usable Content-Range the server sends the whole body, so the old
                // partial file is removed before the append stream opens. Otherwise the full body
                // would land after the stale bytes.
                file.delete();
            }
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // The reply has already arrived. A stop requested meanwhile returns before begin is
            // reported or any byte is written.
            if (controller.isStop()) {
                return;
            }
            controller.begin(written, total);
            if (written == total) {
                controller.end();
                return;
            }

            InputStream input = rep.getEntity().getContent();
            // Append mode keeps the bytes already on disk in front of the resumed ones.
            OutputStream output = new FileOutputStream(file, true);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // The read happens before the stop check, so a chunk read just after a stop is
                // dropped. The file stays partial, and a later call resumes from its length.
                while ((read = input.read(buffer)) != -1 && !controller.isStop()) {
                    output.write(buffer, 0, read);
                    written += read;
                    // Passes the running total, including bytes from earlier runs. The controller
                    // turns it into per-tick increments.
                    controller.update(written);
                }
            }
            finally {
                output.close();
                input.close();
            }
            // A suspend or error has already stopped the controller and sent its own callback, so
            // completion is reported only for a full run.
            if (!controller.isStop()) {
                controller.end();
            }
        }
        catch (Exception e) {
            // Stops the controller and reports the failure, then rethrows so the caller still sees
            // the exception.
            controller.error(e);
            throw e;
        }
        finally {
            get.releaseConnection();
        }
    }

    private String getETag(CloseableHttpResponse rep) {
        Header header = rep.getFirstHeader("ETag");
        return header == null ? null : header.getValue();
    }

    private long getServerDate(CloseableHttpResponse rep) {
        return getDateHeader(rep, "Date");
    }

    private long getLastModifyTime(CloseableHttpResponse rep) {
        return getDateHeader(rep, "Last-Modified");
    }

    /**
     * Milliseconds of an HTTP date header, -1 when it is absent or unreadable.
     */
    private long getDateHeader(CloseableHttpResponse rep, String name) {
        Header header = rep.getFirstHeader(name);
        Date date = header == null ? null : DateUtils.parseDate(header.getValue());
        return date == null ? -1 : date.getTime();
    }

    private HttpPostHC4 getHttpPost(String src, String userAgent, Map<String, String> headers) {
        HttpPostHC4 post = new HttpPostHC4(src);
        // Headers are applied after the agent, and setHeader replaces a header by name, so a
        // "User-Agent" entry in headers wins. Unlike getHttpGet, this method applies no
        // RequestConfig.
        post.setHeader("User-Agent", userAgent == null ? this.getUserAgent() : userAgent);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                post.setHeader(entry.getKey(), entry.getValue());
            }
        }
        return post;
    }

    private HttpGetHC4 getHttpGet(String src, String userAgent, Map<String, String> headers) {
        // Uses the same agent fallback and header override as getHttpPost, plus the per-instance
        // timeouts.
        userAgent = userAgent == null ? this.getUserAgent() : userAgent;
        HttpGetHC4 get = new HttpGetHC4(src);
        get.setConfig(requestConfig);
        get.setHeader("User-Agent", userAgent);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                get.setHeader(entry.getKey(), entry.getValue());
            }
        }
        return get;
    }

    /**
     * Synchronized so that concurrent first calls build only one client. The pool keeps
     * connections for at most 30 seconds and allows 10 per route and 40 in total.
     */
    private synchronized CloseableHttpClient getHttpClient() {
        if (client == null) {
            PoolingHttpClientConnectionManager mgr = new PoolingHttpClientConnectionManager(30, TimeUnit.SECONDS);
            mgr.setDefaultMaxPerRoute(10);
            mgr.setMaxTotal(40);
            client = HttpClients.custom().setConnectionManager(mgr).build();
        }
        return client;
    }

    /**
     * The random agent is drawn once and then reused, so every request from one instance presents
     * the same agent.
     */
    protected String getUserAgent() {
        if (userAgent == null) {
            userAgent = UserAgentUtils.random();
        }
        return userAgent;
    }
}
