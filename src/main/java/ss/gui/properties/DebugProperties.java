/*
 * Settings page that copies debug-related values between Globals and its widgets. initComponents
 * builds one text field and three checks, applyToDialog fills them, and getFromDialog writes them
 * back, so initComponents must run before either.
 */
package ss.gui.properties;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

import ss.supersync.Globals;

/*
 * Some basic preferences
 *
 */

public class DebugProperties extends PropertyPage {

    public DebugProperties(Composite parent, int id) {
        super(parent, id);
    }

    // gui components
    private Button debugCheck;
    private Button showIDsCheck;
    private Button loadDefaultLibraryCheck;
    private Text maxItemsText;

    public void applyToDialog( Globals globals ) {
        maxItemsText.setText("" + globals.getMaxSourceItems());

        debugCheck.setSelection(globals.isDebug());
        showIDsCheck.setSelection(globals.getShowIDs());
        loadDefaultLibraryCheck.setSelection(globals.isLoadDefaultLibrary());
    }


    public void getFromDialog( Globals globals) {
        globals.setDebug( debugCheck.getSelection());
        // Bounds of -1 and Integer.MAX_VALUE with fallback -1 keep the -1 that
        // restoreButtonPressed writes as an accepted value.
        globals.setMaxSourceItems( getInt(maxItemsText,-1,Integer.MAX_VALUE,-1));
        globals.setShowIDs(showIDsCheck.getSelection());
        globals.setLoadDefaultLibrary(loadDefaultLibraryCheck.getSelection());
    }


    protected void initComponents() {
        Group settingsGroup = newGroup(composite,"General Settings");
        maxItemsText = newShortTextInput(settingsGroup,"Track Number Limit");
        debugCheck = newCheck(settingsGroup,"Enable Debug Mode");
        showIDsCheck = newCheck(settingsGroup,"Show List IDs (debugging)");
        loadDefaultLibraryCheck = newCheck(settingsGroup,"Load local on startup");

        finishedComponents();
    }

    /**
     * Restores -1 as the item limit and unchecks all three options; Globals changes only when
     * getFromDialog runs.
     */
    protected void restoreButtonPressed() {
        maxItemsText.setText("-1");
        showIDsCheck.setSelection(false);
        debugCheck.setSelection(false);
        loadDefaultLibraryCheck.setSelection(false);
    }
}
