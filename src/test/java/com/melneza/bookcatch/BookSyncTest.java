/*
 * Tests BookSync accounts against the server's user service: registering through an AuthChannel,
 * uploading the stored shelf, the advertising flag, logout, and restoring the shelf at a later
 * login. Calls made while logged out are checked to send nothing, by comparing
 * server.users().requests() before and after. storedUser reads the saved UserInfo row so it can be
 * compared with the server's Account. The steps depend on their order, register then sync then
 * logout, because each one changes what the next sends or returns.
 */
package com.melneza.bookcatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melneza.bookcatch.BookSync.AuthChannel;
import com.melneza.bookcatch.easou.vo.EasouBookDesc;
import com.melneza.bookcatch.mixed.vo.MixedBookDesc;
import com.melneza.bookcatch.vo.UserInfo;
import com.melneza.common.exception.BadNetworkException;
import com.melneza.sqlite.Predicate;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.UserService.Account;

public class BookSyncTest extends StandInTestCase {

    @Test
    public void accountShelfRoundTrip() throws Exception {
        // logged out: nothing is asked of the server
        assertFalse(BookSync.isLogin());
        // sync returns the synced book count, which is 0 while logged out.
        assertEquals(0, BookSync.sync());
        BookSync.activeAdv();
        assertFalse(BookSync.isActivedAdv());
        assertEquals(0, server.users().requests());

        // An empty user id is refused, and the client stays logged out.
        assertFalse(BookSync.register(AuthChannel.QQ, ""));
        assertFalse(BookSync.isLogin());

        MixedBookDesc mixed = new MixedBookDesc("g1", "作者甲", "/c/g1.png", "简介甲", "剑来", "来源",
                "连载", "12", "第十二章", "玄幻", "ref", "2026-01-01");
        assertTrue(BookCatcher.saveBook(mixed, app));
        EasouBookDesc easou = new EasouBookDesc("e01");
        easou.setBookName("雪中");
        easou.setAuthor("作者乙");
        easou.setGid("g2");
        easou.setNid("n2");
        easou.setLastReadIndex(7);
        easou.setLastReadTitle("第八章");
        assertTrue(BookCatcher.saveBook(easou, app));
        // A local book is added so the upload can be shown to skip it: only two of the three books
        // reach the server.
        BookLocal.saveBook("本地书", "/sdcard/local.txt");

        assertTrue(BookSync.register(AuthChannel.QQ, "u1"));
        assertTrue(BookSync.isLogin());
        Account account = server.users().account("QQ", "u1");
        // register saves the token the server issued for that account.
        assertEquals(account.token, storedUser().getToken());
        assertEquals(0, BookSync.getSyncedCount());

        // the shelf reaches the server, local books excepted
        assertEquals(2, BookSync.sync());
        assertEquals(2, BookSync.getSyncedCount());
        assertEquals(Arrays.asList(mixed.getId(), "e01"), server.users().shelf("QQ", "u1"));
        // After a sync, the stored syncTime equals the account's sync time on the server.
        assertEquals(account.syncTime, storedUser().getSyncTime());

        BookSync.activeAdv();
        assertTrue(BookSync.isActivedAdv());
        assertTrue(account.activedAdv);

        // logout clears the flag and removes the synced books from the local shelf, leaving only
        // the local one.
        BookSync.logout();
        assertFalse(BookSync.isLogin());
        assertFalse(BookSync.isActivedAdv());
        assertEquals(Arrays.asList("本地书"), shelfNames(BookCatcher.findBookInStore(app)));
        // Every call made while logged out must leave the server's request count unchanged.
        int requests = server.users().requests();
        assertEquals(0, BookSync.sync());
        BookSync.activeAdv();
        assertEquals(0, BookSync.getSyncedCount());
        assertEquals(requests, server.users().requests());

        // a new session brings the books back with what they held
        assertTrue(BookSync.register(AuthChannel.QQ, "u1"));
        // Logging in again restores the synced count and the advertising flag from the account.
        // The stored syncTime starts at 0.
        assertEquals(2, BookSync.getSyncedCount());
        assertTrue(BookSync.isActivedAdv());
        assertEquals(0, storedUser().getSyncTime());
        assertEquals(2, BookSync.sync());
        List<String> names = shelfNames(BookCatcher.findBookInStore(app));
        names.sort(null);
        assertEquals(Arrays.asList("剑来", "本地书", "雪中"), names);
        EasouBookDesc back = (EasouBookDesc) BookCatcher.findBookInStoreById("e01", BookChannel.EASOU, app);
        assertEquals("n2", back.getNid());
        assertEquals("g2", back.getGid());
        assertEquals(Integer.valueOf(7), back.getLastReadIndex());
        assertEquals("第八章", back.getLastReadTitle());
        MixedBookDesc mixedBack = (MixedBookDesc) BookCatcher.findBookInStoreById(mixed.getId(), BookChannel.MIXED, app);
        assertEquals("作者甲", mixedBack.getAuthor());
        assertEquals("第十二章", mixedBack.getLastChapterTitle());
        assertEquals("12", mixedBack.getChaptersCount());
        // Restored books come back as stored shelf books, with isStore 1.
        assertEquals(1, mixedBack.getIsStore());

        // a second account holds its own shelf
        assertTrue(BookSync.register(AuthChannel.WEIBO, "u1"));
        // The same user id on WEIBO is a separate account, with a count of 0 and no flag.
        assertEquals(0, BookSync.getSyncedCount());
        assertFalse(BookSync.isActivedAdv());
    }

    @Test
    public void refusedSyncKeepsCountAndAdvFlagSurvivesNetworkError() throws Exception {
        BookCatcher.saveBook(new EasouBookDesc("e05"), app);
        assertTrue(BookSync.register(AuthChannel.WEIBO, "w1"));
        assertEquals(1, BookSync.sync());
        long syncTime = storedUser().getSyncTime();

        // the server forgot the token: the refusal leaves count and syncTime as they were
        server.users().reset();
        BookCatcher.saveBook(new EasouBookDesc("e06"), app);
        // sync returns the synced count, so it stays 1 although e06 is now on the shelf and the
        // server refused the request.
        assertEquals(1, BookSync.sync());
        assertEquals(syncTime, storedUser().getSyncTime());

        server.stop();
        try {
            BookSync.activeAdv();
            fail("no server, no request");
        } catch (BadNetworkException expected) {
            // The flag is set locally even though the request fails with BadNetworkException.
            assertTrue(BookSync.isActivedAdv());
        } finally {
            // The server is restarted whatever happens, so later tests have one to talk to.
            server.start();
        }
    }

    /**
     * Reads a UserInfo row with no condition.
     */
    private UserInfo storedUser() {
        return BookCatcher.template(app).findOne(Predicate.empty(), UserInfo.class);
    }

}
