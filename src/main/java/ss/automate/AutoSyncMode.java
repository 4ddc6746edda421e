package ss.automate;

/** What an automatic sync gets from or puts to the other library (radio buttons by ordinal). */
public enum AutoSyncMode
{
  none, newTracks, allChanges;
}
