/*
 * Runs the headless server as a separate Java process on a free port, then starts the desktop app
 * on its own music folder and drives it by synthetic SWT events: connect through the sites window
 * and login dialog, copy the remote track down, then sync a local m3u playlist. The helpers
 * waitFor, fire and shell all work on the static app, and waitFor pumps its display while polling,
 * so pending UI work and timers run during each wait.
 */
package ss.gui;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.Test;

import ss.TestMedia;
import ss.sources.Source;

/** The window connects to a headless server (own process; its port lock may be busy a while) by the sites window, copies a track down. */
public class ConnectTest {
  static SuperSyncApp app;

  /**
   * Fails with timed out after 30 seconds; when no event is pending the thread yields rather than
   * blocking, so the condition is polled again at once.
   */
  static void waitFor(BooleanSupplier c) {
    long end = System.currentTimeMillis() + 30000;
    while (!c.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      if (!app.display.readAndDispatch()) Thread.yield();
    }
  }

  /**
   * Every item in every top-level menu whose text matches exactly gets a Selection event; no match
   * does nothing.
   */
  static void fire(String text) {
    for (MenuItem m : app.shell.getMenuBar().getItems())
      for (MenuItem i : m.getMenu().getItems())
        if (text.equals(i.getText())) i.notifyListeners(SWT.Selection, new Event());
  }

  static Shell shell(String title) {
    for (Shell s : app.display.getShells()) if (title.equals(s.getText())) return s;
    return null;
  }

  @Test public void connectInTheSitesWindowThenCountsFollowACopy() throws Exception {
    File home = Files.createTempDirectory("ssconnect").toFile(), dir = new File(home, "server");
    TestMedia.mp3(new File(dir, "music/one.mp3"), "One");
    int port = TestMedia.freePort();
    Files.write(new File(dir, "supersync.config").toPath(), ("MUSIC_DIR=" + dir + "/music\nPORT=" + port + "\nRESCAN=false\nPID_FILE=" + dir + "/ss.pid\n").getBytes());
    File out = new File(dir, "out.txt");
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    Process server = null;
    // Up to 20 rounds of about a second wait for the start line in the output file; a server that
    // has died, as when another test's server still holds the port lock, is started again after 3
    // seconds.
    for (int i = 0; i < 20 && !(out.exists() && new String(Files.readAllBytes(out.toPath())).contains("1.0.9 started")); i++) {
      if (server == null || !server.isAlive()) {
        Thread.sleep(i == 0 ? 0 : 3000);
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, "ss.headless.Headless").directory(dir).redirectErrorStream(true).redirectOutput(out).start();
      }
      Thread.sleep(1000);
    }
    try {
      System.setProperty("user.home", home.getPath());
      System.setProperty("net.mdns.interface", "127.0.0.1");
      System.setProperty("ss.browser", "none");
      TestMedia.mp3(new File(home, "music/two.mp3"), "Two");
      app = SuperSyncApp.start(new String[] {home + "/music"});
      ss.supersync.Globals.getInstance().setAutoCloseDialogs(true);
      waitFor(() -> Source.getLocal() != null);
      fire("Connect to Server...");
      Shell sites = shell("Connect to Server");
      // Children are read by position: the table at 0, host and port texts at 2 and 3, and at 4
      // the control whose selection adds a row for that address.
      Control[] c = sites.getChildren();
      ((Text) c[2]).setText("127.0.0.1");
      ((Text) c[3]).setText("" + port);
      c[4].notifyListeners(SWT.Selection, new Event());
      Table t = (Table) c[0];
      for (int i = 0; i < t.getItemCount(); i++) if (t.getItem(i).getText(2).endsWith(":" + port)) t.setSelection(i);
      // The login dialog opened by the default selection below runs its own event loop, so a timer
      // fills it and presses its default button from inside that loop.
      app.display.timerExec(500, () -> { // the login dialog
        Shell login = shell("Connect to 127.0.0.1");
        Control[] f = ((Composite) ((Composite) login.getChildren()[0]).getChildren()[0]).getChildren();
        ((Text) f[1]).setText("admin");
        ((Text) f[3]).setText("admin");
        login.getDefaultButton().notifyListeners(SWT.Selection, new Event());
      });
      t.notifyListeners(SWT.DefaultSelection, new Event());
      assertTrue(sites.isDisposed());
      // The counts go from (1, 1) to (2, 1) after the remote track is copied, so the first number
      // is the local library's.
      waitFor(() -> app.filterTree.getTree().getItem(0).getItem(0).getText().equals("All Tracks (1, 1)"));
      waitFor(() -> app.trackTable.list.size() == 2); // both libraries listed once connected
      // Row order is not fixed, so the remote track's row is found by isLocal.
      int remote = app.trackTable.list.get(0).isLocal() ? 1 : 0;
      app.trackTable.getTable().setSelection(remote);
      app.trackTable.getTable().notifyListeners(SWT.Selection, new Event());
      fire("Copy Selected Tracks to Other Library");
      waitFor(() -> app.filterTree.getTree().getItem(0).getItem(0).getText().equals("All Tracks (2, 1)"));

      // a local playlist synced from the menu shows beside its new counterpart
      File lists = new File(home, "lists");
      lists.mkdirs();
      Files.write(new File(lists, "Mix.m3u").toPath(), java.util.Arrays.asList(home + "/music/two.mp3"));
      ss.playlists.M3UManager.instance.setM3uDirectory(lists);
      ss.playlists.PlaylistManager.instance.refreshM3Us(0, true);
      ss.playlists.Playlist mix = ss.playlists.PlaylistManager.instance.getPlaylists(0).iterator().next();
      ss.tracks.SelectedTracks.setSelectedPlaylists(new java.util.ArrayList<>(java.util.Arrays.asList(mix)));
      app.showPlaylist(mix);
      fire("Sync Selected Playlist");
      waitFor(() -> app.playlistTables[1].getTable().getColumn(0).getText().equals("Mix"));
    } finally {
      server.destroy();
    }
  }
}
