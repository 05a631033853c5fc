/*
 * Holds the state that a search hit shares across channels. Channel subclasses fill the protected
 * fields directly. Only gid, bookName, author and the stored flag have setters. isAlreadyStored
 * starts false and is meant to be changed after parsing. toString prints the identifying fields
 * plus the inherited channel.
 */
package com.melneza.bookcatch.vo;

/**
 * 搜索结果，各渠道的搜索结果都继承自本类
 */
public abstract class SearchResult extends BookVO {

	private static final long serialVersionUID = 1L;

	protected String gid;
	protected String bookName;
	protected String author;
	protected String desc;
	protected String type;
	protected String imageUrl;
	protected String status;
	protected String lastChapterTitle;
	protected int readingCount;

	/**
	 * Set by BookCatcher.checkIfExists: the book is already on the local shelf.
	 */
	protected boolean isAlreadyStored;

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDesc() {
		return desc;
	}

	public String getType() {
		return type;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getStatus() {
		return status;
	}

	public String getLastChapterTitle() {
		return lastChapterTitle;
	}

	public boolean getIsAlreadyStored() {
		return isAlreadyStored;
	}

	public void setIsAlreadyStored(boolean isAlreadyStored) {
		this.isAlreadyStored = isAlreadyStored;
	}

	@Override
	public String toString() {
		// Starts with the runtime subclass's simple name, so the channel-specific class shows. It
		// leaves out desc, type, imageUrl and status.
		return getClass().getSimpleName() + " [gid=" + gid + ", bookName=" + bookName + ", author=" + author
				+ ", lastChapterTitle=" + lastChapterTitle + ", channel=" + channel + "]";
	}
}
