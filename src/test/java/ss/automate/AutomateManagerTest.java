/*
 * Checks the scheduled rescan three ways: the shared AutomateManager's idle() on a real library,
 * RescanInterval.nextRun against exact times, and AutoSyncOptions saved to and loaded from a
 * preferences xml. Each change to lastRun is followed by schedule(), so the next time is worked
 * out again before idle() decides whether a rescan is due.
 */
package ss.automate;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.TestMedia;
import ss.headless.ImpPass;
import ss.license.LicenseManager;
import ss.platform.Platform;
import ss.sources.LocalDirectorySource;
import ss.sources.SourceFactory;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.util.shop.xml;

/** Automation: the schedule runs the local rescan when due, and its options persist. */
public class AutomateManagerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void dueScheduleRescansAndAddsNewFile() throws Exception {
    // All folders live in the rule's temporary folder, so the rescan log checked at the end is
    // written there.
    Platform.setHeadless();
    LicenseManager.im = ImpPass.class;
    Globals.setEtcDir(tmp.newFolder("etc"));
    Globals.setLogDir(tmp.newFolder("logs"));
    Globals.setTempDir(tmp.newFolder("tmp"));
    Globals.load();
    new SuperSync();
    File music = tmp.newFolder("music");
    TestMedia.mp3(new File(music, "A/one.mp3"), "One");
    LocalDirectorySource src = SourceFactory.createLocalSource(music, new File(tmp.getRoot(), "local.dat"));
    assertEquals(1, src.getCount());
    // two.mp3 is written after the source was built, so only a rescan can count it.
    TestMedia.mp3(new File(music, "B/two.mp3"), "Two");

    AutomateManager am = AutomateManager.instance;
    AutoSyncOptions o = am.getOptions();
    o.setIntervalIndex(RescanInterval.kDaily);
    // One second after a daily run, the next run is about a day away, so idle() starts nothing and
    // the status keeps its initial text.
    o.lastRun = System.currentTimeMillis() - 1000; // ran a second ago: not due
    o.schedule();
    am.idle();
    assertNull(src.rescanThread);
    assertEquals("Never run", o.getLastStatusString());

    o.lastRun = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L; // three days ago: due
    o.schedule();
    // With remove on and one.mp3 deleted, the due rescan adds two.mp3 and drops one.mp3, so the
    // count stays at 1 with 1 added and 1 removed.
    o.getRescanOptions().remove = true;
    new File(music, "A/one.mp3").delete();
    am.idle();
    Thread rescan = src.rescanThread;
    assertNotNull("no rescan started", rescan);
    // The rescan runs on its own thread; the join lets the count, status and log be read after it
    // ends.
    rescan.join(20000);
    assertEquals(1, src.getCount());
    assertTrue(o.getLastStatusString(), o.getLastStatusString().contains("Rescan finished: 1 tracks (1 added, 1 removed)"));
    assertTrue(o.nextTime > System.currentTimeMillis());
    assertTrue(new File(Globals.getLogDir(), "rescan_log.txt").length() > 0);
  }

  @Test
  public void nextRunFollowsIntervalAndStartHourAcrossMidnight() {
    long lateEvening = at(0, 23, 30);
    assertEquals(at(1, 2, 0), RescanInterval.nextRun(RescanInterval.kDaily, 2, lateEvening));
    assertEquals(at(1, 2, 0), RescanInterval.nextRun(2, 2, lateEvening)); // every 6 hours from 2:00
    assertEquals(at(1, 0, 0), RescanInterval.nextRun(1, 2, lateEvening)); // hourly
    assertEquals(at(0, 2, 0), RescanInterval.nextRun(RescanInterval.kDaily, 2, at(0, 1, 0)));
    // Run exactly at 2:00, the next weekly slot is seven days on, not that same moment.
    assertEquals(at(7, 2, 0), RescanInterval.nextRun(5, 2, at(0, 2, 0))); // weekly, just run
    assertEquals(0, RescanInterval.nextRun(0, 2, lateEvening));
  }

  /**
   * clear() zeroes every field, seconds and milliseconds too, so results match nextRun to the
   * millisecond.
   */
  private static long at(int day, int hour, int minute) {
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set(2026, Calendar.MARCH, 10 + day, hour, minute);
    return c.getTimeInMillis();
  }

  @Test
  public void optionsSurvivePreferencesXml() throws Exception {
    File prefs = new File(tmp.getRoot(), "preferences.xml");
    AutomateManager a = new AutomateManager();
    AutoSyncOptions o = a.getOptions();
    o.setIntervalIndex(3);
    o.setStartHour(22);
    o.getRescanOptions().add = false;
    o.getRescanOptions().remove = true;
    o.setAutoRescanEnabled(true);
    o.lastRun = at(0, 22, 5);
    o.lastStatus = "Mar 10: Rescan finished";
    xml store = new xml(prefs);
    a.save(store);
    store.save();

    AutomateManager b = new AutomateManager();
    b.load(new xml(prefs));
    AutoSyncOptions p = b.getOptions();
    assertEquals(3, p.getIntervalIndex());
    assertEquals(22, p.getStartHour());
    assertFalse(p.getRescanOptions().add);
    assertTrue(p.getRescanOptions().remove);
    assertEquals(o.lastRun, p.lastRun);
    assertEquals("Mar 10: Rescan finished", p.getLastStatusString());
    // Loading recomputes nextTime: with slots every 12 hours from 22:00, the first after a 22:05
    // run is 10:00 the next day.
    assertEquals(at(1, 10, 0), p.nextTime); // every 12 hours from 22:00
  }
}
