/*
 * Tests BookCatcher's offline download end to end on the Baidu channel, once with external storage
 * mounted and once with it removed. With storage mounted the chapters go to files under
 * BookCatch/chapter/<bookId>; without it they go to database rows. Progress records the callbacks,
 * and download() waits on its latch, then sorts the reported positions, because the chapter
 * threads report in any order. Each test then reads chapters back with the server stopped, checks
 * the offline range and size, and deletes the copies. The server is restarted in finally so that
 * it is there for later calls.
 */
package com.melneza.bookcatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.melneza.bookcatch.callback.ProgressCallback;
import com.melneza.bookcatch.vo.BookCatalog;
import com.melneza.bookcatch.vo.BookChapter;
import com.melneza.bookcatch.vo.BookDesc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** J11: chapters downloaded for offline reading, to the SD card or the database, and read back. */
public class OfflineDownloadTest extends StandInTestCase {

    @Test
    public void downloadToSdCardIsReadWithTheServerStopped() throws Exception {
        // Mounts external storage and registers free space for its directory, so the download
        // check and the writer see room on the card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // before is a separate read of the stored book, taken ahead of the download and saved
        // again later.
        BookDesc desc = storedBaiduBook("雾城");
        BookDesc before = BookCatcher.findBookInStoreById(desc.getId(), BookChannel.BAIDU, app);
        List<BookCatalog> catalogs = desc.getCatalogs();

        // the rest of the book, from the eighth chapter
        assertTrue(BookCatcher.downloadCheck(desc, catalogs.get(7), -1, app));
        Progress progress = download(desc, catalogs.get(7), -1);
        // Progress reports a position that runs from the start index 7 up to 12, one past the last
        // entry; complete reports the five chapters written.
        assertEquals(Arrays.asList(7, 8, 9, 10, 11, 12), progress.completed);
        assertEquals(Collections.singletonList(5), progress.completes);
        File dir = new File(Environment.getExternalStorageDirectory(), "BookCatch/chapter/" + desc.getId());
        // Five files are in the book's folder and no chapter rows are in the database: with a
        // card, content goes only to files.
        assertEquals(5, dir.list().length);
        assertEquals(0, rows(BookChapter.class, desc));

        // The range for the entries 7 to 11 is {7, 12}, and the last copy is named with its number
        // 12.
        assertTrue(Arrays.equals(new int[] {7, 12}, BookCatcher.getOfflineCatalogRange(desc, app)));
        assertEquals("12. 第12章 雾散", BookCatcher.findLastOfflineCatalog(desc, app));
        // a range apart from the offline one does not pass the check
        assertFalse(BookCatcher.downloadCheck(desc, catalogs.get(0), 3, app));
        // Entry 4 with size 3 covers entries 4 to 6, ending just before the offline copies begin,
        // and it passes.
        assertTrue(BookCatcher.downloadCheck(desc, catalogs.get(4), 3, app));
        // saving a copy taken before the download keeps the offline fields
        BookCatcher.saveBook(before, app);
        BookDesc reader = BookCatcher.findBookInStoreById(desc.getId(), BookChannel.BAIDU, app);
        assertEquals(1, reader.getHasOffline());
        assertEquals(5, reader.getOfflineSize());

        // With the server stopped, the catalog, the offline flags and the chapter text can only
        // come from local data.
        server.stop();
        try {
            BookCatcher.loadBookCatalog(reader, app);
            // matchOfflineChapters sets offline to 1 on entries 7 to 11 only.
            BookCatcher.matchOfflineChapters(reader, app);
            List<Integer> offline = new ArrayList<>();
            for (BookCatalog catalog : reader.getCatalogs()) {
                offline.add(catalog.getOffline());
            }
            assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1), offline);
            BookChapter last = BookCatcher.catchChapter(reader, reader.getCatalogs().get(11), app);
            assertEquals("　　第12章 雾散\n　　那天早上雾城没有起雾，陈默把卷宗补齐，放回了档案室。\n　　", last.getContent());
            assertFalse(last.getParseError());
            assertEquals("第11章 真相", BookCatcher.prevChapter(reader, last, app).getTitle());
        } finally {
            server.start();
        }

        // The five copies fill getOfflineCatalogs, and locationCatalog maps a copy back to the
        // very same object in the online catalog.
        BookCatcher.loadBookCatalogOffline(reader, app);
        List<BookCatalog> copies = reader.getOfflineCatalogs();
        assertEquals(5, copies.size());
        assertEquals("第8章 歌声", copies.get(0).getTitle());
        assertSame(reader.getCatalogs().get(7), BookCatcher.locationCatalog(reader, copies.get(0)));

        // the copies are gone when the call returns, so a new download into the folder is kept
        BookCatcher.deleteOfflineData(reader, app);
        assertFalse(dir.exists());
        // With a null start and size 2, two chapters are written into the folder that was just
        // removed.
        assertEquals(Collections.singletonList(2), download(reader, null, 2).completes);
        assertEquals(2, dir.list().length);

        BookCatcher.deleteBookById(desc.getId(), app);
        // The cleanup after deleteBookById is awaited by polling until the catalog rows and the
        // folder are gone.
        BookShelfTest.awaitZero(() -> rows(BookCatalog.class, desc));
        BookShelfTest.awaitZero(() -> dir.exists() ? 1 : 0);
    }

    @Test
    public void downloadWithoutSdCardGoesToTheDatabase() throws Exception {
        // With the card removed, the chapters go to database rows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // a book only described: the download puts it on the shelf and loads its catalog
        BookDesc desc = BookCatcher.catchBookDesc(baiduResult("青锋"), app);
        // A null start with size 3 reports progress from 0 to 3, writes three chapter rows, and
        // puts the book on the shelf.
        Progress progress = download(desc, null, 3);
        assertEquals(Arrays.asList(0, 1, 2, 3), progress.completed);
        assertEquals(Collections.singletonList(3), progress.completes);
        assertEquals("青锋剑影", BookCatcher.findBookInStore(app).get(0).getBookName());
        assertEquals(3, rows(BookChapter.class, desc));

        server.stop();
        try {
            BookChapter second = BookCatcher.catchChapter(desc, desc.getCatalogs().get(1), app);
            assertTrue(second.getContent().contains("渡口的茶棚里坐着三个佩刀的汉子"));
        } finally {
            server.start();
        }

        // a request overlapping the copies fetches only what is missing; one inside them nothing
        assertEquals(Arrays.asList(3, 4), download(desc, desc.getCatalogs().get(1), 3).completed);
        Progress inside = download(desc, desc.getCatalogs().get(1), 1);
        // Entries 1 to 1 are all copied already, so nothing is fetched and complete reports 0.
        assertEquals(Collections.singletonList(0), inside.completes);
        assertEquals(4, BookCatcher.findBookInStoreById(desc.getId(), BookChannel.BAIDU, app).getOfflineSize());
        assertEquals(4, rows(BookChapter.class, desc));
        // the online catalog and the offline copies of the first four chapters
        assertEquals(9, rows(BookCatalog.class, desc));
        // no context, as the first call after the database is closed
        BookCatcher.closeDatabase();
        // Even with a null Context, the four chapter rows and the four catalog copies are removed;
        // the five online catalog rows stay, the range is {0, 0}, and hasOffline is 0.
        BookCatcher.deleteOfflineData(desc, null);
        assertEquals(0, rows(BookChapter.class, desc));
        assertEquals(5, rows(BookCatalog.class, desc));
        assertTrue(Arrays.equals(new int[] {0, 0}, BookCatcher.getOfflineCatalogRange(desc, app)));
        assertNull(BookCatcher.findLastOfflineCatalog(desc, app));
        assertEquals(0, BookCatcher.findBookInStoreById(desc.getId(), BookChannel.BAIDU, app).getHasOffline());

        // a request around the copies fetches and counts only the chapters on either side of them,
        // and its progress passes over them to the end
        download(desc, desc.getCatalogs().get(2), 1);
        Progress around = download(desc, desc.getCatalogs().get(1), -1);
        assertEquals(Collections.singletonList(3), around.completes);
        // Entries 1, 3 and 4 are fetched, so complete reports 3, and progress skips the copied
        // entry 2 on its way to 5.
        assertEquals(Arrays.asList(1, 3, 4, 5), around.completed);
        assertEquals(4, BookCatcher.findBookInStoreById(desc.getId(), BookChannel.BAIDU, app).getOfflineSize());
        assertEquals(4, rows(BookChapter.class, desc));
        BookCatcher.loadBookCatalogOffline(desc, app);
        // The offline copies now cover entries 1 to 4 in order.
        assertEquals(titles(desc.getCatalogs().subList(1, 5)), titles(desc.getOfflineCatalogs()));
    }

    /**
     * Starts the download and waits up to 20 seconds for complete; begin must have fired exactly
     * once by then.
     */
    private Progress download(BookDesc desc, BookCatalog from, int size) throws Exception {
        Progress progress = new Progress();
        BookCatcher.downloadBook(desc, from, size, progress, app);
        assertTrue("download completes", progress.done.await(20, TimeUnit.SECONDS));
        assertEquals(1, progress.begins);
        Collections.sort(progress.completed);
        return progress;
    }

    /** Records the download's callbacks; the chapter threads report concurrently. */
    private static class Progress implements ProgressCallback {
        /**
         * These are synchronized lists, because the chapter threads add to them concurrently.
         */
        final List<Integer> completed = Collections.synchronizedList(new ArrayList<>());
        final List<Integer> completes = Collections.synchronizedList(new ArrayList<>());
        /**
         * The latch is released by the first call to complete.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * begins is a plain int and is read only after the latch wait.
         */
        int begins;

        @Override
        public void begin() {
            begins++;
        }

        @Override
        public void progress(int completed, int total, int now) {
            this.completed.add(completed);
        }

        @Override
        public void complete(int size) {
            completes.add(size);
            done.countDown();
        }

        @Override
        public void success() {
        }

        @Override
        public void failure(Exception e) {
        }
    }
}
