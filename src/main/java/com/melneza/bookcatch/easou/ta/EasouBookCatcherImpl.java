/*
 * Fetches book data from the Easou service: rankings, topic lists, keyword or type searches, book
 * details, chapter catalogs, chapter text and alternate sources. Each method builds a GET URL with
 * ParamBuilder, sends it through doRequest, and parses either a JSON reply or, for topic books and
 * detail pages, HTML matched by the regex fields. The instance keeps mutable state across calls:
 * the last session id found in replies, which doRequest adds to every later URL, and a per-rank
 * page count. A typical path is search or rank to EasouSearchResult, catchBookDesc to
 * EasouBookDesc, loadBookCatalog to fill its linked catalog, then catchChapter on catalog entries.
 */
package com.melneza.bookcatch.easou.ta;

import com.melneza.bookcatch.BookType;
import com.melneza.bookcatch.Constants;
import com.melneza.bookcatch.easou.EasouBookCatcher;
import com.melneza.bookcatch.easou.EasouRankType;
import com.melneza.bookcatch.easou.vo.EasouBookCatalog;
import com.melneza.bookcatch.easou.vo.EasouBookChapter;
import com.melneza.bookcatch.easou.vo.EasouBookDesc;
import com.melneza.bookcatch.easou.vo.EasouBookSource;
import com.melneza.bookcatch.easou.vo.EasouSearchResult;
import com.melneza.bookcatch.easou.vo.EasouSubject;
import com.melneza.bookcatch.util.BookUtils;
import com.melneza.bookcatch.vo.BookCatalog;
import com.melneza.common.exception.BadNetworkException;
import com.melneza.common.exception.BaseException;
import com.melneza.common.utils.Https;
import com.melneza.common.utils.JsonUtils;
import com.melneza.common.utils.Lists;
import com.melneza.common.utils.Maps;
import com.melneza.common.utils.Objects;
import com.melneza.common.utils.ParamBuilder;
import com.melneza.common.utils.Strings;
import com.melneza.common.utils.WebUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EasouBookCatcherImpl implements EasouBookCatcher {
	
	/**
	 * Scans topic-book HTML; groups are 1 the id in the bookImgShow block, 2 the image src, 3 the
	 * "tit" text, 4 the author, 5 the bookDesc text. The lazy [\s\S]*? spans line breaks and stops
	 * at the nearest next marker, so each find() yields one book block.
	 */
	private Pattern subjectBookPatt = Pattern.compile("\"bookImgShow\"[\\s\\S]*?id\\s*=\\s*\"([^\"]*)[\\s\\S]*?src\\s*=\\s*\"([^\"]*)[\\s\\S]*?\"bookTextDesc\"[\\s\\S]*?\"tit\"[^>]*>([^<]*)[\\s\\S]*?\"author\"[^>]*>([^<]*)[\\s\\S]*?\"bookDesc\"[^>]*>([^<]*)", Pattern.CASE_INSENSITIVE);
	/**
	 * Plain detail-page pattern; groups are 1 the cover src, 2 the jumpPage argument, 3 the last
	 * chapter title, 4 the description text.
	 */
	private Pattern descResultPatt = Pattern.compile(
			"class=\"content\"[\\s\\S]+?class=\"info\"[\\s\\S]+?class=\"imgWrapper\"[\\s\\S]+?<img\\s+src=\"([^\"]*)\""
			 + "[\\s\\S]+?onclick=\"?jumpPage\\('([^']*)[\\s\\S]+?class=\"lastChapter\"[^>]*>([^<]*)"
			 + "[\\s\\S]+?class=\"desc\"[\\s\\S]+?class=\"t\"[^>]*>([^<]*)", Pattern.CASE_INSENSITIVE);
	/**
	 * Fuller detail-page pattern that needs a "contri" block; groups are 1 cover src, 2 name, 3
	 * attr, 4 author, 5 web source, 6 jumpPage argument, 7 last chapter title, 8 description.
	 */
	private Pattern descResultCompPatt = Pattern.compile(
			"class=\"content\"[\\s\\S]+?class=\"info\"[\\s\\S]+?class=\"contri\"[\\s\\S]+?class=\"imgWrapper\"[\\s\\S]+?<img\\s+src=\"([^\"]*)\""
					 + "[\\s\\S]+?class=\"txt\"[\\s\\S]+?class=\"name\"[^>]*>([^<]*)[\\s\\S]+?class=\"attr\"[^>]*>([^<]*)"
					 + "[\\s\\S]+?class=\"author\"[^>]*>([^<]*)[\\s\\S]+?class=\"source\"[\\s\\S]+?class=\"web\"[^>]*>([^<]*)"
					 + "[\\s\\S]+?onclick=\"?jumpPage\\('([^']*)[\\s\\S]+?class=\"lastChapter\"[^>]*>([^<]*)"
					 + "[\\s\\S]+?class=\"desc\"[\\s\\S]+?class=\"t\"[^>]*>([^<]*)", 
					 Pattern.CASE_INSENSITIVE);
	/**
	 * Last non-empty session id seen in any reply; null until one is found and, because saveEsid
	 * skips empty values, never cleared afterwards.
	 */
	private String esid = null;
	
	private final String ESID_KEY = "esid";
	/**
	 * Page count per rank type, learned from the "pages" field of rank replies and sent as tp when
	 * later pages are asked for.
	 */
	private final Map<EasouRankType, Integer> rankTpMap = Maps.newHashMap();

	@Override
	public List<EasouSearchResult> rank(EasouRankType type, int pageNo) throws BadNetworkException {
		String url = null;
		// Page 0 or 1 stays 1, while any higher page is shifted by one: pageNo 2 asks the server
		// for page 3, pageNo 3 for page 4.
		pageNo = pageNo <= 1 ? 1 : pageNo + 1;
		// Status ranks use the status endpoint with p and t; the others use the rank endpoint with
		// sn, rt and p.
		if(type.isStatus()) {
			ParamBuilder params = new ParamBuilder(false);
			params.append("p", pageNo);
			params.append("t", type.getRt());
			// The first page sends no count; later pages send the stored count, or 9999 until a
			// reply has supplied one.
			params.append("tp", pageNo > 1 ? getRankTp(type) : null);
			url = Constants.EASOU_TA_STATUSRANK + "?" + params.toString();
		} else {
			ParamBuilder params = new ParamBuilder(false);
			params.append("sn", type.getSn());
			params.append("rt", type.getRt());
			params.append("p",  pageNo);
			params.append("tp", pageNo > 1 ? getRankTp(type) : null);
			url = Constants.EASOU_TA_RANK + "?" + params.toString();
		}
		return doRankSearch(url, type);
	}
	
	/**
	 * 获取总页数
	 * @param type
	 * @return
	 */
	public int getRankTp(EasouRankType type) {
		// No entry exists until setRankTp has stored a non-zero count, and then the 9999 default
		// stands in.
		Integer tp = this.rankTpMap.get(type);
		if(tp == null) return 9999;
		return tp;
	}
	
	public int setRankTp(EasouRankType type, JSONObject json) {
		int tp = JsonUtils.getInt(json, "pages");
		// A zero count is not stored, so an earlier known count, or the 9999 default, stays in
		// use.
		if(tp != 0) {
			this.rankTpMap.put(type, tp);
		}
		return tp;
	}
	
	protected List<EasouSearchResult> doRankSearch(String url, EasouRankType type) throws BadNetworkException {
		List<EasouSearchResult> list = Lists.newArrayList();
		String result = doRequest(url);
		JSONObject resultJson = null;
		// A BadNetworkException from parsing the reply or reading "pages" yields an empty list
		// here, whereas a failing request in doRequest still propagates to the caller.
		try {
			resultJson = JsonUtils.toObj(result);
			this.setRankTp(type, resultJson);
		} catch (BadNetworkException e) {
			return list;
		}
		extractEsid(resultJson);
		JSONArray array = JsonUtils.getJSONArray(resultJson, "rankingItems");
		if(array != null) {
			JSONObject json;
			for(int i = 0; i < array.length(); i ++) {
				json = array.getJSONObject(i);
				// Rank items carry no attribute or intime, so those slots get null; desc is
				// unescaped first and then stripped of tags.
				list.add(new EasouSearchResult(
						JsonUtils.getString(json, "classes"),
						null,
						WebUtils.removeHtmlMarks(WebUtils.translateEscape(JsonUtils.getString(json, "desc"))),
						JsonUtils.getString(json, "gid"),
						null,
						JsonUtils.getString(json, "nid"),
						WebUtils.removeHtmlMarks(JsonUtils.getString(json, "name")),
						WebUtils.removeHtmlMarks(JsonUtils.getString(json, "author")),
						getCompleteUrl(JsonUtils.getString(json, "imgUrl")),
						JsonUtils.getString(json, "fromWeb"),
						JsonUtils.getString(json, "webfromCount"), 
						JsonUtils.getString(json, "lastChapterName")));
			}
		}
		return list;
	}
	
	@Override
	public List<EasouSubject> catchSubject(int pageNo) throws BadNetworkException {
		// Pages below 1 are clamped to 1, so 0 or -3 both request page 1.
		pageNo = Math.max(1, pageNo);
		ParamBuilder params = new ParamBuilder("p", pageNo);
		String url = Constants.EASOU_TA_SUBJECT + "?" + params.toString();
		String result = doRequest(url);
		return convertSubject(result);
	}
	
	
	protected List<EasouSubject> convertSubject(String result) throws BadNetworkException {
		List<EasouSubject> list = Lists.newArrayList();
		// Unlike doRankSearch, a parse failure here propagates to the caller.
		JSONObject resultJson = JsonUtils.toObj(result);
		extractEsid(resultJson);
		JSONArray array = JsonUtils.getJSONArray(resultJson, "subjects");
		if(array != null) {
			JSONObject json;
			for(int i = 0; i < array.length(); i ++) {
				json = array.getJSONObject(i);
				list.add(new EasouSubject(
						JsonUtils.getString(json, "id"),
						JsonUtils.getString(json, "date"),
						JsonUtils.getString(json, "fullName"),
						WebUtils.translateEscape(JsonUtils.getString(json, "sum")), 
						getCompleteUrl(JsonUtils.getString(json, "subjectImage"))));
			}
		}
		return list;
	}
	
	@Override
	public List<EasouSearchResult> catchSubjectBooks(EasouSubject sub) throws BadNetworkException {
		List<EasouSearchResult> list = Lists.newArrayList();
		ParamBuilder params = new ParamBuilder();
		params.append("subid", sub.getSubid());
		params.append("qi", 1);
		String url = Constants.EASOU_TA_SUBJECT_BOOK + "?" + params.toString();
		String result = doRequest(url);
		Matcher mc = null;
		try {
			// Each find() consumes one book block, mapped to the five-argument EasouSearchResult
			// with the image made absolute and text fields stripped of tags.
			mc = subjectBookPatt.matcher(result);
			while(mc.find()) {
				list.add(new EasouSearchResult(mc.group(1), getCompleteUrl(mc.group(2)), 
						WebUtils.removeHtmlMarks(mc.group(3)), WebUtils.removeHtmlMarks(mc.group(4)), WebUtils.removeHtmlMarks(mc.group(5))));
			}
			return list;
		} finally {
			mc = null;
			result = null;
		}
	}
	
	@Override
	public List<EasouSearchResult> search(String keyword) throws BadNetworkException {
		return search(keyword, 1);
	}
	
	@Override
	public List<EasouSearchResult> search(String keyword, int pageNo) throws BadNetworkException {
		// Keyword searches send f as "0"; type searches send the book type's own search type
		// instead.
		ParamBuilder params = new ParamBuilder("q", keyword);
		params.append("f", "0");
		return _search(params, pageNo);
	}
	
	@Override
	public List<EasouSearchResult> search(BookType type) throws BadNetworkException {
		return search(type, 1);
	}

	@Override
	public List<EasouSearchResult> search(BookType type, int pageNo) throws BadNetworkException {
		// Fails with BaseException, not BadNetworkException, when the type or its Easou keyword is
		// missing.
		if(type == null || type.getEasouKeyword() == null) {
			throw new BaseException("Book type can't be null when search by type(easou)!");
		}
		ParamBuilder params = new ParamBuilder("q", type.getEasouKeyword());
		params.append("f", type.getEasouSearchType());
		return _search(params, pageNo);
	}
	
	protected List<EasouSearchResult> _search(ParamBuilder params, int pageNo) throws BadNetworkException {
		String url = Constants.EASOU_TA_SEARCH;
		if(Strings.isNullOrEmpty(url)) {
			throw new BaseException("Can't found base search url(easou)!");
		}
		// The fixed parameters follow the caller's q and f; here tp carries the page number,
		// unlike rank, where tp is a page count.
		params.append("attb", "0");
		params.append("tp", pageNo);
		params.append("tpg", "9999");
		params.append("sty", "1");
		params.append("s", "0");
		url = url + "?" + params.toString();
		String result = doRequest(url);
		return convertSearchResult(result);
	}
	
	protected List<EasouSearchResult> convertSearchResult(String result) throws BadNetworkException {
		List<EasouSearchResult> resultList = Lists.newArrayList();
		JSONObject obj = JsonUtils.toObj(result);
		extractEsid(obj);
		EasouSearchResult searchResult;
		JSONObject json;
		JSONArray array = JsonUtils.getJSONArray(obj, "searchResultBos");
		if(array != null) {
			for(int i = 0; i < array.length(); i ++) {
				json = array.getJSONObject(i);
				searchResult = new EasouSearchResult(
						JsonUtils.getString(json, "classes"),
						JsonUtils.getString(json, "attribute"),
						WebUtils.translateEscape(JsonUtils.getString(json, "description")),
						JsonUtils.getString(json, "gid"),
						JsonUtils.getString(json, "intime"),
						JsonUtils.getString(json, "nid"),
						WebUtils.removeHtmlMarks(JsonUtils.getString(json, "novelName")),
						WebUtils.removeHtmlMarks(JsonUtils.getString(json, "author")),
						getCompleteUrl(JsonUtils.getString(json, "imgUrl")),
						JsonUtils.getString(json, "fromWeb"),
						JsonUtils.getString(json, "webfromCount"),
						JsonUtils.getString(json, "lastChapterName"));
				resultList.add(searchResult);
			}
		}
		return resultList;
	}
	
	/**
	 * Empty or null input gives null; a value starting with "http" in any case, which also covers
	 * "https", is only entity-decoded; anything else, such as "/img/a.jpg", is decoded and
	 * prefixed with EASOU_URL_BASE.
	 */
	protected String getCompleteUrl(String partUrl) {
		if(Strings.isNullOrEmpty(partUrl)) {
			return null;
		}
		if(partUrl.length() >= 4 && "http".equalsIgnoreCase(partUrl.substring(0, 4))) {
			return WebUtils.htmlDecoder(partUrl);
		}
		return Constants.EASOU_URL_BASE + WebUtils.htmlDecoder(partUrl);
	}
	
	@Override
	public EasouBookDesc catchBookDesc(EasouSearchResult searchResult) throws BadNetworkException {
		// Returns null rather than throwing when there is no search result or no detail endpoint
		// is set.
		if(searchResult == null || Constants.EASOU_TA_DESC == null) {
			return null;
		}
		// The ParamBuilder is turned into its query string by string concatenation.
		String url = Constants.EASOU_TA_DESC + "?" + new ParamBuilder("gid", searchResult.getGid()).append("nid", searchResult.getNid());
		String result = doRequest(url);
		try {
			return convertBookDesc(result, searchResult);
		} finally {
			result = null;
		}
	}
	
	protected EasouBookDesc convertBookDesc(String result, EasouSearchResult searchResult) {
		// Every marker of the plain pattern also appears, in the same order, in the fuller one, so
		// a page the fuller pattern fits would also match the plain one; trying the fuller one
		// first keeps its extra fields.
		Matcher matcher = this.descResultCompPatt.matcher(result);
		if(matcher.find()) {
			// The jumpPage URL can carry an esid query parameter, which is saved for later
			// requests.
			extractEsid(matcher.group(6));
			return this.getCompBookDescInstance(searchResult, matcher);
		}
		matcher = this.descResultPatt.matcher(result);
		if(matcher.find()) {
			extractEsid(matcher.group(2));
			return this.getBookDescInstance(searchResult, matcher);
		}
		return null;
	}
	
	protected EasouBookDesc getBookDescInstance(EasouSearchResult searchResult, Matcher matcher) {
		// Builds the description from group 1 as cover, group 2 as chapter-page URL, group 3 as
		// last chapter title and group 4 as decoded description.
		return new EasouBookDesc(getCompleteUrl(matcher.group(1)), getCompleteUrl(matcher.group(2)), matcher.group(3),
				WebUtils.htmlDecoder(matcher.group(4)), 
				searchResult);
	}
	
	protected EasouBookDesc getCompBookDescInstance(EasouSearchResult searchResult, Matcher matcher) {
		// The nid is read from the jumpPage URL's query, and group 3 (attr) fills two constructor
		// slots.
		return new EasouBookDesc(getCompleteUrl(matcher.group(1)), getCompleteUrl(matcher.group(6)), matcher.group(7),
				WebUtils.htmlDecoder(matcher.group(8)),
				WebUtils.getUrlParamValue(matcher.group(6), "nid"),
				matcher.group(2),
				matcher.group(4),
				matcher.group(3),
				matcher.group(3),
				searchResult);
	}

	@SuppressWarnings("null") @Override
	public void loadBookCatalog(final EasouBookDesc bookDesc) throws BadNetworkException {
		final int THREAD_SIZE = Constants.EASOU_TA_CATALOG_THREADSIZE;//最大线程数量
		final int PAGE_SIZE = Constants.EASOU_TA_CATALOG_PAGESIZE;    //加载页面大小
		// One-element arrays let the anonymous workers change shared values, since captured locals
		// must be final; page holds the next page number to fetch.
		final int[] page = {1};
		final List<BookCatalog> catalogs = Collections.synchronizedList(new LinkedList<BookCatalog>());//用户接收结果
		// A worker's failure is stored here, and a non-null value stops the other workers at their
		// next loop check.
		final Exception[] exceptions = new Exception[1];
		final boolean[] isOver = {false};
		// The latch count equals the worker count, and each worker counts down in finally, so
		// await returns once all have ended, failed or not.
		final CountDownLatch latch = new CountDownLatch(THREAD_SIZE);
		final ExecutorService service = Executors.newFixedThreadPool(THREAD_SIZE);
		
		for(int i = 0; i < THREAD_SIZE; i ++) {
			service.execute(new Runnable() {
				
				@Override
				public void run() {
					try {
						// A worker keeps fetching until any worker records an error or reaches an
						// empty page.
						while(exceptions[0] == null && !isOver[0]) {
							int pageNo;
							synchronized(page) {
								// The synchronized increment hands each page number to one worker
								// only; with three workers the first pages taken are 1, 2 and 3,
								// and whichever finishes first takes 4.
								pageNo = page[0] ++;
							}
							String result = doCatalogRequest(bookDesc, 0, pageNo, PAGE_SIZE);
							JSONObject obj = JsonUtils.toObj(result);
							JSONArray array = JsonUtils.getJSONArray(obj, "chapters");
							// A missing or empty chapters array marks the end; doCatalogRequest
							// turns "false" or "error" replies into "{}", which ends the load the
							// same way, and workers already holding later page numbers fetch them,
							// find nothing and stop.
							if(array == null || array.length() <= 0) {
								isOver[0] = true;
								break; //结束
							}
							for(int c = 0; c < array.length(); c ++) {
								JSONObject json = array.getJSONObject(c);
								// Records each entry's global position, as pages arrive out of
								// order; with PAGE_SIZE 50, entry 4 of page 3 gets index 2 * 50 +
								// 4 = 104.
								catalogs.add(makeBookCatalogIns(bookDesc, json, (pageNo - 1) * PAGE_SIZE + c));
							}
							array = null;
							obj = null;
							result = null;
						}
					} catch(Exception e) {
						e.printStackTrace();
						exceptions[0] = e;
					} finally {
						latch.countDown();
					}
				}
			});
		}
		// Stops accepting new tasks while the submitted workers run to completion.
		service.shutdown();//关闭自动回收
		//等待操作
		try {
			latch.await();
		} catch (InterruptedException e) {
			// The workers may still be adding, so nothing partial is sorted or set.
			Thread.currentThread().interrupt();
			throw new BaseException(e);
		}
		// A BadNetworkException from a worker is rethrown as is, any other one is wrapped in
		// BaseException, and in both cases bookDesc keeps its old catalog.
		if(exceptions[0] != null) { //判断是否发生异常
			if(exceptions[0] instanceof BadNetworkException) {
				throw (BadNetworkException) exceptions[0];
			}
			throw new BaseException(exceptions[0]);
		}
		Collections.sort(catalogs); //排序
		BookUtils.buildCatalogRela(catalogs);
		// The collected catalog replaces the book's list only after every worker has ended without
		// an error.
		bookDesc.setCatalogs(catalogs);//设置回对象
	}
	
	@Override
	public void loadBookCatalog(EasouBookDesc bookDesc, int order, int page,
			int pageSize) throws BadNetworkException {
		// A null book is ignored rather than rejected.
		if(bookDesc == null) return;
		String result = doCatalogRequest(bookDesc, order, page, pageSize);
		try {
			doConvertCatalog(bookDesc, result);
		} finally {
			result = null;
		}
	}
	
	private String doCatalogRequest(EasouBookDesc bookDesc, int order, int page, int pageSize) throws BadNetworkException {
		ParamBuilder params = new ParamBuilder();
		params.append("gid", bookDesc.getGid());
		params.append("nid", bookDesc.getNid());
		// Only order 1 is kept, any other value becomes 0; page and size below 1 are raised to 1.
		params.append("order", order == 1 ? 1 : 0);
		params.append("page", Math.max(page, 1));
		params.append("size", Math.max(pageSize, 1));
		params.append("lastSt", "");
		String url = Constants.EASOU_TA_CATALOG + "?" + params.toString();
		String result = doRequest(url);
		// Literal "false" or "error" replies become an empty JSON object, so callers see no
		// chapters instead of a parse failure.
		if(Objects.equals(result, "false") || Objects.equals(result, "error")) {
			return "{}";
		}
		return result;
	}
	
	private String getIsHotFromDesc(EasouBookDesc desc) {
		// The isHot value in the last chapter URL wins; the description's own value is used when
		// the URL has none.
		String isHot = WebUtils.getUrlParamValue(desc.getLastChapterUrl(), "isHot");
		return isHot == null ? desc.getIsHot() : isHot;
	}
	
	protected void doConvertCatalog(EasouBookDesc bookDesc, String result) throws BadNetworkException {
		JSONObject obj = JsonUtils.toObj(result);
		JSONArray array = JsonUtils.getJSONArray(obj, "chapters");
		JSONObject json;
		EasouBookCatalog catalog;
		EasouBookCatalog prev = null; //上一个目录
		
		// Without a chapters array the existing catalog is kept; with one, even an empty one, it
		// is cleared and rebuilt.
		if(array != null) {
			bookDesc.clearCatalog();
			for (int i = 0; i < array.length(); i++) {
				json = array.getJSONObject(i);
				catalog = makeBookCatalogIns(bookDesc, json);
				bookDesc.addCatalog(catalog);
				// Linking each entry to the one before it gives the chain that concatUrl and
				// convertChapter follow.
				if(prev != null) { //维护关联关系
					catalog.setPrevCatalog(prev);
					prev.setNextCatalog(catalog);
				}
				prev = catalog;
			}
		}
	}
	
	public EasouBookCatalog makeBookCatalogIns(EasouBookDesc bookDesc, JSONObject json, int index) throws BadNetworkException {
		// Overload used by the parallel catalog load to attach each entry's global position.
		EasouBookCatalog catalog = makeBookCatalogIns(bookDesc, json);
		catalog.setIndex(index);
		return catalog;
	}
	
	public EasouBookCatalog makeBookCatalogIns(EasouBookDesc bookDesc, JSONObject json) throws BadNetworkException {
		// The gid and id come from the book, not from the chapter JSON, so every entry points back
		// to its book.
		return new EasouBookCatalog(JsonUtils.getString(json, "sort"),
				JsonUtils.getString(json, "nid"),
				JsonUtils.getString(json, "chapterName"),
				JsonUtils.getString(json, "chapterUrl"),
				JsonUtils.getString(json, "gsort"),
				bookDesc.getGid(),
				bookDesc.getId());
	}
	
	@Override
	public EasouBookChapter catchChapter(EasouBookCatalog catalog)
			throws BadNetworkException {
		List<EasouBookChapter> list = this.catchChapter(catalog, 1);
		// Returns null when convertChapter produces nothing, as happens when a request or parse
		// fails without a JSONException cause.
		return list.isEmpty() ? null : list.get(0);
	}
	
	@Override
	public List<EasouBookChapter> catchChapter(EasouBookCatalog catalog, int chapterNum)
			throws BadNetworkException {
		Objects.checkNotNull(catalog);
		// Clamped to 1 through 10, so 0 asks for one chapter and 25 for ten.
		chapterNum = Math.min(Math.max(chapterNum, 1), 10);
		ParamBuilder params = new ParamBuilder();
		params.append("gid", catalog.getGid());
		params.append("nid", catalog.getNid());
		params.append("st", catalog.getSt());
		params.append("gst", catalog.getGst());
		params.append("ap", chapterNum);
		// cu carries the joined URLs of the requested chapters as built by concatUrl.
		params.append("cu", concatUrl(catalog, chapterNum), false);
		String url = Constants.EASOU_TA_CHAPTER + "?" + params.toString();
		return this.doCatchChapter(url, catalog);
	}
	
	/**
	 * Joins the URL of this entry and up to chapterNum - 1 following entries with "_@_"; asking
	 * for 3 from A gives "A_@_B_@_C", or just "A_@_B" when the chain ends after B.
	 */
	protected String concatUrl(BookCatalog catalog, int chapterNum) {
		StringBuilder urls = new StringBuilder(catalog.getUrl());
		for(int i = 1; i < chapterNum; i ++) {
			if(catalog.getNextCatalog() == null) {
				break;
			}
			catalog = catalog.getNextCatalog();
			urls.append("_@_").append(catalog.getUrl());
		}
		return urls.toString();
	}
	
	protected List<EasouBookChapter> doCatchChapter(String url, EasouBookCatalog catalog)
			throws BadNetworkException {
		String result = doRequest(url);
		return convertChapter(result, catalog);
	}
	
	protected List<EasouBookChapter> convertChapter(String result, EasouBookCatalog catalog) {
		List<EasouBookChapter> list = Lists.newArrayList();
		try {
			JSONObject obj = JsonUtils.toObj(result);
			extractEsid(obj);
			JSONArray array = JsonUtils.getJSONArray(obj, "readings");
			// A reply without a readings array is treated as a single reading made of the whole
			// object.
			if(array == null) {
				array = new JSONArray();
				array.put(obj);
			}
			String content, url, title;
			EasouBookCatalog current = catalog;
			for (int i = 0; i < array.length(); i++) {
				// optJSONObject gives null for a non-object entry; such an entry is skipped, but
				// current has already moved on so later entries stay aligned.
				JSONObject json = array.optJSONObject(i);
				// Each entry after the first belongs to the next catalog entry, as concatUrl joined them.
				if(i > 0 && current.getNextCatalog() instanceof EasouBookCatalog) {
					current = (EasouBookCatalog) current.getNextCatalog();
				}
				if(json != null) {
					// The top-level title is the first entry's; later entries take their catalog
					// title. It falls back to the catalog title when empty.
					title = i == 0 ? JsonUtils.getString(obj, "chapterName") : null;
					if(Strings.isNullOrEmpty(title)) {
						title = current.getTitle();
					}
					content = JsonUtils.getString(json, "content");
					// A missing content field is treated as empty text so the chapter still gets
					// its title.
					if(content == null) content = Strings.EMPTY;
					url = JsonUtils.getString(json, "cu");
					// Without a cu value the chapter takes the catalog entry's URL, URL-decoded,
					// or an empty string.
					if(Strings.isNullOrEmpty(url)) {
						url = Strings.nullToEmpty(WebUtils.urlDecoder(current.getUrl()));
					}
					// The text is the title, a newline and the content, turned from HTML into
					// text, stripped of remaining tags and entity-decoded.
					list.add(new EasouBookChapter(
							WebUtils.htmlDecoder(WebUtils.removeHtmlMarks(
									WebUtils.formatHtmlToText(Strings.contact(title, "\n", content)))), 
							JsonUtils.getString(json, "gid"), 
							JsonUtils.getString(json, "sort"), 
							JsonUtils.getString(json, "nid"), 
							current.getTitle(),
							JsonUtils.getString(json, "preNid"), 
							JsonUtils.getString(json, "preSort"),
							url,
							JsonUtils.getString(json, "encodedNextChapterUrl"),
							JsonUtils.getString(json, "encodedPreChpaterUrl"), 
							JsonUtils.getString(json, "nextChapter"), 
							JsonUtils.getString(json, "gSort"),
							current));
				}
			}
		} catch(BadNetworkException e) {
			// Only JSON parse errors give a placeholder chapter for the first requested entry,
			// marked as a parse error; any other BadNetworkException leaves the list empty.
			if(e.getCause() instanceof JSONException) {
				//有可能出现JSON数据有误，造成解析错误的情况，此时只需要保存章节数据，并且标记数据有误，方便重试
				EasouBookChapter chapter = new EasouBookChapter(
						WebUtils.formatHtmlToText(catalog.getTitle() + "\n" + Constants.CHAPTER_PARSE_ERROR_INFO), 
						catalog.getGid(), catalog.getSt(), catalog.getNid(), catalog.getTitle(), 
						null, null, WebUtils.urlDecoder(catalog.getUrl()), null, null, null, catalog.getGst(), catalog);
				
				chapter.setParseError(true);
				list.add(chapter);
			}
		}
		return list;
	}
	
	@Override
	public void updateBookDesc(EasouBookDesc desc) throws BadNetworkException {
		if(desc == null) return;
		//重新加载描述
		String url = Constants.EASOU_TA_DESC + "?" + new ParamBuilder("gid", desc.getGid()).append("nid", desc.getNid());
		String result = doRequest(url);
		// No search result is passed, since only the refreshed fields are needed.
		EasouBookDesc newBookDesc = convertBookDesc(result, null);
		if(newBookDesc != null) { //获取成功		
			// When BookUtils.checkUpdate reports a change, the book is marked updated and the new
			// fields copied in; otherwise it is flagged with NO_UPDATE_FLAG.
			if(BookUtils.checkUpdate(desc.getLastChapterTitle(), newBookDesc.getLastChapterTitle())) {
				desc.setHasUpdated(1);
				BookUtils.copyUpdatedFields(desc, newBookDesc);
			} else {//补充无更新标识
				desc.addProperty(Constants.NO_UPDATE_FLAG, Boolean.TRUE);
			}
		} else {
			//尝试搜索
			List<EasouSearchResult> sr = this.search(desc.getBookName());
			for(EasouSearchResult rs : sr) {
				if(Objects.equals(desc.getGid(), rs.getGid())) {
					if(BookUtils.checkUpdate(desc.getLastChapterTitle(), rs.getLastChapterTitle())) {
						desc.setHasUpdated(1);
						BookUtils.copyUpdatedFields(desc, rs);
					} else {
						desc.addProperty(Constants.NO_UPDATE_FLAG, Boolean.TRUE);
					}
					break;
				}
			}
		}
	}
	
	@Override
	public List<EasouBookSource> catchBookSource(EasouBookDesc desc,
			EasouBookCatalog catalog, int pageNo) throws BadNetworkException {
		String url = buildMultiSourceUrl(desc, catalog, pageNo);
		String result = doRequest(url);
		List<EasouBookSource> list = Lists.newLinkedList();
		
		// If the reply is not a JSON array the list stays empty; otherwise the current source
		// comes first, marked as chosen, followed by each server entry.
		JSONArray sourceList = JsonUtils.toArrayObj(result);
		if(sourceList != null) {
			EasouBookSource currentChoose = makeDefaultBookSource(desc, catalog);
			currentChoose.setIsCurrentChoose(1);
			list.add(currentChoose);
			for(int i = 0; i < sourceList.length(); i ++) {
				JSONObject json = sourceList.getJSONObject(i);
				list.add(makeBookSource(json));
			}
		}
		return list;
	}
	
	private EasouBookSource makeDefaultBookSource(EasouBookDesc desc, EasouBookCatalog catalog) {
		// The current source is built from the catalog entry itself, with -1 as its remaining
		// chapter count.
		return new EasouBookSource(
				catalog.getGid(),
				catalog.getNid(),
				catalog.getSt(),
				catalog.getTitle(),
				"当前来源",
				catalog.getUrl(),
				-1);
	}
	
	private EasouBookSource makeBookSource(JSONObject json) throws BadNetworkException {
		return new EasouBookSource(
				JsonUtils.getString(json, "gid"),
				JsonUtils.getString(json, "nid"),
				JsonUtils.getString(json, "sort"),
				JsonUtils.getString(json, "chapterName"),
				JsonUtils.getString(json, "fromWeb"),
				JsonUtils.getString(json, "cu"),
				JsonUtils.getInt(json, "remainChapterCount"));
	}
	
	private String buildMultiSourceUrl(EasouBookDesc desc, EasouBookCatalog catalog, int pageNo) {
		// Book ids come from the description, while st, gst and the title t come from the chosen
		// catalog entry.
		ParamBuilder params = new ParamBuilder();
		params.append("gid", desc.getGid());
		params.append("nid", desc.getNid());
		params.append("st", catalog.getSt());
		params.append("gst", catalog.getGst());
		params.append("t", catalog.getTitle());
		params.append("p", pageNo);
		return Strings.contact(Constants.EASOU_TA_MULTISOURCE, "?", params.toString());
	}
	
	private String doRequest(String url) throws BadNetworkException {
		// With a known esid, a URL lacking it gets "esid=value&" inserted right after the first
		// '?', so "x?a=1" becomes "x?esid=value&a=1", or "?esid=value" appended when there is no
		// '?'; an existing esid parameter is overwritten.
		if(!Strings.isNullOrEmpty(esid)) { //补充esid
			if(WebUtils.getUrlParamValue(url, ESID_KEY) == null) { //url中缺少esid
				StringBuilder compUrl = new StringBuilder(url);
				int start = compUrl.indexOf("?");
				if(start == -1) {
					compUrl.append("?").append(ESID_KEY).append("=").append(esid);
				} else {
					compUrl.insert(start + 1, Strings.contact(ESID_KEY, "=", esid, "&"));
				}
			
				url = compUrl.toString();
			} else {
				url = WebUtils.setUrlParam(url, ESID_KEY, esid);
			}
		}
		return Https.doGet(url);
	}
	
	private void extractEsid(String url) {
		// Reads the session id from a URL's query string, such as a detail page's jumpPage link.
		if(Strings.isNullOrEmpty(url)) return;
		String esid = WebUtils.getUrlParamValue(url, ESID_KEY);
		saveEsid(esid);
	}
	
	private void extractEsid(JSONObject json) throws BadNetworkException {
		if(json == null) return;
		// Reads the session id from a reply's top-level esid field; a reply without one keeps the
		// stored value.
		String esid = JsonUtils.getString(json, ESID_KEY);
		saveEsid(esid);
	}
	
	private void saveEsid(String esid) {
		if(!Strings.isNullOrEmpty(esid)) { //找到了esid
			this.esid = esid;
		}
	}
	
}
