/*
 * Maps Baidu novel category labels to numeric ids, which run from 1 to 19 with 16 skipped.
 * getByDisname scans the constants in order for an exact label match and returns null for a null,
 * empty or unknown label.
 */
package com.melneza.bookcatch.baidu;

import com.melneza.common.utils.Strings;

public enum BaiduBookType {

	XH("玄幻", 1), DS("都市", 2), XX("仙侠", 3), WX("武侠", 4), YQ("言情", 5), CY(
			"穿越", 6), WY("网游", 7), QH("奇幻", 8), KH("科幻", 9), XY("悬疑", 10), QC(
			"青春", 11), YX("校园", 12), JS("军事", 13), LS("历史", 14), TR("同人", 15), JD("经典", 17), CX(
			"畅销", 18), QT("其他", 19);

	private String disname;
	private int id;

	public static BaiduBookType getByDisname(String disname) {
		if (!Strings.isNullOrEmpty(disname)) {
			for (BaiduBookType t : values()) {
				if (t.getDisname().equals(disname))
					return t;
			}
		}
		return null;
	}

	private BaiduBookType(String disname, int id) {
		this.disname = disname;
		this.id = id;
	}

	public String getDisname() {
		return disname;
	}

	public int getId() {
		return id;
	}
	
	public String getName() {
		return name();
	}

}
