/*
 * Sogou search hit, adding sourceLabel, bkey and md to the shared result fields and fixing its
 * channel to SOGOU; SogouBookDesc copies these values when a hit becomes a description.
 */
package com.melneza.bookcatch.sogou.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.SearchResult;

public class SogouSearchResult extends SearchResult {

	private static final long serialVersionUID = 1L;
	private String sourceLabel;
	private String bkey;
	private String md;

	@Override
	protected void setChannel() {
		channel = BookChannel.SOGOU;
	}

	public SogouSearchResult() {
		super();
	}

	/**
	 * The site argument is stored as sourceLabel. The trailing counts note six parameters on the
	 * first line and four on the second, ten in all.
	 */
	public SogouSearchResult(String gid, String bookName, String author, String desc, String imageUrl, String type, // 6
			String status, String bkey, String md, String site // 4
			) {
		this.gid = gid;
		this.bookName = bookName;
		this.author = author;
		this.desc = desc;
		this.imageUrl = imageUrl;
		this.type = type;
		this.status = status;
		this.bkey = bkey;
		this.md = md;
		this.sourceLabel = site;
	}

	public String getBkey() {
		return bkey;
	}

	public void setBkey(String bkey) {
		this.bkey = bkey;
	}

	public String getMd() {
		return md;
	}

	public void setMd(String md) {
		this.md = md;
	}

	public String getSourceLabel() {
		return sourceLabel;
	}

	public void setSourceLabel(String sourceLabel) {
		this.sourceLabel = sourceLabel;
	}

}
