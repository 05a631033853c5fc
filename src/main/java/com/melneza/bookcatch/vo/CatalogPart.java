/*
 * Pair of catalog entries marking the first and last chapter of a contiguous range.
 */
package com.melneza.bookcatch.vo;

/**
 * 一个目录片
 * 
 */
public class CatalogPart {

	private BookCatalog start;
	private BookCatalog end;

	public CatalogPart() {
	}

	public CatalogPart(BookCatalog start, BookCatalog end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * A missing bound reads as index 0, so an empty part reports the range 0 to 0, the same as a
	 * part holding only the first chapter.
	 */
	public int getStartIndex() {
		return start == null ? 0 : start.getIndex();
	}

	public int getEndIndex() {
		return end == null ? 0 : end.getIndex();
	}

	public BookCatalog getStart() {
		return start;
	}

	public void setStart(BookCatalog start) {
		this.start = start;
	}

	public BookCatalog getEnd() {
		return end;
	}

	public void setEnd(BookCatalog end) {
		this.end = end;
	}

}
