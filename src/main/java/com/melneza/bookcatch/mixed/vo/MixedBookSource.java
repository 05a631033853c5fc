/*
 * Alternative source of a book for the MIXED channel: the inherited chapterTitle, fromWeb and url,
 * plus an id, chapter count, source name, isCharge, updated and starting values.
 */
package com.melneza.bookcatch.mixed.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.BookSource;

public class MixedBookSource extends BookSource {

	private static final long serialVersionUID = 1L;

	private int chaptersCount;
	private String sourceName;
	/**
	 * Held as a string rather than a boolean.
	 */
	private String isCharge;
	private String updated;
	private String starting;

	public MixedBookSource() {

	}
	
	public MixedBookSource(String id, int chaptersCount, String sourceName, String isCharge, String updated,
			String starting, String chapterTitle, String fromWeb, String url) {
		// The three trailing arguments go to the parent constructor; id is taken directly from the
		// caller rather than generated.
		super(chapterTitle, fromWeb, url);
		this.id = id;
		this.chaptersCount = chaptersCount;
		this.sourceName = sourceName;
		this.isCharge = isCharge;
		this.updated = updated;
		this.starting = starting;
	}
	
	public int getChaptersCount() {
		return chaptersCount;
	}

	public void setChaptersCount(int chaptersCount) {
		this.chaptersCount = chaptersCount;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getIsCharge() {
		return isCharge;
	}

	public void setIsCharge(String isCharge) {
		this.isCharge = isCharge;
	}

	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public String getStarting() {
		return starting;
	}

	public void setStarting(String starting) {
		this.starting = starting;
	}

	@Override
	protected void setChannel() {
		this.channel = BookChannel.MIXED;
	}
	
	/**
	 * Shows only the inherited chapterTitle, fromWeb and url plus id; the five fields added here
	 * are left out.
	 */
	@Override
	public String toString() {
		return String.format("MixedBookSource [chapterTitle=%s, fromWeb=%s, url=%s, id=%s]",
				chapterTitle, fromWeb, url, id);
	} 
}
