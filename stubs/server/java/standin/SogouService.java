package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Sogou book service (protocol S1..S3), answering below /sogou:
 * <ul>
 * <li>/search?page=&keyword=&t= lists the Sogou books (channel code S) whose title or author holds
 * the keyword, {@value #PAGE_SIZE} a page;</li>
 * <li>/detail?bookname=&author=&id=&md=&count= gives a book's description and its full catalog;</li>
 * <li>/chapter?md=&cmd=&url=&name=&index= gives one chapter's text.</li>
 * </ul>
 * md is the book's token on this service, derived from its id. A book that no source site carries
 * (its {@code sources} list is empty) has no readable copy here, so the search lists it without md;
 * asked for anyway, it is unknown like any other md. The chapter command cmd names the chapter by
 * its number. Unknown md or cmd: 404.
 */
public class SogouService implements StandInServer.Service {

    static final int PAGE_SIZE = 1;

    private final StandInServer server;

    public SogouService(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        switch (exchange.path) {
            case "/search":
                search(exchange);
                break;
            case "/detail":
                detail(exchange);
                break;
            case "/chapter":
                chapter(exchange);
                break;
            default:
                exchange.notFound();
        }
    }

    /** The book's md, or "" when no source carries it. */
    static String md(BookData.Book book) {
        if (book.sources.isEmpty()) {
            return "";
        }
        return "md" + Exchange.sha1(("sogou:" + book.id).getBytes(StandardCharsets.UTF_8)).substring(0, 16);
    }

    private BookData.Book byMd(String md) {
        if (md.isEmpty()) {
            return null;
        }
        for (BookData.Book book : server.data().of('S')) {
            if (md(book).equals(md)) {
                return book;
            }
        }
        return null;
    }

    private String chapterUrl(BookData.Book book, int number) {
        return server.base() + "/sogou/read/" + book.sources.get(0).host + "/" + book.id + "/" + number;
    }

    private void search(Exchange exchange) throws Exception {
        List<BookData.Book> found = BookData.page(server.data().search('S', exchange.param("keyword")),
                exchange.intParam("page", 1), PAGE_SIZE);
        JSONArray list = new JSONArray();
        for (BookData.Book book : found) {
            list.put(new JSONObject()
                    .put("bookid", book.id)
                    .put("bookname", book.title)
                    .put("author", book.author)
                    .put("desc", book.intro)
                    .put("picurl", book.cover())
                    .put("type", book.category)
                    .put("status", book.serial ? 0 : 1)
                    .put("bkey", "bk" + book.id)
                    .put("md", md(book))
                    .put("site", book.site));
        }
        exchange.json(new JSONObject().put("list", list));
    }

    private void detail(Exchange exchange) throws Exception {
        BookData.Book book = byMd(exchange.param("md"));
        if (book == null) {
            exchange.notFound();
            return;
        }
        JSONArray chapters = new JSONArray();
        for (int i = 0; i < book.chapters.size(); i++) {
            chapters.put(new JSONObject()
                    .put("name", book.chapters.get(i).title)
                    .put("url", chapterUrl(book, i + 1))
                    .put("cmd", "c" + (i + 1)));
        }
        JSONObject desc = new JSONObject()
                .put("id", book.id)
                .put("md", md(book))
                .put("bkey", "bk" + book.id)
                .put("book", book.title)
                .put("author", book.author)
                .put("type", book.category)
                .put("picurl", server.base() + "/sogou" + book.cover())
                .put("status", book.serial ? 0 : 1)
                .put("chapter", book.lastChapter().title)
                .put("chapterurl", chapterUrl(book, book.chapters.size()))
                .put("chapterNum", book.chapters.size())
                .put("date", book.updated);
        exchange.json(new JSONObject().put("chapter", chapters).put("book", desc));
    }

    private void chapter(Exchange exchange) throws Exception {
        BookData.Book book = byMd(exchange.param("md"));
        String cmd = exchange.param("cmd");
        int number = cmd.startsWith("c") ? parse(cmd.substring(1)) : 0;
        if (book == null || number < 1 || number > book.chapters.size()) {
            exchange.notFound();
            return;
        }
        JSONObject content = new JSONObject()
                .put("url", chapterUrl(book, number))
                .put("block", book.chapters.get(number - 1).text);
        exchange.json(new JSONObject().put("content", new JSONArray().put(content)));
    }

    private static int parse(String digits) {
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
