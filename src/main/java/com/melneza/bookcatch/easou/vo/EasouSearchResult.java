/*
 * Carries one book found by an Easou search, adding intime, nid, source and sourceCount to the
 * common SearchResult fields. EasouBookDesc reads its gid, nid, author, bookName, status, type,
 * source and sourceCount when building a description, and SearchFilter matches on its book name
 * and author. All values are kept as strings, including sourceCount.
 */
package com.melneza.bookcatch.easou.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.vo.SearchResult;

/** 搜索结果对象 */
public class EasouSearchResult extends SearchResult {
    private static final long serialVersionUID = 1L;
    private String intime;
    private String nid;
    private String source;
    private String sourceCount;

    /**
     * Sets only gid, image URL, name, author and description; type, status, nid, source,
     * sourceCount and intime stay null, so a description built from it gets no source label.
     */
    public EasouSearchResult(String gid, String imageUrl, String bookName, String author, String description) {
        this.desc = description;
        this.gid = gid;
        this.bookName = bookName;
        this.author = author;
        this.imageUrl = imageUrl;
    }

    public EasouSearchResult(String type, String status, String desc, String gid, String intime, String nid,
            String bookName, String author, String imageUrl, String source, String sourceCount,
            String lastChapterTitle) {
        this.type = type;
        this.status = status;
        this.desc = desc;
        this.gid = gid;
        this.intime = intime;
        this.nid = nid;
        this.bookName = bookName;
        this.author = author;
        this.imageUrl = imageUrl;
        this.source = source;
        this.sourceCount = sourceCount;
        this.lastChapterTitle = lastChapterTitle;
    }

    /**
     * Leaves this class's fields null; SearchFilter.main fills them through setters.
     */
    public EasouSearchResult() {

    }

    public String getIntime() {
        return intime;
    }

    public void setIntime(String intime) {
        this.intime = intime;
    }

    public String getNid() {
        return nid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceCount() {
        return sourceCount;
    }

    public void setSourceCount(String sourceCount) {
        this.sourceCount = sourceCount;
    }

    @Override
    protected void setChannel() {
        this.channel = BookChannel.EASOU;
    }

}
