/*
 * Static helpers for refreshing stored books: spotting an update by comparing last chapter titles,
 * copying changed fields onto an existing description, and chaining a catalog list.
 */
package com.melneza.bookcatch.util;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.baidu.vo.BaiduSearchResult;
import com.melneza.bookcatch.easou.vo.EasouBookDesc;
import com.melneza.bookcatch.vo.BookCatalog;
import com.melneza.bookcatch.vo.BookDesc;
import com.melneza.bookcatch.vo.SearchResult;
import com.melneza.common.utils.Lists;
import com.melneza.common.utils.Objects;
import com.melneza.common.utils.Strings;
import com.melneza.common.utils.WebUtils;

import java.util.List;

public class BookUtils {
    /**
     * Reports an update whenever the two titles differ as judged by WebUtils.same.
     */
    public static boolean checkUpdate(String localLastTitle, String onlineLastTitle) {
        return !WebUtils.same(localLastTitle, onlineLastTitle);
    }

    /**
     * Overwrites src in place with chapter, status and display fields, leaving book name, author
     * and id untouched. Either argument null fails the checks before anything is copied.
     */
    public static void copyUpdatedFields(BookDesc src, BookDesc updated) {
        Objects.checkNotNull(src);
        Objects.checkNotNull(updated);
        src.setLastChapterTitle(updated.getLastChapterTitle());
        src.setLastChapterUrl(updated.getLastChapterUrl());
        src.setDesc(updated.getDesc());
        src.setStatus(updated.getStatus());
        src.setImageUrl(updated.getImageUrl());
        src.setType(updated.getType());
        src.setChaptersCount(updated.getChaptersCount());
        // The channel is read from src only, so when src is an Easou description the cast requires
        // updated to be one too.
        if (src.getChannel() == BookChannel.EASOU) {
            ((EasouBookDesc) src).setNid(((EasouBookDesc) updated).getNid());
        }
    }

    public static void copyUpdatedFields(BookDesc src, SearchResult result) {
        src.setLastChapterTitle(result.getLastChapterTitle());
        src.setDesc(result.getDesc());
        src.setStatus(result.getStatus());
        src.setImageUrl(result.getImageUrl());
        src.setType(result.getType());
        // Only for the Baidu channel is a last chapter URL taken from the result, and a null one
        // becomes empty; every other channel gets an empty string.
        if (src.getChannel() == BookChannel.BAIDU) {
            src.setLastChapterUrl(Strings.nullToEmpty(((BaiduSearchResult) result).getDetialLastChapterUrl()));
        } else {
            src.setLastChapterUrl("");
        }
    }

    /**
     * Links each catalog to its neighbours in list order: for [a, b, c] it sets a.next=b,
     * b.prev=a, b.next=c, c.prev=b, while a's prev and c's next are left as they were. Null or
     * empty lists are ignored.
     */
    public static void buildCatalogRela(List<BookCatalog> catalogs) {
        if (!Lists.isNullOrEmpty(catalogs)) {
            BookCatalog prev = null;
            for (BookCatalog catalog : catalogs) {
                if (prev != null) {
                    catalog.setPrevCatalog(prev);
                    prev.setNextCatalog(catalog);
                }
                prev = catalog;
            }
        }
    }
}
