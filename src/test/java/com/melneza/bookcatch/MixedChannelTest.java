/*
 * Tests the Mixed channel end to end through BookCatcher's static API: ranks, keyword and category
 * search, descriptions, refreshing a stored book, catalog loading checked by ETag, chapter
 * navigation, switching sources, the batch update check, and reading the catalog offline. Each
 * test starts from the server data as StandInTestCase resets it. Some tests then change that data
 * through server.data(), by adding a chapter or removing a book, to send the next call down a
 * different path. Books are described or saved into the database and read back through stored(),
 * so the checks cover what was persisted as well as what was returned.
 */
package com.melneza.bookcatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.melneza.bookcatch.mixed.MixedRankType;
import com.melneza.bookcatch.mixed.vo.MixedBookDesc;
import com.melneza.bookcatch.mixed.vo.MixedSearchResult;
import com.melneza.bookcatch.vo.BookCatalog;
import com.melneza.bookcatch.vo.BookChapter;
import com.melneza.bookcatch.vo.BookDesc;
import com.melneza.bookcatch.vo.BookSource;
import com.melneza.bookcatch.vo.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;

/** The Mixed channel end to end against the stand-in's /mixed service. */
public class MixedChannelTest extends StandInTestCase {

    @Test
    public void ranksFollowTheirOwnRules() throws Exception {
        // The two rank types give different names in a different order, so each type is served by
        // its own rule; only the sequence of names is pinned.
        List<SearchResult> hottest = BookCatcher.mixedRank(MixedRankType.M_ZSZRB);
        assertEquals(Arrays.asList("青锋剑影", "山海行记", "星海归途", "迷途客栈"), names(hottest));
        assertEquals(BookChannel.MIXED, hottest.get(0).getChannel());
        // Only the path suffix is compared, which leaves the host part of the image URL free.
        assertTrue(hottest.get(0).getImageUrl().endsWith("/mixed/image/img/b01.png"));
        assertEquals(Arrays.asList("山海行记", "星海归途"), names(BookCatcher.mixedRank(MixedRankType.M_ZSWJB)));
    }

    @Test
    public void keywordSearchDropsWhatTheFilterListNames() throws Exception {
        // The raw catcher call below returns a third match; going through BookCatcher with the
        // filter list removes it, while the other two keep their order.
        List<SearchResult> found = BookCatcher.search(BookChannel.MIXED, "燕南飞", 1);
        assertEquals(Arrays.asList("青锋剑影", "山海行记"), names(found));
        for (SearchResult result : found) {
            assertEquals(BookChannel.MIXED, result.getChannel());
        }
        // the catcher itself asks the view=search list and filters nothing
        List<MixedSearchResult> raw = BookCatcherFactory.createMixedBookCatcher("ua").search("燕南飞");
        // The catcher returns every view=search entry in server order, along with each entry's
        // last chapter title.
        assertEquals(Arrays.asList("青锋剑影", "山海行记", "迷途客栈"), names(raw));
        assertEquals("第五章 青锋初鸣", raw.get(0).getLastChapterTitle());
    }

    @Test
    public void categorySearchUsesTheTypesTag() throws Exception {
        // Searching by BookType.WX asks by that type's tag, and the gid of the first hit, b01, is
        // carried into the SearchResult.
        List<SearchResult> wuxia = BookCatcher.search(BookType.WX);
        assertEquals(Arrays.asList("青锋剑影", "迷途客栈"), names(wuxia));
        assertEquals("b01", wuxia.get(0).getGid());
        // YQ asks by its alias 古代言情, a tag of b03
        assertEquals(Arrays.asList("长安月下"), names(BookCatcher.search(BookType.YQ)));
    }

    @Test
    public void descriptionsSingleAndByIds() throws Exception {
        // The first hit for a partial title is enough: catchBookDesc fills in the author, status,
        // type, chapter count, last title and blurb from the service.
        SearchResult first = BookCatcher.search(BookChannel.MIXED, "青锋", 1).get(0);
        BookDesc desc = BookCatcher.catchBookDesc(first, app);
        assertEquals("青锋剑影", desc.getBookName());
        assertEquals("燕南飞", desc.getAuthor());
        assertEquals("连载", desc.getStatus());
        assertEquals("武侠", desc.getType());
        assertEquals("5", desc.getChaptersCount());
        assertEquals("第五章 青锋初鸣", desc.getLastChapterTitle());
        assertTrue(desc.getDesc().startsWith("少年秦川"));

        // Descriptions by id may come back in any order, so the combined name/status/type strings
        // are sorted before comparing.
        List<BookDesc> list = BookCatcher.catchBookDesc(Arrays.asList("b02", "b03"), BookChannel.MIXED);
        List<String> titles = new ArrayList<>();
        for (BookDesc each : list) {
            titles.add(each.getBookName() + "/" + each.getStatus() + "/" + each.getType());
        }
        Collections.sort(titles);
        assertEquals(Arrays.asList("星海归途/完结/科幻", "长安月下/连载/古代言情"), titles);
        // An empty id list gives an empty result, not an error.
        assertTrue(BookCatcher.catchBookDesc(Collections.<String>emptyList(), BookChannel.MIXED).isEmpty());
    }

    @Test
    public void storedBookIsRefreshedByItsDescription() throws Exception {
        // b01 is saved first, so the later description has a stored row with the same id to match
        // and update.
        BookDesc stored = desc("b01");
        assertTrue(BookCatcher.saveBook(stored, app));
        // A sixth chapter on the server makes the next description differ from the saved one in
        // both its count and its last title.
        server.data().book("b01").addChapter("第六章 江上", "江风很冷。");

        // A result carrying only the gid is matched to the stored book: it keeps the stored id,
        // gets hasUpdated 1, and the store now reports 6 chapters.
        BookDesc fresh = BookCatcher.catchBookDesc(result("b01"), app);
        assertEquals(stored.getId(), fresh.getId());
        assertEquals(1, fresh.getHasUpdated());
        assertEquals("第六章 江上", fresh.getLastChapterTitle());
        assertEquals("6", BookCatcher.findBookInStoreById(stored.getId(), BookChannel.MIXED, app).getChaptersCount());
    }

    @Test
    public void catalogIsValidatedByItsETag() throws Exception {
        // The first load fetches the five-entry catalog from the server and records the ETag the
        // server returned with it.
        MixedBookDesc desc = desc("b01");
        BookCatcher.loadBookCatalog(desc, app);
        assertEquals(Arrays.asList("第一章 雨夜下山", "第二章 渡口茶棚", "第三章 夜半刀声", "第四章 旧识", "第五章 青锋初鸣"),
                titles(desc.getCatalogs()));
        assertNotNull(desc.getCatalogETag());

        // reopened from the database: the server answers 304 and the stored rows are read
        MixedBookDesc again = stored(desc);
        assertEquals(desc.getCatalogETag(), again.getCatalogETag());
        // a read index just past the catalog's end, under a title it no longer has, falls back to the last entry
        again.setLastReadIndex(5);
        again.setLastReadTitle("第六章 删去");
        BookCatcher.loadBookCatalog(again, app);
        assertEquals(ids(desc.getCatalogs()), ids(again.getCatalogs()));
        // Rows read from the database keep their own indexes, so entry 4 still has index 4.
        assertEquals(4, again.getCatalogs().get(4).getIndex());
        assertEquals(Integer.valueOf(4), again.getLastReadIndex());

        // a new chapter changes the content and so the ETag: the catalog is fetched anew
        server.data().book("b01").addChapter("第六章 江上", "江风很冷。");
        // This copy still carries the old ETag, which no longer matches the server content, so the
        // server sends the full six-entry list and a new tag.
        MixedBookDesc third = stored(desc);
        BookCatcher.loadBookCatalog(third, app);
        assertEquals(6, third.getCatalogs().size());
        assertEquals("第六章 江上", third.getCatalogs().get(5).getTitle());
        assertNotEquals(desc.getCatalogETag(), third.getCatalogETag());
    }

    @Test
    public void chaptersAreReadInOrder() throws Exception {
        MixedBookDesc desc = desc("b01");
        BookCatcher.loadBookCatalog(desc, app);
        // The chapter content opens with its title on a line indented with full-width spaces,
        // followed by the text; a false parse error marks a normal parse.
        BookChapter first = BookCatcher.catchChapter(desc, desc.getCatalogs().get(0), app);
        assertEquals("第一章 雨夜下山", first.getTitle());
        assertTrue(first.getContent().startsWith("　　第一章 雨夜下山\n　　那一夜雨下得很大"));
        assertFalse(first.getParseError());

        // nextChapter and prevChapter move by catalog position: the previous chapter of the first
        // entry and the next chapter of entry 4, the last of five, are both null.
        BookChapter second = BookCatcher.nextChapter(desc, first, app);
        assertEquals("第二章 渡口茶棚", second.getTitle());
        assertTrue(second.getContent().contains("渡口的茶棚里坐着三个佩刀的汉子"));
        assertEquals("第一章 雨夜下山", BookCatcher.prevChapter(desc, second, app).getTitle());
        assertNull(BookCatcher.prevChapter(desc, first, app));
        assertNull(BookCatcher.nextChapter(desc, desc.getCatalogs().get(4), app));

        // a chapter the service no longer knows gives the parse-error placeholder
        server.data().books.remove(server.data().book("b01"));
        // When the book is gone from the server, catchChapter returns a placeholder chapter
        // flagged as a parse error instead of throwing.
        BookChapter gone = BookCatcher.catchChapter(desc, desc.getCatalogs().get(2), app);
        assertTrue(gone.getParseError());
        assertTrue(gone.getContent().contains("章节内容解析失败"));
    }

    @Test
    public void changedSourceServesCatalogAndChapters() throws Exception {
        MixedBookDesc desc = desc("b01");
        BookCatcher.loadBookCatalog(desc, app);
        // Three sources are listed for the first chapter; the first is the default one and is
        // marked as the current choice.
        List<BookSource> sources = BookCatcher.catchBookSource(desc, desc.getCatalogs().get(0));
        assertEquals(3, sources.size());
        assertEquals("默认来源", sources.get(0).getFromWeb());
        assertEquals(1, sources.get(0).getIsCurrentChoose());
        assertEquals("tingyu", sources.get(2).getFromWeb());

        // no context, as the first call after the database is closed
        BookCatcher.closeDatabase();
        // Even with a null Context right after the database is closed, the switch is persisted:
        // the book read back carries source id b01s2.
        BookCatcher.changeBookSource(desc, desc.getCatalogs().get(0), sources.get(2), null);
        MixedBookDesc switched = stored(desc);
        assertEquals("b01s2", switched.getSourceId());
        // The catalog and the chapters now come from the chosen source, whose chapter text carries
        // that source's own marker.
        BookCatcher.loadBookCatalog(switched, app);
        assertEquals(5, switched.getCatalogs().size());
        BookChapter chapter = BookCatcher.catchChapter(switched, switched.getCatalogs().get(0), app);
        assertTrue(chapter.getContent().contains("【听雨小筑】那一夜雨下得很大"));
        // After the switch, the third source is the one marked as current.
        assertEquals(1, BookCatcher.catchBookSource(switched, switched.getCatalogs().get(0)).get(2).getIsCurrentChoose());
    }

    @Test
    public void onlyTheBookWithANewLastChapterIsFlagged() throws Exception {
        // Both books are saved, but only b03 gets a new chapter on the server.
        assertTrue(BookCatcher.saveBook(desc("b01"), app));
        assertTrue(BookCatcher.saveBook(desc("b03"), app));
        server.data().book("b03").addChapter("第五章 重逢", "又是一年上元夜。");

        List<BookDesc> shelf = BookCatcher.findBookInStore(app);
        // The states are read back from the store and sorted, because the order of the shelf is
        // not asserted.
        BookCatcher.updateBookOnline(shelf, app);
        List<String> states = new ArrayList<>();
        for (BookDesc book : BookCatcher.findBookInStore(app)) {
            states.add(book.getBookName() + "/" + book.getHasUpdated() + "/" + book.getLastChapterTitle());
        }
        Collections.sort(states);
        assertEquals(Arrays.asList("长安月下/1/第五章 重逢", "青锋剑影/0/第五章 青锋初鸣"), states);
        BookDesc flagged = shelf.get(0).getBookName().equals("长安月下") ? shelf.get(0) : shelf.get(1);
        // b03 had four chapters, and after the new one its stored count is 5.
        assertEquals("5", stored(flagged).getChaptersCount());

        // the book found unchanged by the batch is saved when a later single check finds a chapter
        BookDesc unchanged = shelf.get(0).getBookName().equals("青锋剑影") ? shelf.get(0) : shelf.get(1);
        server.data().book("b01").addChapter("第六章 江上", "江风很冷。");
        // The single-book overload writes both the update flag and the new last title to the
        // store.
        BookCatcher.updateBookOnline(unchanged, app);
        assertEquals(1, stored(unchanged).getHasUpdated());
        assertEquals("第六章 江上", stored(unchanged).getLastChapterTitle());
    }

    @Test
    public void offlineCatalogComesFromTheDatabase() throws Exception {
        // The catalog is loaded online first, so its rows are in the database before the network
        // goes away.
        MixedBookDesc desc = desc("b03");
        BookCatcher.loadBookCatalog(desc, app);
        server.data().book("b03").addChapter("第五章 重逢", "又是一年上元夜。");
        // Clearing Robolectric's active network makes the library see no connection, so the fifth
        // chapter now on the server is never fetched.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        MixedBookDesc offline = stored(desc);
        BookCatcher.loadBookCatalog(offline, app);
        assertEquals(ids(desc.getCatalogs()), ids(offline.getCatalogs()));
        assertEquals("第四章 约定", offline.getCatalogs().get(3).getTitle());
        // the stored rows keep their links: the next chapter after row 1 is found by its link
        assertTrue(BookCatcher.nextChapter(offline, offline.getCatalogs().get(1), app).getContent()
                .contains("画稿送到那日"));
    }

    /**
     * Builds a result carrying only the gid, which is all that catchBookDesc uses for a Mixed book
     * in these tests.
     */
    private static MixedSearchResult result(String gid) {
        MixedSearchResult result = new MixedSearchResult();
        result.setGid(gid);
        return result;
    }

    /**
     * catchBookDesc also records the book in the database; stored() relies on this even when
     * saveBook was never called.
     */
    private MixedBookDesc desc(String gid) throws Exception {
        return (MixedBookDesc) BookCatcher.catchBookDesc(result(gid), app);
    }

    /**
     * Reads the persisted state of a book by id on the Mixed channel, used to check what loading,
     * saving or the update check wrote.
     */
    private MixedBookDesc stored(BookDesc desc) {
        return (MixedBookDesc) BookCatcher.findBookInStoreById(desc.getId(), BookChannel.MIXED, app);
    }

    /**
     * Lists catalog ids in order, so that two loads can be compared row by row.
     */
    private static List<String> ids(List<BookCatalog> catalogs) {
        List<String> ids = new ArrayList<>();
        for (BookCatalog catalog : catalogs) {
            ids.add(catalog.getId());
        }
        return ids;
    }
}
