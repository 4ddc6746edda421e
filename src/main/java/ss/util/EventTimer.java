/*
 * Measures wall-clock milliseconds since construction and appends them to a label.
 */
package ss.util;

/** Elapsed-time reporter started at construction. */
public class EventTimer {
    private final long start = System.currentTimeMillis();

    public EventTimer() {
    }

    public String reportString(String what) {
        return what + " (" + (System.currentTimeMillis() - start) + " ms)";
    }
}
