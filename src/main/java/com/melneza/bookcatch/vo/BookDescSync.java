/*
 * Flattens a BookDesc into a plain object for sync upload. The constructor copies the shared
 * fields, writes the channel as its enum name and the desc's own id as bookId, and adds the one
 * field specific to the runtime subclass. translateListToSync maps a whole list this way and keeps
 * its order.
 */
package com.melneza.bookcatch.vo;

import com.melneza.bookcatch.baidu.vo.BaiduBookDesc;
import com.melneza.bookcatch.easou.vo.EasouBookDesc;
import com.melneza.bookcatch.sogou.vo.SogouBookDesc;
import com.melneza.common.utils.Lists;

import java.util.List;

/**
 * 同步上传的书籍：字段名与同步接口返回的addtionBooks一致，服务器可原样回传
 */
public class BookDescSync {

	private String channel;
	private String bookId;
	private String author;
	private String bookName;
	private Long createTime;
	private String desc;
	private String gid;
	private String imageUrl;
	private int isTop;
	private int keepDurationTime;
	private long keepExpireTime;
	private long keepPutTime;
	private Long lastOperTime;
	private Integer lastReadIndex;
	private boolean lastReadIsParseError;
	private long lastReadPosition;
	private String lastReadTitle;
	private String lastReadUrl;
	private String status;
	private String type;
	private String lastChapterTitle;
	private String chaptersCount;
	private String baseUrl;
	private String nid;
	private String md;

	public BookDescSync(BookDesc desc) {
		// A desc whose channel is null throws NullPointerException here, before any other field is
		// copied.
		this.channel = desc.getChannel().name();
		// bookId carries desc.getId(), while the channel's own book id travels separately as gid.
		this.bookId = desc.getId();
		this.author = desc.getAuthor();
		this.bookName = desc.getBookName();
		this.createTime = desc.getCreateTime();
		this.desc = desc.getDesc();
		this.gid = desc.getGid();
		this.imageUrl = desc.getImageUrl();
		this.isTop = desc.getIsTop();
		this.keepDurationTime = desc.getKeepDurationTime();
		this.keepExpireTime = desc.getKeepExpireTime();
		this.keepPutTime = desc.getKeepPutTime();
		this.lastOperTime = desc.getLastOperTime();
		this.lastReadIndex = desc.getLastReadIndex();
		this.lastReadIsParseError = desc.getLastReadIsParseError();
		this.lastReadPosition = desc.getLastReadPosition();
		this.lastReadTitle = desc.getLastReadTitle();
		this.lastReadUrl = desc.getLastReadUrl();
		this.status = desc.getStatus();
		this.type = desc.getType();
		this.lastChapterTitle = desc.getLastChapterTitle();
		this.chaptersCount = desc.getChaptersCount();
		// At most one of baseUrl, nid and md is set, chosen by the runtime subclass of desc. A
		// desc of any other type leaves all three null.
		if (desc instanceof BaiduBookDesc) {
			this.baseUrl = ((BaiduBookDesc) desc).getBaseUrl();
		} else if (desc instanceof EasouBookDesc) {
			this.nid = ((EasouBookDesc) desc).getNid();
		} else if (desc instanceof SogouBookDesc) {
			this.md = ((SogouBookDesc) desc).getMd();
		}
	}

	public static List<BookDescSync> translateListToSync(List<BookDesc> descList) {
		List<BookDescSync> list = Lists.newArrayList();
		// A null input yields an empty list rather than throwing.
		if (descList != null) {
			for (BookDesc desc : descList) {
				list.add(new BookDescSync(desc));
			}
		}
		return list;
	}
}
