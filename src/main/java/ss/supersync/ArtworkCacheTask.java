/*
 * A progress task that, when run, asks its net source for an artwork cache, passing the task's own
 * progress dialog, and logs the result to the event manager's logger; any exception only prints a
 * stack trace.
 */
package ss.supersync;

import ss.crc.ArtworkCache;
import ss.gui.progress.ProgressTask;
import ss.sources.NetSource;

class ArtworkCacheTask extends ProgressTask {
	final EventManager manager;
	private final NetSource source;    
	ArtworkCacheTask(EventManager manager, String taskName,NetSource source) {       
	super(taskName);
		this.manager = manager;
		this.source = source;
}

	@Override
	public void run() {
		try {
			ArtworkCache cache = source.getArtworkCache(
					getProgressDialog());
			manager.logger.println(
					"got cache: " + cache);
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
		
	}
