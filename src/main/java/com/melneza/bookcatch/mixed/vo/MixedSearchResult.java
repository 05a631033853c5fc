/*
 * Search hit of the MIXED channel holding gid, book name, author, description, image URL and last
 * chapter title.
 */
package com.melneza.bookcatch.mixed.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.SearchResult;

public class MixedSearchResult extends SearchResult {
	private static final long serialVersionUID = 1L;

	public MixedSearchResult() {
		
	}
	
	/**
	 * Unlike the other MIXED value types, this constructor makes no generateId call.
	 */
	public MixedSearchResult(String gid, String bookName, String author, String desc, String imageUrl,
			String lastChapterTitle) {
		this.gid = gid;
		this.bookName = bookName; 
		this.author = author; 
		this.desc = desc;
		this.imageUrl = imageUrl;
		this.lastChapterTitle = lastChapterTitle;
	}


	@Override
	protected void setChannel() {
		this.channel = BookChannel.MIXED;
	}

}
