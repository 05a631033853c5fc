/*
 * Defines book categories, each mapping a Chinese label to search data for the sources: a Baidu
 * category id, an Easou keyword and search type, a mixed flag, an alias and an optional preferred
 * channel. Three chained constructors fill in the defaults: a null alias becomes the label,
 * customChannel becomes null and easouSearchType becomes "3". getByLabel finds a category by its
 * exact label.
 */
package com.melneza.bookcatch;

import com.melneza.common.utils.Strings;

public enum BookType {
	
	/**
	 * The argument order is label, baiduCataId, easouKeyword, isMixed, alias, customChannel and an
	 * optional easouSearchType. XH therefore gets alias "玄幻", channel BAIDU and search type "3".
	 */
	XH("玄幻", 1, "xuanhuan", true, null, BookChannel.BAIDU),
	WX("武侠", 4, "wuxia", true, null, BookChannel.MIXED),
	YQ("言情", 5, "yanqing", true, "古代言情", BookChannel.MIXED),
	WY("网游", 7, "wangyou", true, null, BookChannel.BAIDU),
	KH("科幻", 9, "kehuan", true, null, BookChannel.MIXED),
	/**
	 * The trailing "8" replaces the default Easou search type "3", as it does for JD, DM and TLI.
	 */
	XY("悬疑", 10, "悬疑", true, null, BookChannel.BAIDU, "8"),
	YX("校园", 12, "xiaoyuan", true, null, BookChannel.BAIDU),
	JS("军事", 13, "junshi", true, null, BookChannel.BAIDU),
	LS("历史", 14, "lishi", true, null, BookChannel.BAIDU),
	JD("经典", 17, "经典", false, null, BookChannel.BAIDU, "8"),
	
	DS("都市", 2, "dushi", false, null, BookChannel.BAIDU),
	QH("奇幻", 8, null, true, null, BookChannel.BAIDU),
	XX("仙侠", 3, null, true, null , BookChannel.BAIDU),
	TR("同人", 15, null, true, null, BookChannel.MIXED),
	DM("耽美", 0, "耽美", true, null, BookChannel.MIXED, "8"),
	
	/**
	 * Baidu ids are not unique: AQ and YQ both use 5, and many entries use 0.
	 */
	AQ("爱情", 5, null, false, null , BookChannel.BAIDU),
	CY("穿越", 6, null, false, null , BookChannel.BAIDU),
	QC("青春", 11, null, false, null , BookChannel.BAIDU),
	CX("畅销", 18, null, false, null , BookChannel.BAIDU),
	/**
	 * QT, JQ, ZTN and NZ use the five-argument constructor, so their customChannel is null.
	 */
	QT("其他", 19, null, false, null),
	
	
	ZT("侦探", 0, "zhentan", false, null, BookChannel.EASOU),
	LY("灵异", 0, "lingyi", false, null, BookChannel.EASOU),
	JQ("剧情", 0, "juqing", false, null),
	QXS("轻小说", 0, "qingxiaoshuo", false, null, BookChannel.EASOU),
	JIS("纪实", 0, "jishi", false, null, BookChannel.EASOU),
	TLI("推理", 0, "推理", false, null, BookChannel.EASOU, "8"),
	
	TY("体育", 0, null, true, null, BookChannel.MIXED),
	JJ("机甲", 0, null, true, null, BookChannel.MIXED),
	MS("末世", 0, null, true, null, BookChannel.MIXED),
	WXN("无限", 0, null, true, null, BookChannel.MIXED),
	XT("系统", 0, null, true, null, BookChannel.MIXED),
	CS("重生", 0, null, true, null, BookChannel.MIXED),
	ZC("总裁", 0, null, true, null, BookChannel.MIXED),
	ZTN("种田", 0, null, true, null),
	GT("宫廷", 0, null, true, null, BookChannel.MIXED),
	
	NZ("女尊", 0, null, true, null),
	DSYQ("都市言情", 0, null, true, null, BookChannel.MIXED),
	HX("幻想", 0, null, true, "幻想言情", BookChannel.MIXED),
	;
	
	private String label;
	private int baiduCataId;
	private String easouKeyword;
	private boolean isMixed;
	private String alias;
	private BookChannel customChannel;
	private String easouSearchType;
	
	private BookType(String label, int baiduCataId, String easouKeyword, boolean isMixed, String alias) {
		this(label, baiduCataId, easouKeyword, isMixed, alias, null);
	}
	
	private BookType(String label, int baiduCataId, String easouKeyword, boolean isMixed, String alias, BookChannel customChannel) {
		this(label, baiduCataId, easouKeyword, isMixed, alias, customChannel, "3");
	}
	
	private BookType(String label, int baiduCataId, String easouKeyword, boolean isMixed, String alias, BookChannel customChannel, String easouSearchType) {
		this.label = label;
		this.baiduCataId = baiduCataId;
		this.easouKeyword = easouKeyword;
		this.isMixed = isMixed;
		// The alias falls back to the label. HX keeps "幻想言情", while WX gets "武侠".
		this.alias = alias != null ? alias : label;
		this.customChannel = customChannel;
		this.easouSearchType = easouSearchType;
	}
	
	/**
	 * Matches the label exactly and ignores the alias. It returns the first match in declaration
	 * order, and null for a null, empty or unknown label.
	 */
	public static BookType getByLabel(String label) {
		if (!Strings.isNullOrEmpty(label)) {
			for (BookType type : BookType.values()) {
				if (type.getLabel().equals(label)) {
					return type;
				}
			}
		}
		return null;
	}
	
	public String getLabel() {
		return this.label;
	}

	public int getBaiduCataId() {
		return baiduCataId;
	}
	
	public String getEasouKeyword() {
		return easouKeyword;
	}
	
	/**
	 * Returns the constant's name, such as "XH", not its label.
	 */
	public String getName() {
		return this.name();
	}

	public boolean isMixed() {
		return isMixed;
	}

	public String getAlias() {
		return alias;
	}

	public BookChannel getCustomChannel() {
		return customChannel;
	}

	public String getEasouSearchType() {
		return easouSearchType;
	}
}
