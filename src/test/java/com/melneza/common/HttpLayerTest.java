/*
 * Checks the HTTP helpers against the server that StandInTestCase provides. It reads expected
 * answers from server.data() and server.users(), and downloads into a fresh temporary folder. Two
 * tests put the same contract to two clients: the static Https calls, and the WebConnection from
 * WebConnections.createHttpClientRetrable. The contract covers get, a JSON post, a form post, ETag
 * and Last-Modified checks, and a download whose callbacks the Recorder captures. The other tests
 * cover retries in RetrableWebConnection, URL and date helpers under concurrent use, and
 * PingTester.
 */
package com.melneza.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melneza.bookcatch.StandInTestCase;
import com.melneza.common.conn.HttpResponse;
import com.melneza.common.conn.RetrableWebConnection;
import com.melneza.common.conn.WebConnection;
import com.melneza.common.conn.WebConnections;
import com.melneza.common.conn.callback.ProgressCallback;
import com.melneza.common.conn.httprequest.HttpRequestConnection;
import com.melneza.common.conn.httprequest.ProgressController;
import com.melneza.common.utils.DateUtils;
import com.melneza.common.utils.Https;
import com.melneza.common.utils.PingTester;
import com.melneza.common.utils.WebUtils;
import com.github.kevinsawicki.http.HttpRequest.HttpRequestException;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.BookData;

public class HttpLayerTest extends StandInTestCase {

    /**
     * Last-Modified of search-filter.json in epoch milliseconds, a whole number of seconds because
     * HTTP dates carry no milliseconds. This lets assertValidators compare it exactly and lets
     * notModify be probed at this time and one second before it.
     */
    private static final long FILTER_MODIFIED = 1767225600000L;
    /**
     * Registers account QQ/p1. The tests expect code "00000" and that account's token back, while
     * the form post for p2 gets code "10001".
     */
    private static final String REG_BODY = "{\"authChannel\":\"QQ\",\"authUId\":\"p1\"}";

    /**
     * JUnit creates a new root for each test and deletes it afterwards, so downloads of one test
     * never see files from another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Https covers the whole contract with static calls, before the same steps are repeated on a
     * WebConnection instance in apacheBackEndKeepsTheContract.
     */
    @Test
    public void httpsCallsOverHttpRequest() throws Exception {
        String filter = server.base() + "/config/search-filter.json";
        String reg = server.base() + "/user/reg";
        assertEquals(server.data().filterList, Https.doGet(filter));
        // A path the server does not know gives null, not an exception.
        assertNull(Https.doGet(server.base() + "/user/nothing"));

        JSONObject answer = new JSONObject(Https.doPostBody(reg, REG_BODY, null));
        assertEquals("00000", answer.getString("code"));
        assertEquals(server.users().account("QQ", "p1").token, answer.getString("token"));
        assertEquals("10001", new JSONObject(Https.doPost(reg, params("QQ", "p2"))).getString("code"));

        HttpResponse response = Https.doGetWithResponse(filter, null);
        assertValidators(response);
        // notModify answers true for the ETag the server just sent and false for any other. With
        // no ETag, it compares the time: FILTER_MODIFIED itself counts as unchanged, while
        // FILTER_MODIFIED - 1000, one second earlier, does not.
        assertTrue(Https.notModify(filter, null, response.geteTag(), 0));
        assertFalse(Https.notModify(filter, null, "\"other\"", 0));
        assertTrue(Https.notModify(filter, null, null, FILTER_MODIFIED));
        assertFalse(Https.notModify(filter, null, null, FILTER_MODIFIED - 1000));

        // The covers subfolder does not exist in the new temporary root, so the download has to
        // create it.
        File file = new File(folder.getRoot(), "covers/b01.png");
        Recorder recorder = new Recorder();
        Https.download(server.base() + "/img/b01.png", null, file.getPath(), new ProgressController(recorder));
        recorder.assertReported(file);
        // openHere reads /proc/self/fd, so this check works only on Linux.
        assertFalse("the file is closed when the download returns", openHere(file));
    }

    @Test
    public void helpersOpenAQueryAndParseTimesOnSeveralThreads() throws Exception {
        // Without a query the parameter follows "?"; after an existing query it is appended with
        // "&".
        assertEquals("http://h/p?a=1", WebUtils.setUrlParam("http://h/p", "a", "1"));
        assertEquals("http://h/p?b=2&a=1", WebUtils.setUrlParam("http://h/p?b=2", "a", "1"));

        String[] times = {"2014-10-21T13:20:47.260Z", "2020-02-29T01:02:03.004Z"};
        // The expected values come from a separate SimpleDateFormat with the same pattern. Here
        // 'Z' is a literal, so the JVM's default time zone applies, and parseYmdThmsSZ must agree
        // with it.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        long[] expected = {format.parse(times[0]).getTime(), format.parse(times[1]).getTime()};
        AtomicInteger wrong = new AtomicInteger();
        // Four threads, with k = t % 2: threads 0 and 2 parse times[0], threads 1 and 3 parse
        // times[1], 2000 times each, 8000 parses in all. A parser that shared one
        // SimpleDateFormat, which is not thread-safe, would mix the two strings and give wrong
        // values.
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            int k = t % 2;
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 2000; i++) {
                    if (DateUtils.parseYmdThmsSZ(times[k]) != expected[k]) {
                        wrong.incrementAndGet();
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(0, wrong.get());
    }

    /**
     * Puts the same contract as httpsCallsOverHttpRequest to the connection from
     * createHttpClientRetrable, here with extra headers on the JSON post.
     */
    @Test
    public void apacheBackEndKeepsTheContract() throws Exception {
        WebConnection conn = WebConnections.createHttpClientRetrable();
        String filter = server.base() + "/config/search-filter.json";
        String reg = server.base() + "/user/reg";
        assertEquals(server.data().filterList, conn.get(filter, null));

        Map<String, String> headers = new HashMap<>();
        headers.put("appid", "com.example.app");
        JSONObject answer = new JSONObject(conn.post(reg, REG_BODY, "", headers));
        assertEquals("00000", answer.getString("code"));
        assertEquals(server.users().account("QQ", "p1").token, answer.getString("token"));
        assertEquals("10001", new JSONObject(conn.post(reg, params("QQ", "p2"), null)).getString("code"));

        HttpResponse response = conn.getWithResponse(filter, null);
        assertValidators(response);
        assertTrue(conn.notModify(filter, null, response.geteTag(), 0));
        assertFalse(conn.notModify(filter, null, "\"other\"", 0));
        assertTrue(conn.notModify(filter, null, null, FILTER_MODIFIED));
        assertFalse(conn.notModify(filter, null, null, FILTER_MODIFIED - 1000));

        // a new file in a new folder, then the same file again: the server names it complete
        File file = new File(folder.getRoot(), "covers/b02.png");
        Recorder recorder = new Recorder();
        conn.download(server.base() + "/img/b02.png", null, file.getPath(), new ProgressController(recorder));
        recorder.assertReported(file);
        // Only the end events are checked for the second run; the file must still hold exactly the
        // cover bytes.
        Recorder again = new Recorder();
        conn.download(server.base() + "/img/b02.png", null, file.getPath(), new ProgressController(again));
        assertArrayEquals(BookData.cover(), Files.readAllBytes(file.toPath()));
        assertEquals(Collections.singletonList("complete"), again.ends);
    }

    @Test
    public void retryTriesAFailingGetOnceMore() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Counts each call to the three-argument get on the inner connection, so the count shows
        // how many attempts the wrapper made.
        WebConnection counting = new HttpRequestConnection(2000, 2000) {
            @Override
            public String get(String url, String userAgent, Map<String, String> headers) throws Exception {
                calls.incrementAndGet();
                return super.get(url, userAgent, headers);
            }
        };
        // With 2, the expected counts show two attempts in total on a connection failure, not two
        // retries after the first.
        WebConnection conn = new RetrableWebConnection(counting, 2);
        int closed;
        // Port 0 makes the system pick a free port. Closing the socket at once leaves that port
        // with nothing listening, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        try {
            conn.get("http://127.0.0.1:" + closed + "/x", null);
            fail("nothing listens there");
        } catch (HttpRequestException expected) {
            // The library's HttpRequestException carries the refused connection as a
            // java.net.ConnectException cause.
            assertTrue(expected.getCause() instanceof java.net.ConnectException);
            assertEquals(2, calls.get());
        }
        // a status other than 200 is an answer, not a failure
        calls.set(0);
        // A non-200 answer gives null after a single attempt, so the wrapper retries only on
        // thrown failures.
        assertNull(conn.get(server.base() + "/user/nothing", null));
        assertEquals(1, calls.get());
    }

    @Test
    public void pingReachesTheConfiguredAddress() throws Exception {
        assertTrue(PingTester.pingPass());
    }

    /** Whether this process holds the file open, as Linux's /proc lists it. */
    private static boolean openHere(File file) throws Exception {
        // toRealPath resolves links in the temporary path, so it can equal the absolute targets
        // that readSymbolicLink returns. It fails if the file does not exist.
        Path target = file.toPath().toRealPath();
        // Each entry here is a link named by an open descriptor number, pointing at the opened
        // file.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                // A descriptor can close between listing and reading, for example the one of this
                // very directory stream, so a failed read is skipped.
                try {
                    if (target.equals(Files.readSymbolicLink(fd))) {
                        return true;
                    }
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return false;
    }

    private static Map<String, String> params(String channel, String uid) {
        Map<String, String> params = new HashMap<>();
        params.put("authChannel", channel);
        params.put("authUId", uid);
        return params;
    }

    /**
     * The body must equal the filter list. The ETag must be a quoted string of 40 lower-case hex
     * digits, and Last-Modified must equal FILTER_MODIFIED. The Date header must lie within a
     * minute of the local clock, with zero milliseconds because HTTP dates hold whole seconds.
     */
    private void assertValidators(HttpResponse response) throws Exception {
        assertEquals(server.data().filterList, response.getBody());
        assertTrue(response.geteTag().matches("\"[0-9a-f]{40}\""));
        assertEquals(FILTER_MODIFIED, response.getLastModifyTime());
        assertTrue(Math.abs(System.currentTimeMillis() - response.getServerDate()) < 60000);
        assertEquals(0, response.getServerDate() % 1000);
    }

    /** Records the events of one download; begin waits for the monitor's first report. */
    static class Recorder extends ProgressCallback {
        /**
         * Lists that copy on write, since the download callbacks may run on a thread other than
         * the one that asserts.
         */
        final List<String> progress = new CopyOnWriteArrayList<>();
        final List<String> speeds = new CopyOnWriteArrayList<>();
        final List<String> ends = new CopyOnWriteArrayList<>();
        final CountDownLatch reported = new CountDownLatch(1);
        /**
         * Stays -1 until begin is called, so a download that never began fails the check for 136.
         */
        volatile long total = -1;

        /**
         * Blocks until speed has counted the latch down, or five seconds have passed. A timeout is
         * not reported, and an interrupt restores the thread's flag. Holding here lets the
         * monitor's first report come while nothing is transferred, which is why assertReported
         * expects "0B/s 0" first.
         */
        @Override
        public void begin(long total) {
            this.total = total;
            try {
                reported.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void progress(long progress, long total) {
            this.progress.add(progress + "/" + total);
        }

        @Override
        public void speed(String speedDesc, long speed) {
            speeds.add(speedDesc + " " + speed);
            // Only the first report releases begin; later counts leave the latch at zero.
            reported.countDown();
        }

        @Override
        public void complete() {
            ends.add("complete");
        }

        @Override
        public void failure(Exception error) {
            ends.add("failure " + error);
        }

        /**
         * Expects the written file to equal the 136-byte cover, begin to report 136, and the first
         * progress to be "0/136". The first speed must read "0B/s 0", and "complete" must be the
         * only end event, with no failure.
         */
        void assertReported(File file) throws Exception {
            assertArrayEquals(BookData.cover(), Files.readAllBytes(file.toPath()));
            assertEquals(136, total);
            assertEquals("0/136", progress.get(0));
            assertEquals("0B/s 0", speeds.get(0));
            assertEquals(Collections.singletonList("complete"), ends);
        }
    }
}
