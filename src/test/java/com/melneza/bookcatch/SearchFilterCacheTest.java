package com.melneza.bookcatch;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.melneza.common.conn.HttpResponse;
import com.melneza.common.utils.Https;

import java.util.List;

import org.junit.Test;

/** J3: the filter list is kept in the filter_cache preferences with its ETag across process starts. */
@StandInRunner.FreshLibrary
public class SearchFilterCacheTest extends StandInTestCase {

    @Test
    public void laterStartBuildsTheFilterFromTheCachedBody() throws Exception {
        // what an earlier process start left: the list's current ETag, and a body naming 青锋剑影
        HttpResponse list = Https.doGetWithResponse(Constants.CONFIG_FILTER_URL, "");
        SharedPreferences cache = app.getSharedPreferences("filter_cache", 0);
        cache.edit().putString("eTag", list.geteTag()).putLong("lastModifyTime", list.getLastModifyTime())
                .putString("body", "[{\"name\": \"青锋.*\"}]").commit();

        // the server answers 304, so the cached body filters, not the served one (which names 迷途客栈)
        assertEquals(List.of("山海行记", "迷途客栈"), names(BookCatcher.search(BookChannel.MIXED, "燕南飞", 1)));
        assertEquals("[{\"name\": \"青锋.*\"}]", cache.getString("body", null));
    }
}
