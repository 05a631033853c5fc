/*
 * Sogou chapter built from its catalog entry, copying the entry's title, ids and neighbour links
 * so the chapter carries them itself.
 */
package com.melneza.bookcatch.sogou.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.BookChapter;

public class SogouBookChapter extends BookChapter {

	private static final long serialVersionUID = 1L;

	public SogouBookChapter(){
		
	}
	
	@Override
	protected void setChannel() {
		channel = BookChannel.SOGOU;
	}

	public SogouBookChapter(String url, String content, SogouBookCatalog catalog) {
		this.url = url;
		this.content = content;
		this.catalog = catalog;
		// The neighbours are only present if buildCatalogRela already ran on the entry's list;
		// otherwise these stay null. A null catalog throws NullPointerException here.
		this.prevCatalog = catalog.getPrevCatalog();
		this.nextCatalog = catalog.getNextCatalog();
		this.title = catalog.getTitle();
		this.catalogId = catalog.getId();
		this.bookId = catalog.getBookId();
		this.generateId();
	}

}
