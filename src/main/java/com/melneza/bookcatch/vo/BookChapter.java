/*
 * Persisted chapter text mapped to BOOK_CHAPTER, tied to its book and catalog entry by bookId and
 * catalogId. It also keeps transient references to its own catalog entry and that entry's
 * neighbours so they can be reached in memory; those references, lastReadPosition and parseError
 * have no @Column getter.
 */
package com.melneza.bookcatch.vo;

import com.melneza.sqlite.annotation.Column;
import com.melneza.sqlite.annotation.Table;

@Table("BOOK_CHAPTER")
public abstract class BookChapter extends BookVO {

    private static final long serialVersionUID = 1L;
    protected String title;
    protected String content;
    protected String url;
    /**
     * Copied from the catalog entry's own links at construction; relinking the entry later does
     * not change these.
     */
    protected transient BookCatalog prevCatalog;
    protected transient BookCatalog nextCatalog;
    protected transient BookCatalog catalog;
    protected String bookId;
    protected String catalogId;
    protected long lastReadPosition = 0;
    /**
     * Defaults to false until a caller uses setParseError.
     */
    protected boolean parseError;

    @Column("TITLE")
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Column("CONTENT")
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Column("URL")
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getLastReadPosition() {
        return lastReadPosition;
    }

    public void setLastReadPosition(long lastReadPosition) {
        this.lastReadPosition = lastReadPosition;
    }

    public BookCatalog getPrevCatalog() {
        return prevCatalog;
    }

    public void setPrevCatalog(BookCatalog prevCatalog) {
        this.prevCatalog = prevCatalog;
    }

    public BookCatalog getNextCatalog() {
        return nextCatalog;
    }

    public void setNextCatalog(BookCatalog nextCatalog) {
        this.nextCatalog = nextCatalog;
    }

    public BookCatalog getCatalog() {
        return catalog;
    }

    public void setCatalog(BookCatalog catalog) {
        this.catalog = catalog;
    }

    @Column("BOOKID")
    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    @Column("CATALOGID")
    public String getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }

    public boolean getParseError() {
        return parseError;
    }

    public void setParseError(boolean parseError) {
        this.parseError = parseError;
    }

    @Override
    public String toString() {
        return "BookChapter [title=" + title + ", url=" + url + ", bookId=" + bookId + ", catalogId=" + catalogId
                + ", lastReadPosition=" + lastReadPosition + "]";
    }

}
