package ss.duplicates;

import ss.tracks.Track;

/** One suggested duplicate removal: the track and whether the user wants it removed. */
public class RemoveDuplicateTodoItem
{
  public Track track;
  public boolean doit = true;

  public RemoveDuplicateTodoItem(Track track)
  {
    this.track = track;
  }
}
