package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the user server, see StandInServer. An account is an auth channel with a uid; it
 * gets one token, keeps a shelf of the books its clients uploaded (keyed by bookId) and the
 * ads-activated flag.
 * <ul>
 * <li>POST /reg {"authChannel","authUId"}: code "00000" with the token, bookCount and activedAdv;
 * "10001" for a missing body, an unknown channel or an empty uid.</li>
 * <li>POST /sync {"syncTime","storeBooks"} with header token: stores the uploaded books, answers a
 * new syncTime, the shelf's size and the books of the shelf the upload lacked (addtionBooks);
 * "10002" for an unknown token, "10001" for a body that is not a sync.</li>
 * <li>GET /activeAdv with header token: sets the flag; "10002" for an unknown token.</li>
 * </ul>
 */
public class UserService implements StandInServer.Service {

    static final String OK = "00000";
    static final String BAD_REQUEST = "10001";
    static final String BAD_TOKEN = "10002";

    /** One account of the user server. */
    public static class Account {
        public final String authChannel;
        public final String uid;
        public final String token = UUID.randomUUID().toString().replace("-", "");
        /** The books of the account, by bookId, in the order they first came. */
        public final Map<String, JSONObject> shelf = new LinkedHashMap<>();
        public long syncTime;
        public boolean activedAdv;

        Account(String authChannel, String uid) {
            this.authChannel = authChannel;
            this.uid = uid;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private int requests;

    /** Forgets every account. */
    public synchronized void reset() {
        accounts.clear();
        requests = 0;
    }

    /** The account of an auth channel and uid, or null. */
    public synchronized Account account(String authChannel, String uid) {
        return accounts.get(authChannel + ":" + uid);
    }

    /** The bookIds on an account's shelf, or an empty list when there is no such account. */
    public synchronized List<String> shelf(String authChannel, String uid) {
        Account account = account(authChannel, uid);
        return account == null ? new ArrayList<>() : new ArrayList<>(account.shelf.keySet());
    }

    /** How many requests reached this service since the last reset. */
    public synchronized int requests() {
        return requests;
    }

    @Override
    public synchronized void handle(Exchange exchange) throws Exception {
        requests++;
        String method = exchange.http.getRequestMethod();
        if (exchange.path.equals("/reg") && method.equals("POST")) {
            register(exchange);
        } else if (exchange.path.equals("/sync") && method.equals("POST")) {
            sync(exchange);
        } else if (exchange.path.equals("/activeAdv") && method.equals("GET")) {
            activeAdv(exchange);
        } else {
            exchange.notFound();
        }
    }

    private void register(Exchange exchange) throws Exception {
        JSONObject body = object(exchange.body());
        String channel = body == null ? "" : body.optString("authChannel");
        String uid = body == null ? "" : body.optString("authUId").trim();
        if (!(channel.equals("WEIBO") || channel.equals("QQ")) || uid.isEmpty()) {
            exchange.json(refusal(BAD_REQUEST, "authChannel and authUId are required"));
            return;
        }
        Account account = accounts.computeIfAbsent(channel + ":" + uid, key -> new Account(channel, uid));
        exchange.json(new JSONObject().put("code", OK).put("token", account.token)
                .put("bookCount", account.shelf.size()).put("activedAdv", account.activedAdv));
    }

    private void sync(Exchange exchange) throws Exception {
        Account account = byToken(exchange.header("token"));
        if (account == null) {
            exchange.json(refusal(BAD_TOKEN, "unknown token"));
            return;
        }
        JSONObject body = object(exchange.body());
        JSONArray uploaded = body == null ? null : body.optJSONArray("storeBooks");
        if (uploaded == null) {
            exchange.json(refusal(BAD_REQUEST, "storeBooks is required"));
            return;
        }
        Map<String, JSONObject> upload = new LinkedHashMap<>();
        for (int i = 0; i < uploaded.length(); i++) {
            JSONObject book = uploaded.optJSONObject(i);
            if (book != null && !book.optString("bookId").isEmpty()) {
                upload.put(book.getString("bookId"), book);
            }
        }
        JSONArray addition = new JSONArray();
        for (Map.Entry<String, JSONObject> held : account.shelf.entrySet()) {
            if (!upload.containsKey(held.getKey())) {
                addition.put(held.getValue());
            }
        }
        account.shelf.putAll(upload);
        account.syncTime = Math.max(System.currentTimeMillis(), account.syncTime + 1);
        exchange.json(new JSONObject().put("code", OK).put("response", new JSONObject()
                .put("syncTime", account.syncTime).put("bookCount", account.shelf.size())
                .put("addtionBooks", addition)));
    }

    private void activeAdv(Exchange exchange) throws Exception {
        Account account = byToken(exchange.header("token"));
        if (account == null) {
            exchange.json(refusal(BAD_TOKEN, "unknown token"));
            return;
        }
        account.activedAdv = true;
        exchange.json(new JSONObject().put("code", OK));
    }

    private Account byToken(String token) {
        for (Account account : accounts.values()) {
            if (account.token.equals(token)) {
                return account;
            }
        }
        return null;
    }

    private static JSONObject refusal(String code, String message) {
        return new JSONObject().put("code", code).put("message", message);
    }

    /** The body as a JSON object, or null when it is empty or not an object. */
    private static JSONObject object(String body) {
        try {
            return body.trim().isEmpty() ? null : new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
    }
}
