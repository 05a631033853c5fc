/*
 * Holds a book's descriptive record for the BookChannel.BAIDU channel. It adds baseUrl, keyWords
 * and the update time, index and cid of the latest chapter to the shared BookDesc fields. The
 * fourteen-argument constructor maps raw argument names onto fields, for example gsummary to desc,
 * cname to type and serialnumber to lastChapterIndex, and then calls generateId. The
 * single-argument constructor sets only id and does not call generateId.
 */
package com.melneza.bookcatch.baidu.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.BookDesc;
import com.melneza.sqlite.annotation.Column;

/**
 * 百度小说记录
 */
public class BaiduBookDesc extends BookDesc {

	private static final long serialVersionUID = 1L;
	
	private String baseUrl;
	private String keyWords;
	private String lastChapterUpdateTime;
	private String lastChapterIndex;
	private String lastChapterCid;

	public BaiduBookDesc() {
	}

	public BaiduBookDesc(String gname, String author, String keywords, String gsummary,
	                     String cname, String gsimg, String gstatus, String curtitle,
	                     String curchapterUrl, String updatetime, String serialnumber,
	                     String cid, String sourceLabel, String gid) {
		this.bookName = gname;
		this.author = author;
		this.keyWords = keywords;
		this.desc = gsummary;
		this.type = cname;
		this.imageUrl = gsimg;
		this.status = gstatus;
		this.lastChapterTitle = curtitle;
		this.lastChapterUrl = curchapterUrl;
		// The three latest-chapter values are stored as strings without parsing or checks, so an
		// empty or malformed time or index passes through unchanged.
		this.lastChapterUpdateTime = updatetime;
		this.lastChapterIndex = serialnumber;
		this.lastChapterCid = cid;
		this.sourceLabel = sourceLabel;
		this.gid = gid;

		this.generateId();
	}

	public BaiduBookDesc(String id) {
		this.id = id;
	}

	@Override
    protected void setChannel() {
		this.channel = BookChannel.BAIDU;
	}

	@Column("BASEURL")
	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getKeyWords() {
		return keyWords;
	}

	public void setKeyWords(String keyWords) {
		this.keyWords = keyWords;
	}

	public String getLastChapterUpdateTime() {
		return lastChapterUpdateTime;
	}

	public void setLastChapterUpdateTime(String lastChapterUpdateTime) {
		this.lastChapterUpdateTime = lastChapterUpdateTime;
	}

	public String getLastChapterIndex() {
		return lastChapterIndex;
	}

	public void setLastChapterIndex(String lastChapterIndex) {
		this.lastChapterIndex = lastChapterIndex;
	}

	public String getLastChapterCid() {
		return lastChapterCid;
	}

	public void setLastChapterCid(String lastChapterCid) {
		this.lastChapterCid = lastChapterCid;
	}

}
