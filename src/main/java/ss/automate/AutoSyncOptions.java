package ss.automate;

import java.text.DateFormat;
import java.util.Date;

import ss.sources.rescan.RescanOptions;

/**
 * The automation schedule: interval, start hour, what the scheduled rescan does, the (disabled)
 * auto-sync settings, and the state of the last and the next run.
 */
public class AutoSyncOptions
{
  private final RescanOptions rescanOptions = new RescanOptions();
  private int intervalIndex = 0;
  private int startHour = 2;
  boolean autoRescan = true;
  private boolean autoSync = false;
  private AutoSyncMode getMode = AutoSyncMode.none;
  private AutoSyncMode putMode = AutoSyncMode.none;
  String remoteInfo = "";
  long lastRun = 0;
  String lastStatus = "";
  /** When the next run is due; 0 when nothing is scheduled. */
  long nextTime = 0;

  public AutoSyncOptions()
  {
    rescanOptions.add = true;
  }

  /** Works out the next run from the last one, or from now when there was none. */
  void schedule()
  {
    nextTime = RescanInterval.nextRun(intervalIndex, startHour, lastRun > 0 ? lastRun : System.currentTimeMillis());
  }

  public RescanOptions getRescanOptions()
  {
    return rescanOptions;
  }

  public int getStartHour()
  {
    return startHour;
  }

  public void setStartHour(int hour)
  {
    startHour = Math.max(0, Math.min(23, hour));
    schedule();
  }

  public int getIntervalIndex()
  {
    return intervalIndex;
  }

  public void setIntervalIndex(int index)
  {
    intervalIndex = index >= 0 && index < RescanInterval.kNames.length ? index : 0;
    schedule();
  }

  public String[] getIntervalStringArray()
  {
    return RescanInterval.kNames.clone();
  }

  /** The headless server rescans daily unless a schedule is set; the next run is worked out now. */
  public void setDefaultInterval()
  {
    if (intervalIndex == 0) intervalIndex = RescanInterval.kDaily;
    schedule();
  }

  public boolean getAutoSync()
  {
    return autoSync;
  }

  public void setAutoSync(boolean b)
  {
    autoSync = b;
  }

  public void setAutoRescanEnabled(boolean b)
  {
    autoRescan = b;
  }

  public AutoSyncMode getGetMode()
  {
    return getMode;
  }

  public void setGetMode(AutoSyncMode m)
  {
    getMode = m;
  }

  public AutoSyncMode getPutMode()
  {
    return putMode;
  }

  public void setPutMode(AutoSyncMode m)
  {
    putMode = m;
  }

  public String getRemoteLibraryInfo()
  {
    return remoteInfo.length() > 0 ? remoteInfo : "No remote library set";
  }

  public String getNextTimeString()
  {
    if (nextTime == 0) return "Not scheduled";
    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(nextTime));
  }

  public String getLastStatusString()
  {
    return lastStatus.length() > 0 ? lastStatus : "Never run";
  }
}
