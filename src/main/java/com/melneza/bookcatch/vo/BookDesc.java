/*
 * Abstract persisted book record that combines descriptive metadata, shelf flags, reading progress
 * and monthly-subscription timestamps. Getters marked with Column map to columns of the BOOK_DESC
 * table, while the two catalog lists are transient and live only in memory. Catalog entries are
 * appended through addCatalog, which numbers them by position. getLastReadCatalog looks up the
 * saved lastReadIndex in that list, and getLastReadChapter combines that entry with the saved
 * last-read fields, so catalogs must be loaded before either returns anything. compareTo gives the
 * shelf order.
 */
package com.melneza.bookcatch.vo;

import com.melneza.bookcatch.BookChannel;
import com.melneza.bookcatch.baidu.vo.BaiduBookChapter;
import com.melneza.bookcatch.easou.vo.EasouBookChapter;
import com.melneza.bookcatch.mixed.vo.MixedBookChapter;
import com.melneza.bookcatch.sogou.vo.SogouBookChapter;
import com.melneza.common.utils.Lists;
import com.melneza.sqlite.annotation.Column;
import com.melneza.sqlite.annotation.Table;

import java.util.List;

@Table("BOOK_DESC")
public abstract class BookDesc extends BookVO implements Comparable<BookDesc> {
	private static final long serialVersionUID = 1L;

	protected String gid;

	/**
	 * 书名
	 */
	protected String bookName;

	/**
	 * 作者
	 */
	protected String author;

	/**
	 * 描述
	 */
	protected String desc;

	/**
	 * 类型
	 */
	protected String type;

	/**
	 * 封面路径
	 */
	protected String imageUrl;

	/**
	 * 状态
	 */
	protected String status;

	/**
	 * 最新章节题目
	 */
	protected String lastChapterTitle;

	/**
	 * 最新章节地址
	 */
	protected String lastChapterUrl;

	/**
	 * 来源标记
	 */
	protected String sourceLabel;

	/**
	 * 章节数目
	 */
	protected String chaptersCount;

	/**
	 * 章节列表
	 */
	protected transient List<BookCatalog> catalogs;

	/**
	 * 离线章节列表
	 */
	@Deprecated
	protected transient List<BookCatalog> offlineCatalogs;

	/**
	 * 是否置顶:0未置顶，1置顶
	 */
	protected int isTop = 0;

	/**
	 * 上次操作时间
	 */
	protected Long lastOperTime;

	/**
	 * 创建时间
	 */
	protected Long createTime;

	/**
	 * 是否收藏：1收藏，0未收藏
	 */
	protected int isStore = 0;

	/**
	 * 是否有离线章节:1有,0没有
	 */
	protected int hasOffline = 0;

	/**
	 * 离线章节大小
	 */
	protected int offlineSize = 0;

	/**
	 * 是否有更新：1有更新，0无更新
	 */
	protected int hasUpdated = 0;
	
	/**
	 * 上次更新时间
	 */
	protected long lastUpdateTime;

	/**
	 * 上次读的章节索引
	 */
	protected Integer lastReadIndex;

	/**
	 * 上次读的章节标题
	 */
	protected String lastReadTitle;

	/**
	 * 上次读的章节内容
	 */
	protected String lastReadContent;

	/**
	 * 上次阅读位置
	 */
	protected long lastReadPosition = 0;

	/**
	 * 上次读的章节地址
	 */
	protected String lastReadUrl;

	/**
	 * 是否是解析错误的章节内容
	 */
	protected boolean lastReadIsParseError;

	/**
	 * 上次读的章节是否是离线章节
	 */
	@Deprecated
	protected Integer lastReadOffline = 0;
	
	/**
	 * 包月时间戳
	 */
	protected long keepPutTime;
	
	/**
	 * 包月时长
	 */
	protected int keepDurationTime;
	
	/**
	 * 包月过期时间戳
	 */
	protected long keepExpireTime;

	public boolean isMixedChannel() {
		return channel == BookChannel.MIXED;
	}

	public boolean isLocalBook() {
		return channel == BookChannel.LOCAL;
	}

	/**
	 * Creates the list on first use, then stamps each entry with its position before appending it,
	 * so after n calls the entries carry indexes 0 to n-1; entries supplied through setCatalogs
	 * keep whatever indexes they already had.
	 */
	public void addCatalog(BookCatalog catalog) {
		if (catalogs == null) {
			catalogs = Lists.newLinkedList();
		}
		// Example: with 3 entries already present the new one gets index 3, matching the position
		// it is about to occupy.
		catalog.setIndex(catalogs.size());
		catalogs.add(catalog);
	}

	/**
	 * Empties the list in place rather than dropping it, so a following addCatalog starts
	 * numbering at 0 again.
	 */
	public void clearCatalog() {
		if (catalogs != null) {
			// The size must be read before clear, which resets it to 0; a garbage collection is
			// requested only when more than 1000 entries were dropped.
			final int catalogSize = catalogs.size();
			catalogs.clear();
			if (catalogSize > 1000) {// 容量大于1K时进行内存回收
				System.gc();
			}
		}
	}

	@Deprecated
	public void addOfflineCatalog(BookCatalog catalog) {
		if (offlineCatalogs == null) {
			offlineCatalogs = Lists.newLinkedList();
		}
		offlineCatalogs.add(catalog);
	}

	/**
	 * Returns null when no catalogs are loaded or no index was saved; otherwise the result is
	 * never null as long as the list holds no null entries.
	 */
	public BookCatalog getLastReadCatalog() {
		if (!Lists.isNullOrEmpty(catalogs) && lastReadIndex != null) {
			// A saved index past the end is clamped to the last entry: with lastReadIndex 120 and
			// 100 entries this returns catalogs.get(99).
			return catalogs.get(Math.min(lastReadIndex, catalogs.size() - 1));
		}
		return null;
	}

	/**
	 * Maps a book-wide chapter index onto the offline list by subtracting the index of its first
	 * entry, so offlineCatalogs must be non-null and non-empty or get(0) throws.
	 */
	@Deprecated
	public BookCatalog getOfflineCatalogByIndex(int index) {
		int left = offlineCatalogs.get(0).getIndex();// 离线列表的第一章index
		int index_offline = index - left;// 减去偏移量后，方能对上实际离线列表的index
		// Out-of-range results are clamped to either end: with an offline list starting at index
		// 50 and holding 10 entries, 55 gives position 5, 40 gives 0 and 70 gives 9.
		if (index_offline < 0) // 如果该章节还未加入离线章节列表，则使用第一个离线章节充当
			index_offline = 0;
		else if (index_offline >= offlineCatalogs.size())
			index_offline = offlineCatalogs.size() - 1;
		return offlineCatalogs.get(index_offline);
	}

	/**
	 * Builds a new chapter object on each call and returns null whenever getLastReadCatalog does.
	 */
	public BookChapter getLastReadChapter() {

		BookCatalog lastReadCatalog = getLastReadCatalog();
		if (lastReadCatalog != null) {
			BookChapter chapter = null;

			// MIXED, BAIDU and EASOU get their own chapter types; every other channel, LOCAL
			// included, falls through to SogouBookChapter.
			if (getChannel() == BookChannel.MIXED)
				chapter = new MixedBookChapter();
			else if (getChannel() == BookChannel.BAIDU)
				chapter = new BaiduBookChapter();
			else if (getChannel() == BookChannel.EASOU)
				chapter = new EasouBookChapter();
			else
				chapter = new SogouBookChapter();

			// Title, content, position, URL and the parse-error flag come from the persisted
			// last-read fields, not from the catalog entry, so they can disagree with the entry
			// when the index was clamped.
			chapter.setTitle(lastReadTitle);
			chapter.setContent(lastReadContent);
			chapter.setLastReadPosition(lastReadPosition);
			chapter.setUrl(lastReadUrl);
			// Neighbour links and the catalog id come from the catalog entry itself, which lets
			// the reader step forward or back from the restored chapter.
			chapter.setPrevCatalog(lastReadCatalog.getPrevCatalog());
			chapter.setNextCatalog(lastReadCatalog.getNextCatalog());
			chapter.setCatalog(lastReadCatalog);
			chapter.setBookId(getId());
			chapter.setCatalogId(lastReadCatalog.getId());
			chapter.setParseError(lastReadIsParseError);
			return chapter;
		}
		return null;
	}

	@Column("BOOKNAME")
	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	@Column("AUTHOR")
	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	@Column("DESC")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column("TYPE")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column("IMAGEURL")
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	@Column("STATUS")
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Column("LASTCHAPTERTITLE")
	public String getLastChapterTitle() {
		return lastChapterTitle;
	}

	public void setLastChapterTitle(String lastChapterTitle) {
		this.lastChapterTitle = lastChapterTitle;
	}

	@Column("LASTCHAPTERURL")
	public String getLastChapterUrl() {
		return lastChapterUrl;
	}

	public void setLastChapterUrl(String lastChapterUrl) {
		this.lastChapterUrl = lastChapterUrl;
	}

	public List<BookCatalog> getCatalogs() {
		return catalogs;
	}

	public void setCatalogs(List<BookCatalog> catalogs) {
		this.catalogs = catalogs;
	}

	@Deprecated
	public List<BookCatalog> getOfflineCatalogs() {
		return offlineCatalogs;
	}

	@Deprecated
	public void setOfflineCatalogs(List<BookCatalog> offlineCatalogs) {
		this.offlineCatalogs = offlineCatalogs;
	}

	@Column("ISTOP")
	public int getIsTop() {
		return isTop;
	}

	public void setIsTop(int isTop) {
		this.isTop = isTop;
	}

	@Column("LASTOPERTIME")
	public Long getLastOperTime() {
		return lastOperTime;
	}

	public void setLastOperTime(Long lastOperTime) {
		this.lastOperTime = lastOperTime;
	}

	@Column("CREATETIME")
	public Long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Long createTime) {
		this.createTime = createTime;
	}

	@Column("ISSTORE")
	public int getIsStore() {
		return isStore;
	}

	public void setIsStore(int isStore) {
		this.isStore = isStore;
	}

	@Column("HASOFFLINE")
	public int getHasOffline() {
		return hasOffline;
	}

	public void setHasOffline(int hasOffline) {
		this.hasOffline = hasOffline;
	}

	@Column("OFFLINESIZE")
	public int getOfflineSize() {
		return offlineSize;
	}

	public void setOfflineSize(int offlineSize) {
		this.offlineSize = offlineSize;
	}

	@Column("GID")
	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	@Column("LASTREADINDEX")
	public Integer getLastReadIndex() {
		return lastReadIndex;
	}

	public void setLastReadIndex(Integer lastReadIndex) {
		this.lastReadIndex = lastReadIndex;
	}

	@Column("LASTREADTITLE")
	public String getLastReadTitle() {
		return lastReadTitle;
	}

	public void setLastReadTitle(String lastReadTitle) {
		this.lastReadTitle = lastReadTitle;
	}

	@Column("LASTREADCONTENT")
	public String getLastReadContent() {
		return lastReadContent;
	}

	public void setLastReadContent(String lastReadContent) {
		this.lastReadContent = lastReadContent;
	}

	@Column("LASTREADPOSITION")
	public long getLastReadPosition() {
		return lastReadPosition;
	}

	public void setLastReadPosition(long lastReadPosition) {
		this.lastReadPosition = lastReadPosition;
	}

	@Column("LASTREADURL")
	public String getLastReadUrl() {
		return lastReadUrl;
	}

	public void setLastReadUrl(String lastReadUrl) {
		this.lastReadUrl = lastReadUrl;
	}

	@Column("LASTREADISPARSEERROR")
	public boolean getLastReadIsParseError() {
		return lastReadIsParseError;
	}

	public void setLastReadIsParseError(boolean lastReadIsParseError) {
		this.lastReadIsParseError = lastReadIsParseError;
	}

	@Deprecated
	@Column("LASTREADOFFLINE")
	public Integer getLastReadOffline() {
		return lastReadOffline;
	}

	@Deprecated
	public void setLastReadOffline(Integer lastReadOffline) {
		this.lastReadOffline = lastReadOffline;
	}

	@Column("HASUPDATED")
	public int getHasUpdated() {
		return hasUpdated;
	}

	public void setHasUpdated(int hasUpdated) {
		this.hasUpdated = hasUpdated;
	}
	
	@Column("LASTUPDATETIME")
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
	
	@Column("KEEPPUTTIME")
	public long getKeepPutTime() {
		return keepPutTime;
	}

	public void setKeepPutTime(long keepPutTime) {
		this.keepPutTime = keepPutTime;
	}
	
	@Column("KEEPDURATIONTIME")
	public int getKeepDurationTime() {
		return keepDurationTime;
	}

	public void setKeepDurationTime(int keepDurationTime) {
		this.keepDurationTime = keepDurationTime;
	}
	
	@Column("KEEPEXPIRETIME")
	public long getKeepExpireTime() {
		return keepExpireTime;
	}

	public void setKeepExpireTime(long keepExpireTime) {
		this.keepExpireTime = keepExpireTime;
	}

	/**
	 * Unlike the neighbouring getters, this one carries no Column annotation.
	 */
	public String getSourceLabel() {
		return sourceLabel;
	}

	public void setSourceLabel(String sourceLabel) {
		this.sourceLabel = sourceLabel;
	}
	
	@Column("CHAPTERSCOUNT")
	public String getChaptersCount() {
		return chaptersCount;
	}

	public void setChaptersCount(String chaptersCount) {
		this.chaptersCount = chaptersCount;
	}
	
	/**
	 * Orders books so that a higher isTop value comes first, then a higher hasUpdated value, then
	 * the later lastOperTime; a null argument makes this book compare greater.
	 */
	@Override
	public int compareTo(BookDesc o2) {
		if (o2 == null)
			return 1;
		int top1 = getIsTop();
		int top2 = o2.getIsTop();
		// top2 - top1结果为正时，是top1更小
		if (top1 == top2) {
			int updated1 = getHasUpdated();
			int updated2 = o2.getHasUpdated();
			if (updated1 == updated2) {
				// A missing operation time counts as 0, so books never operated on sort after any
				// book that has a time; comparing time2 against time1 gives the newest-first
				// order.
				Long time2 = o2.getLastOperTime() == null ? 0
						: o2.getLastOperTime();
				Long time1 = getLastOperTime() == null ? 0 : getLastOperTime();
				return time2.compareTo(time1);
			} else {
				// The difference is reduced to its sign: if this book has hasUpdated 1 and the
				// other 0, dis is -1 and this book sorts first.
				int dis = updated2 - updated1;
				return dis > 0 ? 1 : dis == 0 ? 0 : -1;
			}
		} else {
			// Same sign reduction for the pinned flag: this book pinned (1) against an unpinned
			// one (0) gives -1, placing it ahead.
			int dis = top2 - top1;
			return dis > 0 ? 1 : dis == 0 ? 0 : -1;
		}

	}

	@Override
	public String toString() {
		return "[bookName=" + bookName + ", isStore=" + isStore
				+ ", hasOffline=" + hasOffline + ", offlineSize=" + offlineSize
				+ ", hasUpdated=" + hasUpdated + ", lastReadOffline="
				+ lastReadOffline + ", id=" + id + ", channel=" + channel + "]";
	}
}
