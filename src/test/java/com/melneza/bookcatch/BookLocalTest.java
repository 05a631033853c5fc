/*
 * Walks local-file books through BookLocal with a null Context. It covers saving and existence
 * checks by file path, catalogs with begin and end positions, last read position and progress,
 * bookmarks, shelf ordering and deletion. A second book stays on the shelf throughout to show that
 * ordering and deletion touch only the intended book.
 */
package com.melneza.bookcatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melneza.bookcatch.local.vo.LocalBookCatalog;
import com.melneza.bookcatch.local.vo.LocalBookDesc;
import com.melneza.bookcatch.vo.BookDesc;
import com.melneza.bookcatch.vo.BookMark;
import com.melneza.sqlite.Predicate;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** J16: local (file) books through BookLocal, on the shipped schema. */
public class BookLocalTest extends StandInTestCase {

    @Test
    public void localBookOnTheShelf() throws Exception {
        // Empty input is refused: checkBookExist of an empty path is false, and saveBook with an
        // empty name returns null instead of a row.
        assertFalse(BookLocal.checkBookExist(""));
        assertNull(BookLocal.saveBook("", "/sdcard/a.txt"));
        LocalBookDesc desc = BookLocal.saveBook("本地书", "/sdcard/a.txt");
        LocalBookDesc other = BookLocal.saveBook("另一本", "/sdcard/b.txt");
        assertTrue(BookLocal.checkBookExist("/sdcard/a.txt"));
        assertFalse(BookLocal.checkBookExist("/sdcard/c.txt"));

        BookLocal.saveBookCatalogs(desc, Arrays.asList(new LocalBookCatalog("第一章", 0, 100),
                new LocalBookCatalog("第二章", 100, 250), new LocalBookCatalog("第三章", 250, 400)));
        List<LocalBookCatalog> catalogs = BookLocal.findBookCatalogs(desc);
        assertEquals(Arrays.asList("第一章", "第二章", "第三章"), Arrays.asList(catalogs.get(0).getTitle(),
                catalogs.get(1).getTitle(), catalogs.get(2).getTitle()));
        // Catalog indexes follow list order from 0, so the third chapter gets index 2.
        assertEquals(2, catalogs.get(2).getIndex());
        assertEquals(250, catalogs.get(2).getBeginPosition());
        assertEquals(400, catalogs.get(2).getEndPosition());

        BookLocal.saveLastReadPosition(desc, 180, 45);
        LocalBookDesc stored = (LocalBookDesc) BookCatcher.findBookInStoreById(desc.getId(), BookChannel.LOCAL, null);
        // The call stored 180 as lastReadPosition and 45 as progress, read back here from the
        // stored row.
        assertEquals(180, stored.getLastReadPosition());
        assertEquals(45, stored.getProgress());
        assertEquals("/sdcard/a.txt", stored.getFilePath());

        // a second save at the same spot updates the mark instead of adding one
        BookLocal.saveBookMark(desc, catalogs.get(1), 20, "内容");
        BookLocal.saveBookMark(desc, catalogs.get(1), 20, "新内容");
        Thread.sleep(5); // marks are ordered by their time, newest first
        BookLocal.saveBookMark(desc, catalogs.get(2), 5, "第三章的书签");
        List<BookMark> marks = BookLocal.findBookMarkList(desc);
        // Two marks remain. The second save at index 1, position 20 replaced the first, and the
        // newest mark, at index 2, comes first.
        assertEquals(2, marks.size());
        assertEquals("第三章的书签", marks.get(0).getContent());
        assertEquals("新内容", marks.get(1).getContent());
        assertEquals(1, marks.get(1).getIndex());
        BookLocal.deleteBookMark(marks.get(0));
        assertEquals(1, BookLocal.findBookMarkList(desc).size());

        // the last operated book leads the shelf, a pinned one comes before the others
        BookLocal.recordBookOper(other);
        assertEquals(other.getId(), BookCatcher.findBookInStore(null).get(0).getId());
        // Pinning desc puts it ahead of other, even though other was operated on last, and sets
        // its isTop to 1.
        BookLocal.setBookTop(desc, true);
        List<BookDesc> shelf = BookCatcher.findBookInStore(null);
        assertEquals(desc.getId(), shelf.get(0).getId());
        assertEquals(1, shelf.get(0).getIsTop());

        // deleting the book takes its catalogs and marks along
        BookLocal.deleteBook(desc);
        assertFalse(BookLocal.checkBookExist("/sdcard/a.txt"));
        // Mark removal is polled for up to 100 rounds of 50 ms, five seconds in all, because the
        // test does not assume it has finished when deleteBook returns.
        for (int i = 0; i < 100 && !BookLocal.findBookMarkList(desc).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(BookLocal.findBookCatalogs(desc).isEmpty());
        assertTrue(BookLocal.findBookMarkList(desc).isEmpty());
        assertNotNull(BookCatcher.findBookInStoreById(other.getId(), BookChannel.LOCAL, null));
        // One LOCAL row is left, the other book, counted directly through the SQLite template.
        assertEquals(1, BookCatcher.template(app).count(Predicate.where("CHANNEL").eq(BookChannel.LOCAL), LocalBookDesc.class));
    }
}
