package standin;

/** Stand-in service, see StandInServer. */
public class BaiduService implements StandInServer.Service {

    private final StandInServer server;

    public BaiduService(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        exchange.notFound();
    }
}
