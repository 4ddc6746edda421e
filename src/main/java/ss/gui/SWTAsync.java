package ss.gui;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.widgets.Display;

import ss.platform.Platform;
import ss.util.log.DebugLog;

/**
 * A task for the SWT display thread: run posts it (Display.asyncExec), block waits for it
 * (Display.syncExec). Headless or without a Display the task runs on the calling thread.
 */
public abstract class SWTAsync implements Runnable {
    static Display display;
    /** name -> {count, total ns, max ns} */
    static final Map<String, long[]> stats = new TreeMap<String, long[]>();

    final String name;

    public SWTAsync(String name) {
        this.name = name == null ? "" : name;
    }

    public abstract void task();

    /** Runs the task, reporting what it throws and recording its time. */
    public final void run() {
        long t = System.nanoTime();
        try {
            task();
        } catch (Throwable th) {
            DebugLog.report(th, "SWTAsync task " + name);
        }
        t = System.nanoTime() - t;
        synchronized (stats) {
            long[] s = stats.get(name);
            if (s == null) stats.put(name, s = new long[3]);
            s[0]++;
            s[1] += t;
            s[2] = Math.max(s[2], t);
        }
    }

    static Display display() {
        if (Platform.isHeadless()) return null;
        Display d = display;
        if (d == null) d = Display.getCurrent();
        return d == null || d.isDisposed() ? null : d;
    }

    /** True when a live Display exists (never when headless). */
    public static boolean hasDisplay() {
        return display() != null;
    }

    /** True after the app's display was disposed: the GUI is gone and its tasks are dropped. */
    static boolean gone() {
        return display != null && display.isDisposed();
    }

    /** Posts the task to the display thread; without a display it runs now. */
    public static void run(SWTAsync task) {
        if (gone()) return;
        Display d = display();
        if (d == null) { task.run(); return; }
        try {
            d.asyncExec(task);
        } catch (Throwable th) { // the display went away meanwhile: the task is dropped
        }
    }

    /** Runs the task on the display thread and waits for it; without a display it runs now. */
    public static void block(SWTAsync task) {
        if (gone()) return;
        Display d = display();
        if (d == null || d.getThread() == Thread.currentThread()) { task.run(); return; }
        try {
            d.syncExec(task);
        } catch (Throwable th) {
            if (!d.isDisposed()) DebugLog.report(th, "SWTAsync.block " + task.name);
        }
    }

    public static void assertGUI() {
        assert display() == null || inDisplayThread() : "not in the display thread";
    }

    public static boolean inDisplayThread() {
        Display d = display();
        return d != null && d.getThread() == Thread.currentThread();
    }

    /** Creates the Display on the calling thread, once; never when headless. */
    public static synchronized void initOnce() {
        if (Platform.isHeadless() || (display != null && !display.isDisposed())) return;
        display = Display.getDefault();
    }

    public static String inspectTimeStats() {
        StringBuilder b = new StringBuilder("SWTAsync task times (count, total ms, max ms):\n");
        synchronized (stats) {
            for (Map.Entry<String, long[]> e : stats.entrySet()) {
                long[] s = e.getValue();
                b.append(e.getKey()).append(": ").append(s[0]).append(", ")
                 .append(s[1] / 1000000).append(", ").append(s[2] / 1000000).append('\n');
            }
        }
        return b.toString();
    }
}
