package standin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's book data set, loaded from standin/books.json (stubs/server/data). Every
 * answer of the server is computed from it. Tests change it in-process, e.g. with addChapter.
 */
public class BookData {

    public final List<Book> books = new CopyOnWriteArrayList<>();
    public final JSONObject mixedRanks;
    public final JSONObject easouKeywords;
    public final JSONArray easouSubjects;
    public final String filterList;

    public BookData() {
        JSONObject root = new JSONObject(resource("books.json"));
        JSONArray array = root.getJSONArray("books");
        for (int i = 0; i < array.length(); i++) {
            books.add(new Book(array.getJSONObject(i)));
        }
        mixedRanks = root.getJSONObject("mixedRanks");
        easouKeywords = root.getJSONObject("easouKeywords");
        easouSubjects = root.getJSONArray("easouSubjects");
        filterList = resource("search-filter.json");
    }

    static String resource(String name) {
        try (InputStream in = BookData.class.getResourceAsStream("/standin/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in data " + name + " is missing", e);
        }
    }

    public static byte[] cover() {
        try (InputStream in = BookData.class.getResourceAsStream("/standin/cover.png")) {
            return in.readAllBytes();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in cover is missing", e);
        }
    }

    /** The book with this id, or null. */
    public Book book(String id) {
        for (Book book : books) {
            if (book.id.equals(id)) {
                return book;
            }
        }
        return null;
    }

    /**
     * A new book that the services named by channels (codes M, B, E, S) list from now on, with one
     * chapter, as when a site publishes it.
     */
    public Book addBook(String id, String title, String author, String channels) {
        JSONObject json = new JSONObject().put("id", id).put("title", title).put("author", author)
                .put("category", "其他").put("tags", new JSONArray()).put("gender", "male").put("serial", true)
                .put("readers", 0).put("updated", "2026-12-01T00:00:00.000Z").put("site", "新书站")
                .put("channels", channels).put("intro", title + "，" + author + "的新书。")
                .put("chapters", new JSONArray().put(new JSONObject().put("title", "第一章 开篇")
                        .put("text", title + "的第一章。")))
                .put("sources", new JSONArray());
        Book book = new Book(json);
        books.add(book);
        return book;
    }

    /** Books of one channel (code M, B, E or S) whose title or author contains the keyword. */
    public List<Book> search(char channel, String keyword) {
        List<Book> found = new ArrayList<>();
        if (keyword == null || keyword.isEmpty()) {
            return found;
        }
        for (Book book : books) {
            if (book.in(channel) && (book.title.contains(keyword) || book.author.contains(keyword))) {
                found.add(book);
            }
        }
        return found;
    }

    /** Books of one channel whose category or tags hold the label. */
    public List<Book> byCategory(char channel, String label) {
        List<Book> found = new ArrayList<>();
        for (Book book : books) {
            if (book.in(channel) && (book.category.equals(label) || book.tags.contains(label))) {
                found.add(book);
            }
        }
        return found;
    }

    /** Books of one channel. */
    public List<Book> of(char channel) {
        List<Book> found = new ArrayList<>();
        for (Book book : books) {
            if (book.in(channel)) {
                found.add(book);
            }
        }
        return found;
    }

    /** Slices a list into pages of size, page 1 first; a page past the end is empty. */
    public static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.max(page - 1, 0) * size;
        if (from >= list.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(from, Math.min(from + size, list.size())));
    }

    public static class Book {
        public final String id;
        public final String title;
        public final String author;
        public final String category;
        public final List<String> tags = new ArrayList<>();
        public final String gender;
        public final boolean serial;
        public final int readers;
        public volatile String updated;
        public final String site;
        public final String channels;
        public final String intro;
        public final List<Chapter> chapters = new CopyOnWriteArrayList<>();
        public final List<Source> sources = new ArrayList<>();

        Book(JSONObject json) {
            id = json.getString("id");
            title = json.getString("title");
            author = json.getString("author");
            category = json.getString("category");
            JSONArray tagArray = json.getJSONArray("tags");
            for (int i = 0; i < tagArray.length(); i++) {
                tags.add(tagArray.getString(i));
            }
            gender = json.getString("gender");
            serial = json.getBoolean("serial");
            readers = json.getInt("readers");
            updated = json.getString("updated");
            site = json.getString("site");
            channels = json.getString("channels");
            intro = json.getString("intro");
            JSONArray chapterArray = json.getJSONArray("chapters");
            for (int i = 0; i < chapterArray.length(); i++) {
                JSONObject chapter = chapterArray.getJSONObject(i);
                chapters.add(new Chapter(chapter.getString("title"), chapter.getString("text")));
            }
            JSONArray sourceArray = json.getJSONArray("sources");
            for (int i = 0; i < sourceArray.length(); i++) {
                JSONObject source = sourceArray.getJSONObject(i);
                sources.add(new Source(source.getString("id"), source.getString("name"), source.getString("host")));
            }
        }

        public boolean in(char channel) {
            return channels.indexOf(channel) >= 0;
        }

        public Chapter lastChapter() {
            return chapters.get(chapters.size() - 1);
        }

        /** Relative cover path, served by every channel's image route. */
        public String cover() {
            return "/img/" + id + ".png";
        }

        /** An alternative source of this book, or null. */
        public Source source(String sourceId) {
            for (Source source : sources) {
                if (source.id.equals(sourceId)) {
                    return source;
                }
            }
            return null;
        }

        /** A new chapter at the end, as when the author publishes one. */
        public Chapter addChapter(String chapterTitle, String text) {
            Chapter chapter = new Chapter(chapterTitle, text);
            chapters.add(chapter);
            updated = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.now());
            return chapter;
        }
    }

    public static class Chapter {
        public final String title;
        public final String text;

        Chapter(String title, String text) {
            this.title = title;
            this.text = text;
        }

        /** The text of this chapter as an alternative source serves it: marked with the source name. */
        public String textFrom(Source source) {
            return source == null ? text : "【" + source.name + "】" + text;
        }
    }

    public static class Source {
        public final String id;
        public final String name;
        public final String host;

        Source(String id, String name, String host) {
            this.id = id;
            this.name = name;
            this.host = host;
        }
    }
}
