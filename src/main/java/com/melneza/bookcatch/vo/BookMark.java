/*
 * Bookmark row in table BOOK_MARK, mapped column by column through the annotated getters. A new
 * mark has no id until generateId fills it. index is the chapter's position in the catalog and
 * position is the offset inside that chapter: BookLocalTest saves a mark on catalog entry 1 at
 * position 20 and reads back index 1.
 */
package com.melneza.bookcatch.vo;

import com.melneza.common.utils.IDUtils;
import com.melneza.sqlite.annotation.Column;
import com.melneza.sqlite.annotation.Table;

/**
 * 书签：书籍、章节序号与章节内位置
 */
@Table("BOOK_MARK")
public class BookMark {

	private String id;
	private String bookId;
	private int index;
	private long position;
	private long time;
	private String title;
	private String content;
	private String url;

	public BookMark() {
	}

	/**
	 * Each call replaces the id with a fresh value from IDUtils.uuid.
	 */
	public void generateId() {
		this.id = IDUtils.uuid();
	}

	@Column("ID")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column("BOOKID")
	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	/**
	 * The column is named _INDEX, since a bare INDEX is an SQL keyword.
	 */
	@Column("_INDEX")
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Column("POSITION")
	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	/**
	 * BookLocal.findBookMarkList orders marks by this value, newest first, which BookLocalTest
	 * relies on.
	 */
	@Column("TIME")
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Column("TITLE")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Column("CONTENT")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Column("URL")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
