package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.BookData.Book;
import standin.BookData.Chapter;

/**
 * Stand-in for the Easou service (E1-E9 of protocol.md) below /easou: rankings, topics, search,
 * the description and topic pages (HTML), the paged catalog, chapters and alternative sources.
 * It lists the books whose channels hold 'E'. A book's copy on its k-th source has the nid of
 * that source (the first source is its own site), chapter sorts k*100+gsort, and chapter URLs
 * http://HOST.example/GID/GSORT, which is how a chapter is found again from its cu. JSON roots
 * and the jump URL of the description page hand out the session token (esid) of the process; a
 * request may carry any or none, and the last one received is kept for tests to observe.
 */
public class EasouService implements StandInServer.Service {

    static final int RANK_PAGE = 2;
    static final int LIST_PAGE = 10;
    private static final Pattern CHAPTER_URL = Pattern.compile("http://(\\w+)\\.example/(\\w+)/(\\d+)");

    private static volatile String session = "es" + Long.toString(System.currentTimeMillis(), 36);
    private static volatile String lastEsid;

    private final StandInServer server;

    public EasouService(StandInServer server) {
        this.server = server;
    }

    /** The session token the service hands out now. */
    public static String session() {
        return session;
    }

    /** Ends the current session: later answers hand out a new token. */
    public static void newSession() {
        session = "es" + Long.toString(System.nanoTime(), 36);
    }

    /** The esid the last request carried, or null when it carried none. */
    public static String lastEsid() {
        return lastEsid;
    }

    @Override
    public void handle(Exchange ex) throws Exception {
        lastEsid = ex.query.get("esid");
        switch (ex.path) {
            case "/ta/rank":
                rank(ex, ex.intParam("p", 1), false);
                break;
            case "/ta/statusRank":
                rank(ex, ex.intParam("p", 1), "serial".equals(ex.param("t")));
                break;
            case "/ta/subject":
                subjects(ex);
                break;
            case "/ta/subjectBook":
                subjectBooks(ex);
                break;
            case "/ta/search":
                search(ex);
                break;
            case "/ta/desc":
                desc(ex);
                break;
            case "/ta/catalog":
                catalog(ex);
                break;
            case "/ta/chapter":
                chapter(ex);
                break;
            case "/ta/multisource":
                sources(ex);
                break;
            default:
                ex.notFound();
        }
    }

    /** Plain ranks list every book by readers, status ranks the serial ones. */
    private void rank(Exchange ex, int page, boolean serialOnly) throws Exception {
        List<Book> books = new ArrayList<>();
        for (Book book : server.data().of('E')) {
            if (book.serial || !serialOnly) {
                books.add(book);
            }
        }
        books.sort(Comparator.comparingInt((Book b) -> b.readers).reversed());
        JSONArray items = new JSONArray();
        for (Book book : BookData.page(books, page, RANK_PAGE)) {
            items.put(new JSONObject().put("classes", book.category).put("desc", book.intro)
                    .put("gid", book.id).put("nid", nid(book, 0)).put("name", book.title)
                    .put("author", book.author).put("imgUrl", book.cover()).put("fromWeb", book.site)
                    .put("webfromCount", String.valueOf(sourceCount(book)))
                    .put("lastChapterName", book.lastChapter().title));
        }
        ex.json(new JSONObject().put("pages", (books.size() + RANK_PAGE - 1) / RANK_PAGE)
                .put("esid", session).put("rankingItems", items));
    }

    private void subjects(Exchange ex) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        JSONArray data = server.data().easouSubjects;
        for (int i = 0; i < data.length(); i++) {
            all.add(data.getJSONObject(i));
        }
        JSONArray subjects = new JSONArray();
        for (JSONObject s : BookData.page(all, ex.intParam("p", 1), LIST_PAGE)) {
            subjects.put(new JSONObject().put("id", s.getString("id")).put("date", s.getString("date"))
                    .put("fullName", s.getString("name")).put("sum", s.getString("summary"))
                    .put("subjectImage", "/img/" + s.getString("id") + ".png"));
        }
        ex.json(new JSONObject().put("esid", session).put("subjects", subjects));
    }

    private void subjectBooks(Exchange ex) throws Exception {
        StringBuilder html = new StringBuilder("<html><body><div class=\"subject\">");
        JSONArray data = server.data().easouSubjects;
        for (int i = 0; i < data.length(); i++) {
            JSONObject subject = data.getJSONObject(i);
            if (!subject.getString("id").equals(ex.param("subid"))) {
                continue;
            }
            JSONArray ids = subject.getJSONArray("books");
            for (int b = 0; b < ids.length(); b++) {
                Book book = book(ids.getString(b));
                if (book != null) {
                    html.append("<div class=\"bookImgShow\"><img id=\"").append(book.id).append("\" src=\"")
                            .append(book.cover()).append("\"/></div><div class=\"bookTextDesc\"><p class=\"tit\">")
                            .append(book.title).append("</p><p class=\"author\">").append(book.author)
                            .append("</p><p class=\"bookDesc\">").append(book.intro).append("</p></div>\n");
                }
            }
        }
        ex.html(html.append("</div></body></html>").toString());
    }

    /** f=0 searches titles and authors, any other f the category that q names. tp is the page. */
    private void search(Exchange ex) throws Exception {
        String q = ex.param("q");
        boolean byType = !"0".equals(ex.param("f"));
        List<Book> found = byType ? server.data().byCategory('E', server.data().easouKeywords.optString(q, q))
                : server.data().search('E', q);
        JSONArray items = new JSONArray();
        for (Book book : BookData.page(found, ex.intParam("tp", 1), LIST_PAGE)) {
            items.put(new JSONObject().put("classes", book.category).put("attribute", status(book))
                    .put("description", book.intro).put("gid", book.id)
                    .put("intime", Instant.parse(book.updated).toEpochMilli()).put("nid", nid(book, 0))
                    .put("novelName", byType ? book.title : book.title.replace(q, "<em>" + q + "</em>"))
                    .put("author", book.author).put("imgUrl", book.cover()).put("fromWeb", book.site)
                    .put("webfromCount", String.valueOf(sourceCount(book)))
                    .put("lastChapterName", book.lastChapter().title));
        }
        ex.json(new JSONObject().put("esid", session).put("searchResultBos", items));
    }

    /** The book's page on one source; an unknown book or source gets a page without it. */
    private void desc(Exchange ex) throws Exception {
        Book book = book(ex.param("gid"));
        int k = book == null ? -1 : source(book, ex.param("nid"));
        if (k < 0) {
            ex.html("<html><body><div class=\"content\"><p class=\"tip\">该书暂时无法阅读</p></div></body></html>");
            return;
        }
        ex.html("<html><body><div class=\"content\"><div class=\"info\"><div class=\"contri\">\n"
                + " <div class=\"imgWrapper\"><img src=\"" + book.cover() + "\"/></div>\n"
                + " <div class=\"txt\"><p class=\"name\">" + book.title + "</p><p class=\"attr\">" + status(book)
                + "</p><p class=\"author\">" + book.author + "</p>\n"
                + "  <p class=\"source\">来源：<span class=\"web\">" + sourceName(book, k) + "</span></p></div></div>\n"
                + " <div onclick=\"jumpPage('/ta/read?nid=" + nid(book, k) + "&gid=" + book.id + "&isHot=0&esid="
                + session + "')\"><span class=\"lastChapter\">" + book.lastChapter().title + "</span></div>\n"
                + "</div><div class=\"desc\"><p class=\"t\">" + book.intro + "</p></div></div></body></html>");
    }

    /** One page of a source's catalog; order=1 lists it from the end. */
    private void catalog(Exchange ex) throws Exception {
        Book book = book(ex.param("gid"));
        int k = book == null ? -1 : source(book, ex.param("nid"));
        if (k < 0) {
            ex.send(200, "application/json; charset=utf-8", "false".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<Integer> gsorts = new ArrayList<>();
        for (int g = 1; g <= book.chapters.size(); g++) {
            gsorts.add(g);
        }
        if ("1".equals(ex.param("order"))) {
            Collections.reverse(gsorts);
        }
        JSONArray chapters = new JSONArray();
        for (int g : BookData.page(gsorts, ex.intParam("page", 1), Math.max(1, ex.intParam("size", 1)))) {
            chapters.put(new JSONObject().put("sort", String.valueOf(sort(k, g))).put("nid", nid(book, k))
                    .put("chapterName", book.chapters.get(g - 1).title).put("chapterUrl", encode(url(book, k, g)))
                    .put("gsort", String.valueOf(g)));
        }
        ex.json(new JSONObject().put("chapters", chapters));
    }

    /**
     * The chapters named by cu (URLs joined by _@_), from the source each URL names. A request
     * whose st or gst is "0" or whose cu is empty gets the short error text, with the chapter's
     * right gSort, sort and cu.
     */
    private void chapter(Exchange ex) throws Exception {
        String cu = ex.param("cu");
        JSONArray readings = new JSONArray();
        String title = null;
        if ("0".equals(ex.param("st")) || "0".equals(ex.param("gst")) || cu.isEmpty()) {
            int[] ref = cu.isEmpty() ? byIds(ex) : byUrl(cu.split("_@_")[0]);
            JSONObject error = new JSONObject().put("content", "参数不正确，无法打开章节");
            if (ref != null) {
                Book book = server.data().books.get(ref[0]);
                error.put("gid", book.id).put("nid", nid(book, ref[1])).put("sort", String.valueOf(sort(ref[1], ref[2])))
                        .put("gSort", String.valueOf(ref[2])).put("cu", url(book, ref[1], ref[2]));
            }
            readings.put(error);
        } else {
            for (String part : cu.split("_@_")) {
                int[] ref = byUrl(part);
                if (ref == null) {
                    continue;
                }
                Book book = server.data().books.get(ref[0]);
                int k = ref[1];
                int g = ref[2];
                Chapter chapter = book.chapters.get(g - 1);
                title = title == null ? chapter.title : title;
                String text = k == 0 ? chapter.text : chapter.textFrom(book.sources.get(k));
                boolean hasNext = g < book.chapters.size();
                readings.put(new JSONObject().put("content", text.replace("\n", "<br/>"))
                        .put("cu", url(book, k, g)).put("gid", book.id).put("sort", String.valueOf(sort(k, g)))
                        .put("nid", nid(book, k)).put("gSort", String.valueOf(g))
                        .put("preNid", g > 1 ? nid(book, k) : "").put("preSort", g > 1 ? String.valueOf(sort(k, g - 1)) : "")
                        .put("encodedPreChpaterUrl", g > 1 ? encode(url(book, k, g - 1)) : "")
                        .put("encodedNextChapterUrl", hasNext ? encode(url(book, k, g + 1)) : "")
                        .put("nextChapter", hasNext ? "1" : "0"));
            }
        }
        ex.json(new JSONObject().put("esid", session).put("chapterName", title).put("readings", readings));
    }

    /** The same chapter on the book's other sources (the one of nid left out). */
    private void sources(Exchange ex) throws Exception {
        JSONArray list = new JSONArray();
        Book book = book(ex.param("gid"));
        int g = ex.intParam("gst", 0);
        if (book != null && g <= 0) {
            // a chapter without gsort is known by its title
            for (int i = 0; i < book.chapters.size(); i++) {
                g = book.chapters.get(i).title.equals(ex.param("t")) ? i + 1 : g;
            }
        }
        if (book != null && g > 0 && g <= book.chapters.size() && ex.intParam("p", 1) <= 1) {
            int current = Math.max(0, source(book, ex.param("nid")));
            for (int k = 0; k < book.sources.size(); k++) {
                if (k != current) {
                    list.put(new JSONObject().put("gid", book.id).put("nid", nid(book, k))
                            .put("sort", String.valueOf(sort(k, g))).put("chapterName", book.chapters.get(g - 1).title)
                            .put("fromWeb", sourceName(book, k)).put("cu", encode(url(book, k, g)))
                            .put("remainChapterCount", book.chapters.size() - g));
                }
            }
        }
        ex.json(list);
    }

    /** {book position, source, gsort} of a chapter URL, or null. */
    private int[] byUrl(String url) {
        Matcher m = CHAPTER_URL.matcher(url);
        Book book = m.matches() ? book(m.group(2)) : null;
        if (book == null) {
            return null;
        }
        for (int k = 0; k < sourceCount(book); k++) {
            if (host(book, k).equals(m.group(1))) {
                return ref(book, k, Integer.parseInt(m.group(3)));
            }
        }
        return null;
    }

    /** {book position, source, gsort} from gid, nid and gst (or st), or null. */
    private int[] byIds(Exchange ex) {
        Book book = book(ex.param("gid"));
        int k = book == null ? -1 : source(book, ex.param("nid"));
        if (k < 0) {
            return null;
        }
        int g = ex.intParam("gst", 0);
        return ref(book, k, g > 0 ? g : ex.intParam("st", 0) - k * 100);
    }

    private int[] ref(Book book, int k, int g) {
        return g >= 1 && g <= book.chapters.size() ? new int[] {server.data().books.indexOf(book), k, g} : null;
    }

    private Book book(String gid) {
        Book book = server.data().book(gid);
        return book != null && book.in('E') ? book : null;
    }

    /** The source of a nid: an empty one means the book's own site; -1 when unknown. */
    private static int source(Book book, String nid) {
        if (nid.isEmpty()) {
            return 0;
        }
        for (int k = 0; k < sourceCount(book); k++) {
            if (nid(book, k).equals(nid)) {
                return k;
            }
        }
        return -1;
    }

    /** A book without listed sources is served by its own site alone. */
    private static int sourceCount(Book book) {
        return Math.max(1, book.sources.size());
    }

    private static String nid(Book book, int k) {
        return book.sources.isEmpty() ? book.id + "s0" : book.sources.get(k).id;
    }

    private static String host(Book book, int k) {
        return book.sources.isEmpty() ? "main" : book.sources.get(k).host;
    }

    private static String sourceName(Book book, int k) {
        return book.sources.isEmpty() ? book.site : book.sources.get(k).name;
    }

    private static int sort(int k, int g) {
        return k * 100 + g;
    }

    private static String url(Book book, int k, int g) {
        return "http://" + host(book, k) + ".example/" + book.id + "/" + g;
    }

    private static String status(Book book) {
        return book.serial ? "连载" : "完结";
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
