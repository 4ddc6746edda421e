/*
 * Builds the main window's menu bar and the playlist table's pop-up. Each item gets its label from
 * name(id), a Runnable stored as its data and a "gui" data flag. Every item registers
 * SuperSyncApp.instance, as it stands when the item is made, as its selection listener, so one
 * handler serves all items. Check items store a Runnable that copies their tick into a Globals
 * more flag.
 */
package ss.gui.menu;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import ss.gui.SuperSyncApp;
import ss.gui.dialog.SyncInspector;
import ss.gui.tables.PlaylistTable;
import ss.supersync.EventManager;
import ss.supersync.Globals;

/**
 * The menu bar of the main window. Items are made by id (their numbers are kept: DebugMenu's
 * check items 40 and 62, 77 replaces remote tracks); each item carries its action, a Runnable,
 * that SuperSyncApp.widgetSelected runs.
 */
public class AppMenu {
    /**
     * The last menu built; it is set first thing in the constructor.
     */
    public static AppMenu instance;

    /**
     * Each id is both the MenuItem id and the key for name and action; kPlay only labels the
     * pop-up's play item, whose action is set there.
     */
    public static final int kConnect = 1, kDisconnect = 2, kPreferences = 3, kQuit = 4, kShowAll = 10, kRescanLocal = 11,
        kRescanRemote = 12, kCopySelected = 13, kSyncPlaylist = 14, kDeletePlaylist = 15, kActivate = 20, kAbout = 21,
        kInspector = 30, kDebugBonjour = 40, kDebugServer = 62, kReplaceTracks = 77, kPlay = 90;

    final Shell shell;
    final Menu bar;
    final SuperSyncApp app;

    public AppMenu(Shell shell, SuperSyncApp app) {
        instance = this;
        this.shell = shell;
        this.app = app;
        // The bar is created and installed before the menus, since newMenu hangs each cascade on
        // it.
        bar = new Menu(shell, SWT.BAR);
        shell.setMenuBar(bar);
        Menu file = newMenu("File");
        newMItem(file, kConnect);
        newMItem(file, kDisconnect);
        newSeparator(file);
        newMItem(file, kPreferences);
        newSeparator(file);
        newMItem(file, kQuit);
        Menu lib = newMenu("Library");
        newMItem(lib, kShowAll);
        newMItem(lib, kRescanLocal);
        newMItem(lib, kRescanRemote);
        newSeparator(lib);
        newMItem(lib, kCopySelected);
        newMItem(lib, kSyncPlaylist);
        newMItem(lib, kDeletePlaylist);
        Menu help = newMenu("Help");
        newMItem(help, kActivate);
        newMItem(help, kAbout);
        // DebugMenu builds the Debug menu, and the inspector item is appended after its items
        // behind a separator.
        Menu debug = new DebugMenu(this).createDebugMenu();
        newSeparator(debug);
        newMItem(debug, kInspector);
    }

    /** A menu of the bar. */
    public Menu newMenu(String title) {
        // A cascade item on the bar carries the title and opens the drop-down.
        MenuItem top = new MenuItem(bar, SWT.CASCADE);
        top.setText(title);
        Menu m = new Menu(shell, SWT.DROP_DOWN);
        top.setMenu(m);
        return m;
    }

    static String name(int id) {
        switch (id) {
        case kConnect: return "Connect to Server...";
        case kDisconnect: return "Disconnect Server";
        case kPreferences: return "Preferences...";
        case kQuit: return "Quit";
        case kShowAll: return "Show All Tracks";
        case kRescanLocal: return "Analyze and Repair Library...";
        case kRescanRemote: return "Analyze and Repair Remote Library...";
        case kCopySelected: return "Copy Selected Tracks to Other Library";
        case kSyncPlaylist: return "Sync Selected Playlist";
        case kDeletePlaylist: return "Delete Selected Playlist";
        case kActivate: return "Activate...";
        case kAbout: return "About";
        case kInspector: return "Debug Inspector";
        case kDebugBonjour: return "Debug Bonjour";
        case kDebugServer: return "Debug Server";
        case kReplaceTracks: return "Replace Remote Track";
        case kPlay: return "Play";
        // Ids without a label show as "Item " plus the id, e.g. "Item 99".
        default: return "Item " + id;
        }
    }

    /** The action of item id, or null. */
    Runnable action(final int id) {
        switch (id) {
        case kConnect: return () -> app.openSites();
        case kDisconnect: return () -> app.disconnect();
        case kPreferences: return () -> app.openPreferences();
        case kQuit: return () -> shell.close();
        case kShowAll: return () -> app.showAll();
        case kRescanLocal: return () -> app.rescan(false);
        case kRescanRemote: return () -> app.rescan(true);
        case kCopySelected: return () -> app.copySelected();
        case kSyncPlaylist: return () -> app.syncSelectedPlaylist();
        case kDeletePlaylist: return () -> app.deleteSelectedPlaylist();
        case kActivate: return () -> app.activate();
        case kAbout: return () -> app.about();
        case kInspector: return () -> SyncInspector.show();
        // The replace action passes its own id to the EventManager.
        case kReplaceTracks: return () -> EventManager.instance.actionReplaceTracks(kReplaceTracks);
        // The debug check items and kPlay have no case here: newCheckMenuItem and
        // createPlaylistTrackMenu set their Runnables themselves, and any other such id gets null
        // data.
        default: return null;
        }
    }

    /** A push item; its action runs on the display thread. */
    public MenuItem newMItem(Menu menu, int id) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(name(id));
        item.setID(id);
        item.setData(action(id));
        item.setData("gui", true);
        item.addSelectionListener(SuperSyncApp.instance);
        return item;
    }

    /** A check item toggling its debug setting (40 Bonjour, 62 server: Globals' more debug flags 4 and 2). */
    public MenuItem newCheckMenuItem(Menu menu, final int id) {
        final MenuItem item = new MenuItem(menu, SWT.CHECK);
        item.setText(name(id));
        item.setID(id);
        // Any id other than kDebugBonjour maps to flag 2.
        final int more = id == kDebugBonjour ? 4 : 2;
        // The tick starts from the stored flag, and choosing the item later copies the tick back
        // through the Runnable.
        item.setSelection(Globals.getInstance().getMore(more));
        // The Runnable reads the item's own selection, which SWT has already toggled by the time
        // the selection event arrives.
        item.setData((Runnable) () -> Globals.getInstance().setMore(more, item.getSelection()));
        item.setData("gui", true);
        item.addSelectionListener(SuperSyncApp.instance);
        return item;
    }

    public MenuItem newSeparator(Menu menu) {
        return new MenuItem(menu, SWT.SEPARATOR);
    }

    /** The pop-up of a playlist table: play, copy the selected tracks to the other library. */
    public Menu createPlaylistTrackMenu(final PlaylistTable table) {
        // A pop-up menu parented to the table's control; it is returned without being attached as
        // the table's menu.
        Menu m = new Menu(table.getTable());
        MenuItem play = new MenuItem(m, SWT.PUSH);
        play.setText(name(kPlay));
        // Built by hand because its action needs this table: the tracks to play are read when the
        // item is chosen, not when the menu is made.
        play.setData((Runnable) () -> app.playTracks(table.getTracksToPlay()));
        play.setData("gui", true);
        play.addSelectionListener(SuperSyncApp.instance);
        newMItem(m, kCopySelected);
        return m;
    }
}
