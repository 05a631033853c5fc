/*
 * Tests the Sogou channel through BookCatcher against the server's book data: search paging that
 * drops entries without md, descriptions that bring their catalog and refresh a stored book,
 * catalog loading that falls back to stored rows when the server stops, chapter navigation, and
 * the batch update check. Helpers find a single search hit, shelve a book, read the stored book,
 * and read its SogouBookCatalog rows straight from the database template. This lets each test
 * compare the server data, the returned objects and the persisted rows.
 */
package com.melneza.bookcatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melneza.bookcatch.sogou.vo.SogouBookCatalog;
import com.melneza.bookcatch.sogou.vo.SogouBookDesc;
import com.melneza.bookcatch.sogou.vo.SogouSearchResult;
import com.melneza.bookcatch.vo.BookCatalog;
import com.melneza.bookcatch.vo.BookChapter;
import com.melneza.bookcatch.vo.BookDesc;
import com.melneza.bookcatch.vo.SearchResult;
import com.melneza.sqlite.Predicate;

import java.util.List;

import org.junit.Test;

import standin.BookData;

public class SogouChannelTest extends StandInTestCase {

    /**
     * Requires exactly one hit on page 1 and returns it typed as SogouSearchResult.
     */
    private SogouSearchResult find(String keyword) throws Exception {
        List<SearchResult> found = BookCatcher.search(BookChannel.SOGOU, keyword, 1);
        assertEquals(1, found.size());
        return (SogouSearchResult) found.get(0);
    }

    /** Catches the book's description and keeps it on the shelf. */
    private BookDesc shelve(String keyword) throws Exception {
        BookDesc desc = BookCatcher.catchBookDesc(find(keyword), app);
        assertTrue(BookCatcher.saveBook(desc, app));
        return desc;
    }

    /**
     * Reads a book's catalog rows directly from the database, ordered by _INDEX, without going
     * through BookCatcher's loading.
     */
    private List<SogouBookCatalog> storedRows(String bookId) {
        return BookCatcher.template(app).findList(Predicate.where("bookId").eq(bookId).asc("_INDEX"),
                SogouBookCatalog.class);
    }

    private BookDesc stored(BookDesc desc) {
        return BookCatcher.findBookInStoreById(desc.getId(), BookChannel.SOGOU, app);
    }

    @Test
    public void searchPagesDropEntriesWithoutMd() throws Exception {
        // Two books of this author are on Sogou, one a page; the second has no md and is dropped.
        List<SearchResult> first = BookCatcher.search(BookChannel.SOGOU, "燕南飞", 1);
        assertEquals(1, first.size());
        SogouSearchResult book = (SogouSearchResult) first.get(0);
        assertEquals("青锋剑影", book.getBookName());
        assertEquals("燕南飞", book.getAuthor());
        assertEquals("连载", book.getStatus());
        assertEquals("墨香书屋", book.getSourceLabel());
        assertEquals(server.base() + "/sogou/img/b01.png", book.getImageUrl());
        // The md must be non-empty; a later description carries the same md as its search result.
        assertFalse(book.getMd().isEmpty());
        // Each page holds one book and the second book is dropped, so page 2 comes back empty.
        assertTrue(BookCatcher.search(BookChannel.SOGOU, "燕南飞", 2).isEmpty());
        assertTrue(BookCatcher.search(BookChannel.SOGOU, "迷途客栈", 1).isEmpty());

        // An empty keyword asks nothing: even with the service down it answers no books.
        server.stop();
        assertTrue(BookCatcher.search(BookChannel.SOGOU, "", 1).isEmpty());
    }

    @Test
    public void descriptionBringsCatalogAndRefreshesStoredBook() throws Exception {
        BookData.Book data = server.data().book("b01");
        SogouSearchResult result = find("青锋剑影");
        // The description comes with its catalog, and the catalog rows are written, yet the stored
        // book's isStore stays 0 until saveBook.
        SogouBookDesc desc = (SogouBookDesc) BookCatcher.catchBookDesc(result, app);
        assertEquals(titles(data), titles(desc.getCatalogs()));
        assertEquals("5", desc.getChaptersCount());
        assertEquals("第五章 青锋初鸣", desc.getLastChapterTitle());
        assertEquals(result.getMd(), desc.getMd());
        assertEquals(0, stored(desc).getIsStore());
        assertEquals(titles(data), titles(storedRows(desc.getId())));

        assertTrue(BookCatcher.saveBook(desc, app));
        data.addChapter("第六章 归乡", "秦川回到山门，师父站在老松下等他。");
        // The same result with a sixth chapter on the server keeps the stored id and sets
        // hasUpdated to 1; the stored count, last title and catalog rows all move to six.
        BookDesc again = BookCatcher.catchBookDesc(result, app);
        assertEquals(desc.getId(), again.getId());
        assertEquals(1, again.getHasUpdated());
        assertEquals("6", stored(desc).getChaptersCount());
        assertEquals("第六章 归乡", stored(desc).getLastChapterTitle());
        assertEquals(titles(data), titles(storedRows(desc.getId())));
    }

    @Test
    public void catalogLoadsOnlineAndFallsBackToStoredRows() throws Exception {
        // The book is read back from the store before its catalog is loaded, so the load starts
        // from the persisted fields.
        BookDesc desc = stored(shelve("雾城疑案"));
        BookData.Book data = server.data().book("b04");
        BookCatcher.loadBookCatalog(desc, app);
        assertEquals(titles(data), titles(desc.getCatalogs()));
        assertEquals(12, storedRows(desc.getId()).size());

        // The thirteenth chapter exists only on the server, which then stops, so the load falls
        // back to the twelve stored rows, still linked through prevCatalog.
        data.addChapter("第13章 余波", "雾散之后，小城又恢复了往日的安静。");
        server.stop();
        BookDesc offline = stored(desc);
        BookCatcher.loadBookCatalog(offline, app);
        List<BookCatalog> catalogs = offline.getCatalogs();
        assertEquals(12, catalogs.size());
        assertEquals("第12章 雾散", catalogs.get(11).getTitle());
        assertEquals("第1章 雾起", catalogs.get(1).getPrevCatalog().getTitle());
    }

    @Test
    public void chaptersReadOnlineWithNeighbours() throws Exception {
        BookData.Book data = server.data().book("b03");
        BookDesc desc = BookCatcher.catchBookDesc(find("长安月下"), app);
        List<BookCatalog> catalogs = desc.getCatalogs();

        BookChapter first = BookCatcher.catchChapter(desc, catalogs.get(0), app);
        assertEquals("第一章 上元灯会", first.getTitle());
        // The content is compared exactly with the server text; the previous chapter of the first
        // entry and the next chapter of entry 3, the last, are null.
        assertEquals(data.chapters.get(0).text, first.getContent());
        BookChapter second = BookCatcher.nextChapter(desc, first, app);
        assertEquals(data.chapters.get(1).text, second.getContent());
        assertEquals(data.chapters.get(0).text, BookCatcher.prevChapter(desc, second, app).getContent());
        assertNull(BookCatcher.prevChapter(desc, first, app));
        BookChapter last = BookCatcher.catchChapter(desc, catalogs.get(3), app);
        assertEquals(data.chapters.get(3).text, last.getContent());
        assertNull(BookCatcher.nextChapter(desc, last, app));
    }

    @Test
    public void updateCheckFlagsOnlyBooksWhoseChapterCountChanged() throws Exception {
        BookDesc changed = shelve("青锋剑影");
        BookDesc same = shelve("旧梦如烟");
        BookData.Book data = server.data().book("b01");
        // Only b01 gets a sixth chapter, so only that book is flagged, recounted and given new
        // rows; the other keeps its four rows and hasUpdated 0.
        data.addChapter("第六章 归乡", "秦川回到山门，师父站在老松下等他。");

        BookCatcher.updateBookOnline(BookCatcher.findBookInStore(app), app);
        assertEquals(1, stored(changed).getHasUpdated());
        assertEquals("6", stored(changed).getChaptersCount());
        assertEquals(titles(data), titles(storedRows(changed.getId())));
        assertEquals(0, stored(same).getHasUpdated());
        assertEquals(4, storedRows(same.getId()).size());
    }
}
