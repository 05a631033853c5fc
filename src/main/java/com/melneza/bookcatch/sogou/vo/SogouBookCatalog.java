/*
 * Sogou catalog entry: adds the cmd and md strings, stored in the CMD and MD columns, to the
 * shared catalog fields, and fixes the channel to SOGOU through the setChannel hook.
 */
package com.melneza.bookcatch.sogou.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.BookCatalog;
import com.melneza.sqlite.annotation.Column;

public class SogouBookCatalog extends BookCatalog {

	private static final long serialVersionUID = 1L;

	@Override
	protected void setChannel() {
		channel = BookChannel.SOGOU;
	}

	private String md;
	private String cmd;

	public SogouBookCatalog() {
		super();
	}
	
	public SogouBookCatalog(String title, String url, String cmd, String bookId, String md) {
		super();
		this.title = title;
		this.url = url;
		this.cmd = cmd;
		this.bookId = bookId;
		this.md = md;
		// Called last, once title, url, cmd, bookId and md are already assigned.
		this.generateId();
	}

	@Column("CMD")
	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	@Column("MD")
	public String getMd() {
		return md;
	}

	public void setMd(String md) {
		this.md = md;
	}

}
