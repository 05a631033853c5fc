package com.melneza.bookcatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.melneza.bookcatch.vo.SearchResult;
import com.melneza.common.exception.BadNetworkException;

import java.util.List;

import org.junit.Test;

/** J3: keyword search over all channels in the shipped order (MBES), merged and filtered. */
public class KeywordSearchTest extends StandInTestCase {

    @Test
    public void channelsAreWovenCappedAndPaged() throws Exception {
        for (int i = 1; i <= 21; i++) {
            server.data().addBook(String.format("m%02d", i), String.format("试炼M%02d", i), "作者M", "M");
        }
        // the same book as a Mixed one, but in other case: dropped as already found
        server.data().addBook("bdup", "试炼m01", "作者m", "B");
        for (int i = 1; i <= 21; i++) {
            server.data().addBook(String.format("b%02d", i), String.format("试炼B%02d", i), "作者B", "B");
        }
        server.data().addBook("e01", "试炼E01", "作者E", "E");

        List<SearchResult> first = BookCatcher.search("试炼");
        List<String> names = names(first);
        // 20 of Mixed's 21, then Baidu's first page less the repeat, one between two Mixed books;
        // with more than 20 found, Easou is not asked
        assertEquals(39, names.size());
        for (int i = 0; i < 19; i++) {
            assertEquals(String.format("试炼M%02d", i + 1), names.get(2 * i));
            assertEquals(String.format("试炼B%02d", i + 1), names.get(2 * i + 1));
        }
        assertEquals("试炼M20", names.get(38));
        assertEquals(BookChannel.BAIDU, first.get(1).getChannel());
        assertFalse(names.contains("试炼M21"));
        assertFalse(names.contains("试炼m01"));
        assertFalse(names.contains("试炼E01"));

        // page 2 asks only Baidu, the first channel that answers pages, from item 20 on
        assertEquals(List.of("试炼B20", "试炼B21"), names(BookCatcher.search("试炼", 2)));
    }

    @Test
    public void filterListAndNetworkErrors() throws Exception {
        // 迷途客栈 is found on every channel and named by the filter list
        assertEquals(List.of("青锋剑影", "山海行记"), names(BookCatcher.search("燕南飞")));

        server.stop();
        try {
            BookCatcher.search("燕南飞");
            fail("no channel answered");
        } catch (BadNetworkException expected) {
            // raised only because no channel returned anything
        }
    }
}
