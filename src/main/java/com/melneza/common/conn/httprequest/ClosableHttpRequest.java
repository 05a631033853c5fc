/*
 * Extends the kevinsawicki HttpRequest with a resumable file download driven by a
 * ProgressController. receive sets a Range header from the current file length. It then reads the
 * reply's Content-Range to learn where the server resumed and the full size, and appends the rest
 * of the body to the file chunk by chunk. totalWritten is the shared running byte count: receive
 * seeds it from the file, getFileSize overwrites it from the range header, and copy advances it
 * and reports it to the controller.
 */
package com.melneza.common.conn.httprequest;

import com.melneza.common.conn.callback.ProgressCallback;
import com.melneza.common.utils.Strings;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClosableHttpRequest extends HttpRequest {

    /**
     * Chunk size in bytes for each read in copy.
     */
    private int bufferSize = 8192;

    /**
     * Bytes of the target file accounted for so far, including bytes kept from earlier runs.
     */
    private long totalWritten = 0;

    private String HEAD_RANGE = "Range";
    private String HEAD_CONTENT_RANGE = "Content-Range";

    public static ClosableHttpRequest get(CharSequence url) throws HttpRequestException {
        return new ClosableHttpRequest(url, "GET");
    }

    public ClosableHttpRequest(CharSequence url, String method) throws HttpRequestException {
        super(url, method);
    }

    public ClosableHttpRequest receive(final File file, final ProgressController controller) throws Exception {
        try {
            // Nothing is sent when there is no controller or it was already stopped.
            if (controller == null || controller.isStop())
                return this;

            // This must be set before the first response header is read below, because reading a
            // response header sends the request.
            String ranges = String.format("bytes=%d-", file.length());
            this.header(HEAD_RANGE, ranges);
            if (file.exists()) {
                // A reply without Content-Range ignored the Range, so the stale partial file is
                // dropped and counting restarts at 0.
                String contentRanges = this.header(HEAD_CONTENT_RANGE);
                if (Strings.isNullOrEmpty(contentRanges)) {
                    file.delete();
                }
                // This is the length after any delete: the kept partial size, or 0.
                totalWritten = file.length();
            }
            else {
                // Only a missing file needs its parent directories made; the append stream below
                // creates the file itself.
                createDirsIfNotExists(file);
            }

            // May replace totalWritten with the start of the server's range.
            int fileSize = this.getFileSize();
            if (controller.isStop()) {
                return this;
            }
            controller.begin(totalWritten, fileSize);

            if (totalWritten == fileSize) {
                controller.end();
                return this;
            }

            OutputStream output;
            try {
                output = new FileOutputStream(file, true);
            }
            catch (FileNotFoundException e) {
                // Wraps the open failure in the library's unchecked exception, which the outer
                // catch reports through controller.error.
                throw new HttpRequestException(e);
            }
            try {
                // buffer() gives the response body stream. copy closes that stream, and the
                // finally closes the file stream.
                return copy(this.buffer(), output, controller);
            }
            finally {
                output.close();
            }
        }
        catch (Exception e) {
            // Any failure stops the controller and sends failure before being rethrown.
            controller.error(e);
            throw e;
        }
    }

    private void createDirsIfNotExists(File file) {
        File dirs = file.getParentFile();
        if (dirs != null && !dirs.exists()) {
            dirs.mkdirs();
        }
    }

    // Reads the total size from "bytes start-end/total" or "bytes */total", else the content length
    private int getFileSize() {
        String contentRanges = this.header(HEAD_CONTENT_RANGE);
        if (contentRanges != null && contentRanges.length() > 0) {
            Pattern pattern = Pattern.compile("^bytes\\s(\\d+)\\-(\\d+)\\/(\\d+)$");
            Matcher matcher = pattern.matcher(contentRanges);
            if (matcher.matches()) {
                // Example: "bytes 734-1233/1234" sets totalWritten to 734 and returns 1234. Values
                // are parsed as int, so a size past Integer.MAX_VALUE throws
                // NumberFormatException, which receive reports as an error.
                totalWritten = Integer.parseInt(matcher.group(1));
                return Integer.parseInt(matcher.group(3));
            }

            pattern = Pattern.compile("^bytes\\s\\*\\/(\\d+)$");
            matcher = pattern.matcher(contentRanges);
            if (matcher.matches()) {
                totalWritten = Integer.parseInt(matcher.group(1));
                return Integer.parseInt(matcher.group(1));
            }
        }

        return this.contentLength();
    }

    protected ClosableHttpRequest copy(final InputStream input, final OutputStream output, ProgressController controller)
            throws IOException {
        // The true flag makes CloseOperation ignore exceptions while it closes the input after
        // run.
        return new CloseOperation<ClosableHttpRequest>(input, true) {
            @Override
            public ClosableHttpRequest run() throws IOException {
                final byte[] buffer = new byte[bufferSize];
                int read;

                // Stops at the end of the stream or once the controller is stopped. A chunk read
                // after a stop is not written.
                while ((read = input.read(buffer)) != -1 && !controller.isStop()) {
                    output.write(buffer, 0, read);
                    totalWritten += read;
                    controller.update(totalWritten);
                }

                if (!controller.isStop()) {
                    controller.end();
                }

                return ClosableHttpRequest.this;
            }
        }.call();
    }

    /**
     * Demonstration entry point. It rounds 4337.539432176656 half-even to two places, giving
     * 4337.54. It then checks the range pattern on a sample header, prints the path forms of a
     * local file and downloads into that file, printing progress and speed.
     */
    public static void main(String[] args) throws Exception {


        double dou = 4337.539432176656;
        BigDecimal decimal = new BigDecimal(dou);
        decimal = decimal.setScale(2, BigDecimal.ROUND_HALF_EVEN);
        System.out.println(decimal.floatValue());


        Pattern pattern = Pattern.compile("^bytes\\s(\\d+)\\-(\\d+)\\/(\\d+)$");
        Matcher matcher = pattern.matcher("bytes 734-1233/1234");
        if (matcher.matches()) {
            System.out.println(matcher.group(1) + " " + matcher.group(2) + " " + matcher.group(3));
        }


        String url = "http://yinyueshiting.baidu.com/data2/music/134380838/248396244800128.mp3?xcode=a656e93ad23f016f90ee7eb4f43bf0f0284b6785cf761665";

        ClosableHttpRequest request = ClosableHttpRequest.get(url);

        File file = new File("/Users/someuser/a/test.mp3");
        System.out.println(file.getName());
        System.out.println(file.getAbsolutePath());
        System.out.println(file.getCanonicalPath());
        System.out.println(file.getPath());
        System.out.println(file.getParent());

        ProgressController pc = new ProgressController(new ProgressCallback(null) {
            @Override
            public void begin(long total) {
            }

            @Override
            public void progress(long progress, long total) {
                System.out.println(String.format("%d/%d", progress, total));
            }

            @Override
            public void speed(String speedDesc, long speed) {
                System.out.println(String.format("%s   %d", speedDesc, speed));
            }

            @Override
            public void failure(Exception error) {
            }

            @Override
            public void suspend() {
                System.out.println("suspend");
            }

            @Override
            public void complete() {
                System.out.println("complete");
            }
        });

        request.receive(file, pc);
    }
}
