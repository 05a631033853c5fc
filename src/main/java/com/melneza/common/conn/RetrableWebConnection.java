/*
 * Wraps another WebConnection and repeats failing calls. get, getWithResponse and notModify are
 * tried again when the inner call throws, while both post forms and download pass straight through
 * with one attempt. Each retry method counts attempts in its times argument, starting at 1. It
 * recurses until a call succeeds or the count reaches retryTimes, and then rethrows the last
 * exception. Only exceptions cause a repeat: a normal result such as a null body or a false from
 * notModify is returned as it is.
 */
package com.melneza.common.conn;

import com.melneza.common.conn.httprequest.ProgressController;

import java.util.Map;

public class RetrableWebConnection implements WebConnection {

    /**
     * Total attempts allowed, counting the first one. With 2, a call is tried at most twice, and a
     * value of 1 or less means no retry.
     */
    private int retryTimes;

    private WebConnection webConnection;

    public RetrableWebConnection(WebConnection webConnection, int retryTimes) {
        this.webConnection = webConnection;
        this.retryTimes = retryTimes;
    }

    @Override
    public String get(String url, String userAgent) throws Exception {
        return get(url, userAgent, null);
    }

    @Override
    public String get(String url, String userAgent, Map<String, String> headers) throws Exception {
        // The first try counts as attempt 1.
        return retry(url, userAgent, headers, 1);
    }

    @Override
    public String post(String url, Map<?, ?> params, String userAgent) throws Exception {
        // Posts are sent once, and a failure propagates at once.
        return webConnection.post(url, params, userAgent);
    }
    
    @Override
    public String post(String url, String body, String userAgent, Map<String, String> headers) throws Exception {
        return webConnection.post(url, body, userAgent, headers);
    }

    @Override
    public HttpResponse getWithResponse(String url, String userAgent) throws Exception {
        return retryWithResponse(url, userAgent, 1);
    }

    @Override
    public boolean notModify(String url, String userAgent, String eTag, long lastModifyTime) throws Exception {
        return retryNotModify(url, userAgent, eTag, lastModifyTime, 1);
    }

    @Override
    public void download(String url, String userAgent, String filePath, ProgressController controller) throws Exception {
        webConnection.download(url, userAgent, filePath, controller);
    }

    /**
     * Trace for retryTimes 2: the attempt with times 1 fails, 1 >= 2 is false, so times becomes 2
     * and the method recurses. If that attempt also fails, 2 >= 2 holds and its exception
     * propagates unchanged.
     */
    protected String retry(String url, String userAgent, Map<String, String> headers, int times) throws Exception {
        try {
            return webConnection.get(url, userAgent, headers);
        } catch (Exception e) {
            if (times >= retryTimes)
                throw e;

            times++;
            return retry(url, userAgent, headers, times);
        }
    }

    protected String retryPost(String url, Map<?, ?> params, String userAgent, int times)
            throws Exception {
        try {
            return webConnection.post(url, params, userAgent);
        } catch (Exception e) {
            if (times >= retryTimes)
                throw e;

            times++;
            return retryPost(url, params, userAgent, times);
        }
    }

    protected HttpResponse retryWithResponse(String url, String userAgent, int times)
            throws Exception {
        try {
            return webConnection.getWithResponse(url, userAgent);
        } catch (Exception e) {
            if (times >= retryTimes)
                throw e;

            times++;
            return retryWithResponse(url, userAgent, times);
        }
    }

    protected boolean retryNotModify(String url, String userAgent, String eTag, long lastModifyTime, int times)
            throws Exception {
        try {
            return webConnection.notModify(url, userAgent, eTag, lastModifyTime);
        } catch (Exception e) {
            if (times >= retryTimes)
                throw e;

            times++;
            return retryNotModify(url, userAgent, eTag, lastModifyTime, times);
        }
    }

}
