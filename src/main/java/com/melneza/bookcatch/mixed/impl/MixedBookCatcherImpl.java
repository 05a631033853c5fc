/*
 * Fetches novels from a JSON HTTP service. Each public method builds a URL from a Constants base,
 * calls Https with the shared user agent and maps the reply into value objects. The three searches
 * and rank all go through doSearchConvert. The MixedBookDesc returned by catchBookDesc supplies
 * the gid, sourceId and stored catalog ETag that loadBookCatalog, updateBookDesc and
 * catchBookSource later read, and loadBookCatalog fills the linked catalog whose entries
 * catchChapter fetches.
 */
package com.melneza.bookcatch.mixed.impl;

import com.melneza.bookcatch.BookType;
import com.melneza.bookcatch.Constants;
import com.melneza.bookcatch.mixed.MixedBookCatcher;
import com.melneza.bookcatch.mixed.MixedRankType;
import com.melneza.bookcatch.mixed.vo.MixedBookCatalog;
import com.melneza.bookcatch.mixed.vo.MixedBookChapter;
import com.melneza.bookcatch.mixed.vo.MixedBookDesc;
import com.melneza.bookcatch.mixed.vo.MixedBookSource;
import com.melneza.bookcatch.mixed.vo.MixedSearchResult;
import com.melneza.bookcatch.util.BookUtils;
import com.melneza.common.conn.HttpResponse;
import com.melneza.common.exception.BadNetworkException;
import com.melneza.common.utils.Https;
import com.melneza.common.utils.JsonUtils;
import com.melneza.common.utils.Lists;
import com.melneza.common.utils.Maps;
import com.melneza.common.utils.Objects;
import com.melneza.common.utils.ParamBuilder;
import com.melneza.common.utils.Strings;
import com.melneza.common.utils.WebUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Description: 第三方http网站抓取小说
 * 
 */
public class MixedBookCatcherImpl implements MixedBookCatcher {
		
	/**
	 * Set once in the constructor and sent with every request this instance makes.
	 */
	private String userAgent;
	
	public MixedBookCatcherImpl(String userAgent){
		this.userAgent = userAgent;
	}

	@Override
	public List<MixedSearchResult> rank(MixedRankType type)
			throws BadNetworkException {
		// The rank id becomes the final path segment, and the books are read from ranking.books.
		String url = Strings.contact(Constants.MIXED_URL_RANK,"/",type.getId());
		String result = Https.doGet(url, this.userAgent);
		JSONObject obj = JsonUtils.toObj(result);
		JSONObject ranking = JsonUtils.getJSONObject(obj, "ranking");
		JSONArray books = JsonUtils.getJSONArray(ranking, "books");
		return this.doSearchConvert(books);
	}

	@Override
	public List<MixedSearchResult> search(String keyword)
			throws BadNetworkException {
		ParamBuilder params = new ParamBuilder();
		params.append("view","search");
		params.append("query",keyword);
		String url = Strings.contact(Constants.MIXED_URL_BOOK,"?",params);
		String result = Https.doGet(url, this.userAgent);
		// This reply is a bare JSON array, whereas search32 and the tag search read a books field
		// from an object.
		JSONArray books = JsonUtils.toArrayObj(result);
		return this.doSearchConvert(books);
	}

	@Override
	public List<MixedSearchResult> search32(String keyword)
			throws BadNetworkException {
		ParamBuilder params = new ParamBuilder();
		params.append("query",keyword);
		String url = Strings.contact(Constants.MIXED_URL_SEARCH,"?",params);
		String result = Https.doGet(url, this.userAgent);
		JSONObject obj = JsonUtils.toObj(result);
		JSONArray books = JsonUtils.getJSONArray(obj, "books");
		return this.doSearchConvert(books);
	}

	/**
	 * Keeps array order and resolves each cover through getCompleteUrl. A null array yields an
	 * empty list, never null, and an element that is not an object makes getJSONObject throw
	 * JSONException.
	 */
	private List<MixedSearchResult> doSearchConvert(JSONArray books)
			throws BadNetworkException {
		List<MixedSearchResult> list = Lists.newArrayList();
		if(books!=null){
			for(int i=0;i<(books.length());i++){
				JSONObject json = books.getJSONObject(i);
				list.add(new MixedSearchResult(JsonUtils.getString(json, "_id"), 
						JsonUtils.getString(json, "title"), 
						JsonUtils.getString(json, "author"),
						JsonUtils.getString(json, "shortIntro"),
						this.getCompleteUrl(JsonUtils.getString(json, "cover")),
						JsonUtils.getString(json, "lastChapter")));
			}
		}
		return list;
	}

	@Override
	public List<MixedSearchResult> search(BookType bookType, int pageNo)
			throws BadNetworkException {
		// A null bookType or one that is not mixed returns an empty list without sending a
		// request.
		if(bookType!=null&&bookType.isMixed()){
			ParamBuilder params = new ParamBuilder();
			params.append("tag",bookType.getAlias());
			// Pages hold 50 books and are numbered from 1, and any pageNo below 1 counts as 1. For
			// example, pageNo 3 gives start (3-1)*50 = 100 with limit 50.
			params.append("start", (Math.max(pageNo,1)-1)*50);
			params.append("limit", 50);
			String url = Strings.contact(Constants.MIXED_URL_BOOK,"/by-tag?",params);
			String result = Https.doGet(url, this.userAgent);
			JSONObject obj = JsonUtils.toObj(result);
			JSONArray books = JsonUtils.getJSONArray(obj,"books");
			return this.doSearchConvert(books);
		}
		return Lists.emptyList();
	}

	@Override
	public MixedBookDesc catchBookDesc(MixedSearchResult searchResult)
			throws BadNetworkException {
		String url = Strings.contact(Constants.MIXED_URL_BOOK,"/",searchResult.getGid());
		String result = Https.doGet(url, this.userAgent);
		return this.doBookDescConvert(result);
	}

	/**
	 * Returns null when the reply is not an object. The first tag becomes the type, with 其他 used
	 * if tags is missing or empty, and the status is 连载 only when isSerial is exactly "true",
	 * otherwise 完结.
	 */
	private MixedBookDesc doBookDescConvert(String result) throws BadNetworkException {
		JSONObject json = JsonUtils.toObj(result);
		if(json!=null){
			JSONArray tags = JsonUtils.getJSONArray(json, "tags");
			String type = "其他";
			if(tags!=null && tags.length()>0){
				type = tags.getString(0);
			}
			String status = Objects.equals("true", JsonUtils.getString(json, "isSerial"))?"连载":"完结";
			return new MixedBookDesc(JsonUtils.getString(json, "_id"),
					JsonUtils.getString(json, "author"), 
					this.getCompleteUrl(JsonUtils.getString(json, "cover")),
					JsonUtils.getString(json, "longIntro"),
					JsonUtils.getString(json, "title"),
					JsonUtils.getString(json, "site"),
					status,
					JsonUtils.getString(json, "chaptersCount"),
					JsonUtils.getString(json, "lastChapter"),
					type,
					JsonUtils.getString(json, "referenceSource"),
					JsonUtils.getString(json, "updated"));
		}
		return null;
	}

	@Override
	public void loadBookCatalog(MixedBookDesc desc) throws BadNetworkException {
		String url = null;
		// An empty sourceId or "-1", the id of the default source from makeDefaultBookSource,
		// loads the catalog by gid. Any other sourceId loads that source's chapter list.
		if(Strings.isNullOrEmpty(desc.getSourceId())||Objects.equals("-1", desc.getSourceId())){
			url = Strings.contact(Constants.MIXED_URL_CATALOG,"/"+desc.getGid());
		}else{
			url = Strings.contact(Constants.MIXED_URL_MULTISOURCE,"/",desc.getSourceId(),"?","view=chapters");
		}
		// When Https.notModify returns true for the stored ETag and modify time, nothing is
		// fetched and the existing catalog stays as it is.
		if(!Https.notModify(url, this.userAgent, desc.getCatalogETag(), desc.getCatalogModifyTime())){
			HttpResponse result = Https.doGetWithResponse(url, this.userAgent);
			doBookCatalogConvert(desc, result);
		}
	}

	private void doBookCatalogConvert(MixedBookDesc desc,HttpResponse result) throws BadNetworkException {
		JSONObject root = JsonUtils.toObj(result.getBody());
		// The chapters come from mixToc when that node exists and from the root otherwise, so both
		// reply shapes built in loadBookCatalog parse.
		JSONObject chaptersNode = JsonUtils.getJSONObject(root, "mixToc");
		if(chaptersNode==null){
			chaptersNode = root;
		}
		JSONArray array = JsonUtils.getJSONArray(chaptersNode,"chapters");
		if(array!=null){
			MixedBookCatalog prev = null;
			// The old catalog, ETag and modify time are replaced only when a chapters array is
			// present. A reply without one leaves desc unchanged.
			desc.clearCatalog();
			desc.setCatalogETag(result.geteTag());
			desc.setCatalogModifyTime(result.getLastModifyTime());
			for(int i=0;i<array.length();i++){
				JSONObject json = array.getJSONObject(i);
				MixedBookCatalog catalog = this.makeBookCatalogIns(json,desc.getId());
				desc.addCatalog(catalog);
				// Chains each entry to its neighbours. For chapters A, B and C this gives
				// A.next=B, B.prev=A, B.next=C and C.prev=B, while A has no previous entry and C
				// has no next.
				if(prev!=null){
					catalog.setPrevCatalog(prev);
					prev.setNextCatalog(catalog);
				}
				prev = catalog;
			}
		}
	}

	/**
	 * The link is URL-decoded here and encoded again in catchChapter before it goes into the
	 * request path.
	 */
	private MixedBookCatalog makeBookCatalogIns(JSONObject json,String bookId) throws BadNetworkException {
		return new MixedBookCatalog(JsonUtils.getString(json,"title"),
				WebUtils.urlDecoder(JsonUtils.getString(json,"link")),
				JsonUtils.getString(json,"unreadble"),bookId);
	}

	@Override
	public MixedBookChapter catchChapter(MixedBookCatalog catalog)
			throws BadNetworkException {
		MixedBookChapter chapt = null;
		if(!Strings.isNullOrEmpty(catalog.getUrl())){
			String url = Strings.contact(Constants.MIXED_URL_CHAPTER,"/",WebUtils.urlEncoder(catalog.getUrl()));
			String result = Https.doGet(url, this.userAgent);
			// A chapter without a body becomes an error chapter, and so does an exception whose
			// cause is a JSONException. Any other exception leaves chapt null, so this method can
			// return null.
			try{
				JSONObject obj = JsonUtils.toObj(result);
				JSONObject chapter = JsonUtils.getJSONObject(obj, "chapter");
				String content = JsonUtils.getString(chapter,"body");
				if(content==null){
					chapt = this.makeErrorChapter(catalog);
				}else{
					chapt = new MixedBookChapter(catalog.getTitle(),WebUtils.formatHtmlToText(Strings.contact(catalog.getTitle(),"\n",content)), catalog);
				}
			} catch (Exception e) {
				if (e.getCause() instanceof JSONException) {
					chapt = this.makeErrorChapter(catalog);
				}
			}
		}else{
			chapt = this.makeErrorChapter(catalog);
		}
		return chapt;
	}

	/**
	 * Uses the same title-then-newline layout as a real chapter, with the fixed error text as its
	 * content, and sets parseError so callers can tell it apart.
	 */
	private MixedBookChapter makeErrorChapter(MixedBookCatalog catalog) {
		MixedBookChapter chapter = new MixedBookChapter(catalog.getTitle(),WebUtils.formatHtmlToText(Strings.contact(catalog.getTitle(),"\n",Constants.CHAPTER_PARSE_ERROR_INFO)), catalog);
		chapter.setParseError(true);
		return chapter;
		
	}

	@Override
	public void updateBookDesc(List<MixedBookDesc> descList)
			throws BadNetworkException {
		// A null or empty list, or one in which no desc has a gid, returns before any request is
		// made.
		if(Lists.isNullOrEmpty(descList)){
			return;
		}
		Map<String,MixedBookDesc> descMap = Maps.newHashMap();
		StringBuilder ids = new StringBuilder();
		for(MixedBookDesc desc :descList){
			String gid = desc.getGid();
			if(Strings.isNullOrEmpty(gid)){
				continue;
			}
			// If two descs share a gid, the map keeps the last one, but the gid is still appended
			// once for each desc.
			descMap.put(gid, desc);
			ids.append(desc.getGid()).append(",");
		}
		if(ids.length()==0){
			return;
		}
		// Drops the trailing comma, so gids a and b give "a,b," and then "a,b".
		ids.setLength(ids.length()-1);
		ParamBuilder params = new ParamBuilder();
		params.append("view","updated");
		params.append("id", ids,false);
		String url = Strings.contact(Constants.MIXED_URL_BOOK,"?",params);
		String result = Https.doGet(url, this.userAgent);
		this.checkUpdate(descMap, result);
	}

	/**
	 * Matches each returned object to its desc by _id and ignores ids not in the map. The update
	 * time is always copied. hasUpdated, the title, the count and the source change only when
	 * BookUtils.checkUpdate returns true; otherwise the desc is given NO_UPDATE_FLAG.
	 */
	private void checkUpdate(Map<String, MixedBookDesc> descMap, String result)
			throws BadNetworkException {

		JSONArray objs = JsonUtils.toArrayObj(result);
		if(objs!=null&&objs.length()>0){
			for(int i=0;i<objs.length();i++){
				JSONObject json = objs.getJSONObject(i);
				String gid = JsonUtils.getString(json, "_id");
				String onlineLastChapter = JsonUtils.getString(json,"lastChapter");
				MixedBookDesc desc = descMap.get(gid);
				if(desc!=null){
					desc.setUpdateTime(JsonUtils.getString(json,"updated"));
					if(BookUtils.checkUpdate(desc.getLastChapterTitle(), onlineLastChapter)){
						desc.setHasUpdated(1);
						desc.setLastChapterTitle(onlineLastChapter);
						desc.setChaptersCount(JsonUtils.getString(json,"chaptersCount"));
						desc.setReferenceSource(JsonUtils.getString(json,"referenceSource"));
					}else{
						desc.addProperty(Constants.NO_UPDATE_FLAG, Boolean.TRUE);
					}
				}
			}
		}
	
	}

	protected String getCompleteUrl(String partUrl) {
		if(Strings.isNullOrEmpty(partUrl)){
			return null;
		}
		if(partUrl.length()>=4&&"http".equalsIgnoreCase(partUrl.substring(0,4))){
			return WebUtils.urlDecoder(partUrl);
		}
		return Constants.MIXED_URL_IMAGE + partUrl;
	}

	@Override
	public List<MixedBookSource> catchBookSource(MixedBookDesc desc)
			throws BadNetworkException {
		ParamBuilder params = new ParamBuilder();
		params.append("view","summary");
		params.append("book",desc.getGid());
		String url = Strings.contact(Constants.MIXED_URL_MULTISOURCE,"?",params);
		// The default source is always the first element, even when the reply holds no sources.
		List<MixedBookSource> list = Lists.newArrayList();
		MixedBookSource defaultSource = this.makeDefaultBookSource(desc);
		list.add(defaultSource);
		String result = Https.doGet(url, this.userAgent);
		JSONArray sources = JsonUtils.toArrayObj(result);
		if(sources!=null){
			for(int i=0;i<sources.length();i++){
				JSONObject json = sources.getJSONObject(i);
				MixedBookSource source = this.makeBookSource(json);
				// Marks the source that desc already uses. With no sourceId or "-1", only the default
				// is marked.
				if(Objects.equals(source.getId(), desc.getSourceId())){
					source.setIsCurrentChoose(1);
				}
				list.add(source);
			}
		}
		return list;
	}

	/**
	 * Stands for the gid-based catalog, shows the desc's last chapter title, and is marked current
	 * when sourceId is empty or "-1".
	 */
	private MixedBookSource makeDefaultBookSource(MixedBookDesc desc) {
		MixedBookSource defaultSource = new MixedBookSource();
		defaultSource.setChapterTitle(desc.getLastChapterTitle());
		defaultSource.setFromWeb("默认来源");
		defaultSource.setId("-1");
		if(Strings.isNullOrEmpty(desc.getSourceId())||"-1".equals(desc.getSourceId())){
			defaultSource.setIsCurrentChoose(1);
		}
		return defaultSource;
	}

	private MixedBookSource makeBookSource(JSONObject json) throws BadNetworkException {
		return new MixedBookSource(JsonUtils.getString(json, "_id"), 
				JsonUtils.getInt(json,"chaptersCount"), 
				JsonUtils.getString(json, "sourceName"), 
				JsonUtils.getString(json, "isCharge"), 
				JsonUtils.getString(json, "updated"), 
				JsonUtils.getString(json, "starting"), 
				JsonUtils.getString(json, "lastChapter"), 
				JsonUtils.getString(json, "host"), 
				JsonUtils.getString(json, "link"));
	}
}
