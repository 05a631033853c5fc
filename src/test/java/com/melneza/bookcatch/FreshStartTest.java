package com.melneza.bookcatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.jie.book.noverls.utils.BondHelper;
import com.melneza.bookcatch.vo.SearchResult;
import com.melneza.common.conn.HttpResponse;
import com.melneza.common.utils.Https;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** What the library reads when it starts: the host app's type channel setting (J5), the cached filter list (J3). */
@StandInRunner.FreshLibrary
public class FreshStartTest extends StandInTestCase {

    @Before
    public void typeChannelsOfTheirOwn() {
        // read once, when the library loads: this class has a sandbox of its own
        BondHelper.setChannelConfigByType("C");
    }

    private static void assertFound(List<SearchResult> results, BookChannel channel, String bookName) {
        assertEquals(1, results.size());
        assertEquals(channel, results.get(0).getChannel());
        assertEquals(bookName, results.get(0).getBookName());
    }

    /** J5: with the type channel setting starting with C, each type's own channel answers. */
    @Test
    public void eachTypeAsksItsOwnChannel() throws Exception {
        // 玄幻 is a Mixed type too, but its own channel is Baidu
        assertFound(BookCatcher.search(BookType.XH), BookChannel.BAIDU, "山海行记");
        assertFound(BookCatcher.search(BookType.KH), BookChannel.MIXED, "星海归途");
        // a type without a channel of its own finds nothing
        assertTrue(BookCatcher.search(BookType.QT).isEmpty());
    }

    /** J3: the first search of a process loads the filter list and caches it with its ETag. */
    @Test
    public void firstSearchCachesTheFilterList() throws Exception {
        assertEquals(2, BookCatcher.search(BookChannel.MIXED, "燕南飞", 1).size());
        SharedPreferences cache = app.getSharedPreferences("filter_cache", 0);
        HttpResponse list = Https.doGetWithResponse(Constants.CONFIG_FILTER_URL, "");
        assertEquals(list.geteTag(), cache.getString("eTag", null));
        assertEquals(list.getLastModifyTime(), cache.getLong("lastModifyTime", 0));
        assertEquals(list.getBody(), cache.getString("body", null));
    }
}
