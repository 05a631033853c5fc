/*
 * Holds a fetched response body together with its last-modified time and entity tag, values an
 * HTTP client can send back with conditional requests.
 */
package com.melneza.bookcatch.vo;

/**
 * http的etag信息
 * 
 */
public class HttpETagInfo {

	private long lastModifyTime;
	private String eTag;
	private String body;

	/**
	 * Arguments come in the order body, time, tag, which differs from the field order, so callers
	 * must not swap the time and tag positions.
	 */
	public HttpETagInfo(String body, long lastModifyTime, String eTag) {
		this.lastModifyTime = lastModifyTime;
		this.eTag = eTag;
		this.body = body;
	}

	public long getLastModifyTime() {
		return lastModifyTime;
	}

	public void setLastModifyTime(long lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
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
