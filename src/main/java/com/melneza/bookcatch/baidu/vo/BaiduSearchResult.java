/*
 * Carries one search hit for the BookChannel.BAIDU channel. The constructor maps raw argument
 * names onto SearchResult fields, such as gname to bookName, gsummary to desc, cname to type and
 * voteTotal to readingCount. It also keeps its own curtitle, cursrc, listurl, detailListUrl and
 * detialLastChapterUrl. Unlike BaiduBookCatalog and BaiduBookDesc, its constructor does not call
 * generateId.
 */
package com.melneza.bookcatch.baidu.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.SearchResult;

/**
 * 搜索结果
 */
public class BaiduSearchResult extends SearchResult {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept apart from the inherited lastChapterTitle, which the constructor fills from its lastChapterTitle argument.
	 */
	private String curtitle;
	/**当前章节url*/
	private String cursrc;
	/**章节列表url*/
	private String listurl;
	/**当前页面章节列表url*/
	private String detailListUrl;
	/**当前页面最新章节url*/
	private String detialLastChapterUrl;

	public BaiduSearchResult(String gid, String gname, String author,
	                         String gsummary, String cname, String gsimg,
	                         String curtitle, String cursrc, String gstatus,
	                         String listurl, String lastChapterTitle, String detailListUrl,
	                         String detialLastChapterUrl, int voteTotal) {
        this.gid = gid;
        this.bookName = gname;
        this.author = author;
        this.desc = gsummary;
        this.type = cname;
        this.imageUrl = gsimg;
        this.curtitle = curtitle;
        this.cursrc = cursrc;
        this.status = gstatus;
        this.listurl = listurl;
        this.lastChapterTitle = lastChapterTitle;
        this.detailListUrl = detailListUrl;
        this.detialLastChapterUrl = detialLastChapterUrl;
        // voteTotal is copied as it is, so a zero or negative count reaches readingCount
        // unchanged.
        this.readingCount = voteTotal;
	}

	/**
	 * Leaves every field declared in this class null; callers fill them through the setters.
	 */
	public BaiduSearchResult() {
	}

	public String getCurtitle() {
		return curtitle;
	}

	public void setCurtitle(String curtitle) {
		this.curtitle = curtitle;
	}

	public String getCursrc() {
		return cursrc;
	}

	public void setCursrc(String cursrc) {
		this.cursrc = cursrc;
	}

	public String getListurl() {
		return listurl;
	}

	public void setListurl(String listurl) {
		this.listurl = listurl;
	}
	
	public String getDetailListUrl() {
		return detailListUrl;
	}

	public void setDetailListUrl(String detailListUrl) {
		this.detailListUrl = detailListUrl;
	}

	public String getDetialLastChapterUrl() {
		return detialLastChapterUrl;
	}

	public void setDetialLastChapterUrl(String detialLastChapterUrl) {
		this.detialLastChapterUrl = detialLastChapterUrl;
	}

	@Override
    protected void setChannel() {
		this.channel = BookChannel.BAIDU;
	}

}
