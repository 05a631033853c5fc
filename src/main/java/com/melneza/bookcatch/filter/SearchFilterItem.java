/*
 * Immutable pair of name and author patterns, set once in the constructor and only read back.
 */
package com.melneza.bookcatch.filter;

/**
 * 过滤条件：书名、作者的正则
 */
public class SearchFilterItem {

	private String name;
	private String author;

	public SearchFilterItem(String name, String author) {
		this.name = name;
		this.author = author;
	}

	public String getName() {
		return name;
	}

	public String getAuthor() {
		return author;
	}
}
