/*
 * Links the local bookshelf to a remote user account. register stores the returned token in a
 * UserInfo row. sync uploads stored online books, saves the returned counters and inserts any
 * books the server adds. logout removes the user and non-local books. Replies count as successful
 * only when their code is "00000", and every request carries the headers from getCommonHeaders.
 */
package com.melneza.bookcatch;

import com.melneza.bookcatch.baidu.vo.BaiduBookDesc;
import com.melneza.bookcatch.easou.vo.EasouBookDesc;
import com.melneza.bookcatch.sogou.vo.SogouBookDesc;
import com.melneza.bookcatch.vo.BookDesc;
import com.melneza.bookcatch.vo.BookDescSync;
import com.melneza.bookcatch.vo.UserInfo;
import com.melneza.common.exception.BadNetworkException;
import com.melneza.common.utils.Https;
import com.melneza.common.utils.IDUtils;
import com.melneza.common.utils.JsonUtils;
import com.melneza.common.utils.Lists;
import com.melneza.common.utils.Maps;
import com.melneza.common.utils.Strings;
import com.melneza.sqlite.Predicate;
import com.melneza.sqlite.SQLiteTemplate;
import com.jie.book.noverls.utils.BondHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 书籍同步
 */
public class BookSync {
	/**
	 * The constant's name() is sent as the authChannel parameter.
	 */
	public enum AuthChannel {WEIBO, QQ;}
	
	/**
	 * Returns true only for code "00000" with a non-empty token, after storing the token, book
	 * count and ad flag. A failure code prints the reply to stderr, and a success without a token
	 * returns false silently.
	 */
	public static boolean register(AuthChannel authChannel, String authUId) throws BadNetworkException {
		Map<String, String> params = Maps.newHashMap();
		params.put("authChannel", authChannel.name());
		params.put("authUId", authUId);
		String body = JsonUtils.toString(params);
		
		// A null token leaves the token header out, because no account exists yet.
		String result = Https.doPostBody(Constants.USER_REG_URL, body, Strings.EMPTY, getCommonHeaders(null));
		JSONObject root = JsonUtils.toObj(result);
		String code = JsonUtils.getString(root, "code");
		if ("00000".equals(code)) {
			String token = JsonUtils.getString(root, "token");
			if (!Strings.isNullOrEmpty(token)) {
				int bookCount = JsonUtils.getInt(root, "bookCount");
				boolean activedAdv = JsonUtils.getBoolean(root, "activedAdv");
				upsertUserInfo(token, bookCount, activedAdv);
				return true;
			}
		} else {
			System.err.println(root);
		}
		return false;
	}
	
	/**
	 * Returns the stored book count, or 0 when no user is logged in. On a failure code it returns
	 * the count kept from earlier. The method is static synchronized, so it shares the class lock
	 * with upsertUserInfo.
	 */
	public synchronized static int sync() throws BadNetworkException {
		UserInfo userInfo = findUserInfo();
		if (userInfo != null && userInfo.isLogin()) {
			List<BookDesc> descList = findSyncBookInStore();
			Map<String, Object> params = Maps.newHashMap();
			// The request sends the saved sync time together with every stored book from the four
			// online channels, converted by BookDescSync.
			params.put("syncTime", userInfo.getSyncTime());
			params.put("storeBooks", BookDescSync.translateListToSync(descList));
			String result = Https.doPostBody(Constants.USER_SYNC_URL, JsonUtils.toString(params), Strings.EMPTY, getCommonHeaders(userInfo.getToken()));
			JSONObject root = JsonUtils.toObj(result);
			String code = JsonUtils.getString(root, "code");
			if ("00000".equals(code)) {
				JSONObject response = JsonUtils.getJSONObject(root, "response");
				long syncTime = JsonUtils.getLong(response, "syncTime");
				// A non-positive syncTime leaves the user row untouched and skips adding books,
				// even when the code is successful.
				if (syncTime > 0) {
					int bookCount = JsonUtils.getInt(response, "bookCount");
					userInfo.setSyncTime(syncTime);
					userInfo.setBookCount(bookCount);
					
					// The include list limits the update to these two columns, and the predicate
					// has no other condition.
					template().update(userInfo, Predicate.empty().include("SYNCTIME", "BOOKCOUNT"));
					
					saveAddtionBooks(response);
				}
			} else {
				System.err.println(root);
			}
			
			return userInfo.getBookCount();
		} else {
			return 0;
		}
	}
	
	/**
	 * Collects stored books in the order MIXED, BAIDU, EASOU, SOGOU. LOCAL books are never
	 * uploaded.
	 */
	private static List<BookDesc> findSyncBookInStore() {
		List<BookDesc> list = Lists.newArrayList();
		list.addAll(findSyncBookByChannel(BookChannel.MIXED));
		list.addAll(findSyncBookByChannel(BookChannel.BAIDU));
		list.addAll(findSyncBookByChannel(BookChannel.EASOU));
		list.addAll(findSyncBookByChannel(BookChannel.SOGOU));
		return list;
	}
	
	/**
	 * The cast is unchecked because findList is typed by the class that getBookDescType returns
	 * for the channel.
	 */
	@SuppressWarnings("unchecked")
	private static List<? extends BookDesc> findSyncBookByChannel(BookChannel channel) {
		return template().findList(
				Predicate.where("isStore").eq(1)
						 .and("channel").eq(channel),  
				BookCatcher.getBookDescType(channel)
				);
	}
	
	/**
	 * Entries without a channel are skipped. Each other entry is built, inserted and then has its
	 * offline catalog range fetched. An exception from any step, including an unknown channel
	 * name, prints a trace and moves on to the next entry.
	 */
	private static void saveAddtionBooks(JSONObject response) {
		JSONArray addtionsBooks = JsonUtils.getJSONArray(response, "addtionBooks");
		if (addtionsBooks != null && addtionsBooks.length() > 0) {
			for (int i=0; i<addtionsBooks.length(); i++) {
				JSONObject json = addtionsBooks.getJSONObject(i);
				String channel = JsonUtils.getString(json, "channel");
				if (!Strings.isNullOrEmpty(channel)) {
					try {
						BookDesc desc = makeBookDesc(json, channel);
						template().insert(desc);
						BookCatcher.getOfflineCatalogRange(desc, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * BookChannel.valueOf throws for an unknown name. The description class is instantiated
	 * reflectively, so it needs a no-argument constructor, and a failure there returns null.
	 * isStore is always set to 1, whatever the JSON holds.
	 */
	private static BookDesc makeBookDesc(JSONObject json, String channelName) {
		BookDesc desc = null;
		BookChannel channel = BookChannel.valueOf(channelName);
		Class<? extends BookDesc> descType = BookCatcher.getBookDescType(channel);
		try {
			desc = descType.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		desc.setId(JsonUtils.getString(json, "bookId"));
		desc.setIsStore(1);
		desc.setAuthor(JsonUtils.getString(json, "author"));
		desc.setBookName(JsonUtils.getString(json, "bookName"));
		desc.setCreateTime(JsonUtils.getLong(json, "createTime"));
		desc.setDesc(JsonUtils.getString(json, "desc"));
		desc.setGid(JsonUtils.getString(json, "gid"));
		desc.setImageUrl(JsonUtils.getString(json, "imageUrl"));
		desc.setIsTop(JsonUtils.getInt(json, "isTop"));
		desc.setKeepDurationTime(JsonUtils.getInt(json, "keepDurationTime"));
		desc.setKeepExpireTime(JsonUtils.getLong(json, "keepExpireTime"));
		desc.setKeepPutTime(JsonUtils.getLong(json, "keepPutTime"));
		desc.setLastOperTime(JsonUtils.getLong(json, "lastOperTime"));
		desc.setLastReadIndex(JsonUtils.getInt(json, "lastReadIndex"));
		desc.setLastReadIsParseError(JsonUtils.getBoolean(json, "lastReadIsParseError"));
		desc.setLastReadPosition(JsonUtils.getInt(json, "lastReadPosition"));
		desc.setLastReadTitle(JsonUtils.getString(json, "lastReadTitle"));
		desc.setLastReadUrl(JsonUtils.getString(json, "lastReadUrl"));
		desc.setStatus(JsonUtils.getString(json, "status"));
		desc.setType(JsonUtils.getString(json, "type"));
		desc.setLastChapterTitle(JsonUtils.getString(json, "lastChapterTitle"));
		desc.setChaptersCount(JsonUtils.getString(json, "chaptersCount"));
		
		// Only these three channels carry an extra field; MIXED and LOCAL books get the common
		// fields alone.
		if (channel == BookChannel.BAIDU) {
			((BaiduBookDesc)desc).setBaseUrl(JsonUtils.getString(json, "baseUrl"));
		} else if (channel == BookChannel.EASOU) {
			((EasouBookDesc)desc).setNid(JsonUtils.getString(json, "nid"));
		} else if (channel == BookChannel.SOGOU) {
			((SogouBookDesc)desc).setMd(JsonUtils.getString(json, "md"));
		}
		
		return desc;
	}
	
	/**
	 * Checks only that a user row exists, not that it is logged in.
	 */
	public static int getSyncedCount() {
		UserInfo userInfo = findUserInfo();
		return userInfo == null ? 0 : userInfo.getBookCount();
	}
	
	public static boolean isLogin() {
		UserInfo userInfo = findUserInfo();
		return userInfo != null && userInfo.isLogin();
	}
	
	/**
	 * Deletes every UserInfo row first, then the non-local descriptions.
	 */
	public static void logout() {
		template().delete(UserInfo.class, Predicate.empty());
		cleanNonLocalBooksLightly();
	}
	
	/**
	 * 退出登录时，需要把非本地书干掉
	 */
	private static void cleanNonLocalBooksLightly() {
		// Only description rows whose channel is not LOCAL are deleted here.
		Predicate predicate = Predicate.where("CHANNEL").ne(BookChannel.LOCAL);
		template().delete(BookDesc.class, predicate);
	}
	
	/**
	 * The local flag is saved before the GET request, so a network failure throws while the flag
	 * stays set. It does nothing when no user is logged in.
	 */
	public static void activeAdv() throws BadNetworkException {
		UserInfo userInfo = findUserInfo();
		if (userInfo != null && userInfo.isLogin()) {
			userInfo.setActivedAdv(true);
			template().update(userInfo, Predicate.empty().include("ACTIVEDADV"));
			
			Https.doGet(Constants.USER_ACTIVEADV_URL, Strings.EMPTY, getCommonHeaders(userInfo.getToken()));
		}
	}
	
	public static boolean isActivedAdv() {
		UserInfo userInfo = findUserInfo();
		if (userInfo != null && userInfo.isLogin()) {
			return userInfo.getActivedAdv();
		} else {
			return false;
		}
	}
	
	/**
	 * appid is the package name, or null when no context is available. The token header is added
	 * only when the token is non-empty.
	 */
	private static Map<String, String> getCommonHeaders(String token) {
		Map<String, String> headers = Maps.newHashMap();
		headers.put("appid", getPackageName());
		headers.put("clientVer", BondHelper.getClientVersion());
		headers.put("User-Agent", "Mozilla Designed By Example Dev");
		if (!Strings.isNullOrEmpty(token)) {
			headers.put("token", token);
		}
		return headers;
	}
	
	/**
	 * A new row gets a random UUID. An existing row gets the new token and counters, and its
	 * syncTime is reset to 0, so the next sync starts from zero.
	 */
	private synchronized static void upsertUserInfo(String token, int bookCount, boolean activedAdv) {
		UserInfo userInfo = findUserInfo();
		if (userInfo == null) {
			userInfo = new UserInfo();
			userInfo.setId(IDUtils.uuid());
			userInfo.setToken(token);
			userInfo.setBookCount(bookCount);
			userInfo.setActivedAdv(activedAdv);
			template().insert(userInfo);
		} else {
			userInfo.setBookCount(bookCount);
			userInfo.setToken(token);
			userInfo.setSyncTime(0L);
			userInfo.setActivedAdv(activedAdv);
			template().update(
					userInfo, 
					Predicate.empty().include(
							"TOKEN", 
							"BOOKCOUNT",
							"SYNCTIME",
							"ACTIVEDADV"
							)
			);
		}
	}
	
	/**
	 * The empty predicate returns whichever user row is found first, and the other methods treat
	 * that row as the single account.
	 */
	private static UserInfo findUserInfo() {
		return template().findOne(Predicate.empty(), UserInfo.class);
	}
	
	private static String getPackageName() {
		return BondHelper.getContext() == null ? null : BondHelper.getContext().getPackageName();
	}
	
	private static SQLiteTemplate template() {
		return BookCatcher.template(BondHelper.getContext());
	}
}
