/*
 * Lists the book categories, each with a display name and a keyword. getByDisname maps a display
 * name back to its constant by scanning values() in declaration order.
 */
package com.melneza.bookcatch.easou;

import com.melneza.common.utils.Strings;

/**
 * 宜搜图书分类
 */
public enum EasouBookType {

	XH( "玄幻", "xuanhuan" ),
	WX( "武侠", "wuxia" ),
	WY( "网游", "wangyou" ),
	LY( "灵异", "lingyi" ),
	KH( "科幻", "kehuan" ),
	JQ( "剧情", "juqing" ),
	MZ( "名著", "mingzhu" ),
	ZT( "侦探", "zhentan" ),
	JD( "经典", "jingdian" ),
	ZX( "哲学", "zhexue" ),
	CJ( "财经", "caijing" ),
	JS( "军事", "junshi" ),
	SW( "诗文", "shiwen" ),
	WW( "外文", "waiwen" ),
	QT( "其他", "qita" ),
	;

	
	public static EasouBookType getByDisname( String disname ) {
		// Null or empty input skips the loop and returns null; a name that matches no constant
		// also returns null. Matching uses equals, so it is exact.
		if (!Strings.isNullOrEmpty( disname )) {
			EasouBookType[] types = EasouBookType.values();
			for (EasouBookType easouBookType : types) {
				if (easouBookType.getDisname().equals( disname )) {
					return easouBookType;
				}
			}
		}
		return null;
	}
	
	private String disname;
	
	private String keyword;

	EasouBookType( String disname, String keyword ) {
		this.disname = disname;
		this.keyword = keyword;
	}

	
	public String getDisname() {
		return disname;
	}

	public String getKeyword() {
		return keyword;
	}
	

	/**
	 * Returns the constant's identifier, such as XH, not its display name.
	 */
	public String getName() {
		return name();
	}

}
