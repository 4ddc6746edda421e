/*
 * Persists the account table as users.json in the working directory. load parses the file and
 * installs the result as the UserList instance. The current instance is kept when the file is
 * absent or an entry fails to parse. save writes the current instance back.
 */
package ss.server.credentials;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ss.supersync.Globals;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;

public class UserListFile {
	private static File getPrefsFile() {
		return new File(Globals.getWorkingDir(), "users.json");
	}
	public static void load() throws Exception {
		File prefsFile = getPrefsFile();
		if (prefsFile.exists()) {
			JSONObject json = new JSONObject(new String(FileShop.readFile(prefsFile)));
			UserList userList = fromJSON(json);
			if (userList != null)
				UserList.setInstance(userList);
		}
	}

	private static UserList fromJSON(JSONObject json) throws JSONException {
		ArrayList<UserPassword> l = new ArrayList<UserPassword>();
		
		// A missing max_users, anon_web or users key throws out of load, rather than returning
		// null.
		int maxusers = json.getInt("max_users");
		
		// when true, anonymous users get web access.
		boolean anonWeb = json.getBoolean("anon_web");

		JSONArray users = json.getJSONArray("users");
		
		try {
			for (int y = 0; y < users.length(); y++) {
				JSONObject user = users.getJSONObject(y);
				UserPassword p = new UserPassword();
				p.setUser(user.getString("user"));
				p.setHash(user.getString("hash"));
				try {
					String kindString = user.getString("kind");
					p.setAccess(AccessKind.valueOf(kindString));
				} catch (Throwable tt) {
					p.setAccess(AccessKind.none);
				}
				l.add(p);
			}
			UserList userList = new UserList(maxusers,l);
			userList.anon_web = anonWeb;
			
			return userList;
			
		} catch (Throwable tt) {
			DebugLog.report(tt);
			return null;
		}
	}
	
	public static void save() throws Exception {
		JSONObject json = toJSON(UserList.getInstance());
		File prefsFile = getPrefsFile();
		FileShop.writeFile(prefsFile, json.toString().getBytes(), true);
	}
	
	static private JSONObject toJSON(UserList userList) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("max_users", userList.getMaxUsers());
		json.put("anon_web",userList.anon_web);
		
		JSONArray users = new JSONArray();
		
		// Only enabled accounts are written, so blank padding is dropped here and rebuilt by the
		// UserList constructor on load. The kind is saved by enum name so that valueOf can read it
		// back.
		for(UserPassword u: userList.getUsers()) {
			if (userList.enabled(u)) {
				JSONObject user = new JSONObject();
				user.put("user", u.getUser());
				user.put("hash", u.getHash());
				user.put("kind",u.getAccess().name());
				users.put(user);
			}
		}
		json.put("users", users);
		
		return json;
	}
}
