/*
 * Describes one alternative source for a chapter on the BookChannel.BAIDU channel, adding cid and
 * listUrl to BookSource. The full constructor passes chapterTitle, fromWeb and url to the parent
 * constructor and keeps cid and listUrl itself.
 */
package com.melneza.bookcatch.baidu.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.BookSource;

/**
 * 小说源
 */
public class BaiduBookSource extends BookSource {

	private static final long serialVersionUID = 1L;
	
	private String cid;
	private String listUrl;

	public BaiduBookSource() {
	}
	
	public BaiduBookSource(String cid, String listUrl,
	                       String chapterTitle, String fromWeb,
	                       String url, int from) {
		super(chapterTitle, fromWeb, url);
		this.cid = cid;
		this.listUrl = listUrl;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getListUrl() {
		return listUrl;
	}

	public void setListUrl(String listUrl) {
		this.listUrl = listUrl;
	}

	@Override
    protected void setChannel() {
		channel = BookChannel.BAIDU;
	}

	@Override
    public String toString() {
		// listUrl is left out of this text, while the inherited isCurrentChoose is included.
		return String
				.format("BaiduBookSource [cid=%s, chapterTitle=%s, fromWeb=%s, url=%s, isCurrentChoose=%s]",
						cid, chapterTitle, fromWeb, url, isCurrentChoose);
	}

}
