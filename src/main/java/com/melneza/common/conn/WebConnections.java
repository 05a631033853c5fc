/*
 * Hands out shared connections that are built lazily. There is one plain instance per backend, the
 * HttpRequest-based one and the Apache HttpClient one. For each, a retrying wrapper around that
 * same plain instance allows two attempts. Every factory method synchronizes on the class, so each
 * field is created at most once and all callers get the same object.
 */
package com.melneza.common.conn;

import com.melneza.common.conn.httpclient.HttpClientConnection;
import com.melneza.common.conn.httprequest.HttpRequestConnection;

public class WebConnections {

    private static WebConnection hwc;
    private static WebConnection retryHwc;

    private static WebConnection hcc;
    private static WebConnection retryHcc;

    private WebConnections() {
    }

    public synchronized static WebConnection createHttpConnDefault() {
        if (hwc == null) {
            hwc = new HttpRequestConnection();
        }
        return hwc;
    }

    public synchronized static WebConnection createHttpConnRetrable() {
        if (retryHwc == null) {
            retryHwc = new RetrableWebConnection(createHttpConnDefault(), 2);
        }
        return retryHwc;
    }

    public synchronized static WebConnection createHttpClientDefault() {
        if (hcc == null) {
            hcc = new HttpClientConnection();
        }
        return hcc;
    }

    public synchronized static WebConnection createHttpClientRetrable() {
        if (retryHcc == null) {
            retryHcc = new RetrableWebConnection(createHttpClientDefault(), 2);
        }
        return retryHcc;
    }
}
