/*
 * Holds one chapter-list entry for the BookChannel.BAIDU channel, adding baseUrl, baiduIndex, cid
 * and rank to the shared BookCatalog fields. Only the six-argument constructor calls generateId;
 * the other two constructors do not.
 */
package com.melneza.bookcatch.baidu.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.BookCatalog;
import com.melneza.sqlite.annotation.Column;

/**
 * 智能目录
 */
public class BaiduBookCatalog extends BookCatalog {

	private static final long serialVersionUID = 1L;

	private String baseUrl;
	private String baiduIndex;
	private String cid;
	private String rank;

	public BaiduBookCatalog() {
	}

	/**
	 * BaiduBookChapter uses this to build bare previous and next links that carry only baseUrl,
	 * and sets url on them afterwards.
	 */
	public BaiduBookCatalog(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public BaiduBookCatalog(String baiduIndex, String cid, String title,
	                        String url, String rank, String bookId) {
		this.baiduIndex = baiduIndex;
		this.cid = cid;
		this.title = title;
		this.url = url;
		this.rank = rank;
		this.bookId = bookId;

		// Called last, so every field assigned above is already in place before the id is
		// generated.
		this.generateId();
	}

	@Column("BASEURL")
	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getBaiduIndex() {
		return baiduIndex;
	}

	public void setBaiduIndex(String baiduIndex) {
		this.baiduIndex = baiduIndex;
	}

	@Column("CID")
	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	@Override
    protected void setChannel() {
		this.channel = BookChannel.BAIDU;
	}

}
