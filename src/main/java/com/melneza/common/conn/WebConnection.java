/*
 * Declares what each connection backend offers: plain and header-carrying GETs that return the
 * body, form and JSON posts, a GET that also returns caching metadata, a conditional check and a
 * resumable file download. Both backends shown treat a null userAgent as "use this connection's
 * own random agent".
 */
package com.melneza.common.conn;

import com.melneza.common.conn.httprequest.ProgressController;

import java.util.Map;

public abstract interface WebConnection {

    public abstract String get(String url, String userAgent)
            throws Exception;

    public abstract String get(String url, String userAgent, Map<String, String> headers)
            throws Exception;

    public abstract String post(String url, Map<?, ?> params, String userAgent)
            throws Exception;

    public abstract String post(String url, String body, String userAgent, Map<String, String> headers)
            throws Exception;

    public abstract HttpResponse getWithResponse(String url, String userAgent)
            throws Exception;

    /**
     * True means the server answered 304 to a request made conditional on the given ETag and
     * modification time.
     */
    public abstract boolean notModify(String url, String userAgent, String eTag, long lastModifyTime)
            throws Exception;

    public abstract void download(String url, String userAgent, String path, ProgressController controller)
            throws Exception;
}
