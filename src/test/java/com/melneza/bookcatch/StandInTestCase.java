package com.melneza.bookcatch;

import android.app.Application;

import com.jie.book.noverls.utils.BondHelper;
import com.melneza.bookcatch.baidu.vo.BaiduSearchResult;
import com.melneza.bookcatch.vo.BookCatalog;
import com.melneza.bookcatch.vo.BookDesc;
import com.melneza.bookcatch.vo.SearchResult;
import com.melneza.sqlite.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.BookData;
import standin.StandInServer;

/**
 * Does the host app's part for a test: hands BondHelper the application Context and starts the
 * stand-in server with its data set as it ships. The database is closed after each test.
 */
@RunWith(StandInRunner.class)
public abstract class StandInTestCase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected StandInServer server;

    @Before
    public void startHost() throws Exception {
        BondHelper.init(RuntimeEnvironment.getApplication());
        server = StandInServer.shared();
        server.reset();
    }

    @After
    public void closeDatabase() {
        BookCatcher.closeDatabase();
    }

    /** The book names of search results, in order. */
    protected static List<String> names(List<? extends SearchResult> results) {
        List<String> names = new ArrayList<>();
        for (SearchResult result : results) {
            names.add(result.getBookName());
        }
        return names;
    }

    /** The titles of catalog entries, in order. */
    protected static List<String> titles(List<? extends BookCatalog> catalogs) {
        List<String> titles = new ArrayList<>();
        for (BookCatalog catalog : catalogs) {
            titles.add(catalog.getTitle());
        }
        return titles;
    }

    /** The chapter titles of a book as the stand-in's data holds them. */
    protected static List<String> titles(BookData.Book book) {
        List<String> titles = new ArrayList<>();
        for (BookData.Chapter chapter : book.chapters) {
            titles.add(chapter.title);
        }
        return titles;
    }

    /** The book names of shelf entries, in order. */
    protected static List<String> shelfNames(List<? extends BookDesc> books) {
        List<String> names = new ArrayList<>();
        for (BookDesc book : books) {
            names.add(book.getBookName());
        }
        return names;
    }

    /** The first Baidu search result for a keyword. */
    protected static BaiduSearchResult baiduResult(String keyword) throws Exception {
        return (BaiduSearchResult) BookCatcher.search(BookChannel.BAIDU, keyword, 1).get(0);
    }

    /** A book found on Baidu by keyword, described, put on the shelf and its catalog loaded. */
    protected BookDesc storedBaiduBook(String keyword) throws Exception {
        BookDesc desc = BookCatcher.catchBookDesc(baiduResult(keyword), app);
        BookCatcher.saveBook(desc, app);
        BookCatcher.loadBookCatalog(desc, app);
        return desc;
    }

    /** How many rows of a table belong to the book. */
    protected int rows(Class<?> type, BookDesc desc) {
        return (int) BookCatcher.template(app).count(Predicate.where("bookId").eq(desc.getId()), type);
    }
}
