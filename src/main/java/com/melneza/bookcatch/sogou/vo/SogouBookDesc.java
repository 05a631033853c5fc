/*
 * Sogou book description carrying updateTime, bkey and md besides the shared fields, with the
 * channel fixed to SOGOU. It is built either from separate fields or from a SogouSearchResult, and
 * each of those two constructors ends by calling generateId.
 */
package com.melneza.bookcatch.sogou.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.BookDesc;
import com.melneza.sqlite.annotation.Column;

public class SogouBookDesc extends BookDesc {

	private static final long serialVersionUID = 1L;
	/**
	 * Only set through the field constructor or setUpdateTime; the search-result constructor
	 * leaves it null.
	 */
	private String updateTime;
	private String bkey;
	private String md;

	@Override
	protected void setChannel() {
		channel = BookChannel.SOGOU;
	}

	public SogouBookDesc() {
		super();
	}

	public SogouBookDesc(String gid, String author, String imageUrl,
			String desc, String bookName, String sourceLabel, String status,
			String chaptersCount, String lastChapterTitle, String type,
			String referenceSource, String updateTime) {
		this.gid = gid;
		this.author = author;
		this.imageUrl = imageUrl;
		this.desc = desc;
		this.bookName = bookName;
		this.sourceLabel = sourceLabel;
		this.status = status;
		this.chaptersCount = chaptersCount;
		this.lastChapterTitle = lastChapterTitle;
		this.type = type;
		this.updateTime = updateTime;
		this.generateId();
	}

	/**
	 * Copies a search hit field by field, including bkey, md and sourceLabel; updateTime and the
	 * last-chapter fields stay unset. A null searchResult throws NullPointerException on the first
	 * line.
	 */
	public SogouBookDesc(SogouSearchResult searchResult) {
		this.gid = searchResult.getGid();
		this.author = searchResult.getAuthor();
		this.bookName = searchResult.getBookName();
		this.desc = searchResult.getDesc();
		this.imageUrl = searchResult.getImageUrl();
		this.type = searchResult.getType();
		this.status = searchResult.getStatus();
		this.bkey = searchResult.getBkey();
		this.md = searchResult.getMd();
		this.sourceLabel = searchResult.getSourceLabel();
		this.generateId();
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getBkey() {
		return bkey;
	}

	public void setBkey(String bkey) {
		this.bkey = bkey;
	}

	@Column("MD")
	public String getMd() {
		return md;
	}

	public void setMd(String md) {
		this.md = md;
	}

}
