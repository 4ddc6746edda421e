/*
 * Lists the DAAP sites reported by SiteManager in a three-column table showing the last-visit
 * date, the name and host:port. populateData rebuilds every row from the manager's list, wrapping
 * each site in a DaapTableData that supplies cell text and sort comparisons. The Date column sorts
 * most recently visited first, and the other columns defer to the base comparison. A context menu
 * deletes the selected sites through SiteManager and then repopulates the table.
 */
package ss.gui.tables;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;

import ss.server.DaapSite;
import ss.server.SiteManager;

public class DaapSiteTable extends SuperTable<DaapSiteTable.DaapTableData> {

	/**
	 * Column indices used by getTextValue and compareTo; they also index titles and widths.
	 */
	static final int kDate = 0;
	static final int kName = 1;
	static final int kAddress = 2;
	static final int kNumColumns = 3;
	
	static final String titles[] = new String[] {
		"Date", "Name", "Host"
	};
	
	static final int widths[] = new int[] {
		70, 140, 166 
	};
	protected static SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");

	public class DaapTableData extends MultiColumnData {

		public DaapTableData(DaapSite s) {
			super(s);
		}

		DaapSite site() { return (DaapSite)data; }
		
		@Override
		public String getTextValue(SuperTable st, int col) {
			DaapSite s = site();
			
			switch (col) {
			case kDate: {
				long lv = s.getLastVisited();
				// A last-visited value of 0 is shown as a blank cell, not as a date.
				if (lv == 0) return "";
				return mFormat.format(new Date(lv));				
			}
			case kName:
				return s.getName();
			case kAddress:
				// Joins address and port with a colon, e.g. address "media" and port 3689 give
				// "media:3689".
				return s.getAddress()+":"+s.getPort();
			default:
				break;
			}
			return "";
		}
		@Override
		public int getSortCol() {
			return sortCol;
		}
		@Override
		public String toString() {
			return site().toString();
		}
		
		@Override
		public int compareTo(SuperTable table, SuperTableData that, int col) {

			// The comparison is reversed: if this site was visited at 200 and the other at 100,
			// this returns -1, so this row sorts first.
			if (col == kDate) {
				DaapTableData t = (DaapTableData) that;
				DaapSite s2 = (DaapSite)t.data;
				DaapSite s1 = (DaapSite)data;
				
				// most recently visited first
				if (s2.getLastVisited() < s1.getLastVisited())
					return -1;
				else
				if (s2.getLastVisited() > s1.getLastVisited())
					return 1;
				else
					return 0;
			}
			return super.compareTo(table, that, col);
		}

	}
	public DaapSite getFirstSelected() {
		TableItem[] ti = table.getSelection();
		// Returns null when nothing is selected; with several rows selected, only the first is
		// used.
		if (ti.length > 0) {
			DaapTableData dtd = getTableData(ti[0]);
			return dtd.site();
		}
		return null;
	}
	public DaapSite getSelected(SelectionEvent se) {
		DaapTableData dtd = getTableData((TableItem)se.item);
		// Null when the event's item carries no table data.
		if (dtd != null)
			return dtd.site();
		return null;
	}
	@Override
	public int getColumnWidth(int col) {
		return widths[col];
	}
	@Override
	public void populateData() {
		// Clears the rows first so a repopulate after a delete does not duplicate the remaining
		// sites.
		this.clear();
		List<DaapSite> sites = SiteManager.instance.getAvailableSites();
		DaapSite mostCurrentSite = null;
		for (int x = 0; x < sites.size(); x++) {
			DaapSite site = sites.get(x);
			
			add(site);
			if (mostCurrentSite == null)
				mostCurrentSite = site;
			else if (site.getLastVisited() > mostCurrentSite.getLastVisited())
				mostCurrentSite = site;
		}
		// Called after all rows are added, so the base class works on the complete list.
		super.populateData();
	}	

	public DaapTableData add(DaapSite site) {
		DaapTableData dsd = new DaapTableData(site);
		add(dsd);
		return dsd;
	}

	@Override
	public String getColumnName(int column) {
		return titles[column];
	}
	public DaapSiteTable(Composite parent) {
		super(parent,kNumColumns);
		init();
		setTableName("Sites");
		setColumnWidths(widths);
		
		Menu m = new Menu(getTable());
		MenuItem mi = new MenuItem(m, SWT.PUSH);
		mi.setText("Delete");
		mi.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				TableItem[] ti = table.getSelection();
				// Deletes every selected site before rebuilding once, rather than refreshing per
				// site.
				for (int x = 0; x < ti.length; x++) {
					DaapTableData dtd = getTableData(ti[x]);
					DaapSite ds = dtd.site();
					SiteManager.instance.deleteSite(ds);
				}
				populateData();
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		getTable().setMenu(m);

	}

	@Override
	public void sortList() {
		// Locks the row list so sorting cannot interleave with other code that locks it while
		// changing rows.
		synchronized(list) {
			Collections.sort(list,new MultiColumnSort(this,reverseSort));
		}
	}
	
	
}
