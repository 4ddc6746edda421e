/*
 * Holds one account's name, password hash and access kind. Passwords are not kept; they are
 * checked by hashing the candidate and matching the stored hash.
 */
package ss.server.credentials;

public class UserPassword {
	private 	String user; 	// username
	private 	String hash;	// ascii hash of cleartext password.
	AccessKind kind = AccessKind.none; // what this user can do.

	/**
	 * A blank name and hash make this entry count as disabled in UserList.enabled.
	 */
	public UserPassword() {
		user = "";
		hash = "";
		kind = AccessKind.none;
	}
	/**
	 * Null becomes none. Returns true only when the kind actually changed.
	 */
	public boolean setAccess(AccessKind newKind) {
		assert (newKind != null);
		
		if (newKind == null) 
			newKind = AccessKind.none;
		
		if (kind != newKind) {
			kind = newKind;
			return true;
		}
		return false;
	}
	public AccessKind getAccess() {
		return kind;
	}
	@Override
	public String toString() {
		return user;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getHash() {
		return hash;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}
	public void setPassword(String pass) {
		if (!hash.equals(pass)) {
			setHash (PasswordHash.hashPassword(pass) );
		}		
	}
	public boolean checkPassword(String pass) {
		return PasswordHash.hashPassword(pass).equals(getHash());
	}
}
