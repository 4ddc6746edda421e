package ss.duplicates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;

import ss.tracks.Track;
import ss.tracks.TrackFlag;

/**
 * Suggests which tracks of a selection to trash: tracks flagged as duplicates are grouped by
 * artist, album and title; the largest file of each group stays, the others are suggested.
 */
public class DuplicateRemoval
{
  public int fileDups;
  public int formatDups;
  public int possibleDups;

  private final ArrayList<Track> sorted;
  private final ArrayList<RemoveDuplicateTodoItem> toRemove = new ArrayList<RemoveDuplicateTodoItem>();

  public DuplicateRemoval(Collection<Track> tracks)
  {
    sorted = new ArrayList<Track>(tracks);
    sorted.sort(Comparator.comparing(DuplicateRemoval::key).thenComparing(Comparator.comparingLong(Track::getSize).reversed()));
    LinkedHashMap<String,Track> kept = new LinkedHashMap<String,Track>();
    for (Track t : sorted)
    {
      if (!isDuplicate(t)) continue;
      if (kept.putIfAbsent(key(t), t) == null) continue; // the first (largest) of a group stays
      toRemove.add(new RemoveDuplicateTodoItem(t));
      if (t.getFlag(TrackFlag.kFileDuplicate)) fileDups++;
      else if (t.getFlag(TrackFlag.kFormatDuplicate)) formatDups++;
      else possibleDups++;
    }
  }

  private static boolean isDuplicate(Track t)
  {
    return t.getFlag(TrackFlag.kFileDuplicate) || t.getFlag(TrackFlag.kFormatDuplicate)
        || t.getFlag(TrackFlag.kPossibleDuplicateSameSource);
  }

  private static String key(Track t)
  {
    return (t.sourceID + "|" + t.getArtist() + "|" + t.getAlbum() + "|" + t.getTitle()).toLowerCase();
  }

  public Collection<RemoveDuplicateTodoItem> getToRemove()
  {
    return toRemove;
  }

  public ArrayList<Track> getSorted()
  {
    return sorted;
  }

  public Collection<Track> getTracksToRemove()
  {
    ArrayList<Track> out = new ArrayList<Track>();
    for (RemoveDuplicateTodoItem i : toRemove)
      out.add(i.track);
    return out;
  }
}
