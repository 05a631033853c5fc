package standin;

/** Stand-in service, see StandInServer. */
public class TimeService implements StandInServer.Service {

    private final StandInServer server;

    public TimeService(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        exchange.notFound();
    }
}
