package standin;

/** Stand-in for the user server, see StandInServer. */
public class UserService implements StandInServer.Service {

    /** Forgets every account. */
    public synchronized void reset() {
    }

    @Override
    public void handle(Exchange exchange) throws Exception {
        exchange.notFound();
    }
}
