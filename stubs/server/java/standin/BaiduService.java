package standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in of the Baidu book service (B1-B7 of protocol.md), below /baidu. Only books whose
 * channels hold 'B' are listed. A chapter URL names its source, book and chapter number,
 * http://&lt;source host&gt;.example/&lt;bookId&gt;/&lt;number&gt;; the book's own site (the source named like
 * book.site, else the host "home") serves the plain text, another source the text marked with its name.
 */
public class BaiduService implements StandInServer.Service {

    /** Keyword search: pn is an item offset, 20 items a page. */
    static final int SEARCH_PAGE = 20;
    /** Category, rank and recommend lists: pn is a page number, this many items a page. */
    static final int LIST_PAGE = 4;

    private final StandInServer server;

    public BaiduService(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        BookData data = server.data();
        switch (exchange.path) {
            case "/search": {
                List<BookData.Book> found = data.search('B', exchange.param("word"));
                int from = Math.max(exchange.intParam("pn", 0), 0);
                List<BookData.Book> slice = from >= found.size() ? new ArrayList<>()
                        : found.subList(from, Math.min(from + SEARCH_PAGE, found.size()));
                exchange.json(list("search", slice));
                break;
            }
            case "/cate":
                exchange.json(list("cate", BookData.page(data.byCategory('B', exchange.param("catename")),
                        exchange.intParam("pn", 1), LIST_PAGE)));
                break;
            case "/rank": {
                // the most read first
                List<BookData.Book> books = data.of('B');
                books.sort(Comparator.comparingInt((BookData.Book b) -> b.readers).reversed());
                exchange.json(list("rank", BookData.page(books, exchange.intParam("pn", 1), LIST_PAGE)));
                break;
            }
            case "/recommend": {
                // the most recently updated first
                List<BookData.Book> books = data.of('B');
                books.sort(Comparator.comparing((BookData.Book b) -> b.updated).reversed());
                exchange.json(list("recommend", BookData.page(books, exchange.intParam("pn", 1), LIST_PAGE)));
                break;
            }
            case "/detail":
                if ("1".equals(exchange.param("dir"))) {
                    detail(exchange, data);
                } else {
                    chapter(exchange, data);
                }
                break;
            case "/source":
                sources(exchange, data);
                break;
            default:
                exchange.notFound();
        }
    }

    private JSONObject list(String node, List<BookData.Book> books) {
        JSONArray items = new JSONArray();
        for (BookData.Book book : books) {
            String host = primaryHost(book);
            int last = book.chapters.size();
            items.put(new JSONObject()
                    .put("gid", book.id)
                    .put("title", book.title)
                    .put("author", book.author)
                    .put("summary", "<p>" + book.intro + "</p>")
                    .put("category", book.category)
                    .put("coverImage", server.base() + book.cover())
                    .put("curtitle", book.lastChapter().title)
                    .put("cursrc", chapterUrl(host, book, last))
                    .put("status", status(book))
                    .put("listurl", listUrl(host, book))
                    .put("lastChapter", new JSONObject().put("text", book.lastChapter().title))
                    .put("detialLastChapterUrl", chapterUrl(host, book, last))
                    .put("rec_con", book.readers));
        }
        return new JSONObject().put("result", new JSONObject().put(node, items));
    }

    /** B5: the description with the catalog of the source that src names (the book's own site by default). */
    private void detail(Exchange exchange, BookData data) throws Exception {
        BookData.Book book = baiduBook(data, exchange.param("gid"));
        if (book == null) {
            exchange.json(new JSONObject());
            return;
        }
        Ref ref = Ref.parse(exchange.param("src"));
        String host = ref != null && ref.bookId.equals(book.id) && servedBy(book, ref.host)
                ? ref.host : primaryHost(book);
        BookData.Source source = sourceOf(book, host);
        JSONArray group = new JSONArray();
        for (int i = 0; i < book.chapters.size(); i++) {
            group.put(new JSONObject()
                    .put("index", String.valueOf(i + 1))
                    .put("cid", cid(book, i + 1))
                    .put("text", book.chapters.get(i).title)
                    .put("href", chapterUrl(host, book, i + 1))
                    .put("rank", String.valueOf(i + 1)));
        }
        int last = book.chapters.size();
        JSONObject detail = new JSONObject()
                .put("title", book.title)
                .put("author", book.author)
                .put("keyWords", String.join(",", book.tags))
                .put("summary", "<p>" + book.intro + "</p>")
                .put("category", book.category)
                .put("coverImage", server.base() + book.cover())
                .put("status", status(book))
                .put("last_chapter_title", book.lastChapter().title)
                .put("last_chapter_url", chapterUrl(host, book, last))
                .put("last_chapter_update_time", String.valueOf(Instant.parse(book.updated).getEpochSecond()))
                .put("last_chapter_index", String.valueOf(last))
                .put("last_chapter_cid", cid(book, last))
                .put("site", source == null ? book.site : source.name)
                .put("group", group);
        exchange.json(new JSONObject().put("data", detail));
    }

    /** B6: one chapter, looked up by its URL in src (cid is not trusted after a source change). */
    private void chapter(Exchange exchange, BookData data) throws Exception {
        JSONArray items = new JSONArray();
        Ref ref = Ref.parse(exchange.param("src"));
        BookData.Book book = ref == null ? null : baiduBook(data, ref.bookId);
        String gid = exchange.param("gid");
        if (book != null && (gid.isEmpty() || gid.equals(book.id)) && ref.number >= 1
                && ref.number <= book.chapters.size() && servedBy(book, ref.host)) {
            BookData.Chapter chapter = book.chapters.get(ref.number - 1);
            StringBuilder html = new StringBuilder();
            for (String line : chapter.textFrom(sourceOf(book, ref.host)).split("\n")) {
                html.append("<p>").append(line).append("</p>");
            }
            items.put(new JSONObject()
                    .put("url", chapterUrl(ref.host, book, ref.number))
                    .put("listUrl", listUrl(ref.host, book))
                    .put("content", html.toString()));
        }
        exchange.json(new JSONObject().put("data", items));
    }

    /** B7: the source of the chapter in src, then the other sites that carry the same chapter. */
    private void sources(Exchange exchange, BookData data) throws Exception {
        BookData.Book book = baiduBook(data, exchange.param("gid"));
        Ref ref = Ref.parse(exchange.param("src"));
        int number = ref != null && ref.number > 0 ? ref.number : exchange.intParam("chapterIndex", 0);
        if (book == null || number < 1 || number > book.chapters.size()) {
            exchange.json(new JSONObject());
            return;
        }
        String current = ref != null && servedBy(book, ref.host) ? ref.host : primaryHost(book);
        JSONObject answer = source(book, current, number);
        JSONArray replacements = new JSONArray();
        List<String> hosts = new ArrayList<>();
        hosts.add(primaryHost(book));
        for (BookData.Source source : book.sources) {
            if (!hosts.contains(source.host)) {
                hosts.add(source.host);
            }
        }
        for (String host : hosts) {
            if (!host.equals(current)) {
                replacements.put(source(book, host, number));
            }
        }
        exchange.json(new JSONObject().put("data", answer.put("replacements", replacements)));
    }

    private JSONObject source(BookData.Book book, String host, int number) {
        return new JSONObject()
                .put("list_url", listUrl(host, book))
                .put("cid", cid(book, number))
                .put("chapter_title", book.chapters.get(number - 1).title)
                .put("domain", host + ".example")
                .put("url", chapterUrl(host, book, number));
    }

    private static BookData.Book baiduBook(BookData data, String id) {
        BookData.Book book = data.book(id);
        return book != null && book.in('B') ? book : null;
    }

    /** The host of the book's own site: the source named like it, else "home". */
    static String primaryHost(BookData.Book book) {
        for (BookData.Source source : book.sources) {
            if (source.name.equals(book.site)) {
                return source.host;
            }
        }
        return "home";
    }

    /** The alternative source behind a host, or null for the book's own site. */
    private static BookData.Source sourceOf(BookData.Book book, String host) {
        if (host.equals(primaryHost(book))) {
            return null;
        }
        for (BookData.Source source : book.sources) {
            if (source.host.equals(host)) {
                return source;
            }
        }
        return null;
    }

    private static boolean servedBy(BookData.Book book, String host) {
        return host.equals(primaryHost(book)) || sourceOf(book, host) != null;
    }

    private static String status(BookData.Book book) {
        return book.serial ? "连载" : "完结";
    }

    private static String cid(BookData.Book book, int number) {
        return book.id + "c" + number;
    }

    static String listUrl(String host, BookData.Book book) {
        return "http://" + host + ".example/" + book.id;
    }

    static String chapterUrl(String host, BookData.Book book, int number) {
        return listUrl(host, book) + "/" + number;
    }

    /** A chapter (or list) URL taken apart: host, book id and chapter number (0 for a list URL). */
    static final class Ref {
        final String host;
        final String bookId;
        final int number;

        private Ref(String host, String bookId, int number) {
            this.host = host;
            this.bookId = bookId;
            this.number = number;
        }

        static Ref parse(String url) {
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("^http://([A-Za-z0-9-]+)\\.example/([A-Za-z0-9_-]+)(?:/(\\d+))?$").matcher(url);
            if (!m.matches()) {
                return null;
            }
            return new Ref(m.group(1), m.group(2), m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
        }
    }
}
