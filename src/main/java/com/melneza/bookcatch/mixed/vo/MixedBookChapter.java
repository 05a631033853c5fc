/*
 * Chapter content of the MIXED channel, built from one MixedBookCatalog whose url, ids and
 * neighbour links it copies.
 */
package com.melneza.bookcatch.mixed.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.BookChapter;

public class MixedBookChapter extends BookChapter {
	private static final long serialVersionUID = 1L;

	public MixedBookChapter() {
		
	}
	
	public MixedBookChapter(String title, String content, MixedBookCatalog catalog) {
		this.title = title;
		this.content = content;
		this.catalog = catalog;
		// The catalog must not be null. Neighbour references are read once here, so links set on
		// the catalog later do not reach this chapter.
		this.prevCatalog = catalog.getPrevCatalog();
		this.nextCatalog = catalog.getNextCatalog();
		this.url = catalog.getUrl();
		this.catalogId = catalog.getId();
		this.bookId = catalog.getBookId();
		generateId();
	}
	@Override
	protected void setChannel() {
		this.channel = BookChannel.MIXED;
	}
	
	


}
