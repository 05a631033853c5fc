/*
 * Declares the operations for fetching book data from the Baidu novel channel. Rank, recommend,
 * keyword search and type search return search results, which are passed to catchBookDesc to get a
 * book description with its catalog if requested. Catalog entries are then passed to catchChapter
 * for content and to catchBookSource for alternative sources. Every method may throw
 * BadNetworkException.
 */
package com.melneza.bookcatch.baidu;

import com.melneza.bookcatch.BookType;
import com.melneza.bookcatch.baidu.vo.BaiduBookCatalog;
import com.melneza.bookcatch.baidu.vo.BaiduBookChapter;
import com.melneza.bookcatch.baidu.vo.BaiduBookDesc;
import com.melneza.bookcatch.baidu.vo.BaiduBookSource;
import com.melneza.bookcatch.baidu.vo.BaiduSearchResult;
import com.melneza.common.exception.BadNetworkException;

import java.util.List;

public interface BaiduBookCatcher {
    
    public List<BaiduSearchResult> rank(int pageNo) throws BadNetworkException;
    
    public List<BaiduSearchResult> recommend(int pageNo) throws BadNetworkException;
    
    public List<BaiduSearchResult> search(String keyword) throws BadNetworkException;

    public List<BaiduSearchResult> search(String keyword, int pageNo) throws BadNetworkException;

    public List<BaiduSearchResult> search(BookType type) throws BadNetworkException;

    public List<BaiduSearchResult> search(BookType type, int pageNo) throws BadNetworkException;
    
    public BaiduBookDesc catchBookDesc(BaiduSearchResult searchResult) throws BadNetworkException;
    
    /**
     * When hasCatalog is false, only the description fields are filled.
     */
    public BaiduBookDesc catchBookDesc(BaiduSearchResult searchResult, boolean hasCatalog) throws BadNetworkException;
    
    /**
     * Fills the catalog into the given description instead of returning a new object.
     */
    public void loadBookCatalog(BaiduBookDesc bookDesc) throws BadNetworkException;
    
    public BaiduBookChapter catchChapter(BaiduBookCatalog bookCatalog) throws BadNetworkException;
    
    public List<BaiduBookSource> catchBookSource(BaiduBookDesc bookDesc, BaiduBookCatalog bookCatalog) throws BadNetworkException;

    /**
     * Returns nothing; the result of the update check is written onto the given description.
     */
    public void updateBookDesc(BaiduBookDesc bookDesc) throws BadNetworkException;
	
}
