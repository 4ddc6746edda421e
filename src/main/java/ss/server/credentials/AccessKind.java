package ss.server.credentials;

public enum AccessKind {
	none,	// no upload or download possible, no supersync or web access.
			// note that none is always useful since admin can disable a user.
	web, 	// no supersync access of any kind.
			// only good for providing controlled web access if you must
			// note that this does not mean anonymous web access.
			// UserList.anon_web controls that.
	read, 	// can read from user via /sync.cgi
	write, 	// can read and write to /sync.cgi and /post.cgi
	del, 	// can replace tracks and delete tracks
	admin;	// can do any admin command listed in SuperSyncServerSecurityHandler
	
	// mostToLeast is always used for most to least.
	// writing 'reverse' explicitly is annoying.
	public static final AccessKind [] mostToLeast = {
			admin, del, write, read, web, none
	};
	
	public static int num() {
		return AccessKind.values().length;
	}
	
	public String displayName() {
		String s;
		switch(this) {
		case admin: 	s = "Admin"; break;
		case del:		s = "Read/Write/Delete"; break;
		case read:		s = "Read-Only"; break;
		case web:		s = "Web Only"; break;
		case write:		s = "Read/Write"; break;
		case none:		s = "";	break;
		default:
			s = name();
			assert false;
		}
		return s;
	}

	public String shortDescription() {
		return shortDescription(this);
	}

	public static String shortDescription(AccessKind k) {
		String s ="??";
		switch (k) {
		case admin: s = "All Access"; break;
		case del:	s = "Get, Put, tracks and playlists with ability to replace and delete tracks."; break;
		case none:	s = "No access";	break;
		case read:	s = "Get tracks and playlists"; break;
		case web:	s = "Access the web browser interface only, no SuperSync desktop access."; break;
		case write: s = "Get and Put tracks and playlists via SuperSync desktop."; break;
		default:
			assert false;
		}
		return s;
	}
	public static AccessKind fromDisplayName(String s) {
		AccessKind result = AccessKind.none;
		for(AccessKind k: values()) {
			// accept both display or full name to be forgiving
			if (k.displayName().equals(s) || k.name().equals(s)) {
				result = k;
				break;
			}
		}
		return result;
	}
	public static String [] displayNames() {
		String [] s = new String [num()];
		for(AccessKind k: values()) {
			s[k.ordinal()] = k.displayName();
		}
		return s;
	}
}
