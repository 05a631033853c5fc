/*
 * Fetches Baidu novel data with HTTP GET and maps the JSON replies into value objects. List
 * queries build a ParamBuilder query, append it to a configured endpoint and pass through _search,
 * which reads the array found under result.<type>. A book's description and catalog come from one
 * reply to its detail URL with &ajax=1&dir=1, and the catalog is rebuilt as a doubly linked list
 * whose entries each carry that base URL, so catchChapter and catchBookSource can later be called
 * with a single entry. updateBookDesc compares latest chapter titles and records the outcome on
 * the description it is given.
 */
package com.melneza.bookcatch.baidu.impl;

import com.melneza.bookcatch.BookType;
import com.melneza.bookcatch.Constants;
import com.melneza.bookcatch.baidu.BaiduBookCatcher;
import com.melneza.bookcatch.baidu.vo.BaiduBookCatalog;
import com.melneza.bookcatch.baidu.vo.BaiduBookChapter;
import com.melneza.bookcatch.baidu.vo.BaiduBookDesc;
import com.melneza.bookcatch.baidu.vo.BaiduBookSource;
import com.melneza.bookcatch.baidu.vo.BaiduSearchResult;
import com.melneza.bookcatch.util.BookUtils;
import com.melneza.common.exception.BadNetworkException;
import com.melneza.common.exception.BaseException;
import com.melneza.common.utils.Https;
import com.melneza.common.utils.JsonUtils;
import com.melneza.common.utils.Lists;
import com.melneza.common.utils.Objects;
import com.melneza.common.utils.ParamBuilder;
import com.melneza.common.utils.Strings;
import com.melneza.common.utils.WebUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduBookCatcherImpl implements BaiduBookCatcher {

	@Override
	public List<BaiduSearchResult> rank(int pageNo) throws BadNetworkException {
		ParamBuilder params = getRankCommonParams(pageNo);
		params.append("tj", "book_rank_b5");
		String url = Strings.contact(Constants.BAIDU_RANK, "?", params);
		// The second argument names the array read under result in the reply, here result.rank.
		return _search(url, "rank");
	}

	@Override
	public List<BaiduSearchResult> recommend(int pageNo)
			throws BadNetworkException {
		ParamBuilder params = getRankCommonParams(pageNo);
		params.append("tj", "book_recommend_b5");
		String url = Strings.contact(Constants.BAIDU_RECOMMEND, "?", params);
		return _search(url, "recommend");
	}
	
	/**
	 * Query shared by rank and recommend. pn is the page number itself, with 0 or less clamped to
	 * 1, and t is the current time in milliseconds.
	 */
	private ParamBuilder getRankCommonParams(int pageNo) {
		ParamBuilder params = new ParamBuilder();
		params.append("bd_page_type", "1");
		params.append("bd_req_type", "3");
		params.append("from", "0");
		params.append("tn", "web");
		params.append("pn", Math.max(pageNo, 1));
		params.append("t", System.currentTimeMillis());
		return params;
	}

	@Override
	public List<BaiduSearchResult> search(String keyword)
			throws BadNetworkException {
		return search(keyword, 1);
	}

	@Override
	public List<BaiduSearchResult> search(String keyword, int pageNo)
			throws BadNetworkException {
		ParamBuilder params = new ParamBuilder();
		params.append("st", "11n041");
		params.append("tn", "xse");
		params.append("word", keyword);
		// Keyword search pages by offset at 20 per page: page 1 gives 0, page 3 gives 40, and a
		// pageNo of 0 or less is treated as page 1.
		params.append("pn", (Math.max(pageNo, 1) - 1) * 20);
		String url = Constants.BAIDU_SEARCH + "?" + params.toString();
		return _search(url, "search");
	}

	@Override
	public List<BaiduSearchResult> search(BookType type)
			throws BadNetworkException {
		return search(type, 1);
	}

	@Override
	public List<BaiduSearchResult> search(BookType type, int pageNo) throws BadNetworkException {
		// A type whose Baidu category id is 0 is rejected the same way as a null type.
		if (type == null || type.getBaiduCataId() == 0) {
			throw new BaseException("Book type can't be null when search by type(baidu)!");
		} else {
			ParamBuilder params = new ParamBuilder();
			// These parameters are sent with the literal text undefined.
			params.append("bd_page_type", "undefined");
			params.append("ssid", "undefined");
			params.append("bd_req_type", "undefined");
			params.append("baiduid", "undefined");
			params.append("ref", "undefined");
			
			params.append("from", "0");
			params.append("tn", "web");
			params.append("pn", Math.max(pageNo, 1));
			params.append("t", System.currentTimeMillis());
			params.append("tj", "book_cate_b5");
			// The numeric category id and the type's label are both sent.
			params.append("cateid", type.getBaiduCataId());
			params.append("catename", type.getLabel());
			String url = Constants.BAIDU_TYPESEARCH + "?" + params.toString();
			return _search(url, "cate");
		}
	}

	/**
	 * If the result node or the named array is absent, the list comes back empty rather than null;
	 * otherwise each array element becomes one search result, in reply order.
	 */
	private List<BaiduSearchResult> _search(String url, String type) throws BadNetworkException {
		List<BaiduSearchResult> list = Lists.newArrayList();
		String result = Https.doGet(url);
		JSONObject root = JsonUtils.toObj(result);
		JSONObject resultNode = JsonUtils.getJSONObject(root, "result");
		if (resultNode != null) {
			JSONArray searchNode = JsonUtils.getJSONArray(resultNode, type);
			if (searchNode != null)
				for (int i = 0; i < searchNode.length(); i++) {
					JSONObject json = searchNode.getJSONObject(i);
					list.add(makeSearchResultIns(json));
				}
		}
		return list;
	}

	private BaiduSearchResult makeSearchResultIns(JSONObject json) throws BadNetworkException {

		JSONObject lastChapterNode = JsonUtils.getJSONObject(json,
				"lastChapter");
		String detailListUrl = JsonUtils.getString(json, "detailListUrl");
		// When the reply has no detailListUrl, one is built from gid and listurl, so catchBookDesc
		// has a URL to request either way.
		detailListUrl = detailListUrl == null ? createDetailListUrl(json) : detailListUrl;
		return new BaiduSearchResult(JsonUtils.getString(json, "gid"),
				JsonUtils.getString(json, "title"),
				JsonUtils.getString(json, "author"),
				WebUtils.removeHtmlMarks(JsonUtils.getString(json, "summary")),
				JsonUtils.getString(json, "category"),
				WebUtils.htmlDecoder(JsonUtils.getString(json, "coverImage")),
				JsonUtils.getString(json, "curtitle"),
				JsonUtils.getString(json, "cursrc"),
				JsonUtils.getString(json, "status"),
				JsonUtils.getString(json, "listurl"),
				JsonUtils.getString(lastChapterNode, "text"),
				detailListUrl,
				JsonUtils.getString(json, "detialLastChapterUrl"),
				JsonUtils.getInt(json, "rec_con"));
	}

	private String createDetailListUrl(JSONObject json) throws BadNetworkException {
		// Gives BAIDU_DESC?tj=xse_novel_1_20&appui=alaxs&gid=<gid>&src=<listurl>, in the form
		// ParamBuilder prints it; the + operator calls the builder's toString.
		return Constants.BAIDU_DESC + "?" + new ParamBuilder("tj",
				"xse_novel_1_20").append("appui", "alaxs")
				.append("gid", JsonUtils.getString(json, "gid"))
				.append("src", JsonUtils.getString(json, "listurl"));
	}

	@Override
	public BaiduBookDesc catchBookDesc(BaiduSearchResult searchResult)
			throws BadNetworkException {
		return catchBookDesc(searchResult, true);
	}

	@Override
	public BaiduBookDesc catchBookDesc(BaiduSearchResult searchResult, boolean hasCatalog)
			throws BadNetworkException {
		// 使用ajax精简版的desc
		String url = searchResult.getDetailListUrl() + "&ajax=1&dir=1";
		String result = Https.doGet(url);
		try {
			// The detail URL without the ajax flags is stored as the base URL, so later requests
			// can append the flags again.
			return convertBookDesc(result, searchResult.getDetailListUrl(), searchResult.getGid(), hasCatalog);
		} finally {
			result = null;
		}
	}
	
	@Override
	public void loadBookCatalog(BaiduBookDesc desc)
			throws BadNetworkException {
		// A null description is ignored without a request.
		if (desc==null)
		    return;
		String url = desc.getBaseUrl() + "&ajax=1&dir=1";
		String result = Https.doGet(url);
		try {
			// The catalog is rebuilt from this reply, replacing any catalog the description
			// already holds.
			convertBookCatalog(desc, result, desc.getBaseUrl(), desc.getGid());
		} finally {
			result = null;
		}
	}
	
	@Override
	public void updateBookDesc(BaiduBookDesc desc) throws BadNetworkException {
		Objects.checkNotNull(desc);
		// Matching is by gid, not title, so a book with the same name under another gid is not
		// used.
		List<BaiduSearchResult> sr = search(desc.getBookName());
		for (BaiduSearchResult rs : sr) {
			if (Objects.equals(desc.getGid(), rs.getGid())) {
				// When BookUtils.checkUpdate reports a change between the stored and the found
				// latest chapter title, the description is flagged and its changed fields are
				// copied from the search result; otherwise NO_UPDATE_FLAG is stored.
				if (BookUtils.checkUpdate(desc.getLastChapterTitle(), rs.getLastChapterTitle()) ){
					desc.setHasUpdated(1);
					BookUtils.copyUpdatedFields(desc, rs);
				} else {
					desc.addProperty(Constants.NO_UPDATE_FLAG, Boolean.TRUE);
				}
				// Only the first result with a matching gid is checked.
				return;
			}
		}
		// 检索结果中没有同一本书时直接从详情页获取
		String url = desc.getBaseUrl() + "&ajax=1&dir=1";
		String result = Https.doGet(url);
		try {
			// The catalog is not parsed here, as only the latest chapter is compared; a reply
			// without data gives null, which is recorded as no update.
			BaiduBookDesc newDesc = convertBookDesc(result, desc.getBaseUrl(), desc.getGid(), false);
			if (newDesc != null &&
				BookUtils.checkUpdate(desc.getLastChapterTitle(), newDesc.getLastChapterTitle()) ){
				desc.setHasUpdated(1);
				BookUtils.copyUpdatedFields(desc, newDesc);
			} else {
				desc.addProperty(Constants.NO_UPDATE_FLAG, Boolean.TRUE);
			}
		} finally {
			result = null;
		}
	}

	private BaiduBookDesc convertBookDesc(String result, String url,
			String gid, boolean hasCatalog) throws BadNetworkException {
		JSONObject root = JsonUtils.toObj(result);
		JSONObject data = JsonUtils.getJSONObject(root, "data");
		// A reply without a data object gives null instead of a description.
		if (data != null) {
			BaiduBookDesc desc = makeBookDescIns(data, gid);
			desc.setBaseUrl(url);
			if (hasCatalog)
				convertBookCatalog(desc, result, url, gid);
			return desc;
		}
		return null;
	}

	private void convertBookCatalog(BaiduBookDesc desc, String result, String url,
			String gid) throws BadNetworkException {
		Objects.checkNotNull(desc);
		JSONObject root = JsonUtils.toObj(result);
		JSONObject data = JsonUtils.getJSONObject(root, "data");
		JSONArray group = JsonUtils.getJSONArray(data, "group");
		// clearCatalog runs only when the reply has a group array, so a reply without one leaves
		// the existing catalog unchanged.
		if (group != null) {
			BaiduBookCatalog prev = null;
			desc.clearCatalog();
			for (int i = 0; i < group.length(); i++) {
				JSONObject json = group.getJSONObject(i);
				// Each entry is tied to the book through desc.getId().
				BaiduBookCatalog catalog = makeCatalogIns(json, desc.getId());
				desc.addCatalog(catalog);
				// 使catalog单独传递时也能获取baseUrl
				catalog.setBaseUrl(url);
				// For entries A, B, C, B gets A as previous and C as next; the first entry has no
				// previous and the last has no next.
				if (prev != null) {
					catalog.setPrevCatalog(prev);
					prev.setNextCatalog(catalog);
				}
				prev = catalog;
			}
		}
	}
	
	private BaiduBookDesc makeBookDescIns(JSONObject json, String gid) throws BadNetworkException {
		return new BaiduBookDesc(JsonUtils.getString(json, "title"),
				JsonUtils.getString(json, "author"),
				JsonUtils.getString(json, "keyWords"),
				WebUtils.removeHtmlMarks(JsonUtils.getString(json, "summary")),
				JsonUtils.getString(json, "category"),
				WebUtils.htmlDecoder(JsonUtils.getString(json, "coverImage")),
				JsonUtils.getString(json, "status"),
				JsonUtils.getString(json, "last_chapter_title"),
				JsonUtils.getString(json, "last_chapter_url"),
				JsonUtils.getString(json, "last_chapter_update_time"),
				JsonUtils.getString(json, "last_chapter_index"),
				JsonUtils.getString(json, "last_chapter_cid"),
				JsonUtils.getString(json, "site"),
				gid
			);
	}
	
	private BaiduBookCatalog makeCatalogIns(JSONObject json,
			String bookId) throws BadNetworkException {
		return new BaiduBookCatalog(
				JsonUtils.getString(json, "index"),
				JsonUtils.getString(json, "cid"),
				JsonUtils.getString(json, "text"),
				JsonUtils.getString(json, "href"),
				JsonUtils.getString(json, "rank"),
				bookId
			);
	}

	@Override
	public BaiduBookChapter catchChapter(BaiduBookCatalog catalog)
			throws BadNetworkException {
		ParamBuilder params = new ParamBuilder(false);
		params.append("cid", catalog.getCid());
		params.append("preNum", 1);
		params.append("preLoad", true);
		params.append("id", "wisenovel");
		params.append("ajax", "1");
        // setUrlParam puts the chapter URL into "src", opening a query string when the base URL has
        // none. The remaining params are then appended with '&'.
        String url = WebUtils.setUrlParam(catalog.getBaseUrl(), "src", catalog.getUrl()) + "&" + params.toString();
        String result = Https.doGet(url);
        return convertChapter(result, catalog.getBaseUrl(), catalog);
	}
	
	private BaiduBookChapter convertChapter(String result, String baseUrl,
			BaiduBookCatalog catalog) {
		// The catalog title is used as the chapter title and is also placed at the head of the
		// content.
		String title = catalog.getTitle();
		try {
			JSONObject root = JsonUtils.toObj(result);
			JSONArray data = JsonUtils.getJSONArray(root, "data");
			// An empty or missing data array gives null.
			if (data != null && data.length() > 0) {
				// 只处理第一条
				JSONObject json = data.getJSONObject(0);
				return new BaiduBookChapter(baseUrl,
						JsonUtils.getString(json, "url"),
						title,
						JsonUtils.getString(json, "listUrl"), 
						WebUtils.formatHtmlToText(title+"\n"+JsonUtils.getString(json, "content")), // 内容前加上标题
						catalog);
			}
		} catch (BadNetworkException e) {// 解析异常
			if (e.getCause() instanceof JSONException) {
				// With no usable reply, the catalog's own URL is used and the list URL is left
				// null.
				BaiduBookChapter chapter = new BaiduBookChapter(baseUrl,
						catalog.getUrl(),
						title,
						null, 
						WebUtils.formatHtmlToText(title+"\n"+Constants.CHAPTER_PARSE_ERROR_INFO), 
						catalog);
				// Lets callers tell this placeholder apart from real chapter content.
				chapter.setParseError(true);
				return chapter;
			}
		}
		return null;
	}

	@Override
	public List<BaiduBookSource> catchBookSource(BaiduBookDesc desc,
			BaiduBookCatalog catalog) throws BadNetworkException {
		String url = buildMultiSourceUrl(desc, catalog);
		String result = Https.doGet(url);
		List<BaiduBookSource> list = Lists.newLinkedList();
		JSONObject root = JsonUtils.toObj(result);
		JSONObject data = JsonUtils.getJSONObject(root, "data");
		if (data != null) {
			// The data object itself describes the source currently in use, so it goes first in
			// the list.
			BaiduBookSource currentChoose = makeBookSource(data);
			currentChoose.setIsCurrentChoose(1);
			currentChoose.setChapterTitle(catalog.getTitle()); //这样每个信息源的章节目录就统一了
			list.add(currentChoose);
		}
		// Replacement sources follow the current one in reply order, each keeping its own
		// chapter_title.
		JSONArray replacements = JsonUtils.getJSONArray(data, "replacements");
		if (replacements != null)
			for (int i=0;i<replacements.length();i++){
				JSONObject json = replacements.getJSONObject(i);
				list.add(makeBookSource(json));
			}
		return list;
	}
	

	private BaiduBookSource makeBookSource(JSONObject json) throws BadNetworkException {
		return new BaiduBookSource(JsonUtils.getString(json, "cid"), 
				JsonUtils.getString(json, "list_url"), 
				JsonUtils.getString(json, "chapter_title"), 
				JsonUtils.getString(json, "domain"), 
				JsonUtils.getString(json, "url"), 
				-1);
	}
	
	private String buildMultiSourceUrl(BaiduBookDesc desc, BaiduBookCatalog catalog) {
		ParamBuilder params = new ParamBuilder();
		params.append("srd", 1);
		params.append("appui", "alaxs");
		params.append("ajax", "1");
		params.append("gid", desc.getGid());
		params.append("pageType", "source");
		params.append("src", catalog.getUrl());
		params.append("cid", catalog.getCid());
		params.append("chapterIndex", catalog.getIndex()+1);// 章节索引加1
		params.append("router", "replacements");
		// time and skey are sent with empty values.
		params.append("time", "");
		params.append("skey", "");
		params.append("id", "wisenovel");
		// Strings.contact joins the endpoint, the question mark and the query text.
		return Strings.contact(Constants.BAIDU_MULTISOURCE, "?", params.toString());
	}

}
