package ss.gui.controls;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import ss.gui.SWTAsync;
import ss.supersync.Globals;
import ss.util.log.DebugLog;

/**
 * Message boxes (error, info, demo, general multi-button), opened on the display thread from any
 * thread. Without a display the message is logged and the default button is the answer. With
 * Globals' autoCloseDialogs set, a box closes itself after a moment with the default button.
 */
public class MessageBoxFactory {
    /** The title and text of the last message, for the log and inspectors. */
    public static String lastMessage;
    /** How long a box stays open with autoCloseDialogs set. */
    static final int kAutoCloseMs = 1500;

    public static void showError(Shell shell, String title, String msg) {
        doMessageDialogGUI(shell, title, msg, MessageDialog.ERROR, new String[] {"OK"}, 0);
    }

    public static void showError(Shell shell, String msg) {
        showError(shell, "Error", msg);
    }

    public static void showInfo(Shell shell, String title, String msg) {
        doMessageDialogGUI(shell, title, msg, MessageDialog.INFORMATION, new String[] {"OK"}, 0);
    }

    public static void showDemoOK(Shell shell, String title, String msg) {
        doMessageDialogGUI(shell, title, msg, MessageDialog.INFORMATION, new String[] {"OK"}, 0);
    }

    public static void showDemoOK(Shell shell, String msg) {
        showDemoOK(shell, "SuperSync Demo", msg);
    }

    /** Returns the index of the button pressed (the default one when the box is just closed). */
    public static int showGeneral(Shell shell, String title, String msg, String[] buttons, int def, Object unused) {
        return doMessageDialogGUI(shell, title, msg, MessageDialog.QUESTION, buttons, def);
    }

    /** kind is a MessageDialog kind (NONE, ERROR, INFORMATION, QUESTION, WARNING). */
    public static int doMessageDialogGUI(final Shell shell, final String title, final String msg, final int kind,
            final String[] buttons, final int def) {
        lastMessage = title + ": " + msg;
        DebugLog.println("Message: " + lastMessage);
        final int[] result = {def};
        if (!SWTAsync.hasDisplay())
            return def;
        SWTAsync.block(new SWTAsync("message box") {
            public void task() {
                Shell parent = shell != null && !shell.isDisposed() ? shell : null;
                final MessageDialog d = new MessageDialog(parent, title, null, msg, kind, def, buttons);
                if (Globals.getInstance().getAutoCloseDialogs()) {
                    Display.getCurrent().timerExec(kAutoCloseMs, new Runnable() {
                        public void run() {
                            if (d.getShell() != null && !d.getShell().isDisposed()) d.close();
                        }
                    });
                }
                int r = d.open();
                result[0] = r >= 0 && r < buttons.length ? r : def;
            }
        });
        return result[0];
    }
}
