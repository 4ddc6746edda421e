/*
 * Drives startup and shutdown from the command line. startupProcess runs once: it sets up debug
 * logging, handles a "verify" argument, then setFilePaths resolves a per-user settings directory
 * and creates logs, sites and tmp directories under the working directory. postStartup then
 * handles -clean and -rescan and sets the death and expired flags from the license manager and a
 * beta cutoff. createApp loads the globals and builds the app. waitUntilDone blocks the calling
 * thread and runs periodic idle work until quit sets the shared quit flag and wakes quitWaiter,
 * then exits the JVM.
 */
package ss.supersync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Date;

import ss.gui.SuperSyncApp;
import ss.gui.controls.GUI;
import ss.license.LicenseManager;
import ss.license.createCheck;
import ss.platform.Platform;
import ss.util.NuFiles;
import ss.util.NuUtils;
import ss.util.PlatformUtils;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;
import ss.util.shop.SimpleFileShop;
import ss.websearch.WebSearchManager;

public class CommandLine
    implements SuperSyncConstants, Version
{

    public CommandLine()
    {
        didStartup = false;
        death = false;
        expired = false;
        quit = false;
        debugOut = null;
        daysRemain = 0;
        quitWaiter = new Object();
        // With assertions enabled, a second construction fails here, so the static instance always
        // refers to the first object built.
        assert instance == null;
        instance = this;
    }

    public File getSelfJar()
    {
        String fname = "supersync_" + "reg";
        // The name is relative, so the file is looked up in the process's current directory; it
        // ends in _mac.jar on Mac and _win.jar on every other platform.
        fname = fname + "_" + (Platform.isMac() ? "mac" : "win") + ".jar";
        return new File(fname);
    }

    public void verifyJar(File f)
    {
    }

    public void upgradeJar()
        throws IOException
    {
        File cur = getSelfJar();
        File tmp = new File("C:\\test.jar");
        verifyJar(tmp);
        upgradeJar(cur, tmp);
    }

    public void upgradeJar(File oldJar, File newJar)
        throws IOException
    {
        if(!oldJar.exists())
            throw new IOException("Original jar file not found");
        if(!newJar.exists())
            throw new IOException("Replacement jar file not found");
        verifyJar(newJar);
        // The new jar is copied beside the old one first, so a failed copy leaves the old jar in
        // place. If the delete returns false, for example because the file is locked, the copy is
        // removed and an IOException is raised.
        File copy = new File(oldJar.getPath() + ".new");
        SimpleFileShop.copy(newJar, copy);
        boolean d = oldJar.delete();
        if(!d)
        {
            copy.delete();
            throw new IOException("Unable to replace jar");
        } else
        {
            // This runs only after the old jar was deleted, so if the move throws, the IOException
            // propagates and only the .new copy is left on disk.
            java.nio.file.Files.move(copy.toPath(), oldJar.toPath());
            return;
        }
    }

    private void cleanDir(File dir)
    {
        System.err.println("Cleaning directory: " + dir.getAbsolutePath());
        // Only direct entries are deleted; a subdirectory that still holds files stays, and the
        // final delete of dir then fails quietly.
        for(File f : NuFiles.list(dir))
            f.delete();

        dir.delete();
    }

    public void postStartup(String args[])
    {
        assert didStartup;
        boolean rescan = false;
        if(args != null)
        {
            for(int x = 0; x < args.length; x++)
            {
                // -clean empties the log, temp, sites and working directories and returns at once,
                // so the license check and beta cutoff below are skipped for that run.
                if("-clean".equals(args[x]))
                {
                    cleanDir(Globals.getLogDir());
                    cleanDir(Globals.getTempDir());
                    cleanDir(Globals.getSitesDir());
                    cleanDir(Globals.getWorkingDir());
                    return;
                }
                if("-rescan".equals(args[x]))
                    rescan = SuperSync.instance.rescanCLI = true;
            }

        }
        // Linux skips the license check entirely, so death and expired keep their values there,
        // which are false unless the beta cutoff below sets expired.
        if(!Platform.isLinux())
        {
            LicenseManager lm = LicenseManager.getInstance();
            try
            {
                // death is set when the license is invalid, and expired is asked only in that
                // case; any Throwable from the license code also counts as death.
                death = !LicenseManager.getInstance().isValid();
                if(death)
                {
                    expired = lm.isAppExpired();
                } else
                {
                    expired = false;
                }
            }
            catch(Throwable e1)
            {
                e1.printStackTrace();
                death = true;
            }
        }
        // For beta builds, expired is forced once the clock passes a fixed cutoff, even if the
        // license check above passed.
        if(isBeta && "9/1/2014".length() > 0)
        {
            long l = Date.parse("9/1/2014");
            if(System.currentTimeMillis() > l)
                expired = true;
        }
    }

    /**
     * Null messages are ignored. Every other message goes to stderr, to the in-memory debugText
     * and, if set, to debugOut.
     */
    protected void debug(Object t)
    {
        if(t == null)
            return;
        System.err.println(t);
        // Messages stop being added once debugText reaches 10240 characters, but the check comes
        // before appending, so the text can end somewhat longer; for example, at 10000 characters
        // a 500-character message is still added, giving 10501, and nothing more follows.
        if(debugText.length() < 10240)
        {
            if(debugText.length() > 0)
                debugText += "\n";
            debugText += t;
        }
        if(debugOut != null)
            try
            {
                // The file is reopened in append mode for each message and closed again, and each
                // message is followed by a newline byte (10).
                try(FileOutputStream o = new FileOutputStream(debugOut, true))
                {
                    o.write(t.toString().getBytes());
                    o.write(10);
                }
                return;
            }
            catch(Throwable th)
            {
                th.printStackTrace();
            }
    }

    private void mv(File src, File dst)
    {
        ProcessBuilder pb = null;
        Process p = null;
        try
        {
            pb = new ProcessBuilder(new String[] {
                "/bin/mv", src.getAbsolutePath(), dst.getAbsolutePath()
            });
            // stderr is merged into stdout, and all output is read to end of stream so the child
            // cannot block on a full pipe; the exit code is never checked.
            pb.redirectErrorStream(true);
            p = pb.start();
            BufferedReader stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String s;
            while((s = stdout.readLine()) != null) ;
            p.getInputStream().close();
            p.getOutputStream().close();
            p.getErrorStream().close();
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    protected File getAppDataDirectory()
        throws Exception
    {
        String homePath = System.getProperty("user.home");
        File hp = new File(homePath);
        if(!hp.exists())
            debug("Bad path for home dir: " + hp.getAbsolutePath());
        else
            debug("user.home:" + homePath);
        String homeDirName = null;
        File homeDir = null;
        // On Mac the container path is preferred; files from the legacy Library/SuperSync
        // directory are moved into it, and the legacy directory is returned only if the container
        // cannot be created.
        if(Platform.isMac())
        {
            debug("user.home=" + hp);
            File lib = new File(hp, "Library");
            File old = new File(lib, "SuperSync");
            File hd2 = new File(hp, "Library/Containers/com.supersync.supersync/Data/Library/Application Support/SuperSync/");
            homeDir = hd2;
            boolean ok = homeDir.mkdirs();
            debug("new home dir:" + hd2 + " created=" + ok + " exist=" + homeDir.exists());
            if(homeDir.exists())
            {
                try
                {
                    // Both paths are made canonical so that later messages and the returned
                    // directory show resolved paths.
                    homeDir = homeDir.getCanonicalFile();
                    hd2 = hd2.getCanonicalFile();
                    debug("Old Dir:" + old.getAbsolutePath() + " exists=" + old.exists());
                    if(old.exists())
                    {
                        File oldFiles[] = old.listFiles();
                        for(File src : oldFiles)
                        {
                            File dst = new File(homeDir, src.getName());
                            // Entries that already exist in the new directory are not overwritten;
                            // their legacy copies stay behind, and that keeps the legacy directory
                            // from being deleted below.
                            if(!dst.exists())
                            {
                                debug("Move:" + src + " -> " + dst);
                                mv(src, dst);
                            }
                        }

                        oldFiles = old.listFiles();
                        debug("Done:" + oldFiles.length);
                        if(oldFiles.length == 0)
                            old.delete();
                    }
                }
                catch(Throwable th)
                {
                    th.printStackTrace();
                    // After a failure during migration, the uncanonicalized container path is used
                    // instead.
                    homeDir = hd2;
                }
                debug("hd2:" + hd2.getAbsolutePath() + " exists=" + hd2.exists());
                debug("homeDir:" + homeDir.getAbsolutePath() + " exists=" + homeDir.exists());
                debug("Legacy:" + old.getAbsolutePath());
                if(homeDir.exists())
                    return homeDir;
                // Reached only if the container vanished after the check above; the method then
                // falls back to Library/SuperSync under the home directory without checking that
                // it exists.
                homeDir.mkdirs();
                homeDirName = "Library" + Globals.PATH_SEPARATOR + "SuperSync";
                homeDir = new File(homePath + Globals.PATH_SEPARATOR + homeDirName);
            } else
            {
                homeDir = old;
            }
            return homeDir;
        }
        File appDataDir = null;
        if(hp.exists())
        {
            // On other platforms, "Application Data" under user.home is tried first, and SuperSync
            // inside it is created if needed.
            appDataDir = new File(hp, "Application Data");
            if(appDataDir.exists())
                try
                {
                    homeDir = new File(appDataDir, "SuperSync");
                    if(homeDir.exists())
                        return homeDir;
                    boolean ok = homeDir.mkdirs();
                    debug("Creating preference directory: " + homeDir.getAbsolutePath() + " ok=" + ok);
                    if(homeDir.exists())
                        return homeDir;
                }
                catch(Throwable th)
                {
                    th.printStackTrace();
                    debug("Error with appDataDir:" + th);
                }
            else
                debug("user.home application data not found! " + appDataDir.getAbsolutePath());
        } else
        {
            debug("Home directory not found! " + hp);
        }
        try
        {
            // As a second attempt, cmd expands %APPDATA%, and quotes are stripped from the output
            // before it is used as a path.
            String appData1 = PlatformUtils.execCommand(new String[] {
                "cmd", "/C echo %APPDATA%"
            });
            appData1 = NuUtils.searchAndReplace(appData1, "\"", "");
            debug("%APPDATA%=" + appData1);
            if(appData1 != null && appData1.length() > 0)
            {
                try
                {
                    appDataDir = new File(appData1);
                    if(appDataDir != null && appDataDir.exists())
                    {
                        debug("appData1 exists");
                        homeDir = new File(appDataDir, "SuperSync");
                        if(homeDir.exists())
                            return homeDir;
                        homeDir.mkdirs();
                        debug("Creating preference directory: " + homeDir.getAbsolutePath());
                        if(homeDir.exists())
                            return homeDir;
                    }
                }
                catch(Throwable th)
                {
                    debug("Error with appData1:" + th);
                }
            }
        }
        catch(Throwable th)
        {
            debug("error with platform cmd: " + th);
            th.printStackTrace();
        }
        // null means every attempt failed; createWorkingDir then hits an exception on f.exists(),
        // catches it and uses its own fallback.
        return null;
    }

    protected void createWorkingDir()
        throws Exception
    {
        try
        {
            File f = getAppDataDirectory();
            if(f.exists() && f.isDirectory())
            {
                Globals.setEtcDir(f);
                return;
            }
        }
        catch(Throwable th)
        {
            debug("Error with getAppDirectory:" + th);
            th.printStackTrace();
        }
        String homePath = System.getProperty("user.home");
        File hp = new File(homePath);
        if(!hp.exists())
            System.err.println("Bad path for home dir: " + hp.getAbsolutePath());
        String appData = System.getenv("APPDATA");
        if(appData == null || appData.length() == 0)
            appData = "Application Data";
        // With APPDATA unset, the name becomes "Application Data" plus the separator and
        // SuperSync, which is relative, so the line below places it under user.home.
        String homeDirName = Platform.isMac() ? "Library" + Globals.PATH_SEPARATOR + "SuperSync" : appData + Globals.PATH_SEPARATOR + "SuperSync";
        // An absolute APPDATA is used as it is; a relative one is taken under the home directory.
        File homeDir = new File(homeDirName).isAbsolute() ? new File(homeDirName) : new File(homePath + Globals.PATH_SEPARATOR + homeDirName);
        if(homeDir.exists())
        {
            Globals.setEtcDir(homeDir);
            return;
        }
        // The directory is created only if its medium is writable, but it is set as the etc
        // directory either way, even when it does not exist.
        if(!homeDir.exists() && FileShop.isMediumWriteable(homeDir))
        {
            System.out.println("Creating preference directory: ");
            System.out.println(homeDir.getAbsoluteFile());
            homeDir.mkdirs();
        }
        Globals.setEtcDir(homeDir);
    }

    private boolean isValidArgument(String arg)
    {
        File f = new File(arg);
        // The first argument is taken as userArgs only when it names an existing directory.
        return f.exists() && f.isDirectory();
    }

    protected void setFilePaths()
        throws Exception
    {
        // createWorkingDir sets the etc directory first; the next three calls then create logs,
        // sites and tmp under Globals.getWorkingDir().
        createWorkingDir();
        createLogDir();
        createSitesDir();
        createTempDir();
        Globals.initDirs();
    }

    private void setUpProperties()
    {
        if(Platform.isMac())
            System.setProperty("org.eclipse.swt.internal.carbon.noFocusRing", "true");
        if(Platform.isMac())
            System.setProperty("org.eclipse.swt.internal.carbon.smallFonts", "true");
    }

    public void startupProcess(String args[])
    {
        // didStartup is set here and asserted in postStartup, so startupProcess must run once,
        // before postStartup.
        assert !didStartup;
        didStartup = true;
        DebugLog.init();
        String javaVersion = System.getProperty("java.version");
        if(javaVersion == null)
            javaVersion = "unknown";
        String numBits = System.getProperty("sun.arch.data.model");
        if(numBits == null)
            numBits = "";
        // DebugLog is initialized first so that a failure in setFilePaths below can be reported
        // through it.
        System.err.println("Starting SuperSync 5.5 build 20140916 jvm " + javaVersion + " " + numBits);
        if(args.length > 0)
        {
            if(isValidArgument(args[0]))
                GUI.userArgs = args[0];
            // "verify" runs the license check tool and ends the JVM without setting up any
            // directories.
            if("verify".equals(args[0]))
            {
                createCheck.main(SuperSyncApp.getcheck());
                System.exit(0);
                return;
            }
        }
        try
        {
            setFilePaths();
        }
        catch(Throwable th)
        {
            DebugLog.report(th, "error starting up...");
            // The process cannot continue without its directories, so any setup failure ends it
            // with status -1.
            System.exit(-1);
        }
        setUpProperties();
    }

    private void test()
    {
        try
        {
            Class<ClassLoader> clazz = java.lang.ClassLoader.class;
            Field field = clazz.getDeclaredField("sys_paths");
            boolean accessable = field.isAccessible();
            if(!accessable)
                field.setAccessible(true);
            Object original = field.get(clazz);
            try
            {
                // Temporarily clears the cached native library search paths
                field.set(clazz, null);
                String basePath = System.getProperty("user.dir");
                String fileSeparator = System.getProperty("file.separator");
                String originalLibPath = System.getProperty("java.library.path");
                String libPath = basePath + fileSeparator + "native";
            }
            finally
            {
                field.set(clazz, original);
                field.setAccessible(accessable);
            }
        }
        catch(Exception e)
        {
            DebugLog.report(e);
        }
    }

    public SuperSync createApp()
        throws Exception
    {
        Globals.load();
        if(SuperSyncApp.instance != null)
            (new Exception("createApp")).printStackTrace();
        WebSearchManager.getInstance();
        return new SuperSync();
    }

    public final String getAppName()
    {
        return "SuperSync";
    }

    protected void createLogDir()
    {
        File logDir = new File(Globals.getWorkingDir(), "logs");
        // mkdir creates only the last level, so the working directory must already exist; the log
        // directory is registered even if creating it failed.
        if(!logDir.exists())
            logDir.mkdir();
        Globals.setLogDir(logDir);
    }

    protected void createSitesDir()
    {
        File siteDir = new File(Globals.getWorkingDir(), "sites");
        if(!siteDir.exists())
            siteDir.mkdir();
    }

    protected void createTempDir()
    {
        File tempDir = new File(Globals.getWorkingDir(), "tmp");
        if(!tempDir.exists())
            tempDir.mkdir();
        // Unlike the log directory, the temp directory is registered only if it really exists.
        if(tempDir.exists())
            Globals.setTempDir(tempDir);
    }

    public boolean wasQuit()
    {
        return quit;
    }

    public void quit()
    {
        // The flag makes quit act only once, and nothing happens at all while no app instance
        // exists.
        if(!quit && SuperSync.instance != null)
        {
            quit = true;
            SuperSync.instance.quit();
            // The notify wakes waitUntilDone early; without it, the loop would still see the flag
            // after at most its 10-second timeout.
            synchronized(quitWaiter)
            {
                quitWaiter.notifyAll();
            }
        }
    }

    protected void waitUntilDone()
    {
        try
        {
            while(!wasQuit()) 
            {
                synchronized(quitWaiter)
                {
                    quitWaiter.wait(10000L);
                }
                // Runs once more after the quit wake-up, before the loop rechecks the flag. What it
                // throws is reported and the wait goes on.
                try
                {
                    periodic();
                }
                catch(Throwable th)
                {
                    th.printStackTrace();
                }
            }
            // The JVM exits with status 0 once quit was requested.
            System.exit(0);
        }
        catch(Throwable th)
        {
            th.printStackTrace();
        }
    }

    public void periodic()
    {
        // While the globals report quitting, idle tasks are skipped, so a shutdown already under
        // way is not given more work.
        if(Globals.quitting)
            return;
        SuperSync.instance.idleTasks();
    }

    boolean didStartup;
    /**
     * Set by postStartup when the license is invalid or its check throws.
     */
    public boolean death;
    /**
     * Set only when the license is invalid and the app reports expiry, or when a beta build passes
     * its cutoff.
     */
    boolean expired;
    boolean quit;
    /**
     * Shared by all instances and capped near 10240 characters by debug.
     */
    public static String debugText = "";
    File debugOut;
    public static CommandLine instance;
    private int daysRemain;
    private final String LIB_DIR_NAME = "native";
    /**
     * Monitor used by quit to wake the waiting loop in waitUntilDone.
     */
    public Object quitWaiter;

}
