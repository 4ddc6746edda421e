/*
 * Runs as a daemon thread that executes queued FutureTasks one at a time until it is interrupted.
 * Each public action builds a task that throws UnsupportedOperationException naming the action, so
 * every call ends in that exception. The constructor registers the thread as the static instance.
 * ask hands the task to the queue when the thread is alive, otherwise runs it on the caller, then
 * blocks on its result.
 */
package ss.itunes;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import ss.gui.progress.ProgressTask;
import ss.playlists.Playlist;
import ss.tracks.Track;
import ss.tracks.TrackUpdateRecord;

/**
 * The thread that applies queued actions to iTunes. There is no iTunes here, so the queue answers
 * every action with an UnsupportedOperationException saying so.
 */
public class ITunesActionQueue extends Thread
{
  public static final String kNotAvailable = "iTunes is not available here.";
  public static ITunesActionQueue instance;

  private final LinkedBlockingQueue<FutureTask<String>> queue = new LinkedBlockingQueue<FutureTask<String>>();

  public ITunesActionQueue()
  {
    super("iTunes action queue");
    setDaemon(true);
    // The instance is registered at construction, before the thread is started.
    instance = this;
  }

  @Override
  public void run()
  {
    try
    {
      while (true)
        queue.take().run();
    }
    catch (InterruptedException e)
    {
      // quit
    }
  }

  public void quit()
  {
    interrupt();
  }

  /** Queues the action and waits for the queue's answer. */
  private String ask(final String action)
  {
    FutureTask<String> f = new FutureTask<String>(() -> {
      throw new UnsupportedOperationException(action + ": " + kNotAvailable);
    });
    // A thread that is not yet started or has ended cannot take the task, so it runs on the caller
    // and get returns at once instead of waiting.
    if (isAlive()) queue.add(f);
    else f.run();
    try
    {
      return f.get();
    }
    catch (ExecutionException e)
    {
      // The cause is the UnsupportedOperationException the task threw, rethrown unwrapped so
      // callers see the same exception whichever thread ran it.
      throw (RuntimeException) e.getCause();
    }
    catch (InterruptedException e)
    {
      throw new UnsupportedOperationException(action + ": " + kNotAvailable);
    }
  }

  public void updateTrackBlock(TrackUpdateRecord rec, ProgressTask task)
  {
    ask("Update track");
  }

  public String getPath(Track t)
  {
    return ask("Get track path");
  }

  public void addToPlaylist(Track t, Playlist p, ProgressTask task)
  {
    ask("Add to playlist");
  }

  public void deletePlaylist(Playlist p, ProgressTask task)
  {
    ask("Delete playlist");
  }
}
