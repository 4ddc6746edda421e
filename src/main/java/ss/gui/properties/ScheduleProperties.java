/*
 * Edits the automation schedule options shared through AutomateManager: the rescan interval, the
 * start hour, whether scheduled rescans add or remove tracks, and the startup iTunes connection
 * check. initComponents fetches the options object and builds the widgets. applyToDialog copies
 * options and Globals into the widgets, and getFromDialog copies the widget state back. refresh
 * recomputes which controls are enabled from the current schedule choice and is run after every
 * selection event, after loading and before the page is left. Buttons whose data is an Integer tag
 * are dispatched to the library, log and run actions.
 */
package ss.gui.properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

import ss.automate.AutoSyncMode;
import ss.automate.AutoSyncOptions;
import ss.automate.AutomateManager;
import ss.automate.RescanInterval;
import ss.gui.controls.MessageBoxFactory;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.util.shop.LayoutDataShop;

public class ScheduleProperties extends PropertyPage implements
		SelectionListener {
	private Button addTracks, removeTracks;
	private Button autoSync;
	private Button checkITunesEnabledCheck;
	private Button scanArtworkCheck;
	/**
	 * Index 0 of this combo is treated as "no schedule" by refresh and canSwitchProperty; any
	 * other index turns the schedule on.
	 */
	Combo schedule;
	Combo startHour;

	final int numStatus = 3;
	Button[] actions;

	Button[] getActions;
	Button[] putActions;

	Label[] desc;

	/**
	 * Compared against the Integer stored as a button's data in widgetSelected; each value also
	 * matches the position of its label in buttonNames.
	 */
	static final int kSetLibrary = 0;
	static final int kViewLog = 1;
	static final int kRunNow = 2;

	static final String[] buttonNames = new String[] {
	"Set Library...", "View Log...", "Run Now..." };

	final String kRemoveTracksTip = "This check will remove tracks that cannot "
			+ "be found on disk. If a volume with tracks goes offline "
			+ "and the schedule is run, you may lose links to tracks "
			+ "that are temporarily offline. Generally this should be "
			+ "left off, and tracks not on disk will be shown as 'not found' "
			+ "and can be removed from your library during a user-initiated rescan.";
	final String kAddTracksTip = "This check will search your library "
			+ "locations for tracks to add to the library.";

	Group syncGroup;

	/**
	 * Set in initComponents; applyToDialog, refresh and getFromDialog all dereference it, so they
	 * rely on initComponents having run first.
	 */
	AutoSyncOptions options;

	public ScheduleProperties(Composite parent, int id) {
		super(parent, id);
	}

	@Override
	public void applyToDialog(Globals g) {
		// rescan
		addTracks.setSelection(options.getRescanOptions().add);
		removeTracks.setSelection(options.getRescanOptions().remove);
		// schedule
		startHour.select(options.getStartHour());
		schedule.select(options.getIntervalIndex());
		if (checkITunesEnabledCheck != null)
			checkITunesEnabledCheck.setSelection(g.getCheckITunesOnStartup());
		if (kAllowAutoSync) {
			autoSync.setSelection(options.getAutoSync());

			// Radio-style: only the button whose position equals the mode's ordinal is checked.
			// The loop is bounded by putActions, so getActions must be at least as long.
			for (int x = 0; x < putActions.length; x++) {
				getActions[x].setSelection(x == options.getGetMode().ordinal());
				putActions[x].setSelection(x == options.getPutMode().ordinal());
			}

		}
		// Brings the enabled state in line with the schedule index just loaded.
		refresh();
	}

	@Override
	public String canSwitchProperty() {
		refresh();
		int v = schedule.getSelectionIndex();
		// An empty string allows leaving the page. In a demo build, schedule index 2 returns the
		// message, while index 0 returns "" in any build.
		return v == 0 || !Globals.demo ? "" : "Schedules are not available in the demo.";
	}

	private void refresh() {
		// With the schedule off, the start hour, the rescan checks and the auto-sync check are all
		// disabled. The sync group is shown only while auto-sync is ticked.
		boolean on = schedule.getSelectionIndex() != 0;
		startHour.setEnabled(on);
		if (kAllowAutoSync) {
			desc[0].setText("Info: " + options.getRemoteLibraryInfo());
			desc[1].setText("Next: " + options.getNextTimeString());
			desc[2].setText("Last: " + options.getLastStatusString());

			autoSync.setEnabled(on);
			boolean autoSyncOn = autoSync.getSelection();
			syncGroup.setEnabled(autoSyncOn);
			syncGroup.setVisible(autoSyncOn);
		}

		addTracks.setEnabled(on);
		removeTracks.setEnabled(on);
	}

	@Override
	public void getFromDialog(Globals g) {
		// schedule
		options.setStartHour(startHour.getSelectionIndex());
		options.setIntervalIndex(schedule.getSelectionIndex());
		// Automatic rescan is enabled when either check is ticked; with both unticked it is
		// disabled even if an interval is chosen.
		options
				.setAutoRescanEnabled(addTracks.getSelection()
						|| removeTracks.getSelection());
		if (kAllowAutoSync) {
			options.setAutoSync(autoSync.getSelection());

			// If several buttons are ticked, the last matching mode wins; if none is ticked, the
			// stored mode is left unchanged.
			for (AutoSyncMode e : AutoSyncMode.values()) {
				if (getActions[e.ordinal()].getSelection())
					options.setGetMode(e);
				if (putActions[e.ordinal()].getSelection())
					options.setPutMode(e);
			}
		}
		options.getRescanOptions().add = addTracks.getSelection();
		options.getRescanOptions().remove = removeTracks.getSelection();

		// These controls are optional, so each is read back only if it exists.
		if (checkITunesEnabledCheck != null)
			g.setCheckITunesOnStartup(checkITunesEnabledCheck.getSelection());
		if (scanArtworkCheck != null)
			g.setAutoRescanArt(scanArtworkCheck.getSelection());
	}

	@Override
	protected void initComponents() {

		options = AutomateManager.instance.getOptions();
		assert options != null;

		// Two columns: each label sits beside its combo, and the check boxes span both columns.
		Group settingsGroup = newGroup(composite, "Automation Schedule", 2);
		settingsGroup
				.setLayoutData(LayoutDataShop.createGridData(GridData.FILL_HORIZONTAL,
						2));

		Label l = new Label(settingsGroup, SWT.NONE);
		l.setText("Schedule ");
		schedule = new Combo(settingsGroup, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		schedule.setItems(options.getIntervalStringArray());
		GridData gd = new GridData(GridData.BEGINNING);
		schedule.setLayoutData(gd);

		l = new Label(settingsGroup, SWT.NONE);
		l.setText("Starting at ");
		startHour = new Combo(settingsGroup, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		startHour.setItems(RescanInterval.getStartHoursStringArray());
		gd = new GridData(GridData.BEGINNING);
		startHour.setLayoutData(gd);

		addTracks = newCheck(settingsGroup, "Scan library for new tracks");
		addTracks.addSelectionListener(this);
		addTracks.setLayoutData(LayoutDataShop.createGridData(
				GridData.FILL_HORIZONTAL, 2));
		setToolTipText(addTracks, kAddTracksTip);

		removeTracks = newCheck(settingsGroup,
				"Remove links to missing tracks (advanced)");
		removeTracks.addSelectionListener(this);
		removeTracks.setLayoutData(LayoutDataShop.createGridData(
				GridData.FILL_HORIZONTAL, 2));
		setToolTipText(removeTracks, kRemoveTracksTip);

		// Three-column group whose single check spans the full width.
		Group startupGroup = newGroup(composite, "Startup Settings", 3);
		startupGroup
				.setLayoutData(LayoutDataShop.createGridData(
						GridData.FILL_HORIZONTAL, 3));

		checkITunesEnabledCheck = newCheck(startupGroup,
				"Check iTunes Connection on Startup");
		checkITunesEnabledCheck.addSelectionListener(this);
		checkITunesEnabledCheck.setLayoutData(LayoutDataShop.createGridData(
				GridData.FILL_HORIZONTAL, 3));

		finishedComponents();
	}

	@Override
	protected void restoreButtonPressed() {
		// Restoring defaults only unticks the startup check; the schedule widgets keep their
		// values.
		if (checkITunesEnabledCheck != null) {
			checkITunesEnabledCheck.setSelection(false);
		}
	}

	// Sent when selection occurs in the control.
	public void widgetSelected(SelectionEvent e) {
		// Controls without an Integer data tag skip the dispatch and only trigger the refresh
		// below.
		if (e.widget instanceof Button) {
			Integer i = (Integer) e.widget.getData();
			if (i != null) {
				switch (i.intValue()) {
				case kSetLibrary:
					setLibrary();
					break;
				case kViewLog:
					viewLog();
					break;
				case kRunNow:
					runNow();
					break;

				}
			}
		}
		// Runs for every selection, so ticking a check immediately updates the controls that
		// depend on it.
		refresh();
	}

	private void setLibrary() {
		// Shown when no remote source is open; replaced by the exception message if setRemote
		// fails.
		String err = "Open a remote library try again...";
		Source r = Source.getRemote();
		if (r != null) {
			try {
				AutomateManager.instance.setRemote(r);
				// Success returns early, so the error box appears only on failure or when no
				// remote source exists.
				return;
			} catch (Exception e) {
				e.printStackTrace();
				err = e.getMessage();
			}
		}
		MessageBoxFactory.showError(null, err);
	}

	private void viewLog() {
	}

	private void runNow() {
	}

	// Sent when default selection occurs in the control.
	public void widgetDefaultSelected(SelectionEvent e) {
		// Default selection (e.g. Enter in a combo) re-evaluates the enabled state as well.
		refresh();
	}
}
