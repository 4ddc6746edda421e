/*
 * Holds the fixed-size account table that the security handler checks, reached through a
 * replaceable static instance. checkUser finds an account by name, compares the hashed password,
 * then compares the account's access rank with the rank the request needs. setInstance swaps the
 * whole table rather than editing it.
 */
package ss.server.credentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserList {
	public static UserList instance = new UserList(5,null);

	final int maxUsers;

	/** default credentials used by createDefaultUser. */
	public String defaultUser = "admin";
	public String defaultPass = "admin"; 


	List<UserPassword> users;
	
	/** governs whether anonymous users get web access. */
	public boolean anon_web = false;
	
	public int getMaxUsers() {
		return maxUsers;
	}
	public static UserList getInstance() {
		return instance;
	}

	public UserList() {
		this(5, null);
	}
	/**
	 * Copies the initial users, then pads with blank entries up to maxusers, so 5 with two initial
	 * users gives three blanks. The list cannot be resized, but its entries stay mutable.
	 */
	public UserList(int maxusers, ArrayList<UserPassword> initialUsers) {
		this.maxUsers = maxusers;
		ArrayList<UserPassword> list = new ArrayList<UserPassword>();
		if (initialUsers != null)
			list.addAll(initialUsers);
		while (list.size() < maxUsers) {
			list.add(new UserPassword());
		}
		users = Collections.unmodifiableList(list);
	}
	public List<UserPassword> getUsers() {
		return users;
	}
	/**
	 * Rank follows declaration order in AccessKind, from none lowest to admin highest, so a write
	 * account (ordinal 3) passes a read request (2) but fails a del request (4).
	 */
	public boolean hasAccess(UserPassword p, AccessKind req) {
		AccessKind userKind = p.getAccess(); 
		if (userKind == null || userKind == AccessKind.none) 
			return false;

		int rLevel = req.ordinal();
		int uLevel = userKind.ordinal();
		
		if (uLevel >= rLevel) 
			return true;
		
		return false;
	}
	public boolean checkUser(String username, String password, AccessKind kind) {
		assert (kind != null);
		if (kind == null)
			return true;
		
		if (AccessKind.web == kind && anon_web)
			return true;

		boolean ret = false;	
		
		UserPassword user = find(username);
		if (user != null) {
			ret = user.checkPassword(password);
			if (ret) {
				ret = hasAccess(user,kind);
			}
		}
		return ret;
	}
	private UserPassword find(String username) {
		// Refusing empty names also keeps the blank padding entries from ever matching.
		if (username == null || username.length() <= 0)
			return null;
		for(UserPassword p: users) {
			if (p.getUser().equals(username)) {
				return p;
			}
		}
		return null;
	}
	public boolean enabled(UserPassword p) {
		if (p.getUser().length() <= 0 || p.getHash().length() <= 0) {
			return false;
		}
		return true;
	}
	public boolean usingDefaultPassword() {
		UserPassword u = find(defaultUser);
		if (u != null) {
			return u.checkPassword(defaultPass);
		}
		return false;
	}
	public static void setInstance(UserList u) {
		instance = u;
	}
	/**
	 * Installs a new table holding just the default account plus padding; the table this is called
	 * on is left unchanged.
	 */
	public UserPassword createDefaultUser(AccessKind k) {
		UserPassword def = new UserPassword();
		ArrayList<UserPassword> r = new ArrayList<UserPassword>();
		def.setUser(defaultUser);
		def.setPassword(defaultPass);
		def.setAccess(k);
		r.add(def);
		setInstance(new UserList(maxUsers,r));
		return def;
	}
	public UserPassword getFirstAdmin() {
		UserPassword ret = null;
		for(UserPassword u: users) {
			if (u.getAccess().equals(AccessKind.admin) && enabled(u)) {
				ret = u;
				break;
			}
		}
		return ret;
	}
}
