package standin;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the two network time services (H1 at /time, H2 at /time2): the answer carries the
 * server's Date header, which is all the client reads.
 */
public class TimeService implements StandInServer.Service {

    /** While set, the first service is down: it drops the connection without an answer. */
    public volatile boolean firstDown;

    public TimeService(StandInServer server) {
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        if (firstDown && exchange.path.isEmpty()) {
            exchange.http.close();
            return;
        }
        String now = HttpDates.format(System.currentTimeMillis());
        exchange.send(200, "text/plain; charset=utf-8", now.getBytes(StandardCharsets.UTF_8));
    }
}
