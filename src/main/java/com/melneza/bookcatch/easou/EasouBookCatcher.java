/*
 * Declares the fetch operations for the Easou types: rankings, subject lists, search, book
 * descriptions, catalogues, chapter text, description updates and alternative sources. The
 * signatures chain together: catchBookDesc takes an EasouSearchResult, loadBookCatalog,
 * updateBookDesc and catchBookSource take an EasouBookDesc, and catchChapter takes an
 * EasouBookCatalog. Every method declares BadNetworkException.
 */
package com.melneza.bookcatch.easou;

import com.melneza.bookcatch.BookType;
import com.melneza.bookcatch.easou.vo.EasouBookCatalog;
import com.melneza.bookcatch.easou.vo.EasouBookChapter;
import com.melneza.bookcatch.easou.vo.EasouBookDesc;
import com.melneza.bookcatch.easou.vo.EasouBookSource;
import com.melneza.bookcatch.easou.vo.EasouSearchResult;
import com.melneza.bookcatch.easou.vo.EasouSubject;
import com.melneza.common.exception.BadNetworkException;

import java.util.List;

/**
 * 宜搜小说接口封装
 */
public interface EasouBookCatcher {

	/**
	 * 排行榜
	 */
	List<EasouSearchResult> rank(EasouRankType type, int pageNo)
			throws BadNetworkException;
	
	/**
	 * 分类
	 */
	List<EasouSubject> catchSubject( int pageNo ) throws BadNetworkException;
	/**
	 * Takes an EasouSubject of the kind catchSubject returns and yields search results for that
	 * subject.
	 */
	List<EasouSearchResult> catchSubjectBooks( EasouSubject subject )
			throws BadNetworkException;
	
	/**
	 * 搜索
	 */
	List<EasouSearchResult> search(String key) throws BadNetworkException;
	List<EasouSearchResult> search(String key, int page) throws BadNetworkException;
	/**
	 * Takes the shared BookType, not EasouBookType.
	 */
	List<EasouSearchResult> search(BookType bookType) throws BadNetworkException;
	List<EasouSearchResult> search(BookType bookType, int page)
			throws BadNetworkException;
	
	/**
	 * 小说基本信息
	 */
	EasouBookDesc catchBookDesc(EasouSearchResult easouSearchResult)
			throws BadNetworkException;
	
	/**
	 * 目录
	 */
	void loadBookCatalog(EasouBookDesc bookDesc) throws BadNetworkException;
	/**
	 * Paged form of loadBookCatalog: loads one page of pageSize entries, in the given order.
	 */
	void loadBookCatalog(EasouBookDesc bookDesc, int order, int page, int pageSize)
			throws BadNetworkException;
	
	/**
	 * 内容
	 */
	EasouBookChapter catchChapter(EasouBookCatalog bookCatalog)
			throws BadNetworkException;
	List<EasouBookChapter> catchChapter(EasouBookCatalog bookCatalog, int maxCount)
			throws BadNetworkException;

	/**
	 * 更新目录
	 */
	void updateBookDesc(EasouBookDesc bookDesc) throws BadNetworkException;
	
	/**
	 * 更新小说源
	 */
	List<EasouBookSource> catchBookSource(EasouBookDesc bookDesc, EasouBookCatalog catalog, int pageNo)
			throws BadNetworkException;
}
