/*
 * Records one Easou source site for a book: the chapter title, site name and URL passed to
 * BookSource, plus Easou's gid, nid, sort and a remaining chapter count. The no-argument
 * constructor leaves the strings null and the count at 0, and toString prints all seven values on
 * one line.
 */
package com.melneza.bookcatch.easou.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.BookSource;

public class EasouBookSource extends BookSource {

	private static final long serialVersionUID = 1L;
	private String gid;
	private String nid;
	private String sort;
	private int remainChapterCount;

	public EasouBookSource() {

	}

	public EasouBookSource(String gid, String nid, String sort,
			String chapterTitle, String fromWeb, String url,
			int remainChapterCount) {
		super(chapterTitle, fromWeb, url);
		this.gid = gid;
		this.nid = nid;
		this.sort = sort;
		// Kept as a plain int, so it can be zero or negative; no range is checked.
		this.remainChapterCount = remainChapterCount;
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getNid() {
		return nid;
	}

	public void setNid(String nid) {
		this.nid = nid;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public int getRemainChapterCount() {
		return remainChapterCount;
	}

	public void setRemainChapterCount(int remainChapterCount) {
		this.remainChapterCount = remainChapterCount;
	}

	@Override
	protected void setChannel() {
		this.channel = BookChannel.EASOU;
	}

	@Override
	public String toString() {

		return String.format("EasouBookSource [gid=%s, nid=%s, sort=%s, chapterTitle=%s, fromWeb=%s, url=%s, remainChapterCount=%s]", gid, nid, sort, chapterTitle, fromWeb, url, remainChapterCount);
	}

}
