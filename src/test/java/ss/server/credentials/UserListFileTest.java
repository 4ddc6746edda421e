/*
 * Checks that UserListFile writes the current UserList to users.json in the etc folder and reads
 * it back into a new instance. The test edits the default list's first user and sets anon_web,
 * then saves and checks that the password text does not appear in the JSON. It then swaps in an
 * empty list, loads the file, and checks that the user logs in only with the right password and
 * not with admin access.
 */
package ss.server.credentials;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.platform.Platform;
import ss.supersync.Globals;

/** users.json: UserListFile saves the user list and loads it back. */
public class UserListFileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void usersSurviveSaveAndLoad() throws Exception {
    Platform.setHeadless();
    Globals.setEtcDir(tmp.getRoot());
    UserList list = new UserList();
    UserPassword u = list.getUsers().get(0);
    u.setUser("bob");
    u.setPassword("s3cret");
    u.setAccess(AccessKind.write);
    list.anon_web = true;
    UserList.setInstance(list);
    UserListFile.save();

    String json = new String(java.nio.file.Files.readAllBytes(tmp.getRoot().toPath().resolve("users.json")), "UTF-8");
    assertFalse("password stored in clear", json.contains("s3cret"));

    UserList.setInstance(new UserList());
    UserListFile.load();
    UserList back = UserList.getInstance();
    assertNotSame(list, back);
    assertTrue(back.anon_web);
    assertTrue(back.checkUser("bob", "s3cret", AccessKind.write));
    assertFalse(back.checkUser("bob", "wrong", AccessKind.read));
    assertFalse(back.checkUser("bob", "s3cret", AccessKind.admin));
  }
}
