/*
 * Lists the ranking lists, each with a label, an rt value, an sn value and a status flag that is
 * false unless it is set explicitly.
 */
package com.melneza.bookcatch.easou;

/**
 * 宜搜排行
 */
public enum EasouRankType {

	ZPH_QD( "总排行-起点", "zong", "qidian" ),
	ZPH_BD( "总排行-百度热词", "resou", "baidu" ),
	ZPH_XSYD( "总排行-小说阅读", "zong", "xiaoshuo" ),
	ZPH_ZL( "总排行-逐浪", "zong", "zhulang" ),
	ZSB("字数榜-潇湘", "zishu", "xiaoxiang"),
	/**
	 * ZTB and LZB are the only constants made with the four-argument constructor: each has
	 * isStatus true and an empty sn.
	 */
	ZTB("状态榜-连载", "serial", "", true),
	/**
	 * RSB has the same rt and sn as ZPH_BD, so those two values alone cannot tell them apart; ZTB
	 * and LZB are likewise identical except for their labels.
	 */
	RSB("热搜榜", "resou", "baidu"),
	CXB("畅销榜", "changxiao", "baidu"),
	LZB("连载榜", "serial", "", true),
	TJB("推荐榜", "tuijian", "xiaoxiang"),
	YPH("月排行", "yue", "xiaoxiang"),
	XSB("新书榜", "xinshu", "zhulang");
    
    private String label;
	
	/** 排行类型 */
	private String rt;

	/** 站点 */
	private String sn;
	
	private boolean isStatus;

	EasouRankType( String label, String rt, String sn ) {
		this.label = label;
		this.rt = rt;
		this.sn = sn;
	}
	
	EasouRankType( String label, String rt, String sn, boolean isStatus ) {
		this( label, rt, sn );
		this.isStatus = isStatus;
	}
    
    public String getLabel() {
        return label;
    }

	public String getRt() {
		return rt;
	}

	public String getSn() {
		return sn;
	}
	
	public boolean isStatus() {
		return isStatus;
	}

}
