/*
 * Abstract base for persisted book records, giving each one an ID column and a CHANNEL column.
 */
package com.melneza.bookcatch.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.common.utils.IDUtils;
import com.melneza.sqlite.annotation.Column;

import java.io.Serializable;

public abstract class BookVO extends BaseVO implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 主键
	 */
	protected String id;

	/**
	 * 渠道
	 */
	protected BookChannel channel;

	/**
	 * setChannel is an overridable call made during construction, so a subclass's override runs
	 * before that subclass's own field initializers and must not rely on them.
	 */
	public BookVO() {
		setChannel();
	}

	@Column("CHANNEL")
	public BookChannel getChannel() {
		return channel;
	}

	protected abstract void setChannel();

	@Column("ID")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 生成ID
	 */
	public void generateId() {
		this.id = IDUtils.uuid();
	}

	public abstract String toString();

}
