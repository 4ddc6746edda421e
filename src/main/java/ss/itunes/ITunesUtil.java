package ss.itunes;

import ss.util.log.DebugLog;

/** iTunes helpers; there is no iTunes on this platform. */
public class ITunesUtil
{
  public static void quitITunes()
  {
    DebugLog.println("Quit iTunes: " + ITunesActionQueue.kNotAvailable);
  }
}
