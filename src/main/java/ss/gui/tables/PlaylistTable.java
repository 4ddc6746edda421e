/*
 * Shows one side (zIndex) of a PlaylistSimilarity comparison in a single-column virtual table,
 * with one row per track index. setPlaylist rebuilds the rows from a similarity result, and
 * setTableItems renders each row as a numbered title with its match status on an alternating
 * background in the local or remote colour. Every row lookup goes through the shared sim field,
 * which refresh and setPlaylist replace. setPlaylist must run on the GUI thread, while
 * setPlaylistAsync posts it there. Selecting rows publishes the tracks, adding the other side's
 * matching track for a single selection, and default selection plays them.
 */
package ss.gui.tables;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.gui.menu.AppMenu;
import ss.playlists.Playlist;
import ss.playlists.PlaylistSimilarity;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.tracks.SelectedTracks;
import ss.tracks.Track;
import ss.tracks.TrackUtil;

public class PlaylistTable extends SuperTable<PlaylistRowData> {

	/**
	 * Start positions of the local and remote colour pairs within the row colour array built by
	 * setColors.
	 */
	int localColorIndex;
	int remoteColorIndex;
	boolean hilightSynced = true;
	boolean hilightRemote = true;

	PlaylistSimilarity sim = new PlaylistSimilarity();
	final int zIndex;
	/**
	 * The opposite side of the comparison, used to look up the matching track.
	 */
	final int otherIndex;
	final String defaultName;

	static final int attributes = SWT.VIRTUAL|SWT.MULTI|SWT.FULL_SELECTION|SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL;

	static final int colorConst = 204;
	
	/** zIndex is 0 or 1: which side of the playlist comparison this table shows. */
	public PlaylistTable(Composite parent, int zIndex) {
		super(parent,1);
		assert zIndex >= 0 && zIndex <= 1;

		Globals globals = Globals.getInstance();
		
		setColors( globals.getLocalColor(),
				globals.getRemoteColor(),
				globals.getSyncColor());

		
		defaultName = "Playlist "+(zIndex+1);

		oddEvenColors = false;
		this.zIndex = zIndex;
		// Flips the side: 0 gives 1 and 1 gives 0.
		this.otherIndex = (zIndex+1)%2;
		
	}

	String getTextValue(int index) {
		String o = "";
		Playlist p = playlist();
		if (p != null) {
			Track t = p.getTrackAt(index);
			if (t == null) {
				// A missing track is shown as "NULL" rather than being numbered.
				return "NULL";
			}
				// Pads to two digits: index 4 gives "05.  Title", while index 9 gives "10.
				// Title".
				if (index < 9) o = "0";
				o += (index+1)+".  ";
				o += t.getTitle();
		}
		// A status suffix is added only when both a local and a remote source exist, and it is
		// left out for synchronized rows.
		if (Source.hasLocal() && Source.hasRemote()) {
			PlaylistSimilarity.MatchStatus stat = sim.getStatus(zIndex,index);
			if (!"Synchronized".equals(stat.displayName()))
				o += " ("+stat.displayName()+")";
		}
		return o;
	}

	/** Builds the row colors: a pair per match status, then the local and remote pairs. */
	public boolean setColors(RGB local, RGB remote, RGB synced) {
		// Each match status gets a base colour followed by a version darkened by 15, and four
		// slots follow for the local and remote pairs. With 8 statuses, for example, local would
		// start at 16, remote at 18, and the array would hold 20 entries.
		final RGB[] c = new RGB[PlaylistSimilarity.MatchStatus.values().length*2+4];
		int index = 0;
		for (PlaylistSimilarity.MatchStatus m : PlaylistSimilarity.MatchStatus.values()) {
			c[index++] = getColor(m);
			// darker
			c[index++] = adjustColor(getColor(m), -15);
		}
		
		localColorIndex = index;
		c[index++] = local;
		c[index++] = adjustColor(local, -15);

		remoteColorIndex = index;
		c[index++] = remote;
		c[index++] = adjustColor(remote, -15);

		return setRowColors(c);

	}

	private RGB getColor(PlaylistSimilarity.MatchStatus m) {
		RGB r = null;
		switch (m) {
		case Synchronized:
			r = new RGB(colorConst, 255, colorConst);
			break;
		case Substitute:
			r = new RGB(colorConst,100, colorConst);
			break;
		case Contains_Track:
			r = new RGB(44,100,44);
			break;
		case Mismatch:
			r = new RGB(44,204,44);
			break;
		case In_Both_Libraries:
			r = new RGB(colorConst,100, colorConst);
			break;
		case To_Be_Transfered:
			r = new RGB(colorConst,100, colorConst);
			
			break;

		case Can_Not_Copy:
			r = new RGB(colorConst, 255, colorConst);
			break;
		case Invalid:
			r = new RGB(colorConst, 0, colorConst);
			break;
		// An unhandled status yields a null colour.
		default:
			assert false;
			break;
		}
		return r;
	}

	@Override
	public void rowsSelected(SelectionEvent selEvent) {
		ArrayList<Track> list = new ArrayList<Track>();
		ArrayList<Integer> ints = (ArrayList<Integer>)getSelectedIndices();
		boolean needRefresh = false;
		for (Integer e : ints) {
			Track t = playlist().getTrackAt(e);
			// A null track means the rows are out of date, so the table is rebuilt from the
			// current similarity after publishing.
			if (t == null)
				needRefresh = true;
			if (t != null) {
				list.add(t);
				// The other side's matching track is added only when exactly one row is selected.
				if (ints.size() == 1) {
					final Track other = sim.trackAt(otherIndex, e);
					if (other != null)
						list.add(other);
				}
			}
		}		
		// An empty selection leaves the previously published selection unchanged.
		if (list.size() > 0) {
			SelectedTracks.setSelected(list);			
		}
		if (needRefresh) refresh(sim);
	}

	@Override
	public void init() {
		super.init(attributes);
		setNoScroll(false);
		getTable().setMenu(AppMenu.instance.createPlaylistTrackMenu(this));
	}
	@Override
	public void enableBasicOddEvenColors() {
	}
	public void setPlaylistAsync(final PlaylistSimilarity c) {		
		SWTAsync.run(new SWTAsync("setPlaylistAsync") {
			@Override
			public void task() {
				setPlaylist(c);
			}
		});
	}
	public void refresh(PlaylistSimilarity c) {
		boolean redraw = false;
		if (sim != null) {
			final Playlist p1 = sim.playlist[zIndex];
			// c must be non-null, because its playlist array is read directly.
			final Playlist p2 = c.playlist[zIndex];
			// The rows are rebuilt when this side's playlist appears, disappears or differs, or
			// whenever the new one is non-empty. Otherwise only sim is swapped, keeping the
			// existing rows.
			if (p1 == null && p2 != null) redraw = true;
			if (p2 == null && p1 != null) redraw = true;
			if (p1 != null && p2 != null) {
				if (!p1.equals(p2)) {
					redraw = true;
				}
				if ( p2.length() != 0) redraw = true;
			}
		} else redraw = true;
		if(redraw) {
			setPlaylist(c);
		}
		else 
			sim = c;
	}
	/** Fills the table with one row per track of this side's playlist and sets the column title. */
	public void setPlaylist(PlaylistSimilarity c) {
		SWTAsync.assertGUI();

		synchronized(list) {
			clear();
			sim = c;
			if (playlist() != null) {
				int count = playlist().length();
				for (int x = 0; x < count; x++) {
					// Rows store only their index; text and tracks are looked up from sim each
					// time a row is drawn.
					add(new PlaylistRowData(x));
				}
			}
			getTable().getColumn(0).setText(this.getTitle());
			// Clearing this keeps the rows in playlist order.
			needSort = false;
			resetVirtual();
		}
	}
	private Playlist playlist() {
		return sim.playlist[zIndex];
	}
	@Override
	public String getColumnName(int column) {
		assert column == 0;
		assert sim != null;
		// Falls back to defaultName when sim.p1 is null.
		if (sim.p1 == null) return defaultName;
		return playlist().toString();
	}
	public String getTitle() {
		if (playlist() == null) return defaultName;
		return playlist().toString();
	}
	@Override
	public String toString() {
		return "Playlist Table:"+playlist();
	}

	/** Plays the selected tracks, or the playlist from the selected track on. */
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		SuperSyncApp.instance.playTracks(getTracksToPlay());
	}
	@Override
	public void setTableItems(PlaylistRowData td, TableItem ti) {
		ti.setText(0,getTextValue(td.row));
		int row = td.row;
		int color = 0;
		if (playlist().isRemote())
			color = remoteColorIndex;
		else
			color = localColorIndex;

		// Odd rows take the darker shade of the pair; remote row 3, for example, uses
		// remoteColorIndex + 1.
		color += (row%2);

		ti.setBackground(tableColors[color]);
	}
	public Track[] getTracksToPlay() {
		if (playlist() == null) return new Track[0];
		
		TableItem[] ti = getSelection();
		switch (ti.length) 
		{		
		// No selection plays the whole playlist.
		case 0:
			return playlist().getTrackArray();
			
		// A single selection plays from that row to the end: row 2 of a five-track playlist plays
		// tracks 2, 3 and 4.
		case 1: {			
			ArrayList<Track> list = new ArrayList<Track>();
			Track[] pl = playlist().getTrackArray();
			int start = ((PlaylistRowData)ti[0].getData()).row;
			for (int x = start; x < pl.length; x++) {
				list.add(pl[x]);
			}
			return TrackUtil.toTrackArray(list);}	
			
		default:
			// play the selected tracks (might be at different positions).
			// just get the track and disregard row.
			ArrayList<Track> list = new ArrayList<Track>();
			for (TableItem item : ti) {
				PlaylistRowData entry = (PlaylistRowData)item.getData();
				Track t = trackAt(entry.row);
				assert t != null;
				if (t != null)
					list.add(t);	
			}
			return TrackUtil.toTrackArray(list);}
	}
	private Track trackAt(int row) {
		// Looks the track up through sim rather than the playlist directly.
		return sim.trackAt(zIndex, row);
	}
}
