package ss.util;

import ss.util.log.DebugLog;

/** Bug report sink: nothing goes over the network, the report is logged. */
public class BugSender {
    public static void quickSend(String subject, String body) {
        DebugLog.report("Bug report: " + subject + "\n" + body);
    }
}
