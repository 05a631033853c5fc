package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in server (see StandInServer): one request, its path below the service prefix, its form-decoded query,
 * its headers and body, and the ways to answer it.
 */
public class Exchange {

    public final HttpExchange http;
    /** The raw path below the service prefix, not decoded, e.g. "/book/b01". */
    public final String path;
    /** The raw query string, or "". */
    public final String rawQuery;
    public final Map<String, String> query = new LinkedHashMap<>();

    Exchange(HttpExchange http, String prefix) {
        this.http = http;
        String raw = http.getRequestURI().getRawPath();
        this.path = raw.substring(Math.min(prefix.length(), raw.length()));
        String q = http.getRequestURI().getRawQuery();
        this.rawQuery = q == null ? "" : q;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.putIfAbsent(decode(name), decode(value));
        }
    }

    /** Form-decodes a URL part (a '+' is a space). */
    public static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /** A query parameter, or "" when absent. */
    public String param(String name) {
        String value = query.get(name);
        return value == null ? "" : value;
    }

    public int intParam(String name, int otherwise) {
        try {
            return Integer.parseInt(param(name).trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    public String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    public String body() throws IOException {
        return new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public void json(Object json) throws IOException {
        send(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void html(String html) throws IOException {
        send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public void notFound() throws IOException {
        send(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    public void send(int status, String contentType, byte[] body) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        http.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Answers a whole file as a static server does: "Range: bytes=N-" gets the bytes from N with
     * 206 and Content-Range, or 416 with a Content-Range of the length alone when N is at or past
     * the end.
     */
    public void file(String contentType, byte[] body) throws IOException {
        Matcher range = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(header("Range")));
        if (!range.matches()) {
            send(200, contentType, body);
        } else if (Integer.parseInt(range.group(1)) >= body.length) {
            http.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            send(416, "text/plain; charset=utf-8", "range not satisfiable".getBytes(StandardCharsets.UTF_8));
        } else {
            int from = Integer.parseInt(range.group(1));
            http.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            send(206, contentType, Arrays.copyOfRange(body, from, body.length));
        }
    }

    /**
     * Answers a body that conditional requests may validate: its ETag is a hash of the content,
     * and 304 answers an If-None-Match that equals it (an empty one counts as absent) or, with no
     * ETag asked, an If-Modified-Since at or after lastModified.
     */
    public void conditional(String body, long lastModified) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + sha1(bytes) + "\"";
        String ifNoneMatch = header("If-None-Match");
        long seconds = lastModified / 1000 * 1000;
        http.getResponseHeaders().set("ETag", etag);
        http.getResponseHeaders().set("Last-Modified", HttpDates.format(seconds));
        boolean notModified;
        if (ifNoneMatch != null && !ifNoneMatch.trim().isEmpty()) {
            notModified = ifNoneMatch.trim().equals(etag);
        } else {
            long since = HttpDates.parse(header("If-Modified-Since"));
            notModified = since >= 0 && since >= seconds;
        }
        if (notModified) {
            http.sendResponseHeaders(304, -1);
            http.close();
            return;
        }
        send(200, "application/json; charset=utf-8", bytes);
    }

    static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
