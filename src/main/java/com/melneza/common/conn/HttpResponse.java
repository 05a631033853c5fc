/*
 * Holds what a GET returned: the body text plus the Last-Modified time, the server Date and the
 * ETag, all settable after construction. Times are epoch milliseconds, and HttpClientConnection
 * stores -1 when a date header is missing or unreadable. A caller can pass the ETag and
 * Last-Modified time back to notModify.
 */
package com.melneza.common.conn;

public class HttpResponse {

    private long lastModifyTime;
    private long serverDate;
    private String eTag;
    private String body;

    public HttpResponse(String body, long lastModifyTime, long serverDate, String eTag) {
        this.lastModifyTime = lastModifyTime;
        this.serverDate = serverDate;
        this.eTag = eTag;
        this.body = body;
    }

    public long getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(long lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public long getServerDate() {
        return serverDate;
    }

    public void setServerDate(long serverDate) {
        this.serverDate = serverDate;
    }

    public String geteTag() {
        return eTag;
    }

    public void seteTag(String eTag) {
        this.eTag = eTag;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

}
