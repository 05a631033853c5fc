/*
 * Logged-in user record in table USER_INFO, mapped through the annotated getters. Login state is
 * not stored but derived from the token alone, so a null or empty token means logged out, whatever
 * id, bookCount or syncTime still hold.
 */
package com.melneza.bookcatch.vo;

import com.melneza.common.utils.Strings;
import com.melneza.sqlite.annotation.Column;
import com.melneza.sqlite.annotation.Table;

/**
 * 登录用户，表中只有一行
 */
@Table("USER_INFO")
public class UserInfo {

	private String id;
	private String token;
	private int bookCount;
	private long syncTime;
	private boolean activedAdv;

	/**
	 * Logged in while a token is held.
	 */
	public boolean isLogin() {
		// An empty string counts as logged out just like null, so clearing the token either way
		// logs the user out.
		return !Strings.isNullOrEmpty(token);
	}

	@Column("ID")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column("TOKEN")
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@Column("BOOKCOUNT")
	public int getBookCount() {
		return bookCount;
	}

	public void setBookCount(int bookCount) {
		this.bookCount = bookCount;
	}

	@Column("SYNCTIME")
	public long getSyncTime() {
		return syncTime;
	}

	public void setSyncTime(long syncTime) {
		this.syncTime = syncTime;
	}

	@Column("ACTIVEDADV")
	public boolean getActivedAdv() {
		return activedAdv;
	}

	public void setActivedAdv(boolean activedAdv) {
		this.activedAdv = activedAdv;
	}
}
