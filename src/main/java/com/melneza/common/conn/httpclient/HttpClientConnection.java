package com.melneza.common.conn.httpclient;

import com.melneza.common.conn.HttpResponse;
import com.melneza.common.conn.WebConnection;
import com.melneza.common.conn.httprequest.ProgressController;
import com.melneza.common.utils.Strings;
import com.melneza.common.utils.UserAgentUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGetHC4;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtilsHC4;

/**
 * WebConnection backed by a pooled Apache HttpClient that is shared by all calls on this instance.
 */
public class HttpClientConnection implements WebConnection {

    private RequestConfig requestConfig;

    private String userAgent;

    private CloseableHttpClient client;

    /**
     * Socket timeout is 8 s and connect timeout is 3 s, both in milliseconds.
     */
    public HttpClientConnection() {
        this(8000, 3000);
    }

    public HttpClientConnection(int socketTimeout, int connectionTimeout) {
        // Applied to every GET through getHttpGet. In HttpClient a timeout of 0 means wait
        // indefinitely.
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
            CloseableHttpClient client = getHttpClient();
            CloseableHttpResponse rep = client.execute(get);
            // Reads the whole entity into memory. The charset comes from Content-Type, and
            // HttpClient falls back to ISO-8859-1.
            return EntityUtilsHC4.toString(rep.getEntity());
        }
        finally {
            // Runs whether execute or reading threw, so the pooled connection is handed back
            // either way.
            get.releaseConnection();
        }
    }

    @Override
    public String post(String url, Map<?, ?> params, String userAgent) throws Exception {
        return null;
    }

    @Override
    public String post(String url, String body, String userAgent, Map<String, String> header) throws Exception {
        return null;
    }

    @Override
    public HttpResponse getWithResponse(String url, String userAgent) throws Exception {
        HttpGetHC4 get = getHttpGet(url, userAgent, null);
        try {
            CloseableHttpClient client = getHttpClient();
            CloseableHttpResponse rep = client.execute(get);
            // The validator values come from the helpers below, not from the response headers.
            return new HttpResponse(EntityUtilsHC4.toString(rep.getEntity()), this.getLastModifyTime(rep),
                    this.getServerDate(rep), this.getETag(rep));
        }
        finally {
            get.releaseConnection();
        }
    }

    @Override
    public boolean notModify(String url, String userAgent, String eTag, long lastModifyTime) throws Exception {
        return false;
    }

    @Override
    public void download(String url, String userAgent, String filePath, ProgressController controller) {
    }

    private String getETag(CloseableHttpResponse rep) {
        return Strings.EMPTY;
    }

    private long getServerDate(CloseableHttpResponse rep) {
        return -1;
    }

    private long getLastModifyTime(CloseableHttpResponse rep) {
        return -1;
    }

    private HttpGetHC4 getHttpGet(String src, String userAgent, Map<String, String> headers) {
        // A null agent falls back to this instance's fixed random one.
        userAgent = userAgent == null ? this.getUserAgent() : userAgent;
        HttpGetHC4 get = new HttpGetHC4(src);
        get.setConfig(requestConfig);
        get.setHeader("User-Agent", userAgent);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // setHeader replaces existing values, so a caller-supplied User-Agent overrides
                // the one set above.
                get.setHeader(entry.getKey(), entry.getValue());
            }
        }
        return get;
    }

    /**
     * Built on first use and then reused for every later request.
     */
    private CloseableHttpClient getHttpClient() {
        if (client == null) {
            // Pooled connections live at most 30 s. There are at most 10 per route and 40 in
            // total.
            PoolingHttpClientConnectionManager mgr = new PoolingHttpClientConnectionManager(30, TimeUnit.SECONDS);
            mgr.setDefaultMaxPerRoute(10);
            mgr.setMaxTotal(40);
            client = HttpClients.custom().setConnectionManager(mgr).build();
        }
        return client;
    }

    /**
     * Picked once per instance and reused for every request that has no explicit agent.
     */
    protected String getUserAgent() {
        if (userAgent == null) {
            userAgent = UserAgentUtils.random();
        }
        return userAgent;
    }
}
