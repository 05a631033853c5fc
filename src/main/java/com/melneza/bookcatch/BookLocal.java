/*
 * Stores and reads locally imported books in SQLite through the template that BookCatcher
 * provides: descriptions, ordered chapter catalogs, reading position and bookmarks. Deleting,
 * bookmark listing, operation recording and pinning are passed to BookCatcher with a null second
 * argument. Catalogs and bookmarks take the description's id, so the description must be saved
 * first.
 */
package com.melneza.bookcatch;

import com.melneza.bookcatch.local.vo.LocalBookCatalog;
import com.melneza.bookcatch.local.vo.LocalBookDesc;
import com.melneza.bookcatch.vo.BookMark;
import com.melneza.common.utils.Strings;
import com.melneza.sqlite.Predicate;
import com.melneza.sqlite.SQLiteTemplate;
import com.jie.book.noverls.utils.BondHelper;

import java.util.List;

public class BookLocal {
	/**
	 * Null or empty paths return false without a query. Otherwise the result is true when a
	 * LOCAL-channel row with that FILEPATH exists.
	 */
	public static Boolean checkBookExist(String filePath) {
		if (Strings.isNullOrEmpty(filePath)) return false;
		Predicate predicate = Predicate.where("CHANNEL").eq(BookChannel.LOCAL)
						   .and("FILEPATH").eq(filePath);
		LocalBookDesc desc = template().findOne(predicate, LocalBookDesc.class);
		return desc != null;
	}
	
	/**
	 * Returns null when either argument is empty. It does not check for an existing row with the
	 * same path; checkBookExist does that lookup.
	 */
	public static LocalBookDesc saveBook(String bookName, String filePath) {
		if (Strings.isNullOrEmpty(bookName) || Strings.isNullOrEmpty(filePath))
			return null;
		LocalBookDesc desc = new LocalBookDesc();
		desc.generateId();
		desc.setIsStore(1);
		desc.setCreateTime(System.currentTimeMillis());
		desc.setBookName(bookName);
		desc.setFilePath(filePath);
		template().insert(desc);
		return desc;
	}
	
	/**
	 * Each catalog gets a fresh id, the book's id and its 0-based list position as _INDEX, so the
	 * ascending order in findBookCatalogs reproduces the list order. All catalogs go in one insert
	 * call.
	 */
	public static void saveBookCatalogs(LocalBookDesc desc, List<LocalBookCatalog> catalogs) {
		for (int i=0; i<catalogs.size(); i++) {
			LocalBookCatalog catalog = catalogs.get(i);
			catalog.generateId();
			catalog.setBookId(desc.getId());
			catalog.setIndex(i);
		}
		template().insert(catalogs.toArray());
	}
	
	public static List<LocalBookCatalog> findBookCatalogs(LocalBookDesc desc) {
		Predicate predicate = Predicate.where("BOOKID").eq(desc.getId())
								   	   .asc("_INDEX");
		return template().findList(predicate, LocalBookCatalog.class);
	}
	
	public static void deleteBook(LocalBookDesc desc) {
		BookCatcher.deleteBook(desc, null);
	}
	
	public static void saveLastReadPosition(LocalBookDesc desc, long position, int progress) {
		if (desc == null) return;
		desc.setLastReadPosition(position);
		desc.setProgress(progress);
		// Only the two reading columns are written on the row matching the book's id. The
		// in-memory desc is also updated above.
		Predicate predicate = Predicate.where("ID").eq(desc.getId())
				   .include("LASTREADPOSITION", 
							"LOCALPROGRESS"
						   );
		template().update(desc, predicate);
	}
	
	/**
	 * A bookmark is identified by book id, chapter index and position. A match has its title,
	 * content and time refreshed, and anything else is inserted as a new mark. The method is
	 * synchronized so its own find-then-insert steps cannot interleave.
	 */
	public synchronized static void saveBookMark(LocalBookDesc desc, LocalBookCatalog catalog, long position, String content) {
		Predicate predicate = Predicate.where("BOOKID").eq(catalog.getBookId())
				.and("_INDEX").eq(catalog.getIndex())
				.and("POSITION").eq(position);
		BookMark mark = template().findOne(predicate, BookMark.class);
		if (mark == null) {
			mark = new BookMark();
			mark.generateId();
			mark.setBookId(desc.getId());
			mark.setPosition(position);
			mark.setIndex(catalog.getIndex());
			mark.setTitle(catalog.getTitle());
			mark.setContent(content);
			mark.setTime(System.currentTimeMillis());
			template().insert(mark);
		} else {
			mark.setTitle(catalog.getTitle());
			mark.setContent(content);
			mark.setTime(System.currentTimeMillis());
			predicate = Predicate.where("ID").eq(mark.getId());
			template().update(mark, predicate);
		}
	}
	
	public static List<BookMark> findBookMarkList(LocalBookDesc desc) {
		return BookCatcher.findBookMarkList(desc, null);
	}
	
	public static void deleteBookMark(BookMark mark) {
		BookCatcher.deleteBookMark(mark, null);
	}

	public static void recordBookOper(LocalBookDesc desc) {
		BookCatcher.recordBookOper(desc, null);
	}
	
	public static void setBookTop(LocalBookDesc desc, boolean isTop) {
		BookCatcher.setBookTop(desc, isTop, null);
	}
	
	/**
	 * The template is resolved anew on each call from the application context that BondHelper
	 * holds.
	 */
	private static SQLiteTemplate template() {
		return BookCatcher.template(BondHelper.getContext());
	}
}
