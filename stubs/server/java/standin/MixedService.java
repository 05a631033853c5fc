package standin;

/** Stand-in service, see StandInServer. */
public class MixedService implements StandInServer.Service {

    private final StandInServer server;

    public MixedService(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        exchange.notFound();
    }
}
