package standin;

/** Stand-in service, see StandInServer. */
public class SogouService implements StandInServer.Service {

    private final StandInServer server;

    public SogouService(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        exchange.notFound();
    }
}
