package ss.daap.server;

import ss.supersync.SuperSync;

/** Debug harness that starts and stops the app's library server. */
public class Test
{
  public static void startDaap()
  {
    SuperSync.instance.restartSuperSyncServer();
  }

  public static void stopDaap()
  {
    SuperSync.instance.closeSuperSyncServer();
  }
}
