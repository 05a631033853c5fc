/*
 * Tests the shelf, the keep shelf and bookmarks through BookCatcher, using books fetched through
 * the BAIDU channel plus local books. It checks sort order, stored reading state and the removal
 * of catalogs and marks when a book is deleted. Each test builds its data with BookCatcher calls
 * and reads it back through the same calls, or through template(app) and rows(...), which come
 * from StandInTestCase. Short sleeps between writes give each write its own timestamp, because
 * timestamps decide the order. Deletions are checked with awaitZero, since their row cleanup
 * finishes in the background.
 */
package com.melneza.bookcatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.melneza.bookcatch.baidu.vo.BaiduSearchResult;
import com.melneza.bookcatch.vo.BookCatalog;
import com.melneza.bookcatch.vo.BookChapter;
import com.melneza.bookcatch.vo.BookDesc;
import com.melneza.bookcatch.vo.BookMark;
import com.melneza.sqlite.Predicate;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/** J9 bookshelf, J12 keep shelf and J14 bookmarks, on books found through Baidu search. */
public class BookShelfTest extends StandInTestCase {

    /**
     * Milliseconds in one day. It is a long because 30 * DAY = 2,592,000,000, which is already
     * above Integer.MAX_VALUE.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Follows one shelf from start to end. The pinned book stays first, and the other BAIDU books
     * follow in order of their latest activity: a save, a detected chapter update, or
     * recordBookOper. The local book is listed last here, although it was saved last.
     */
    @Test
    public void shelfKeepsOrderAndDeletesWithCatalogs() throws Exception {
        BaiduSearchResult sword = baiduResult("青锋");
        // Before anything is saved, the search result is not found on the shelf.
        assertFalse(BookCatcher.checkIfExists(sword, app));
        BookDesc a = BookCatcher.catchBookDesc(sword, app);
        // A second catch of the same search result gives a separate BookDesc. It is used below to
        // show that lookup matches the book itself, not the object.
        BookDesc copy = BookCatcher.catchBookDesc(sword, app);
        // findIfExists returns null until the book has been saved.
        assertNull(BookCatcher.findIfExists(a, app));
        BookCatcher.saveBook(a, app);
        // Without these 2 ms pauses, two saves could share a timestamp, and the expected shelf
        // order would depend on ties.
        Thread.sleep(2);
        BookDesc b = storedBaiduBook("雾城");
        Thread.sleep(2);
        BookDesc c = BookCatcher.catchBookDesc(baiduResult("长安"), app);
        BookCatcher.saveBook(c, app);

        assertTrue(BookCatcher.checkIfExists(sword, app));
        // checkIfExists also marks the search result it was given as already stored.
        assertTrue(sword.getIsAlreadyStored());
        // found by gid and channel, whatever the local id
        assertEquals(a.getId(), BookCatcher.findIfExists(copy, app).getId());
        // Once pinned, a stays at the head of the shelf through every later reordering in this
        // test.
        BookCatcher.setBookTop(a, true, app);
        BookLocal.saveBook("本地书", "/sdcard/a.txt");
        assertEquals(Arrays.asList("青锋剑影", "长安月下", "雾城疑案", "本地书"), shelfNames(BookCatcher.findBookInStore(app)));

        // 长安月下 gets a new chapter and sorts ahead; the book read last still comes first after the pinned one
        server.data().book("b03").addChapter("第五章 归途", "天亮了。");
        // After the server adds a chapter, the next catch reports hasUpdated 1, and that alone
        // moves 长安月下 ahead of 雾城疑案.
        assertEquals(1, BookCatcher.catchBookDesc(baiduResult("长安"), app).getHasUpdated());
        Thread.sleep(2);
        // Recording an operation on b after that update makes b the most recently touched book, so
        // it overtakes 长安月下.
        BookCatcher.recordBookOper(b, app);
        assertEquals(Arrays.asList("青锋剑影", "雾城疑案", "长安月下", "本地书"), shelfNames(BookCatcher.findBookInStore(app)));

        // the read position is stored, and an older copy picks it up
        BookDesc reader = BookCatcher.findBookInStoreById(b.getId(), BookChannel.BAIDU, app);
        BookCatcher.loadBookCatalog(reader, app);
        // Catalog index 2 is the third chapter, the one whose title 第3章 证人 is asserted below.
        BookChapter third = BookCatcher.catchChapter(reader, reader.getCatalogs().get(2), app);
        BookCatcher.saveLastReadPosition(reader, third, 12, app);
        // refreshBook fills b's last-read index, title, position and chapter content from the
        // saved row.
        BookCatcher.refreshBook(b, app);
        assertEquals(Integer.valueOf(2), b.getLastReadIndex());
        assertEquals("第3章 证人", b.getLastReadTitle());
        assertEquals(12, b.getLastReadPosition());
        assertEquals(third.getContent(), b.getLastReadContent());

        // the shelf outlives a closed database
        BookCatcher.closeDatabase();
        // The test expects the next query after closeDatabase to work and still return all four
        // books.
        assertEquals(4, BookCatcher.findBookInStore(app).size());

        BookCatcher.deleteBook(b, app);
        assertNull(BookCatcher.findBookInStoreById(b.getId(), BookChannel.BAIDU, app));
        // Catalog rows of a deleted book disappear asynchronously, so the count is polled instead
        // of asserted at once.
        awaitZero(() -> rows(BookCatalog.class, b));
        assertEquals(Arrays.asList("青锋剑影", "长安月下", "本地书"), shelfNames(BookCatcher.findBookInStore(app)));
        // deleteBookById returns true for a stored id, and afterwards the book's search result no
        // longer counts as existing.
        assertTrue(BookCatcher.deleteBookById(c.getId(), app));
        assertFalse(BookCatcher.checkIfExists(baiduResult("长安"), app));
    }

    /**
     * clearTempBook removes books that were caught and had a catalog loaded but were never saved
     * (isStore 0), together with their catalog rows. Saved books keep their rows.
     */
    @Test
    public void temporaryBooksAreClearedWhenTheLibraryLoads() throws Exception {
        BookDesc kept = storedBaiduBook("青锋");
        // Loading a catalog for an unsaved book still writes the book row with isStore 0 and its
        // four catalog rows, but the book stays off the shelf.
        BookDesc browsed = BookCatcher.catchBookDesc(baiduResult("旧梦"), app);
        BookCatcher.loadBookCatalog(browsed, app);
        assertEquals(0, BookCatcher.findBookInStoreById(browsed.getId(), BookChannel.BAIDU, app).getIsStore());
        assertEquals(4, rows(BookCatalog.class, browsed));
        assertEquals(Collections.singletonList("青锋剑影"), shelfNames(BookCatcher.findBookInStore(app)));

        // what the class load runs
        Method clear = BookCatcher.class.getDeclaredMethod("clearTempBook", Context.class);
        // setAccessible lets the reflective call go through whatever the method's visibility is.
        clear.setAccessible(true);
        // The null receiver works only because clearTempBook is static.
        clear.invoke(null, app);
        awaitZero(() -> rows(BookCatalog.class, browsed));
        assertNull(BookCatcher.findBookInStoreById(browsed.getId(), BookChannel.BAIDU, app));
        // The saved book keeps all five of its catalog rows.
        assertEquals(5, rows(BookCatalog.class, kept));
        assertNotNull(BookCatcher.findBookInStoreById(kept.getId(), BookChannel.BAIDU, app));
    }

    /**
     * Keep periods are counted in days from the put time. Extending a running period keeps its put
     * time, while keeping an expired book again starts a new period from now.
     */
    @Test
    public void keepShelfHoldsBooksForDays() throws Exception {
        BookDesc a = storedBaiduBook("青锋");
        BookDesc b = storedBaiduBook("雾城");
        // Moving a book to keep takes it off the main shelf.
        BookCatcher.moveBookToKeep(a, 7, app);
        Thread.sleep(2);
        BookCatcher.moveBookToKeep(b, 3, app);
        assertEquals(Arrays.asList("青锋剑影", "雾城疑案"), shelfNames(BookCatcher.findBookInKeep(app)));
        assertEquals(2, BookCatcher.findBookCountInKeep(app));
        assertTrue(BookCatcher.findBookInStore(app).isEmpty());

        // a running period is lengthened from the day the book was put aside
        long put = a.getKeepPutTime();
        // updateBookKeepTime returns the books it changed. The new expire time is put + 30 * DAY,
        // not now + 30 days.
        assertEquals(Collections.singletonList(a), BookCatcher.updateBookKeepTime(Collections.singletonList(a), 30, app));
        BookDesc kept = BookCatcher.findBookInKeep(app).get(0);
        assertEquals(30, kept.getKeepDurationTime());
        assertEquals(put, kept.getKeepPutTime());
        assertEquals(put + 30 * DAY, kept.getKeepExpireTime());
        // No kept book has expired yet, so the expired-title query gives null.
        assertNull(BookCatcher.findKeepTimeExpireBookTitle(app));

        // 雾城疑案 was put aside four days ago for three
        ContentValues past = new ContentValues();
        // Moving both stored times back four days makes a three-day keep end one day before now:
        // expire = (put − 4 days) + 3 days = now − 1 day.
        past.put("KEEPPUTTIME", b.getKeepPutTime() - 4 * DAY);
        past.put("KEEPEXPIRETIME", b.getKeepExpireTime() - 4 * DAY);
        BookCatcher.template(app).update(BookDesc.class, past, Predicate.where("ID").eq(b.getId()));
        assertEquals("雾城疑案", BookCatcher.findKeepTimeExpireBookTitle(app));
        // The expired book is now listed ahead of the one still running.
        assertEquals(Arrays.asList("雾城疑案", "青锋剑影"), shelfNames(BookCatcher.findBookInKeep(app)));

        // kept again, the expired book starts a new period from now
        BookDesc expired = BookCatcher.findBookInKeep(app).get(0);
        long before = System.currentTimeMillis();
        // The put time is reset to the moment of this call, so expire = new put + 2 * DAY.
        BookCatcher.moveBookToKeep(expired, 2, app);
        assertTrue(expired.getKeepPutTime() >= before);
        assertEquals(expired.getKeepPutTime() + 2 * DAY, expired.getKeepExpireTime());
        assertNull(BookCatcher.findKeepTimeExpireBookTitle(app));

        // Moving a book back to the store also resets its keep duration to 0.
        BookCatcher.moveBookToStore(a, app);
        assertEquals(Collections.singletonList("青锋剑影"), shelfNames(BookCatcher.findBookInStore(app)));
        assertEquals(1, BookCatcher.findBookCountInKeep(app));
        assertEquals(0, BookCatcher.findBookInStoreById(a.getId(), BookChannel.BAIDU, app).getKeepDurationTime());

        // a local book is listed in keep as it is counted there
        BookCatcher.moveBookToKeep(BookLocal.saveBook("本地书", "/sdcard/a.txt"), 7, app);
        assertEquals(Arrays.asList("雾城疑案", "本地书"), shelfNames(BookCatcher.findBookInKeep(app)));
        assertEquals(2, BookCatcher.findBookCountInKeep(app));
    }

    /**
     * Saving a mark at the same chapter and position again renews the existing mark. Lists come
     * newest first, so the renewed mark at 10 in the fourth chapter heads the list.
     */
    @Test
    public void bookmarksNewestFirstAndGoneWithTheBook() throws Exception {
        BookDesc desc = storedBaiduBook("雾城");
        List<BookCatalog> catalogs = desc.getCatalogs();
        BookChapter first = BookCatcher.catchChapter(desc, catalogs.get(0), app);
        BookChapter fourth = BookCatcher.catchChapter(desc, catalogs.get(3), app);
        BookCatcher.saveBookMark(desc, first, 0, app);
        Thread.sleep(2);
        BookCatcher.saveBookMark(desc, fourth, 10, app);
        Thread.sleep(2);
        BookCatcher.saveBookMark(desc, first, 20, app);
        Thread.sleep(2);
        // the same spot again: the mark is renewed, not added
        BookCatcher.saveBookMark(desc, fourth, 10, app);

        List<BookMark> marks = BookCatcher.findBookMarkList(desc, app);
        assertEquals(3, marks.size());
        // Catalog indexes follow the list order: 3 for the fourth chapter, then 0 and 0 for the
        // two marks in the first.
        assertTrue(Arrays.equals(new int[] {3, 0, 0}, BookCatcher.findBookMarkIndexs(desc, app)));
        assertEquals(Arrays.asList(10L, 20L, 0L), Arrays.asList(marks.get(0).getPosition(), marks.get(1).getPosition(),
                marks.get(2).getPosition()));
        BookMark mark = marks.get(0);
        assertEquals("第4章 钟楼", mark.getTitle());
        // The oldest mark, at position 0 of the first chapter, is last in the list.
        assertEquals("第1章雾起雾城的雾总是在凌晨三点起来，陈默在窗前站到了天亮。", marks.get(2).getContent());

        // The rebuilt chapter takes its title, position and content from the mark. Its catalog is
        // the desc's own instance, and it is linked to the next catalog entry.
        BookChapter chapter = BookCatcher.convertBookMark2Chapter(desc, mark);
        assertEquals("第4章 钟楼", chapter.getTitle());
        assertEquals(10, chapter.getLastReadPosition());
        assertSame(catalogs.get(3), chapter.getCatalog());
        assertEquals("第5章 纽扣", chapter.getNextCatalog().getTitle());
        assertEquals(mark.getContent(), chapter.getContent());

        BookCatcher.deleteBookMark(mark, app);
        // Deleting one mark leaves the two marks in the first chapter.
        assertTrue(Arrays.equals(new int[] {0, 0}, BookCatcher.findBookMarkIndexs(desc, app)));
        BookCatcher.deleteBookById(desc.getId(), app);
        // Marks of a deleted book also disappear in the background, hence the polling.
        awaitZero(() -> BookCatcher.findBookMarkList(desc, app).size());
        assertEquals(0, rows(BookCatalog.class, desc));
    }

    /** Waits, for at most five seconds, for the library's background work to leave nothing behind. */
    static void awaitZero(Callable<Integer> count) throws Exception {
        // Calls count up to 100 times, 50 ms apart (about five seconds), and stops early once it
        // returns 0.
        for (int i = 0; i < 100 && count.call() != 0; i++) {
            Thread.sleep(50);
        }
        // count is called once more, so a value that is still not zero fails with its actual
        // number.
        assertEquals(0, (int) count.call());
    }

}
