/*
 * Schedules and runs the local library rescan and keeps its settings. load reads each option from
 * the preferences store, with the current value as the default, and then calls schedule so the
 * next run is worked out from the loaded last run; save writes the same keys back. Each idle call
 * checks whether the next run is due. When it is, idle records the run, schedules the following
 * one, and starts a LocalRescanner whose progress goes to a RunLog. When the rescan ends, RunLog
 * compares the tracks before and after, writes the outcome into lastStatus, and saves the user
 * settings.
 */
package ss.automate;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.eclipse.core.runtime.IProgressMonitor;

import ss.gui.progress.IProgressLogger;
import ss.platform.IProgress;
import ss.platform.Platform;
import ss.sources.LocalDirectorySource;
import ss.sources.Source;
import ss.sources.rescan.LocalRescanner;
import ss.sources.rescan.RescanOptions;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.tracks.Track;
import ss.util.shop.xml;

/**
 * Runs the local library rescan on the schedule its options hold (checked by idle), records the
 * outcome, and keeps the options in the preferences.
 */
public class AutomateManager
{
  public static AutomateManager instance = new AutomateManager();
  public AutoSyncOptions options = new AutoSyncOptions();

  public AutoSyncOptions getOptions()
  {
    return options;
  }

  public void load(xml store)
  {
    AutoSyncOptions o = options;
    // Each setter clamps its value and calls schedule, but lastRun is still the old value here. An
    // out-of-range index becomes 0 and an hour of 30 becomes 23.
    o.setIntervalIndex(store.getInt("autoInterval", o.getIntervalIndex()));
    o.setStartHour(store.getInt("autoStartHour", o.getStartHour()));
    o.getRescanOptions().add = store.getBoolean("autoAdd", o.getRescanOptions().add);
    o.getRescanOptions().remove = store.getBoolean("autoRemove", o.getRescanOptions().remove);
    o.autoRescan = store.getBoolean("autoRescan", o.autoRescan);
    o.setAutoSync(store.getBoolean("autoSync", o.getAutoSync()));
    // Modes are stored as ordinals. mode turns an unknown ordinal, such as 7, into none.
    o.setGetMode(mode(store.getInt("autoGetMode", o.getGetMode().ordinal())));
    o.setPutMode(mode(store.getInt("autoPutMode", o.getPutMode().ordinal())));
    o.remoteInfo = store.getValue("autoRemote", o.remoteInfo);
    o.lastStatus = store.getValue("autoLastStatus", o.lastStatus);
    o.lastRun = store.getLong("autoLastRun", o.lastRun);
    // The last schedule call is the one that counts, because lastRun is loaded by now. For a daily
    // run at hour 2 with lastRun at 02:00 yesterday, nextTime becomes 02:00 today, which may
    // already be past, so the next idle starts a run at once.
    o.schedule();
  }

  private static AutoSyncMode mode(int i)
  {
    AutoSyncMode[] v = AutoSyncMode.values();
    return i >= 0 && i < v.length ? v[i] : AutoSyncMode.none;
  }

  /**
   * The keys must match the ones load reads.
   */
  public void save(xml store)
  {
    AutoSyncOptions o = options;
    store.saveInt("autoInterval", o.getIntervalIndex());
    store.saveInt("autoStartHour", o.getStartHour());
    store.saveBoolean("autoAdd", o.getRescanOptions().add);
    store.saveBoolean("autoRemove", o.getRescanOptions().remove);
    store.saveBoolean("autoRescan", o.autoRescan);
    store.saveBoolean("autoSync", o.getAutoSync());
    store.saveInt("autoGetMode", o.getGetMode().ordinal());
    store.saveInt("autoPutMode", o.getPutMode().ordinal());
    store.saveString("autoRemote", o.remoteInfo);
    store.saveString("autoLastStatus", o.lastStatus);
    store.saveLong("autoLastRun", o.lastRun);
  }

  /** Remembers the remote library the schedule is for (automatic sync itself is off). */
  public void setRemote(Source remote)
  {
    options.remoteInfo = remote.toString();
  }

  /**
   * Starts the scheduled rescan of the local library when it is due and none is running. The demo
   * desktop has no schedules, whatever the preferences hold; the headless server keeps its own.
   */
  public void idle()
  {
    AutoSyncOptions o = options;
    long now = System.currentTimeMillis();
    // Nothing runs when nothing is scheduled, the time is not yet due, or the scheduled rescan is
    // off. The demo desktop (not headless) also skips it.
    if (o.nextTime == 0 || now < o.nextTime || !o.autoRescan || (Globals.demo && !Platform.isHeadless())) return;
    LocalDirectorySource src = Source.getLocal();
    // No state has changed yet, so a later idle call retries once the running rescan clears
    // rescanThread.
    if (src == null || src.rescanThread != null) return; // tried again on the next tick
    // lastRun and nextTime move before the rescan starts, so later idle calls see the run as done.
    // nextTime is counted from this moment.
    o.lastRun = now;
    o.schedule();
    // The rescan works on a clone, so turning off the preview does not change the saved options.
    RescanOptions ro = (RescanOptions) o.getRescanOptions().clone();
    ro.previewResults = false; // nobody is there to confirm
    LocalRescanner r = new LocalRescanner(src, ro);
    r.setProgress(new RunLog(src));
    // rescanThread is set before start, so the check above already blocks a second rescan.
    src.rescanThread = r;
    SuperSync.println("Scheduled rescan of " + src.getShortDesc() + " started; next: " + o.getNextTimeString());
    r.start();
  }

  /** The progress sink of a scheduled rescan: writes the rescan log and records the outcome. */
  private class RunLog implements IProgress, IProgressLogger
  {
    final LocalDirectorySource src;
    /**
     * A snapshot of the tracks at the start of the rescan. done removes every track still present:
     * tracks not found count as added, and the ones left over count as removed. For example,
     * {a,b,c} before and {b,c,d} after gives 1 added and 1 removed.
     */
    final HashSet<Track> before;
    PrintWriter log;
    String failure = null;

    RunLog(LocalDirectorySource src)
    {
      this.src = src;
      before = new HashSet<Track>(Arrays.asList(src.getAllTracks()));
    }

    public void openLogFile(File f)
    {
      try
      {
        log = new PrintWriter(new FileWriter(f));
      }
      catch (IOException e)
      {
        SuperSync.report(e, "Unable to open rescan log " + f);
      }
    }

    public void closeLogFile()
    {
      if (log != null) log.close();
      log = null;
    }

    public void println(String s)
    {
      // A line with the same prefix that setError builds marks the run as failed, and that line
      // becomes the outcome.
      if (s.startsWith("Rescan did not complete")) failure = s;
      if (log != null) log.println(s);
    }

    public void setTaskAsync(String text, String message)
    {
      // Only the task text is logged; the message is dropped.
      if (text != null && text.length() > 0) println(text);
    }

    /** Called once when the rescan ends. */
    public void done()
    {
      // The time stamp is the start of the run, taken from options.lastRun.
      String when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(options.lastRun));
      int added = 0;
      for (Track t : src.getAllTracks())
        if (!before.remove(t)) added++;
      String outcome = failure != null ? failure
          : "Rescan finished: " + src.getCount() + " tracks (" + added + " added, " + before.size() + " removed)";
      options.lastStatus = when + ": " + outcome;
      SuperSync.println("Scheduled " + outcome);
      // Without the app instance the new status stays in memory only.
      if (SuperSync.instance != null) SuperSync.instance.saveUserSettings();
    }

    public boolean needUpdate()
    {
      // A scheduled rescan has no display to refresh and cannot be canceled.
      return false;
    }

    public boolean canceled()
    {
      return false;
    }

    public void userCanceled()
    {
    }

    public boolean close()
    {
      return true;
    }

    public void setCancelable(boolean b)
    {
    }

    public void worked(int value)
    {
    }

    public IProgressMonitor getProgressMonitor()
    {
      return null;
    }

    public void setVisible(boolean b)
    {
    }

    public void beginTask(String s, int size)
    {
    }

    public void setError(Throwable e, String message)
    {
      // When there is no message, the throwable's text is used.
      failure = "Rescan did not complete: " + (message != null ? message : e);
    }
  }
}
