package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote services the library talks to: the four book services (Mixed, Easou,
 * Baidu, Sogou), the search-filter list, the network time service and the user server. They
 * cannot be reached from here, so this one small HTTP server answers on loopback, at the port
 * that the library's config.properties names, every answer computed from the request and from the
 * data set in stubs/server/data.
 *
 * Start it alone with: mvn -q test-compile exec:java -Dexec.mainClass=standin.StandInServer -Dexec.classpathScope=test
 */
public class StandInServer {

    /** One service prefix, e.g. "/mixed"; it answers the requests below it. */
    public interface Service {
        void handle(Exchange exchange) throws Exception;
    }

    private final int port;
    private HttpServer server;
    private BookData data = new BookData();
    private final UserService users = new UserService();
    private final TimeService time = new TimeService(this);

    private static StandInServer shared;

    /**
     * The one in-process server of this JVM, started on the configured port. Tests and the README
     * example use it.
     */
    public static synchronized StandInServer shared() throws Exception {
        if (shared == null) {
            shared = new StandInServer(configuredPort());
        }
        return shared.start();
    }

    public StandInServer(int port) {
        this.port = port;
    }

    /** The port of the library's settings: every URL there names the same one. */
    public static int configuredPort() {
        Properties config = new Properties();
        try (InputStream in = StandInServer.class.getResourceAsStream("/com/melneza/bookcatch/config.properties")) {
            config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return URI.create(config.getProperty("mixed.url.book")).getPort();
        } catch (Exception e) {
            throw new IllegalStateException("config.properties is not readable", e);
        }
    }

    public synchronized StandInServer start() throws Exception {
        if (server != null) {
            return this;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setExecutor(Executors.newCachedThreadPool());
        route("/mixed", new MixedService(this));
        route("/easou", new EasouService(this));
        route("/baidu", new BaiduService(this));
        route("/sogou", new SogouService(this));
        route("/user", users);
        route("/config", exchange -> exchange.conditional(data.filterList, 1767225600000L));
        route("/time", time);
        route("/img", exchange -> exchange.notFound());
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public boolean isRunning() {
        return server != null;
    }

    /** The data set that answers are computed from. */
    public BookData data() {
        return data;
    }

    /** Lays the data set and the user accounts anew, as they ship. */
    public void reset() {
        data = new BookData();
        users.reset();
        time.firstDown = false;
    }

    public UserService users() {
        return users;
    }

    public TimeService time() {
        return time;
    }

    /** The server's own address, for absolute URLs in answers. */
    public String base() {
        return "http://127.0.0.1:" + port;
    }

    private void route(String prefix, Service service) {
        server.createContext(prefix, http -> {
            Exchange exchange = new Exchange(http, prefix);
            try {
                if (exchange.path.endsWith(".png")) {
                    exchange.file("image/png", BookData.cover());
                } else {
                    service.handle(exchange);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    exchange.send(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                    // the answer has begun already
                }
            } finally {
                http.close();
            }
        });
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(configuredPort()).start();
        System.out.println("stand-in book server on " + server.base() + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
