package com.melneza.bookcatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jie.book.noverls.utils.BondHelper;
import com.melneza.bookcatch.local.vo.LocalBookCatalog;
import com.melneza.bookcatch.local.vo.LocalBookDesc;
import com.melneza.bookcatch.vo.BookMark;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(StandInRunner.class)
public class BookLocalTest {

    @Before
    public void setUp() {
        BondHelper.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        BookCatcher.closeDatabase();
    }

    @Test
    public void localBookLifecycle() throws Exception {
        assertFalse(BookLocal.checkBookExist(""));
        assertNull(BookLocal.saveBook("", "/sdcard/a.txt"));
        LocalBookDesc desc = BookLocal.saveBook("本地书", "/sdcard/a.txt");
        assertTrue(BookLocal.checkBookExist("/sdcard/a.txt"));
        assertFalse(BookLocal.checkBookExist("/sdcard/b.txt"));

        BookLocal.saveBookCatalogs(desc, Arrays.asList(new LocalBookCatalog("第一章", 0, 100),
                new LocalBookCatalog("第二章", 100, 250), new LocalBookCatalog("第三章", 250, 400)));
        List<LocalBookCatalog> catalogs = BookLocal.findBookCatalogs(desc);
        assertEquals(3, catalogs.size());
        assertEquals("第二章", catalogs.get(1).getTitle());
        assertEquals(100, catalogs.get(1).getBeginPosition());

        BookLocal.saveBookMark(desc, catalogs.get(1), 20, "内容");
        BookLocal.saveBookMark(desc, catalogs.get(1), 20, "新内容");
        List<BookMark> marks = BookLocal.findBookMarkList(desc);
        assertEquals(1, marks.size());
        assertEquals("新内容", marks.get(0).getContent());
    }
}
