/*
 * Runs one shared timer that reports progress and speed every second for each registered
 * ProgressController. add starts the timer when none is running. Each tick removes stopped
 * controllers, and a tick that finds the list empty cancels the timer, so the next add starts a
 * new one. The list, the running flag and the timer are guarded by the monitor instance's lock.
 */
package com.melneza.common.conn.httprequest;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SpeedMonitor {

    public static SpeedMonitor monitor = new SpeedMonitor();

    private Timer timer;

    private int period = 1000;

    private List<ProgressController> tasks = new LinkedList<>();

    private boolean running;

    public static void add(ProgressController controller) {
        monitor.addTask(controller);
    }

    private SpeedMonitor() {
    }

    private void addTask(ProgressController controller) {
        synchronized (this) {
            tasks.add(controller);
            // running stays true until a tick finds the list empty, so repeated adds reuse the
            // same timer.
            if (!running) {
                start();
            }
        }
    }

    private void start() {
        running = true;
        timer = new Timer();
        timer.schedule(new SpeedMonitorTask(), 0, period);
    }

    synchronized private void stop() {
        timer.cancel();
        running = false;
    }

    class SpeedMonitorTask extends TimerTask {
        @Override
        public void run() {
            synchronized (SpeedMonitor.this) {
                // The list is empty only on a tick after the last stopped controller was removed.
                if (tasks.size() == 0) {
                    stop();
                    return;
                }

                Iterator<ProgressController> iterator = tasks.iterator();
                while (iterator.hasNext()) {
                    ProgressController current = iterator.next();
                    if (current.isStop()) {
                        iterator.remove();
                        continue;
                    }

                    current.callProgress();
                    callSpeed(current);
                }

            }
        }

        public void callSpeed(ProgressController current) {
            String speedDesc;
            // Bytes per second; with period 1000 the divisor is 1. Example: 1572864 bytes gives
            // "1.5MB/s", 3000 gives "2KB/s", and 500 gives "500B/s".
            long speed = current.getIncrement() / (period / 1000);
            if (speed >= (1024 * 1024)) {
                double doubleSpeed = speed / (1024.0 * 1024.0);
                speedDesc = String.format("%1$.1fMB/s", doubleSpeed);
            }
            else if (speed >= 1024) {
                // In this band the number passed to the callback is in KB, while the other two
                // bands pass bytes per second.
                speed = speed / 1024;
                speedDesc = String.format("%dKB/s", Math.round(speed));
            }
            else {
                speedDesc = String.format("%dB/s", Math.round(speed));
            }
            current.getCallback().speed(speedDesc, speed);
        }
    }
}
