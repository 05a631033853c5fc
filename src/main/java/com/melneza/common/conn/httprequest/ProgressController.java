/*
 * Tracks one download's byte counts and stopped flag. The download loop calls begin, then update,
 * then one of end, error or suspend. SpeedMonitor polls the controller once a second. Each of end,
 * error and suspend marks it stopped, which ends the copy loop and makes SpeedMonitor drop it.
 */
package com.melneza.common.conn.httprequest;

import com.melneza.common.conn.callback.ProgressCallback;

public class ProgressController {

    private long total;

    private long progress;

    private long increment;

    private boolean isStop;

    private ProgressCallback callback;

    public ProgressController(ProgressCallback callback) {
        this.callback = callback;
    }

    public final void update(long totalWritten) {
        if (totalWritten == 0)
            return;

        // increment holds the bytes written since the last getIncrement, and progress is the
        // absolute count. Example: with progress 500, update(8692) adds 8192.
        increment += totalWritten - progress;
        this.progress = totalWritten;
    }

    public final void begin(long totalWritten, long total) {
        this.total = total;
        update(totalWritten);

        // A total of 0, an already complete file or an earlier stop skips registration and the
        // begin callback. The reset below keeps resumed bytes out of the first speed reading.
        if (total == 0l || totalWritten == total || isStop) {
            return;
        }

        resetIncrement();
        SpeedMonitor.add(this);
        callback.begin(total);
    }

    public final void error(Exception e) {
        stop();

        callback.failure(e);
    }

    public final void end() {
        stop();

        callback.complete();
    }

    public final void suspend() {
        stop();

        callback.suspend();
    }

    public final void callProgress() {
        callback.progress(progress, total);
    }

    private void stop() {
        this.isStop = true;
    }

    public boolean isStop() {
        return isStop;
    }

    public void resetIncrement() {
        increment = 0;
    }

    /**
     * Read-and-clear, so each SpeedMonitor tick sees only the bytes written since the previous
     * tick.
     */
    public long getIncrement() {
        long result = increment;
        resetIncrement();
        return result;
    }

    public ProgressCallback getCallback() {
        return callback;
    }

}
