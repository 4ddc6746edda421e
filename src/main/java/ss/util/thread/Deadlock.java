/*
 * start and stop share the thread field under the class lock, so repeated starts keep one
 * detector, and after stop a later start creates a new one.
 */
package ss.util.thread;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import ss.util.log.DebugLog;

/** Deadlock detector (beta builds): a daemon thread that reports deadlocked threads every 10 s. */
public class Deadlock {
    private static Thread thread;

    public static synchronized void start() {
        if (thread != null)
            return;
        thread = new Thread(() -> {
            ThreadMXBean mx = ManagementFactory.getThreadMXBean();
            try {
                // An interrupt during sleep throws and ends the loop; the flag check covers an
                // interrupt arriving while checking.
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(10000);
                    long[] ids = mx.findDeadlockedThreads();
                    // null means none was found; the two true arguments add locked monitors and
                    // synchronizers to each report.
                    if (ids != null)
                        for (ThreadInfo ti : mx.getThreadInfo(ids, true, true))
                            DebugLog.report("Deadlock: " + ti);
                }
            } catch (InterruptedException e) {
                // stopped
            }
        }, "Deadlock detector");
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized void stop() {
        if (thread != null)
            thread.interrupt();
        thread = null;
    }
}
