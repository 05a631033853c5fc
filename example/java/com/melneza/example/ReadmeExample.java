package com.melneza.example;

import android.content.Context;

import com.jie.book.noverls.utils.BondHelper;
import com.melneza.bookcatch.BookCatcher;
import com.melneza.bookcatch.StandInRunner;
import com.melneza.bookcatch.vo.BookCatalog;
import com.melneza.bookcatch.vo.BookChapter;
import com.melneza.bookcatch.vo.BookDesc;
import com.melneza.bookcatch.vo.SearchResult;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The README example: a short reading session through the library, printed step by step.
 * Robolectric plays the Android host and the stand-in book server plays the remote services.
 *
 * Run it with: mvn -q test -Dtest=ReadmeExample
 * (the default test run leaves it out).
 */
@RunWith(StandInRunner.class)
public class ReadmeExample {

    @Test
    public void readABook() throws Exception {
        // The host app's part: hand the library the application Context, and (here) start the
        // stand-in server that every URL of the library's settings points at.
        Context context = RuntimeEnvironment.getApplication();
        BondHelper.init(context);
        StandInServer server = StandInServer.shared();
        server.reset();
        System.out.println("stand-in book server on " + server.base());

        // 1. Search a keyword over the configured channels.
        List<SearchResult> results = BookCatcher.search("燕南飞");
        System.out.println("search 燕南飞: " + results.size() + " results");
        for (SearchResult result : results) {
            System.out.println("  " + result.getBookName() + " / " + result.getAuthor() + " [" + result.getChannel() + "]");
        }

        // 2. The first result's description.
        BookDesc desc = BookCatcher.catchBookDesc(results.get(0), context);
        System.out.println("description: " + desc.getBookName() + ", " + desc.getStatus() + ", " + desc.getType()
                + ", " + desc.getChaptersCount() + " chapters, last: " + desc.getLastChapterTitle());
        System.out.println("  " + desc.getDesc());

        // 3. Its catalog.
        BookCatcher.loadBookCatalog(desc, context);
        System.out.println("catalog:");
        for (BookCatalog catalog : desc.getCatalogs()) {
            System.out.println("  " + catalog.getIndex() + " " + catalog.getTitle());
        }

        // 4. The first two chapters.
        BookChapter first = BookCatcher.catchChapter(desc, desc.getCatalogs().get(0), context);
        System.out.println(first.getContent());
        BookChapter second = BookCatcher.nextChapter(desc, first, context);
        System.out.println(second.getContent());

        // 5. Save the book to the shelf and list the shelf.
        BookCatcher.saveBook(desc, context);
        System.out.println("shelf:");
        for (BookDesc book : BookCatcher.findBookInStore(context)) {
            System.out.println("  " + book.getBookName() + " / " + book.getAuthor() + " [" + book.getChannel() + "]");
        }
        BookCatcher.closeDatabase();
    }
}
