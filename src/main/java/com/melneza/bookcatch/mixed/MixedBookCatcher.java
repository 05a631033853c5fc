package com.melneza.bookcatch.mixed;

import com.melneza.bookcatch.BookType;
import com.melneza.bookcatch.mixed.vo.MixedBookCatalog;
import com.melneza.bookcatch.mixed.vo.MixedBookChapter;
import com.melneza.bookcatch.mixed.vo.MixedBookDesc;
import com.melneza.bookcatch.mixed.vo.MixedBookSource;
import com.melneza.bookcatch.mixed.vo.MixedSearchResult;
import com.melneza.common.exception.BadNetworkException;

import java.util.List;

/**
 * 
 * Description: 第三方http网站抓取小说
 * 
 */
public interface MixedBookCatcher {
	
	/**
	 * 排行榜
	 * @param type
	 * @return
	 */
	public List<MixedSearchResult> rank(MixedRankType type) throws BadNetworkException;

	/**
	 * 查询
	 * @param keyword
	 * @return
	 * @throws BadNetworkException 
	 */
	public List<MixedSearchResult> search(String keyword) throws BadNetworkException;
	
	/**
	 * Keyword search against the MIXED_URL_SEARCH endpoint. The results use the same shape as
	 * search(String).
	 */
	public List<MixedSearchResult> search32(String keyword) throws BadNetworkException;

	/**
	 * 分类查询
	 * @param bookType
	 * @param pageNo
	 * @return
	 * @throws BadNetworkException 
	 */
	public List<MixedSearchResult> search(BookType bookType, int pageNo) throws BadNetworkException;

	/**
	 * 抓取当前最新书籍信息
	 * @param searchResult
	 * @return
	 * @throws BadNetworkException 
	 */
	public MixedBookDesc catchBookDesc(MixedSearchResult searchResult) throws BadNetworkException;

	/**
	 * 加载目录
	 * @param desc
	 * 
	 * @throws BadNetworkException 
	 */
	public void loadBookCatalog(MixedBookDesc desc) throws BadNetworkException;

	/**
	 * 抓取章节
	 * @param catalog
	 * @return
	 * @throws BadNetworkException 
	 */
	public MixedBookChapter catchChapter(MixedBookCatalog catalog) throws BadNetworkException;

	/**
	 * 批量检测更新
	 * @param descList
	 * @throws BadNetworkException 
	 */
	public void updateBookDesc(List<MixedBookDesc> descList) throws BadNetworkException;

	/**
	 * 
	 * @param desc
	 * @return
	 * @throws BadNetworkException 
	 */
	public List<MixedBookSource> catchBookSource(MixedBookDesc desc) throws BadNetworkException;

}
