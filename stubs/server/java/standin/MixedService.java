package standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Mixed book service, under /mixed: rankings, keyword searches, books by tag, book details, the
 * batch update check, the default catalog, the alternative sources with their catalogs, and the
 * chapters. Only books whose channels hold 'M' are listed; any other id is unknown here.
 *
 * A chapter link names the source, the book and the 1-based chapter number,
 * "http://HOST/SOURCE/GID/N", where the default catalog uses host "mixed" and source "mix"; the
 * client sends it back form-encoded as one path segment of /chapter/.
 */
public class MixedService implements StandInServer.Service {

    private static final String DEFAULT_SOURCE = "mix";

    private final StandInServer server;

    public MixedService(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        BookData data = server.data();
        String path = exchange.path;
        if (path.startsWith("/ranking/")) {
            ranking(exchange, data, path.substring("/ranking/".length()));
        } else if (path.equals("/search")) {
            exchange.json(new JSONObject().put("books", items(data.search('M', exchange.param("query")))));
        } else if (path.equals("/book") && exchange.param("view").equals("search")) {
            exchange.json(items(data.search('M', exchange.param("query"))));
        } else if (path.equals("/book") && exchange.param("view").equals("updated")) {
            updated(exchange, data);
        } else if (path.equals("/book/by-tag")) {
            List<BookData.Book> found = data.byCategory('M', exchange.param("tag"));
            int start = Math.max(exchange.intParam("start", 0), 0);
            int limit = Math.max(exchange.intParam("limit", 50), 1);
            List<BookData.Book> slice = start >= found.size() ? new ArrayList<>()
                    : found.subList(start, Math.min(start + limit, found.size()));
            exchange.json(new JSONObject().put("total", found.size()).put("books", items(slice)));
        } else if (path.startsWith("/book/")) {
            BookData.Book book = mixed(data, path.substring("/book/".length()));
            if (book == null) {
                exchange.notFound();
            } else {
                exchange.json(detail(book));
            }
        } else if (path.startsWith("/mix-toc/")) {
            BookData.Book book = mixed(data, path.substring("/mix-toc/".length()));
            if (book == null) {
                exchange.notFound();
            } else {
                JSONObject toc = new JSONObject().put("book", book.id).put("chapters", chapters(book, null));
                exchange.conditional(new JSONObject().put("mixToc", toc).toString(), millis(book.updated));
            }
        } else if (path.equals("/toc") && exchange.param("view").equals("summary")) {
            summary(exchange, mixed(data, exchange.param("book")));
        } else if (path.startsWith("/toc/") && exchange.param("view").equals("chapters")) {
            sourceToc(exchange, data, path.substring("/toc/".length()));
        } else if (path.startsWith("/chapter/")) {
            chapter(exchange, data, Exchange.decode(path.substring("/chapter/".length())));
        } else {
            exchange.notFound();
        }
    }

    /** M1: the books of a rank id, by the rule of data.mixedRanks: a gender and an order. */
    private void ranking(Exchange exchange, BookData data, String rankId) throws Exception {
        JSONObject rule = data.mixedRanks.optJSONObject(rankId);
        if (rule == null) {
            exchange.notFound();
            return;
        }
        List<BookData.Book> books = new ArrayList<>();
        for (BookData.Book book : data.of('M')) {
            if (book.gender.equals(rule.getString("gender"))) {
                books.add(book);
            }
        }
        String order = rule.getString("order");
        if (order.equals("updated")) {
            books.sort(Comparator.comparing((BookData.Book book) -> millis(book.updated)).reversed());
        } else {
            if (order.equals("finished")) {
                books.removeIf(book -> book.serial);
            }
            books.sort(Comparator.comparingInt((BookData.Book book) -> book.readers).reversed());
        }
        exchange.json(new JSONObject().put("ranking", new JSONObject().put("_id", rankId).put("books", items(books))));
    }

    /** M6: the current state of each known id of the comma list; unknown ids are left out. */
    private void updated(Exchange exchange, BookData data) throws Exception {
        JSONArray array = new JSONArray();
        for (String id : exchange.param("id").split(",")) {
            BookData.Book book = mixed(data, id);
            if (book != null) {
                array.put(new JSONObject().put("_id", book.id).put("lastChapter", book.lastChapter().title)
                        .put("updated", book.updated).put("chaptersCount", book.chapters.size())
                        .put("referenceSource", referenceSource(book)));
            }
        }
        exchange.json(array);
    }

    /** M9: the alternative sources of a book; none for an unknown one. */
    private void summary(Exchange exchange, BookData.Book book) throws Exception {
        JSONArray array = new JSONArray();
        if (book != null) {
            for (BookData.Source source : book.sources) {
                array.put(new JSONObject().put("_id", source.id).put("chaptersCount", book.chapters.size())
                        .put("sourceName", source.name).put("isCharge", "false").put("updated", book.updated)
                        .put("starting", "false").put("lastChapter", book.lastChapter().title)
                        .put("host", source.host).put("link", "http://" + source.host + "/" + source.id + "/" + book.id));
            }
        }
        exchange.json(array);
    }

    /** M8: the catalog as one source serves it. */
    private void sourceToc(Exchange exchange, BookData data, String sourceId) throws Exception {
        for (BookData.Book book : data.of('M')) {
            BookData.Source source = book.source(sourceId);
            if (source != null) {
                JSONObject toc = new JSONObject().put("_id", source.id).put("name", source.name)
                        .put("book", book.id).put("chapters", chapters(book, source));
                exchange.conditional(toc.toString(), millis(book.updated));
                return;
            }
        }
        exchange.notFound();
    }

    /** M10: the chapter a link names, as its source serves it. */
    private void chapter(Exchange exchange, BookData data, String link) throws Exception {
        String[] parts = link.startsWith("http://") ? link.substring("http://".length()).split("/") : new String[0];
        BookData.Book book = parts.length == 4 ? mixed(data, parts[2]) : null;
        BookData.Source source = book == null || parts[1].equals(DEFAULT_SOURCE) ? null : book.source(parts[1]);
        int number;
        try {
            number = parts.length == 4 ? Integer.parseInt(parts[3]) : 0;
        } catch (NumberFormatException e) {
            number = 0;
        }
        if (book == null || (source == null && !parts[1].equals(DEFAULT_SOURCE))
                || number < 1 || number > book.chapters.size()) {
            exchange.notFound();
            return;
        }
        BookData.Chapter chapter = book.chapters.get(number - 1);
        exchange.json(new JSONObject().put("ok", true).put("chapter",
                new JSONObject().put("title", chapter.title).put("body", chapter.textFrom(source))));
    }

    private static JSONArray chapters(BookData.Book book, BookData.Source source) {
        String prefix = source == null ? "http://mixed/" + DEFAULT_SOURCE : "http://" + source.host + "/" + source.id;
        JSONArray array = new JSONArray();
        for (int i = 0; i < book.chapters.size(); i++) {
            array.put(new JSONObject().put("title", book.chapters.get(i).title)
                    .put("link", prefix + "/" + book.id + "/" + (i + 1)).put("unreadble", false));
        }
        return array;
    }

    /** M5: the whole description of a book. */
    private static JSONObject detail(BookData.Book book) {
        return new JSONObject().put("_id", book.id).put("title", book.title).put("author", book.author)
                .put("cover", book.cover()).put("longIntro", book.intro).put("site", book.site)
                .put("isSerial", book.serial).put("chaptersCount", book.chapters.size())
                .put("lastChapter", book.lastChapter().title).put("tags", new JSONArray(book.tags))
                .put("referenceSource", referenceSource(book)).put("updated", book.updated);
    }

    /** The list item of M1 to M4. */
    private static JSONArray items(List<BookData.Book> books) {
        JSONArray array = new JSONArray();
        for (BookData.Book book : books) {
            array.put(new JSONObject().put("_id", book.id).put("title", book.title).put("author", book.author)
                    .put("shortIntro", book.intro).put("cover", book.cover())
                    .put("lastChapter", book.lastChapter().title));
        }
        return array;
    }

    private static String referenceSource(BookData.Book book) {
        return book.sources.isEmpty() ? DEFAULT_SOURCE : book.sources.get(0).id;
    }

    /** A book of the Mixed channel, or null. */
    private static BookData.Book mixed(BookData data, String id) {
        BookData.Book book = data.book(id);
        return book != null && book.in('M') ? book : null;
    }

    private static long millis(String updated) {
        try {
            return Instant.parse(updated).toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }
}
