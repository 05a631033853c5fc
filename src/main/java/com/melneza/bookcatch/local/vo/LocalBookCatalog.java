/*
 * Holds one entry of a local book's table of contents as a title with a begin and an end position.
 * The two positions are persisted through the @Column getters, and setChannel tags the entry as
 * LOCAL.
 */
package com.melneza.bookcatch.local.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.BookCatalog;
import com.melneza.sqlite.annotation.Column;

public class LocalBookCatalog extends BookCatalog {

	private static final long serialVersionUID = 1L;
	
	private long beginPosition;
	
	private long endPosition;
	
	public LocalBookCatalog(){
	}
	
	/**
	 * Sets title, a field inherited from BookCatalog, and stores both positions exactly as given,
	 * without checking their order.
	 */
	public LocalBookCatalog(String title,long beginPosition,long endPosition){
		this.title = title;
		this.beginPosition = beginPosition;
		this.endPosition = endPosition;
	}

	@Column("BEGINPOSITION")
	public long getBeginPosition() {
		return beginPosition;
	}

	public void setBeginPosition(long beginPosition) {
		this.beginPosition = beginPosition;
	}

	@Column("ENDPOSITION")
	public long getEndPosition() {
		return endPosition;
	}

	public void setEndPosition(long endPosition) {
		this.endPosition = endPosition;
	}

	@Override
	protected void setChannel() {
		this.channel = BookChannel.LOCAL;
	}

}
