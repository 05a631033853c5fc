/*
 * Abstract holder for one candidate source of a book: the chapter title seen there, the site it
 * comes from and its address. An integer isCurrentChoose flag marks which source is selected. The
 * id and channel are inherited from BookVO, whose constructor has each subclass supply its
 * channel.
 */
package com.melneza.bookcatch.vo;

/**
 * 一本书的合理来源
 */
public abstract class BookSource extends BookVO { 
	private static final long serialVersionUID = 1L;
	protected String chapterTitle;
	protected String fromWeb;
	protected String url;

	public BookSource() {
	}

	public BookSource(String chapterTitle, String fromWeb, String url) {
		this.chapterTitle = chapterTitle;
		this.fromWeb = fromWeb;
		this.url = url;
	}

	public String getChapterTitle() {
		return chapterTitle;
	}

	public void setChapterTitle(String chapterTitle) {
		this.chapterTitle = chapterTitle;
	}

	public String getFromWeb() {
		return fromWeb;
	}

	public void setFromWeb(String fromWeb) {
		this.fromWeb = fromWeb;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	protected int isCurrentChoose;

	public int getIsCurrentChoose() {
		return isCurrentChoose;
	}

	public void setIsCurrentChoose(int isCurrentChoose) {
		this.isCurrentChoose = isCurrentChoose;
	}

}
