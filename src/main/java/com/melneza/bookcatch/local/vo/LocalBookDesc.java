/*
 * Adds a local file path and an integer progress to BookDesc, persisted through the FILEPATH and
 * LOCALPROGRESS @Column getters. setChannel marks every instance as LOCAL.
 */
package com.melneza.bookcatch.local.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.BookDesc;
import com.melneza.sqlite.annotation.Column;

public class LocalBookDesc extends BookDesc{
	
	private static final long serialVersionUID = 1L;

	private String filePath;
	
	private int progress;
	
	@Column("FILEPATH")
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Column("LOCALPROGRESS")
	public int getProgress(){
		return progress;
	}

	public void setProgress(int progress){
		this.progress = progress;
	}

	@Override
	protected void setChannel() {
		this.channel = BookChannel.LOCAL;
	}
}
