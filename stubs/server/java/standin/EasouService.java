package standin;

/** Stand-in service, see StandInServer. */
public class EasouService implements StandInServer.Service {

    private final StandInServer server;

    public EasouService(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        exchange.notFound();
    }
}
