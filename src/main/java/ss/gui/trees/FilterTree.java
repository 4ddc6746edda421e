/*
 * Keeps an SWT tree of track filters in step with the filter manager: one root item per visible
 * filter group, that group's filters beneath it, and playlists nested under their parent folders.
 * Playlist, source and filter-change notifications feed a buffered refresh. Its refreshTree pass
 * disposes items that are stale or have moved, creates missing ones in list order, and redraws the
 * text, icon and font of each. A map from filter to tree item is the lookup for that pass and is
 * only touched on the GUI thread. Folder expansion is remembered by string keys rather than by
 * items, so it survives items being recreated. Clicks go back to the filter manager and also set
 * or clear the selected playlists.
 */
package ss.gui.trees;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import ss.filters.FilterGroup;
import ss.filters.IFilterChangeListener;
import ss.filters.SourceTrackFilter;
import ss.filters.TrackFilter;
import ss.filters.TrackFilterManager;
import ss.gui.GuiBuffer;
import ss.gui.SWTAsync;
import ss.playlists.Playlist;
import ss.playlists.PlaylistEvent;
import ss.playlists.PlaylistListener;
import ss.playlists.PlaylistManager;
import ss.sources.Source;
import ss.sources.SourceListener;
import ss.sources.SourceManager;
import ss.supersync.Globals;
import ss.supersync.SuperSyncConstants;
import ss.supersync.TTableID;
import ss.supersync.Version;
import ss.tracks.SelectedTracks;
import ss.tracks.Track;
import ss.util.log.DebugLog;
import ss.util.shop.FontShop;
import ss.util.shop.PaintShop;

public class FilterTree implements PlaylistListener, TreeListener, SelectionListener, SourceListener, SuperSyncConstants, IFilterChangeListener {
	private Tree tree;

	static final boolean showAllForScreenshot = false;
	PlaylistManager pm;
	TreeItem[] roots;
	
	/**
	 * Expansion keys built by expandKey for playlist folders the user has opened; refreshTreeItem
	 * and refreshFilters read them to reopen folders after their items are recreated.
	 */
	HashSet<String> expanded = new HashSet<String>();

	/**
	 * Filter-to-item lookup, written only by updateMap. Entries can point at disposed items until
	 * find or refreshFilters drops them.
	 */
	private HashMap<TrackFilter,TreeItem> filterTreeItemMap = new HashMap<TrackFilter,TreeItem>();
	
	boolean newRadioLook = true;
	
	TrackFilterManager tfm = TrackFilterManager.getInstance();
	
	/**
	 * Set by the constructor, so it refers to the most recently built tree.
	 */
	public static FilterTree instance;

	int treeItemStyle = SWT.BORDER;
	
	Color backgroundColor;
	
	TreeItem playlistRoot() {
		return roots[FilterGroup.rPlaylists.ordinal()];
	}
	
	/**
	 * The Tree must exist before populate runs, because populate starts with tree.removeAll.
	 */
	public FilterTree(Composite parent) {
		instance = this; 
		
		backgroundColor = PaintShop.newColor(221,228,235);
		
		radioImageOn = getImage("icons16/radio_on.png");
		radioImageOff = getImage("icons16/radio_off.png");
		
		tree = new Tree (parent, SWT.BORDER | SWT.MULTI);
		tree.setHeaderVisible(false);
		tree.addTreeListener(this);
		tree.addSelectionListener(this);
		pm = PlaylistManager.getInstance();
		pm.addPlaylistListener(this);
		
		tree.setFont(FontShop.treeFont());
		
		tfm.addListener(this);
		
		tree.setBackground(backgroundColor);
		
		tree.getHorizontalBar().setVisible(false);
		
		populate();
		

	}
	
	/**
	 * Applies the font to the item and then, recursively, to its whole subtree.
	 */
	public void setFont(TreeItem ti, Font f) {
		ti.setFont(f);

		for ( TreeItem child: ti.getItems()) {
			setFont(child, f);
		}
	}
	
	public void setFont(Font f) {
		tree.setFont(f);
		for ( TreeItem child: tree.getItems()) {

			setFont(child, f);
		}
	}
	
	
	/**
	 * Master playlists are always skipped; other non-folder playlists are skipped when the filter
	 * manager filters them out. Folders are never skipped by the second test.
	 */
	private boolean ignorePlaylist(Playlist p) {

		if (p.isMaster())
			return true;
				
		if (!p.isFolder()) {
			if (tfm.filterPlaylist(p))
					return true;
		}


		return false;
	}



	public void expandPlaylists() {

		expandRecursive(playlistRoot());
	}
	
	/**
	 * Expands the item and every descendant depth first; a null item is ignored.
	 */
	public void expandRecursive(TreeItem ti) {
		if (ti != null) {
			ti.setExpanded(true);
			TreeItem[] t = ti.getItems();
			for (int x = 0; x < t.length; x++) {
				expandRecursive(t[x]);
			}
		}

	}
	
	/**
	 * Key is the source's text plus the persistent ID, or plus parent path and name when there is
	 * none. It depends only on the playlist, so it matches again after the tree item is rebuilt.
	 */
	private String expandKey(Playlist folder) {
		assert(folder.isFolder());
		String out = "";
		out += folder.getSource();
		
		
		if (folder.hasPersistentID()) {
			out += folder.getPersistentID();
		} else {
			out += folder.getParentPath();
			out += folder.getName();
		}
		return out;
	}
	
	private void setExpanded(Playlist folder, boolean v) {

		if (v)
			expanded.add(expandKey(folder));
		else
			expanded.remove(expandKey(folder));
		
	}

	private boolean getExpanded(Playlist folder) {
		return expanded.contains(expandKey(folder));
	}

	/**
	 * Playlist folders update the in-memory expansion set; any other item, such as a group root,
	 * has every root's expansion written to Globals instead.
	 */
	@Override
	public void treeExpanded(TreeEvent e) {
		TreeItem it = (TreeItem)e.item;

		if (it.getData() instanceof Playlist) {
			Playlist p = (Playlist)it.getData();
			setExpanded(p, true);
		} else {
			saveToGlobals();
		}
		 
	}

	@Override
	public void treeCollapsed(TreeEvent e) {

		TreeItem it = (TreeItem)e.item;
		
		if (it.getData() instanceof Playlist) {
			Playlist p = (Playlist)it.getData();
			setExpanded(p, false);
		} else {
			saveToGlobals();
		}
		
	}
	
	
	Image radioImageOn;
	Image radioImageOff;
	private static final int kSingleLineHeight = 16;
	
	/**
	 * An empty name yields null, which createTreeItem treats as "do not create an item".
	 */
	private Image getImage(String n) {

		if (n.length() == 0) {
			return null;
		}
		
		return PaintShop.getImageCentered(n, kSingleLineHeight,kSingleLineHeight);

	}
	

	/**
	 *  Resets the radio filters to their defaults and refreshes the tree.
	 */
	private void rebuild() {

		resetRadio();
		populateAsync(true, true);

	}

	public void debug() {
	}
	
	/**
	 * Brings one group's subtree in line with the manager's visible filters and returns true only
	 * when the subtree was refreshed. A hidden group loses its root, and with it all of that
	 * root's items.
	 */
	private boolean refreshFilters(FilterGroup g) {

		// Don't create a root in the tree for these guys.
		if (!g.showInTree()) {
			return false;
		}
		
		if (!tfm.isVisible(g)) {
			TreeItem r = roots[g.ordinal()];
			if (r != null && !r.isDisposed()) {
				r.dispose();
				// Clearing the slot makes createTreeItem build a fresh root if the group becomes
				// visible again.
				roots[g.id] = null;
			}
			return false;
		}

		ArrayList<TrackFilter> list = tfm.getVisibleFilters(g);
		
		HashSet<TrackFilter> set = new HashSet<TrackFilter>();
		set.addAll(list);
		
		// This check comes before the stale-item sweep, so playlist items are left as they are
		// while playlists are hidden.
		if (g.equals(FilterGroup.rPlaylists)) {
			if (!showPlaylists()) {
				return false;
			}
		}

		// get rid of any tree items we dont need anymore
		
		ArrayList<Entry<TrackFilter,TreeItem> > toDel = new ArrayList<Entry<TrackFilter,TreeItem> >();
		// find() below drops stale entries from the map, so a copy of the entries is walked.
		for (Entry<TrackFilter, TreeItem> e: new ArrayList<Entry<TrackFilter, TreeItem>>(filterTreeItemMap.entrySet())) {
			TrackFilter filter = e.getKey();
			
			if (!g.equals(filter.getGroup()))
				continue;
			
			// Items whose filter left the visible list, or that should no longer show, are
			// collected here and disposed after the loop.
			if (!set.contains(filter) || !shouldBeVisible(filter)) {
				toDel.add(e);
				continue;
			} 
			
			// Playlist may have changed parents.  Remove if so
			if (filter instanceof Playlist) {
				Playlist p1 = (Playlist)filter;
				Playlist parent = p1.parent();
				if (parent != null) {
					// Find the parent.  Make sure it's still the same playlist.
					TreeItem parentTI = find(parent);
					if (parentTI == null) {
						toDel.add(e);
						continue;
					}
					Playlist expectedPL = (Playlist)(parentTI.getData());
					// A nested playlist stays only if its parent item holds the parent or the
					// parent's synced playlist; otherwise it has moved and is recreated under the
					// right folder.
					if (	!expectedPL.equals(parent) && 
							!expectedPL.equals(parent.getSyncPlaylist())) {
						toDel.add(e);
						continue;
					}
					// Nested playlists stop here, so only top-level folders get the expansion
					// restore below.
					continue;
				} else {
					TreeItem ti = e.getValue();
					// An item disposed with its hidden group's root is re-created.
					if (ti.isDisposed()) {
						toDel.add(e);
						continue;
					}
					TreeItem parentTI = ti.getParentItem();
					// A top-level playlist whose item still sits under a folder has lost its
					// parent, so it is rebuilt directly under the playlists root.
					if (!parentTI.equals(roots[FilterGroup.rPlaylists.id])) {
						toDel.add(e);
						continue;
					} 
				}
				
				// Restore the remembered expansion state of top-level folders
				if (p1.isFolder()) {
					TreeItem folderItem = find(p1);

					if (getExpanded(p1)) {
						folderItem.setExpanded(true);
					}
				}
			} 
			
		}
		
		// Disposing a folder item also disposes its children; their map entries are dropped later
		// by find.
		for (Entry<TrackFilter, TreeItem> e: toDel) {
			TrackFilter filter = e.getKey();
			TreeItem ti = e.getValue();
			if (ti != null && !ti.isDisposed()) {
				ti.dispose();
			}
			removeMap(filter);
		}
		
		set.clear();
		toDel.clear();
		// Re-adds whatever was removed or is new, and refreshes the rest.
		refreshTrackFilters(list);
		return true;
	}
	
	
	/**
	 * The first pass creates missing items at their position in list order. The second pass
	 * redraws all of them. For example, with A present and B missing in [A, B, C], B is inserted
	 * at index 1. The index still advances when creation fails, and createTreeItem clamps it to
	 * the parent's child count.
	 */
	private void refreshTrackFilters(ArrayList<TrackFilter> list) {
		
		int index = 0;
		for (TrackFilter filter: list) {
			TreeItem i = find(filter);
			if (i != null) {
				index++;
			} else if (shouldBeVisible(filter)) {
				createTreeItem(filter, index++);
			}
		}
		
		// now, change the state
		for (TrackFilter filter: list) {
			TreeItem i = find(filter);

			if (i != null) {
				refreshTreeItem(i, filter);
			} 
		}
		
	}
	
	/**
	 * Skipped entirely while sources are opening or closing. When expand is true, every group root
	 * is expanded afterwards.
	 */
	private void refreshTree(boolean expand) {
		if (SourceManager.sourcesOpeningOrClosing())
			return;

		
		for (FilterGroup g: FilterGroup.values()) {
			refreshFilters(g);
			
		}
		if (expand) {
			expandRoots();
		}
	}
	
	public void expandRoots() {
		// pin roots
		for (FilterGroup e: FilterGroup.values()) {
			if(roots[e.id] != null) {
				roots[e.id].setExpanded(true);
			}
		}

	}

	/**
	 * Index at which the root for g should be inserted so that
	 * roots stay in group order.
	 */
	private int determineIndex(FilterGroup g) {
		// Example: with top-level roots of group ordinals 0 and 3, a group of ordinal 2 gets index
		// 1, which places it before ordinal 3.
		int count = tree.getItemCount();
		// By default, we dont have to fiddle w/ index
		int index = count;
		for (int x = 0; x < count; x++) {
			TreeItem ti = tree.getItem(x);
			Object data = ti.getData();
			
			if (data instanceof FilterGroup) {
				FilterGroup fg = (FilterGroup) data;
				if (fg.ordinal() > g.ordinal()) {
					// Get out now.
					return x;
				} 
			}
		}
		return index;
	}
	
	
	/**
	 * Callers must have checked that the group shows in the tree and that its slot is empty.
	 */
	private TreeItem createRoot(FilterGroup g) {
		assert(g.showInTree());
		
		assert(roots[g.id] == null);
		TreeItem i = new TreeItem(
    			tree, 
    			treeItemStyle,
    			determineIndex(g));
		
        i.setText(g.name);
        i.setImage(getImage(g.image));
        i.setData(g);  
        i.setExpanded(true);
        
        roots[g.id] = i;
        return i;
	}
	
	
	public void createTree() {
		// One slot per filter group, all null, so the scheduled refresh creates each root on
		// demand.
		roots = new TreeItem[FilterGroup.size()];

		needRefresh();
	}
	
	/**
	 * In the older look, the on or off image shows whether this filter is the manager's current
	 * radio filter.
	 */
	private Image radioImage(TrackFilter tf) {
		
		if (newRadioLook) {
			return getImage(tf.getFilterImage());
		} else {
			boolean set = TrackFilterManager.instance.getCurrentRadioFilter().equals(tf);
			return set ? radioImageOn : radioImageOff;
		}
	}
	
	/**
	 * Folders show their bare name. Other playlists get a bracketed suffix: DUPLICATE (only in
	 * beta builds), EMPTY for plain empty lists, or the track count. The count is followed by the
	 * synced playlist's count when the two differ, so "Mix [12/10]" means 12 tracks here and 10 in
	 * the synced copy.
	 */
	public String getPlaylistText(Playlist playlist) {
		String text = playlist.getName();
		if (!playlist.isFolder()) {
			
			text += " [";			

			boolean n = PlaylistManager.instance.isNameDuplicate(playlist);
			
			if (n && Version.isBeta) {
				text += "DUPLICATE";
			} else if (
					(playlist.length() == 0) &&
					!playlist.isSmart() &&
					!playlist.isDistinguished()

					) {
				text += "EMPTY";
			} else {
				text += playlist.length();	

				Playlist sp = playlist.getSyncPlaylist();
				if (sp != null && (sp.length() != playlist.length())) {
					text += "/" + sp.length() ;	
				}

			}
			text += "]";
		}
		
		return text;

	}
	
	private String getFilterText(TrackFilter filter) {
		
		
		if (filter instanceof Playlist) {
			return getPlaylistText((Playlist)filter);
		}

		String name = filter.getFilterName();
			
		if(filter.isGlobalFiltered()) {
			name += " [FILTERED]";
		}
		if(filter.isCheckFiltered() && !filter.isSelected()) {
			name += " FILTERING";
		}
		// Matched counts for the local side and, if any remote source exists, the remote side;
		// "Rock (5, 3)" means 5 local and 3 remote matches.
		name += " (" + filter.getMatched(0);
		if (Source.hasRemote()) {
			name += ", " + filter.getMatched(1);
		}

		name += ")";
		return name;
	}
	
	private void removeMap(TrackFilter filter) {
		SWTAsync.assertGUI();
		if (filterTreeItemMap.containsKey(filter))
			filterTreeItemMap.remove(filter);
	}
	
	/**
	 * Reports an existing entry that points at a different item before replacing it; the earlier
	 * find call only supplies that message.
	 */
	private void updateMap(TrackFilter filter, TreeItem i) {
		SWTAsync.assertGUI();

		Object tt = find(filter);
		
		TreeItem exist = filterTreeItemMap.get(filter);
		if (exist != null && exist != i) {
			assert(false);
			System.err.println("Error with ft... " + tt + " exist:" + exist.isDisposed() + " and i=" + i.isDisposed());
		}

		filterTreeItemMap.put(filter, i);
		assert(find(filter) == i);
	}
	

	private void refreshTreeItem(TreeItem i, TrackFilter filter) {
		
		

		
		String name = getFilterText(filter);

		Image image = getFilterImage(filter);
		
		assert(image!=null);
		assert(filter.getGroup()!=null);
			
     	// check if item should be filterd
        boolean filtering = false;
		if(filter.isGlobalFiltered()) {
			filtering=true;
		}		
		if(filter.isCheckFiltered() && !filter.isSelected() ) {
	    	filtering=true;
	    } 	
		
		   // Font precedence: italic when filtering, bold for the current radio filter, and bold
		   // again for a selected filter, which overrides italic.
		   Font f = FontShop.treeFont();
	        if (filtering) {
	        	f = FontShop.treeFontItalic(); 
	        }
	        // radio
	        if (newRadioLook && filter.isRadioButton) {
				boolean set = TrackFilterManager.instance.getCurrentRadioFilter().equals(filter);
				if (set) {
					f = FontShop.treeFontBold();	
				}
	        			
	        }
	    
            if (filter.isSelected()) {
            	f = FontShop.treeFontBold();	
	        }
	
	         

		i.setFont(f);
		i.setImage(image);
		i.setText(name);

		i.setData(filter);

		if (filter instanceof Playlist) {
			Playlist p = (Playlist)filter;
			if (p.isFolder()) {
				if (getExpanded(p)) {
					i.setExpanded(true);
				}
			}
		}

		
        // Each item that is drawn is registered here, which keeps find consistent with what the
        // tree shows.
        updateMap(filter, i);
        
	}
	
	
	/**
	 * A filter hides itself through its own shouldBeVisible, and playlists also need the
	 * show-playlists setting.
	 */
	private boolean shouldBeVisible(TrackFilter filter) {
		if (!filter.shouldBeVisible())
			return false;
		
		if (filter instanceof Playlist && !showPlaylists())
			return false;
		
		
		TreeItem parentNode = roots[filter.getGroup().id];

		return true;

	}
	
	/**
	 * Returns null without creating anything when a playlist is not yet accounted for or when no
	 * icon exists. A missing group root is created first.
	 */
	private TreeItem createTreeItem(TrackFilter filter, int index){
	
		shouldBeVisible(filter);
		assert(find(filter) == null);
		if (filter instanceof Playlist) {
			Playlist p = (Playlist)filter;
			if (!p.isAccountedFor()) {
				return null;
			}
			
			p.checkParent();
		}

				
		Image image = getFilterImage(filter);

		if (image == null)
			return null;
		TreeItem parentNode = roots[filter.getGroup().id];

		// Create the group root if it's missing or was disposed.
		if (parentNode == null || parentNode.isDisposed()) {
			parentNode = createRoot(filter.getGroup());
			assert(parentNode != null);
		}
		
		if (filter instanceof Playlist) {
			Playlist playlist = (Playlist)filter;
			if (playlist.hasParent()) {
				// No fool proof way of ensuring it's really a folder
				
				Playlist parent = playlist.parent();
				assert(parent != null);
				assert(parent.isFolder());
				
				if (parent != null) {
					// A missing folder item is built recursively before its child. Its index of -1
					// is clamped to 0, making it the first child.
					parentNode = find(parent);
					
					// Create the parent folder's item first if needed.
					if (parentNode == null) {
						parentNode = createTreeItem(parent, -1);
					}

				}
				

			}
		}
	

		try {
		    int len = parentNode.getItems().length;
		    
		    if (index < 0)
		    	index = 0;
		    if (index > len)
		    	index = len;
	    	TreeItem i = new TreeItem (parentNode, treeItemStyle, index);

	    	
	    	refreshTreeItem(i, filter);
	    	
			return i;
			
		} catch (Throwable th) {
			// Any failure while creating the item is logged, and the method falls through to
			// return null.
			DebugLog.report(th,"Error creating tree note:" + filter + "," + image+ 
					", " + parentNode);
		}
		return null;
	}
	
	/**
	 * Radio-button filters are left out, so only ordinary selected filters are reported to the
	 * manager.
	 */
	public HashSet<TrackFilter> getSelectedFilters() {

		HashSet<TrackFilter> selection = new HashSet<TrackFilter>();
		for (TreeItem ti: getTree().getSelection()) {
			if (ti.getData() instanceof TrackFilter) {
				TrackFilter tf = (TrackFilter)ti.getData();
				if (tf.isRadioButton)
					continue;
				selection.add(tf);
			}
		}
		return selection;
	}
	
	private void clearRadio() {

		TreeItem root = roots[FilterGroup.rSource.id];
	
		// Does nothing while the source group has no root. Right after populate resets the roots,
		// this is always the case.
		if (root == null) {
			return;
		}

		// The manager returns the filters whose state changed so that only those items are
		// redrawn.
		ArrayList<TrackFilter> shouldChange = TrackFilterManager.instance.radioClicked(TrackFilterManager.kDefaultFilter);
		refreshTrackFilters(shouldChange);

	}

	private void resetRadio() {
		clearRadio();
 	}
	
	private void check() {
	}

	/**
	 * Clears the items and the map together, so find cannot return items from the old tree, then
	 * schedules a fresh build.
	 */
	public void populate() {

		tree.removeAll();

		filterTreeItemMap.clear();
		
		createTree();
		
		resetRadio();	

	}


	/**
	 * Root expansion is stored per root index; missing or disposed roots are skipped.
	 */
	public void saveToGlobals() {
		
		for (int x = 0; x < roots.length; x++) {
			if (roots[x] == null || roots[x].isDisposed())
				continue;
			Globals.getInstance().setTreeExpanded(x, roots[x].getExpanded());
		}
	}

	/**
	 * Playlist icons are named from their state. A modifiable local folder gives
	 * "local_folder.gif" and a modifiable synced playlist "sync_playlist.gif". Unmodifiable
	 * playlists give "smart_sync.gif" when synced, otherwise "local_smart.gif" or
	 * "remote_smart.gif".
	 */
	public Image getFilterImage(TrackFilter filter) { 
		Image out;
		if (filter instanceof Playlist) {
			
			Playlist playlist = (Playlist)filter;

			String fn = playlist.isLocal() ? "local_" : "remote_"; 
			
			
			if (!playlist.isModifiable()) {
				if (playlist.isSynched()) {
					fn = "smart_sync";	
				} else {
					fn += "smart"; 
				}
			} else {
				if (playlist.isSynched()) {
					fn = "sync_";	
				}
				fn += (playlist.isFolder()?"folder":"playlist");
				
			}
			
			fn += ".gif";
			out =  this.getImage(fn);

		} else if (filter.getGroup() == FilterGroup.rSource) {
			out = radioImage(filter);
		
		} else {
			out = getImage(filter.getFilterImage());
		}
		return out;
	}
	
	public Playlist getPlaylist(TreeItem ti) {
		if (ti.getData() instanceof Playlist) {
			return (Playlist)ti.getData();
		}      
		return null;
	}

	public Tree getTree() {
		return tree;
	}
	
	
	public void playlistsChanged(List<PlaylistEvent> events) {		
		
		if (!showPlaylists())
			return;

		boolean majorChange = false;
		for (PlaylistEvent e: events) {
			
			
			// Additions, removals, or a playlist becoming unsynced count as major; the scan stops
			// at the first one.
			if (e.getFlag(PLAYLIST_ADDED) || e.getFlag(PLAYLIST_REMOVED) || (e.getFlag(SYNC_CHANGED) && !e.playlist.isSynched())) {
				majorChange = true;
				break;
			}
		}

		populateAsync(majorChange, false);

	}
	
	private boolean showPlaylists() {
		return Globals.getInstance().showPlaylists;
	}

	@Override
	public String toString() {
		return "FilterTree";
	}
	
	public String inspect(String sep) {
		
		
		return "";
	}
	
	
	/**
	 * Redraws radio changes, passes the non-radio selection to the manager, and then sets the
	 * selected playlists, or clears them when none are selected.
	 */
	public void filterClicked(TrackFilter tf) {
		
		if (tf.isRadioButton) {
			ArrayList<TrackFilter> list = tfm.radioClicked(tf);

			refreshTrackFilters(list);
		}
		
		HashSet<TrackFilter> selectedFilters = getSelectedFilters();
		
		tfm.tableClicked(TTableID.kFilterTree, selectedFilters);

		ArrayList<Playlist> playlists = new ArrayList<Playlist>();
		for (TrackFilter f: selectedFilters) {
			if (f instanceof Playlist) {
				playlists.add((Playlist)f);
			}
		}
		if (playlists.size() > 0) {
			ss.tracks.SelectedTracks.setSelectedPlaylists(playlists);
		} else {
			ss.tracks.SelectedTracks.clear();
		}
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		
		if (!(e.item instanceof TreeItem)) {
			return;
		} 
		
		TreeItem ti = (TreeItem)e.item;
		
		// Selection events can arrive for items disposed by a refresh, so these are ignored.
		if (ti.isDisposed())
			return;
		
		Object obj = ti.getData();

		if(obj instanceof TrackFilter) {
			TrackFilter tf = (TrackFilter) obj;
			if (tf.isRadioButton) {
				refreshTrackFilters(tfm.radioClicked(tf));
			}
		} 

		HashSet<TrackFilter> selectedFilters = getSelectedFilters();
		tfm.tableClicked(TTableID.kFilterTree, selectedFilters);

		// Don't leave source filters selected in the tree
		if (obj != null && obj instanceof SourceTrackFilter) {
			// Source filters act through radioClicked and are not meant to stay highlighted.
			tree.setSelection(new TreeItem[0]);
		}
		
		ArrayList<Playlist> playlists = new ArrayList<Playlist>();
		for (TrackFilter f: selectedFilters) {
			if (f instanceof Playlist) {
				playlists.add((Playlist)f);
			}
		}
		if (playlists.size() > 0) {
			ss.tracks.SelectedTracks.setSelectedPlaylists(playlists);
		} else {
			ss.tracks.SelectedTracks.clear();
		}
		
	}
	
	/**
	 * Must run on the GUI thread. A disposed item found by direct lookup is removed from the map.
	 * A playlist with no live item falls back to its synced playlist's item; a disposed fallback
	 * item is returned as null but left in the map.
	 */
	private TreeItem find(TrackFilter tf) {
		SWTAsync.assertGUI();
		TreeItem ti = filterTreeItemMap.get(tf);
		if (ti != null && ti.isDisposed()){
			removeMap(tf);
			ti = null;			
		}
		// Fall back to the item of the synced playlist
		if (ti == null && tf instanceof Playlist) {
			Playlist spl = ((Playlist) tf).getSyncPlaylist();
			if (spl != null) {
				ti = filterTreeItemMap.get(spl);
				if (ti != null && ti.isDisposed()){
					ti = null;			
				}
			}
		}

		return ti;
	}
	
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		
		if (e.item instanceof TreeItem) {
			TreeItem ti = (TreeItem)e.item;
			
			// if one of roots, expand it all
			for (int x = 0; x < roots.length; x++) {
				// Activating a group root opens its entire subtree.
				if (ti.equals(roots[x])) {
					expandRecursive(ti);
				}
			}
		} else {
			return;
		}

		
	}
	
	/**
	 * Runs a full refresh with root expansion when the buffer fires.
	 */
	class PopulateBuffer extends GuiBuffer {
		protected void guiAction() {

			refreshTree(true);
		}
	}
	
	PopulateBuffer buffer = new PopulateBuffer();
	
	/**
	 * Ignored while sources are opening or closing. Otherwise the buffer's block path is used when
	 * block is true, and its refresh path when it is false.
	 */
	private void populateAsync(boolean clearTree, boolean block) {
		if (SourceManager.sourcesOpeningOrClosing())
			return;
		
		if (block) {
			buffer.block();
		} else {
			buffer.refresh();
		}
	}


	// SourceListener


	public void sourceOpened(Source s) {
		needExpand = true;

		populateAsync(true, false);

	}

	
	public void sourceClosed(Source s) {

		populateAsync(true, false);

		// Clear out all cached folder expansions for this source...
		needExpand = true;
		// Removes remembered folder expansions for the closed source, so folders start collapsed
		// when it is opened again.
		clearExpandedCache(s);

	}
	private void clearExpandedCache(Source s) {

		String w = "" + s.srcID;
		// Iterates over an array copy because entries are removed from the set while scanning.
		for (Object o: expanded.toArray()) {
			if (o.toString().startsWith(w)) {
				boolean ok = expanded.remove(o.toString());
				assert(ok);
			}
		}

	}

	boolean needExpand = true;


	public void sourceClosing(Source s) {
		needExpand = true;
	}


	public void sourceOpening(Source s) {
		needExpand = true;
	}

	@Override
	public void filtersChanged(TTableID clicked, Collection<TrackFilter> filtersClicked, 
			HashSet<TrackFilter> accountingChanged, ArrayList<Track> tracks) {
			
		// Hands the refresh to the GUI thread, since this listener can be called from elsewhere.
		SWTAsync.run(new SWTAsync("filtersChanged:FilterTree") {
			public void task() {	
				populateAsync(false, true);
			}
		});
	}

	
	public void resetRadiosToDefault() {
		clearRadio();
	}




	@Override
	public void filtersChanging(TTableID clicked, Collection<TrackFilter> filtersClicked) {

		// Refreshes item state before the change is applied, then adjusts the radios and the
		// selection.
		SWTAsync.block(new SWTAsync("filtersChanged:FilterTree") {
			public void task() {	
				refreshTree(false);
				
				if (clicked == TTableID.kSearchTracks ||
						clicked == TTableID.kShowAllTracks) {
						resetRadiosToDefault();
				}
				
				// When another table caused the change, the tree selection is replaced.
				// Quick-select mirrors its non-radio filters that have items; every other source
				// clears the selection.
				if (clicked != TTableID.kFilterTree) {

					ArrayList<TreeItem> filters = new ArrayList<TreeItem>();
					
					if (clicked == TTableID.kQuickSelect) {
						// Mirror the quick-select selection in the tree.
						for (TrackFilter f: filtersClicked) {
							if (f.isRadioButton) 
								continue;
							TreeItem treeItem = find(f);
							if (treeItem != null)
								filters.add(treeItem);
						}
					}
					TreeItem[] ti = new TreeItem[filters.size()];
					filters.toArray(ti);
					tree.setSelection(ti);

				}

			}
		});

	}

	/**
	 * Runs the click logic on the GUI thread without a real selection event. Radio filters are
	 * applied and the tree selection is cleared; other filters are sent to the manager alone.
	 */
	public void simulateClick(final TrackFilter tf) {
		SWTAsync.run(new SWTAsync("populate filter") {
			public void task() {
				ss.tracks.SelectedTracks.clear();
				if (tf.isRadioButton) {
					ArrayList<TrackFilter> shouldChange = tfm.radioClicked(tf);
					
					refreshTrackFilters(shouldChange);
					tfm.tableClicked(TTableID.kFilterTree, getSelectedFilters());
					tree.setSelection(new TreeItem[0]);
				} else {
					ArrayList<TrackFilter> filtersClicked = new ArrayList<TrackFilter>();
					filtersClicked.add(tf);
					tfm.tableClicked(TTableID.kFilterTree, filtersClicked);
				}
				
				
			}
		});		
	}

	public void filtersAccounted(boolean quick) {
		populateAsync(false, false);
		
	}

	/**
	 * Schedules a non-blocking rebuild through the buffer, the same path used after filters are
	 * accounted.
	 */
	public void needRefresh() {
		populateAsync(false, false);
	}

}
