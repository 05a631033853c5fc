/*
 * Lists the book sources, each with a Chinese display label and a one-character code.
 */
package com.melneza.bookcatch;

public enum BookChannel {
	
	EASOU("宜搜", 'E'),
	BAIDU("百度", 'B'),
	MIXED("混合", 'M'),
	SOGOU("搜狗", 'S'),
	LOCAL("本地", 'L'),
	;
	private String label;
	private char code;
	private BookChannel(String label, char code) {
		this.label = label;
		this.code = code;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public char getCode() {
		return this.code;
	}
}
