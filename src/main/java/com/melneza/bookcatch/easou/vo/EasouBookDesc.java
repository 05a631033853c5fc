/*
 * Builds Easou book descriptions from a detail page's image, last chapter link, chapter title and
 * blurb, merged with an optional search result. The base constructor reads nid and isHot from the
 * last chapter URL's query string, then fills gid, author, name, status, type and a source label
 * from the result before calling generateId. The longer constructor runs the base one first and
 * then layers caller-supplied values on top. The getters for nid and isHot carry Column
 * annotations that name their columns.
 */
package com.melneza.bookcatch.easou.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.BookDesc;
import com.melneza.common.utils.Strings;
import com.melneza.common.utils.WebUtils;
import com.melneza.sqlite.annotation.Column;

public class EasouBookDesc extends BookDesc {

	private static final long serialVersionUID = 1L;

	private String nid;
	private String isHot;

	public EasouBookDesc() {
	}

	public EasouBookDesc(String imageUrl, String lastChapterUrl,
			String lastChapterTitle, String desc, EasouSearchResult result) {
		this.imageUrl = imageUrl;
		this.lastChapterUrl = lastChapterUrl;
		this.lastChapterTitle = lastChapterTitle;
		this.desc = desc;
		this.isHot = WebUtils.getUrlParamValue(lastChapterUrl, "isHot");

		// A nid in the URL wins; the result's nid is used only when the URL has none.
		this.nid = WebUtils.getUrlParamValue(lastChapterUrl, "nid");

		if (result != null) {
			this.gid = result.getGid();
			if (Strings.isNullOrEmpty(this.nid))
				this.nid = result.getNid();

			this.author = result.getAuthor();
			this.bookName = result.getBookName();
			this.status = result.getStatus();
			this.type = result.getType();
			if (!Strings.isNullOrEmpty(result.getSource())) {
				// For source "A" and sourceCount "3" the label becomes "A等3个网站"; with no source
				// the label stays unset.
				this.sourceLabel = result.getSource() + "等"
						+ result.getSourceCount() + "个网站";
			}
		}

		this.generateId();
	}
	public EasouBookDesc(String imageUrl, String lastChapterUrl,
			String lastChapterTitle, String desc,
			String nid, String bookName, String author, String type, String status,
			EasouSearchResult result) {
		this(imageUrl, lastChapterUrl, lastChapterTitle, desc, result);
		// The nid argument is the last fallback, after the URL parameter and the result.
		if (Strings.isNullOrEmpty(this.nid))
			this.nid = nid;
		if (result != null) {
			// Non-empty result values override the arguments. When result is null, the arguments
			// are kept as they are.
			this.author = Strings.isNullOrEmpty(result.getAuthor())?author:result.getAuthor();
			this.bookName = Strings.isNullOrEmpty(result.getBookName())?bookName:result.getBookName();
			this.status = Strings.isNullOrEmpty(result.getStatus())?status:result.getStatus();
			this.type = Strings.isNullOrEmpty(result.getType())?type:result.getType();
		} else {
			this.author = author;
			this.bookName = bookName;
			this.status = status;
			this.type = type;
		}
	}

	/**
	 * Sets only the id and skips generateId, leaving every other field unset.
	 */
	public EasouBookDesc(String id) {
		this.id = id;
	}

	@Override
	protected void setChannel() {
		this.channel = BookChannel.EASOU;
	}

	@Column("NID")
	public String getNid() {
		return nid;
	}

	public void setNid(String nid) {
		this.nid = nid;
	}

	@Column("ISHOT")
	public String getIsHot() {
		return isHot;
	}

	public void setIsHot(String isHot) {
		this.isHot = isHot;
	}

	@Override
	public String getSourceLabel() {
        return sourceLabel;
    }

	@Override
    public void setSourceLabel(String sourceLabel) {
        this.sourceLabel = sourceLabel;
    }
}
