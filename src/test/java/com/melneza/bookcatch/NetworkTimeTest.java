/*
 * Tests BookCatcher.getNetworkTime against the server's time services: the first service, the
 * second when the first is down, then -1 when neither answers.
 */
package com.melneza.bookcatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J15: the network time comes from the time service's Date header. */
public class NetworkTimeTest extends StandInTestCase {

    @Test
    public void networkTimeFallsBackToTheSecondServiceThenFails() {
        // Truncated to whole seconds, because an HTTP Date header carries only seconds.
        long before = System.currentTimeMillis() / 1000 * 1000;
        long time = BookCatcher.getNetworkTime();
        assertTrue(time >= before && time <= System.currentTimeMillis());

        server.time().firstDown = true;
        time = BookCatcher.getNetworkTime();
        assertTrue(time >= before && time <= System.currentTimeMillis());

        server.stop();
        assertEquals(-1, BookCatcher.getNetworkTime());
    }
}
