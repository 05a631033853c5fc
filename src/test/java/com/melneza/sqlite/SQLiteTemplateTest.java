/*
 * Each test starts from five BookMark rows, m0 to m4, that fillMarks inserts through the template
 * BookCatcher.template(app) gives. Rows with an even index (0, 2, 4) get bookId "even", those with
 * an odd index (1, 3) get "odd"; each position is index * 10 and each title is 标题 plus the index.
 * The tests build Predicate chains on these rows and check the selection text, counts, OR groups,
 * null handling, ordering and limits, partial updates, findOne and delete.
 */
package com.melneza.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.melneza.bookcatch.BookCatcher;
import com.melneza.bookcatch.StandInTestCase;
import com.melneza.bookcatch.vo.BookMark;
import com.melneza.common.exception.BaseException;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The Predicate and SQLiteTemplate rules that every stored job rests on, on the shipped schema. */
public class SQLiteTemplateTest extends StandInTestCase {

    private SQLiteTemplate template;

    @Before
    public void fillMarks() {
        template = BookCatcher.template(app);
        for (int i = 0; i < 5; i++) {
            template.insert(mark("m" + i, i % 2 == 0 ? "even" : "odd", i, "标题" + i));
        }
    }

    private static BookMark mark(String id, String bookId, int index, String title) {
        BookMark mark = new BookMark();
        mark.setId(id);
        mark.setBookId(bookId);
        mark.setIndex(index);
        mark.setPosition(index * 10L);
        mark.setTitle(title);
        return mark;
    }

    @Test
    public void selectionKeepsPlaceholdersAndArgumentsAligned() {
        // eq(null) becomes "is null" with no placeholder, so the only argument "odd" matches the
        // only "?". The count is 0 because every row has a title.
        Predicate predicate = Predicate.where("TITLE").eq(null).and("BOOKID").eq("odd");
        assertEquals("TITLE is null  AND BOOKID = ? ", predicate.getSelection());
        assertEquals(0, template.count(predicate, BookMark.class));

        // OR-joined sub-predicates are ANDed on, their arguments follow in order
        List<BookMark> found = template.findList(Predicate.where("BOOKID").eq("even")
                .orOperation(Predicate.where("_INDEX").eq(0), Predicate.where("TITLE").eq("标题4"))
                .asc("_INDEX"), BookMark.class);
        // Among the even rows m0, m2 and m4, only m0 (index 0) and m4 (title 标题4) match the OR
        // group; ascending index puts m4 second.
        assertEquals(2, found.size());
        assertEquals("m4", found.get(1).getId());

        // in(1, 2, 3) matches m1, m2 and m3. gte(1) with lt(3) matches m1 and m2 only, since the
        // upper bound is exclusive.
        assertEquals(3, template.count(Predicate.where("_INDEX").in(1, 2, 3), BookMark.class));
        assertEquals(2, template.count(Predicate.where("_INDEX").gte(1).and("_INDEX").lt(3), BookMark.class));
        assertEquals(5, template.count(Predicate.empty(), BookMark.class));
    }

    @Test
    public void nullComparisonsDropTheirConditionAndEmptyPredicatesStandAlone() {
        // like(null) drops its condition, leaving bookId "odd": m1 and m3. Likewise gt(null) drops
        // the OR, leaving the three even rows.
        assertEquals(2, template.count(Predicate.where("BOOKID").eq("odd").and("TITLE").like(null), BookMark.class));
        assertEquals(3, template.count(Predicate.where("BOOKID").eq("even").or("_INDEX").gt(null), BookMark.class));
        // An empty predicate carrying only an OR group selects index 0 or 4, two rows, with no
        // leading AND.
        assertEquals(2, template.count(Predicate.empty()
                .orOperation(Predicate.where("_INDEX").eq(0), Predicate.where("_INDEX").eq(4)), BookMark.class));
        // The predicate built here is thrown away. The next count of 5 shows that
        // Predicate.empty() gives a fresh predicate each time, not one shared and changed by this
        // chain.
        Predicate.empty().and("BOOKID").eq("odd").desc("_INDEX");
        assertEquals(5, template.count(Predicate.empty(), BookMark.class));
        assertEquals("m0", template.findList(Predicate.empty().asc("_INDEX"), BookMark.class).get(0).getId());
    }

    @Test
    public void updateWritesOnlyIncludedAndNotExcludedColumns() {
        BookMark changed = mark("m1", "changed", 99, "新标题");
        // include("TITLE") writes only the title: bookId stays "odd" and index stays 1, although
        // changed holds "changed" and 99.
        template.update(changed, Predicate.where("ID").eq("m1").include("TITLE"));
        BookMark stored = template.findOne(Predicate.where("ID").eq("m1"), BookMark.class);
        assertEquals("新标题", stored.getTitle());
        assertEquals("odd", stored.getBookId());
        assertEquals(1, stored.getIndex());

        // exclude writes every other column. Index becomes 99, bookId stays "odd", and position
        // stays 10, which is 1 * 10 from fillMarks.
        template.update(changed, Predicate.where("ID").eq("m1").exclude("BOOKID", "POSITION"));
        stored = template.findOne(Predicate.where("ID").eq("m1"), BookMark.class);
        assertEquals(99, stored.getIndex());
        assertEquals("odd", stored.getBookId());
        assertEquals(10L, stored.getPosition());
        // a null value is written as NULL
        assertNull(stored.getContent());
    }

    @Test
    public void orderingLimitAndFindOneOverSeveralRows() {
        // Even rows in descending index are m4, m2, m0. limit(0, 2) takes the first two, and
        // limit(2, 2) skips two, leaving only m0, so the arguments are offset then count.
        List<BookMark> top = template.findList(Predicate.where("BOOKID").eq("even").desc("_INDEX").limit(0, 2),
                BookMark.class);
        assertEquals(2, top.size());
        assertEquals("m4", top.get(0).getId());
        assertEquals("m2", top.get(1).getId());
        assertEquals("m0", template.findList(Predicate.where("BOOKID").eq("even").desc("_INDEX").limit(2, 2),
                BookMark.class).get(0).getId());

        // several rows: the first one is returned, not an error
        assertEquals("m1", template.findOne(Predicate.where("BOOKID").eq("odd").asc("_INDEX"), BookMark.class).getId());
        // No matching row gives null.
        assertNull(template.findOne(Predicate.where("BOOKID").eq("none"), BookMark.class));
        // a query that fails is not taken for one that found nothing
        try {
            template.findOne(Predicate.where("NOSUCHCOLUMN").eq(1), BookMark.class);
            fail("the query fails");
        } catch (BaseException expected) {
        }

        // Deletes m1 and m3, leaving three rows.
        template.delete(BookMark.class, Predicate.where("BOOKID").eq("odd"));
        assertEquals(3, template.count(Predicate.empty(), BookMark.class));
    }
}
