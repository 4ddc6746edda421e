/*
 * Lists up to 20 of the tracks in a confirmation box.
 */
package ss.gui.dialog;

import java.util.Collection;

import ss.duplicates.RemoveDuplicateTodoItem;
import ss.gui.controls.MessageBoxFactory;

/** Asks the user to confirm the suggested duplicate removals; true when confirmed. */
public class RemoveDuplicatesDialog {
    public static boolean show(Collection<RemoveDuplicateTodoItem> items) {
        StringBuilder b = new StringBuilder("Remove these " + items.size() + " duplicate tracks?\n\n");
        int n = 0;
        for (RemoveDuplicateTodoItem i : items) {
            // The check runs before the increment, so items 1 to 20 are listed and a 21st only
            // adds "...".
            if (n++ == 20) { b.append("...\n"); break; }
            b.append(i.track).append('\n');
        }
        // Default index 1 is Cancel, so a closed or auto-closed box answers false.
        return MessageBoxFactory.showGeneral(null, "Remove Duplicates", b.toString(), new String[] {"Remove", "Cancel"}, 1, null) == 0;
    }
}
