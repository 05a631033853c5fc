/*
 * Loads the crawler's settings once, when the class is initialized, by reading keys through
 * Config.get and turning them into public static final values: a channel enum, a char array, SQL
 * statement lists, thread pool sizes, error texts and endpoint URLs for several book sources and
 * for user and config services. Most URLs are a base value joined to a per-endpoint suffix, so
 * each base is declared above the fields that read it, as static fields initialize in text order.
 * A value that fails to parse throws during static initialization, so every later use of this
 * class fails with it.
 */
package com.melneza.bookcatch;

import java.util.Arrays;
import java.util.List;

/**
 * 定义爬书过程常用的常量
 * 
 */
public class Constants {

    /**
     * Used as a property key: when an update check finds no change, Boolean.TRUE is stored under
     * this key on the book description.
     */
    public static final String NO_UPDATE_FLAG = "noUpdateFlag";// 书籍无更新的标识

    /**
     * valueOf needs the configured text to match a BookChannel constant name exactly, case
     * included; any other text throws IllegalArgumentException and aborts class initialization.
     */
    public static final BookChannel CHANNEL_PRIORITY = BookChannel.valueOf(Config
            .get("channel.priority"));// 渠道获取优先级

    /**
     * Each character of the configured string becomes one element, so the array length equals the
     * string length.
     */
    public static final char[] CHANNEL_CONFIG = Config.get("channel.config").toCharArray(); // 渠道配置

    /**
     * The string is split on every semicolon; String.split drops trailing empty pieces, so "a;b;"
     * gives two statements, while an empty piece between two semicolons is kept. Arrays.asList
     * returns a fixed-size list, so add or remove throws UnsupportedOperationException.
     */
    public static final List<String> CREATE_SQLS = Arrays
            .asList(Config.get("create.sqls").split(";"));

    /**
     * Read from the key upgrade.sqls.2 and split the same way as CREATE_SQLS.
     */
    public static final List<String> UPGRADE_SQLS = Arrays.asList(Config.get("upgrade.sqls.2").split(";"));

    /**
     * parseInt accepts only an optionally signed decimal integer; any other text throws
     * NumberFormatException during class initialization, as for the other int settings below.
     */
    public static final int UPDATE_THREADSIZE = Integer.parseInt(Config.get("update.threadsize"));// update服务线程池大小

    public static final int DOWNLOAD_THREADSIZE = Integer.parseInt(Config.get("download.threadsize"));// download服务线程池大小

    public static final String NETWORK_TIME_URL =  Config.get("network.time.url"); // network time url

    public static final String NETWORK_TIME_URL2 =  Config.get("network.time.url2"); // network time url

    /**
     * Each EASOU_* endpoint below is this base plus a suffix joined with no separator, so any
     * slash must be in the base or the suffix.
     */
    public static final String EASOU_URL_BASE = Config.get("easou.url.base");// 宜搜base_url
    public static final String EASOU_C_SEARCH = EASOU_URL_BASE + Config.get("easou.c.search");
    public static final String EASOU_TA_RANK = EASOU_URL_BASE + Config.get("easou.ta.rank");
    public static final String EASOU_TA_STATUSRANK = EASOU_URL_BASE + Config.get("easou.ta.statusRank");
    public static final String EASOU_TA_SUBJECT = EASOU_URL_BASE + Config.get("easou.ta.subject");
    public static final String EASOU_TA_SUBJECT_BOOK = EASOU_URL_BASE + Config.get("easou.ta.subjectBook");
    public static final String EASOU_TA_SEARCH = EASOU_URL_BASE + Config.get("easou.ta.search");
    public static final String EASOU_TA_DESC = EASOU_URL_BASE + Config.get("easou.ta.desc");
    public static final String EASOU_TA_CATALOG = EASOU_URL_BASE + Config.get("easou.ta.catalog");
    /**
     * Parsed with parseInt like the thread sizes, so it must be a plain decimal integer.
     */
    public static final int EASOU_TA_CATALOG_OFFSET = Integer.parseInt(Config.get("easou.ta.catalog.offset"));// 目录默认偏移量
    public static final int EASOU_TA_CATALOG_THREADSIZE = Integer.parseInt(Config.get("easou.ta.catalog.threadsize"));// 目录抓取线程池大小
    public static final int EASOU_TA_CATALOG_PAGESIZE = Integer.parseInt(Config.get("easou.ta.catalog.pagesize"));// 目录分页大小
    public static final String EASOU_TA_CHAPTER = EASOU_URL_BASE + Config.get("easou.ta.chapter");
    public static final String EASOU_TA_MULTISOURCE = EASOU_URL_BASE + Config.get("easou.ta.multisource");

    /**
     * The BAIDU_* endpoints are joined to this base the same way, with no separator added.
     */
    public static final String BAIDU_URL_BASE = Config.get("baidu.url.base");
    public static final String BAIDU_SEARCH = BAIDU_URL_BASE + Config.get("baidu.search");
    public static final String BAIDU_TYPESEARCH = BAIDU_URL_BASE + Config.get("baidu.typesearch");
    public static final String BAIDU_RANK = BAIDU_URL_BASE + Config.get("baidu.rank");
    public static final String BAIDU_RECOMMEND = BAIDU_URL_BASE + Config.get("baidu.recommend");
    public static final String BAIDU_DESC = BAIDU_URL_BASE + Config.get("baidu.desc");
    public static final String BAIDU_MULTISOURCE = BAIDU_URL_BASE + Config.get("baidu.multisource");

    /**
     * The MIXED_* values are used exactly as configured, with no shared base.
     */
    public static final String MIXED_USERAGENT_DEFAULT = Config.get("mixed.userAgent.default");
    public static final String MIXED_URL_BOOK = Config.get("mixed.url.book");
    public static final String MIXED_URL_SEARCH = Config.get("mixed.url.search");
    public static final String MIXED_URL_RANK = Config.get("mixed.url.rank");
    public static final String MIXED_URL_CATALOG = Config.get("mixed.url.catalog");
    public static final String MIXED_URL_CHAPTER = Config.get("mixed.url.chapter");
    public static final String MIXED_URL_IMAGE = Config.get("mixed.url.image");
    public static final String MIXED_URL_MULTISOURCE = Config.get("mixed.url.multisource");

    public static final String SOGOU_USER_AGENT = Config.get("sogou.userAgent");
    public static final String SOGOU_MSE_VERSION = Config.get("sogou.mse.version");
    /**
     * The SOGOU_URL_* endpoints below share this base; the user agent and version above do not.
     */
    public static final String SOGOU_URL_BASE = Config.get("sogou.url.base");
    public static final String SOGOU_URL_SEARCH = SOGOU_URL_BASE + Config.get("sogou.url.search");
    public static final String SOGOU_URL_DESC = SOGOU_URL_BASE + Config.get("sogou.url.desc");
    public static final String SOGOU_URL_CHAPTER = SOGOU_URL_BASE + Config.get("sogou.url.chapter");

    /**
     * Used as the chapter body, after the chapter title, when a chapter reply cannot be parsed as
     * JSON.
     */
    public static final String CHAPTER_PARSE_ERROR_INFO = Config.get("chapter.parse.error.info");

    public static final String CHAPTER_NETWORK_ERROR_INFO = Config.get("chapter.network.error.info");

    public static final String SD_CARD_PATH_ROOT = Config.get("sdcard.root");

    /**
     * "chapter/" is appended directly, so the root must end with a path separator: a root of
     * "/sdcard/app/" gives "/sdcard/app/chapter/".
     */
    public static final String SD_CARD_PATH_CHAPTER = Constants.SD_CARD_PATH_ROOT + "chapter/";

    /**
     * The USER_* URLs are this base plus their own configured suffix.
     */
    public static final String USER_BASE_URL = Config.get("user.base.url");

    public static final String USER_REG_URL = USER_BASE_URL + Config.get("user.reg.url");

    public static final String USER_SYNC_URL = USER_BASE_URL + Config.get("user.sync.url");

    public static final String USER_ACTIVEADV_URL = USER_BASE_URL + Config.get("user.activeAdv.url");

    public static final String USER_USERAGENT = Config.get("user.userAgent");

    public static final String CONFIG_BASE_URL = Config.get("config.base.url");

    public static final String CONFIG_FILTER_URL = CONFIG_BASE_URL + Config.get("config.filter.url");
}
