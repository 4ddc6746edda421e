/*
 * Holds the six rescan flags as public booleans and maps each checks constant to its flag through
 * get and set, so callers can loop over checks.values(). getText picks a label by ordinal, and
 * getDesc gives a longer description. hasActions reports whether any flag other than
 * previewResults is set. clone gives a field-by-field copy.
 */
package ss.sources.rescan;

public class RescanOptions implements Cloneable {

	public enum checks {
		// options
		ADD,
		DEL,
		ART,
		DEL_DIRS,	
		REPROBE,
		PREVIEW;

		/**
		 * Entries must follow the constants' declaration order, since getText indexes by ordinal;
		 * ART, ordinal 2, gives "Scan for artwork".
		 */
		final String[] checkStrings = {
			"Add new tracks to library"	,
			"Delete links to missing tracks",
			"Scan for artwork",
			"Delete Empty Directories",
			"Re-read meta data on all tracks",
			"View and confirm changes"
		};

		public String getText() {
			return checkStrings[ordinal()];
		}

		public String getDesc() {
			switch(this) {
				case ADD:      return "Files that are on disk but not in the library can be added."; 
				case DEL:      return "Files that are in a library but not on disk can be removed."; 
				case ART:      return "Artwork can be rescanned."; 
				case DEL_DIRS: return "Empty directories can be deleted.";
				case REPROBE:  return "Meta data tags can be rescanned."; 
				case PREVIEW:  return "Changes can be previewed before executing."; 
				default:       assert false; return "";
			}
		}
	}

	public boolean add;
	public boolean remove;
	public boolean art;

	public boolean delEmptyDirs;
	public boolean reprobe;

	public boolean previewResults;

	public RescanOptions() {
		clear();
	}

	/**
	 * Clear flags.
	 */
	public void clear() {
		// The chained assignment sets all six flags to false.
		reprobe = previewResults = delEmptyDirs = art = remove = add = false;
	}

	public boolean hasActions() {
		// previewResults is excluded, so options with only preview set report no actions.
		return add || remove || art || delEmptyDirs || reprobe;
	}

	public boolean get(checks check) {
		boolean value = false;
		switch(check) {
			case ADD:       value = add; break;
			case DEL:       value = remove; break;
			case ART:       value = art; break;
			case DEL_DIRS:  value = delEmptyDirs; break;
			case REPROBE:   value = reprobe; break;
			case PREVIEW:   value = previewResults; break;
			// Unreachable for real constants; a null check throws NullPointerException at the
			// switch instead.
			default:        assert false;
		}
		return value;
	}
	public void set(checks check, boolean value) {
		switch(check) {
			case ADD:       add = value; break;
			case DEL:       remove = value; break;
			case ART:       art = value; break;
			case DEL_DIRS:  delEmptyDirs = value; break;
			case REPROBE:   reprobe = value; break;
			case PREVIEW:   previewResults = value; break;
			default:        assert false;
		}
	}

	@Override
	public Object clone() {
		try {
			// Copies all boolean fields; the class implements Cloneable, so the catch should not
			// run.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			assert false;
			return null;
		}
	}
}
