/*
 * Contract for fetching Sogou books in stages: search gives results, catchBookDesc turns one into
 * a description, loadBookCatalog and updateBookDesc refresh a description in place, and
 * catchChapter fetches text for one catalog entry. Every step may throw BadNetworkException.
 */
package com.melneza.bookcatch.sogou;

import com.melneza.bookcatch.sogou.vo.SogouBookCatalog;
import com.melneza.bookcatch.sogou.vo.SogouBookChapter;
import com.melneza.bookcatch.sogou.vo.SogouBookDesc;
import com.melneza.bookcatch.sogou.vo.SogouSearchResult;
import com.melneza.common.exception.BadNetworkException;

import java.util.List;

public interface SogouBookCatcher {
	public List<SogouSearchResult> search(String bookName, int pageNo) throws BadNetworkException;

	public SogouBookDesc catchBookDesc(SogouSearchResult searchResult) throws BadNetworkException;

	public void loadBookCatalog(SogouBookDesc desc) throws BadNetworkException;

	public SogouBookChapter catchChapter(SogouBookCatalog catalog) throws BadNetworkException;

	public void updateBookDesc(SogouBookDesc desc) throws BadNetworkException;
}
