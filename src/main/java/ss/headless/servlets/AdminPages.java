/*
 * Serves two HTML admin pages of the headless server as servlets: a read-only state page and a
 * form that edits the user list. createServlet picks the servlet for a PageID, and both pages
 * begin through begin, which writes the head and a link bar built from the pages array. The users
 * form posts back to its own url. doPost builds a new UserList from the numbered fields, installs
 * it as UserList.instance, saves it and shows the form again with a message.
 */
package ss.headless.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ss.headless.Headless;
import ss.playlists.M3UManager;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.server.SuperSyncServer;
import ss.server.credentials.AccessKind;
import ss.server.credentials.UserList;
import ss.server.credentials.UserListFile;
import ss.server.credentials.UserPassword;
import ss.sources.LocalDirectorySource;
import ss.sources.MediaDirectory;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.tracks.TrackManager;

/** The browser admin pages of the headless server: the server's state and the user list. */
public class AdminPages {
    /**
     * The title appears in the page title, the link bar and the heading.
     */
    public static PageID ADMIN = new PageID("/admin", "State");
    public static PageID USERS = new PageID("/admin/users", "Users");
    /** registered under their urls by Headless.setupServer; ADMIN also under its url + "/" */
    public static PageID[] pages = {ADMIN, USERS};

    /**
     * Any page other than USERS, ADMIN included, gets a StatePage.
     */
    public static HttpServlet createServlet(PageID page) {
        if (page == USERS) return new UsersPage();
        return new StatePage();
    }

    /**
     * The ampersand is replaced first, so entities made by later replacements are not escaped
     * again: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null value prints as "null".
     */
    static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static PrintWriter begin(HttpServletResponse resp, PageID page) throws IOException {
        // The content type with its charset is set before getWriter, so the writer encodes in
        // UTF-8.
        resp.setContentType("text/html; charset=UTF-8");
        PrintWriter out = resp.getWriter();
        out.println("<html><head><title>SuperSync Server: " + page.title + "</title></head><body>");
        out.print("<p>");
        // Every page links to all entries of pages, including itself.
        for (PageID p : pages) out.print("<a href=\"" + p.url + "\">" + p.title + "</a> ");
        out.println("</p><h1>" + page.title + "</h1>");
        return out;
    }

    /** library name, port, track and playlist counts, media folders, playlists folder, Headless.inspect */
    static class StatePage extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            PrintWriter out = begin(resp, ADMIN);
            Collection<Playlist> playlists = PlaylistManager.instance.getPlaylists(0);
            out.println("<p>Library: " + esc(Globals.getInstance().libraryName) + "</p>");
            out.println("<p>Port: " + SuperSyncServer.instance.getPort() + "</p>");
            out.println("<p>Tracks: " + TrackManager.instance.localCount() + "</p>");
            // A null playlist collection counts as 0.
            out.println("<p>Playlists: " + (playlists == null ? 0 : playlists.size()) + "</p>");
            out.println("<p>Media folders:</p><ul>");
            // Without a local source the media folder list stays empty.
            LocalDirectorySource local = Source.getLocal();
            if (local != null) {
                for (MediaDirectory md : local.getMediaDirectories()) out.println("<li>" + esc(md) + "</li>");
            }
            out.println("</ul><p>Playlists folder: " + esc(M3UManager.instance.getM3uMirrorDirectory()) + "</p>");
            // Passing "<br>" as the separator puts each inspected part on its own line.
            out.println("<hr>" + Headless.instance.inspect("<br>"));
            out.println("</body></html>");
        }
    }

    /** the user list as a form; a post replaces it and saves users.json (a blank password keeps the old one) */
    static class UsersPage extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            show(resp, "");
        }

        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The old list is kept for its size limit and for the hashes of users whose password
            // field is left blank.
            UserList old = UserList.instance;
            List<UserPassword> oldUsers = old.getUsers();
            ArrayList<UserPassword> users = new ArrayList<UserPassword>();
            for (int i = 0; i < old.getMaxUsers(); i++) {
                String name = req.getParameter("user" + i);
                // Rows with no name field or a blank name are skipped, so clearing a name removes
                // that user.
                if (name == null || name.trim().length() == 0) continue;
                UserPassword u = new UserPassword();
                u.setUser(name.trim());
                String pass = req.getParameter("pass" + i);
                // A blank password keeps the hash of the old user at the same index, which matches
                // how show numbers the rows; a row past the old list gets no password.
                if (pass != null && pass.length() > 0) u.setPassword(pass);
                else if (i < oldUsers.size()) u.setHash(oldUsers.get(i).getHash());
                u.setAccess(AccessKind.fromDisplayName(req.getParameter("kind" + i)));
                users.add(u);
            }
            UserList list = new UserList(old.getMaxUsers(), users);
            // An unchecked checkbox sends no parameter, so its presence alone means on.
            list.anon_web = req.getParameter("anon_web") != null;
            // Installed before saving, so if the save fails the new list is still in effect and
            // the message reports the error.
            UserList.setInstance(list);
            String msg = "Saved.";
            try {
                UserListFile.save();
            } catch (Exception e) {
                msg = "Unable to save users: " + e;
            }
            show(resp, msg);
        }

        void show(HttpServletResponse resp, String msg) throws IOException {
            PrintWriter out = begin(resp, USERS);
            // An empty message (from doGet) prints nothing.
            if (msg.length() > 0) out.println("<p>" + esc(msg) + "</p>");
            UserList list = UserList.instance;
            out.println("<form method=\"post\" action=\"" + USERS.url + "\"><table>");
            out.println("<tr><th>User</th><th>Password (blank: unchanged)</th><th>Access</th></tr>");
            List<UserPassword> users = list.getUsers();
            for (int i = 0; i < users.size(); i++) {
                UserPassword u = users.get(i);
                // The field names carry index i, which doPost reads back as user i, pass i and
                // kind i.
                out.print("<tr><td><input name=\"user" + i + "\" value=\"" + esc(u.getUser()) + "\"></td>");
                out.print("<td><input type=\"password\" name=\"pass" + i + "\"></td><td><select name=\"kind" + i + "\">");
                // The options come in mostToLeast order, with none labelled "No access" and the
                // user's current access preselected.
                for (AccessKind k : AccessKind.mostToLeast) {
                    out.print("<option value=\"" + k.name() + "\"" + (k == u.getAccess() ? " selected" : "") + ">"
                        + (k == AccessKind.none ? "No access" : k.displayName()) + "</option>");
                }
                out.println("</select></td></tr>");
            }
            // The checkbox shows the current anon_web setting, which doPost replaces on each save.
            out.println("</table><p><input type=\"checkbox\" name=\"anon_web\"" + (list.anon_web ? " checked" : "")
                + "> Anonymous web access</p><input type=\"submit\" value=\"Save\"></form></body></html>");
        }
    }
}
