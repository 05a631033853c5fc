/*
 * Book description of the MIXED channel that adds an update time, a reference source, a catalog
 * ETag, a catalog modify time and a source id. Only the last three have getters carrying @Column
 * names; the update time and reference source getters have none.
 */
package com.melneza.bookcatch.mixed.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.BookDesc;
import com.melneza.sqlite.annotation.Column;

public class MixedBookDesc extends BookDesc {

	private static final long serialVersionUID = 1L;
	private String updateTime;	
	private String referenceSource;
	private String catalogETag;
	/**
	 * Stays 0 until set, because neither constructor fills it.
	 */
	private long catalogModifyTime;
	private String sourceId;
	
	public MixedBookDesc() {

	}
	
	/**
	 * referenceSource comes before updateTime in the parameter list, the reverse of the field
	 * order, so callers must pass them in this order. generateId runs after the inherited fields
	 * are set.
	 */
	public MixedBookDesc(String gid, String author, String imageUrl, String desc, String bookName,
			String sourceLabel, String status, String chaptersCount, String lastChapterTitle, String type,
			String referenceSource, String updateTime) {
		this.gid = gid;
		this.author = author;
		this.imageUrl = imageUrl;
		this.desc = desc;
		this.bookName = bookName;
		this.sourceLabel = sourceLabel;
		this.status = status;
		this.chaptersCount = chaptersCount;
		this.lastChapterTitle = lastChapterTitle;
		this.type = type;
		this.updateTime = updateTime;
		this.referenceSource = referenceSource;
		generateId();
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getReferenceSource() {
		return referenceSource;
	}

	public void setReferenceSource(String referenceSource) {
		this.referenceSource = referenceSource;
	}
	
	@Column(value="CATALOGETAG")
	public String getCatalogETag() {
		return catalogETag;
	}

	public void setCatalogETag(String catalogETag) {
		this.catalogETag = catalogETag;
	}

	@Column(value="CATALOGMODIFYTIME")
	public long getCatalogModifyTime() {
		return catalogModifyTime;
	}

	public void setCatalogModifyTime(long catalogModifyTime) {
		this.catalogModifyTime = catalogModifyTime;
	}

	@Column(value="SOURCEID")
	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	@Override
	protected void setChannel() {
		this.channel = BookChannel.MIXED;		
	}

}
