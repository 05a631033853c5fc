/*
 * Tests the EASOU channel through BookCatcher and through a remote EasouBookCatcher, against the
 * server's book data. It covers rankings, subjects, searches, book descriptions, paged catalog
 * loading and updating, chapter reading, source changes and offline behavior. Most tests start
 * from openB04, which stores 雾城疑案 (gid b04) with its catalog, then change server.data() and read
 * the result back. flaggedUpdated marks a stored copy as updated before loadBookCatalog runs.
 * indexedTitles checks that catalog indexes run 0, 1, 2… in list order while it collects the
 * titles.
 */
package com.melneza.bookcatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.ConnectivityManager;

import com.melneza.bookcatch.easou.EasouBookCatcher;
import com.melneza.bookcatch.easou.EasouRankType;
import com.melneza.bookcatch.easou.vo.EasouBookCatalog;
import com.melneza.bookcatch.easou.vo.EasouBookChapter;
import com.melneza.bookcatch.easou.vo.EasouBookDesc;
import com.melneza.bookcatch.easou.vo.EasouSubject;
import com.melneza.bookcatch.vo.BookCatalog;
import com.melneza.bookcatch.vo.BookChapter;
import com.melneza.bookcatch.vo.BookDesc;
import com.melneza.bookcatch.vo.BookSource;
import com.melneza.bookcatch.vo.SearchResult;
import com.melneza.common.exception.BadNetworkException;
import com.melneza.sqlite.Predicate;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;

import standin.BookData;
import standin.EasouService;

public class EasouChannelTest extends StandInTestCase {

    @Test
    public void ranksPageTwoIsTheServersThirdPage() throws Exception {
        // With no page given, easouRank returns the first page.
        List<SearchResult> top = BookCatcher.easouRank(EasouRankType.ZPH_QD);
        assertEquals(Arrays.asList("青锋剑影", "星海归途"), names(top));
        assertEquals("第五章 青锋初鸣", top.get(0).getLastChapterTitle());
        // Image URLs are the server base plus the service's image path for the gid.
        assertEquals(server.base() + "/easou/img/b01.png", top.get(0).getImageUrl());
        // On ZPH_QD, page 2 holds one book, while ZTB has nothing on page 2.
        assertEquals(Arrays.asList("迷途客栈"), names(BookCatcher.easouRank(EasouRankType.ZPH_QD, 2)));

        assertEquals(Arrays.asList("青锋剑影", "雾城疑案"), names(BookCatcher.easouRank(EasouRankType.ZTB)));
        assertEquals(Collections.emptyList(), names(BookCatcher.easouRank(EasouRankType.ZTB, 2)));
    }

    @Test
    public void subjectsListTheirBooks() throws Exception {
        List<EasouSubject> subjects = BookCatcher.catchEasouSubject();
        assertEquals(2, subjects.size());
        assertEquals("江湖夜雨十年灯", subjects.get(0).getFullName());
        // The subject summary keeps its line break.
        assertEquals("刀光剑影里的少年意气。\n侠之大者。", subjects.get(0).getSum());

        // Books of a subject come back as search results, each with its gid, author and an image
        // URL built from the gid.
        List<SearchResult> books = BookCatcher.catchEasouSubjectBooks(subjects.get(1));
        assertEquals(Arrays.asList("雾城疑案", "旧梦如烟"), names(books));
        assertEquals("b06", books.get(1).getGid());
        assertEquals("顾北辰", books.get(1).getAuthor());
        assertEquals(server.base() + "/easou/img/b06.png", books.get(1).getImageUrl());
    }

    @Test
    public void searchesEasouPageByPage() throws Exception {
        // 迷途客栈 also matches, but the shipped filter list drops it
        List<SearchResult> first = BookCatcher.search(BookChannel.EASOU, "燕南飞", 1);
        assertEquals(Arrays.asList("青锋剑影"), names(first));
        assertEquals(BookChannel.EASOU, first.get(0).getChannel());
        assertEquals("连载", first.get(0).getStatus());
        // The keyword's page 2 is empty.
        assertEquals(Collections.emptyList(), names(BookCatcher.search(BookChannel.EASOU, "燕南飞", 2)));
        assertEquals(Arrays.asList("青锋剑影"), names(BookCatcher.search(BookChannel.EASOU, "青锋", 1)));
    }

    @Test
    public void aDetectiveTypeIsSearchedOnEasou() throws Exception {
        // This type search goes to the EASOU channel and returns the book typed 侦探.
        List<SearchResult> found = BookCatcher.search(BookType.ZT);
        assertEquals(Arrays.asList("雾城疑案"), names(found));
        assertEquals("侦探", found.get(0).getType());
        assertEquals(BookChannel.EASOU, found.get(0).getChannel());
    }

    @Test
    public void descriptionReadsNidAndSessionFromThePage() throws Exception {
        SearchResult found = BookCatcher.search(BookChannel.EASOU, "雾城", 1).get(0);
        // The session is renewed after the search, so a later esid can only come from the
        // description page fetched next.
        String before = EasouService.session();
        EasouService.newSession();
        EasouBookDesc desc = (EasouBookDesc) BookCatcher.catchBookDesc(found, app);
        assertEquals("b04", desc.getGid());
        assertEquals("b04s1", desc.getNid());
        assertEquals("第12章 雾散", desc.getLastChapterTitle());
        assertEquals(book("b04").intro, desc.getDesc());
        assertEquals("夜读小站等2个网站", desc.getSourceLabel());
        // The page's update time is parsed as an ISO instant into epoch milliseconds.
        assertEquals(Instant.parse(book("b04").updated).toEpochMilli(), desc.getLastUpdateTime());
        // catalog answers carry no esid: the one sent comes from the page
        BookCatcher.loadBookCatalog(desc, app);
        assertNotEquals(before, EasouService.lastEsid());
        assertEquals(EasouService.session(), EasouService.lastEsid());

        // Catching the book again after a new chapter keeps the stored id, picks up the new last
        // title and sets hasUpdated to 1.
        book("b04").addChapter("第13章 码头", "码头的灯一直亮到天明。");
        BookDesc refreshed = BookCatcher.catchBookDesc(found, app);
        assertEquals(Arrays.asList(desc.getId(), "第13章 码头"), Arrays.asList(refreshed.getId(), refreshed.getLastChapterTitle()));
        assertEquals(1, refreshed.getHasUpdated());

        // Descriptions fetched by gid: b06 resolves to nid b06s1 and b07 to b07s0.
        List<BookDesc> byIds = BookCatcher.catchBookDesc(Arrays.asList("b06", "b07"), BookChannel.EASOU);
        assertEquals(2, byIds.size());
        for (BookDesc each : byIds) {
            EasouBookDesc easou = (EasouBookDesc) each;
            assertEquals(each.getGid() + ("b06".equals(each.getGid()) ? "s1" : "s0"), easou.getNid());
            assertEquals(book(each.getGid()).title, each.getBookName());
        }
    }

    @Test
    public void catalogLoadsInPagesThenAppendsOrReloads() throws Exception {
        EasouBookDesc desc = openB04();
        BookData.Book book = book("b04");
        assertEquals(titles(book), indexedTitles(desc.getCatalogs()));
        // Entry 11 is the twelfth and last chapter stored for b04.
        assertEquals(11, desc.getCatalogs().get(11).getIndex());

        book.addChapter("第13章 码头", "码头的灯一直亮到天明。");
        book.addChapter("第14章 歌者", "她终于又唱起了那首歌。");
        // After two new chapters, the reload lists all 14 in order. Entry 11 keeps its row id, so
        // the new rows were appended and the old ones kept.
        EasouBookDesc updated = flaggedUpdated(desc);
        BookCatcher.loadBookCatalog(updated, app);
        assertEquals(titles(book), indexedTitles(updated.getCatalogs()));
        assertEquals(desc.getCatalogs().get(11).getId(), updated.getCatalogs().get(11).getId());

        // the last local chapter is gone from the service: no overlap, the catalog loads anew
        book.chapters.remove(13);
        book.addChapter("第14章 另一个结局", "雾又起了。");
        EasouBookDesc rewritten = flaggedUpdated(desc);
        BookCatcher.loadBookCatalog(rewritten, app);
        assertEquals(titles(book), indexedTitles(rewritten.getCatalogs()));
        // A different id on entry 0 shows the whole catalog was written again.
        assertNotEquals(desc.getCatalogs().get(0).getId(), rewritten.getCatalogs().get(0).getId());
        EasouBookDesc stored = (EasouBookDesc) BookCatcher.findBookInStoreById(desc.getId(), BookChannel.EASOU, app);
        // A copy read from storage gets the same rewritten list, so the new rows were saved.
        BookCatcher.loadBookCatalog(stored, app);
        assertEquals(titles(book), indexedTitles(stored.getCatalogs()));
    }

    @Test
    public void aFullLastPageStillTakesNewChapters() throws Exception {
        // 青锋剑影 has five chapters, one whole catalog page
        SearchResult found = BookCatcher.search(BookChannel.EASOU, "青锋剑影", 1).get(0);
        BookDesc desc = BookCatcher.catchBookDesc(found, app);
        BookCatcher.saveBook(desc, app);
        BookCatcher.loadBookCatalog(desc, app);
        BookData.Book book = book("b01");
        // The sixth chapter goes on the page after the full one and must still be appended.
        book.addChapter("第六章 白衣", "白衣女子说，她等这一剑已经等了十年。");
        EasouBookDesc updated = flaggedUpdated(desc);
        BookCatcher.loadBookCatalog(updated, app);
        assertEquals(titles(book), indexedTitles(updated.getCatalogs()));
    }

    @Test
    public void chaptersReadOnlineAndAMissingSortIsRepaired() throws Exception {
        EasouBookDesc desc = openB04();
        List<BookCatalog> catalogs = desc.getCatalogs();
        BookChapter first = BookCatcher.catchChapter(desc, catalogs.get(0), app);
        // Content is the title and the text, each line led by a full-width space and separated by
        // a newline.
        assertEquals("　　第1章 雾起\n　　" + text("b04", 0), first.getContent());
        BookChapter second = BookCatcher.nextChapter(desc, first, app);
        assertEquals("　　第2章 旧档案\n　　" + text("b04", 1), second.getContent());
        // prevChapter from the second chapter gives the first chapter's content back.
        assertEquals(first.getContent(), BookCatcher.prevChapter(desc, second, app).getContent());

        // a stored row without sort and url: the service names them, the client stores them and asks again
        EasouBookCatalog third = (EasouBookCatalog) catalogs.get(2);
        String url = third.getUrl();
        String nid = third.getNid();
        third.setSt("0");
        third.setUrl("");
        third.setNid("");
        BookCatcher.template(app).update(third, Predicate.where("ID").eq(third.getId()));
        assertEquals("　　第3章 证人\n　　" + text("b04", 2), BookCatcher.catchChapter(desc, third, app).getContent());
        EasouBookCatalog row = BookCatcher.template(app).findOne(Predicate.where("ID").eq(third.getId()), EasouBookCatalog.class);
        // The repaired row gets sort 3 for the third chapter, along with its original url and nid.
        assertEquals("3", row.getSt());
        assertEquals(url, row.getUrl());
        assertEquals(nid, row.getNid());
    }

    @Test
    public void changedSourceServesTheNextChapter() throws Exception {
        EasouBookDesc desc = openB04();
        // This copy is loaded before the source change, so its catalog objects still carry the old
        // nid.
        EasouBookDesc otherView = (EasouBookDesc) BookCatcher.findBookInStoreById(desc.getId(), BookChannel.EASOU, app);
        BookCatcher.loadBookCatalog(otherView, app);

        BookCatalog fourth = desc.getCatalogs().get(3);
        List<BookSource> sources = BookCatcher.catchBookSource(desc, fourth);
        // The current source is listed first and is marked as chosen.
        assertEquals(Arrays.asList("当前来源", "墨香书屋"), Arrays.asList(sources.get(0).getFromWeb(), sources.get(1).getFromWeb()));
        assertEquals(1, sources.get(0).getIsCurrentChoose());
        BookCatcher.changeBookSource(desc, fourth, sources.get(1), app);
        BookChapter next = BookCatcher.nextChapter(desc, desc.getCatalogs().get(2), app);
        // After the change, the fourth chapter's text is served from 墨香书屋, marked with that name
        // in brackets.
        assertEquals("　　第4章 钟楼\n　　【墨香书屋】" + text("b04", 3), next.getContent());

        EasouBookCatalog stale = (EasouBookCatalog) otherView.getCatalogs().get(3);
        assertEquals("b04s1", stale.getNid());
        BookCatcher.refreshCatalog(stale, app);
        // refreshCatalog brings the stale entry up to date: nid b04s2, sort 104, and the same url
        // as the changed entry.
        assertEquals(Arrays.asList("b04s2", "104", fourth.getUrl()), Arrays.asList(stale.getNid(), stale.getSt(), stale.getUrl()));
    }

    @Test
    public void updateReadsThePageOrSearchesTheBook() throws Exception {
        EasouBookDesc desc = openB04();
        book("b04").addChapter("第13章 码头", "码头的灯一直亮到天明。");
        // updateBookOnline saves the new last title, hasUpdated 1, the status and a type, plus a
        // last-chapter url read through nid b04s1.
        BookCatcher.updateBookOnline(desc, app);
        BookDesc stored = BookCatcher.findBookInStoreById(desc.getId(), BookChannel.EASOU, app);
        assertEquals("第13章 码头", stored.getLastChapterTitle());
        assertEquals(1, stored.getHasUpdated());
        assertTrue(stored.getLastChapterUrl().startsWith(server.base() + "/easou/ta/read?nid=b04s1&"));
        assertEquals("连载", stored.getStatus());
        assertNotNull(stored.getType());

        // a source the service no longer knows: its page lacks the blocks, the book is found by name
        desc.setNid("b04s9");
        book("b04").addChapter("第14章 歌者", "她终于又唱起了那首歌。");
        BookCatcher.updateBookOnline(Arrays.<BookDesc>asList(desc), app);
        stored = BookCatcher.findBookInStoreById(desc.getId(), BookChannel.EASOU, app);
        assertEquals("第14章 歌者", stored.getLastChapterTitle());
        // Found by name, the book is stored with an empty last-chapter url rather than one from
        // the page.
        assertEquals("", stored.getLastChapterUrl());
    }

    @Test
    public void remoteCatcherReadsThreeChaptersInOrder() throws Exception {
        // The remote catcher is used directly, with no app context.
        EasouBookCatcher catcher = BookCatcherFactory.createRemoteEasouBookCatcher();
        EasouBookDesc desc = catcher.catchBookDesc(catcher.search("雾城").get(0));
        catcher.loadBookCatalog(desc);
        // Asks for three chapters starting at catalog index 4.
        List<EasouBookChapter> three = catcher.catchChapter((EasouBookCatalog) desc.getCatalogs().get(4), 3);
        assertEquals(3, three.size());
        for (int i = 0; i < 3; i++) {
            BookCatalog catalog = desc.getCatalogs().get(4 + i);
            assertEquals(catalog.getTitle(), three.get(i).getTitle());
            assertEquals(catalog, three.get(i).getCatalog());
            assertTrue(three.get(i).getContent().startsWith("　　" + catalog.getTitle() + "\n"));
            assertTrue(three.get(i).getContent().endsWith(text("b04", 4 + i)));
            // Each chapter's url ends in its 1-based number, which is index + 1, so index 4 maps
            // to 5.
            assertEquals("http://yedu.example/b04/" + (5 + i), three.get(i).getUrl());
        }
    }

    @Test
    public void offlineCatalogComesFromTheDatabaseOrFails() throws Exception {
        EasouBookDesc desc = openB04();
        // Setting the active network to null makes the device look offline.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        book("b04").addChapter("第13章 码头", "码头的灯一直亮到天明。");
        EasouBookDesc again = flaggedUpdated(desc);
        BookCatcher.loadBookCatalog(again, app);
        // Offline, the flagged copy loads the 12 stored entries instead of the server's 13, and
        // hasUpdated stays 1.
        assertEquals(12, again.getCatalogs().size());
        assertEquals(1, again.getHasUpdated());

        SearchResult other = BookCatcher.search(BookChannel.EASOU, "旧梦", 1).get(0);
        try {
            // A book that was never saved has no stored catalog, so loading it offline throws
            // BadNetworkException.
            BookCatcher.loadBookCatalog(BookCatcher.catchBookDesc(other, app), app);
            fail("a book without stored catalog cannot load offline");
        } catch (BadNetworkException expected) {
            // nothing to show
        }
    }

    /**
     * Searches the exact title, then catches, saves and loads the catalog, returning a desc with
     * all 12 entries.
     */
    private EasouBookDesc openB04() throws Exception {
        SearchResult found = BookCatcher.search(BookChannel.EASOU, "雾城疑案", 1).get(0);
        EasouBookDesc desc = (EasouBookDesc) BookCatcher.catchBookDesc(found, app);
        BookCatcher.saveBook(desc, app);
        BookCatcher.loadBookCatalog(desc, app);
        return desc;
    }

    /**
     * Reads a fresh copy from the store and sets hasUpdated 1 on that object only; the flag is not
     * saved.
     */
    private EasouBookDesc flaggedUpdated(BookDesc desc) {
        EasouBookDesc stored = (EasouBookDesc) BookCatcher.findBookInStoreById(desc.getId(), BookChannel.EASOU, app);
        stored.setHasUpdated(1);
        return stored;
    }

    private BookData.Book book(String id) {
        return server.data().book(id);
    }

    /**
     * chapter is a 0-based index into the server book's chapter list.
     */
    private String text(String id, int chapter) {
        return book(id).chapters.get(chapter).text;
    }

    private static List<String> indexedTitles(List<BookCatalog> catalogs) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < catalogs.size(); i++) {
            // Fails if any catalog index differs from its position in the list.
            assertEquals(i, catalogs.get(i).getIndex());
            titles.add(catalogs.get(i).getTitle());
        }
        return titles;
    }
}
