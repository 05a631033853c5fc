/*
 * Immutable holder for one EASOU subject entry. The constructor takes all five values in field
 * order, and the getters only return them; nothing here parses or checks them.
 */
package com.melneza.bookcatch.easou.vo;

/**
 * 宜搜专题
 */
public class EasouSubject {

	private String subid;
	private String date;
	private String fullName;
	private String sum;
	private String subjectImageUrl;

	public EasouSubject(String subid, String date, String fullName, String sum, String subjectImageUrl) {
		this.subid = subid;
		this.date = date;
		this.fullName = fullName;
		this.sum = sum;
		this.subjectImageUrl = subjectImageUrl;
	}

	public String getSubid() {
		return subid;
	}

	public String getDate() {
		return date;
	}

	public String getFullName() {
		return fullName;
	}

	public String getSum() {
		return sum;
	}

	public String getSubjectImageUrl() {
		return subjectImageUrl;
	}
}
