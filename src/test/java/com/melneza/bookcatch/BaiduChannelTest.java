package com.melneza.bookcatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.ConnectivityManager;

import com.melneza.bookcatch.baidu.vo.BaiduBookCatalog;
import com.melneza.bookcatch.vo.BookCatalog;
import com.melneza.bookcatch.vo.BookChapter;
import com.melneza.bookcatch.vo.BookDesc;
import com.melneza.bookcatch.vo.BookSource;
import com.melneza.bookcatch.vo.SearchResult;
import com.melneza.common.exception.BadNetworkException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;

/** The Baidu channel end to end against the stand-in (B1-B7). */
public class BaiduChannelTest extends StandInTestCase {

    /**
     * Both lists hold the same six seeded books in different orders: page 1 holds four titles and
     * page 2 the remaining two.
     */
    @Test
    public void rankAndRecommendPagesComeFromTheData() throws Exception {
        List<SearchResult> rank = BookCatcher.baiduRank(1);
        assertEquals(Arrays.asList("青锋剑影", "长安月下", "山海行记", "雾城疑案"), names(rank));
        assertEquals(Arrays.asList("旧梦如烟", "迷途客栈"), names(BookCatcher.baiduRank(2)));
        SearchResult first = rank.get(0);
        assertEquals("b01", first.getGid());
        assertEquals("燕南飞", first.getAuthor());
        assertEquals("第五章 青锋初鸣", first.getLastChapterTitle());
        assertEquals(server.base() + "/img/b01.png", first.getImageUrl());

        assertEquals(Arrays.asList("雾城疑案", "长安月下", "青锋剑影", "旧梦如烟"), names(BookCatcher.baiduRecommend(1)));
        assertEquals(Arrays.asList("山海行记", "迷途客栈"), names(BookCatcher.baiduRecommend(2)));
    }

    @Test
    public void keywordSearchPagesByItemOffset() throws Exception {
        // 迷途客栈 by the same author is removed by the search filter list
        List<SearchResult> found = BookCatcher.search(BookChannel.BAIDU, "燕南飞", 1);
        // Once the filtered book is gone, two hits remain on page 1, and page 2 starts past them,
        // so it comes back empty.
        assertEquals(Arrays.asList("青锋剑影", "山海行记"), names(found));
        assertEquals("玄幻", found.get(1).getType());
        assertEquals("完结", found.get(1).getStatus());
        assertEquals("少年秦川背负血仇下山，一柄青锋剑，一路风雨，终在江湖中找到自己的道。", found.get(0).getDesc());
        assertTrue(BookCatcher.search(BookChannel.BAIDU, "燕南飞", 2).isEmpty());
    }

    @Test
    public void categorySearchReachesBaiduUnderTheShippedOrder() throws Exception {
        // The one AQ hit comes from the BAIDU channel, and page 2 has nothing more.
        List<SearchResult> love = BookCatcher.search(BookType.AQ, 1);
        assertEquals(Collections.singletonList("旧梦如烟"), names(love));
        assertEquals(BookChannel.BAIDU, love.get(0).getChannel());
        assertTrue(BookCatcher.search(BookType.AQ, 2).isEmpty());

        // a category that Baidu and Easou both serve is answered at Baidu's slot, ahead of Easou's
        server.data().addBook("bds", "都市B", "作者B", "B").tags.add("都市");
        server.data().addBook("eds", "都市E", "作者E", "E").tags.add("都市");
        // With one DS book on each channel, only the BAIDU one comes back. The first channel in
        // the order that answers wins, and later channels' hits are not merged in.
        assertEquals(Collections.singletonList("都市B"), names(BookCatcher.search(BookType.DS)));
    }

    @Test
    public void descriptionsSingleAndByIds() throws Exception {
        // baiduResult for 雾城 resolves to book b04, as the gid check shows. A description fetched
        // alone carries no catalog yet, hence the check for null or empty.
        BookDesc desc = BookCatcher.catchBookDesc(baiduResult("雾城"), app);
        assertEquals("雾城疑案", desc.getBookName());
        assertEquals("b04", desc.getGid());
        assertEquals("第12章 雾散", desc.getLastChapterTitle());
        assertEquals("夜读小站", desc.getSourceLabel());
        // getLastUpdateTime is in epoch milliseconds, so the expected value is built through
        // Instant instead of being written as a raw number.
        assertEquals(Instant.parse("2026-12-10T06:00:00Z").toEpochMilli(), desc.getLastUpdateTime());
        assertTrue(desc.getCatalogs() == null || desc.getCatalogs().isEmpty());

        // a stored book is refreshed and flagged when its last chapter changed
        BookCatcher.saveBook(desc, app);
        // The 13th chapter changes the server's last title. The next fetch therefore keeps the
        // stored id, sets hasUpdated to 1 and rewrites the stored row's last title.
        server.data().book("b04").addChapter("第13章 余波", "雨停了。");
        BookDesc again = BookCatcher.catchBookDesc(baiduResult("雾城"), app);
        assertEquals(desc.getId(), again.getId());
        assertEquals(1, again.getHasUpdated());
        assertEquals("第13章 余波", BookCatcher.findBookInStoreById(desc.getId(), BookChannel.BAIDU, app).getLastChapterTitle());

        // The by-ids variant returns descs with catalogs already filled. Its order is not relied
        // on, so the test sorts by gid first.
        List<BookDesc> descs = new ArrayList<>(BookCatcher.catchBookDesc(Arrays.asList("b03", "b04"), BookChannel.BAIDU));
        descs.sort((a, b) -> a.getGid().compareTo(b.getGid()));
        assertEquals(Arrays.asList("长安月下", "雾城疑案"), Arrays.asList(descs.get(0).getBookName(), descs.get(1).getBookName()));
        assertEquals(4, descs.get(0).getCatalogs().size());
        // b04 shows 13 chapters because this test added one on the server above.
        assertEquals(13, descs.get(1).getCatalogs().size());
        assertEquals("第三章 月下", descs.get(0).getCatalogs().get(2).getTitle());
    }

    @Test
    public void catalogIsSavedReloadedWhenUpdatedAndReadOffline() throws Exception {
        // storedBaiduBook yields a saved book whose catalog is loaded: 12 rows here.
        BookDesc desc = storedBaiduBook("雾城");
        assertEquals(12, desc.getCatalogs().size());
        assertEquals("第12章 雾散", desc.getCatalogs().get(11).getTitle());

        server.data().book("b04").addChapter("第13章 余波", "雨停了。");
        // With hasUpdated 0, the reload returns the 12 stored rows although the server now has 13.
        // With 1, it fetches the new catalog and the stored flag goes back to 0.
        assertEquals(12, reload(desc, 0).size());
        List<BookCatalog> updated = reload(desc, 1);
        assertEquals(13, updated.size());
        assertEquals("第13章 余波", updated.get(12).getTitle());
        assertEquals(0, BookCatcher.findBookInStoreById(desc.getId(), BookChannel.BAIDU, app).getHasUpdated());

        server.data().book("b04").addChapter("第14章 尾声", "雾又起了。");
        offline();
        // Offline, a flagged reload falls back to the 13 stored rows instead of the server's 14.
        assertEquals(13, reload(desc, 1).size());
    }

    @Test
    public void catalogFallsBackToStoredRowsAndFailsOfflineWithout() throws Exception {
        BookDesc desc = storedBaiduBook("长安");
        server.stop();
        try {
            // With the server stopped, the fetch fails, yet the four stored rows still come back.
            // The finally block restarts the server even if the assertion fails.
            assertEquals(4, reload(desc, 1).size());
        } finally {
            server.start();
        }

        // The second book is saved without ever loading its catalog. Offline, it therefore has no
        // stored rows, and BadNetworkException is the expected outcome.
        BookDesc other = BookCatcher.catchBookDesc(baiduResult("旧梦"), app);
        BookCatcher.saveBook(other, app);
        offline();
        try {
            BookCatcher.loadBookCatalog(other, app);
            fail("no stored rows and no network");
        } catch (BadNetworkException expected) {
            // nothing to show
        }
    }

    @Test
    public void chaptersAreReadOnlineAndLinked() throws Exception {
        BookDesc desc = storedBaiduBook("雾城");
        BookChapter first = BookCatcher.catchChapter(desc, desc.getCatalogs().get(0), app);
        assertEquals("第1章 雾起", first.getTitle());
        // Content is the title line and the text line, each led by a full-width space and ended
        // with a newline, plus a final full-width space.
        assertEquals("　　第1章 雾起\n　　雾城的雾总是在凌晨三点起来，陈默在窗前站到了天亮。\n　　", first.getContent());
        assertEquals("http://yedu.example/b04/1", first.getUrl());

        BookChapter second = BookCatcher.nextChapter(desc, first, app);
        assertEquals("第2章 旧档案", second.getTitle());
        assertTrue(second.getContent().contains("二十年前的卷宗只剩下半本"));
        assertEquals("第1章 雾起", BookCatcher.prevChapter(desc, second, app).getTitle());
        // prevChapter of the first chapter returns null rather than throwing, and so does
        // nextChapter of the twelfth, the last one.
        assertNull(BookCatcher.prevChapter(desc, first, app));
        assertNull(BookCatcher.nextChapter(desc, desc.getCatalogs().get(11), app));
    }

    @Test
    public void changedSourceServesTheNextChapter() throws Exception {
        BookDesc desc = storedBaiduBook("青锋");
        BookChapter first = BookCatcher.catchChapter(desc, desc.getCatalogs().get(0), app);
        BookCatalog next = desc.getCatalogs().get(1);
        String cid = ((BaiduBookCatalog) next).getCid();

        List<BookSource> sources = BookCatcher.catchBookSource(desc, next);
        assertEquals(2, sources.size());
        // Two sources are offered for chapter 2. The first is the current choice, marked by
        // isCurrentChoose equal to 1.
        assertEquals(1, sources.get(0).getIsCurrentChoose());
        assertEquals("moxiang.example", sources.get(0).getFromWeb());
        assertEquals("tingyu.example", sources.get(1).getFromWeb());
        assertEquals("第二章 渡口茶棚", sources.get(1).getChapterTitle());

        BookCatcher.changeBookSource(desc, next, sources.get(1), app);
        // nextChapter from chapter 1 goes through the catalog row whose source was just changed,
        // so the content carries the other site's bracketed marker.
        BookChapter second = BookCatcher.nextChapter(desc, first, app);
        assertTrue(second.getContent().contains("【听雨小筑】渡口的茶棚里"));
        // only the changed chapter moved to the other site
        assertFalse(BookCatcher.nextChapter(desc, second, app).getContent().contains("【"));

        // the choice is stored with the catalog row
        List<BookCatalog> rows = reload(desc, 0);
        // The stored row keeps its cid but now points its url at the chosen site. A later
        // catchChapter on the reloaded row therefore reads from that site too.
        assertEquals("http://tingyu.example/b01/2", rows.get(1).getUrl());
        assertEquals(cid, ((BaiduBookCatalog) rows.get(1)).getCid());
        assertTrue(BookCatcher.catchChapter(desc, rows.get(1), app).getContent().contains("【听雨小筑】"));
    }

    @Test
    public void updateCheckFlagsOnlyTitlesNotAlreadyStored() throws Exception {
        BookDesc desc = storedBaiduBook("雾城");
        // The stored last title is set back to an older chapter. That title is already among the
        // stored catalog rows, so updateBookOnline only restores the server's 12th title and
        // leaves hasUpdated at 0.
        desc.setLastChapterTitle("第10章 车站");
        BookCatcher.updateBookOnline(desc, app);
        assertEquals(0, desc.getHasUpdated());
        assertEquals("第12章 雾散", desc.getLastChapterTitle());

        server.data().book("b04").addChapter("第13章 余波", "雨停了。");
        // A truly new 13th chapter, checked through the list overload, sets hasUpdated on both the
        // passed object and the stored row. The new last title and URL are stored with it.
        BookCatcher.updateBookOnline(Collections.singletonList(desc), app);
        assertEquals(1, desc.getHasUpdated());
        BookDesc row = BookCatcher.findBookInStoreById(desc.getId(), BookChannel.BAIDU, app);
        assertEquals(1, row.getHasUpdated());
        assertEquals("第13章 余波", row.getLastChapterTitle());
        assertEquals("http://yedu.example/b04/13", row.getLastChapterUrl());
    }

    /** The catalog as a fresh copy of the stored book loads it, flagged updated or not. */
    private List<BookCatalog> reload(BookDesc desc, int hasUpdated) throws Exception {
        // A fresh stored copy is loaded, so the passed desc keeps its own catalog list; only
        // hasUpdated is forced before loading.
        BookDesc copy = BookCatcher.findBookInStoreById(desc.getId(), BookChannel.BAIDU, app);
        copy.setHasUpdated(hasUpdated);
        BookCatcher.loadBookCatalog(copy, app);
        return copy.getCatalogs();
    }

    private void offline() {
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

}
