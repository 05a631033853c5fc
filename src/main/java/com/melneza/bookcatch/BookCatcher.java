/*
 * Static entry point that sends book searches, description and catalog loading, chapter reading,
 * offline downloads, shelf and keep-list handling, and bookmarks to four online channel catchers
 * (MIXED, BAIDU, EASOU, SOGOU), and stores the results through one SQLite template. Most methods
 * take a nullable Context, fall back to BondHelper's, and dispatch on the value's BookChannel,
 * casting it to that channel's classes. A book's online catalog rows (offline 0) and downloaded
 * rows (offline 1) are stored side by side and matched by URL or title. loadBookCatalog must run
 * before chapter navigation, because it builds the prev/next links. Per-book locks serialize
 * saving and catalog loading.
 */
package com.melneza.bookcatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.melneza.bookcatch.baidu.BaiduBookCatcher;
import com.melneza.bookcatch.baidu.vo.BaiduBookCatalog;
import com.melneza.bookcatch.baidu.vo.BaiduBookChapter;
import com.melneza.bookcatch.baidu.vo.BaiduBookDesc;
import com.melneza.bookcatch.baidu.vo.BaiduBookSource;
import com.melneza.bookcatch.baidu.vo.BaiduSearchResult;
import com.melneza.bookcatch.callback.ProgressCallback;
import com.melneza.bookcatch.easou.EasouBookCatcher;
import com.melneza.bookcatch.easou.EasouRankType;
import com.melneza.bookcatch.easou.vo.EasouBookCatalog;
import com.melneza.bookcatch.easou.vo.EasouBookChapter;
import com.melneza.bookcatch.easou.vo.EasouBookDesc;
import com.melneza.bookcatch.easou.vo.EasouBookSource;
import com.melneza.bookcatch.easou.vo.EasouSearchResult;
import com.melneza.bookcatch.easou.vo.EasouSubject;
import com.melneza.bookcatch.filter.SearchFilter;
import com.melneza.bookcatch.local.vo.LocalBookCatalog;
import com.melneza.bookcatch.local.vo.LocalBookDesc;
import com.melneza.bookcatch.mixed.MixedBookCatcher;
import com.melneza.bookcatch.mixed.MixedRankType;
import com.melneza.bookcatch.mixed.vo.MixedBookCatalog;
import com.melneza.bookcatch.mixed.vo.MixedBookChapter;
import com.melneza.bookcatch.mixed.vo.MixedBookDesc;
import com.melneza.bookcatch.mixed.vo.MixedSearchResult;
import com.melneza.bookcatch.sogou.SogouBookCatcher;
import com.melneza.bookcatch.sogou.vo.SogouBookCatalog;
import com.melneza.bookcatch.sogou.vo.SogouBookChapter;
import com.melneza.bookcatch.sogou.vo.SogouBookDesc;
import com.melneza.bookcatch.sogou.vo.SogouSearchResult;
import com.melneza.bookcatch.util.AndroidNetworkUtils;
import com.melneza.bookcatch.util.BookUtils;
import com.melneza.bookcatch.vo.BookCatalog;
import com.melneza.bookcatch.vo.BookChapter;
import com.melneza.bookcatch.vo.BookDesc;
import com.melneza.bookcatch.vo.BookMark;
import com.melneza.bookcatch.vo.BookSource;
import com.melneza.bookcatch.vo.BookVO;
import com.melneza.bookcatch.vo.CatalogPart;
import com.melneza.bookcatch.vo.HttpETagInfo;
import com.melneza.bookcatch.vo.SearchResult;
import com.melneza.common.conn.HttpResponse;
import com.melneza.common.exception.BadNetworkException;
import com.melneza.common.utils.DateUtils;
import com.melneza.common.utils.Https;
import com.melneza.common.utils.Lists;
import com.melneza.common.utils.Maps;
import com.melneza.common.utils.Objects;
import com.melneza.common.utils.ParamBuilder;
import com.melneza.common.utils.Strings;
import com.melneza.common.utils.WebUtils;
import com.melneza.sqlite.Predicate;
import com.melneza.sqlite.SQLiteTemplate;
import com.jie.book.noverls.utils.BondHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 小说抓取器，入口类。
 * 所有实现的<strong>公有</strong>方法都在本类中有所体现
 *
 */
public class BookCatcher {

    /** 配置 - 数据存储库名 */
    private static final String DATABASE_NAME = "data";
    /** 配置 - 数据库版本 */
    private static final int DATABASE_VERSION = 12;
    /** 配置 - 默认渠道优先顺序 */
    private static final char[] CHANNEL_CONFIG = getChannelConfig();
    /** 配置 - 默认渠道（覆盖优先配置） */
    private static final char[] CHANNEL_CONFIG_FOR_TYPE = getChannelConfigForType();
    /** 配置 - 综合方式优先顺序 */
    private static final char[] MIXED_PRIORITY_CHANNEL_CONFIG = getMixedPriorityChannelConfig();
    /** 配置 - 综合方式使用的UserAgent */
    private static final String USER_AGENT = getUserAgent();

    /**
     * Keys are book ids and values are the lock objects handed out by getSaveSyncLock. Every
     * caller saving the same id synchronizes on one object, while different ids never block each
     * other. The map below does the same for catalog loading.
     */
    private static final Map<String, Object> saveLockMap = Maps.newHashMap();
    private static final Map<String, Object> loadLockMap = Maps.newHashMap();
    
    /**
     * Built lazily by filter() from the remote filter config and then reused for the rest of the
     * process. It stays null after a network failure, so the next search tries again.
     */
    private static SearchFilter filter;
    
    static {
        // Runs at class load, after the configuration fields above have been computed from
        // BondHelper. When BondHelper has no context yet, clearTempBook returns at once, and
        // temporary books stay until a later class load.
        clearTempBook(BondHelper.getContext());
    }
    
    /**
     * Only static members are used; the class is never instantiated.
     */
    private BookCatcher() {
    }

    /**
     * 抓取宜搜网书籍排行榜（第1页）
     *
     * @param type 排行榜分类，参考{@link EasouRankType}
     * @return {@link SearchResult}数组
     * @throws BadNetworkException 网络异常
     */
    public static List<SearchResult> easouRank(EasouRankType type) throws BadNetworkException {
        return easouRank(type, 1);
    }

    /**
     * 抓取宜搜排行榜（分页）
     *
     * @param type 排行榜分类，参考{@link EasouRankType}
     * @param pageNo 页码，最小为1
     * @return {@link SearchResult}数组
     * @throws BadNetworkException 网络异常
     */
    public static List<SearchResult> easouRank(EasouRankType type, int pageNo) throws BadNetworkException {
        // cast changes only the element type callers see, through Lists.castType.
        return cast(easou().rank(type, pageNo));
    }

    /**
     * (百度)榜单 - 抓取
     *
     * @param pageNo 页码，最小为1
     * @return (百度)榜单
     * @throws BadNetworkException 网络异常
     */
    public static List<SearchResult> baiduRank(int pageNo) throws BadNetworkException {
        return cast(baidu().rank(pageNo));
    }

    /**
     * (百度)推荐 - 抓取
     *
     * @param pageNo 页码，最小为1
     * @return (百度)推荐
     * @throws BadNetworkException 网络异常
     */
    public static List<SearchResult> baiduRecommend(int pageNo) throws BadNetworkException {
        return cast(baidu().recommend(pageNo));
    }

    /**
     * 混合排行榜 - 抓取
     *
     * @param type 排行榜分类，参考{@link MixedRankType}
     * @return {@link SearchResult}数组
     * @throws BadNetworkException 网络异常
     */
    public static List<SearchResult> mixedRank(MixedRankType type) throws BadNetworkException {
        return cast(mixed().rank(type));
    }

    /**
     * 抓取宜搜网站分类（专题列表）
     *
     * @return {@link EasouSubject}数组
     * @throws BadNetworkException 网络异常
     */
    public static List<EasouSubject> catchEasouSubject() throws BadNetworkException {
        return catchEasouSubject(1);
    }

    /**
     * 抓取宜搜网站分类（专题列表）- 分页
     *
     * @param pageNo 页码
     * @return {@link EasouSubject}数组
     * @throws BadNetworkException 网络异常
     */
    public static List<EasouSubject> catchEasouSubject(int pageNo) throws BadNetworkException {
        return easou().catchSubject(pageNo);
    }

    /**
     * 抓取宜搜网站分类（专题列表)的书籍列表（第1页）
     *
     * @param sub 专题
     * @return {@link SearchResult}数组
     * @throws BadNetworkException 网络异常
     */
    public static List<SearchResult> catchEasouSubjectBooks(EasouSubject sub) throws BadNetworkException {
        // A null subject gives an immutable empty list without any network call.
        if (sub == null) {
            return Collections.emptyList();
        }
        return cast(easou().catchSubjectBooks(sub));
    }

    /**
     * 搜索书籍（默认优先级）（第1页）
     *
     * @param keyword 关键词，支持书名、作者名
     * @return 查询结果
     * @throws BadNetworkException 网络异常
     */
    public static List<SearchResult> search(String keyword) throws BadNetworkException {
        return search(keyword, 1);
    }

    /**
     * 搜索书籍（分页）
     *
     * @param keyword 关键词，支持书名、作者名
     * @param pageNo  页码
     * @return 查询结果
     * @throws BadNetworkException 网络异常
     */
    public static List<SearchResult> search(String keyword, int pageNo) throws BadNetworkException {
        // When the configured SD root equals this fixed directory name, searching goes only
        // through the MIXED catcher's search32. pageNo is then ignored, results are not capped at
        // 20, and no filter is applied.
        if (Objects.equals(Constants.SD_CARD_PATH_ROOT, "KuaiZhuiXiaoShuo/")) {
            List<SearchResult> result = Lists.newArrayList();
            result.addAll(mixed().search32(keyword));
            return result;
        } else {
            // Otherwise the default priority order in CHANNEL_CONFIG decides which channels are
            // asked, and in what order.
            return search(keyword, pageNo, CHANNEL_CONFIG);
        }
    }

    /**
     * 搜索书籍（指定渠道优先级）（分页）
     *
     * @param keyword    关键词，支持书名、作者名
     * @param pageNo     页码
     * @param channelConfig 渠道配置
     * @return 查询结果
     * @throws BadNetworkException 网络异常
     * @see BookChannel
     */
    private static List<SearchResult> search(String keyword, int pageNo, char[] channelConfig) throws BadNetworkException {
        // A null keyword returns before any network use.
        if (keyword == null) {
            return Collections.emptyList();
        }

        if (channelConfig == null) {
            channelConfig = CHANNEL_CONFIG;
        }
        // Collects results from every channel visited. Results from later channels are interleaved
        // into this list rather than appended.
        List<SearchResult> result = Lists.newLinkedList();
        // Only the most recent channel failure is kept. Earlier ones are overwritten.
        BadNetworkException ex = null;
        for (char channelCode : channelConfig) {
            if (isMixedChannel(channelCode)) {
                // MIXED contributes only on the first page. For later pages it is skipped, and the
                // continue also bypasses the break test at the end of the loop.
                if (pageNo > 1) {
                    continue; //综合查询方式只支持1页
                }

                try {
                    List<MixedSearchResult> mixres = mixed().search32(keyword);
                    // Caps MIXED at 20 hits. With exactly 20 in the list, the break test below
                    // (more than 20) still fails, so the next channel is consulted as well.
                    if (mixres.size() > 20) {
                        mixres = mixres.subList(0, 20);
                    }
                    pushToResultDistinct(mixres, result);
                } catch (BadNetworkException e) {
                    ex = e;
                }
            } else if (isBaiduChannel(channelCode)) {
                try {
                    List<BaiduSearchResult> baidures = baidu().search(keyword, pageNo);
                    pushToResultDistinct(baidures, result);
                } catch (BadNetworkException e) {
                    ex = e;
                }
            } else if (isEasouChannel(channelCode)) {
                try {
                    List<EasouSearchResult> easoures = easou().search(keyword, pageNo);
                    pushToResultDistinct(easoures, result);
                } catch (BadNetworkException e) {
                    ex = e;
                }
            } else if (isSogouChannel(channelCode)) {
                try {
                    List<SogouSearchResult> sogoures = sogou().search(keyword, pageNo);
                    pushToResultDistinct(sogoures, result);
                } catch (BadNetworkException e) {
                    ex = e;
                }
            }

            // For later pages only the first channel other than MIXED is asked, whether or not it
            // found anything. On page 1, channels are consulted until the list holds more than 20
            // results or the order runs out.
            if (pageNo > 1 || result.size() > 20) {
                break;
            }
        }

        // A failure reaches the caller only when nothing at all was found, so one failing channel
        // does not hide results from the others.
        if(Lists.isNullOrEmpty(result) && ex != null) {
            throw ex;
        }
        // Filtering runs after merging, so it sees the combined list. On first use it may download
        // the filter config.
        filter(result);
        return result;
    }

    /**
     * 搜索书籍（特定渠道）（分页）
     *
     * @param channel 渠道
     * @param keyword 关键词，支持书名、作者名
     * @param pageNo  页码
     * @return 查询结果
     * @throws BadNetworkException 网络异常
     */
    public static List<SearchResult> search(BookChannel channel, String keyword, int pageNo) throws BadNetworkException {
        if (channel == null) {
            return Collections.emptyList();
        }

        List<SearchResult> result = Lists.newArrayList();
        // MIXED here means the default order with MIXED moved to the front, so other channels can
        // still fill in. Each of the other branches asks exactly one channel and lets its failure
        // propagate.
        if (channel == BookChannel.MIXED) {
            return search(keyword, pageNo, MIXED_PRIORITY_CHANNEL_CONFIG);
        } else if (channel == BookChannel.BAIDU) {
            result.addAll(baidu().search(keyword, pageNo));
        } else if (channel == BookChannel.EASOU) {
            result.addAll(easou().search(keyword, pageNo));
        } else if (channel == BookChannel.SOGOU) {
            // The SOGOU list passes through nullToEmpty before addAll, while the BAIDU and EASOU
            // lists are added as returned.
            result.addAll(Lists.nullToEmpty(sogou().search(keyword, pageNo)));
        }
        
        filter(result);
        return result;
    }
    
    /**
     * Applies the process-wide SearchFilter to results in place. On first use it revalidates the
     * cached config with the stored ETag and last-modified time. A not-modified reply with a
     * cached body builds the filter from that body; otherwise the config is downloaded, cached in
     * SharedPreferences and used. A network failure leaves results unfiltered and filter null.
     * Once built, the filter is not refreshed again in this process.
     */
    private static void filter(List<SearchResult> results) {
        if(filter==null) {
            try {
                HttpETagInfo eTagInfo = getFilterCacheETag();
                // Without a stored ETag, revalidation is skipped and the config is downloaded in
                // full.
                if(!Strings.isNullOrEmpty(eTagInfo.geteTag())) {
                    boolean notModify = Https.notModify(Constants.CONFIG_FILTER_URL, Strings.EMPTY, eTagInfo.geteTag(), eTagInfo.getLastModifyTime());
                    if(notModify) {
                        String body = getFilterCacheBody();
                        // A not-modified reply with no cached body still falls through to the
                        // download below.
                        if(!Strings.isNullOrEmpty(body)) {
                            filter = new SearchFilter(body);
                            filter.doFilter(results);
                            return;
                        }
                    }
                }

                HttpResponse response = Https.doGetWithResponse(Constants.CONFIG_FILTER_URL, Strings.EMPTY);
                // Body, last-modified time and ETag are stored together, so a later process start
                // can revalidate instead of downloading.
                saveFilterCache(new HttpETagInfo(response.getBody(), response.getLastModifyTime(), response.geteTag()));
                filter = new SearchFilter(response.getBody());
            } catch (BadNetworkException e) {
                e.printStackTrace();
                return;
            }
        }

        filter.doFilter(results);
    }
    
    /**
     * Reads the ETag half of the cache, leaving the body null; getFilterCacheBody reads the body
     * separately. Missing keys give a null ETag and time 0.
     */
    private static HttpETagInfo getFilterCacheETag() {
        SharedPreferences preferences = BondHelper.getContext().getSharedPreferences("filter_cache", Context.MODE_PRIVATE);
        String eTag = preferences.getString("eTag", null);
        long lastModifyTime = preferences.getLong("lastModifyTime", 0);
        return new HttpETagInfo(null, lastModifyTime, eTag);
    }
    
    private static String getFilterCacheBody() {
        SharedPreferences preferences = BondHelper.getContext().getSharedPreferences("filter_cache", Context.MODE_PRIVATE);
        return preferences.getString("body", null);
    }
    
    /**
     * commit() writes synchronously on the calling thread, which here is the search thread.
     */
    private static void saveFilterCache(HttpETagInfo info) {
        SharedPreferences preferences = BondHelper.getContext().getSharedPreferences("filter_cache", Context.MODE_PRIVATE);
        preferences.edit().putString("eTag", info.geteTag()).putLong("lastModifyTime", info.getLastModifyTime()).putString("body", info.getBody()).commit();
    }

    /**
     * Adds only those targets whose book name and author do not both equal, ignoring case, an
     * entry already in result. Null targets are dropped. Targets are compared against result, not
     * against each other, because result does not change until the merge at the end. Two equal
     * targets from the same channel therefore both get through.
     */
    private static void pushToResultDistinct(List<? extends SearchResult> targets, List<SearchResult> result) {
        if (Lists.isNullOrEmpty(targets)) {
            return ;
        }

        List<SearchResult> norepeat = Lists.newArrayList();
        for (SearchResult target : targets) {
            if (target == null) {
                continue;
            }

            boolean contain = false;
            for (SearchResult res : result) {
                if (Strings.equalsIgnoreCase(res.getBookName(), target.getBookName())
                        && Strings.equalsIgnoreCase(res.getAuthor(), target.getAuthor())) {
                    contain = true;
                    break;
                }
            }

            if(!contain) {
                norepeat.add(target);
            }
        }

        mergeCrossSearchResult(result, norepeat);
    }

    /**
     * Spreads the new results evenly through the existing list instead of appending them. seekUnit
     * is old size divided by new size, rounded and at least 1. Each insert moves seek on by
     * seekUnit + 1, stepping over the item just added. Example: 6 old and 3 new give seekUnit 2,
     * and inserts land at 2, 5 and 8, so each new item follows two old ones. Once seek passes the
     * end, items are appended.
     */
    private static void mergeCrossSearchResult(List<SearchResult> result, List<SearchResult> norepeat) {
        if (norepeat.size() == 0) {
            return;
        }
        if (result.size() == 0) {
            result.addAll(norepeat);
            return;
        }

        int seekUnit = Math.max(Math.round((float) result.size() / norepeat.size()), 1);
        int seek = seekUnit;
        for (int i = 0; i < norepeat.size(); i++) {
            SearchResult sr = norepeat.get(i);
            if (seek > result.size()) {
                result.add(sr);
            } else {
                result.add(seek, sr);
            }
            seek = seek + seekUnit + 1;
        }
    }

    private static boolean isBaiduChannel(char channelCode) {
        return channelCode == BookChannel.BAIDU.getCode();
    }

    private static boolean isMixedChannel(char channelCode) {
        return channelCode == BookChannel.MIXED.getCode();
    }

    private static boolean isSogouChannel(char channelCode) {
        return channelCode == BookChannel.SOGOU.getCode();
    }

    private static boolean isEasouChannel(char channelCode) {
        return channelCode == BookChannel.EASOU.getCode();
    }

    /**
     * 搜索书籍 - 查询分类下的书籍（默认优先级）
     *
     * @param type 书籍分类，参考{@link BookType}
     * @return 查询结果
     * @throws BadNetworkException 网络异常
     */
    public static List<SearchResult> search(BookType type) throws BadNetworkException {
        return search(type, 1);
    }

    /**
     * 搜索书籍 - 查询分类下的书籍（默认优先级）（分页）
     *
     * @param type   书籍分类，参考{@link BookType}
     * @param pageNo 页码，最小为1
     * @return {@link SearchResult}数组
     * @throws BadNetworkException 网络异常
     */
    public static List<SearchResult> search(BookType type, int pageNo) throws BadNetworkException {
        if (type == null) {
            return Collections.emptyList();
        }

        // A type config starting with 'C' hands the choice to the BookType itself.
        // getChannelConfigForType lets 'C' through while getChannelConfig rejects it, so this
        // branch exists only for category searches.
        if (CHANNEL_CONFIG_FOR_TYPE.length > 0 && CHANNEL_CONFIG_FOR_TYPE[0] == 'C') {
            return searchByCustomPriority(type, pageNo);
        }

        List<SearchResult> result = Lists.newArrayList();
        BadNetworkException ex = null;
        // A channel is tried only when the type has data for it: the MIXED flag, a non-zero BAIDU
        // category id, or a non-empty EASOU keyword. SOGOU codes are passed over. The first
        // channel returning anything ends the loop, so results never mix channels.
        for (char channelCode : CHANNEL_CONFIG_FOR_TYPE) {
            if (isMixedChannel(channelCode) && type.isMixed()) {
                try {
                    result.addAll(mixed().search(type, pageNo));
                } catch (BadNetworkException e) {
                    ex = e;
                }
            } else if (isBaiduChannel(channelCode) && type.getBaiduCataId() != 0) {
                try {
                    result.addAll(baidu().search(type, pageNo));
                } catch (BadNetworkException e) {
                    ex = e;
                }
            } else if (isEasouChannel(channelCode) && !Strings.isNullOrEmpty(type.getEasouKeyword())) {
                try {
                    result.addAll(easou().search(type, pageNo));
                } catch (BadNetworkException e) {
                    ex = e;
                }
            }

            if (!Lists.isNullOrEmpty(result)) {
                break;
            }
        }

        if(Lists.isNullOrEmpty(result) && ex != null) {
            throw ex;
        }
        return result;
    }

    /**
     * Asks only the type's own channel, with no fallback. Failures propagate, and SOGOU or a null
     * channel give an empty list.
     */
    private static List<SearchResult> searchByCustomPriority(BookType type, int pageNo) throws BadNetworkException {
        BookChannel channel = type.getCustomChannel();

        List<SearchResult> result = Lists.newArrayList();
        if (channel == BookChannel.MIXED) {
            result.addAll(mixed().search(type, pageNo));
        } else if (channel == BookChannel.BAIDU) {
            result.addAll(baidu().search(type, pageNo));
        } else if (channel == BookChannel.EASOU) {
            result.addAll(easou().search(type, pageNo));
        } else if (channel == BookChannel.SOGOU) {
            //暂不支持
        }
        return result;
    }

    /**
     * 所有渠道都支持的方法：抓取书籍简介
     * <br/><br/> 注意：
     * <br/>
     * - 百度渠道创建BaiduSearchResult时，请填写detailListUrl属性，否则会产生空指针异常
     *
     * @param searchResult 查询结果，为空时返回null
     * @param context      App上下文，可为空
     * @return 书籍简介，可能为null
     * @throws BadNetworkException 网络异常
     */
    public static BookDesc catchBookDesc(SearchResult searchResult, Context context) throws BadNetworkException {
        if (searchResult == null) {
            return null;
        }
        // context may still be null when BondHelper has none. The local merge below is then
        // skipped, and the fetched description is returned as is.
        context = checkContextIns(context);

        BookDesc desc = null;
        if (searchResult.getChannel() == BookChannel.MIXED) {
            MixedBookDesc mixedDesc = mixed().catchBookDesc((MixedSearchResult) searchResult);
            if (mixedDesc != null) {
                // A parse result of 0 is replaced by the current time, so this branch always sets
                // a non-zero update time.
                long updateTime = DateUtils.parseYmdThmsSZ(mixedDesc.getUpdateTime());
                updateTime = updateTime == 0 ? System.currentTimeMillis() : updateTime;
                mixedDesc.setLastUpdateTime(updateTime);
            }
            desc = mixedDesc;
        } else if (searchResult.getChannel() == BookChannel.BAIDU) {
            BaiduBookDesc baiduDesc = baidu().catchBookDesc((BaiduSearchResult) searchResult, false);
            if (baiduDesc != null) {
                // Three zeros are appended to the BAIDU value before parsing. A zero result falls
                // back to the current time, as in the other branches.
                long updateTime = DateUtils.parseFromLongString(Strings.contact(baiduDesc.getLastChapterUpdateTime(), "000"));
                baiduDesc.setLastUpdateTime(updateTime == 0 ? System.currentTimeMillis() : updateTime);
            }
            desc = baiduDesc;
        } else if (searchResult.getChannel() == BookChannel.EASOU) {
            EasouSearchResult easouResult = (EasouSearchResult) searchResult;
            EasouBookDesc easouDesc = easou().catchBookDesc(easouResult);
            if (easouDesc != null) {
                // EASOU takes its time from the search result's intime, not from the fetched
                // description.
                long updateTime = DateUtils.parseFromLongString(easouResult.getIntime());
                easouDesc.setLastUpdateTime(updateTime == 0 ? System.currentTimeMillis() : updateTime);
            }
            desc = easouDesc;
        } else if (searchResult.getChannel() == BookChannel.SOGOU) {
            SogouSearchResult sogouResult = (SogouSearchResult) searchResult;
            SogouBookDesc sogouDesc = sogou().catchBookDesc(sogouResult);
            if (sogouDesc != null) {
                //sogou使用当前时间作为更新时间
                sogouDesc.setLastUpdateTime(System.currentTimeMillis());
            }
            desc = sogouDesc;
        }

        // Merge step. When a row with the same gid and channel is already stored, that row is
        // refreshed from the fetched one and returned in its place. Callers therefore keep the
        // stored id, read position and shelf flags.
        if (desc != null && context != null) {
            BookDesc exists = findIfExists(desc, context);
            // SOGOU detects updates by chapter count. Its catalog arrives with the description, so
            // the entries are re-pointed at the stored book id and replace the stored online
            // catalog. Other channels compare last chapter titles with WebUtils.same and only flag
            // the update.
            if(exists != null) {
                //如果已经存在，则刷新一下更新状态，避免刷新书籍详情时，更新状态还没更新
                if(desc.getChannel() == BookChannel.SOGOU && !Objects.equals(desc.getChaptersCount(), exists.getChaptersCount())) {
                    exists.setHasUpdated(1);
                    exists.setLastUpdateTime(desc.getLastUpdateTime());
                    for (BookCatalog catalog : Lists.nullToEmpty(desc.getCatalogs())) {
                        catalog.setBookId(exists.getId());
                    }
                    desc.setId(exists.getId());
                    cleanAndSaveCatalogs(desc, context, null);
                } else if(!WebUtils.same(exists.getLastChapterTitle(), desc.getLastChapterTitle())) {
                    exists.setHasUpdated(1);
                    exists.setLastUpdateTime(desc.getLastUpdateTime());
                }
                // BookUtils.copyUpdatedFields(exists, desc) runs first. Then only the listed
                // columns are written, leaving read progress and keep state in the row untouched.
                BookUtils.copyUpdatedFields(exists, desc);
                updateBookDescInclude(exists, context, "LASTCHAPTERTITLE", "LASTCHAPTERURL", "DESC", "STATUS", "IMAGEURL", "TYPE", "HASUPDATED", "LASTUPDATETIME", "CHAPTERSCOUNT");
                desc = exists;
            } else {
                // A new SOGOU book is written without changing isStore, together with its catalog,
                // so later lookups by id find rows. If it is never stored, clearTempBook removes
                // it at a later class load.
                if (desc.getChannel() == BookChannel.SOGOU) {
                    saveBookAsTemp(desc, context);
                    cleanAndSaveCatalogs(desc, context, null);
                }
            }
        }
        return desc;
    }

    /**
     * 批量获取书籍简介
     *
     * @param ids     书籍gid
     * @param channel 渠道
     * @return 书籍简介数组，不为null
     * @throws BadNetworkException 网络异常
     */
    public static List<BookDesc> catchBookDesc(List<String> ids, final BookChannel channel) throws BadNetworkException {
        // Fetches descriptions for many gids in parallel on at most Constants.UPDATE_THREADSIZE
        // threads, and blocks until every task finishes. Whatever a catcher returns, null
        // included, is added. An exception for one id adds nothing for it, and SOGOU ids add
        // nothing, so the list can be shorter than ids. Its order follows completion, not input.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }

        // Synchronized wrapper, because pool threads add to the list concurrently.
        final List<BookDesc> descList = Collections.synchronizedList(Lists.<BookDesc>newArrayList());
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(Constants.UPDATE_THREADSIZE, ids.size()));
        // One count per id, released in finally, so await returns even when tasks throw.
        final CountDownLatch latch = new CountDownLatch(ids.size());
        for (final String id : ids) {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (channel == BookChannel.MIXED) {
                            MixedSearchResult searchResult = new MixedSearchResult();
                            searchResult.setGid(id);
                            descList.add(mixed().catchBookDesc(searchResult));
                        } else if (channel == BookChannel.BAIDU) {
                            BaiduSearchResult searchResult = new BaiduSearchResult();
                            // A BAIDU result needs a detail list URL for catchBookDesc, so one is
                            // built from the gid with fixed query parameters.
                            searchResult.setDetailListUrl(Constants.BAIDU_DESC + "?" + new ParamBuilder("tj", "xse_novel_1_20")
                                    .append("appui", "alaxs")
                                    .append("gid", id)
                            );
                            searchResult.setGid(id);
                            descList.add(baidu().catchBookDesc(searchResult));
                        } else if (channel == BookChannel.EASOU) {
                            EasouSearchResult searchResult = new EasouSearchResult();
                            searchResult.setGid(id);
                            descList.add(easou().catchBookDesc(searchResult));
                        } else if (channel == BookChannel.SOGOU) {

                        }
                    } catch (Exception e) {
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }
        // shutdown lets queued tasks run and frees the threads afterwards. This method waits on
        // the latch, not on the pool.
        pool.shutdown();
        try {
            // If interrupted, the wait ends early, and the returned list may still be filling.
            latch.await();
        } catch (InterruptedException e) {
            e.fillInStackTrace();
        }
        return descList;
    }

    /**
     * 所有渠道都支持的方法：加载目录
     *
     * @param desc        书籍简介
     * @param context      App上下文，可为空
     * @throws BadNetworkException 网络异常
     */
    public static void loadBookCatalog(BookDesc desc, Context context) throws BadNetworkException {
        // Nothing happens when catalogs are already in memory, so a caller wanting a fresh catalog
        // must clear it first.
        if (desc == null || !Lists.isNullOrEmpty(desc.getCatalogs())) {
            return;
        }
        context = checkContextIns(context);

        // A book not on the shelf is written as a temporary row first. The column updates made
        // while loading (chapter count, read index, update flag) then have a row to write to.
        if (desc.getIsStore() != 1) {
            saveBookAsTemp(desc, context);
        }
        final String bookId = desc.getId();
        // Per-book load lock. Two loads of the same book run one after the other, so their reads
        // and rewrites of the stored online catalog do not interleave.
        synchronized (getLoadSyncLock(desc)) {
            // Shared query for this book's online rows (offline 0) in index order. The channel
            // loaders use it both to read and to delete the stored catalog.
            Predicate condition = Predicate.where("bookId").eq(bookId).and("offline").eq(0).asc("_INDEX");
            List<BookCatalog> localCatalogs = Lists.newLinkedList();

            if(desc.getChannel() == BookChannel.MIXED) {
                loadMixedCatalog(desc, context, condition, localCatalogs);
            } else if(desc.getChannel() == BookChannel.BAIDU) {
                loadBaiduCatalog(desc, context, condition, localCatalogs);
            } else if(desc.getChannel() == BookChannel.EASOU) {
                loadEasouCatalog(desc, context, condition, localCatalogs);
            } else if(desc.getChannel() == BookChannel.SOGOU) {
                loadSogouCatalog(desc, context, condition, localCatalogs);
            }
            // Runs after the catalog is in place, because relocating the last read index searches
            // the new catalog by title.
            resetLastReadPosition(desc, context);
            changeUpdateStatus(desc, context);
        }
    }

    /**
     * SOGOU prefers the network. With a connection, the fetched catalog replaces the stored one;
     * otherwise, or after a failure, the stored catalog is used. If nothing is stored either, the
     * chapter count is cleared and one more fetch is tried without checking the connection. A
     * failure then leaves the catalog empty.
     */
    private static void loadSogouCatalog(BookDesc desc, Context context, Predicate condition,
            List<BookCatalog> localCatalogs) throws BadNetworkException {
        desc.clearCatalog();
        if(AndroidNetworkUtils.check(context)) {
            try {
                sogou().loadBookCatalog((SogouBookDesc) desc);
            } catch(BadNetworkException e) {
                desc.clearCatalog();
            }
        }

        if(!Lists.isNullOrEmpty(desc.getCatalogs())) {
            cleanAndSaveCatalogs(desc, context, condition);
            updateBookDescInclude(desc, context, "CHAPTERSCOUNT");
        } else {
            localCatalogs.addAll(template(context).findList(condition, SogouBookCatalog.class));
            if(localCatalogs.size() == 0) {
                desc.setChaptersCount(null);
                try {
                    sogou().loadBookCatalog((SogouBookDesc) desc);
                    if(!Lists.isNullOrEmpty(desc.getCatalogs())) {
                        cleanAndSaveCatalogs(desc, context, condition);
                        updateBookDescInclude(desc, context, "CHAPTERSCOUNT");
                    }
                } catch(BadNetworkException e) {
                    desc.clearCatalog();
                }
            } else {
                desc.setCatalogs(localCatalogs);
                rebuildCatalogRela(desc);
            }
        }
    }

    /**
     * EASOU prefers the stored catalog. An empty store needs a connection and loads everything. A
     * stored catalog with the update flag set and a connection is extended by matching its tail
     * against one fetched page. Otherwise the stored catalog is used as is.
     */
    private static void loadEasouCatalog(BookDesc desc, Context context, Predicate condition, List<BookCatalog> localCatalogs) throws BadNetworkException {
        final String bookId = desc.getId();
        localCatalogs.addAll(template(context).findList(condition, EasouBookCatalog.class));
        if (Lists.isNullOrEmpty(localCatalogs)) {
            if (!AndroidNetworkUtils.check(context)) {
                throw new BadNetworkException();
            }
            easou().loadBookCatalog((EasouBookDesc) desc);
            // The store was empty, so a plain insert is enough, without the delete done by
            // cleanAndSaveCatalogs.
            template(context).insert(Lists.nullToEmpty(desc.getCatalogs()).toArray());
        } else if (desc.getHasUpdated() == 1 && AndroidNetworkUtils.check(context)) {
            // oldSize is the lowest local position the tail match scans down to:
            // Constants.EASOU_TA_CATALOG_OFFSET entries below the end. When that is 10 or less,
            // only the last local entry is checked.
            int oldSize = localCatalogs.size() - Constants.EASOU_TA_CATALOG_OFFSET;
            if (oldSize <= 10) {
                oldSize = localCatalogs.size() - 1;
            }
            // This is the page that holds the first entry after the local ones. For example, at 50
            // per page, 99 local entries give page 2, and 100 or 101 give page 3. When the local
            // entries fill their last page, no title matches there and the catalog is reloaded.
            int pageNo = localCatalogs.size()
                    / Constants.EASOU_TA_CATALOG_PAGESIZE
                    + 1;

            // Loads one page into desc, replacing its catalog list. The local entries stay in
            // localCatalogs.
            easou().loadBookCatalog((EasouBookDesc) desc, 0, pageNo, Constants.EASOU_TA_CATALOG_PAGESIZE);
            List<BookCatalog> lastCatalogs = desc.getCatalogs();
            boolean matched = false;

            if (lastCatalogs != null) {
                // Walks local entries from the newest down to oldSize, and for each one searches
                // the fetched page from its end. The first title match anchors the merge, so the
                // newest matching local entry is preferred.
                outer:
                for (int l = localCatalogs.size() - 1; l >= oldSize; l--) {
                    BookCatalog local = localCatalogs.get(l);
                    for (int i = lastCatalogs.size() - 1; i >= 0; i--) {
                        BookCatalog last = lastCatalogs.get(i);
                        if (WebUtils.same(last.getTitle(), local.getTitle())) {
                            int index = local.getIndex();
                            // index is the matched entry's stored _INDEX. doCatalogMerge deletes
                            // stored rows above it and appends the fetched entries that follow the
                            // match.
                            doCatalogMerge(localCatalogs, l, lastCatalogs, i, context, bookId, index);
                            desc.setCatalogs(localCatalogs);
                            rebuildCatalogRela(desc);
                            matched = true;
                            break outer;
                        }
                    }
                }
            }

            // The local tail and the fetched page share no title, so the full catalog is reloaded
            // and replaces the stored one.
            if (!matched) {
                easou().loadBookCatalog((EasouBookDesc) desc);
                cleanAndSaveCatalogs(desc, context, condition);
            }
        } else {
            desc.setCatalogs(localCatalogs);
            rebuildCatalogRela(desc);
        }
    }

    /**
     * BAIDU refreshes online only when the update flag is set and a connection exists; a fetch
     * failure then falls back to the stored catalog. Without the flag, the stored catalog is used.
     * Only an empty store forces a full fetch, which throws BadNetworkException when offline.
     */
    private static void loadBaiduCatalog(BookDesc desc, Context context, Predicate condition, List<BookCatalog> localCatalogs) throws BadNetworkException {
        if (desc.getHasUpdated() == 1 && AndroidNetworkUtils.check(context)) {
            try {
                baidu().loadBookCatalog((BaiduBookDesc) desc);
                cleanAndSaveCatalogs(desc, context, condition);
            } catch (BadNetworkException e) {
                localCatalogs.addAll(template(context).findList(condition, BaiduBookCatalog.class));
                desc.setCatalogs(localCatalogs);
                rebuildCatalogRela(desc);
            }
        } else {
            localCatalogs.addAll(template(context).findList(condition, BaiduBookCatalog.class));
            if (Lists.isNullOrEmpty(localCatalogs)) {
                if (!AndroidNetworkUtils.check(context)) {
                    throw new BadNetworkException();
                }
                baidu().loadBookCatalog((BaiduBookDesc) desc);
                template(context).insert(Lists.nullToEmpty(desc.getCatalogs()).toArray());
            } else {
                desc.setCatalogs(localCatalogs);
                rebuildCatalogRela(desc);
            }
        }
    }

    /**
     * MIXED tries the network first whenever connected. A non-empty result replaces the stored
     * catalog, and the catalog ETag and modify-time columns are written with it. An empty result,
     * a failure or no connection falls back to the stored rows, which may be empty.
     */
    private static void loadMixedCatalog(BookDesc desc, Context context, Predicate condition,
            List<BookCatalog> localCatalogs) throws BadNetworkException {
        desc.clearCatalog();
        if(AndroidNetworkUtils.check(context)) {
            try {
                mixed().loadBookCatalog((MixedBookDesc) desc);
            } catch(BadNetworkException e) {
                desc.clearCatalog();
            }
        }

        if(!Lists.isNullOrEmpty(desc.getCatalogs())) {
            cleanAndSaveCatalogs(desc, context, condition);
            updateBookDescInclude(desc, context, "CATALOGETAG", "CATALOGMODIFYTIME");
        } else {
            localCatalogs.addAll(template(context).findList(condition, MixedBookCatalog.class));
            desc.setCatalogs(localCatalogs);
            rebuildCatalogRela(desc);
        }
    }

    /**
     * Replaces a book's stored online catalog with desc's list: rows matching condition are
     * deleted, then every entry is inserted. An empty or null list returns before the delete,
     * leaving the stored catalog as it was. A null condition selects this book's online rows.
     */
    private static void cleanAndSaveCatalogs(BookDesc desc, Context context, Predicate condition) {
        if(Lists.isNullOrEmpty(desc.getCatalogs())) {
            return;
        }
        if(condition == null) {
            condition = Predicate.where("bookId").eq(desc.getId()).and("offline").eq(0).asc("_INDEX");
        }
        template(context).delete(BookCatalog.class, condition);
        template(context).insert(Lists.nullToEmpty(desc.getCatalogs()).toArray());
    }

    /**
     * The update flag is cleared only when connected, so an update flagged earlier stays marked
     * while offline.
     */
    private static void changeUpdateStatus(BookDesc desc, Context context) {
        int hasUpdated = desc.getHasUpdated();
        if (hasUpdated != 0 && AndroidNetworkUtils.check(context)) {
            desc.setHasUpdated(0);
            updateBookDescInclude(desc, context, "HASUPDATED");
        }
    }

    /**
     * Trims localCatalogs to end at position l, appends the fetched entries after position i with
     * consecutive indexes, and mirrors this in the database. Example: local indexes 0..99 match at
     * local 97 and fetched position 3 of a 50-entry page. Locals 98 and 99 are dropped, fetched
     * positions 4..49 become indexes 98..143, stored rows above 97 are deleted, and those 46 are
     * inserted. With no fetched entries after the match, the database is left alone.
     */
    private static void doCatalogMerge(List<BookCatalog> localCatalogs, int l, List<BookCatalog> lastCatalogs, int i, Context context, String bookId, Integer index) {
        for (int j = localCatalogs.size() - 1; j > l; j--) {
            localCatalogs.remove(j);
        }

        List<BookCatalog> added = Lists.newArrayList();
        for (int k = i + 1; k < lastCatalogs.size(); k++) {
            BookCatalog last = lastCatalogs.get(k);
            // Numbering continues from the current last local entry, so the appended entries have
            // no gaps.
            last.setIndex(localCatalogs.get(localCatalogs.size() - 1).getIndex() + 1);
            localCatalogs.add(last);
            added.add(last);
        }

        if (!Lists.isNullOrEmpty(added)) {
            template(context).delete(BookCatalog.class, Predicate.where("bookId").eq(bookId).and("offline").eq(0).and("_INDEX").gt(index));
            template(context).insert(added.toArray());
        }
    }

    /**
     * 加载目录，只加载离线目录
     *
     * @param desc        书籍简介
     * @param context      App上下文，可为空
     */
    @Deprecated
    public static void loadBookCatalogOffline(BookDesc desc, Context context) {
        // Reads the book's downloaded catalog rows (offline 1) into offlineCatalogs and links
        // them. Unlike loadBookCatalog, it takes no lock and uses no network.
        if (desc == null) {
            return;
        }
        context = checkContextIns(context);

        final String bookId = desc.getId();
        Predicate condition = Predicate.where("bookId").eq(bookId).and("offline").eq(1).asc("_INDEX");
        List<BookCatalog> offlineCatalogs = Lists.newLinkedList();
        offlineCatalogs.addAll(template(context).findList(condition, getBookCatalogType(desc.getChannel())));
        desc.setOfflineCatalogs(offlineCatalogs);
        rebuildOfflineCatalogRela(desc);

        changeUpdateStatus(desc, context);
    }

    /**
     * Repairs the stored read position against a freshly loaded catalog, and writes it back only
     * when it changed. A book never read (null index) is left alone.
     */
    private static void resetLastReadPosition(BookDesc desc, Context context) {
        Integer oldIndex = desc.getLastReadIndex();
        if(oldIndex == null) {
            return;
        }

        relocateReadIndex2online(desc, oldIndex, desc.getLastReadTitle());
        if(!oldIndex.equals(desc.getLastReadIndex())) {
            updateBookDescInclude(desc, context, "LASTREADINDEX");
        }
    }

    /**
     * 已经加载过目录时，从lastReadIndex向两侧匹配离线的章节，并把离线的目录信息替换到原来的目录里
     * @param desc
     * @param context
     */
    public static void matchOfflineChapters(BookDesc desc, Context context) {
        // Needs a loaded catalog and a book marked as having offline content; otherwise no queries
        // run.
        if(desc == null || Lists.isNullOrEmpty(desc.getCatalogs()) || desc.getHasOffline() == 0) {
            return;
        }
        
        context = checkContextIns(context);
        
        List<BookCatalog> catalogs = desc.getCatalogs();
        Integer index = desc.getLastReadIndex();
        // A null read index starts at 0, and an index past the end starts at the last entry.
        index = index == null ? 0 : index;
        index = Math.min(index, catalogs.size() - 1);
        
        // Visits every entry, alternating outward from the read position so nearby chapters are
        // matched first. Example: index 3 of 10 entries gives maxDistance 6 and the order 3, 2, 4,
        // 1, 5, 0, 6, 7, 8, 9.
        int maxDistance = Math.max(index, catalogs.size() - 1 - index);
        for(int i = 0; i <= maxDistance; i++) {
            int afterIndex = index + i;
            if(afterIndex < catalogs.size()) {
                matchAndReplaceOfflineCatalog(context, catalogs.get(afterIndex));
            }
            
            int beforeIndex = index - i - 1;
            if(beforeIndex >= 0) {
                matchAndReplaceOfflineCatalog(context, catalogs.get(beforeIndex));
            }
        }
    }

    /**
     * Looks for a downloaded row of the same book that has its chapter stored and matches this
     * online entry. It first queries by title or URL; if that finds nothing, it queries rows
     * within 25 indexes either side. The first candidate with an equal URL or a WebUtils.same
     * title wins. Its id and offline flags are copied onto the online entry, which from then on
     * reads the stored chapter.
     */
    private static void matchAndReplaceOfflineCatalog(Context context, BookCatalog onlineCatalog) {
        Predicate cond;
        List<? extends BookCatalog> optionCatalogs;
        cond = Predicate.where("BOOKID").eq(onlineCatalog.getBookId())
                .and("OFFLINE").eq("1")
                .and("HASOFFLINECHAPTER").eq("1")
                .orOperation(Predicate.where("TITLE").eq(onlineCatalog.getTitle())
                        .or("URL").eq(onlineCatalog.getUrl()));
        optionCatalogs = template(context).findList(cond, getBookCatalogType(onlineCatalog.getChannel()));
        if(Lists.isNullOrEmpty(optionCatalogs)) {
            cond = Predicate.where("BOOKID").eq(onlineCatalog.getBookId())
                    .and("OFFLINE").eq("1")
                    .and("HASOFFLINECHAPTER").eq("1")
                    .and("_INDEX").gte(onlineCatalog.getIndex() - 25)
                    .and("_INDEX").lte(onlineCatalog.getIndex() + 25);
            optionCatalogs = template(context).findList(cond, getBookCatalogType(onlineCatalog.getChannel()));
        }
        for(BookCatalog catalog : optionCatalogs) {
            if(Objects.equals(catalog.getUrl(), onlineCatalog.getUrl()) || WebUtils.same(catalog.getTitle(), onlineCatalog.getTitle())) {
                if(catalog.getHasOfflineChapter() == 1) {
                    copyOfflineFields(onlineCatalog, catalog);
                }
                break;
            }
        }
    }

    /**
     * Only these four fields change. The online entry keeps its title, URL and index, so
     * navigation follows the online catalog while content comes from the offline row.
     */
    private static void copyOfflineFields(BookCatalog online, BookCatalog offline) {
        online.setId(offline.getId());
        online.setHasOfflineChapter(offline.getHasOfflineChapter());
        online.setOffline(offline.getOffline());
        online.setOfflineInSDCard(offline.getOfflineInSDCard());
    }

    /**
     * 根据在线目录，算出当前连续的离线目录的范围，并把该范围更新到{@link BookDesc}的hasOffline，offlineSize属性中
     *
     * @param desc 书籍简介
     * @param context App上下文，可为空
     * @return 以元素形式返回开始章节和结束章节的序号
     */
    public static int[] getOfflineCatalogRange(BookDesc desc, Context context) {
        // Returns {0, 0} when desc is null or no offline row exists.
        if(desc == null) {
            return new int[] {0, 0};
        }
        context = checkContextIns(context);

        BookCatalog firstOffline = findOfflineCatalogStart(desc, context);
        if(firstOffline == null) {
            return new int[] {0, 0};
        }
        // start is the index of the first downloaded row. end is one past the last downloaded row,
        // capped at the number of online entries but never below start. Example: offline rows
        // 10..19 with 15 online entries give {10, 15}.
        int start = firstOffline.getIndex();

        int maxEnd = 0;
        // Without a catalog in memory, the online size comes from counting stored online rows.
        if(Lists.isNullOrEmpty(desc.getCatalogs())) {
            maxEnd = (int) template(context).count(Predicate.where("bookId").eq(desc.getId()).and("offline").eq(0), getBookCatalogType(desc.getChannel()));
        } else {
            maxEnd = desc.getCatalogs().size();
        }
        maxEnd = Math.max(maxEnd, start);

        BookCatalog lastOffline = findOfflineCatalogEnd(desc, context);
        if(lastOffline == null) {
            return new int[] {0, 0};
        }
        int end = lastOffline.getIndex() + 1;
        end = Math.min(end, maxEnd);
        // Flags are written only when the book was not already marked, so offlineSize is set from
        // this range once; later calls only compute the range.
        if(desc.getHasOffline() != 1) {
            desc.setHasOffline(1);
            desc.setOfflineSize(end - start);
            updateBookDescInclude(desc, context, "HASOFFLINE", "OFFLINESIZE");
        }
        return new int[] {start, end};
    }

    /**
     * First downloaded row of the book by _INDEX, or null. findOfflineCatalogEnd is the same query
     * in descending order.
     */
    private static BookCatalog findOfflineCatalogStart(BookDesc desc, Context context) {
        return template(context).findOne(Predicate.where("bookId")
                        .eq(desc.getId())
                        .and("offline").eq(1)
                        .asc("_INDEX").limit(0, 1),
                getBookCatalogType(desc.getChannel()));
    }

    private static BookCatalog findOfflineCatalogEnd(BookDesc desc, Context context) {
        return template(context).findOne(Predicate.where("bookId")
                        .eq(desc.getId())
                        .and("offline").eq(1)
                        .desc("_INDEX").limit(0, 1),
                getBookCatalogType(desc.getChannel()));
    }

    /**
     * Both ends of the downloaded range as stored rows with offline indexes, or null when no
     * offline row exists.
     */
    private static CatalogPart findOfflineCatalogPart(BookDesc desc, Context context) {
        context = checkContextIns(context);
        BookCatalog start = findOfflineCatalogStart(desc, context);
        if(start == null) {
            return null;
        }

        BookCatalog end = findOfflineCatalogEnd(desc, context);
        return new CatalogPart(start, end);
    }

    /**
     * 重建在线目录关联关系
     *
     * @param desc 书籍简介
     */
    public static void rebuildCatalogRela(BookDesc desc) {
        // Links each entry to its neighbours through BookUtils.buildCatalogRela. nextChapter and
        // prevChapter rely on those links, so this must run after any change to the catalog list.
        BookUtils.buildCatalogRela(desc.getCatalogs());
    }

    /**
     * 重建离线目录关联关系
     *
     * @param desc 书籍简介
     */
    @Deprecated
    public static void rebuildOfflineCatalogRela(BookDesc desc) {
        BookUtils.buildCatalogRela(desc.getOfflineCatalogs());
    }

    /**
     * 抓取章节，自动适配在线或离线方式
     *
     * @param catalog 阅读目录
     * @param context App上下文，可为空
     * @return {@link BookChapter}，不一定为空，请注意判空
     * @throws BadNetworkException 网络异常
     */
    public static BookChapter catchChapter(BookDesc desc, BookCatalog catalog, Context context) throws BadNetworkException {
        if (catalog == null) {
            return null;
        }
        context = checkContextIns(context);

        // Downloaded entry: the chapter is read from its SD card file when flagged, otherwise from
        // the database, and linked to the catalog's neighbours. If neither has it, the chapter is
        // fetched online. On network failure a parse-error placeholder is returned instead of
        // throwing.
        if (catalog.getOffline() == 1) {
            Predicate condition = Predicate.where("bookId").eq(catalog.getBookId()).and("catalogId").eq(catalog.getId());
            BookChapter chapter = null;
            if(catalog.getOfflineInSDCard() == 1) {
                // desc supplies the book id for the chapter directory. When storage is unavailable
                // the path is null, the lookup gives null, and the database is tried.
                chapter = findChapterFromSDCard(getChapterPathFromSDCard(desc), catalog);
            }
            if(chapter == null) {
                chapter = template(context).findOne(condition, getBookChapterType(catalog.getChannel()));
            }
            if(chapter != null) {
                chapter.setCatalog(catalog);
                chapter.setPrevCatalog(catalog.getPrevCatalog());
                chapter.setNextCatalog(catalog.getNextCatalog());
                return chapter;
            } else {
                try {
                    chapter = catchChapterOnline(catalog, context);
                } catch(BadNetworkException e) {
                    chapter = makeOfflineErrorChapter(catalog);
                }
                return chapter;
            }
        }

        // Online entry: a downloaded copy is tried first. matchAndReplaceOfflineCatalog may set
        // offline to 1 on this catalog; the recursive call then takes the offline path above, and
        // it does so at most once. With no context at all, the chapter is fetched online directly.
        if (context != null) {
            matchAndReplaceOfflineCatalog(context, catalog);
            if (catalog.getOffline() == 1) {
                return catchChapter(desc, catalog, context);
            }
        }

        return catchChapterOnline(catalog, context);
    }

    /**
     * Builds a chapter whose text is the title, a newline and the network error notice. It is
     * marked as a parse error, so createOfflineChapter does not store it. Channels without a
     * branch here, such as LOCAL, give null.
     */
    private static BookChapter makeOfflineErrorChapter(BookCatalog catalog) {
        BookChapter chapter;
        if (catalog.getChannel() == BookChannel.MIXED) {
            MixedBookCatalog mixedCatalog = (MixedBookCatalog)catalog;
            chapter = new MixedBookChapter(mixedCatalog.getTitle(),
                    WebUtils.formatHtmlToText(Strings.contact(mixedCatalog.getTitle(), "\n", Constants.CHAPTER_NETWORK_ERROR_INFO)), mixedCatalog);
        } else if (catalog.getChannel() == BookChannel.BAIDU) {
            BaiduBookCatalog baiduCatalog = (BaiduBookCatalog)catalog;
            chapter = new BaiduBookChapter(baiduCatalog.getBaseUrl(), baiduCatalog.getUrl(), baiduCatalog.getTitle(), null,
                    WebUtils.formatHtmlToText(Strings.contact(baiduCatalog.getTitle(), "\n", Constants.CHAPTER_NETWORK_ERROR_INFO)), baiduCatalog);
        } else if (catalog.getChannel() == BookChannel.EASOU) {
            EasouBookCatalog easouCatalog = (EasouBookCatalog)catalog;
            chapter = new EasouBookChapter(WebUtils.formatHtmlToText(Strings.contact(easouCatalog.getTitle(), "\n", Constants.CHAPTER_NETWORK_ERROR_INFO)),
                    easouCatalog.getGid(), easouCatalog.getSt(), easouCatalog.getNid(), easouCatalog.getTitle(), null, null,
                    WebUtils.urlDecoder(easouCatalog.getUrl()), null, null, null, easouCatalog.getGst(), easouCatalog);
        } else if(catalog.getChannel() == BookChannel.SOGOU) {
            SogouBookCatalog sogouCatalog = (SogouBookCatalog) catalog;
            chapter = new SogouBookChapter(sogouCatalog.getUrl(),
                    WebUtils.formatHtmlToText(Strings.contact(sogouCatalog.getTitle(), "\n", Constants.CHAPTER_NETWORK_ERROR_INFO)), sogouCatalog);
        } else {
            return null;
        }
        chapter.setParseError(true);
        return chapter;
    }

    /**
     * Dispatches to the catcher of the catalog's channel. A channel without one, such as LOCAL,
     * gives null.
     */
    private static BookChapter catchChapterOnline(BookCatalog catalog, Context context) throws BadNetworkException {
        context = checkContextIns(context);
        if (catalog.getChannel() == BookChannel.MIXED) {
            return mixed().catchChapter((MixedBookCatalog) catalog);
        } else if (catalog.getChannel() == BookChannel.BAIDU) {
            return baidu().catchChapter((BaiduBookCatalog) catalog);
        } else if (catalog.getChannel() == BookChannel.EASOU) {
            EasouBookCatalog easouCatalog = (EasouBookCatalog) catalog;
            EasouBookChapter chapter = easou().catchChapter(easouCatalog);
            // EASOU entries with a sort value of "0" or no URL can get an error reply. When the
            // content is under 100 characters and contains one of three parameter or conversion
            // error phrases, the missing values are taken from that reply, and the chapter is
            // fetched once more.
            if (Objects.equals(easouCatalog.getSt(), "0") || Objects.equals(easouCatalog.getGst(), "0") || Strings.isNullOrEmpty(easouCatalog.getUrl())) {
                String content = Strings.nullToEmpty(chapter.getContent());
                if (content.length() < 100 && (content.indexOf("参数不正确") >= 0
                            || content.indexOf("无法进行转换") >= 0
                            || content.indexOf("转换失败") >= 0)) {
                    easouCatalog.setGst(Objects.equals(easouCatalog.getGst(), "0") ? chapter.getGsort() : easouCatalog.getGst());
                    easouCatalog.setSt(Objects.equals(easouCatalog.getSt(), "0") ? chapter.getSort() : easouCatalog.getSt());
                    easouCatalog.setUrl(WebUtils.urlEncoder(WebUtils.urlDecoder(chapter.getUrl())));
                    easouCatalog.setNid(chapter.getNid());
                    // The repaired values are written to the catalog row, so a catalog reloaded
                    // from the database carries them.
                    template(context).update(easouCatalog, Predicate.where("ID").eq(easouCatalog.getId()));
                    chapter = easou().catchChapter(easouCatalog);
                }
            }
            return chapter;
        } else if (catalog.getChannel() == BookChannel.SOGOU) {
            return sogou().catchChapter((SogouBookCatalog)catalog);
        }
        return null;
    }

    /**
     * 根据章节获取相关联的下一章，自动适配在线或离线方式
     *
     * @param chapter 章节
     * @param context App上下文，可为空
     * @return {@link BookChapter}，不一定为空，请注意判空
     * @throws BadNetworkException 网络异常
     */
    public static BookChapter nextChapter(BookDesc desc, BookChapter chapter, Context context) throws BadNetworkException {
        if (chapter == null) {
            return null;
        }
        context = checkContextIns(context);
        return nextChapter(desc, chapter.getCatalog(), context);
    }

    /**
     * 根据目录获取相关联的下一章，自动适配在线或离线方式
     *
     * @param currCatalog 目录
     * @param context App上下文，可为空
     * @return {@link BookChapter}，不一定为空，请注意判空
     * @throws BadNetworkException 网络异常
     */
    public static BookChapter nextChapter(BookDesc desc, BookCatalog currCatalog, Context context) throws BadNetworkException {
        if (currCatalog == null) {
            return null;
        }
        context = checkContextIns(context);
        // Links come from rebuildCatalogRela. At the last entry, or when links were never built,
        // nextCatalog is null and null is returned.
        BookCatalog nextCatalog = currCatalog.getNextCatalog();
        if (nextCatalog == null) {
            if(desc != null && currCatalog.getOffline() == 1) {
                //离线章节没有下一章时，同样返回null
            }
            return null;
        }
        return catchChapter(desc, nextCatalog, context);
    }

    /**
     * 根据章节获取相关联的前一章，自动适配在线或离线方式
     *
     * @param chapter 章节
     * @param context App上下文，可为空
     * @return {@link BookChapter}，不一定为空，请注意判空
     * @throws BadNetworkException 网络异常
     */
    public static BookChapter prevChapter(BookDesc desc, BookChapter chapter, Context context) throws BadNetworkException {
        if (chapter == null) {
            return null;
        }
        context = checkContextIns(context);
        return prevChapter(desc, chapter.getCatalog(), context);
    }

    /**
     * 根据目录获取相关联的前一章，自动适配在线或离线方式
     *
     * @param currCatalog 目录
     * @param context App上下文，可为空
     * @return {@link BookChapter}，不一定为空，请注意判空
     * @throws BadNetworkException 网络异常
     */
    public static BookChapter prevChapter(BookDesc desc, BookCatalog currCatalog, Context context) throws BadNetworkException {
        if (currCatalog == null) {
            return null;
        }
        context = checkContextIns(context);
        BookCatalog prevCatalog = currCatalog.getPrevCatalog();
        // Returns null at the first entry or when links were never built, as nextChapter does.
        return prevCatalog == null ? null : catchChapter(desc, prevCatalog, context);
    }

    /**
     * Moves lastReadIndex to the entry near the stored index whose title matches lastReadTitle, so
     * a read position survives entries being inserted or removed before it. A null or non-positive
     * index is left alone. The new value is the matched catalog's own index.
     */
    private static void relocateReadIndex2online(BookDesc desc, Integer currIndex, String currTitle) {
        List<BookCatalog> catalogs = desc.getCatalogs();
        if(Lists.isNullOrEmpty(catalogs)) {
            return;
        }

        if(currIndex == null || currIndex <= 0) {
            return;
        }

        // At or beyond the last entry, the search scans back from the end over at most 120
        // entries. With no title match, an index past the end is clamped to the last entry, and an
        // index equal to the last is kept.
        if(currIndex >= catalogs.size() - 1) {
            boolean matched = false;
            int distance = Math.min(catalogs.size(), 120);
            for(int i = 1 ; i <= distance; i++) {
                BookCatalog catalog = catalogs.get(catalogs.size() - i);
                if(WebUtils.same(catalog.getTitle(), currTitle)) {
                    desc.setLastReadIndex(catalog.getIndex());
                    matched = true;
                    break;
                }
            }

            if(!matched && currIndex.intValue() >= catalogs.size()) {
                desc.setLastReadIndex(catalogs.size() - 1);
            }
            return;
        }

        // Otherwise the search goes outward, up to 120 steps each way, and the first title match
        // wins. Example: index 50 checks 50, 51, 49, 52, 48, and so on. With no match, the index
        // stays as it was.
        for(int i = 0 ; i < 120; i++) {
            int pre = currIndex - i;
            if(pre >= 0) {
                BookCatalog catalog = catalogs.get(pre);
                if(WebUtils.same(catalog.getTitle(), currTitle)) {
                    desc.setLastReadIndex(catalog.getIndex());
                    return;
                }
            }

            int next = currIndex + i + 1;
            if(next < catalogs.size()) {
                BookCatalog catalog = catalogs.get(next);
                if(WebUtils.same(catalog.getTitle(), currTitle)) {
                    desc.setLastReadIndex(catalog.getIndex());
                    return;
                }
            }
        }
    }

    /**
     * 收藏书籍
     *
     * @param desc 书籍简介
     * @param context App上下文，可为空
     * @return true:成功；false：失败
     */
    public static boolean saveBook(BookDesc desc, Context context) {
        if (desc == null) {
            return false;
        }
        context = checkContextIns(context);

        // The save lock is shared with saveBookAsTemp, so a temporary write and a shelf save of
        // the same id run one after the other.
        synchronized (getSaveSyncLock(desc)) {
            desc.setIsStore(1);
            desc.setCreateTime(System.currentTimeMillis());
            desc.setLastOperTime(System.currentTimeMillis());
            try {
                // findBookInStoreById looks up by id only, so a temporary row counts as existing
                // and is turned into a shelf entry by the update.
                if (findBookInStoreById(desc.getId(), desc.getChannel(), context) == null) {
                    desc.setIsTop(0); //新添加的书籍，isTop默认为0
                    desc.setHasUpdated(0); //新添加的书籍，不标记为已更新
                    template(context).insert(desc);
                } else {
                    // An existing row keeps its three offline columns, which the offline download
                    // and delete methods set. Every other column, isTop included, is overwritten
                    // from desc.
                    updateBookDescExclude(desc, context, "HASOFFLINE", "OFFLINESIZE", "LASTREADOFFLINE");
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Inserts or updates the row exactly as desc holds it, under the save lock. isStore is not
     * changed here.
     */
    private static void saveBookAsTemp(final BookDesc desc, final Context context) {
        synchronized (getSaveSyncLock(desc)) {
            if (findBookInStoreById(desc.getId(), desc.getChannel(), context) == null) {
                template(context).insert(desc);
            } else {
                template(context).update(desc, Predicate.where("ID").eq(desc.getId()));
            }
        }
    }

    /**
     * Column-limited update of the row with desc's id. updateBookDescExclude below writes every
     * column except the named ones.
     */
    private static void updateBookDescInclude(BookDesc desc, Context context, String ...include) {
        template(context).update(desc, Predicate.where("ID").eq(desc.getId()).include(include));
    }

    private static void updateBookDescExclude(BookDesc desc, Context context, String ...exclude) {
        template(context).update(desc, Predicate.where("ID").eq(desc.getId()).exclude(exclude));
    }

    /**
     * On a new thread, deletes every row with isStore 0, together with its chapters, catalog,
     * bookmarks and chapter files, reading the rows through the EasouBookDesc mapping. No context
     * means nothing is removed.
     */
    private static void clearTempBook(final Context context) {
        if(context == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<EasouBookDesc> tempList = template(context).findList(Predicate.where("isStore").eq(0), EasouBookDesc.class);
                for(BookDesc temp : tempList) {
                    deleteBook(temp, context);
                }
            }
        }).start();
    }

    /**
     * 加载所有收藏书籍
     *
     * @param context App上下文，可为空
     * @return {@link BookDesc}数组，不为null
     */
    public static List<BookDesc> findBookInStore(Context context) {
        // Merges shelf books of every channel, sorts them by BookDesc's natural order, then moves
        // the most recently used book forward.
        context = checkContextIns(context);

        LinkedList<BookDesc> result = Lists.newLinkedList();
        result.addAll(findBookInStoreByChannel(context, BookChannel.BAIDU));
        result.addAll(findBookInStoreByChannel(context, BookChannel.EASOU));
        result.addAll(findBookInStoreByChannel(context, BookChannel.MIXED));
        result.addAll(findBookInStoreByChannel(context, BookChannel.SOGOU));
        result.addAll(findBookInStoreByChannel(context, BookChannel.LOCAL));
        Collections.sort(result);
        moveLastReadBookToTop(result);
        return result;
    }

    /**
     * 当书籍不在置顶时，且上次阅读过该书籍，把最近阅读的该书籍移动到第一个无置顶位
     * @param result
     */
    private static void moveLastReadBookToTop(LinkedList<BookDesc> result) {
        // Finds the book with the latest lastOperTime, where null counts as 0 and the earliest
        // wins ties, and the first non-top position. If that book is not already first it is
        // moved: a non-top book goes to the first non-top slot, a top book to the very front.
        // Example: [T1, T2, A, B, C] with C newest and not top gives [T1, T2, C, A, B].
        if(Lists.isNullOrEmpty(result)) {
            return ;
        }

        long max = 0;
        int maxIndex = 0;
        int unTopIndex = -1;
        for (int i = 0; i < result.size(); i++) {
            BookDesc desc = result.get(i);
            long lastTime = desc.getLastOperTime() == null ? 0 : desc.getLastOperTime();
            if(lastTime > max) {
                max = lastTime;
                maxIndex = i;
            }

            if(desc.getIsTop() == 0 && unTopIndex == -1) {
                unTopIndex = i;
            }
        }

        if(maxIndex > 0) {
            BookDesc desc = result.get(maxIndex);
            result.remove(maxIndex);
            if(desc.getIsTop() == 0) {
                result.add(unTopIndex, desc);
            } else {
                result.addFirst(desc);
            }
        }
    }

    /**
     * 加载一个收藏书籍
     *
     * @param id      书籍ID
     * @param channel 渠道
     * @param context  App上下文，可为空
     * @return 收藏书籍，可能为null
     */
    public static BookDesc findBookInStoreById(String id, BookChannel channel, Context context) {
        // Looks up by id alone, whether or not the row is on the shelf. The channel only picks the
        // mapped class.
        if (id == null || channel == null) {
            return null;
        }
        context = checkContextIns(context);
        return template(context).findOne(Predicate.where("ID").eq(id), getBookDescType(channel));
    }

    /**
     * 刷新书籍属性
     *
     * @param desc 书籍简介
     * @param context App上下文，可为空
     */
    public static void refreshBook(BookDesc desc, Context context) {
        // Overwrites desc with the stored values for the same id, so values fetched online are
        // replaced by stored ones. Nothing changes when the id is not stored.
        if (desc == null) {
            return;
        }
        BookDesc local = findBookInStoreById(desc.getId(), desc.getChannel(), context);
        if (local != null) {
            copyCommonProperties(desc, local);

            if (desc.getChannel() == BookChannel.MIXED) {

            } else if(desc.getChannel() == BookChannel.BAIDU) {
                BaiduBookDesc baiduBookDesc = (BaiduBookDesc)desc;
                BaiduBookDesc localBookDesc = (BaiduBookDesc)local;

                baiduBookDesc.setBaseUrl(localBookDesc.getBaseUrl());
            } else if (desc.getChannel() == BookChannel.EASOU) {
                EasouBookDesc easouBookDesc = (EasouBookDesc) desc;
                EasouBookDesc localBookDesc = (EasouBookDesc) local;
                easouBookDesc.setNid(localBookDesc.getNid());
                easouBookDesc.setIsHot(localBookDesc.getIsHot());
            } else if (desc.getChannel() == BookChannel.SOGOU) {

            }
        }
    }

    private static void copyCommonProperties(BookDesc desc, BookDesc local) {
        desc.setAuthor(local.getAuthor());
        desc.setBookName(local.getBookName());
        desc.setCreateTime(local.getCreateTime());
        desc.setDesc(local.getDesc());
        desc.setGid(local.getGid());
        desc.setHasOffline(local.getHasOffline());
        desc.setHasUpdated(local.getHasUpdated());
        desc.setLastUpdateTime(local.getLastUpdateTime());
        desc.setImageUrl(local.getImageUrl());
        desc.setIsStore(local.getIsStore());
        desc.setIsTop(local.getIsTop());
        desc.setLastChapterTitle(local.getLastChapterTitle());
        desc.setLastChapterUrl(local.getLastChapterUrl());
        desc.setLastOperTime(local.getLastOperTime());
        desc.setLastReadContent(local.getLastReadContent());
        desc.setLastReadIndex(local.getLastReadIndex());
        desc.setLastReadOffline(local.getLastReadOffline());
        desc.setLastReadPosition(local.getLastReadPosition());
        desc.setLastReadTitle(local.getLastReadTitle());
        desc.setLastReadUrl(local.getLastReadUrl());
        desc.setLastReadIsParseError(local.getLastReadIsParseError());
        desc.setOfflineSize(local.getOfflineSize());
        desc.setStatus(local.getStatus());
        desc.setType(local.getType());
        desc.setKeepDurationTime(local.getKeepDurationTime());
        desc.setKeepExpireTime(local.getKeepExpireTime());
        desc.setKeepPutTime(local.getKeepPutTime());
        desc.setChaptersCount(local.getChaptersCount());
    }

    private static List<BookDesc> findBookInStoreByChannel(Context context, BookChannel channel) {
        // Selects stored books of the channel whose keep duration is 0 or null. These are the ones
        // findBookInKeepByChannel's non-zero test leaves out.
        Predicate pre = Predicate.where("isStore").eq(1).and("channel").eq(channel)
                .orOperation(Predicate.where("KEEPDURATIONTIME").eq(0), Predicate.where("KEEPDURATIONTIME").eq(null));
        List<BookDesc> list = Lists.newLinkedList();
        list.addAll(template(context).findList(pre, BookCatcher.getBookDescType(channel)));
        return list;
    }

    /**
     * 更新所有书籍的在线信息
     *
     * @param descList 书籍简介数组，不为null
     * @param context   App上下文，可为空
     * @throws BadNetworkException 网络异常
     */
    public static synchronized void updateBookOnline(List<BookDesc> descList, final Context context) throws BadNetworkException {
        // Synchronized on the class, so one batch update runs at a time. LOCAL books are skipped.
        // MIXED books are refreshed with one batch request; the others get one request per book on
        // at most Constants.UPDATE_THREADSIZE threads. The method returns after every per-book
        // task has finished.
        final Context _context = checkContextIns(context);

        List<MixedBookDesc> mixedList = Lists.newArrayList();
        List<BookDesc> otherList = Lists.newArrayList();
        for (BookDesc desc : descList) {
            if(desc.isLocalBook()) {
                continue;
            }

            if(desc.getChannel() == BookChannel.MIXED) {
                mixedList.add((MixedBookDesc) desc);
            } else {
                otherList.add(desc);
            }
        }

        //综合以一个网络请求来批量更新
        if(!Lists.isNullOrEmpty(mixedList)) {
            mixed().updateBookDesc(mixedList);
            for (MixedBookDesc desc : mixedList) {
                // Only flagged MIXED books are written, but clearProperties runs for every MIXED
                // book.
                if(desc.getHasUpdated() == 1) {
                    long updateTime = DateUtils.parseYmdThmsSZ(desc.getUpdateTime());
                    updateTime = updateTime == 0 ? System.currentTimeMillis() : updateTime;
                    desc.setLastUpdateTime(updateTime);
                    updateBookDescInclude(desc, _context, "LASTCHAPTERTITLE", "HASUPDATED", "LASTUPDATETIME", "CHAPTERSCOUNT");
                }
                desc.clearProperties();
            }
        }

        //其他渠道以一书一网络请求来更新
        if(!Lists.isNullOrEmpty(otherList)) {
            ExecutorService pool = Executors.newFixedThreadPool(Math.min(Constants.UPDATE_THREADSIZE, otherList.size()));
            final CountDownLatch latch = new CountDownLatch(otherList.size());
            for (final BookDesc desc : otherList) {
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An exception for one book is printed and does not stop the others.
                            // From this part of the method, none reaches the caller.
                            updateBookOnline(desc, _context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            latch.countDown();
                        }
                    }
                });
            }
            pool.shutdown();
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.fillInStackTrace();
            }
        }
    }

    /**
     * 更新书籍的在线信息
     *
     * @param desc 书籍简介
     * @param context App上下文，可为空
     * @throws BadNetworkException 网络异常
     */
    public static void updateBookOnline(BookDesc desc, Context context) throws BadNetworkException {
        // Refreshes one book's online state through its channel catcher. When the update flag ends
        // up set and the catcher left no NO_UPDATE_FLAG property, it stamps the update time and
        // writes the refreshed columns. Transient properties are cleared at the end either way.
        if(desc.isLocalBook()) {
            return;
        }
        context = checkContextIns(context);

        if (desc.getChannel() == BookChannel.MIXED) {
            mixed().updateBookDesc(Arrays.asList((MixedBookDesc) desc));
        } else if(desc.getChannel() == BookChannel.BAIDU) {
            //检查更新
            int hasUpdatedBefore = desc.getHasUpdated();

            // BAIDU cross-check for when the catcher turns the flag on. The 12 newest stored
            // online entries are compared by title with the reported last chapter. A match means
            // nothing is new: the flag is reset, and the newest stored title, first in descending
            // order, becomes the last chapter title.
            baidu().updateBookDesc((BaiduBookDesc)desc);
            if(hasUpdatedBefore == 0 && desc.getHasUpdated() == 1) {
                //取本地最新的12个目录，若最新章节标题已在其中，则视为未更新，并以本地最新目录标题作为最新章节
                List<BaiduBookCatalog> catalogs = template(context).findList(Predicate
                        .where("bookId").eq(desc.getId())
                        .and("offline").eq(0)
                        .desc("_INDEX").limit(0, 12), BaiduBookCatalog.class);
                if(!Lists.isNullOrEmpty(catalogs)) {
                    for(BaiduBookCatalog catalog : catalogs) {
                        if(WebUtils.same(catalog.getTitle(), desc.getLastChapterTitle())) {
                            desc.setLastChapterTitle(catalogs.get(0).getTitle());
                            desc.setHasUpdated(0);
                            break;
                        }
                    }
                }
            }
        } else if (desc.getChannel() == BookChannel.EASOU) {
            easou().updateBookDesc((EasouBookDesc) desc);
        } else if(desc.getChannel() == BookChannel.SOGOU) {
            sogou().updateBookDesc((SogouBookDesc) desc);
            // SOGOU's refreshed catalog replaces the stored one only when an update was flagged.
            if(desc.getHasUpdated() == 1) {
                cleanAndSaveCatalogs(desc, context, null);
            }
        }

        if(desc.getHasUpdated() == 1 && desc.getProperty(Constants.NO_UPDATE_FLAG) == null) {
            //更新时间
            if(desc.getChannel() != BookChannel.MIXED) {
                // Channels other than MIXED use the local clock. MIXED parses its own update time
                // and falls back to now when parsing gives 0.
                desc.setLastUpdateTime(System.currentTimeMillis());
            } else {
                long updateTime = DateUtils.parseYmdThmsSZ(((MixedBookDesc) desc).getUpdateTime());
                updateTime = updateTime == 0 ? System.currentTimeMillis() : updateTime;
                desc.setLastUpdateTime(updateTime);
            }
            // Only these columns are written, so read progress and shelf state in the row are
            // kept.
            updateBookDescInclude(desc, context, "LASTCHAPTERTITLE", "LASTCHAPTERURL", "DESC", "STATUS", "IMAGEURL", "TYPE", "HASUPDATED", "NID", "LASTUPDATETIME", "CHAPTERSCOUNT");
        }
        desc.clearProperties();
    }

    /**
     * 设置置顶，true为置顶，false为不置顶
     *
     * @param desc 书籍简介
     * @param isTop 被置顶标志：true:置顶；false:否决
     * @param context App上下文，可为空
     */
    public static boolean setBookTop(BookDesc desc, boolean isTop, Context context) {
        if (desc == null) {
            return false;
        }
        context = checkContextIns(context);
        // lastOperTime is bumped as well, which changes which book moveLastReadBookToTop moves
        // forward.
        desc.setIsTop(isTop ? 1 : 0);
        desc.setLastOperTime(System.currentTimeMillis());
        try {
            updateBookDescInclude(desc, context, "ISTOP", "LASTOPERTIME");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 查找本地BookDesc，是否已存存在于gid和渠道
     * @param desc BookDesc
     * @param context  App上下文，可为空
     * @return 本地BookDesc，可为null
     */
    public static BookDesc findIfExists(BookDesc desc, Context context) {
        if(desc == null){
            return null;
        }
        context = checkContextIns(context);
        // Stored rows are matched by gid and channel, not by id.
        Predicate pre = Predicate.where("gid").eq(desc.getGid()).and("Channel").eq(desc.getChannel());
        return template(context).findOne(pre, BookCatcher.getBookDescType(desc.getChannel()));
    }

    /**
     * 查找本地{@link SearchResult}，是否已存存在于gid和渠道
     *
     * @param result {@link SearchResult}
     * @param context  App上下文，可为空
     * @return true：存在；false：不存在
     */
    public static boolean checkIfExists(SearchResult result, Context context) {
        if(result == null) {
            return false;
        }
        context = checkContextIns(context);
        // Besides returning the answer, this writes it into the result's isAlreadyStored.
        boolean isAlreadyStored = template(context).count(Predicate.where("gid").eq(result.getGid()).and("Channel").eq(result.getChannel()), BookCatcher.getBookDescType(result.getChannel())) > 0;
        result.setIsAlreadyStored(isAlreadyStored);
        return isAlreadyStored;
    }

    /**
     * 记录用户阅读时的操作 lastOperTime
     *
     * @param desc 书籍简介
     * @param context App上下文，可为空
     */
    public static boolean recordBookOper(BookDesc desc, Context context) {
        if (desc == null) {
            return false;
        }
        context = checkContextIns(context);
        desc.setLastOperTime(System.currentTimeMillis());
        try {
            updateBookDescInclude(desc, context, "LASTOPERTIME");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 删除指定书籍ID的收藏
     *
     * @param id 书籍ID
     * @param context App上下文，可为空
     * @return true:成功；false：失败
     */
    public static boolean deleteBookById(final String id, Context context) {
        // The description row is deleted on the calling thread. Chapter files, chapters, catalog
        // rows and bookmarks for the id are removed on a new thread. true means the first delete
        // ran and the thread started, not that the cleanup finished.
        if (id == null) {
            return false;
        }
        final Context _context = checkContextIns(context);
        try {
            template(_context).delete(BookDesc.class, Predicate.where("ID").eq(id));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    //清除离线阅读所产生的所有数据
                    deleteChaptersFromSDCard(id);
                    template(_context).delete(BookChapter.class, Predicate.where("bookId").eq(id));
                    template(_context).delete(BookCatalog.class, Predicate.where("bookId").eq(id));
                    template(_context).delete(BookMark.class, Predicate.where("bookId").eq(id));
                }
            }).start();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 删除收藏书籍
     *
     * @param desc 书籍简介
     * @param context App上下文，可为空
     * @return true:成功；false：失败
     */
    public static boolean deleteBook(BookDesc desc, Context context) {
        if (desc == null) {
            return false;
        }
        return deleteBookById(desc.getId(), context);
    }

    /**
     * 删除查询结果对应的收藏书籍
     *
     * @param result 查询结果
     * @param context App上下文，可为空
     * @return true:成功，false:失败
     */
    public static boolean deleteBook(SearchResult result, Context context) {
        if (result == null) {
            return false;
        }
        context = checkContextIns(context);
        // Resolves the result to a stored row by gid and channel. With no such row, deleteBook
        // receives null and returns false.
        Predicate pre = Predicate.where("gid").eq(result.getGid()).and("Channel").eq(result.getChannel());
        BookDesc desc = template(context).findOne(pre, BookCatcher.getBookDescType(result.getChannel()));
        return deleteBook(desc, context);
    }

    /**
     * onChapterChange - 小说阅读过程中，加载下一章节时，需要记录这些
     *
     * @param desc BookDesc
     * @param chapter 本次阅读的章节
     * @param position lastReadPosition
     * @param context App上下文，可为空
     */
    public static void saveLastReadPosition(BookDesc desc, BookChapter chapter, int position, Context context) {
        if (desc == null || chapter == null) {
            return;
        }
        context = checkContextIns(context);
        BookCatalog catalog = chapter.getCatalog();

        // The chapter must carry its catalog. Position, parse-error flag and offline flag always
        // change in memory. If URL, index and title all match the stored last-read chapter, only
        // three columns are written; otherwise index, title and chapter content are stored too.
        desc.setLastReadPosition(position);
        desc.setLastReadIsParseError(chapter.getParseError());
        desc.setLastReadOffline(catalog.getOffline());
        if (Objects.equals(desc.getLastReadUrl(), chapter.getUrl())  //本章节无变化
                && Integer.valueOf(catalog.getIndex()).equals(desc.getLastReadIndex()) //本章节无变化
                && catalog.getTitle().equals(desc.getLastReadTitle())) { //本章节无变化
            desc.setLastReadUrl(chapter.getUrl());
            updateBookDescInclude(desc, context, "LASTREADOFFLINE", "LASTREADPOSITION", "LASTREADURL");
        } else {
            desc.setLastReadUrl(chapter.getUrl());
            desc.setLastReadIndex(catalog.getIndex());
            desc.setLastReadTitle(catalog.getTitle());
            desc.setLastReadContent(chapter.getContent());
            updateBookDescInclude(desc, context, "LASTREADINDEX", "LASTREADTITLE", "LASTREADCONTENT", "LASTREADOFFLINE", "LASTREADPOSITION", "LASTREADURL", "LASTREADISPARSEERROR");
        }
    }

    /**
     * 离线阅读的下载方法（检查校验方法）
     * - 检查的是在线目录
     *
     * @param desc       {@link BookDesc}
     * @param currentCatalog 起始在线目录序号
     * @param size 离线阅读到的章节数目
     * @param context     App上下文，可为空
     * @return true:检查通过，可以离线阅读；false：检查未通过，不能离线阅读
     * @throws BadNetworkException 网络异常
     */
    public static boolean downloadCheck(BookDesc desc, BookCatalog currentCatalog, int size, Context context) throws BadNetworkException {
        // Does downloadBook's range arithmetic without side effects, except loading a missing
        // catalog. Returns false when no catalog can be loaded, when currentCatalog's index lies
        // outside it, or when the requested range neither overlaps nor touches the downloaded
        // part. In that last case downloadBook would delete the existing offline data first.
        if(desc == null) {
            return false;
        }
        final Context _context = checkContextIns(context);
        if(Lists.isNullOrEmpty(desc.getCatalogs())) {
            loadBookCatalog(desc, _context);  //加载在线目录
            if(Lists.isNullOrEmpty(desc.getCatalogs())) {
                return false;
            }
        }

        // A null starting catalog means starting from the first chapter.
        currentCatalog = currentCatalog == null ? desc.getCatalogs().get(0) : currentCatalog;
        if(currentCatalog.getIndex() < 0 || currentCatalog.getIndex() >= desc.getCatalogs().size()) {
            return false;
        }
        int start = currentCatalog.getIndex();
        // start becomes desc's lastReadIndex after relocation. That is the title-matched entry
        // when one is found, otherwise the previous read index, or 0 when none is set.
        if (currentCatalog.getOffline() == 1) {
            relocateReadIndex2online(desc, currentCatalog.getIndex(), currentCatalog.getTitle());  //离线目录转换为在线目录
            start = desc.getLastReadIndex() == null ? 0 : desc.getLastReadIndex();
        }
        int after = desc.getCatalogs().size() - start;
        // size -1 means up to the last chapter; other sizes are capped at the chapters remaining.
        // Example: 100 entries, start 90 and size 20 give size 10 and end 100.
        size = size == -1 ? after : Math.min(size, after);
        int end = start + size;

        CatalogPart part = matchOnlineCatalogPartFromOfflineCatalogPart(desc, context);
        if(part != null) {
            // Touching counts as overlap: a range ending exactly at the part's start, or starting
            // right after its end, passes.
            if(end < part.getStartIndex() || start > part.getEndIndex() + 1) {
                return false;
            }
        }
        return true;
    }
    /**
     * 离线阅读的下载方法
     *
     * @param desc       {@link BookDesc}
     * @param currentCatalog 起始在线目录序号
     * @param size 离线阅读到的章节数目
     * @param callback     回调
     * @param context     App上下文，可为空
     * @throws BadNetworkException 网络异常
     */
    public static void downloadBook(final BookDesc desc, BookCatalog currentCatalog, int size, final ProgressCallback callback, Context context) throws BadNetworkException {
        // Downloads online entries start..end-1 into offline storage on
        // Constants.DOWNLOAD_THREADSIZE threads and returns without waiting. Progress, completion
        // and failures arrive through callback from pool threads. The range is trimmed against the
        // existing contiguous offline part so those chapters are not fetched again. A range that
        // does not meet that part replaces it.
        if(desc == null) {
            return;
        }

        final Context _context = checkContextIns(context);
        // The book is put on the shelf first, so its offline rows belong to a stored book and
        // clearTempBook does not sweep them.
        if (desc.getIsStore() != 1) {
            saveBook(desc, _context);
        }

        if(Lists.isNullOrEmpty(desc.getCatalogs())) {
            loadBookCatalog(desc, _context);  //加载在线目录
            if(Lists.isNullOrEmpty(desc.getCatalogs())) {
                return;
            }
        }

        currentCatalog = currentCatalog == null ? desc.getCatalogs().get(0) : currentCatalog;
        if(currentCatalog.getIndex() < 0 || currentCatalog.getIndex() >= desc.getCatalogs().size()) {
            return;
        }
        int start = currentCatalog.getIndex();
        if (currentCatalog.getOffline() == 1) {
            relocateReadIndex2online(desc, currentCatalog.getIndex(), currentCatalog.getTitle());  //离线目录转换为在线目录
            start = desc.getLastReadIndex() == null ? 0 : desc.getLastReadIndex();
        }
        int after = desc.getCatalogs().size() - start;
        size = size == -1 ? after : Math.min(size, after);
        int end = start + size;

        CatalogPart part = matchOnlineCatalogPartFromOfflineCatalogPart(desc, context);
        boolean isNeedJump = false;
        if(part != null) {
            if(end < part.getStartIndex() || start > part.getEndIndex() + 1) {
                // No overlap: the old offline data is deleted, so the downloaded chapters stay one
                // contiguous block.
                deleteOfflineData(desc, _context);
            } else {
                // Trims whichever end lies inside the part. Example with part 10..19: a request of
                // 12..40 becomes 20..40, and 0..15 becomes 0..10.
                if(start >= part.getStartIndex()) {
                    start = Math.max(start, part.getEndIndex() + 1);
                }
                if(end <= part.getEndIndex() + 1) {
                    end = Math.min(end, part.getStartIndex());
                }
                // When the request fully encloses the offline part, neither bound is trimmed, but
                // the chapters already offline are skipped. For example, 5..30 around 10..19
                // fetches 5..9 and 20..30.
                if(start < part.getStartIndex() && end > part.getEndIndex() + 1) {
                    isNeedJump = true;
                }
                // size counts the chapters actually fetched, and it is also the completion target
                // for the callbacks.
                size = end - start - (isNeedJump ? part.getEndIndex() + 1 - part.getStartIndex() : 0);

                // The range lies wholly inside the part, so nothing is fetched. The callback still
                // receives begin, a 100% progress and complete(0).
                if(start >= end) {
                    if(callback != null) {
                        callback.begin();
                        callback.progress(end, end, 100);
                        callback.complete(0);
                    }
                    return;
                }
            }
        } else {
            // There is no offline part that maps onto the online catalog, either because nothing
            // is downloaded or because its ends are no longer found by URL or title. The old
            // offline data is cleared and the full range downloaded.
            deleteOfflineData(desc, _context);
        }

        if (callback != null) {
            callback.begin();
            callback.progress(start, end, 0);
        }
        final List<BookCatalog> catalogs = desc.getCatalogs();
        //以下配置，为异步下载配置，并实时在每次下载完回调回调函数
        final int[] completeSize = new int[]{0};
        // Arrays let the anonymous tasks read and update these values. base holds start, end and
        // the fetch target after trimming.
        final int[] base = new int[]{start, end, size};
        // Chapters already offline inside the request are skipped, and count as reached once the
        // progress passes them.
        final int skipped = isNeedJump ? part.getEndIndex() + 1 - part.getStartIndex() : 0;
        ExecutorService pool = Executors.newFixedThreadPool(Constants.DOWNLOAD_THREADSIZE);  //线程池，用于异步下载
        final Exception[] exceptions = new Exception[] {null};
        final String chapterPath = getChapterPathFromSDCard(desc);  //本地SD目录
        // Offline size before this run. Each written size is this plus the chapters completed, so
        // earlier downloads stay in the count.
        final int existOfflineSize = desc.getOfflineSize();  //已经离线的章节
        try {
            for (int i = start; i < end; i++) {
                // In the enclosing case the offline part is skipped chapter by chapter; in the
                // other overlap cases the trimmed ends already exclude it.
                if (isNeedJump && i >= part.getStartIndex() && i <= part.getEndIndex()) {
                    continue;
                }
                final BookCatalog catalog = catalogs.get(i);
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BookChapter chapter = null;
                            //联网抓取
                            try {
                                // Up to 10 attempts. If all fail, chapter stays null, and the
                                // entry is still recorded as downloaded, without content.
                                chapter = catchChapterWithRetry(catalog, 10, _context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            //离线目录创建
                            createOfflineCatalog(desc, _context, catalog, chapter, chapterPath);

                            //离线章节创建
                            createOfflineChapter(_context, chapter, catalog, chapterPath);
                            // The counter is read before this task's increment, so a task that
                            // sees 1 writes an early offline size. The book then shows offline
                            // content while the rest download.
                            if(completeSize[0] == 1) {
                                updateOfflineSize(desc, _context, existOfflineSize + completeSize[0]);  //“下载中......”提示
                            }

                            int completed;
                            // The increment happens under the array's monitor, so each task gets a
                            // distinct count and exactly one task sees the final count.
                            synchronized (completeSize) {
                                completed = ++completeSize[0];
                            }
                            if (callback != null) {
                                int reached = base[0] + completed;
                                // Reported position is start plus completed chapters, plus the
                                // skipped part once reached. Example: 5..30 around part 10..19
                                // after 5 chapters gives reached 10, reported as 20. The
                                // percentage is completed over the fetch target.
                                callback.progress(skipped > 0 && reached >= part.getStartIndex() ? reached + skipped : reached, base[1], completed * 100 / base[2]);
                            }

                            // Only the task that brings the count to the target writes the final
                            // offline size and calls complete.
                            if(completed >= base[2]) {
                                updateOfflineSize(desc, _context, existOfflineSize + completed);
                                if (callback != null) {
                                    callback.complete(completed);
                                }
                            }
                            chapter = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Failures outside the chapter fetch, such as database or storage
                            // errors, land here. They are reported per chapter, and the other
                            // tasks keep running.
                            exceptions[0] = e;
                            if (callback != null) {
                                callback.failure(e);
                            }
                        }
                    }
                });
            }
        } finally {
            // shutdown does not wait; queued tasks keep running after this method returns.
            pool.shutdown();
        }
    }

    /**
     * Maps the first and last downloaded rows onto entries of desc's online catalog, so the part's
     * indexes are online indexes. Returns null when either end cannot be found.
     */
    private static CatalogPart matchOnlineCatalogPartFromOfflineCatalogPart(BookDesc desc, Context context) {
        CatalogPart offlinePart = findOfflineCatalogPart(desc, context);
        if(offlinePart == null) {
            return null;
        }
        BookCatalog onlineStart = matchOnlineCatalogFromOfflineCatalog(desc, offlinePart.getStart());
        if(onlineStart == null) {
            return null;
        }

        BookCatalog onlineEnd = matchOnlineCatalogFromOfflineCatalog(desc, offlinePart.getEnd());
        if(onlineEnd == null) {
            return null;
        }

        return new CatalogPart(onlineStart, onlineEnd);
    }

    /**
     * Searches up to 50 entries forward from the offline row's index, clamped to the last entry,
     * then up to 50 backward, matching by equal URL or WebUtils.same title. The forward pass runs
     * first, so an entry at or after the old index is preferred.
     */
    private static BookCatalog matchOnlineCatalogFromOfflineCatalog(BookDesc desc, BookCatalog offlineCatalog) {
        List<BookCatalog> catalogs = desc.getCatalogs();
        if(Lists.isNullOrEmpty(catalogs)) {
            return null;
        }

        int index = Math.min(offlineCatalog.getIndex(), catalogs.size() - 1);
        int end = Math.min(index + 50, catalogs.size() - 1);
        for(int i = index; i <= end; i++) {
            BookCatalog catalog = catalogs.get(i);
            if(Objects.equals(catalog.getUrl(), offlineCatalog.getUrl()) || WebUtils.same(catalog.getTitle(), offlineCatalog.getTitle())) {
                return catalog;
            }
        }

        int start = Math.max(index - 50, 0);
        for(int i = index - 1; i >= start; i--) {
            BookCatalog catalog = catalogs.get(i);
            if(Objects.equals(catalog.getUrl(), offlineCatalog.getUrl()) || WebUtils.same(catalog.getTitle(), offlineCatalog.getTitle())) {
                return catalog;
            }
        }

        return null;
    }

    /**
     * Parse-error chapters and missing chapters are not stored. A chapter file on the SD card is
     * tried first. If no path was available or the write throws, the chapter goes into the
     * database, and catchChapter falls back to the database when the file is missing.
     */
    private static void createOfflineChapter(Context context, BookChapter chapter, BookCatalog catalog, String chapterPath) {
        if(chapter == null || chapter.getParseError()) {
            return;
        }
        // The catalog must already carry the new id from createOfflineCatalog, because the
        // chapter's catalogId and its file name come from it.
        chapter.setBookId(catalog.getBookId());
        chapter.setCatalogId(catalog.getId());
        if(chapterPath != null) {
            try {
                saveChapterToSDCard(chapterPath, chapter);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        template(context).insert(chapter);
    }

    /**
     * Turns the online entry object itself into a downloaded row: a fresh id, offline 1, flags for
     * a usable chapter and for SD storage, then a new insert. The online row with the old id stays
     * stored. The object in desc's list is changed in place, so later catchChapter calls on it
     * take the offline path.
     */
    private static void createOfflineCatalog(BookDesc desc, Context context, BookCatalog catalog, final BookChapter chapter, String chapterPath) {
        catalog.generateId();  //生成ID
        catalog.setOffline(1);
        catalog.setHasOfflineChapter(chapter != null && !chapter.getParseError() ? 1 : 0);
        catalog.setOfflineInSDCard(Strings.isNullOrEmpty(chapterPath) ? 0 : 1);
        template(context).insert(catalog);  //写入离线目录
    }

    /**
     * Marks the book as having offline content of the given size, and as last read offline.
     */
    private static void updateOfflineSize(BookDesc desc, Context context, int offlineSize) {
        desc.setHasOffline(1);  //离线阅读
        desc.setOfflineSize(offlineSize);
        desc.setLastReadOffline(1);  //当前为离线阅读
        updateBookDescInclude(desc, context, "HASOFFLINE", "OFFLINESIZE", "LASTREADOFFLINE");
    }

    /**
     * maxTimes counts total attempts, and any exception is retried. After the last attempt the
     * exception is wrapped in BadNetworkException. Example: 10 gives up to ten fetches.
     */
    private static BookChapter catchChapterWithRetry(BookCatalog catalog, int maxTimes, Context context) throws BadNetworkException {
        try {
            return catchChapterOnline(catalog, context);
        } catch(Exception e) {
            if(maxTimes <= 1) {
                throw new BadNetworkException(e);
            } else {
                maxTimes--;
                return catchChapterWithRetry(catalog, maxTimes, context);
            }
        }
    }

    /**
     * 删除离线阅读数据
     * - 主要是将离线章节和目录清除，不过书籍依旧保存着
     *
     * @param desc {@link BookDesc}
     * @param context App上下文，可为空
     */
    public static void deleteOfflineData(BookDesc desc, Context context) {
        // Removes every chapter of the book from the database, its offline catalog rows and its
        // chapter files, then resets the three offline columns. The online catalog and the shelf
        // row stay.
        context = checkContextIns(context);
        template(context).delete(BookChapter.class, Predicate.where("bookId").eq(desc.getId()));
        template(context).delete(BookCatalog.class, Predicate.where("bookId").eq(desc.getId()).and("offline").eq(1));
        deleteChaptersFromSDCard(desc);
        desc.setHasOffline(0);
        desc.setOfflineSize(0);
        desc.setLastReadOffline(0);  //当前变为在线阅读
        updateBookDescInclude(desc, context, "HASOFFLINE", "OFFLINESIZE", "LASTREADOFFLINE");
    }

    /**
     * 目录定位，根据传入的目录，返回同{@link BookDesc#getCatalogs()}的目录，主要就是保证返回的是在线目录，非离线目录
     *
     * @param desc BookDesc
     * @param catalog 指定目录
     * @return {@link BookCatalog}，可能为空
     */
    public static BookCatalog locationCatalog(BookDesc desc, BookCatalog catalog) {
        // Clamps the index into the loaded catalog under the load lock, waiting for any load of
        // the same book to finish first. Example: index 500 against 300 entries returns the entry
        // at 299; a negative index gives the first entry.
        Integer index = Math.max(catalog.getIndex(), 0);
        synchronized (getLoadSyncLock(desc)) {
            List<BookCatalog> catalogs = desc.getCatalogs();
            if (Lists.isNullOrEmpty(catalogs)) {
                return null;
            }
            return catalogs.get(Math.min(index, catalogs.size() - 1));
        }
    }

    /**
     * 查询最近一次的离线阅读
     * - 目录输出格式：(序号). （标题）
     *
     * @param desc BookDesc
     * @param context App上下文，可为空
     * @return 目录描述，可能为null
     */
    public static String findLastOfflineCatalog(BookDesc desc, Context context) {
        if(desc == null) {
            return null;
        }

        context = checkContextIns(context);
        BookCatalog catalog = findOfflineCatalogEnd(desc, context);
        if(catalog != null) {
            // One-based label: an entry at index 9 titled X gives "10. X".
            return Strings.contact(catalog.getIndex() + 1, ". " + Strings.nullToEmpty(catalog.getTitle()));
        }
        return null;
    }

    /**
     * 加载所有收藏中的书籍
     * @param context App上下文，可为空
     * @return list of {@link BookDesc}，不为null
     */
    public static List<BookDesc> findBookInKeep(Context context) {
        context = checkContextIns(context);
        List<BookDesc> result = Lists.newArrayList();
        result.addAll(findBookInKeepByChannel(context, BookChannel.BAIDU));
        result.addAll(findBookInKeepByChannel(context, BookChannel.EASOU));
        result.addAll(findBookInKeepByChannel(context, BookChannel.MIXED));
        result.addAll(findBookInKeepByChannel(context, BookChannel.SOGOU));
        result.addAll(findBookInKeepByChannel(context, BookChannel.LOCAL));
        // Keep list ordered by put time, oldest first.
        Collections.sort(result, new Comparator<BookDesc>() {
            @Override
            public int compare(BookDesc o1, BookDesc o2) {
                long time1 = o1.getKeepPutTime();
                long time2 = o2.getKeepPutTime();
                return time1 < time2 ? -1 : (time1 == time2 ? 0 : 1);
            }
        });
        return result;
    }

    /**
     * 加载所有收藏中的书籍的数目
     * @param context App上下文，可为空
     * @return 收藏数目
     */
    public static int findBookCountInKeep(Context context) {
        context = checkContextIns(context);
        // Counts all channels at once, using the same non-zero duration test as
        // findBookInKeepByChannel.
        Predicate pre = Predicate.where("isStore").eq(1).and("KEEPDURATIONTIME").ne(null).and("KEEPDURATIONTIME").ne(0);
        return (int) template(context).count(pre, BookDesc.class);
    }

    private static List<BookDesc> findBookInKeepByChannel(Context context, BookChannel channel) {
        Predicate pre = Predicate.where("isStore").eq(1).and("channel").eq(channel).and("KEEPDURATIONTIME").ne(null).and("KEEPDURATIONTIME").ne(0);
        List<BookDesc> list = Lists.newLinkedList();
        list.addAll(template(context).findList(pre, BookCatcher.getBookDescType(channel)));
        return list;
    }

    /**
     * 将多本书籍移到收藏中
     * - 这本身是一件耗时的事情，请在工作线程中进行操作
     * @param descList {@link BookDesc}数组
     * @param days 收藏的天数
     * @param context App上下文，可为空
     */
    public static void moveBookToKeep(List<BookDesc> descList, int days, Context context) {
         // The list of books whose keep is still running, returned by updateBookKeepTime, is
         // dropped here.
         updateBookKeepTime(descList, days, context);
    }
    /**
     * 将书籍移到收藏中
     * @param desc {@link BookDesc}
     * @param days 收藏的天数
     * @param context App上下文，可为空
     */
    public static void moveBookToKeep(BookDesc desc, int days, Context context) {
        updateBookKeepTime(desc, days, context);
    }

    /**
     * 将多书籍移到收藏夹中
     * - 这本身是一件耗时的事情，请在工作线程中进行操作
     * @param descList {@link BookDesc}数组
     * @param context App上下文，可为空
     */
    public static void moveBookToStore(List<BookDesc> descList, Context context) {
        // Days 0 clears the keep fields, which moves the books back to the shelf list.
        updateBookKeepTime(descList, 0, context);
    }

    /**
     * 将书籍移出收藏中
     * @param desc {@link BookDesc}
     * @param context App上下文，可为空
     */
    public static void moveBookToStore(BookDesc desc, Context context) {
        updateBookKeepTime(desc, 0, context);
    }

    /**
     * 更新收藏天数
     * @param descList {@link BookDesc}数组
     * @param days 收藏的天数
     * @param context App上下文，可为空
     * @return 所有成功移到收藏中的书籍
     */
    public static List<BookDesc> updateBookKeepTime(List<BookDesc> descList, int days, Context context) {
        // Collects the books whose keep still ends now or later. With days of 0 or less, that is
        // none.
        if(descList == null) {
            return Lists.emptyList();
        }

        List<BookDesc> resultList = Lists.newArrayList();
        for(BookDesc desc : descList) {
            if(updateBookKeepTime(desc, days, context)) {
                resultList.add(desc);
            }
        }
        return resultList;
    }

    /**
     * Only shelf books (isStore 1) change. Days of 0 or less clear all three keep fields.
     * Otherwise an expired or never-set keep restarts now, while a running one keeps its put time
     * and only its expiry moves. Example: kept on day 0 for 7 days and changed on day 3 to 10
     * days, it now expires on day 10.
     */
    private static boolean updateBookKeepTime(BookDesc desc, int days, Context context) {
        if(desc == null || desc.getIsStore() != 1) {
            return false;
        }
        context = checkContextIns(context);

        if(days <= 0) {
            desc.setKeepPutTime(0L);
            desc.setKeepDurationTime(0);
            desc.setKeepExpireTime(0L);
        } else {
            desc.setKeepDurationTime(days);
            long now = System.currentTimeMillis();
            if(desc.getKeepExpireTime() < now) {
                desc.setKeepPutTime(now);
                desc.setKeepExpireTime(now + DateUtils.dayToMilliseconds(days));
            } else {
                desc.setKeepExpireTime(desc.getKeepPutTime() + DateUtils.dayToMilliseconds(days));
            }
        }
        updateBookDescInclude(desc, context, "KEEPPUTTIME", "KEEPDURATIONTIME", "KEEPEXPIRETIME");
        // true when the expiry is now or later. A cleared keep (expiry 0) gives false.
        return desc.getKeepExpireTime() >= System.currentTimeMillis();
    }

    /**
     * 查询收藏中到期的书籍
     * @param context App上下文，可为空
     * @return 到期的书籍的名称，顿号分隔
     */
    public static String findKeepTimeExpireBookTitle(Context context) {
        context = checkContextIns(context);
        // Stored books whose expiry has passed, excluding 0 (not kept), oldest put first. Four
        // rows are fetched, so a fourth row shows that more exist.
        Predicate pre = Predicate.where("isStore").eq(1).and("KEEPEXPIRETIME").lt(System.currentTimeMillis())
                .and("KEEPEXPIRETIME").gt(0)
                .asc("KEEPPUTTIME").limit(0, 4);
        List<MixedBookDesc> list = template(context).findList(pre, MixedBookDesc.class);
        if(Lists.isNullOrEmpty(list)) {
            return null;
        }

        // Joins up to three names with 、 and appends 等 when a fourth exists. Example: A, B, C, D
        // give A、B、C等, and A, B give A、B.
        int limit = 3;
        StringBuilder title = new StringBuilder();
        for(int i = 0; i < list.size(); i++) {
            MixedBookDesc desc = list.get(i);
            if(i >= limit) {
                title.append("等");
                break;
            }
            title.append(desc.getBookName());
            if(i < list.size() - 1 && i < limit - 1) {
                title.append("、");
            }
        }

        if(title.length() == 0) {
            return null;
        }

        return title.toString();
    }

    /**
     * 抓取目录对应的来源
     * @param desc BookDesc，为空时，会抛出空指针异常
     * @param catalog 对应目录
     * @return 来源数组
     * @throws BadNetworkException 网络异常
     */
    public static List<BookSource> catchBookSource(BookDesc desc, BookCatalog catalog) throws BadNetworkException {
        // desc must not be null. SOGOU, and channels without a branch, give an empty list.
        List<BookSource> list = Lists.newArrayList();
        if(desc.getChannel() == BookChannel.MIXED) {
            list.addAll(mixed().catchBookSource((MixedBookDesc) desc));
        } else if(desc.getChannel() == BookChannel.BAIDU) {
            list.addAll(baidu().catchBookSource((BaiduBookDesc) desc, (BaiduBookCatalog)  catalog));
        } else if(desc.getChannel() == BookChannel.EASOU) {
            list.addAll(easou().catchBookSource((EasouBookDesc) desc, (EasouBookCatalog) catalog, 1));
        } else if(desc.getChannel() == BookChannel.SOGOU) {
            //暂不支持
        }
        return list;
    }

    /**
     * 切换书籍来源
     * - 能顺利调用本方法的时候，source不为null。
     * - 综合方式，切换时，会清除目录的缓存数据，以备重新加载目录使用。
     * - 其他方式，会刷新catalog，将最新的信息同步过去，但不会清除目录的缓存数据
     *
     * @param desc BookDesc
     * @param catalog BookCatalog
     * @param source  来源
     * @param context App上下文，可为空
     */
    public static void changeBookSource(BookDesc desc, BookCatalog catalog, BookSource source, Context context) {
        // Returns at once when the source is already the chosen one. source must not be null.
        if(desc == null || source.getIsCurrentChoose() == 1) {
            return;
        }
        context = checkContextIns(context);

        // MIXED changes the whole book through its source id. BAIDU and EASOU change only the
        // given catalog row, pointing it at the source's URL and ids. SOGOU and other channels
        // change nothing.
        if(desc.getChannel() == BookChannel.MIXED) {
            MixedBookDesc mixedDesc = (MixedBookDesc) desc;
            mixedDesc.setSourceId(source.getId());

            //保证下次再加载目录时，按照正常的方式加载目录和更新目录
            mixedDesc.setCatalogETag(null);
            mixedDesc.setCatalogModifyTime(0L);

            updateBookDescInclude(mixedDesc, context, "SOURCEID", "CATALOGETAG", "CATALOGMODIFYTIME");
        } else if(desc.getChannel() == BookChannel.BAIDU) {
            BaiduBookSource baiduSource = (BaiduBookSource) source;
            BaiduBookCatalog baiduCatalog = (BaiduBookCatalog) catalog;
            baiduCatalog.setUrl(baiduSource.getUrl());
            baiduCatalog.setCid(baiduSource.getCid());
            template(context).update(baiduCatalog, Predicate.where("ID").eq(baiduCatalog.getId()));
        } else if(desc.getChannel() == BookChannel.EASOU) {
            EasouBookSource easouSource = (EasouBookSource) source;
            EasouBookCatalog easouCatalog = (EasouBookCatalog) catalog;
            easouCatalog.setSt(easouSource.getSort());
            easouCatalog.setNid(easouSource.getNid());
            easouCatalog.setUrl(easouSource.getUrl());

            template(context).update(easouCatalog, Predicate.where("ID").eq(easouCatalog.getId()));
        }
    }

    /**
     * 从数据库刷新目录的相关数据
     * - 将{@link BaiduBookCatalog#getCid()},{@link EasouBookCatalog#getSt()}等数据，从数据库同步到当前catalog。
     *
     * @param catalog BookCatalog
     * @param context App上下文
     */
    public static void refreshCatalog(BookCatalog catalog, Context context) {
        // Reloads the row with the same id and copies its URL and channel fields onto catalog.
        // This picks up values written by changeBookSource or by the EASOU repair in
        // catchChapterOnline.
        BookCatalog local = template(context).findOne(Predicate.where("ID").eq(catalog.getId()), getBookCatalogType(catalog.getChannel()));
        catalog.setUrl(local.getUrl());

        if(catalog.getChannel() == BookChannel.BAIDU) {
            BaiduBookCatalog baiduCatalog = (BaiduBookCatalog) catalog;
            BaiduBookCatalog baiduLocal = (BaiduBookCatalog) local;
            baiduCatalog.setCid(baiduLocal.getCid());
        } else if(catalog.getChannel() == BookChannel.EASOU) {
            EasouBookCatalog easouCatalog = (EasouBookCatalog) catalog;
            EasouBookCatalog easouLocal = (EasouBookCatalog) local;
            easouCatalog.setSt(easouLocal.getSt());
            easouCatalog.setNid(easouLocal.getNid());
        }
    }

    /**
     * 关闭数据库
     */
    public static void closeDatabase() {
        SQLiteTemplate.closeAll();
    }

    /**
     * 获取网络时间，主地址失败时使用备用地址
     * @return 时间毫秒数，失败时为-1
     */
    public static long getNetworkTime() {
        // -1 means no server date. Each failure is printed, and the backup URL is asked only when
        // the first request gave -1.
        long time = -1;
        try {
            time = Https.doGetWithResponse(Constants.NETWORK_TIME_URL, null).getServerDate();
        } catch (BadNetworkException e) {
            e.printStackTrace();
        }

        if(time == -1) {
            try {
                time = Https.doGetWithResponse(Constants.NETWORK_TIME_URL2, null).getServerDate();
            } catch (BadNetworkException e) {
                e.printStackTrace();
            }
        }
        return time;
    }

    /**
     * 检查渠道配置表（优先级）
     * @return true: 百度渠道优先；false: 宜搜渠道优先
     */
    private static boolean isBaiduPriority() {
        // Whichever of BAIDU or EASOU comes first in CHANNEL_CONFIG decides. When neither is
        // present, the result is false.
        for(char channelCode : CHANNEL_CONFIG) {
            if(isBaiduChannel(channelCode)) {
                return true;
            }
            if(channelCode == BookChannel.EASOU.getCode()) {
                return false;
            }
        }
        return false;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////以下为实现的具体逻辑

    private static BaiduBookCatcher baidu() {
        // Catchers come from BookCatcherFactory on every call. MIXED gets USER_AGENT, computed
        // once, while SOGOU's user agent is rebuilt on each call.
        return BookCatcherFactory.createBaiduBookCatcher();
    }

    private static EasouBookCatcher easou() {
        return BookCatcherFactory.createEasouBookCatcher();
    }

    private static MixedBookCatcher mixed() {
        return BookCatcherFactory.createMixedBookCatcher(USER_AGENT);
    }

    private static SogouBookCatcher sogou() {
        return BookCatcherFactory.createSogouBookCatcher(getSogouUserAgent());
    }

    @SuppressWarnings("unchecked")
    private static List<SearchResult> cast(List<? extends SearchResult> src) {
        // Only the element type changes, through Lists.castType.
        return Lists.castType(src, SearchResult.class);
    }

    /**
     * A null context falls back to BondHelper's, which may itself be null.
     */
    private static Context checkContextIns(Context context) {
        return context != null ? context : BondHelper.getContext();
    }

    /**
     * Returns one lock object per book id, created under the map's own monitor, so two threads
     * asking at once get the same object. The value is a string built at runtime from the id; only
     * its identity matters.
     */
    private static Object getSaveSyncLock(BookVO vo) {
        synchronized (saveLockMap) {
            Object lock = saveLockMap.get(vo.getId());
            if (lock == null) {
                lock = vo.getId() + "_save";
                saveLockMap.put(vo.getId(), lock);
            }
            return lock;
        }
    }

    /**
     * Works like getSaveSyncLock over a separate map, so one book's save and load locks are
     * different objects and do not block each other.
     */
    private static Object getLoadSyncLock(BookVO vo) {
        synchronized (loadLockMap) {
            Object lock = loadLockMap.get(vo.getId());
            if (lock == null) {
                lock = vo.getId() + "_load";
                loadLockMap.put(vo.getId(), lock);
            }
            return lock;
        }
    }

    /**
     * 获取UserAgent，包含设备信息、SIM卡信息、渠道信息
     *
     * @return UserAgent
     */
    private static String getUserAgent() {
        // The format comes from BondHelper or the MIXED default. It receives seven values in this
        // order: OS version, manufacturer, device, brand, model, SIM operator name and client id
        // base.
        return String.format(getUserAgentFormat(), getVersion(), getManufacturer(), getDevice(), getBrand(), getModel(), getSimOperatorName(), getClientidbase());
    }

    /**
     * 获取搜狗渠道请求头使用的UserAgent
     */
    private static String getSogouUserAgent() {
        // An empty version from BondHelper falls back to Constants.SOGOU_MSE_VERSION.
        String mseVersion = Strings.isNullOrEmpty(BondHelper.getSogouMseVersion()) ? Constants.SOGOU_MSE_VERSION : BondHelper.getSogouMseVersion();
        return String.format(Constants.SOGOU_USER_AGENT, getVersion(), getModel(), getBuildId(), mseVersion);
    }

    /**
     * Reads a system property by reflection on android.os.SystemProperties.get, which is not part
     * of the public SDK. Any failure or null value gives the fixed default string.
     */
    private static Object getClientidbase() {
        String clientidbase = null;
        try {
            @SuppressWarnings("rawtypes")
            Class classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getDeclaredMethod("get", new Class<?>[]{String.class});
            clientidbase = (String) getMethod.invoke(classType, new Object[]{"ro.com.google.clientidbase"});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clientidbase == null ? "android-google" : clientidbase;
    }

    private static String getModel() {
        // Null build fields become empty strings after first-word capitalisation.
        return Strings.nullToEmpty(Strings.firstWordUpperCase(Build.MODEL));
    }

    private static String getBrand() {
        return Strings.nullToEmpty(Strings.firstWordUpperCase(Build.BRAND));
    }

    private static String getDevice() {
        return Strings.nullToEmpty(Strings.firstWordUpperCase(Build.DEVICE));
    }

    private static String getManufacturer() {
        return Strings.nullToEmpty(Strings.firstWordUpperCase(Build.MANUFACTURER));
    }

    private static String getVersion() {
        return Build.VERSION.RELEASE;
    }

    private static String getBuildId() {
        return Build.ID;
    }

    /**
     * Empty when there is no context or no telephony service.
     */
    private static String getSimOperatorName() {
        Context context = BondHelper.getContext();
        if(context == null) {
            return Strings.EMPTY;
        }
        TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(phoneMgr == null) {
            return Strings.EMPTY;
        }
        return phoneMgr.getSimOperatorName();
    }

    private static String getUserAgentFormat() {
        String format = BondHelper.getUserAgentFormat();
        if(Strings.isNullOrEmpty(format)) {
            format = Constants.MIXED_USERAGENT_DEFAULT;
        }
        return format;
    }

    @SuppressWarnings("unused")
    private static String getWebViewUserAgent() {
        return null;
    }

    /**
     * 配置 - 默认渠道优先顺序
     *
     * @see BookChannel
     */
    private static char[] getChannelConfig() {
        String config = BondHelper.getChannelConfig();
        // Accepts a non-empty override of at most five channel codes that contains no 'C';
        // anything else keeps Constants.CHANNEL_CONFIG. 'C' has a meaning only in search(BookType,
        // int).
        if(!Strings.isNullOrEmpty(config) && config.length() <= 5 && !config.contains("C")) {
            return config.toCharArray();
        }
        return Constants.CHANNEL_CONFIG;
    }

    /**
     * 配置 - 默认渠道（覆盖优先配置）
     *
     * @see BookChannel
     */
    private static char[] getChannelConfigForType() {
        String config = BondHelper.getChannelConfigByType();
        // Same as getChannelConfig, except that 'C' is allowed here.
        if(!Strings.isNullOrEmpty(config) && config.length() <= 5) {
            return config.toCharArray();
        }
        return Constants.CHANNEL_CONFIG;
    }

    /**
     * 配置 - 综合方式优先顺序
     *
     * @see BookChannel
     */
    private static char[] getMixedPriorityChannelConfig() {
        // Copy of CHANNEL_CONFIG with the first MIXED code moved to the front and the codes before
        // it shifted right by one. Example: X, Y, MIXED, Z becomes MIXED, X, Y, Z. Without MIXED,
        // the copy is unchanged. CHANNEL_CONFIG is declared earlier, so it is already initialised
        // when this runs.
        char[] config = CHANNEL_CONFIG.clone();
        for(int i = 0; i < config.length; i++) {
            char channel = config[i];
            if(channel != BookChannel.MIXED.getCode()) {
                continue;
            }
            for(int j = i; j > 0; j--) {
                config[j] = config[j - 1];
            }
            config[0] = channel;
            break;
        }
        return config;
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends BookDesc> getBookDescType(BookChannel channel) {
        // Maps a channel to its stored description class. Null and LOCAL map to LocalBookDesc.
        if(channel == BookChannel.MIXED) {
            return MixedBookDesc.class;
        } else if(channel == BookChannel.BAIDU){
            return BaiduBookDesc.class;
        } else if(channel == BookChannel.EASOU) {
            return EasouBookDesc.class;
        } else if(channel == BookChannel.SOGOU) {
            return SogouBookDesc.class;
        } else {
            return LocalBookDesc.class;
        }
    }
    
    private static Class<? extends BookCatalog> getBookCatalogType(BookChannel channel) {
        if(channel == BookChannel.MIXED) {
            return MixedBookCatalog.class;
        } else if(channel == BookChannel.BAIDU){
            return BaiduBookCatalog.class;
        } else if(channel == BookChannel.EASOU) {
            return EasouBookCatalog.class;
        } else if(channel == BookChannel.SOGOU) {
            return SogouBookCatalog.class;
        } else {
            return LocalBookCatalog.class;
        }
    }
    
    /**
     * Unlike the two mappers above, the fallback here is EasouBookChapter, used for EASOU and for
     * any other channel, LOCAL and null included.
     */
    private static Class<? extends BookChapter> getBookChapterType(BookChannel channel) {
        if(channel == BookChannel.MIXED) {
            return MixedBookChapter.class;
        } else if(channel == BookChannel.BAIDU) {
            return BaiduBookChapter.class;
        } else if(channel == BookChannel.SOGOU) {
            return SogouBookChapter.class;
        } else {
            return EasouBookChapter.class;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //从SD卡中找章节

    private static String getChapterPathFromSDCard(String bookId) {
        // Gives the per-book chapter directory path ending in '/', creating the directory if
        // needed. Returns null when external storage is not mounted, has under 20971520 bytes (20
        // MiB) free, has a missing root, or the directory cannot be made. deleteChaptersFromSDCard
        // also goes through this, so it may create the directory it is about to remove.
        try {
            if (!Objects.equals(Environment.getExternalStorageState(),
                    Environment.MEDIA_MOUNTED)) {
                return null;
            }

            final File baseDir = Environment.getExternalStorageDirectory();
            final StatFs fs = new StatFs(baseDir.getAbsolutePath());
            // Free space is free blocks times block size, computed in long so large cards do not
            // overflow int.
            if ((long) Math.abs(fs.getFreeBlocks()) * fs.getBlockSize() < 20971520L) { // 空闲空间不足20M
                return null;
            }

            if (baseDir == null || !baseDir.exists()) {
                return null;
            }

            String basePath = baseDir.getAbsolutePath();
            String chapterPath = Strings.contact(basePath, "/", Constants.SD_CARD_PATH_CHAPTER, bookId, "/");
            File chapterDir = new File(chapterPath);
            if (chapterDir.exists() || chapterDir.mkdirs()) {
                return chapterPath;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static String getChapterPathFromSDCard(BookDesc desc) {
        return getChapterPathFromSDCard(desc.getId());
    }

    private static void saveChapterToSDCard(String chapterPath, BookChapter chapter) throws IOException {
        // One file per chapter, named by the offline catalog id inside the book's directory,
        // holding the Java-serialized BookChapter.
        File chapterFile = new File(Strings.contact(chapterPath, chapter.getCatalogId()));
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(chapterFile);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(chapter);
        } finally {
            if (oos != null) {
                try {
                    oos.flush();
                } catch (IOException e) {
                    //忽略
                }
                try {
                    oos.close();
                } catch (IOException e) {
                    //忽略
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    //忽略
                }
            }
        }
    }

    /**
     * Reads back a file written by saveChapterToSDCard. A missing file, a rejected class or any
     * other failure gives null.
     */
    private static BookChapter findChapterFromSDCard(String chapterPath, BookCatalog catalog) {
        if(Strings.isNullOrEmpty(chapterPath)) {
            return null;
        }

        File chapterFile = new File(Strings.contact(chapterPath, catalog.getId()));
        if(!chapterFile.exists()) {
            return null;
        }

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(chapterFile);
            ois = new ObjectInputStream(fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException {
                    // Deserialization is limited to classes that isChapterClassName accepts. Any
                    // other class in the stream aborts reading with InvalidClassException.
                    if (!isChapterClassName(osc.getName())) {
                        throw new InvalidClassException(osc.getName());
                    }
                    return super.resolveClass(osc);
                }
            };
            return (BookChapter) ois.readObject();
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    //忽略
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    //忽略
                }
            }
        }
    }
    
    /**
     * Strips array markers, accepts primitive arrays, and unwraps object-array element names. Then
     * one of three package prefixes is required. Examples: "[[I" is accepted,
     * "[Ljava.lang.String;" becomes java.lang.String and is accepted, and a class outside those
     * packages is refused.
     */
    private static boolean isChapterClassName(String name) {
        String type = name;
        boolean isArray = false;
        while (type.startsWith("[")) {
            type = type.substring(1);
            isArray = true;
        }
        if (isArray) {
            if (type.length() == 1) {
                return true;
            }
            if (type.startsWith("L") && type.endsWith(";")) {
                type = type.substring(1, type.length() - 1);
            }
        }
        return type.startsWith("com.melneza.") || type.startsWith("java.lang.") || type.startsWith("java.util.");
    }

    /**
     * Removes the book's chapter directory with rm -rf. If starting or waiting for that process
     * throws, the files directly inside are deleted one by one, then the directory. When storage
     * is unmounted or short of space, no path is found and nothing is removed.
     */
    private static void deleteChaptersFromSDCard(String bookId) {
        String chapterPath = getChapterPathFromSDCard(bookId);
        if(chapterPath == null) {
            return;
        }
        try {
            File file = new File(chapterPath);
            if(!file.exists()) {
                return;
            }
            try {
                //路径作为单独参数传入，避免被拆分为多个参数
                Runtime.getRuntime().exec(new String[]{"rm", "-rf", file.getAbsolutePath()}).waitFor();
            } catch(Exception e) {
                if(file.isDirectory()) {
                    File[] files = file.listFiles();
                    for(File child : files) {
                        child.delete();
                    }
                }
                file.delete();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private static void deleteChaptersFromSDCard(BookDesc desc) {
        deleteChaptersFromSDCard(desc.getId());
    }

    /**
     * 保存书签
     *
     * @param desc       BookDesc
     * @param chapter    章节,不能为null
     * @param position   章节内的阅读位置
     * @param context    上下文,可以为null
     */
    public static synchronized void saveBookMark(BookDesc desc, BookChapter chapter, int position, Context context) {
        // Synchronized on the class, so the lookup and insert for one position cannot run twice at
        // once. A mark is keyed by book id, chapter index and position, so saving again at the
        // same spot refreshes the mark instead of adding another.
        if(chapter == null || chapter.getCatalog() == null) {
            return;
        }
        context = checkContextIns(context);
        BookCatalog catalog = chapter.getCatalog();
        BookMark mark = template(context).findOne(Predicate.where("BOOKID").eq(chapter.getBookId())
                .and("_INDEX").eq(catalog.getIndex())
                .and("POSITION").eq(position), BookMark.class);

        if(mark == null) {
            mark = new BookMark();
            mark.generateId();  //生成ID
            setBookMarkProperties(mark, chapter, catalog, position);
            template(context).insert(mark);  //写入书签
        } else {
            setBookMarkProperties(mark, chapter, catalog, position);
            template(context).update(mark, Predicate.where("ID").eq(mark.getId()));
        }
    }

    /**
     * 根据BookDesc 取出相应的 BookMark 列表
     *
     * @param desc    BookDesc ,不能为null
     * @param context 上下文  可以为null
     * @return BookMark List 不为null
     */
    public static List<BookMark> findBookMarkList(BookDesc desc, Context context) {
        context = checkContextIns(context);
        // Newest first by TIME. findBookMarkIndexs keeps this order.
        return template(context).findList(Predicate.where("BOOKID").eq(desc.getId()).desc("TIME"), BookMark.class);
    }

    /**
     * 根据 BookDesc 取出相应的 index 集合
     *
     * @param desc    BookDesc,不能为null
     * @param context 上下文,可以为null
     * @return BookMark 每个 index 集合
     */
    public static int[] findBookMarkIndexs(BookDesc desc, Context context) {
        List<BookMark> markList = findBookMarkList(desc, context);
        int[] indexs = new int[markList.size()];
        for (int i = 0; i < markList.size(); i++) {
            BookMark mark = markList.get(i);
            indexs[i] = mark.getIndex();
        }
        return indexs;
    }

    /**
     * 将BookMark 转换成 BookChapter
     *
     * @param desc 需要 BookDesc 中的 Catalog对象
     * @param mark BookMark
     * @return BookChapter 不为null
     */
    public static BookChapter convertBookMark2Chapter(BookDesc desc, BookMark mark) {
        // The channel picks the chapter class. Anything other than MIXED, BAIDU and SOGOU gets
        // EasouBookChapter, as in getBookChapterType.
        BookChapter chapter = null;
        if (desc.getChannel() == BookChannel.MIXED) {
            chapter = new MixedBookChapter();
        } else if (desc.getChannel() == BookChannel.BAIDU) {
            chapter = new BaiduBookChapter();
        } else if (desc.getChannel() == BookChannel.SOGOU) {
            chapter = new SogouBookChapter();
        } else {
            chapter = new EasouBookChapter();
        }
        chapter.setTitle(mark.getTitle());
        chapter.setContent(mark.getContent());
        chapter.setLastReadPosition(mark.getPosition());
        chapter.setUrl(mark.getUrl());
        chapter.setBookId(mark.getBookId());

        List<BookCatalog> catalogs = desc.getCatalogs();
        if (!Lists.isNullOrEmpty(catalogs)) {
            // The mark's index is clamped to the last entry, so a shrunken catalog still yields a
            // chapter. Catalog links are set only when a catalog is loaded.
            BookCatalog catalog = catalogs.get(Math.min(mark.getIndex(), catalogs.size() - 1));
            if (catalog != null) {
                chapter.setPrevCatalog(catalog.getPrevCatalog());
                chapter.setNextCatalog(catalog.getNextCatalog());
                chapter.setCatalog(catalog);
                chapter.setCatalogId(catalog.getId());
            }
        } else {
            System.out.println("尚未加载目录！");
        }
        return chapter;
    }

    /**
     * 删除一个BookMark
     *
     * @param mark    BookMark 标准
     * @param context 上下文 可以为null
     */
    public static void deleteBookMark(BookMark mark, Context context) {
        context = checkContextIns(context);
        template(context).delete(BookMark.class, Predicate.where("ID").eq(mark.getId()));
    }

    private static void setBookMarkProperties(BookMark mark, BookChapter chapter, BookCatalog catalog, int position) {
        // Time is refreshed on every save, which moves an updated mark to the top of
        // findBookMarkList.
        mark.setTime(System.currentTimeMillis());
        mark.setBookId(chapter.getBookId());
        mark.setIndex(catalog.getIndex());
        mark.setPosition(position);
        mark.setTitle(catalog.getTitle());
        mark.setUrl(catalog.getUrl());
        //截取阅读位置之后的一段内容作为书签内容
        String content = chapter.getContent();
        if (!Strings.isNullOrEmpty(content)) {
            // Skips exactly position characters, then any whitespace or ideographic spaces, and
            // captures up to 50 following characters with whitespace removed. Example: position 10
            // skips the first ten characters. Content shorter than position plus one does not
            // match, and the mark's content is left as it was.
            Pattern pattern = Pattern.compile(Strings.contact("[\\S\\s]{", position, "}[\\s \u3000]*([\\S\\s]{1,50})"));
            Matcher match = pattern.matcher(content);
            if (match.find()) {
                String subcontent = match.group(1);
                if (!Strings.isNullOrEmpty(subcontent)) {
                    mark.setContent(subcontent.replaceAll("[\\s　\\n\\r]", ""));
                }
            }
        }
    }

    public static SQLiteTemplate template(Context context) {
        // Every database access here passes the same name, version, and create and upgrade SQL
        // from Constants.
        return SQLiteTemplate.getInstance(context, DATABASE_NAME, DATABASE_VERSION, Constants.CREATE_SQLS, Constants.UPGRADE_SQLS);
    }
}
