/*
 * Thin static facade over WebConnection for GET, form POST, raw-body POST, conditional checks and
 * file downloads. Each call creates a fresh connection from WebConnections and passes the
 * arguments straight through, so calls share no state. GET, form POST, full-response GET and
 * notModify use the retrying connection, while raw-body POST and download use the default one. Any
 * exception from the connection is wrapped in BadNetworkException, so callers handle a single
 * checked type.
 */
package com.melneza.common.utils;

import com.melneza.common.conn.HttpResponse;
import com.melneza.common.conn.WebConnection;
import com.melneza.common.conn.WebConnections;
import com.melneza.common.conn.httprequest.ProgressController;
import com.melneza.common.exception.BadNetworkException;

import java.util.Map;

public class Https {

    public static String doGet(String url) throws BadNetworkException {
        // A null user agent and null headers are passed to the connection unchanged.
        return _doGet(WebConnections.createHttpConnRetrable(), url, null, null);
    }

    public static String doGet(String url, String userAgent) throws BadNetworkException {
        return _doGet(WebConnections.createHttpConnRetrable(), url, userAgent, null);
    }

    public static String doGet(String url, String userAgent, Map<String, String> headers) throws BadNetworkException {
        return _doGet(WebConnections.createHttpConnRetrable(), url, userAgent, headers);
    }

    public static String doPost(String url, Map<?, ?> params) throws BadNetworkException {
        return _doPost(WebConnections.createHttpConnRetrable(), url, params, null);
    }

    public static String doPost(String url, Map<?, ?> params, String userAgent) throws BadNetworkException {
        return _doPost(WebConnections.createHttpConnRetrable(), url, params, userAgent);
    }

    public static String doPostBody(String url, String body, String userAgent) throws BadNetworkException {
        // Delegates with a null header map.
        return doPostBody(url, body, userAgent, null);
    }

    public static String doPostBody(String url, String body, String userAgent, Map<String, String> header) throws BadNetworkException {
        // Unlike the form POST, this goes through the default connection rather than the retrying
        // one.
        return _doPost(WebConnections.createHttpConnDefault(), url, body, userAgent, header);
    }

    public static HttpResponse doGetWithResponse(String url, String userAgent) throws BadNetworkException {
        WebConnection conn = WebConnections.createHttpConnRetrable();
        try {
            // Returns the whole response object instead of only the body string.
            return conn.getWithResponse(url, userAgent);
        } catch (Exception e) {
            throw new BadNetworkException(e);
        }
    }

    public static boolean notModify(String url, String userAgent, String eTag, long lastModifyTime) throws BadNetworkException {
        WebConnection conn = WebConnections.createHttpConnRetrable();
        try {
            // The cached eTag and last-modified time let the connection decide whether the
            // resource changed; the boolean comes straight from notModify.
            return conn.notModify(url, userAgent, eTag, lastModifyTime);
        } catch (Exception e) {
            throw new BadNetworkException(e);
        }
    }

    public static void download(String url, String userAgent, String filePath, ProgressController controller) throws BadNetworkException {
        // Download uses the default connection and reports progress through the supplied
        // controller.
        WebConnection conn = WebConnections.createHttpConnDefault();
        try {
            conn.download(url, userAgent, filePath, controller);
        } catch (Exception e) {
            throw new BadNetworkException(e);
        }
    }

    private static String _doGet(WebConnection conn, String url, String userAgent, Map<String, String> headers)
        throws BadNetworkException {
        try {
            return conn.get(url, userAgent, headers);
        } catch (Exception e) {
            // Catching Exception wraps both checked and runtime failures into the one checked
            // type.
            throw new BadNetworkException(e);
        }
    }

    private static String _doPost(WebConnection conn, String url, Map<?, ?> params, String userAgent)
        throws BadNetworkException {
        try {
            return conn.post(url, params, userAgent);
        } catch (Exception e) {
            throw new BadNetworkException(e);
        }
    }

    private static String _doPost(WebConnection conn, String url, String body, String userAgent, Map<String, String> header)
        throws BadNetworkException {
        try {
            return conn.post(url, body, userAgent, header);
        } catch (Exception e) {
            throw new BadNetworkException(e);
        }
    }

    public static void main(String[] args) throws BadNetworkException {
        // Manual check; appending the current millis gives each run a distinct query string.
        System.out.println(doGet("http://bjtime.cn/header10.asp?" + System.currentTimeMillis()));
    }
}
