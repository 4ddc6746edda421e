/*
 * Holds the application's preferences in one shared instance, alongside static directory locations
 * and window geometry. The static load() reads preferences.xml from the etc directory through an
 * xml store into the shared instance, and the static save() writes it back; each also handles the
 * user list. The instance load covers non-GUI settings and calls loadGUISettings only when a GUI
 * exists; saveUserSettings and saveGUISettings mirror them key for key. Credential-like values
 * pass through encrypt and decrypt, which mark ciphertext with an "OBF:" prefix. Directories must
 * be set through setEtcDir, setTempDir or initDirs before files are derived from them, and
 * getGlobals asserts that a load has already run.
 */
package ss.supersync;

import BlowfishJ.BlowfishEasy;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Element;

import ss.automate.AutomateManager;
import ss.dao.WindowSettings;
import ss.filters.FilterGroup;
import ss.filters.TrackFilter;
import ss.filters.TrackFilterManager;
import ss.gui.FontConstants;
import ss.gui.SuperSyncApp;
import ss.gui.tables.TrackTableManager;
import ss.license.LicenseManager;
import ss.net.BonjourListener;
import ss.platform.Platform;
import ss.server.UploadFilter;
import ss.server.credentials.UserListFile;
import ss.tracks.TrackElement;
import ss.tracks.TrackElementManager;
import ss.util.NuUtils;
import ss.util.PlatformUtils;
import ss.util.i18n.Dictionary;
import ss.util.log.DebugLog;
import ss.util.log.Log;
import ss.util.shop.FileShop;
import ss.util.shop.ProxyShop;
import ss.util.shop.xml;

public class Globals implements Cloneable, SuperSyncConstants, Version, FontConstants {

  /**
   * Key characters for the shared Blowfish cipher below; every "OBF:" value written by encrypt can
   * only be read back by decrypt with this same key.
   */
  static char[] bfp = { 'K','E','Y','_','P','L','A','C','E','H','O','L','D','E','R'};
  /**
   * One static cipher shared by every instance; in the code shown, only encrypt and decrypt use
   * it.
   */
  static BlowfishEasy blowFish = new BlowfishEasy(bfp);
  /**
   * Channel value for the tinted highlight colors, used both in the field initialisers and in
   * setDefaultTrackTableColors, so the two stay identical.
   */
  static final int colorConst = 0xCC;
  /**
   * Static and initially true; only setDemo changes it, and licenseChanged drives setDemo from the
   * license state.
   */
  public static boolean demo = true;

  /**
   * tempDir is set by setTempDir, etcDir by setEtcDir or initDirs, and logDir by setLogDir or, on
   * Linux only, by initDirs; their getters assert they are set.
   */
  private static File tempDir = null;
  private static File etcDir = null;
  private static File logDir = null;
  /**
   * Created lazily by getSitesDir under etcDir and cached after the first call.
   */
  private static File sitesDir;

  /**
   * Set by setAppDir, or by initDirs to the process working directory when still null; etcDir
   * defaults to its "etc" child.
   */
  static File appDir = null;
  public static boolean quitting = false;

  /**
   * Built when the class loads, so getInstance never returns null; setGlobals may replace it, and
   * getGlobals additionally asserts that a load has happened.
   */
  static Globals globals = new Globals();
  public static Globals getInstance() {
    return globals;
  }

  /**
   * Cached result of getHTMLDir, or the directory given to setHtmlDir.
   */
  private static File html = null;

  /**
   * Each window key is both the preference key under which saveGUISettings stores that window's
   * geometry and the name winToIndex looks up.
   */
  public final static String
  kMainWin = "Main",
  kPrefsWin = "Prefs",
  kLogWin = "Log",
  kTransferWin = "Transfer",
  kLibraryInfoWin = "LibInfo",
  kRescanLocalWin = "RescanLocal",
  kOverviewWin = "OverView",
  kHelpWin = "Help",
  kFindArt = "FindArt";
  /**
   * Position in this array is the index into windowSettings used by winToIndex, saveBounds,
   * restoreBounds and the load and save loops; the stored keys are names, so reordering changes
   * only in-memory indices.
   */
  public final static String[] kWinList = { kMainWin, kPrefsWin, kLogWin, kTransferWin, kRescanLocalWin,kHelpWin,kFindArt,kLibraryInfoWin,kOverviewWin};


  /**
   * Static and shared; setCharEncoding resets it to UTF-8 whatever argument it receives.
   */
  public static String CHAR_ENCODING = "UTF-8";    // default charset encoding

  int volume = 75;
  boolean loadDefaultLibrary = true;
  boolean rescanLocalOnStartup = false;
  boolean rescanRemoteOnStartup = false;
  boolean hideRemoteSynched = true;
  public long installDate = 0;
  private String lastLocalDatFile = null;
  private String lastRemoteDatFile = null;
  /**
   * Divider weights keyed by caller-chosen strings; loadGUISettings replaces the whole table with
   * what the store returns, and no entry is copied when the object is cloned.
   */
  Hashtable<String,int[]> sashWeights = new Hashtable<String,int[]>();

  public String cloudType = "";
  /**
   * Default highlights: white for local tracks, (0xCC,0xCC,0xFF) for remote and (0xCC,0xFF,0xCC)
   * for synced; setDefaultTrackTableColors recomputes all three from the highlight flags.
   */
  public RGB localColor = new RGB(0xff, 0xff, 0xff);
  public RGB remoteColor = new RGB(colorConst, colorConst, 0xff);
  public RGB syncColor = new RGB(colorConst, 0xff, colorConst);

  public boolean doStartupLibraryCheck = true;
  public boolean openLibOverviewAtStartup = true;

  public boolean remoteAdmin = false;
  public boolean remoteRescan = true;
  public boolean daapEnabled = false;
  public int daapPort = 5364;
  public String m3uPlaylistDirectory = "";

  /**
   * Persisted as the "uploadfilters" section by saveUploadSettings and loadUploadSettings; clone
   * gives the copy its own instance.
   */
  public UploadFilter uploadFilter = new UploadFilter();
  private RGB headerColor = new RGB(224, 238, 238);
  private RGB statusColor = new RGB(236, 250, 250);

  public boolean colorBadRed = false;
  /**
   * One flag per FilterGroup; load and save walk FilterGroup.values() with a running counter, so
   * index i belongs to the i-th enum constant.
   */
  boolean [] treeExpanded = new boolean[FilterGroup.size()];

  public boolean showArtwork = false;
  public boolean showFilters = true;
  public boolean showPlaylists = true;
  public boolean showInfoCanvas = true;
  private String lastRemoteFileDir = "";
  String userName;  // current user


  public int networkTimeoutSeconds = 300;

  /**
   * Only the user and password are stored encrypted; getIPhoneUser substitutes "root" for an empty
   * or null user.
   */
  private String iPhoneHostPort = "";
  private String iPhoneUser = "";
  private String iPhonePass = "";
  private String iPhoneXferMode = "USB";

  /**
   * Static, so every Globals instance, clones included, shares one set of window geometry; a null
   * slot means no saved geometry for that window.
   */
  static WindowSettings[] windowSettings = new WindowSettings[kWinList.length];

  public boolean useParentPath = true;

  public final static boolean
    kuploadParentPath = true,
    kuploadPlaycount = true,
    kuploadRatings = true,
    kuploadPlaylists = true;

  /**
   * Each upload flag starts from the public constant of the same name, which also documents its
   * default.
   */
  private boolean uploadParentPath = kuploadParentPath;
  boolean uploadPlaycount = kuploadPlaycount;
  boolean uploadRatings = kuploadRatings;
  boolean uploadPlaylists = kuploadPlaylists;
  private boolean uploadModifyPlaylists = false;

  public boolean avoidDuplicates = true;

  public boolean uploadTrash = false;
  public boolean remoteEmptyTrash = false;
  public boolean deletePlaylists = false;

  public boolean uploadReplaceMetaData = false;
  private boolean showSplash = true;
  boolean doFirstTimeWizard = false;
  /**
   * Persisted as is; getUPnPID regenerates it whenever it is not exactly ten characters, which
   * includes the empty default.
   */
  private String UPnPID = "";
  boolean useUPnP = false;
  /**
   * Comma-style integer lists kept as strings so they can be written to the store unchanged; the
   * getters parse them with xml.intsFromString.
   */
  String trackTableWidths = "";
  String transferTableWidths = "";
  public TrackTableManager trackTableManager;
  private int webMaxItems = 4500;


  public boolean useCanonicalPath = false;
  private boolean autoRescanArt = false;
  /**
   * Not range-checked by the setter or by load; whatever integer the store holds is used.
   */
  private int concurrentFileTransfers = 6;
  String ffmpegPath = "";
  String ffprobePath = "";
  public String licenseCode = "";
  public String licenseUser = "";

  /**
   * Parses the string form that setTrackTableWidths produced; persisted under "songTableWidths".
   */
  public int[] getTrackTableWidths() {
    return xml.intsFromString(trackTableWidths);
  }

  public boolean getAvoidDuplicates() {
    return avoidDuplicates;
  }

  public void setAvoidDuplicates(boolean b) {
    avoidDuplicates = b;
  }

  public void setTrackTableWidths(int[] i) {
    trackTableWidths = xml.intsToString(i);
  }

  public int[] getTransferTableWidths() {
    return xml.intsFromString(transferTableWidths);
  }

  public void setTransferTableWidths(int[] i) {
    transferTableWidths = xml.intsToString(i);
  }

  int minDriveSpace = 50;

  public int getMinDriveSpace() {
    return minDriveSpace;
  }

  public void setMinDriveSpace(int minDriveSpace) {
    this.minDriveSpace = minDriveSpace;
  }

  /**
   * load accepts a cached value only when it is exactly ten characters, and saveUserSettings
   * writes it only when non-null.
   */
  public String cid = null;
  boolean debug = false;
  public boolean showIDs = false;
  String tmpDir = "tmp";
  /**
   * -1 by default; neither load nor saveUserSettings touches it.
   */
  private int maxSourceItems = -1;
  public boolean firstTimeNewVersion = false;
  boolean doubleClickPlays = true;
  public String libraryName = "SuperSync";
  public int listenPort = 5360;
  public boolean enableServer = false;
  public boolean uploadTracks = true;
  public boolean highlightSynced = true;
  public boolean highlightRemote = true;
  private boolean checkITunesOnStartup = false;

  /**
   * setFileMode keeps it within 1 to 3; load passes 2 as the default when the key is absent.
   */
  public int fileMode = 2;
  String lastVersion = "";
  /**
   * Captures the stack trace of whoever constructed this instance; inspect lists it through its
   * toString because Exception is not Comparable.
   */
  private Exception created = new Exception();
  /**
   * One debug flag per entry of kEventNames, in the same order; saveMoreSettings and
   * loadMoreSettings pair flag x with name kEventNames[x].
   */
  public boolean[] moreDebug = new boolean[kEventNames.length];

  /**
   * No bounds check: an index outside kEventNames throws ArrayIndexOutOfBoundsException.
   */
  public boolean more(int typ) {
    return moreDebug[typ];
  }

  /**
   * Each of these wrappers reads a fixed index of moreDebug, so the indices must keep matching the
   * order of kEventNames.
   */
  public boolean moreITunes() {
    return more(6);
  }

  public boolean moreBonjour() {
    return more(4);
  }

  public boolean moreServer() {
    return more(2);
  }

  public boolean moreAppleScript() {
    return more(8);
  }

  public boolean moreClient() {
    return more(1);
  }

  public boolean morePlayer() {
    return more(5);
  }

  public boolean moreTransfer() {
    return more(3);
  }

  public boolean moreTivo() {
    return more(7);
  }

  /**
   * Besides storing the flag, indices 4 and 8 are pushed straight into BonjourListener and
   * PlatformUtils.maxDebug, so those subsystems see the change at once; loadMoreSettings goes
   * through here, so loaded values reach them as well.
   */
  public void setMore(int id, boolean value) {
    moreDebug[id] = value;
    switch (id) {
      case 4:
        BonjourListener.setDebug(value);
        break;
      case 8:
        PlatformUtils.maxDebug = value;
        break;
      default:
        break;
    }
  }

  public void setMoreAppleScript(boolean b) {
    setMore(8, b);
  }

  public boolean getMore(int id) {
    return moreDebug[id];
  }

  /**
   * Only 0 and 1 are stored; any other value is ignored, but the colors are still reassigned for
   * the current scheme, so setColorScheme(5) with scheme 1 still resets the header to
   * (220,220,221) and the status color to (236,250,250).
   */
  public void setColorScheme(int i) {
    if(i >= 0 && i < 2)
      colorScheme = i;
    switch (getColorScheme()) {
      case 0:
        headerColor = new RGB(207, 234, 254);
        statusColor = new RGB(236, 250, 250);
        break;
      case 1:
        headerColor = new RGB(220, 220, 221);
        statusColor = new RGB(236, 250, 250);
        break;
      default:
        break;
    }
  }

  public int getColorScheme() {
    return colorScheme;
  }

  public boolean colorSchemeBlue() {
    if(getColorScheme() == 0)
      return true;
    return false;
  }

  public boolean colorSchemeGray() {
    if(getColorScheme() == 1)
      return true;
    return false;
  }

  /**
   * Classpath resource paths chosen by scheme; a scheme value other than 0 or 1 yields null, which
   * callers must handle.
   */
  public String getFooterTile() {
    switch (getColorScheme()) {
      case 0:
        return "/resources/tile5.png";
      case 1:
        return "/resources/tile8.png";
      default:
        return null;
    }
  }

  public String getHeaderTile() {
    switch (getColorScheme()) {
      case 0:
        return "/resources/tile5.png";
      case 1:
        return "/resources/tile7.png";
      default:
        return null;
    }
  }

  public String getStatusTile() {
    switch (getColorScheme()) {
      case 0:
        return "/resources/tile9.png";
      case 1:
        return "/resources/tile2.png";
      default:
        return null;
    }
  }

  /**
   * Both data files sit directly in etcDir; if etcDir is still null, java.io.File resolves the
   * name against the working directory instead.
   */
  public File getLocalDataFile() {
    return new File(etcDir,"local.dat");
  }

  public File getRemoteDataFile() {
    return new File(etcDir,"remote.dat");
  }

public String getMainLibraryPath() {
  return "";
}

public void setMainLibraryPath(String s) {
}

  public void dispose() {
  }

  // returns true if either highlight setting changed
 public boolean setDefaultTrackTableColors(boolean colorSync,boolean colorRemote) {
    // changed compares against the old flags before they are overwritten. The colors are
    // reassigned either way, and localColor is always reset to white.
    boolean changed = colorSync != this.highlightSynced || colorRemote != this.highlightRemote;
    this.highlightSynced = colorSync;
    this.highlightRemote = colorRemote;
    this.localColor = new RGB(255,255,255);
    if(highlightSynced)
      syncColor = new RGB(colorConst,255,colorConst);
    else
      syncColor = new RGB(255,255,255);
    if(highlightRemote)
      remoteColor = new RGB(colorConst,colorConst,255);
    else
      remoteColor = new RGB(255,255,255);
    return changed;
  }

  /**
   * The table manager exists only with a GUI; headless instances keep it null, which is why load
   * and saveUserSettings reach the GUI settings code only when not headless.
   */
  public Globals() {
    if(!Platform.isHeadless()) {
      trackTableManager = new TrackTableManager();
    }
  }


  /**
   * Copies the channels so a clone does not share RGB objects with its source.
   */
  RGB newRGB(RGB in) {
    return new RGB(in.red,in.green,in.blue);
  }


  /**
   * Compares every declared field, static ones included, of two instances by reflection, logging
   * mismatches instead of throwing. Values that are not Comparable are compared through toString,
   * a pair where only one side is null is logged separately, and any exception is logged per field
   * so the loop continues.
   */
  private void checkCopy(Globals g1,Globals g2) {
    Class<? extends Globals> c = g1.getClass();
    Field[] f = c.getDeclaredFields();
    for(int x=0; x < f.length; x++) {
      String fn = f[x].getName();
      Class<? extends Field> fc = f[x].getClass();
      try {
        Object o1 = f[x].get(g1);
        Object o2 = f[x].get(g2);

        if(o1 instanceof Hashtable) {
          o1 = inspectHash((Hashtable<?, ?>) o1);

        } else {
          if(!(o1 instanceof Comparable<?>)) {
            o1 = o1.toString();
            o2 = o2.toString();
          }
          Comparable<?> c1 = (Comparable<?>)o1;
          Comparable<?> c2 = (Comparable<?>)o2;
          if(c1 != null && c2 != null) {
            boolean equal = c1.equals(c2);
            if(!equal) {
              log.println(fn+" Not equal! "+o1+" != "+o2);
            }
          } else {
            if(c1 != c2) {
              log.println(fn+"Null ? "+o1+" != "+o2);
            }
          }

        }
      } catch(Exception ie) {
        log.report(ie," compare failed: "+ie.toString()+" class:"+fn);
      }
    }

  }
  /**
   * Keys are cast to String, so a non-String key throws ClassCastException, which inspect catches
   * and logs. For a table holding a=1 the result is "HashMap:  a=1," in the table's iteration
   * order; null gives "null".
   */
  public static String inspectHash(Hashtable<?, ?> t) {
    if(t == null)
      return "null";
    String out = "HashMap: ";
    Iterator<?> keyIt = t.keySet().iterator();
    while(keyIt.hasNext()) {
      String key = (String)keyIt.next();
      Object o = t.get(key);
      out += " "+key+"="+o+",";
    }
    return out;
  }


  /**
   * Builds one name=value entry per declared field, sorts the entries alphabetically and appends
   * br after each, then appends the license manager's own dump. With br set to a newline this
   * yields one sorted setting per line.
   */
  public String inspect(String br) {
    ArrayList<String> list = new ArrayList<String>();

    Class<? extends Globals> c = this.getClass();
    Field[] f = c.getDeclaredFields();
    for(int x=0; x < f.length; x++) {
      String fn = f[x].getName();
      // The match is case-insensitive and on the field name, so iPhonePass and lastCloudPass are
      // left out, and so is saveLastCloudPass.
      if(fn.toLowerCase().contains("pass"))
        continue;

      Class<? extends Field> fc = f[x].getClass();
      try {

        Object o1 = f[x].get(this);

        if(fn.equals("hotkeys")) {
          continue;
        }

        if(o1 instanceof Hashtable) {
          o1 = inspectHash((Hashtable<?, ?>) o1);
          list.add(new String(fn+"="+o1));
        } else {
          // A null value is rendered as the text null so the entry is still listed.
          if(o1 == null)
            o1 = "null";
          if(!(o1 instanceof Comparable<?>)) {
            o1 = o1.toString();
          }
          list.add(new String(fn+"="+o1));
        }
      } catch(Exception ie) {
        log.report(ie,fn+" inspect failed: "+ie.toString()+" class:"+fc);
      }
    }

    String out = "";
    // getDeclaredFields has no guaranteed order, so sorting keeps the output stable from run to
    // run.
    Collections.sort(list);
    for(int x=0; x < list.size(); x++) {
      out += list.get(x);
      out += br;
    }
    out += LicenseManager.getInstance().inspect(br);

    return out;
  }

  /**
   * super.clone gives a shallow copy; the following steps give the copy its own color objects (SWT
   * only), proxy settings, upload filter, track table manager and meta set. Arrays and tables not
   * named here, such as sashWeights, hotKeys, sortOrder, treeExpanded and moreDebug, stay shared
   * with the source.
   */
  @Override
  public Object clone() {
    Globals src = this;
    Globals dst;
    try {
        dst = (Globals)super.clone();
    } catch(CloneNotSupportedException cne) {
      dst = new Globals();
    }

    if(Platform.isSWT()) {
      dst.headerColor = newRGB(headerColor);
      dst.localColor = newRGB(localColor);
      dst.syncColor = newRGB(syncColor);
      dst.headerColor = newRGB(headerColor);
      dst.statusColor = newRGB(statusColor);
    }


    dst.proxySettings = (ProxyShop)proxySettings.clone();

    dst.uploadFilter = (UploadFilter) uploadFilter.clone();
    if(!Platform.isHeadless()) {
      // windowSettings is static, so replacing it with element-wise copies changes the array every
      // Globals instance sees, not only the clone.
      windowSettings = windowSettings.clone();

      for(int x=0; x < kWinList.length; x++) {
        if(windowSettings[x] != null) {
          windowSettings[x] = (WindowSettings) windowSettings[x].clone();
        }
      }
    }


    if(!Platform.isHeadless()) {
      if(src.trackTableManager != null)
        dst.trackTableManager = (TrackTableManager)src.trackTableManager.clone();
    }

    // HashSet.clone is shallow: the copy is a separate set holding the same TrackElement objects,
    // so adding or removing elements does not affect the source.
    dst.metaDataToCheck = (HashSet<TrackElement>) src.metaDataToCheck.clone();
    return dst;
  }

  @Override
  public void finalize() {
  }


  /**
   * Initialised from the file.separator system property, but setPATH_SEPARATOR can overwrite it
   * for every caller, because the field is static.
   */
  public static String PATH_SEPARATOR = System.getProperty("file.separator");

  public ProxyShop proxySettings = new ProxyShop();


  public Vector<Object>  sortOrder = new Vector<Object> ();

  public void initDefaultAccelerators() {}

  final int NULL_ACCELERATOR = 0;
  /**
   * Method getCharEncoding.
   * @return String
   */
  public String getCharEncoding() {
    return CHAR_ENCODING;
  }

  /**
   * Method setCharEncoding.
   * @param charEncoding ignored, the encoding is always UTF-8
   */
  public void setCharEncoding(String charEncoding) {
    // The argument is not used; the encoding is forced back to UTF-8.
    CHAR_ENCODING = "UTF-8";
  }

  private boolean checkForUpdates = true;
  public Hashtable<?,?> hotKeys = new Hashtable<Object,Object>();
  public boolean autoOpenTransferDialog = true;
  public boolean autoClearSuccess = false;

  /**
   * Method getCheckUpdate.
   * @return boolean
   */
  public boolean getCheckUpdate() {
    return checkForUpdates;
  }

  /**
   * Method setCheckUpdate.
   * @param checkUpdate
   */
  public void setCheckUpdate(boolean checkUpdate) {
    this.checkForUpdates = checkUpdate;
  }

  public boolean isDebug() {
    return debug;
  }
  /**
   * Static logger used by checkCopy and inspect to report per-field failures.
   */
  private static Log log = Log.getLog("GUI-Globals");
  /**
   * Sets the debug.
   * @param debug The debug to set
   */

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  /**
   * Method getHotKeys.
   * @return Hashtable
   */
  public Hashtable<?, ?> getHotKeys() {
    return hotKeys;
  }

  /**
   * Method setHotKeys.
   * @param hotKeys
   */
  public void setHotKeys(Hashtable<?, ?> hotKeys) {
    this.hotKeys = hotKeys;
  }


  /**
   * Method isLoadDefaultLibrary.
   * @return boolean
   */

  public boolean isLoadDefaultLibrary() {
    return loadDefaultLibrary;
  }

  /**
   * Method setLoadDefaultLibrary.
   * @param loadDefaultLibrary
   */

  public void setLoadDefaultLibrary(boolean loadDefaultLibrary) {
    this.loadDefaultLibrary = loadDefaultLibrary;
  }

  /**
   * Method getLocalColor.
   * @return RGB
   */

  public RGB getLocalColor() {
    return this.localColor;
  }

  /**
   * Method setLocalColor.
   * @param localColor
   */

  public void setLocalColor(RGB localColor) {
    this.localColor = localColor;
  }

  public void setMaxSourceItems(int maxSourceItems) {
    this.maxSourceItems = maxSourceItems;
  }


  public int getNULL_ACCELERATOR() {
    return NULL_ACCELERATOR;
  }

  /**
   * Method getPATH_SEPARATOR.
   * @return String
   */

  public String getPATH_SEPARATOR() {
    return PATH_SEPARATOR;
  }

  /**
   * Method setPATH_SEPARATOR.
   * @param path_separator
   */

  public void setPATH_SEPARATOR(String path_separator) {
    PATH_SEPARATOR = path_separator;
  }

  /**
   * Method getProxySettings.
   * @return ProxyShop
   */
  public ProxyShop getProxySettings() {
    return proxySettings;
  }

  public RGB getRemoteColor() {
    return this.remoteColor;
  }

  public void setRemoteColor(RGB remoteColor) {
    this.remoteColor = remoteColor;
  }

  /**
   * Method isRescanLocalOnStartup.
   * @return boolean
   */

  public boolean isRescanLocalOnStartup() {
    return rescanLocalOnStartup;
  }

  /**
   * Method setRescanLocalOnStartup.
   * @param rescanLocalOnStartup
   */

  public void setRescanLocalOnStartup(boolean rescanLocalOnStartup) {
    this.rescanLocalOnStartup = rescanLocalOnStartup;
  }

  public int[] getSashWeights(String key) {
    return sashWeights.get(key);
  }
  public void putSashWeights(String key,int[] w) {
    sashWeights.put(key,w);
  }

  /**
   * Method getShowIDs.
   * @return boolean
   */

  public boolean getShowIDs() {
    return showIDs;
  }

  /**
   * Method setShowIDs.
   * @param showIDs
   */

  public void setShowIDs(boolean showIDs) {
    this.showIDs = showIDs;
  }

  /**
   * Method isShowWelcome.
   * @return boolean
   */

  public boolean isShowWelcome() {
    return showSplash;
  }

  /**
   * Method setShowWelcome.
   * @param showWelcome
   */

  private void setShowWelcome(boolean showWelcome) {
    this.showSplash = showWelcome;
  }

  /**
   * Method getSyncColor.
   * @return RGB
   */

  public RGB getSyncColor() {
    return this.syncColor;
  }

  /**
   * Method setSyncColor.
   * @param syncColor
   */

  public void setSyncColor(RGB syncColor) {
    this.syncColor = syncColor;
  }

  /**
   * Method getVolume.
   * @return int
   */

  public int getVolume() {
    return volume;
  }

  /**
   * Method setVolume.
   * @param volume
   */

  public void setVolume(int volume) {
    // Clamps to 0 through 100, so -5 becomes 0 and 150 becomes 100; loadGUISettings goes through
    // here, so out-of-range stored volumes are clamped too.
    if (volume < 0)
      volume = 0;
    if (volume > 100)
      volume = 100;
    this.volume = volume;
  }

  /**
   * Method getHeaderColor.
   * @return RGB
   */
  public RGB getHeaderColor() {
    return headerColor;
  }


  /**
   * Method getStatusColor.
   * @return RGB
   */
  private RGB getStatusColor() {
    return statusColor;
  }

  /**
   * saveUserSettings writes Dictionary.selectedLanguage under "language", not this field.
   */
  String selectedEncoding = "UTF-8";
  String selectedLanguage = "en"; // default

  /**
   * Method getSelectedEncoding.
   * @return String
   */
  public String getSelectedEncoding() {
    return selectedEncoding;
  }

  /**
   * Method getSelectedLanguage.
   * @return String
   */
  public String getSelectedLanguage() {
    return selectedLanguage;
  }

  /**
   * Method getSortOrder.
   * @return Vector
   */

  public Vector<Object>  getSortOrder() {
    return sortOrder;
  }

  public boolean showErrors = true;
  public boolean openBrowserExtern = false;

  public boolean isOpenBrowserExtern() {
    return openBrowserExtern;
  }

  public boolean useUPnP() {
    return useUPnP;
  }
  public void setUseUPnP(boolean t) {
    useUPnP = t;
  }
  /**
   * Synchronized so that concurrent callers cannot each generate a different ID. Ten random bytes
   * are masked to 0..255, giving one or two hex digits each; a single digit is padded with "0",
   * and the resulting 20 characters are cut to the first 10, so only the first five bytes count.
   * Bytes 0x0a, 0xff, 0x01, 0x20, 0x7c give "0aff01207c".
   */
  public synchronized String getUPnPID() {
    if(UPnPID.length() != 10) {
      Random rand = new Random();
      rand.setSeed(System.currentTimeMillis());
      byte[] b = new byte[10];
      rand.nextBytes(b);
      String temp = "";
      for(int x=0; x < b.length; x++) {
        String c = Integer.toHexString(b[x]&0xff);
        if(c.length() == 1)
          temp += "0";
        if(c.length() > 2)
          c = "AE";
        temp += c;
      }
      UPnPID = temp.substring(0,10);
    }
    return UPnPID;
  }

  /**
   * Method isShowErrors.
   * @return boolean
   */

  public boolean isShowErrors() {
    return showErrors;
  }

  public int getMaxSourceItems() {
    return maxSourceItems;
  }

  /**
   * Method setHeaderColor.
   * @param headerColor
   */

  public void setHeaderColor(RGB headerColor) {
    this.headerColor = headerColor;
  }

  /**
   * Method setStatusColor.
   * @param c
   */
  private void setStatusColor(RGB c) {
    statusColor = c;
  }

  /**
   * Method setOpenBrowserExtern.
   * @param openBrowserExtern
   */

  public void setOpenBrowserExtern(boolean openBrowserExtern) {
    this.openBrowserExtern = openBrowserExtern;
  }


  /**
   * Method setSelectedEncoding.
   * @param selectedEncoding
   */

  public void setSelectedEncoding(String selectedEncoding) {
    this.selectedEncoding = selectedEncoding;
  }

  /**
   * Method setSelectedLanguage.
   * @param selectedLanguage
   */

  public void setSelectedLanguage(String selectedLanguage) {
    this.selectedLanguage = selectedLanguage;
  }

  /**
   * Method setShowErrors.
   * @param showErrors
   */

  public void setShowErrors(boolean showErrors) {
    this.showErrors = showErrors;
  }

  /**
   * Method setSortOrder.
   * @param sortOrder
   */

  public void setSortOrder(Vector<Object>  sortOrder) {
    this.sortOrder = sortOrder;
  }

  /**
   * Method isRescanRemoteOnStartup.
   * @return boolean
   */

  public boolean isRescanRemoteOnStartup() {
    return rescanRemoteOnStartup;
  }

  /**
   * Method setRescanRemoteOnStartup.
   * @param rescanRemoteOnStartup
   */

  public void setRescanRemoteOnStartup(boolean rescanRemoteOnStartup) {
    this.rescanRemoteOnStartup = rescanRemoteOnStartup;
  }

  /**
   * Only values carrying the "OBF:" prefix are decrypted, with the four prefix characters stripped
   * first; anything else, null included, is returned unchanged, so plain values already in the
   * file still load.
   */
  private static String  decrypt(String  s) {
    if(s != null && s.startsWith("OBF:")) {
        s = s.substring(4,s.length());
        s = blowFish.decryptString(s);
    }
    return s;
  }
  /**
   * null and "" pass through without the prefix, so decrypt leaves them alone; any other value
   * becomes "OBF:" plus ciphertext, which decrypt reverses.
   */
  private static String  encrypt(String s) {
    if(s != null && !s.equals("")) {
        String v = blowFish.encryptString(s);
        return "OBF:"+v;
    }
    return s;
  }

  /**
   * Set by both the instance load and the static load; getGlobals asserts it so that the shared
   * instance is not read before preferences are applied.
   */
  static boolean firstLoad = false;

  /**
   * Each setting falls back to its current field value when the key is absent. Filters are applied
   * first; the highlight flags are then turned into colors by setDefaultTrackTableColors.
   * setColorScheme runs after the stored header and status colors are read and assigns the
   * scheme's own colors, so the scheme's values are the ones left.
   */
  public void loadGUISettings(xml store) {
    loadFilters(store);

    headerColor = store.loadColor("headerColor",headerColor);
    statusColor = store.loadColor("statusColor",statusColor);

    this.doubleClickPlays = true;
    this.showIDs = store.getBoolean("showIDs",showIDs);

    highlightSynced = store.getBoolean("highlight_synced",highlightSynced);
    highlightRemote = store.getBoolean("highlight_remote",highlightRemote);
    colorBadRed = store.getBoolean("colorBadRed",false);
    this.setDefaultTrackTableColors(highlightSynced,highlightRemote);

    setVolume(store.getInt("volume",volume));
    // setSyncAction throws NumberFormatException for a stored value outside 1 to 3, and that
    // exception leaves this method and load unfinished.
    this.setSyncAction(store.getInt("syncMode",syncMode));
    this.setColorScheme(store.getInt("colorScheme",colorScheme));

    // An empty stored value clears the slot, so restoreBounds then reports no saved geometry for
    // that window.
    for(int x=0; x < kWinList.length; x++) {
      String winSetting = store.get(kWinList[x]);
      if(winSetting.length() > 0) {
        windowSettings[x] = store.windowSettingsFromString(winSetting);
      } else {
        windowSettings[x] = null;
      }
    }
    showSplash = store.getBoolean("showSplash",showSplash);
    showMenuIcons = store.getBoolean("showMenuIcons2",showMenuIcons);
    autoCloseDialogs = store.getBoolean("autoClose",autoCloseDialogs);
    openBrowserExtern = store.getBoolean("openBrowserExtern",openBrowserExtern);

    int x = 0;
    // Keys are "treeExpanded_" plus the xmlName of the group name; every tree defaults to expanded
    // when its key is missing.
    for(FilterGroup g : FilterGroup.values()) {
      treeExpanded[x] = store.getBoolean("treeExpanded_"+xmlName(g.name),true);
      x++;
    }

    autoOpenTransferDialog = store.getBoolean("autoOpenTransferDialog",autoOpenTransferDialog);
    autoClearSuccess = store.getBoolean("autoClearSuccess",autoClearSuccess);
    // Requires trackTableManager, which exists only when not headless; load checks this before
    // calling here.
    this.trackTableManager.load(store);

    this.trackTableWidths = store.getValue("songTableWidths","");
    this.transferTableWidths = store.getValue("transferTableWidths","");

    sashWeights = store.loadSashWeights();

    showPlaylists = store.getBoolean("showPlaylists",showPlaylists);
    showArtwork = store.getBoolean("showArtwork",showArtwork);
    showFilters = store.getBoolean("showFilters2",showFilters);

    iPhoneHostPort = store.getValue("iPhoneHostPort",iPhoneHostPort);
    iPhoneUser = decrypt(store.getValue("iPhoneUser",iPhoneUser));
    iPhonePass = decrypt(store.getValue("iPhonePass",iPhonePass));
    iPhoneXferMode = store.getValue("iPhoneXferMode",iPhoneXferMode);
    // The font size is stored as an enum constant name; a missing or unknown name makes valueOf
    // throw, and the choice falls back to Normal.
    try {
      String fsc = store.getValue("fontSizeChoice",FontSizeChoice.Normal.name());
      DebugLog.println("Load Font Size:"+fsc);
      fontSize = FontConstants.FontSizeChoice.valueOf(FontConstants.FontSizeChoice.class,fsc);
    } catch (Throwable th) {
      fontSize = FontConstants.FontSizeChoice.Normal;
      th.printStackTrace();
    }
  }


  /**
   * Each key defaults to the field's current value, so absent keys leave settings as they were,
   * except avoidDuplicates and fileMode, which use literal defaults of true and 2. Nested loaders
   * (automation, proxy, debug flags and upload filters) read from the same store, and GUI settings
   * follow only when a GUI is running.
   */
  public void load(xml store) {
    firstLoad = true;
    this.debug = store.getBoolean("debug",this.debug);
    this.checkForUpdates = store.getBoolean("checkForUpdates",this.checkForUpdates);
    this.showErrors = store.getBoolean("showErrors",this.showErrors);
    this.avoidDuplicates = store.getBoolean("avoidDuplicates",true);

    this.remoteAdmin = store.getBoolean("remoteAdmin",remoteAdmin);
    this.remoteRescan = store.getBoolean("remoteRescan",remoteRescan);

    this.doStartupLibraryCheck = store.getBoolean("doStartupLibraryCheck",doStartupLibraryCheck);
    this.openLibOverviewAtStartup = store.getBoolean("openLibOverviewAtStartup",openLibOverviewAtStartup);


    setFileMode(store.getInt("fileMode",2));
    setMinDriveSpace(store.getInt("minDriveSpace", minDriveSpace));
    concurrentFileTransfers = store.getInt("concurrentFileTransfers",concurrentFileTransfers);



    this.loadDefaultLibrary = store.getBoolean("loadOnStartup",loadDefaultLibrary);
    this.autoUpdateITunes = store.getBoolean("autoUpdateITunes",autoUpdateITunes);
    // Whatever the store held, the flag ends up true after loading.
    this.autoUpdateITunes = true;
    this.metaAllEnabled = store.getBoolean("metaAllEnabled",metaAllEnabled);
    this.metaLocalEnabled = store.getBoolean("metaLocalEnabled",metaLocalEnabled);
    this.metaRemoteEnabled = store.getBoolean("metaRemoteEnabled",metaRemoteEnabled);
    this.crcEnabled = store.getBoolean("crcEnabled",crcEnabled);
    this.daapEnabled = store.getBoolean("daapEnabled",daapEnabled);
    this.daapPort = store.getInt("daapPort",daapPort);

    // The set is cleared and rebuilt from scratch: each changeable element is enabled if its key
    // says so, defaulting to enabled for title, genre, artist, album, track and disc numbers and
    // counts, rating, composer and year, and disabled otherwise.
    metaDataToCheck.clear();
    for(int x=0; x < TrackElementManager.metaWeCanChange.length; x++) {
      TrackElement key = TrackElementManager.metaWeCanChange[x];
      boolean def = TrackElement.kTitle.equals(key) || TrackElement.kGenre.equals(key) || TrackElement.kArtist.equals(key) || TrackElement.kAlbum.equals(key) || TrackElement.kTrackNumber.equals(key) || TrackElement.kDiscNumber.equals(key) || TrackElement.kDiscCount.equals(key) || TrackElement.kTrackCount.equals(key) || TrackElement.kRating.equals(key) || TrackElement.kComposer.equals(key) || TrackElement.kYear.equals(key);
      if(store.getBoolean(xmlName("meta"+key+"Enabled"),def)) {
        metaDataToCheck.add(key);
      }
    }
    enableTranscode = store.getBoolean("enableTranscode",enableTranscode);
    enableWebServer = store.getBoolean("enableWebServer",enableWebServer);
    ffmpegPath = store.getValue("ffmpegPath",ffmpegPath);
    ffprobePath = store.getValue("ffprobePath",ffprobePath);

    this.useParentPath = store.getBoolean("useParentPath",this.useParentPath);
    uploadParentPath = store.getBoolean("uploadParentPath",uploadParentPath);
    uploadPlaycount = store.getBoolean("uploadPlaycount",uploadPlaycount);
    uploadRatings = store.getBoolean("uploadRatings",uploadRatings);
    uploadPlaylists = store.getBoolean("uploadPlaylists",uploadPlaylists);

    uploadModifyPlaylists = store.getBoolean("uploadModifyPlaylists",uploadModifyPlaylists);
    uploadTrash = store.getBoolean("uploadTrash",uploadTrash);
    uploadReplaceMetaData = store.getBoolean("uploadReplace",uploadReplaceMetaData);
    remoteEmptyTrash = store.getBoolean("remoteEmptyTrash",remoteEmptyTrash);
    deletePlaylists = store.getBoolean("deletePlaylists",deletePlaylists);

    libraryName = store.getValue("libraryName",libraryName);
    this.setLastRemoteFileDir(store.getValue("lastRemoteFileDir",this.getLastRemoteFileDir()));

    // Only a ten-character cached value is accepted; anything else leaves cid as it was.
    String cachedcid = store.getValue("CID","");
    if(cachedcid != null && cachedcid.length() == 10)
      this.cid = cachedcid;

    licenseCode = decrypt(store.getValue("licenseCode",licenseCode));
    this.webMaxItems  = store.getInt("webMaxItems",webMaxItems);
    cloudType = store.getValue("cloudType",this.cloudType);
    lastCloudUser = store.getValue("lastCloudUser",lastCloudUser);
    lastCloudPass = decrypt(store.getValue("lastCloudPass",lastCloudPass));
    saveLastCloudPass = store.getBoolean("saveLastCloudPass",saveLastCloudPass);

    this.listenPort = store.getInt("listenPort", listenPort);
    networkTimeoutSeconds = store.getInt("networkTimeoutSeconds",networkTimeoutSeconds);

    this.enableServer = store.getBoolean("enableServer", enableServer);
    this.uploadTracks = store.getBoolean("acceptUploads", uploadTracks);

    // Automation settings live in the same store, so they are loaded and saved together with these
    // preferences.
    AutomateManager.instance.load(store);

    installDate = store.getLong("installDate",installDate);
    // A missing or zero install time is replaced by the current time; saveUserSettings applies the
    // same rule before writing.
    if(installDate == 0)
      installDate = System.currentTimeMillis();

    this.checkITunesOnStartup  = store.getBoolean("checkITunesOnStartup2",checkITunesOnStartup);
    this.autoRescanArt  = store.getBoolean("autoRescanArt",autoRescanArt);

    loadProxySettings(proxySettings,store);
    loadMoreSettings(store);

    loadUploadSettings(uploadFilter,store);
    lastVersion = store.getValue("last_version","");
    // Any stored value other than the literal that saveUserSettings writes, including an empty one
    // on a first run, marks this as a first start of a new version.
    if(!lastVersion.equals("20140916"))
      this.firstTimeNewVersion = true;
    userName = store.getValue("userName",null);
    this.UPnPID = store.getValue("UPnPID","");
    this.useUPnP = store.getBoolean("useUPnP",this.useUPnP);

    this.useCanonicalPath = store.getBoolean("useCanonicalPath",this.useCanonicalPath);

    // GUI settings need both a non-headless platform and a running application instance, because
    // loadGUISettings uses the track table manager.
    if(!Platform.isHeadless() && SuperSyncApp.instance != null)
      this.loadGUISettings(store);
    m3uPlaylistDirectory = store.getValue("m3uPlaylistDirectory",m3uPlaylistDirectory);
  }

/**
 * Static so that it can be called without an instance; the user name and password are written
 * through encrypt, so they appear with the "OBF:" prefix unless they are empty.
 */
public static void saveProxySettings(ProxyShop proxySettings2, xml store) {
  Element proxy = store.newElement("proxy");
  store.saveBoolean("proxySet",proxySettings2.getEnabled(),proxy);
  store.saveString("proxyHost",proxySettings2.getHost(),proxy);
  store.saveInt("proxyPort",proxySettings2.getPort(),proxy);
  store.saveString("proxyUser",encrypt(proxySettings2.getUser()),proxy);
  store.saveString("proxyPass",encrypt(proxySettings2.getPass()),proxy);
}

public void loadProxySettings(ProxyShop proxySettings2, xml store) {
  store.getChild("proxy");
}

/**
 * Writes one boolean per event name under a "more_debug" element, in kEventNames order.
 */
public void saveMoreSettings(xml store) {
  Element elem = store.newElement("more_debug");
  for(int x=0; x < kEventNames.length; x++) {
    store.saveBoolean(kEventNames[x],moreDebug[x],elem);
  }
}
/**
 * When the section is absent the flags keep their current values; when it is present, a missing
 * name means false. Each value passes through setMore so that dependent subsystems are updated.
 */
public void loadMoreSettings(xml store) {
  Element elem = store.getChild("more_debug");
  if(elem != null) {
    for(int x=0; x < kEventNames.length; x++) {
      this.setMore(x, store.getBoolean(kEventNames[x],false,elem));
    }
  }
}


public void saveWebSearchSettings(xml store) {

}

/**
 * A null filter writes nothing; otherwise each filter index is stored under the key
 * UploadFilter.xmlName returns for it.
 */
public void saveUploadSettings(UploadFilter uploadFilters, xml store) {
  if(uploadFilters == null)
    return;

  Element section = store.newElement("uploadfilters");
  for(int x=0; x < UploadFilter.numFilters(); x++) {
    String n = UploadFilter.xmlName(x);
    boolean v = uploadFilters.getFilter(x);
    store.saveBoolean(n,v,section);
  }
}
/**
 * With no "filters" section the global filters are left as they are; inside the section a missing
 * entry switches that filter off.
 */
public void loadFilters(xml store) {
  Element section = store.getChild("filters");
  TrackFilter[] filters = TrackFilterManager.getInstance().getPossibleGlobalFilters();
  if(section != null) {
    for(int x=0; x < filters.length; x++) {
      String n = filters[x].xmlName();
      boolean v = store.getBoolean(n,false,section);
      filters[x].setGloballyFiltered(v);
    }
  }
}
/**
 * Writes every possible global filter, whether or not it is active, so loadFilters finds an entry
 * for each.
 */
public void saveFilters(xml store) {
  Element section = store.newElement("filters");
  TrackFilter[] filters = TrackFilterManager.getInstance().getPossibleGlobalFilters();
  for(int x=0; x < filters.length; x++) {
    String n = filters[x].xmlName();
    boolean v = filters[x].isGlobalFiltered();
    store.saveBoolean(n,v,section);
  }
}


/**
 * Missing entries take UploadFilter.getDefault for their index, unlike loadFilters, which uses
 * false.
 */
public void loadUploadSettings(UploadFilter uploadFilters, xml store) {
  Element section = store.getChild("uploadfilters");
  if(section != null) {
  for(int x=0; x < UploadFilter.numFilters(); x++) {
    String name = UploadFilter.xmlName(x);
    boolean v = store.getBoolean(name,UploadFilter.getDefault(x),section);
    uploadFilters.setFilter(x,v);
  }
  }
}

/**
 * Returns false when headless, for an unknown window name, or when no geometry was saved;
 * otherwise the visible flag recorded by setWindowOpen.
 */
public  boolean wasWindowOpen(String winName) {
  if(Platform.isHeadless())
    return false;
  int id = winToIndex(winName);
  if(id < 0)
    return false;

  if(windowSettings[id] != null) {
    return windowSettings[id].visible;
  } else {
    return false;
  }
}

/**
 * Linear search over kWinList returning the index or -1; a null name throws NullPointerException.
 */
static int winToIndex(String n) {
  for(int x = 0;x < kWinList.length; x++)
    if(n.equals(kWinList[x]))
        return x;
  return -1;
}
  //returns true if stored settings exist for the window
  public boolean setWindowOpen(String winName, Shell shell) {
    // A live shell is first passed to saveBounds, which creates the slot if needed, so the result
    // is then true; a null shell only marks an existing slot as closed. A disposed shell saves
    // nothing, so the result depends on whether a slot already existed.
    if(Platform.isHeadless())
      return false;
    int id = winToIndex(winName);
    if(id < 0)
      return false;

    if(shell != null)
      saveBounds(shell,winName);

    if(windowSettings[id] != null) {
      windowSettings[id].visible = shell!=null;
      return true ;
    }  else {
      return false;
    }
  }


  /**
   * Null, headless and disposed shells are ignored, and an unknown title is only reported. The
   * rectangle from getBounds is stored as is, creating the slot on first use.
   */
  public void saveBounds(Shell shell,  String title) {
    if(shell == null || Platform.isHeadless())
      return;
    if(shell.isDisposed())
      return;
    int id = winToIndex(title);
    if(id == -1) {
      DebugLog.report("saveBounds failed on "+title);
      return;
    }
    Rectangle r = shell.getBounds();
    boolean m = shell.getMaximized();
    WindowSettings ws = windowSettings[id];
    if(ws == null) {
      windowSettings[id] = new WindowSettings(r,m);
    } else {
      ws.maximized = m;
      ws.bounds = r;
    }
  }

  /**
   * Full restore of size, position and maximized state; restoreLocation below moves the window
   * only.
   */
  public boolean restoreBounds(Shell shell, String title) {
    return restoreBounds(shell,title,false);
  }

  public boolean restoreLocation(Shell shell, String title) {
    return restoreBounds(shell,title,true);
  }

  /**
   * @param positionOnly only move the window, keeping its size and maximized state.
   */
  public boolean restoreBounds(Shell shell, String title,boolean positionOnly) {
    // Returns false for a null shell, an unknown title, no saved slot or no saved rectangle. In
    // position-only mode a saved (0,0) counts as no position and the current size is kept. A full
    // restore needs positive width and height; on a single monitor a non-maximized rectangle is
    // clamped to the first monitor, so a saved 2560x1440 becomes 1920x1080 on a 1920x1080 screen.
    // The clamp changes the stored rectangle itself, so the smaller size is what later saves
    // write.
    if(shell == null)
      return false;
    int id = winToIndex(title);
    if(id == -1) {
      DebugLog.report("restore bounds failed on "+title);
      return false;
    }

    if(windowSettings[id] == null)
      return false;

    Rectangle r = windowSettings[id].bounds;
    boolean isMaximized = windowSettings[id].maximized;
    if(r == null) {
      return false;
    } else if(positionOnly) {
      if(r.x == 0 && r.y == 0)
        return false;
      Rectangle rr = shell.getBounds();
      rr.x = r.x;
      rr.y = r.y;
      shell.setBounds(rr);
      return true;
    } else if(r.width > 0 && r.height > 0) {
      int monitorCount = shell.getDisplay().getMonitors().length;
      if(monitorCount <= 1) {
        //we could have switched monitors since we saved it.. validate the size
        if(r != null && isMaximized == false) {
          Rectangle monBounds = shell.getDisplay().getMonitors()[0].getBounds();
          if (r.width > monBounds.width) {
            r.width = monBounds.width;
          }
          if (r.height > monBounds.height) {
            r.height = monBounds.height;
          }
          shell.setBounds(r);
        }
      } else {
        shell.setBounds(r);
      }
      shell.setMaximized(isMaximized);
      return true;
    }
    return false;

  }
  /**
   * Mirrors loadGUISettings key for key. showIDs is written only when true, so a false value is
   * simply absent and load then keeps the field's current value.
   */
  public void saveGUISettings(xml store) {
    assert !Platform.isHeadless();
    this.saveFilters(store);
    store.saveSashWeights(sashWeights);

    for(int x=0; x < kWinList.length; x++) {
      String wv = store.windowSettingsToString(windowSettings[x]);
      store.save(kWinList[x],wv);
    }

    store.saveBoolean("highlight_synced",this.highlightSynced);
    store.saveBoolean("highlight_remote",this.highlightRemote);
    store.saveBoolean("doubleClickPlays",doubleClickPlays);
    store.saveBoolean("openBrowserExtern",this.openBrowserExtern);
    store.saveBoolean("colorBadRed",colorBadRed);

    // Written by enum constant name, which loadGUISettings turns back into the constant with
    // valueOf.
    assert fontSize != null;
    store.saveValue("fontSizeChoice", fontSize.name());

    int x = 0;
    for(FilterGroup g : FilterGroup.values()) {
      store.saveBoolean("treeExpanded_"+xmlName(g.name),treeExpanded[x]);
      x++;
    }

    store.saveBoolean("showFilters2",showFilters);
    store.saveBoolean("showPlaylists",showPlaylists);
    store.saveBoolean("showArtwork",showArtwork);

    store.save("songTableWidths",trackTableWidths);
    store.save("transferTableWidths",transferTableWidths);

    store.saveSashWeights(this.sashWeights);

    if(this.showIDs)
      store.saveBoolean("showIDs",showIDs);

    store.saveInt("volume",volume);
    store.saveInt("colorScheme",this.colorScheme);
    store.saveBoolean("showMenuIcons2",showMenuIcons);
    store.saveBoolean("showSplash",showSplash);
    // Needs the non-null manager that only a non-headless constructor creates.
    trackTableManager.save(store);
  }

  /**
   * Any failure to open the file is turned into an IOException for the caller. Settings are then
   * written in order, including automation and GUI sections, and store.save() is the last call.
   */
  public void saveUserSettings(File f) throws IOException {
    xml store;
    try {
    store = new xml(f);
    } catch(Throwable th) {
      th.printStackTrace();
      if(th instanceof IOException)
        throw (IOException) th;
      throw new IOException("Unable to create preferences: f="+f);
    }
    Globals.saveProxySettings(proxySettings,store);
    saveUploadSettings(uploadFilter,store);
    saveMoreSettings(store);
    store.saveBoolean("showErrors",showErrors);
    store.saveBoolean("avoidDuplicates",this.avoidDuplicates);

    store.saveBoolean("remoteAdmin",remoteAdmin);
    store.saveBoolean("remoteRescan",remoteRescan);

    store.saveBoolean("doStartupLibraryCheck",doStartupLibraryCheck);
    store.saveBoolean("openLibOverviewAtStartup",openLibOverviewAtStartup);


    store.saveBoolean("loadOnStartup",this.loadDefaultLibrary);
    store.saveBoolean("autoUpdateITunes",this.autoUpdateITunes);
    store.saveBoolean("metaAllEnabled",this.metaAllEnabled);
    store.saveBoolean("metaLocalEnabled",this.metaLocalEnabled);
    store.saveBoolean("metaRemoteEnabled",this.metaRemoteEnabled);
    store.saveBoolean("crcEnabled",this.crcEnabled);
    store.saveBoolean("daapEnabled",this.daapEnabled);
    store.saveInt("daapPort",this.daapPort);
    // Writes one entry per changeable element, true or false, under the same xmlName-built key
    // that load reads, so every element's state is stored explicitly.
    for(int x=0; x < TrackElementManager.metaWeCanChange.length; x++) {
      boolean v = this.metaDataToCheck.contains(TrackElementManager.metaWeCanChange[x]);
      store.saveBoolean(xmlName("meta"+TrackElementManager.metaWeCanChange[x]+"Enabled"),v);
    }

    store.saveBoolean("enableWebServer",this.enableWebServer);
    store.saveBoolean("enableTranscode", enableTranscode);
    store.saveString("ffmpegPath", ffmpegPath);
    store.saveString("ffprobePath",ffprobePath);

    store.saveBoolean("useParentPath",this.useParentPath);
    store.saveBoolean("uploadParentPath",uploadParentPath);
    store.saveBoolean("uploadPlaycount",uploadPlaycount);
    store.saveBoolean("uploadRatings",uploadRatings);
    store.saveBoolean("uploadPlaylists",uploadPlaylists);
    store.saveBoolean("uploadTrash",uploadTrash);
    store.saveBoolean("uploadReplace",uploadReplaceMetaData);

    store.saveBoolean("remoteEmptyTrash",this.remoteEmptyTrash);
    store.saveBoolean("deletePlaylists",this.deletePlaylists);
    store.saveBoolean("uploadModifyPlaylists",this.uploadModifyPlaylists);

    // Written only when true; when absent, load keeps the current value of debug.
    if(this.debug)
      store.saveBoolean("debug",debug);
    store.saveInt("syncMode",this.syncMode);
    store.saveInt("fileMode", this.fileMode);
    store.saveInt("minDriveSpace", minDriveSpace);
    store.saveBoolean("autoClose",autoCloseDialogs);
    store.saveBoolean("checkITunesOnStartup2",this.checkITunesOnStartup);
    store.saveBoolean("autoRescanArt",this.autoRescanArt);
    AutomateManager.instance.save(store);
    store.saveInt("webMaxItems", webMaxItems);
    store.saveInt("concurrentFileTransfers", concurrentFileTransfers);
    if(installDate == 0)
      installDate = System.currentTimeMillis();
    store.saveLong("installDate", installDate);
    store.saveBoolean("checkForUpdates",checkForUpdates);
    // The language comes from Dictionary.selectedLanguage, not from selectedLanguage in this
    // class.
    store.save("language", Dictionary.selectedLanguage);
    store.saveValue("libraryName",this.libraryName);
    store.saveValue("lastRemoteFileDir", this.getLastRemoteFileDir());
    store.saveValue("licenseCode", encrypt(licenseCode));
	  store.saveInt("listenPort",this.listenPort);
	  store.saveBoolean("enableServer",this.enableServer);
	  store.saveBoolean("acceptUploads", this.uploadTracks);
	  store.saveValue("iPhoneHostPort",iPhoneHostPort);
    store.saveValue("iPhoneUser",encrypt(iPhoneUser));
    store.saveValue("iPhonePass",encrypt(iPhonePass));
    store.saveValue("iPhoneXferMode",iPhoneXferMode);

    // load compares the stored value against this same literal to set firstTimeNewVersion.
    store.saveValue("last_version","20140916");

    if(userName != null)
      store.saveValue("userName",userName);
    store.saveValue("cloudType",this.cloudType);
    store.saveValue("lastCloudUser",lastCloudUser);
    store.saveValue("lastCloudPass",encrypt(lastCloudPass));

    store.saveBoolean("saveLastCloudPass",saveLastCloudPass);

    // Calling getUPnPID rather than reading the field generates an ID on the first save, so one is
    // always written.
    store.saveValue("UPnPID",getUPnPID());
    store.saveBoolean("useUPnP", this.useUPnP);

    store.saveBoolean("useCanonicalPath", this.useCanonicalPath);

    store.saveValue("m3uPlaylistDirectory",m3uPlaylistDirectory);
    store.saveInt("networkTimeoutSeconds",networkTimeoutSeconds);

    store.saveBoolean("autoOpenTransferDialog",autoOpenTransferDialog);
    store.saveBoolean("autoClearSuccess",autoClearSuccess);
    store.saveValue("MAJOR_VERSION", "5.5");


    // GUI settings are written only with a GUI, because saveGUISettings needs the track table
    // manager.
    if(!Platform.isHeadless())
      saveGUISettings(store);
    saveWebSearchSettings(store);

    if(cid != null) {
      store.saveValue("CID", cid);
    }

    store.save();
  }

  /**
   * Resolved against etcDir through getWorkingDir, so it is meaningful only after the etc
   * directory has been set.
   */
  public static File getLicenseFile() {
    return new File(getWorkingDir(),"license");
  }




  public String getUserName() {
    return userName;
  }

  public void setUserName(String s) {
    userName = s;
  }



// Languages using specific amphersands and other characters that should not be shown as accelerators in the GUI
  public boolean shouldShowMnemonics() {
    // Mnemonics are hidden on the Mac and for Korean, Japanese and both Chinese language codes,
    // where ampersands in labels should not become accelerators.
    String lang = Dictionary.selectedLanguage;
    if(Platform.isMac() || (lang.equals("ko") || (lang.equals("ja"))) || lang.equals("zhcn") || lang.equals("zhtw"))
      return false;
    return true;
  }

  public int getSyncMode() {
    return syncMode;
  }

  public boolean isModeDownload() {
    if(syncMode == 1)
      return true;
    return false;
  }
  public boolean isModeUpload() {
    if(syncMode == 2)
      return true;
    return false;
  }
  public boolean isModeSynchronize() {
    if(syncMode == 3)
      return true;
    return false;
  }



  /**
   * Only 1, 2 and 3 are accepted; any other value throws NumberFormatException and leaves syncMode
   * unchanged.
   */
  public void setSyncAction(int i) throws NumberFormatException {
    switch (i) {
      case 1:
      case 2:
      case 3:
        syncMode = i;
        break;
      default :
        throw new NumberFormatException("bad value:" + i);
    }
  }

  public void setUseParentPath(boolean m) {
    this.useParentPath = m;
  }

  public boolean getUseParentPath() {
    return useParentPath;
  }

  /**
   * A value outside 1 to 3 leaves fileMode unchanged, and with assertions enabled raises
   * AssertionError instead.
   */
  public void setFileMode(int i) throws NumberFormatException {
    switch (i) {
    case 1:
    case 2:
    case 3:
      this.fileMode = i;
      break;
    default :
      assert(false);
  }
  }

  public String getSyncActionString() {
    return getSyncActionString(syncMode);
  }

  /**
   * Returns "Synchronize" for every argument, so the instance overload above does too.
   */
  public static String getSyncActionString(int i) {
    return "Synchronize";
  }

  /**
   * Method isAutoOpenTransferDialog.
   * @return boolean
   */

  public boolean isAutoOpenTransferDialog() {
    return autoOpenTransferDialog;
  }

  boolean autoUpdateITunes = false;
  public boolean metaAllEnabled = true;
  public boolean metaLocalEnabled = true;
  public boolean metaRemoteEnabled = true;
  public boolean crcEnabled = true;
  /** meta data we have enabled **/
  public HashSet<TrackElement> metaDataToCheck = new HashSet<TrackElement>();

  public boolean enableWebServer = true;
  public boolean enableTranscode = true;

  /**
   * Method autoUpdateITunes.
   * @return boolean
   */

  public boolean autoUpdateITunes() {
    return this.autoUpdateITunes;
  }

  /**
   * Method setAutoUpdateITunes.
   * @param b
   */

  public void setAutoUpdateITunes(boolean b) {
    this.autoUpdateITunes = b;
  }

  /**
   * Method setAutoOpenTransferDialog.
   * @param autoOpenTransferDialog
   */

  public void setAutoOpenTransferDialog(boolean autoOpenTransferDialog) {
    this.autoOpenTransferDialog = autoOpenTransferDialog;
  }


  /**
   * Method getUploadParentPath.
   * @return boolean
   */
  public boolean getUploadParentPath() {
    return uploadParentPath;
  }

  public void setUploadParentPath(boolean uploadParentPath) {
    this.uploadParentPath = uploadParentPath;
  }

  /**
   * Method getUploadPlaycount.
   * @return boolean
   */
  public boolean getUploadPlaycount() {
    return uploadPlaycount;
  }

  /**
   * Method setUploadPlaycount.
   * @param uploadPlaycount
   */

  public void setUploadPlaycount(boolean uploadPlaycount) {
    this.uploadPlaycount = uploadPlaycount;
  }

  /**
   * Method getUploadRatings.
   * @return boolean
   */

  public boolean getUploadRatings() {
    return uploadRatings;
  }

  /**
   * Method setUploadRatings.
   * @param uploadRatings
   */

  public void setUploadRatings(boolean uploadRatings) {
    this.uploadRatings = uploadRatings;
  }

  /**
   * Method getUploadPlaylists.
   * @return boolean
   */

  public boolean getUploadPlaylists() {
    return uploadPlaylists;
  }

  /**
   * Method setUploadPlaylists.
   * @param uploadPlaylists
   */

  public void setUploadPlaylists(boolean uploadPlaylists) {
    this.uploadPlaylists = uploadPlaylists;
  }

  /**
   * Method getIPhoneHostPort.
   * @return String
   */
  public String getIPhoneHostPort() {
    // Normalizes a null field to "" and stores it, so callers never get null.
    if(iPhoneHostPort == null)
      iPhoneHostPort = "";
    return iPhoneHostPort;
  }

  /**
   * Method setIPhoneHostPort.
   * @param phoneHostPort
   */

  public void setIPhoneHostPort(String phoneHostPort) {
    iPhoneHostPort = phoneHostPort;
    if(iPhoneHostPort == null)
      iPhoneHostPort = "";
  }

  /**
   * An empty or null user is replaced by "root" in the field itself, so a later saveUserSettings
   * writes "root", encrypted.
   */
  public String getIPhoneUser() {
    if(iPhoneUser == null || iPhoneUser.length() == 0)
      iPhoneUser = "root";

    return iPhoneUser;
  }

  public void setIPhoneUser(String phoneUser) {
    iPhoneUser = phoneUser;
    if(iPhoneUser == null)
      iPhoneUser = "";
  }

  /**
   * Method getIPhonePass.
   * @return String
   */
  public String getIPhonePass() {
    return iPhonePass;
  }

  /**
   * Method setIPhonePass.
   * @param phonePass
   */

  public void setIPhonePass(String phonePass) {
    iPhonePass = phonePass;
  }

  /**
   * Method isTreeExpanded.
   * @param id
   */

  public boolean isTreeExpanded(int id) {
    // id is the position of the group in FilterGroup.values(); no bounds check is done.
    return treeExpanded[id];
  }

  public void setTreeExpanded(int id,boolean expanded) {
    if(treeExpanded[id] != expanded) {
      treeExpanded[id] = expanded;
    }
  }

  /**
   * Method setUploadModifyPlaylists.
   * @param uploadModifyPlaylists
   */

  public void setUploadModifyPlaylists(boolean uploadModifyPlaylists) {
    this.uploadModifyPlaylists = uploadModifyPlaylists;
  }

  /**
   * Method isUploadModifyPlaylists.
   * @return boolean
   */

  public boolean isUploadModifyPlaylists() {
    return uploadModifyPlaylists;
  }

  /**
   * Method setIPhoneXferMode.
   * @param string
   */

  public void setIPhoneXferMode(String string) {
    this.iPhoneXferMode = string;
  }

  /**
   * Method getIPhoneXferMode.
   * @return String
   */

  public String getIPhoneXferMode() {
    return iPhoneXferMode;
  }

  /**
   * Method hideRemoteSynched.
   * @return boolean
   */
  public boolean hideRemoteSynched() {
    return hideRemoteSynched;
  }

  /**
   * Method setHideRemoteSynched.
   * @param b
   */

  public void setHideRemoteSynched(boolean b) {
    this.hideRemoteSynched = b;
  }

  public void setAutoCloseDialogs(boolean autoCloseDialogs) {
    this.autoCloseDialogs = autoCloseDialogs;
  }

  public boolean getAutoCloseDialogs() {
    return autoCloseDialogs;
  }

  public void setWebMaxItems(int webMaxItems) {
    this.webMaxItems = webMaxItems;
  }

  public int getWebMaxItems() {
    return webMaxItems;
  }

  private boolean showMenuIcons = true;
  private boolean autoCloseDialogs = false;
	private int syncMode = 3;// 1 = download 2 = upload 3 = synchronize
	private int colorScheme = 1;// 0 = blue 1 = grey

  public void setShowMenuIcons(boolean showMenuIcons) {
    this.showMenuIcons = showMenuIcons;
  }

  /**
   * Method getShowMenuIcons.
   * @return boolean
   */

  public boolean getShowMenuIcons() {
    return showMenuIcons;
  }

  public FontSizeChoice fontSize = FontSizeChoice.Normal;

  public boolean uploadArt = true;
  public boolean modifyArt = false;

  public boolean getCheckITunesOnStartup() {
    return checkITunesOnStartup;
  }

  public void setCheckITunesOnStartup(boolean b) {
    this.checkITunesOnStartup = b;
  }

  public boolean getAutoRescanArt() {
    return autoRescanArt;
  }

  public void setAutoRescanArt(boolean b) {
    this.autoRescanArt = b;
  }

  public void setConcurrentFileTransfers(int concurrentFileTransfers) {
    this.concurrentFileTransfers = concurrentFileTransfers;
  }

  public int getConcurrentFileTransfers() {
    return concurrentFileTransfers;
  }

  /**
   * metaAllEnabled acts as a master switch: when it is off every element is refused, whatever
   * metaDataToCheck holds.
   */
  public boolean enableMetaUpdate(TrackElement element) {
    if(metaAllEnabled == false)
      return false;
    return metaDataToCheck.contains(element);
  }

  //removes spaces, cuts at the first "(" and drops "#", then lowercases
  public final static String xmlName(String s) {
    // Spaces are stripped, everything from the first "(" is dropped, then every "#" and the case.
    // "Track Number" becomes "tracknumber", and "Disc # (of)" goes to "Disc#(of)", "Disc#", "Disc"
    // and finally "disc". A null argument throws NullPointerException.
    while(s.indexOf(' ') != -1)
      s = s.replaceAll(" ","");
    int c = s.indexOf("(");
    if(c != -1)
      s = s.substring(0,c);
    s = NuUtils.searchAndReplace(s,"#","");
    return s.toLowerCase();
  }

  public boolean getModifyTracks() {
    return uploadReplaceMetaData;
  }

  public String lastCloudUser = "";
  public String lastCloudPass = "";
  public boolean saveLastCloudPass = true;
  public boolean getUploadTracks() {
    return uploadTracks;
  }

  public String getLastRemoteFileDir() {
    return lastRemoteFileDir;
  }

  public void setLastRemoteFileDir(String lastRemoteFileDir) {
    this.lastRemoteFileDir = lastRemoteFileDir;
  }

  public boolean trashToPlaylist() {
    return true;
  }




/**
 * Returns etcDir, which is null until setEtcDir or initDirs has run.
 */
static public File getWorkingDir() {
  return etcDir;
}

/**
 * These assertions fire only when the JVM runs with assertions enabled; otherwise a null directory
 * is returned.
 */
static public File getTempDir() {
  assert tempDir != null;
  return tempDir;
}

static public void setLogDir(File f) {
  assert(f.exists());
  logDir = f;
}

static public File getLogDir() {
  assert logDir != null;
  return logDir;
}

/**
 * With assertions enabled, reading the shared instance before any load raises AssertionError;
 * getInstance has no such check.
 */
static public Globals getGlobals() {
  assert firstLoad;
  return globals;
}

static public void setGlobals(Globals b) {
  assert b != null;
  globals = b;
}

/**
 * Preferences and the user list are saved in separate try blocks, so a failure in the first is
 * logged and the second still runs.
 */
static public void save() {
  try {
    Globals.getGlobals().saveUserSettings(getInstance().getPrefsFile());
  } catch (Throwable th) {
    DebugLog.report(th,"Error saving prefs: "+getInstance().getPrefsFile());
    th.printStackTrace();
  }
  try {
    UserListFile.save();
  } catch (Throwable th) {
	    DebugLog.report(th,"Error saving users");
    th.printStackTrace();
  }
}
/**
 * firstLoad is set before getGlobals so that its assertion passes. A failed read of preferences is
 * only printed, and the shared instance keeps whatever values it already had; the user list is
 * loaded independently.
 */
static public Globals load() {
  assert getInstance().getPrefsFile() != null;
  firstLoad = true;
  Globals g = Globals.getGlobals();
  try {
    xml store = new xml(getInstance().getPrefsFile());
    g.load(store);
  } catch(Throwable th) { 
	  th.printStackTrace();
  }
  try {
    UserListFile.load();
  }  catch(Throwable th) {
	    DebugLog.report(th,"Error loading users");
	   th.printStackTrace();
  }
  return g;
}

/**
 * The directory is assigned even if it does not exist or is not writable; both cases are only
 * reported with a printed stack trace.
 */
static public void setTempDir(File t) {
  if(!t.exists()) {
    DebugLog.report("setTempDir setting globals:"+t.getAbsolutePath());
    (new Exception("setting globals")).printStackTrace();
  }
  tempDir = t;

  if(!FileShop.isWriteableDirectoryLocation(t)) {
    (new Exception("Warning: "+FileShop.debugIsWritable(t))).printStackTrace();
  }
}

	public void setFontSizeChoice(FontSizeChoice e) {
		this.fontSize = e;
	}

  public boolean hasFFMPEG() {
    return true;
  }

  public long getTransferLogMaxFileSize() {
    return 0;
  }

  /**
   * Tries name relative to the working directory first. On the Mac it starts from PWD when that
   * path contains "Contents", otherwise from the folder of the URL-decoded code source location,
   * then walks up to 20 ancestors and checks name inside any ancestor called Contents, and finally
   * inside the start folder. A jar at App.app/Contents/Java/app.jar starts at Contents/Java, whose
   * parent is Contents, so "MacOS" resolves to Contents/MacOS. If nothing exists, a non-existent
   * File is returned, or AssertionError is raised when assertions are on.
   */
  public File findApplicationDirectory(String name) {
    File f = new File(name);
    if(f.exists())
      return f;

    if(Platform.isMac()) {
      String t = System.getProperty("PWD"); //this is the current running directory
      File parent = null;
      if(t != null) {
        if(t.contains("Contents")) {
          parent = new File(t);
        }
      }

      if(parent == null || !parent.exists()) {
        String path = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
        String decodedPath;
		try {
			decodedPath = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			decodedPath = path;
		}
        File jar = new File(decodedPath);
        if(isBeta) {
        DebugLog.println("Parent of Jar: "+jar.getParentFile().getAbsolutePath()+" exists: "+jar.exists());
        }
        if(!jar.exists()) {
          try {
            jar = jar.getCanonicalFile();
          } catch(IOException ie) {
            ie.printStackTrace();
          }
        }
        parent = jar.getParentFile();
      }

      File test = parent;
  
        int x = 0;
        // The walk starts with the parent of the start folder, so a Contents folder that is itself
        // the start folder is covered only by the final parent/name check.
        for(x=0; x < 20; x++) {
          if(this.isBeta)
          DebugLog.println("-- "+x+" "+test.getAbsolutePath());
          test = test.getParentFile();
          if(test == null)
            break;
          if(test.getName().equals("Contents")) {
            f = new File(test,name);
            if(f.exists())
              return f;
          }
        }

        if(isBeta)
          DebugLog.println("Parent ="+parent.getAbsolutePath());
        f = new File(parent,name);
        if(f.exists()) {
          return f;
        } 

    }

    assert(false);
    DebugLog.println("Unable to find application directory '"+name+"': "+f.getAbsolutePath());
    if(isBeta) {
      (new Exception("No app "+name)).printStackTrace();
    }
    return f;
  }

  public String getFFMPEGPath() {
    return this.ffmpegPath;
  }
  public String getFFProbePath() {
    return this.ffprobePath;
  }

  public void setFFMPEGPath(String s) {
    assert s != null;
    this.ffmpegPath = s;
  }

  public void setFFProbePath(String s) {
    assert s != null;
    this.ffprobePath = s;
  }

  public File getMacOSDir() {
    return findApplicationDirectory("MacOS");
  }

  /**
   * Returns null on non-Mac or Carbon platforms and for any Throwable, including the
   * AssertionError findApplicationDirectory raises with assertions on; otherwise the File may not
   * exist.
   */
  public File getMacStoreReceipt() {
    try {
      if (!Platform.isMac() || Platform.isCarbon())
        return null;
      File f = findApplicationDirectory("_MASReceipt");
      return f;
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * The first result is cached even when it does not exist, so later calls do not search again.
   */
  public File getHTMLDir() throws IOException {
    if (html == null) {
      html = findApplicationDirectory("html");
    }
    return html;
  }

  /**
   * Cached after the first call, so a later setEtcDir does not move it.
   */
  public static File getSitesDir() {
    if(sitesDir == null) {
      sitesDir = new File(etcDir,"sites");
      if(!sitesDir.exists())
        sitesDir.mkdirs();
    }
    return sitesDir;
  }

  public String getPlaylistDir() {
    return m3uPlaylistDirectory;
  }

  /**
   * A null or missing directory clears the setting to "" rather than storing a path that does not
   * exist.
   */
  public void setPlaylistDir(File f) {
    if(f == null || !f.exists()) {
      m3uPlaylistDirectory = "";
    } else {
      m3uPlaylistDirectory = f.getAbsolutePath();
    }
  }

  public static void setHtmlDir(File f) {
    assert f.isDirectory();
    html = f;
  }

/**
 * etcDir is assigned before the write probe, so it stays set even when the exception is thrown.
 * The probe creates and deletes "testrw"; if that file already exists, createNewFile returns false
 * and the directory is reported as not writable.
 */
public static void setEtcDir(File path) throws Exception {
  etcDir = path;

  File t = new File(path,"testrw");
  boolean ok = t.createNewFile();
  boolean ok2 = t.delete();
  if(ok && ok2) {

  } else {
    throw new Exception("Unable to write to etc directory: "+path.getAbsolutePath());
  }
}

/**
 * When appDir is unset, it becomes the canonical parent of a relative "test" path, that is, the
 * working directory. etc under appDir is used unless etcDir is already a directory, and only Linux
 * gets a default log directory. With assertions on, tempDir and, off Linux, logDir must already be
 * set, or the checks below fail.
 */
public static void initDirs() throws Exception {
  if(appDir == null) {
   //default app dir
    File test = (new File("test")).getCanonicalFile();
    appDir = test.getParentFile();
  }


  if(etcDir == null || !etcDir.isDirectory()) {
    Globals.setEtcDir(new File(appDir,"etc"));
  }

  if(Platform.isLinux()) {
    if(logDir == null) {
      logDir = new File("/var/supersync");
      if(!logDir.exists())
        logDir.mkdirs();
    }
  }
  assert logDir.isDirectory();
  assert tempDir.isDirectory();
  assert etcDir.isDirectory();
}
//just sets. not make
public static void setAppDir(File app) {
  // A null or non-directory argument is ignored, keeping the previous appDir.
  if(app != null && app.isDirectory())
    appDir = app;
}
public static File getAppDir() {
  return appDir;
}
/**
 * Derived from etcDir on every call; the static load asserts only that this File is non-null, not
 * that the file exists.
 */
public File getPrefsFile() {
  return new File(etcDir,"preferences.xml");
}

public static void setDemo(boolean d) {
  if(d != demo) {
    demo = d;
  }
}
public static boolean isDemo() {
  return demo;
}

/**
 * Demo mode is on exactly when the license manager reports the license as not current.
 */
public static void licenseChanged(LicenseManager lm) {
    setDemo(!lm.isCurrent());
}

}
