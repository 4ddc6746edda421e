package ss.server.credentials;

import java.io.IOException;
import java.util.ArrayList;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.SecurityHandler;
import org.mortbay.util.B64Code;
import org.mortbay.util.StringUtil;

import ss.server.NetworkConstants;
import ss.util.PID;
import ss.util.log.DebugLog;

public class SuperSyncServerSecurityHandler extends SecurityHandler implements NetworkConstants{
	
	ArrayList<String> [] kindMap = new ArrayList[AccessKind.values().length];

	static final boolean maxDebug =   false; 

	public SuperSyncServerSecurityHandler() {
	}
	
    public void install(HttpContext httpContext) {
		httpContext.addHandler(0,this);
		httpContext.setRealmName("SuperSync");
		
		for(AccessKind k: AccessKind.values()) {
			kindMap[k.ordinal()] = new ArrayList<String>();
		}

		// set access for commands that would otherwise be read access
		// order does not matter at this level.
		setAccess(AccessKind.read,"/sync.cgi");
		setAccess(AccessKind.write,"/post.cgi");
		setAccess(AccessKind.admin,"admin");
		setAccess(AccessKind.del,"PutInTrash");
		setAccess(AccessKind.admin,"EmptyTrash");
		setAccess(AccessKind.admin,"PostArtwork");
		setAccess(AccessKind.del,"ReplaceTrack");
		setAccess(AccessKind.admin,"RescanProgress");
		setAccess(AccessKind.admin,"RescanCancel");
		setAccess(AccessKind.admin,"RescanStart");
	}

	/** called by http processing thread for each inbound http request.
	 *  Returns without error when AccessKind.none or a username/password matches
	 *  the user list.  In all other cases the WWW-Authenticate header is set
	 *  and 401 is returned.
	 */
	@Override
	public void handle(String pathInContext, String pathParams, HttpRequest httpRequest,
            HttpResponse httpResponse) throws HttpException, IOException {
		AccessKind reqKind = requestKind(pathInContext,httpRequest.getParameter("cmd"));
		boolean checkAuth = (reqKind != AccessKind.none);
		if (reqKind == AccessKind.web && UserList.instance.anon_web) {
			// anonymous access is allowed.
			checkAuth = false;
		}
		if (checkAuth) {
			try {
				String credentials=httpRequest.getField ("Authorization");
		        if (credentials != null) {
		            credentials=credentials.substring(credentials.indexOf(' ')+1);
		            credentials = B64Code.decode(credentials, StringUtil.__ISO_8859_1);
		            int i=credentials.indexOf(':');
		            String username = credentials.substring(0,i);
		            String password =credentials.substring(i+1);
		            boolean ok = UserList.instance.checkUser(username,password,reqKind);
		            if (ok) {
		            	httpRequest.setAuthType("BASIC");
		            	httpRequest.setAuthUser(username);
		            	return; // returning without httpResponse.setcode(200) gets HTTP 200 result.
		            }
		        }
			} catch ( Throwable tt) {
				// catch any exceptions and proceed to force re-login
				DebugLog.report(tt,"Unexpected check auth error");
			}
			
			// bypass auth check for cmd=quit when the pid matches this process and the request
			// comes from this machine.
			if (reqKind == AccessKind.admin && java.net.InetAddress.getByName(httpRequest.getRemoteAddr()).isLoopbackAddress()) {
				String cmd = httpRequest.getParameter("cmd");
				String pid = httpRequest.getParameter("pid");
				if ("quit".equals(cmd) && pid != null && pid.length() > 0 ) {
					System.err.println(httpRequest.getRemoteAddr());
					String spid = "" + PID.getPID();
					if (spid.equals(pid))
						return;
				}
			}
			// credential failure...
			httpResponse.setField("WWW-Authenticate","basic realm=\"SuperSync\"");
			httpResponse.sendError(401);
		}
	}

	/** specifies request names and prefixes that require the given access kind.
	 *  @param k is the required access kind
	 *  @param match is the text to be matched within the path or command
	 */
	public void setAccess(AccessKind k, String match) {
		kindMap[k.ordinal()].add(match);
	}
	
	/** determines the access kind required for a request.
	 * @param pathInContext  the request path, e.g. /sync.cgi or /post.cgi
	 * @param cmd            the cmd request parameter, may be null
	 * @return the required access kind
	 */
	private AccessKind requestKind(String pathInContext, String cmd) {
		if (cmd == null)
			cmd = "";
		
		// sync.cgi ServerInfo is for the login process.
		// it must succeed when given an incorrect username/password
		if ("/sync.cgi".equals(pathInContext) && "ServerInfo".equals(cmd)) {
			return AccessKind.none;
		}
		
		// this assures nothing else must come here.
		assert (! pathInContext.equals("/check-server"));

		for(AccessKind k: AccessKind.mostToLeast) {
			for(String test: kindMap[k.ordinal()]) {
				if (pathInContext.contains(test) || cmd.contains(test))
					return k;
			}
		}
		// default
		if (pathInContext.equals("/sync.cgi"))
			return AccessKind.read;
		if (pathInContext.equals("/post.cgi"))
			return AccessKind.write;
		if (pathInContext.contains("admin"))
			return AccessKind.admin;
		return AccessKind.web;
	}
}
