/*
 * Settings page for the built-in server: it edits the Globals server fields and the user list in
 * UserList.instance. initComponents builds the server group and a four-column grid with one
 * PasswordEntry row per user. applyToDialog loads Globals and each row's user, password hash and
 * access into the widgets, and getFromDialog writes them back. stateChanged recomputes every row
 * after each keystroke or row-button click: complete rows show a delete button, the first
 * incomplete row stays visible and later incomplete rows are hidden.
 */
package ss.gui.properties;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

import ss.gui.canvas.GridComposite;
import ss.server.credentials.AccessKind;
import ss.server.credentials.UserList;
import ss.server.credentials.UserPassword;
import ss.supersync.Globals;
import ss.supersync.SuperSyncConstants;
import ss.util.shop.PaintShop;

public class NetworkProperties extends PropertyPage implements SuperSyncConstants {

	public NetworkProperties(Composite parent, int s) {
		super(parent, s);
	}


    private Button upnpCheck;
    private Button transcodeCheck;
    private Button enableServerCheck;
    /**
     * Mirrors UserList.instance.anon_web rather than a Globals field.
     */
    private Button anon_web;
    private Text webMaxItems;
    private Text portText;
    private Text libraryNameText;
    /**
     * serverGroup holds every server control, including the password grid, and is what checkSwitch
     * passes on.
     */
    Group serverGroup;
    Group passwordGroup;

    private static final String kUPNPTip = "Checking this setting will attempt to enable automatic port forwarding on " +
                "your router to allow you to connect to this SuperSync from a computer outside your LAN. " +
                "This can be enabled if you have a UPnP enabled router attached to your (cable modem/DSL) network. \n\n" +
                "If you only want to connect to this SuperSync server from inside your LAN, this should be disabled. \n\n" +
                "If your router does not support UPnP or it has been disabled, you'll" +
                "need to manually configure port-forwarding on your router to be able to access this server outside of " +
                "your LAN. If you are getting UPnP error messages after starting the SuperSync server, you should disable " +
                "this check. See 'Check my IP Address' under the help menu and the SuperSync help files for more information.";

    private static final String kTranscodeTip =
            "Checking this let you play back more audio and video file types "+
            "to a web browser. This setting"+
            "requires VLC if enabled, which can be specified by clicking the browse button.";

    private static final String kWebTip =
            "Checking this setting will enable you to access your MP3 music from a web browser or iPhone. To do this, you'll need to "+
            "enter the IP address and port into your browser. "+
            "Only MP3 files are supported by flash "+
            "(AAC files and other track types are not supported).\n\n"+
            "See the manual and Check IP Address under the Tools menu for more details.";

    private static final String kWebUserTip =
            "The user name for web access to your music library.";
    private static final String kWebPassTip =
            "The password for web access to your music library.";
    private static final String kWebMaxItemsTip =
            "This controls the maximum number of results to display. "+
            "The value can be between 20 and 10000, with the default being 500. "+
            "Returning too many list items can be slow, while not returning enough "+
            "items may make it hard to get to the tracks you want.";

    private static final String kNameTip =
            "Your SuperSync server needs a name. This name will be published locally, and allows you to easily connect to your " +
            "server from another computer running SuperSync. This name should also appear in iTunes as a local network music library.";


    private static final String kServerTip =
        "SuperSync includes a powerful music server that lets you access the local music from over the network (both LAN and WAN). " +
        "Only those with the correct password are allowed to access your music. \n\n"+
        "By enabling the server, you'll be able to connect to this server with other SuperSync's " +
        "and via iTunes. You would not need the server if you're only interested in connecting to another SuperSync, or if you're just " +
        "synchronizing two disk based libraries.";

    private static final String kPasswordTip =
        "SuperSync requires a password for network access to this server. This prevents others from "+
        "accessing your music without your permission.";

    private static final String kUploadPasswordTip =
        "You can set this to the same password or use a different one to allow some users to have upload rights. (For instance, you may not want your children uploading their music to your collection.)";


    /**
     * Row states: Hidden hides the inputs and the button, Del shows a delete icon and Add shows an
     * add icon.
     */
    enum IconState {Hidden,Del,Add};

    /**
     * One editable row bound to one UserPassword; its four widgets are added in column order, so
     * each entry fills exactly one row of the four-column grid.
     */
    class PasswordEntry implements SelectionListener, KeyListener {

        final UserPassword userPass;
        private final Text user;
        private final Text pass;
        private final Combo kind;
        private final Button onOff;

        /**
         * Null until the first setState, which initComponents triggers through stateChanged right
         * after building the rows.
         */
        IconState state = null;


        /**
         * user.setData(this) lets the user field lead back to its row. The button starts hidden at
         * 24 by 24 pixels and gets its icon only in setState.
         */
        PasswordEntry(UserPassword userPassword,Composite passwords) {
            userPass = userPassword;
            user = newInput(passwords,null,SWT.SINGLE|SWT.BORDER);
            user.setTextLimit(20);
            user.setData(this);
            pass = newInput(passwords,null,SWT.SINGLE|SWT.BORDER|SWT.PASSWORD);
            pass.setTextLimit(20);
            setToolTipText(pass,kPasswordTip);
            kind = createCombo(passwords);
            kind.addSelectionListener(this);
            onOff = newButton(passwords,SWT.PUSH,"");
            onOff.addSelectionListener(this);
            onOff.setVisible(false);
            GridData gd = new GridData();
            gd.widthHint = 24;
            gd.heightHint = 24;
            onOff.setLayoutData(gd);
            user.addKeyListener(this);
            pass.addKeyListener(this);
        }

        /**
         * Hidden hides all four widgets; Del and Add show the inputs and swap the button icon.
         */
        public void setState(IconState newState) {
            state = newState;
            user.setVisible(newState != IconState.Hidden);
            pass.setVisible(newState != IconState.Hidden);
            kind.setVisible(newState != IconState.Hidden);

            if ( onOff != null ) {
                switch(state) {
                    case Hidden:  onOff.setVisible(false); break;
                    case Del:   onOff.setImage(PaintShop.getImage("icons24/del-user.png"));
                                    onOff.setVisible(true); break;
                    case Add:   onOff.setImage(PaintShop.getImage("icons24/add-user.png"));
                                    onOff.setVisible(true); break;
                    default: assert false; break;
                }
            }
        }

        public void widgetDefaultSelected(SelectionEvent e) {widgetSelected(e);}

        /**
         * A click on the row button swaps Del and Add and then recomputes all rows; Del first
         * empties the row's user and password, which deletes that user. Other states are not
         * handled.
         */
        public void widgetSelected(SelectionEvent e) {
                if ( e.widget.equals(onOff) ) {
                    switch (state) {
                        case Del : user.setText("");pass.setText("");setState(IconState.Add);stateChanged(); break;
                        case Add : setState(IconState.Del);stateChanged(); break;
                    }
                }
        }

        public void keyPressed(KeyEvent event) {

        }

        /**
         * Recomputes on release, when the field already holds the new text, so filling both fields
         * of the visible empty row reveals the next one.
         */
        public void keyReleased(KeyEvent event) {
            stateChanged();
        }

    };

    /**
     * Rows are scanned in list order, with c counting incomplete rows. Example with rows a/p, b
     * with no password, and an empty row: the first is complete and gets Del, the second is the
     * first incomplete row and keeps Del, and the third becomes Hidden. Typing a password into the
     * second makes the third the first incomplete row, so it shows. Add is never assigned here, so
     * it lasts only until the stateChanged that follows it in widgetSelected.
     */
    public void stateChanged() {
        System.err.println("changed");

        int c = 0;
        for ( PasswordEntry e : users ) {
            IconState state = IconState.Del;
            String u = e.user.getText();
            String p = e.pass.getText();
            // only the first incomplete entry stays visible
            if ( (u.length() <= 0) || (p.length() <= 0) ) {
                if ( c>0 )
                    state = IconState.Hidden;
                c++;
            }
            e.setState(state);
        }
    }

    /**
     * The password field receives the stored hash, and getFromDialog passes whatever the field
     * then holds to setPassword. checkSwitch runs after the server check is loaded and
     * stateChanged after the rows are filled, so the enabled state and row visibility follow the
     * loaded values.
     */
    public void applyToDialog(Globals globals) {
        enableServerCheck.setSelection( globals.enableServer );
        upnpCheck.setSelection( globals.useUPnP() );
        anon_web.setSelection( UserList.instance.anon_web );

        webMaxItems.setText("" + globals.getWebMaxItems());

        transcodeCheck.setSelection( globals.enableTranscode );

        portText.setText("" + globals.listenPort);
        libraryNameText.setText(globals.libraryName);

        for ( PasswordEntry e : users ) {
            e.user.setText(e.userPass.getUser());
            e.pass.setText(e.userPass.getHash());
            // The combo holds AccessKind display names, so the access kind's displayName picks its
            // entry.
            e.kind.setText(e.userPass.getAccess().displayName());
        }

        checkSwitch();
        stateChanged();

    }

    /**
     * Popup alternative to the access combo: one check item per AccessKind with the kind stored as
     * item data, read back by getAccess(Menu) and set by setSelected.
     */
    Menu createMenu( ) {
        Menu m = new Menu(composite.getShell(),SWT.POP_UP);
        for ( AccessKind k : AccessKind.values() ) {
            MenuItem item = new MenuItem(m,SWT.CHECK);
            item.setText(k.displayName());
            item.setData(k);
        }

        return m;
    }

    Combo createCombo( Composite parent ) {
        Combo m = new Combo(parent,SWT.READ_ONLY);
        m.setItems(AccessKind.displayNames());
        return m;
    }

    /**
     * Returns the first checked item's kind; with none checked it asserts and returns null.
     */
    private AccessKind getAccess(Menu kind) {
        for ( MenuItem i : kind.getItems() ) {
            if ( i.getSelection() )
                return (AccessKind)i.getData();
        }

        assert false;
        return null;
    }

    /**
     * Turns the display name chosen from createCombo's list back into a kind through
     * AccessKind.fromDisplayName.
     */
    private AccessKind getAccess(Combo kind) {
        return AccessKind.fromDisplayName(kind.getText());
    }

    /**
     * Checks only the item whose kind equals access and clears the rest; access must not be null,
     * since equals is called on it.
     */
    private void setSelected(Menu kindMenu, AccessKind access) {
        for ( MenuItem i : kindMenu.getItems() ) {
            boolean checked = access.equals((AccessKind) i.getData());
            i.setSelection(checked);
        }
    }

    public String canSwitchProperty() {
        return super.canSwitchProperty();
    }


    /**
     * The port is read with bounds 80 and 65535 and fallback 5360. Every row is written back,
     * hidden ones included, so a row emptied by its delete button stores an empty user and
     * password.
     */
    public void getFromDialog(Globals globals) {
        globals.enableServer = enableServerCheck.getSelection();
        globals.listenPort = getInt(portText,80,65535,5360);

        globals.libraryName = libraryNameText.getText();

        globals.setUseUPnP(upnpCheck.getSelection());

        globals.enableTranscode = transcodeCheck.getSelection();
        // The bounds 20 and 10000 and the fallback 500 must stay in step with kWebMaxItemsTip, which
        // shows them to the user.
        globals.setWebMaxItems( getInt(webMaxItems, 20,10000, 500) );

        UserList.instance.anon_web = anon_web.getSelection();

        for ( PasswordEntry e : users ) {
            e.userPass.setUser(e.user.getText());
            e.userPass.setPassword(e.pass.getText());
            e.userPass.setAccess(getAccess(e.kind));
        }
    }


    /**
     * Runs on each toggle of enableServerCheck and after loading; it passes serverGroup and that
     * check to GridComposite.setEnabledRecursive before returning the base result.
     */
    public boolean checkSwitch() {
        GridComposite.setEnabledRecursive(serverGroup, false,enableServerCheck);

        return super.checkSwitch();
    }

    /**
     * One entry per user from UserList.instance, created by initComponents; stateChanged,
     * applyToDialog and getFromDialog iterate it, so they need initComponents first.
     */
    ArrayList<PasswordEntry> users;

    /**
     * Drives the apply button inherited from the base page directly.
     */
    protected void setApplyButtonState(boolean enabled) {
        apply.setEnabled(enabled);
    }

    protected void initComponents() {
        serverGroup = newGroup(composite,"Server Settings");
        enableServerCheck = newCheck( serverGroup,"Enable SuperSync server");
        setToolTipText(enableServerCheck,kServerTip);

        // Re-runs checkSwitch as soon as the server check is toggled, without waiting for apply.
        enableServerCheck.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                checkSwitch();
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        libraryNameText = newTextInput(serverGroup,"Library Name");
        libraryNameText.setTextLimit(20);
        // Fixed 300-pixel width that does not grab extra space, alongside the 20-character limit.
        GridData gd = new GridData();
        gd.widthHint = 300;
        gd.grabExcessHorizontalSpace = false;
        libraryNameText.setLayoutData(gd);
        setToolTipText(libraryNameText,kNameTip);

        portText = newShortTextInput(serverGroup,"Preferred Port");
        setToolTipText(portText,"The server port is used by the server to listen for incoming network connections.\n"+
                "Note, if UPnP determines that this is unavailable, a new one will be randomly selected.");

        webMaxItems = newShortTextInput(serverGroup,"Max web browser results");
        setToolTipText(webMaxItems,kWebMaxItemsTip);


        // Built disabled and unchecked; applyToDialog later loads its selection from
        // globals.enableTranscode.
        transcodeCheck = newCheck( serverGroup,"Transcode Audio/Video Files with when needed");
        setToolTipText(transcodeCheck,kTranscodeTip);
        transcodeCheck.setEnabled(false);
        transcodeCheck.setSelection(false);


        upnpCheck = newCheck( serverGroup,"Enable UPnP router port configuration for WAN access");
        setToolTipText(upnpCheck, kUPNPTip);

        passwordGroup = newGroup(serverGroup, "User Passwords");

        // Four columns: user name, password, access level and the row button.
        GridComposite passwords = new GridComposite(passwordGroup, 0, GridData.FILL_HORIZONTAL);
        passwords.initLayout(4,false,1);

        // A width of -1 equals SWT.DEFAULT, leaving the access column at its natural width.
        int widths[] = {150,200,-1,32};
        String names[] = {"User Name","Password","Access Level",""};
        for ( int x=0; x<widths.length; x++ ) {
            Label label = passwords.newLabel(names[x]);
            GridData gd1 = new GridData();
            gd1.widthHint = widths[x];
            label.setLayoutData(gd1);
        }

        // Rows are created after the header labels, so each entry lands under them; stateChanged
        // then hides every incomplete row but the first.
        users = new ArrayList<PasswordEntry>();
        for ( UserPassword p : UserList.instance.getUsers() ) {
            PasswordEntry entry = new PasswordEntry(p,passwords);
            users.add(entry);
        }
        stateChanged();

        // Spans three columns, and the note spans four, so both sit below the user rows.
        anon_web = newCheck(passwords,"Allow Anonymous Web Access (read-only)");
        gd = new GridData();
        gd.horizontalSpan = 3;
        anon_web.setLayoutData(gd);
        setToolTipText(anon_web,"Do not require a password for web access.");

        Label note = newLabel(passwords, "Note: Passwords are required to connect to another SuperSync. Passwords are case-sensitive.\n");
        gd = new GridData();
        gd.horizontalSpan = 4;
        note.setLayoutData(gd);



        finishedComponents();
    }

    /**
     * Only unchecks UPnP; the other server settings and the user rows are left as they are.
     */
    protected void restoreButtonPressed() {
        upnpCheck.setSelection(false);
    }

}
