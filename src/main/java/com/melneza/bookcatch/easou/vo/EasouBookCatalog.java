/*
 * Catalog row of the EASOU channel, mapped to columns through the annotated getters. The full
 * constructor copies every value and then derives the id, while the no-argument constructor leaves
 * the fields to the setters.
 */
package com.melneza.bookcatch.easou.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.BookCatalog;
import com.melneza.sqlite.annotation.Column;

/**
 * 宜搜目录：st、nid指向当前来源的章节，gst、gid是书籍本身的章节序号和书籍ID
 */
public class EasouBookCatalog extends BookCatalog {

	private static final long serialVersionUID = 1L;

	private String st;
	private String nid;
	private String gst;
	private String gid;

	public EasouBookCatalog() {
	}

	/**
	 * The argument order differs from the field order: sort fills st and gsort fills gst, while
	 * title and url sit between the two pairs.
	 */
	public EasouBookCatalog(String sort, String nid, String title, String url, String gsort, String gid,
			String bookId) {
		this.st = sort;
		this.nid = nid;
		this.title = title;
		this.url = url;
		this.gst = gsort;
		this.gid = gid;
		this.bookId = bookId;
		// Kept last so every field is assigned before generateId runs.
		this.generateId();
	}

	@Override
	protected void setChannel() {
		// Fixes the channel of every instance of this class to EASOU, whatever data it was built
		// from.
		this.channel = BookChannel.EASOU;
	}

	@Column("ST")
	public String getSt() {
		return st;
	}

	public void setSt(String st) {
		this.st = st;
	}

	@Column("NID")
	public String getNid() {
		return nid;
	}

	public void setNid(String nid) {
		this.nid = nid;
	}

	@Column("GST")
	public String getGst() {
		return gst;
	}

	public void setGst(String gst) {
		this.gst = gst;
	}

	@Column("GID")
	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}
}
