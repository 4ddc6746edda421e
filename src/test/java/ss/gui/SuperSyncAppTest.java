/*
 * Starts the desktop app once for the class on a temporary home holding three tagged MP3s and a
 * playlist, then tests its tree, track table, preferences, inspector, rescans, remote connection
 * and user list through synthetic SWT events. The tests share that one app and run in name order,
 * so later ones build on earlier state: b turns on the server that c restarts and f and g connect
 * to, and the library stays at three tracks because the rescans in e and f are cancelled. waitFor
 * pumps the display while polling; findControl and passwordBox search a dialog's widget tree, and
 * connectToSelf logs in to the app's own server.
 */
package ss.gui;

import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;

import ss.TestMedia;
import ss.automate.AutomateManager;
import ss.gui.dialog.TrackTodoDialog;
import ss.gui.progress.ProgressDialog;
import ss.sources.rescan.RescanOptions;
import ss.tracks.TrackManager;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.dialog.SyncInspector;
import ss.net.ConnectionFactory;
import ss.gui.menu.AppMenu;
import ss.playlists.M3UManager;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.server.DaapSite;
import ss.server.credentials.AccessKind;
import ss.server.credentials.UserList;
import ss.server.credentials.UserPassword;
import ss.sources.NetSource;
import ss.tracks.SelectedTracks;
import ss.server.SuperSyncServer;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncDebugInfo;
import ss.util.shop.xml;

/** The desktop start on a folder of tagged MP3s under Xvfb: tree and track list, preferences, inspector, applyGlobals. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SuperSyncAppTest {
    static SuperSyncApp app;
    static File home;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("ssapp").toFile();
        // The home is set before start, so the app's working folder, where Mix.m3u is written
        // below, lies under the temporary folder.
        System.setProperty("user.home", home.getPath());
        System.setProperty("net.mdns.interface", "127.0.0.1");
        System.setProperty("ss.browser", "none");
        File music = new File(home, "music");
        // Two Rock tracks by Ann and one Jazz track by Bob, so the Rock node should show a count
        // of 2.
        TestMedia.mp3(new File(music, "Rock/a.mp3"), "Alpha", "Ann", "First", "Rock", 4);
        TestMedia.mp3(new File(music, "Rock/b.mp3"), "Beta", "Ann", "First", "Rock", 4);
        TestMedia.mp3(new File(music, "Jazz/c.mp3"), "Gamma", "Bob", "Second", "Jazz", 4);
        File mix = new File(home, "Application Data/SuperSync/playlists/Mix.m3u"); // the working folder's playlists
        mix.getParentFile().mkdirs();
        Files.write(mix.toPath(), Arrays.asList(new File(music, "Rock/a.mp3").getPath()));
        app = SuperSyncApp.start(new String[] {music.getPath()});
        Globals.getInstance().setAutoCloseDialogs(true); // the licence message closes itself
        // The local source may not exist yet when start returns, so setup waits up to 20 seconds
        // for it.
        waitFor(() -> Source.getLocal() != null, 20000);
    }

    /** Pumps the display until the condition holds. */
    static void waitFor(BooleanSupplier c, long ms) {
        // readAndDispatch returns false when no event is pending; the thread then sleeps 10 ms
        // before polling again.
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (!app.display.readAndDispatch()) sleep(10);
        }
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }

    /**
     * Depth-first: an item's own text is checked before its children, and the first match is
     * returned, or null when none matches.
     */
    static TreeItem find(TreeItem[] items, String prefix) {
        for (TreeItem i : items) {
            if (i.getText().startsWith(prefix)) return i;
            TreeItem f = find(i.getItems(), prefix);
            if (f != null) return f;
        }
        return null;
    }

    /** The control right after a Label with that text, or the check box with it. */
    static Control findControl(Composite c, String label) {
        // Children are checked in order, so a matching label or check box is returned before any
        // deeper match; a label that is the last child matches nothing.
        Control[] kids = c.getChildren();
        for (int x = 0; x < kids.length; x++) {
            if (kids[x] instanceof Label && label.equals(((Label) kids[x]).getText()) && x + 1 < kids.length) return kids[x + 1];
            if (kids[x] instanceof Button && label.equals(((Button) kids[x]).getText())) return kids[x];
            if (kids[x] instanceof Composite) {
                Control f = findControl((Composite) kids[x], label);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void a_treeGroupsAndGenreListsItsTracks() {
        // background work (CRCs) may rebuild the tree meanwhile: click the current Rock item until its tracks show
        waitFor(() -> {
            // Only a Rock item whose text shows 2 counts; setSelection sends no event, so the
            // Selection event is sent by hand with the item in it.
            TreeItem rock = find(app.filterTree.getTree().getItems(), "Rock");
            if (rock == null || !rock.getText().contains("2")) return false;
            app.filterTree.getTree().setSelection(rock);
            app.filterTree.getTree().notifyListeners(SWT.Selection, selection(rock));
            // The table gets up to a second to fill before the outer wait clicks again.
            long end = System.currentTimeMillis() + 1000;
            while (app.trackTable.list.size() != 2 && System.currentTimeMillis() < end)
                if (!app.display.readAndDispatch()) sleep(10);
            return app.trackTable.list.size() == 2;
        }, 20000);
        for (int x = 0; x < 2; x++)
            assertEquals("Rock", app.trackTable.list.get(x).getGenre());
    }

    @Test
    public void a2_anM3uInTheWorkingFoldersPlaylistsShowsInTheTree() {
        waitFor(() -> find(app.filterTree.getTree().getItems(), "Mix") != null, 20000);
    }

    /**
     * The event carries the item, as a tree selection event from the platform would.
     */
    static Event selection(TreeItem i) {
        Event e = new Event();
        e.item = i;
        return e;
    }

    @Test
    public void b_preferencesMoveTheServerToTheNewPort() throws Exception {
        int port = TestMedia.freePort();
        // The main window is marked open first, so the save done by apply can be checked to keep
        // that setting.
        Globals.getInstance().setWindowOpen(Globals.kMainWin, app.shell);
        Globals.getInstance().openBrowserExtern = true;
        SuperSyncApp.Preferences p = new SuperSyncApp.Preferences(app.shell);
        // Without blocking, open() returns at once and the test works the dialog's controls
        // directly.
        p.setBlockOnOpen(false);
        p.open();
        ((Button) findControl(p.getShell(), "Enable SuperSync server")).setSelection(true);
        ((Text) findControl(p.getShell(), "Preferred Port")).setText("" + port);
        assertTrue(p.apply());
        p.close();
        assertEquals(port, Globals.getInstance().listenPort);
        assertTrue(new String(Files.readAllBytes(Globals.getInstance().getPrefsFile().toPath())).contains("" + port));
        assertTrue("window settings kept", Globals.getInstance().wasWindowOpen(Globals.kMainWin));
        // A fresh Globals loaded from the saved file shows the browser setting reached disk, not
        // only memory.
        Globals back = new Globals();
        back.loadGUISettings(new xml(Globals.getInstance().getPrefsFile()));
        assertTrue(back.openBrowserExtern);
        // The server moves to the new port in the background, so the test waits until one is
        // running on it and then connects a plain socket.
        waitFor(() -> {
            SuperSyncServer s = SuperSync.instance.getSuperSyncServer();
            return s != null && s.getPort() == port && s.isRunning();
        }, 20000);
        new Socket("127.0.0.1", port).close();
    }

    @Test
    public void c_applyGlobalsRestartsTheServerOnlyOnListedChanges() throws Exception {
        SuperSyncServer before = SuperSync.instance.getSuperSyncServer();
        assertNotNull(before);
        // Debug, web item limit and network timeout are changed on a clone, and the same server
        // object must still be there after 1.5 seconds of event pumping.
        Globals g = (Globals) Globals.getInstance().clone();
        g.setDebug(!g.isDebug());
        g.setWebMaxItems(g.getWebMaxItems() + 1);
        g.networkTimeoutSeconds = 77;
        SuperSync.instance.applyGlobals(g);
        SuperSync.instance.setGlobals(g);
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end, 5000);
        assertSame(before, SuperSync.instance.getSuperSyncServer());
        // 77 seconds come back as a 77000 ms read timeout on a connection opened through
        // ConnectionFactory.
        assertEquals(77000, ConnectionFactory.open(new DaapSite("t", "127.0.0.1", 1), "/").getReadTimeout());
        g = (Globals) Globals.getInstance().clone();
        // A changed library name must bring up a new running server in place of the old one.
        g.libraryName = g.libraryName + "2";
        SuperSync.instance.applyGlobals(g);
        SuperSync.instance.setGlobals(g);
        waitFor(() -> SuperSync.instance.getSuperSyncServer() != null && SuperSync.instance.getSuperSyncServer() != before
            && SuperSync.instance.getSuperSyncServer().isRunning(), 20000);
    }

    @Test
    public void d_inspectorShowsTheGuiCommand() {
        SyncInspector.show(SuperSyncDebugInfo.cmd.gui.ordinal());
        waitFor(() -> SyncInspector.isOpen(), 5000);
        Text t = null;
        // The inspector's text is the second child of its shell.
        for (Shell s : app.display.getShells())
            if ("Debug Inspector".equals(s.getText())) t = (Text) s.getChildren()[1];
        assertNotNull(t);
        assertTrue(t.getText(), t.getText().contains("SWT:") && t.getText().contains("LineHeight:"));
    }

    @Test
    public void e_rescanPreviewCancelledChangesNothingAndIsLogged() throws Exception {
        TestMedia.mp3(new File(home, "music/Jazz/d.mp3"), "Delta", "Bob", "Second", "Jazz", 4);
        RescanOptions o = new RescanOptions();
        // With preview on, the rescan shows the tracks to add in a TrackTodoDialog before it
        // changes anything.
        o.add = o.previewResults = true;
        // Holds the preview's row count for the runnable; -1 means the dialog has not been seen
        // yet.
        int[] rows = {-1};
        Runnable cancelPreview = new Runnable() { // runs inside the preview's own event loop
            public void run() {
                TrackTodoDialog d = TrackTodoDialog.current;
                // The dialog may not be open yet, so the runnable puts itself back on a 100 ms
                // timer until it is.
                if (d == null || d.getShell() == null) { app.display.timerExec(100, this); return; }
                rows[0] = d.table.getItemCount();
                findControl(d.getShell(), IDialogConstants.CANCEL_LABEL).notifyListeners(SWT.Selection, new Event());
            }
        };
        app.display.timerExec(100, cancelPreview);
        ProgressDialog pd = app.startRescan(Source.getLocal(), o);
        waitFor(() -> rows[0] >= 0, 20000);
        // One row: d.mp3, the only file new since the library was built.
        assertEquals(1, rows[0]);
        waitFor(() -> Source.getLocal().rescanThread == null, 20000);
        // Cancel leaves the library at three tracks; the log file has both the count and the
        // cancel line, the progress dialog the count.
        assertEquals(3, TrackManager.instance.getLocalTracks().size());
        String log = new String(Files.readAllBytes(new File(Globals.getLogDir(), "rescan_log.txt").toPath()));
        assertTrue(log, log.contains("Tracks to add: 1") && log.contains("User clicked cancel"));
        assertTrue(pd.getLogText().contains("Tracks to add: 1"));
        pd.close();
    }

    /** Connects the app to its own server (one library on both sides) as an admin. */
    static NetSource connectToSelf() throws Exception {
        UserPassword u = new UserPassword();
        u.setUser("admin");
        u.setPassword("pw");
        u.setAccess(AccessKind.admin);
        // The user list is replaced by one admin user, whose name and password the login below
        // uses.
        UserList.setInstance(new UserList(5, new ArrayList<UserPassword>(Arrays.asList(u))));
        DaapSite site = new DaapSite("self", "127.0.0.1", SuperSync.instance.getSuperSyncServer().getPort());
        Object[] r = {null};
        // NetSource.connect runs on its own thread while waitFor keeps pumping the display; r
        // holds either the source or the exception, which is thrown again.
        new Thread(() -> {
            try { r[0] = NetSource.connect(site, "admin", "pw"); } catch (Exception e) { r[0] = e; }
        }).start();
        waitFor(() -> r[0] != null, 20000);
        if (r[0] instanceof Exception) throw (Exception) r[0];
        return (NetSource) r[0];
    }

    static void menu(int id) {
        // Every menu item with that ID in any top-level menu gets a Selection event.
        for (MenuItem top : app.shell.getMenuBar().getItems())
            for (MenuItem i : top.getMenu().getItems())
                if (i.getID() == id) i.notifyListeners(SWT.Selection, new Event());
    }

    @Test
    public void f_remoteRescanShowsTheServerLinesAndCancelStopsIt() throws Exception {
        NetSource ns = connectToSelf();
        // With d.mp3 from the cancelled preview, 61 files are new; after Cancel the local library
        // still has three tracks.
        for (int i = 0; i < 60; i++) TestMedia.mp3(new File(home, "music/New/n" + i + ".mp3"), "N" + i, "Cy", "Third", "Pop", 4);
        RescanOptions o = new RescanOptions();
        o.add = true;
        ProgressDialog pd = app.startRescan(ns, o);
        // The remote rescan reports the server's scanner status for the root path once the
        // server's task has begun.
        waitFor(() -> ns.rescanThread != null && ns.rescanThread.getScannerStatus("/").length() > 0, 20000); // the server's task
        waitFor(() -> pd.getLogText().contains("Found file"), 20000); // a line of the server's rescan
        findControl(pd.getShell(), "Cancel").notifyListeners(SWT.Selection, new Event());
        waitFor(() -> ns.rescanThread == null && Source.getLocal().rescanThread == null, 20000);
        assertEquals(3, TrackManager.instance.getLocalTracks().size()); // not one of the 61 files added
        pd.close();
        // Disconnecting lets the next test connect afresh.
        app.disconnect();
    }

    @Test
    public void g_remotePlaylistDeleteRefusedUntilTheServerAllowsIt() throws Exception {
        File lists = new File(home, "lists"), solo = new File(lists, "Solo.m3u");
        lists.mkdirs();
        Files.write(solo.toPath(), Arrays.asList(new File(home, "music/Rock/a.mp3").getPath()));
        // The app's m3u folder becomes lists and index 0's playlists are read from it, so Solo
        // appears locally and, once connected to itself, as a remote playlist under index 1.
        M3UManager.instance.setM3uDirectory(lists);
        PlaylistManager.instance.refreshM3Us(0, true);
        assertFalse(Globals.getInstance().deletePlaylists); // the desktop server's default
        // Pass 0 is refused with a message and the file stays; deletion is then allowed and the
        // app disconnects, so pass 1 reconnects and the delete goes through, removing Solo.m3u.
        for (int pass = 0; pass < 2; pass++) {
            connectToSelf();
            Playlist remote = null;
            for (Playlist p : PlaylistManager.instance.getPlaylists(1)) if (p.getName().equals("Solo")) remote = p;
            SelectedTracks.setSelectedPlaylists(new ArrayList<Playlist>(Arrays.asList(remote)));
            // Cleared so the message checked is the one from this command.
            MessageBoxFactory.lastMessage = null;
            menu(AppMenu.kDeletePlaylist);
            if (pass == 0) {
                assertEquals("Error: Cannot delete Solo: Remote server not configured to allow deletion of playlists", MessageBoxFactory.lastMessage);
                assertTrue(solo.exists());
                Globals.getInstance().deletePlaylists = true;
                app.disconnect();
            }
        }
        waitFor(() -> !solo.exists(), 10000);
    }

    @Test
    public void h_preferencesOkTwiceKeepsTheUsersPassword() {
        UserList.setInstance(new UserList());
        for (int pass = 0; pass < 2; pass++) {
            SuperSyncApp.Preferences p = new SuperSyncApp.Preferences(app.shell);
            p.setBlockOnOpen(false);
            p.open();
            if (pass == 0) {
                // The password box is the first Text with the PASSWORD style, and the user name
                // box is the control just before it in the same row.
                Text pw = passwordBox(p.getShell());
                Control[] row = pw.getParent().getChildren();
                ((Text) row[Arrays.asList(row).indexOf(pw) - 1]).setText("bob");
                pw.setText("pw123");
            }
            // The second pass applies the dialog unchanged, which must keep bob's password rather
            // than clear it.
            assertTrue(p.apply());
            p.close();
        }
        assertEquals("bob", UserList.instance.getUsers().get(0).getUser());
        assertTrue(UserList.instance.getUsers().get(0).checkPassword("pw123"));
    }

    static Text passwordBox(Composite c) {
        for (Control k : c.getChildren()) {
            if (k instanceof Text && (k.getStyle() & SWT.PASSWORD) != 0) return (Text) k;
            Text t = k instanceof Composite ? passwordBox((Composite) k) : null;
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void i_demoRunsNoScheduleFromPreferencesXml() throws Exception {
        File prefs = new File(home, "due.xml");
        // Interval 1 with a last run 1 ms after the epoch makes a run long overdue, yet idle() is
        // expected to start none here.
        Files.write(prefs.toPath(), "<preferences><autoInterval>1</autoInterval><autoLastRun>1</autoLastRun></preferences>".getBytes());
        AutomateManager.instance.load(new xml(prefs));
        AutomateManager.instance.idle();
        // No rescan thread and an unchanged status show that nothing ran.
        assertNull(Source.getLocal().rescanThread);
        assertEquals("Never run", AutomateManager.instance.getOptions().getLastStatusString());
    }

    @Test
    public void h2_aUsersRowButtonDeletesTheUser() {
        UserPassword bob = new UserPassword();
        bob.setUser("bob");
        bob.setPassword("pw");
        UserList.setInstance(new UserList(5, new ArrayList<UserPassword>(Arrays.asList(bob))));
        SuperSyncApp.Preferences p = new SuperSyncApp.Preferences(app.shell);
        p.setBlockOnOpen(false);
        p.open();
        Control[] row = passwordBox(p.getShell()).getParent().getChildren();
        // In a user's row the delete button sits two controls after the password box.
        Button del = (Button) row[Arrays.asList(row).indexOf(passwordBox(p.getShell())) + 2]; // user, password, access, button
        assertTrue(del.getVisible());
        del.notifyListeners(SWT.Selection, new Event());
        assertTrue(p.apply());
        p.close();
        for (UserPassword u : UserList.instance.getUsers()) assertNotEquals("bob", u.getUser());
    }
}
