/*
 * Catalog entry of the MIXED channel that carries one extra string beside the inherited fields,
 * with setChannel fixing the channel to MIXED.
 */
package com.melneza.bookcatch.mixed.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.BookCatalog;

public class MixedBookCatalog extends BookCatalog {
	private static final long serialVersionUID = 1L;
	
	private String unreadble;
	
	public MixedBookCatalog() {
		
	}
	
	public MixedBookCatalog(String title, String url, 
			String unreadble, String bookId) {
		this.title = title;
		this.url = url;
		this.unreadble = unreadble;
		this.bookId = bookId;
		// Runs last, so the title, url and bookId it may use are already set; the no-arg
		// constructor skips it.
		generateId();
	}

	public String getUnreadble() {
		return unreadble;
	}

	public void setUnreadble(String unreadble) {
		this.unreadble = unreadble;
	}

	@Override
	protected void setChannel() {
		this.channel = BookChannel.MIXED;
	}
	
	

}
