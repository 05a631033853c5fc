/*
 * Holds one chapter fetched from the Easou channel, adding its gid, nid, sort, gsort and hasNext
 * values to the shared BookChapter fields. The full constructor copies the chapter text, ids and
 * links, then takes the previous and next catalogs, catalog id and book id from the given catalog
 * before calling generateId.
 */
package com.melneza.bookcatch.easou.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.BookChapter;

public class EasouBookChapter extends BookChapter {

	private static final long serialVersionUID = 1L;
	private String gid;
	private String sort;
	private String nid;
	private String hasNext;
	private String gsort;
	
	public EasouBookChapter(){}
	public EasouBookChapter(String content,String gid, String sort,
			String nid,String title,String prevId, String prevSort, 
			String url,String nextUrl,String prevUrl,
			String hasNext,String gsort,EasouBookCatalog catalog) {
		super();
		this.content = content;
		this.gid = gid;
		this.sort = sort;
		this.nid = nid;
		this.title=title;
		this.url=url;
		this.gsort = gsort;
		this.hasNext=hasNext;
		// catalog must be non-null here; a null catalog throws NullPointerException.
		this.prevCatalog=catalog.getPrevCatalog();
		this.nextCatalog=catalog.getNextCatalog();

		this.catalog=catalog;
		this.catalogId=catalog.getId();
		this.bookId=catalog.getBookId();
		// Called last, after content, ids and the catalog links are all assigned.
		this.generateId();
	}
	@Override
	protected void setChannel() {
		this.channel = BookChannel.EASOU;
	}
	
	public String getGid() {
		return gid;
	}
	public void setGid(String gid) {
		this.gid = gid;
	}
	public String getSort() {
		return sort;
	}
	public void setSort(String sort) {
		this.sort = sort;
	}
	public String getNid() {
		return nid;
	}
	public void setNid(String nid) {
		this.nid = nid;
	}
	public String getHasNext() {
		return hasNext;
	}
	public void setHasNext(String hasNext) {
		this.hasNext = hasNext;
	}
	public String getGsort() {
		return gsort;
	}
	public void setGsort(String gsort) {
		this.gsort = gsort;
	}
}
