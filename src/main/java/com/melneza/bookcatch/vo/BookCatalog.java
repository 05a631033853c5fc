/*
 * Persisted table-of-contents entry, mapped to BOOK_CATALOG through the @Column getters, holding
 * title, url, owning book id, position and offline flags. Entries sort by index. The prev and next
 * links, filled by BookUtils.buildCatalogRela, let code walk neighbouring entries; they have no
 * @Column and are transient, so Java serialization skips them.
 */
package com.melneza.bookcatch.vo;

import com.melneza.sqlite.annotation.Column;
import com.melneza.sqlite.annotation.Table;

@Table("BOOK_CATALOG")
public abstract class BookCatalog extends BookVO implements Comparable<BookCatalog> {

    private static final long serialVersionUID = 1L;

    protected String title;
    protected String url;
    protected transient BookCatalog nextCatalog;
    protected transient BookCatalog prevCatalog;
    protected String bookId;
    /**
     * Set by callers; buildCatalogRela links entries by list order and does not assign this value.
     */
    protected int index;
    /**
     * The three offline fields are int flags that start at 0.
     */
    protected int offline = 0;
    protected int hasOfflineChapter = 0;
    protected int offlineInSDCard = 0;
    protected int partMark;

    public BookCatalog getNextCatalog() {
        return nextCatalog;
    }

    public void setNextCatalog(BookCatalog nextCatalog) {
        this.nextCatalog = nextCatalog;
    }

    public BookCatalog getPrevCatalog() {
        return prevCatalog;
    }

    public void setPrevCatalog(BookCatalog prevCatalog) {
        this.prevCatalog = prevCatalog;
    }

    @Column("TITLE")
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Column("URL")
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Column("BOOKID")
    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    /**
     * Stored as _INDEX; compareTo orders entries by this value.
     */
    @Column("_INDEX")
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Column("OFFLINE")
    public int getOffline() {
        return offline;
    }

    public void setOffline(int offline) {
        this.offline = offline;
    }

    @Column("HASOFFLINECHAPTER")
    public int getHasOfflineChapter() {
        return hasOfflineChapter;
    }

    public void setHasOfflineChapter(int hasOfflineChapter) {
        this.hasOfflineChapter = hasOfflineChapter;
    }

    @Column("OFFLINEINSDCARD")
    public int getOfflineInSDCard() {
        return offlineInSDCard;
    }

    public void setOfflineInSDCard(int offlineInSDCard) {
        this.offlineInSDCard = offlineInSDCard;
    }

    @Column("PARTMARK")
    public int getPartMark() {
        return partMark;
    }

    public void setPartMark(int partMark) {
        this.partMark = partMark;
    }

    @Override
    public String toString() {
        return "BookCatalog [title=" + title + ", url=" + url + ", bookId=" + bookId + ", index=" + index + ", offline=" + offline + ", hasOfflineChapter=" + hasOfflineChapter + "]";
    }

    /**
     * Ascending by index, folding the difference to -1, 0 or 1: index 3 against 7 gives -4,
     * returned as -1. A null argument returns 1, placing this entry after it.
     */
    @Override
    public int compareTo(BookCatalog o) {
        if (o != null) {
            int dis = this.index - o.getIndex();
            return dis > 0 ? 1 : (dis == 0 ? 0 : -1);
        }
        return 1;
    }

}
