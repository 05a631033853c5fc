/*
 * Fetches book data from Sogou with HTTPS GET requests under one user agent and turns the JSON
 * replies into search results, descriptions, catalogs and chapters. A search result feeds
 * catchBookDesc, whose single request both fills the description and rebuilds its linked catalog
 * list. loadBookCatalog and updateBookDesc repeat that request on an existing description, and
 * each catalog then feeds catchChapter. The description object is the shared state: it is changed
 * in place rather than replaced.
 */
package com.melneza.bookcatch.sogou.impl;

import com.melneza.bookcatch.Constants;
import com.melneza.bookcatch.sogou.SogouBookCatcher;
import com.melneza.bookcatch.sogou.vo.SogouBookCatalog;
import com.melneza.bookcatch.sogou.vo.SogouBookChapter;
import com.melneza.bookcatch.sogou.vo.SogouBookDesc;
import com.melneza.bookcatch.sogou.vo.SogouSearchResult;
import com.melneza.common.exception.BadNetworkException;
import com.melneza.common.utils.Https;
import com.melneza.common.utils.JsonUtils;
import com.melneza.common.utils.Lists;
import com.melneza.common.utils.Objects;
import com.melneza.common.utils.Strings;
import com.melneza.common.utils.WebUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SogouBookCatcherImpl implements SogouBookCatcher {

	/**
	 * Sent with every request this catcher makes.
	 */
	private String userAgent;

	public SogouBookCatcherImpl(String userAgent) {
		this.userAgent = userAgent;
	}

	@Override
	public List<SogouSearchResult> search(String keyword, int pageNo) throws BadNetworkException {
		// A null or empty keyword gives null, while a search with no hits gives an empty list, so
		// callers must handle both.
		if (Strings.isNullOrEmpty(keyword)) {
			return null;
		}
		// Pages start at 1, so a pageNo of 0 or -3 is sent as 1.
		pageNo = Math.max(pageNo, 1);
		String url = String.format(Constants.SOGOU_URL_SEARCH, pageNo, WebUtils.urlEncoder(keyword),
				System.currentTimeMillis());
		return doSearch(url);
	}

	private List<SogouSearchResult> doSearch(String url) throws BadNetworkException {
		List<SogouSearchResult> list = Lists.newLinkedList();
		String result = Https.doGet(url, userAgent);
		JSONObject root = JsonUtils.toObj(result);
		JSONArray listJson = JsonUtils.getJSONArray(root, "list");
		if (listJson != null) {
			for (int i = 0; i < listJson.length(); ++i) {
				JSONObject json = JsonUtils.getJSONObject(listJson, i);
				// Entries without md are dropped, since md is later needed to build the
				// description and chapter URLs.
				if (!Strings.isNullOrEmpty(JsonUtils.getString(json, "md"))) {
					list.add(makeSearchResult(json));
				}
			}
		}
		return list;
	}

	/**
	 * Status 0 maps to 连载 and any other value to 完结. picurl is passed through getUrlWithHost with
	 * the Sogou base URL.
	 */
	private SogouSearchResult makeSearchResult(JSONObject json) {
		return new SogouSearchResult(JsonUtils.getString(json, "bookid"), JsonUtils.getString(json, "bookname"),
				JsonUtils.getString(json, "author"), JsonUtils.getString(json, "desc"),
				WebUtils.getUrlWithHost(JsonUtils.getString(json, "picurl"), Constants.SOGOU_URL_BASE),
				JsonUtils.getString(json, "type"), JsonUtils.getInt(json, "status") == 0 ? "连载" : "完结",
				JsonUtils.getString(json, "bkey"), JsonUtils.getString(json, "md"), JsonUtils.getString(json, "site"));
	}

	@Override
	public SogouBookDesc catchBookDesc(SogouSearchResult searchResult) throws BadNetworkException {
		if (searchResult == null) {
			return null;
		}
		SogouBookDesc desc = new SogouBookDesc(searchResult);
		doDescAndCatalogConvert(searchResult.getBookName(), searchResult.getAuthor(), searchResult.getMd(), desc);
		return desc;
	}

	private void doDescAndCatalogConvert(String bookName, String author, String md, SogouBookDesc desc)
			throws BadNetworkException {
		// A null or empty chapter count is sent as 0.
		String url = String.format(Constants.SOGOU_URL_DESC, WebUtils.urlEncoder(bookName), WebUtils.urlEncoder(author),
				desc.getGid(), md, Strings.isNullOrEmpty(desc.getChaptersCount()) ? "0" : desc.getChaptersCount());
		String result = Https.doGet(url, userAgent);
		// On a null reply the description keeps its current fields and catalogs.
		if (result == null) {
			return;
		}
		JSONObject root = JsonUtils.toObj(result);
		// Catalogs are built before setBookDesc runs, so they take the id and md the description
		// had before this reply changed them.
		makeCatalogs(desc, root);
		JSONObject descObj = JsonUtils.getJSONObject(root, "book");
		if (descObj != null) {
			setBookDesc(desc, descObj);
		}
	}

	private void makeCatalogs(SogouBookDesc desc, JSONObject root) {
		JSONArray chapters = JsonUtils.getJSONArray(root, "chapter");
		// Without a chapter array the old catalog list is kept; with one, even an empty one, the
		// list is cleared and rebuilt.
		if (chapters != null) {
			desc.clearCatalog();
			SogouBookCatalog prev = null;
			for (int i = 0; i < chapters.length(); ++i) {
				JSONObject json = JsonUtils.getJSONObject(chapters, i);
				// Null entries are skipped, and the prev/next chain joins the neighbours around
				// them.
				if (json != null) {
					SogouBookCatalog catalog = makeCatalog(json, desc.getId(), desc.getMd());
					desc.addCatalog(catalog);
					if (prev != null) {
						catalog.setPrevCatalog(prev);
						prev.setNextCatalog(catalog);
					}
					prev = catalog;
				}
			}
		}
	}

	private SogouBookCatalog makeCatalog(JSONObject json, String bookId, String md) {
		return new SogouBookCatalog(JsonUtils.getString(json, "name"), JsonUtils.getString(json, "url"),
				JsonUtils.getString(json, "cmd"), bookId, md);
	}

	/**
	 * The first seven fields keep their old value when the reply's string is null or empty.
	 * Status, last chapter title and URL, chapter count and update time are always overwritten.
	 */
	private void setBookDesc(SogouBookDesc desc, JSONObject descObj) {
		desc.setGid(
				Strings.isNullOrEmpty(JsonUtils.getString(descObj, "id")) ? desc.getGid() : JsonUtils.getString(descObj, "id"));
		desc.setMd(
				Strings.isNullOrEmpty(JsonUtils.getString(descObj, "md")) ? desc.getMd() : JsonUtils.getString(descObj, "md"));
		desc.setBkey(Strings.isNullOrEmpty(JsonUtils.getString(descObj, "bkey")) ? desc.getBkey()
				: JsonUtils.getString(descObj, "bkey"));
		desc.setBookName(Strings.isNullOrEmpty(JsonUtils.getString(descObj, "book")) ? desc.getBookName()
				: JsonUtils.getString(descObj, "book"));
		desc.setAuthor(Strings.isNullOrEmpty(JsonUtils.getString(descObj, "author")) ? desc.getAuthor()
				: JsonUtils.getString(descObj, "author"));
		desc.setType(Strings.isNullOrEmpty(JsonUtils.getString(descObj, "type")) ? desc.getType()
				: JsonUtils.getString(descObj, "type"));
		desc.setImageUrl(Strings.isNullOrEmpty(JsonUtils.getString(descObj, "picurl")) ? desc.getImageUrl()
				: JsonUtils.getString(descObj, "picurl"));
		desc.setStatus(JsonUtils.getInt(descObj, "status") == 0 ? "连载" : "完结");
		desc.setLastChapterTitle(JsonUtils.getString(descObj, "chapter"));
		desc.setLastChapterUrl(JsonUtils.getString(descObj, "chapterurl"));
		desc.setChaptersCount(JsonUtils.getString(descObj, "chapterNum"));
		desc.setUpdateTime(JsonUtils.getString(descObj, "date"));
	}

	@Override
	public void loadBookCatalog(SogouBookDesc desc) throws BadNetworkException {
		if (desc == null) {
			return;
		}
		doDescAndCatalogConvert(desc.getBookName(), desc.getAuthor(), desc.getMd(), desc);
	}

	@Override
	public SogouBookChapter catchChapter(SogouBookCatalog catalog) throws BadNetworkException {
		if (catalog == null) {
			return null;
		}
		String url = String.format(Constants.SOGOU_URL_CHAPTER, catalog.getMd(), catalog.getCmd(),
				WebUtils.urlEncoder(catalog.getUrl()), WebUtils.urlEncoder(catalog.getTitle()), catalog.getIndex() + 1);
		String result = Https.doGet(url, userAgent);
		JSONObject root = JsonUtils.toObj(result);
		JSONArray contents = JsonUtils.getJSONArray(root, "content");
		// Only the first content element is used; a missing or empty array gives null.
		if (contents != null && contents.length() > 0) {
			JSONObject content = JsonUtils.getJSONObject(contents, 0);
			return makeChapter(content, catalog);
		}
		return null;
	}

	private SogouBookChapter makeChapter(JSONObject content, SogouBookCatalog catalog) {
		return new SogouBookChapter(JsonUtils.getString(content, "url"), JsonUtils.getString(content, "block"), catalog);
	}

	@Override
	public void updateBookDesc(SogouBookDesc desc) throws BadNetworkException {
		// Flags an update only when the chapter count changes; the flag is never cleared here.
		String oldCount = desc.getChaptersCount();
		// The old count must be read before the reload, which overwrites chaptersCount whenever
		// the reply has a book object. A null reply leaves the count unchanged, so no flag is set.
		loadBookCatalog(desc);
		if (!Objects.equals(oldCount, desc.getChaptersCount())) {
			desc.setHasUpdated(1);
		}
	}

}
