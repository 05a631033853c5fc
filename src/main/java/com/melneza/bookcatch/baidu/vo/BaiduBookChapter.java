/*
 * Holds a chapter's text for the BookChannel.BAIDU channel, with its page url, its chapter-list
 * url and links to neighbouring entries. The deprecated constructor builds prevCatalog and
 * nextCatalog from raw url strings. The other constructor copies those links, and also catalog,
 * catalogId and bookId, from a BaiduBookCatalog. Both constructors call generateId only after
 * every field is set.
 */
package com.melneza.bookcatch.baidu.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.BookChapter;
import com.melneza.common.utils.Strings;

/**
 * 百度-小说内容
 */
public class BaiduBookChapter extends BookChapter {

	private static final long serialVersionUID = 1L;

	private String baseUrl;
	private String listUrl;

	@Deprecated
	public BaiduBookChapter(String baseUrl, String url, String title,
	                        String list, String pre, String next, String content) {
		super();
		this.baseUrl = baseUrl;
		this.url = url;
		this.title = title;
		this.listUrl = list;
		this.content = content;

		// A null or empty pre leaves prevCatalog unset, so the chapter has no previous link; next
		// follows the same rule below.
		if (!Strings.isNullOrEmpty(pre)) {
			prevCatalog = new BaiduBookCatalog(baseUrl);
			prevCatalog.setUrl(pre);
		}
		if (!Strings.isNullOrEmpty(next)) {
			nextCatalog = new BaiduBookCatalog(baseUrl);
			nextCatalog.setUrl(next);
		}

		this.generateId();
	}

	public BaiduBookChapter(String baseUrl, String url, String title,
	                        String detailListUrl, String content, BaiduBookCatalog catalog) {
		this.baseUrl = baseUrl;
		this.url = url;
		this.title = title;
		this.listUrl = detailListUrl;
		this.content = content;

		// catalog is dereferenced at once, so a null catalog throws NullPointerException before
		// any field from it is copied.
		this.prevCatalog = catalog.getPrevCatalog();
		this.nextCatalog = catalog.getNextCatalog();

		this.catalog = catalog;
		this.catalogId = catalog.getId();
		this.bookId = catalog.getBookId();

		this.generateId();
	}
	
	public BaiduBookChapter() {}

	@Override
    protected void setChannel() {
		this.channel = BookChannel.BAIDU;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getListUrl() {
		return listUrl;
	}

	public void setListUrl(String listUrl) {
		this.listUrl = listUrl;
	}

}
