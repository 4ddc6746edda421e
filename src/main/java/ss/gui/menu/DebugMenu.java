/*
 * Builds the application's Debug menu, a list of developer commands that are each bound to a
 * Runnable. The constructor calls createDebugMenu once. That method asks AppMenu for the menu and
 * then adds items through addDebug or addDebugGUI, which store the action on the MenuItem and
 * register the shared SuperSyncApp instance as its selection listener. The commands read the
 * current selection through SelectedTracks. They inspect or rewrite track metadata, probe media
 * files and compare the results with the library, exercise non-ASCII file names, or drive the
 * iTunes source, license, Bonjour and duplicate-removal code. Several slow commands restart
 * themselves on a new thread when started on the SWT display thread.
 */
package ss.gui.menu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jaudiotagger.ToTrack;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;

import ss.daap.server.Test;
import ss.duplicates.DuplicateRemoval;
import ss.duplicates.RemoveDuplicateTodoItem;
import ss.gui.SWTAsync;
import ss.gui.SuperSyncApp;
import ss.gui.controls.GUI;
import ss.gui.controls.MessageBoxFactory;
import ss.gui.dialog.ActivateDialog;
import ss.gui.dialog.DuplicateInspectorWindow;
import ss.gui.dialog.PlaylistInspector;
import ss.gui.dialog.RemoveDuplicatesDialog;
import ss.gui.progress.ProgressStub;
import ss.gui.tables.TrackTable;
import ss.gui.trees.FilterTree;
import ss.itunes.ITunesActionQueue;
import ss.itunes.ITunesUtil;
import ss.jni.MacJNI;
import ss.license.LicenseState;
import ss.license.StoreCheck;
import ss.playlists.M3UManager;
import ss.playlists.Playlist;
import ss.playlists.PlaylistManager;
import ss.sources.ITunesSource;
import ss.sources.MediaDirectory;
import ss.sources.Source;
import ss.supersync.EventManager;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.supersync.SuperSyncConstants;
import ss.supersync.TestListFiles;
import ss.supersync.Version;
import ss.tracks.SelectedTracks;
import ss.tracks.Track;
import ss.tracks.TrackElement;
import ss.tracks.TrackElementManager;
import ss.tracks.TrackFlag;
import ss.tracks.TrackManager;
import ss.tracks.TrackUpdateRecord;
import ss.transcoder.FFProbe;
import ss.transcoder.Transcoder;
import ss.util.NuFiles;
import ss.util.NuUtils;
import ss.util.PlatformUtils;
import ss.util.log.DebugLog;
import ss.util.shop.FileShop;

public class DebugMenu implements SuperSyncConstants, Version {
    /**
     * Created lazily by createDebugMenu; while it is null the menu has not been built yet.
     */
    Menu debugMenu;
    AppMenu appMenu;

    /**
     * Set at the end of the constructor, so it stays null until the whole menu has been built.
     */
    static DebugMenu instance = null;

    DebugMenu(AppMenu menu) {
        // Only one DebugMenu is expected; this is checked only when assertions are enabled, and a
        // second construction would otherwise just overwrite instance.
        assert instance==null;
        this.appMenu = menu;
        createDebugMenu();
        instance = this;
    }

    /**
     * The Runnable is stored as the item's data, and the shared SuperSyncApp listener receives the
     * selection, so that item data is the only link between the item and its action.
     */
    void addDebug(String name, Runnable action) {
        MenuItem item = new MenuItem(debugMenu, SWT.PUSH);
        item.setData(action);
        item.setText(name);
        item.addSelectionListener(SuperSyncApp.instance);
    }

    /**
     * Adds no methods; it only gives a Runnable a distinct type that can be tested for, as the
     * "Create local playlist from selection" action uses it.
     */
    public interface SWTRunnable extends Runnable { }

    /**
     * Same as addDebug, but the item also carries a "gui" data key set to true, which lets the
     * listener tell these items apart from plain addDebug items.
     */
    void addDebugGUI(final String name, final Runnable action) {
        MenuItem item = new MenuItem(debugMenu, SWT.PUSH);
        item.setData(action);
        item.setData("gui",true);
        item.setText(name);
        item.addSelectionListener(SuperSyncApp.instance);
    }

    /**
     * Idempotent: a second call returns the menu already built instead of adding every item again.
     */
    public Menu createDebugMenu() {
        if (debugMenu != null)
            return debugMenu;
        // Not declared in this class, so it is a constant inherited through the implemented
        // interfaces; it gates the developer-only block further down.
        boolean supersync_dev_only = DebugMenu.supersync_dev_only;

        debugMenu = appMenu.newMenu("Debug");

        boolean more = false;

        if (more) {
            appMenu.newMItem(debugMenu, 17);
            appMenu.newMItem(debugMenu, 18);
            appMenu.newMItem(debugMenu, 19);
        }

        // The two check items are created by AppMenu from its own ids, so their toggling is
        // handled there rather than by a Runnable here.
        appMenu.newCheckMenuItem(debugMenu, AppMenu.kDebugBonjour);

        appMenu.newCheckMenuItem(debugMenu, AppMenu.kDebugServer);

        addDebug("Quit iTunes", new Runnable() {
            public void run() {
                try {
                    // Any failure, including errors from native calls, is only printed so the menu
                    // action cannot propagate an exception.
                    ITunesUtil.quitITunes();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }});

        addDebug("Probe Selected",new Runnable() {
            public void run() {
                try {
                    // When picked from the menu, the action starts a new thread that runs this
                    // same Runnable; off the display thread the check fails, so that thread falls
                    // through to the probing loop below.
                    if (SWTAsync.inDisplayThread()) {
                        DebugLog.println("Starting probe... ");
                        Thread thread = new Thread(this,"Probe");
                        thread.start();
                        DebugLog.println("Joining");
                        // Blocks the UI for at most 10 seconds; the log line then records whether
                        // the probe thread was still running when the wait gave up.
                        thread.join(10000);
                        DebugLog.println("Done..."+thread.isAlive());
                        return;
                    }

                    for(Track track : SelectedTracks.getSelectedTracks()) {
                        File probe = track.getFileExists();
                        // Tracks whose file is not on disk are skipped, so remote or missing
                        // tracks are silently left out.
                        if (probe==null)
                            continue;
                        DebugLog.println("Probing: "+probe);
                        FFProbe ffprobe = new FFProbe(probe);
                        // Writes the probed values into the selected track itself, not into a
                        // copy.
                        ffprobe.setTrackMeta(track);
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        });

        addDebug("Replace Remote Track",new Runnable() {
            public void run() {
                try {
                    EventManager.instance.actionReplaceTracks(AppMenu.kReplaceTracks);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        });

        addDebugGUI("Refresh Tree",new Runnable() {
            public void run() {
                FilterTree.instance.needRefresh();
            }
        });

        addDebugGUI("Test License",new Runnable() {
            public void run() {
                // Shows one license message per LicenseState, in the enum's declaration order, so
                // every message text can be checked in one pass.
                for(LicenseState state : LicenseState.values()) {
                    ActivateDialog.showLicenseMessage(null, state);
                }
            }
        });

        addDebugGUI("Debug Tree",new Runnable() {
            public void run() {
                FilterTree.instance.debug();
            }
        });

        if (more) {
            addDebug("Increment Year Tag",new Runnable() {
                public void run() {
                    try {
                        Track track = SelectedTracks.firstSelected();
                        // Only a local track has a file whose tag can be rewritten; with no
                        // selection nothing happens.
                        if (track==null || !track.isLocal())
                            return;
                        AudioFileIO audioIO = AudioFileIO.getDefaultAudioFileIO();
                        File f = track.getFileExists();
                        AudioFileIO.read(f);
                        AudioFile file = audioIO.readFile(f);
                        Tag tag = file.getTag();
                        List<TagField> fields = tag.getFields(FieldKey.YEAR);

                        // Start value: a file with no year field gets 1999; an existing empty year
                        // also starts from 1999 and becomes 2000 after the increment, while "2004"
                        // becomes 2005.
                        int iyear = 1999;
                        if (fields!=null && fields.size()>0) {
                            TagField field = fields.get(0);

                            String year = tag.getValue(FieldKey.YEAR, 0);
                            // A non-numeric year throws NumberFormatException here, which the
                            // outer catch prints before the file is written.
                            if (year.length()>0)
                                iyear = Integer.parseInt(year);
                            iyear++;
                            tag.setField(FieldKey.YEAR, iyear+"");
                        } else
                            tag.addField(FieldKey.YEAR, iyear+"");

                        // The tag is written to the file first, then the in-memory track is
                        // updated, and finally the iTunes source is told the track changed, so all
                        // three agree on the new year.
                        audioIO.writeFile(file);
                        track.setYear(iyear);

                        ITunesSource src = Source.getITunesSource();
                        src.updateChangedTrack(track, new ProgressStub());

                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }});
        }

        if (supersync_dev_only) {
            addDebug("Start Daap",new Runnable() {
                public void run() {
                    Test.startDaap();
                }});

            addDebug("Stop Daap",new Runnable() {
                public void run() {
                    Test.stopDaap();
                }});

            addDebug("Find Album-Artists",new Runnable() {
                public void run() {
                    ArrayList<Track> list = new ArrayList<Track>();
                    // Keeps only tracks where both artist and album artist are non-empty and
                    // differ; a track with an empty album artist is not listed.
                    for(Track t : TrackManager.getInstance().getLocalTracks()) {
                        String artist = t.getArtist();
                        String aa = t.getAlbumArtist();
                        if (artist.length()>0 && aa.length()>0 && !artist.equals(aa))
                            list.add(t);
                    }
                    // The table shows the matches asynchronously, while the same list is printed
                    // to stderr as comma-separated lines.
                    TrackTable.instance.displayTracksAsync(list);
                    System.err.println("Artist, AlbumArtist, Album, Title");
                    for(Track t : list) {
                        System.err.println(t.getArtist()+", "+t.getAlbumArtist()+", "+t.getAlbum()+", "+t.getTitle());
                    }
                }});

            addDebug("List Tags Probed",new Runnable() {
                public void run() {
                    FFProbe.getTagTypes();
                }});

            addDebug("New Vs Old",new Runnable() {
                public void run() {
                    EventManager.instance.debugAction();
                }});

            addDebug("Compare Probed Track",new Runnable() {
                public void run() {
                    try {
                        Track track = SelectedTracks.firstSelected();
                        // Max debug is switched on only around the probe, and it is switched off
                        // after the try/catch, so it is reset even when probing throws.
                        Transcoder.setMaxDebug(true);
                        Track t2 = FFProbe.createTrack(track.sourceID,track.getFileExists());
                        Track[] two = {track,t2};
                        // The selection holds the library track first and the freshly probed track
                        // second, so the inspector shows them side by side.
                        final SelectedTracks selection = new SelectedTracks(two,false);

                        // The inspector window is opened through SWTAsync because SWT widgets must
                        // be created on the display thread.
                        SWTAsync.run(new SWTAsync("") {
                            @Override
                            public void task() {
                                DuplicateInspectorWindow.open(null, selection);
                            }
                        });

                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                    Transcoder.setMaxDebug(false);
                }});

            addDebug("Probe and Compare Tracks",new Runnable() {
                public void run() {
                    try {
                        // Same self-restart as Probe Selected, but without a join, so the menu
                        // returns at once and the results appear only in the logs.
                        if (SWTAsync.inDisplayThread()) {
                            DebugLog.println("Starting probe... ");
                            Thread thread = new Thread(this,"Probe");
                            thread.start();
                            DebugLog.println("Probing...");
                            return;
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }

                    // mismatch counts tracks with at least one non-read-only difference, and total
                    // counts every track with an existing file, including ones that later throw.
                    int mismatch = 0;
                    int total = 0;
                    ArrayList<Track> bad = new ArrayList<Track>();
                    ArrayList<String> info = new ArrayList<String>();
                    // Per-tag tally of tracks whose value differs; read-only tags are never
                    // counted here.
                    HashMap<TrackElement,Integer> problemTags = new HashMap<TrackElement,Integer>();

                    Collection<Track> selected = SelectedTracks.getInstance().getTracks();
                    for(Track track : selected) {
                        // The kind test decides which selected tracks take part; tracks for which
                        // isAudible() is true are skipped.
                        if (track.getKind().isAudible())
                            continue;

                        File probe = track.getFileExists();
                        if (probe==null)
                            continue;
                        total++;
                        try {
                            Track probed = FFProbe.createTrack(track.sourceID,probe);
                            probed.setLocation(probe.getName());
                            String problems = "";
                            boolean valid = true;

                            // Each tag in TrackElementManager.probeTags is compared between the
                            // library track and the probed copy.
                            for(TrackElement tag : TrackElementManager.probeTags) {
                                boolean ok = true;

                                Comparable cmp1 = track.getMetaObject(tag);
                                Comparable cmp2 = probed.getMetaObject(tag);

                                // A tag missing on both sides counts as equal; otherwise a missing
                                // side is replaced by the tag default, so a null year against a
                                // probed default year also compares equal.
                                if (cmp1!=null || cmp2!=null) {
                                    if (cmp1==null)
                                        cmp1 = tag.getDefault();
                                    if (cmp2==null)
                                        cmp2 = tag.getDefault();

                                    // Only reached when both the value and the default are null on
                                    // the first side; the tag then matches only if the probed side
                                    // is null too.
                                    if (cmp1==null) {
                                        ok = cmp2==null;
                                    } else
                                        ok = cmp1.equals(cmp2);

                                    // ignore differences where the track itself has no value for the tag
                                    if (!ok && !track.hasMeta(tag))
                                        ok = true;
                                }

                                // Tags not named in the switch keep ok false, so any remaining
                                // difference in them is reported.
                                if (!ok) {
                                    // these elements are not compared strictly
                                    switch(tag) {
                                    case kBitrate:
                                        ok = true;
                                        break;
                                    case kComments:
                                        ok = true;
                                        break;
                                    // Duration is tolerated when both tracks round to the same
                                    // whole seconds, so a difference of a few milliseconds is not
                                    // reported.
                                    case kTime:
                                        int a = track.getSeconds();
                                        int b = probed.getSeconds();
                                        if (a==b)
                                            ok = true; // same whole seconds
                                        break;
                                    }
                                }

                                if (!ok) {
                                    // Problem text is one line per tag in the form "tag: library
                                    // value != probed value", joined with newlines.
                                    String attn = tag+": "+track.getMeta(tag)+" != "+probed.getMeta(tag);
                                    if (problems.length()>0)
                                        problems += "\n";
                                    problems += attn;
                                    System.err.println(attn);
                                    // Read-only tags are still listed in the problem text and on
                                    // stderr, but they neither mark the track invalid nor enter
                                    // problemTags.
                                    if (!tag.readOnly()) {
                                        valid = false;
                                        if (problemTags.containsKey(tag))
                                            problemTags.put(tag, problemTags.get(tag)+1);
                                        else
                                            problemTags.put(tag,1);
                                    }
                                }
                            }
                            // The combined problem text is stored on the track, so it can be seen
                            // alongside the track's other metadata.
                            if (problems.length()>0)
                                track.setMeta(TrackElement.kDebugStr, problems);
                            // Sets kMarked on mismatching tracks and clears it on matching ones,
                            // so a rerun leaves only the current mismatches marked.
                            track.setFlag(TrackFlag.kMarked, !valid);
                            if (!valid) {
                                bad.add(track);
                                // info is kept parallel to bad, so the index below pairs each
                                // track with its own problem text.
                                info.add(problems);
                                mismatch++;
                            }
                        } catch (Throwable t) {
                            // A failure on one track is logged and the loop moves on, so one
                            // unreadable file does not stop the comparison.
                            DebugLog.report(t,"Error with "+track);
                        }
                    }

                    // Summary such as "Compared. Mismatch: 3 of 10", followed by the per-tag
                    // counts.
                    System.out.println("Compared. Mismatch: "+mismatch+" of "+total);
                    NuUtils.inspectMap(problemTags);

                    // turn on debug
                    // Second pass: each mismatching track is probed again with maximum transcoder
                    // debug output, so the log shows how its values were read. Debug is switched
                    // off again after the loop.
                    Transcoder.setMaxDebug(true);
                    int infoIndex = 0;
                    for(Track track : bad) {
                        String problems = info.get(infoIndex++);
                        try {
                            System.err.println(track.toString()+" Problems: "+problems);
                            FFProbe.createTrack(track.sourceID, track.getFileExists());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Transcoder.setMaxDebug(false);

                }});

            // Runs the same comparison as "Probe and Compare Tracks", with the same tolerances,
            // but reads files through ToTrack and compares TrackElementManager.syncTaggerTags, so
            // a change to the matching rules must be made in both copies.
            addDebug("SyncTag Tracks",new Runnable() {
                public void run() {
                    try {
                        // When started from the menu it reruns itself on a thread named "ST" and
                        // returns at once.
                        if (SWTAsync.inDisplayThread()) {
                            DebugLog.println("Starting synctagger... ");
                            Thread thread = new Thread(this,"ST");
                            thread.start();
                            DebugLog.println("Probing...");
                            return;
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }

                    int mismatch = 0;
                    int total = 0;
                    ArrayList<Track> bad = new ArrayList<Track>();
                    ArrayList<String> info = new ArrayList<String>();
                    HashMap<TrackElement,Integer> problemTags = new HashMap<TrackElement,Integer>();

                    Collection<Track> selected = SelectedTracks.getInstance().getTracks();
                    for(Track track : selected) {
                        if (track.getKind().isAudible())
                            continue;

                        File probe = track.getFileExists();
                        if (probe==null)
                            continue;
                        total++;
                        try {
                            // The file is read through ToTrack instead of FFProbe, so this
                            // compares the library against a different reader.
                            Track probed = ToTrack.createTrack(track.sourceID,probe);
                            probed.setLocation(probe.getName());
                            String problems = "";
                            boolean valid = true;

                            for(TrackElement tag : TrackElementManager.syncTaggerTags) {
                                boolean ok = true;

                                Comparable cmp1 = track.getMetaObject(tag);
                                Comparable cmp2 = probed.getMetaObject(tag);

                                // Same null handling as above: both null means equal, and
                                // otherwise a missing side takes the tag default.
                                if (cmp1!=null || cmp2!=null) {
                                    if (cmp1==null)
                                        cmp1 = tag.getDefault();
                                    if (cmp2==null)
                                        cmp2 = tag.getDefault();

                                    if (cmp1==null) {
                                        ok = cmp2==null;
                                    } else
                                        ok = cmp1.equals(cmp2);

                                    // ignore differences where the track itself has no value for the tag
                                    if (!ok && !track.hasMeta(tag))
                                        ok = true;
                                }

                                if (!ok) {
                                    // these elements are not compared strictly
                                    switch(tag) {
                                    // Bitrate and comments are never reported, and time only when
                                    // the whole seconds differ.
                                    case kBitrate:
                                        ok = true;
                                        break;
                                    case kComments:
                                        ok = true;
                                        break;
                                    case kTime:
                                        int a = track.getSeconds();
                                        int b = probed.getSeconds();
                                        if (a==b)
                                            ok = true; // same whole seconds
                                        break;
                                    }
                                }

                                if (!ok) {
                                    String attn = tag+": "+track.getMeta(tag)+" != "+probed.getMeta(tag);
                                    if (problems.length()>0)
                                        problems += "\n";
                                    problems += attn;
                                    System.err.println(attn);
                                    // Only writable tags make the track invalid and are tallied
                                    // per tag.
                                    if (!tag.readOnly()) {
                                        valid = false;
                                        if (problemTags.containsKey(tag))
                                            problemTags.put(tag, problemTags.get(tag)+1);
                                        else
                                            problemTags.put(tag,1);
                                    }
                                }
                            }
                            if (problems.length()>0)
                                track.setMeta(TrackElement.kDebugStr, problems);
                            // kMarked ends up set exactly on the tracks that fail at least one
                            // writable tag.
                            track.setFlag(TrackFlag.kMarked, !valid);
                            if (!valid) {
                                bad.add(track);
                                // info stays parallel to bad, so the second pass pairs each track
                                // with its own problem text.
                                info.add(problems);
                                mismatch++;
                            }
                        } catch (Throwable t) {
                            DebugLog.report(t,"Error with "+track);
                        }
                    }

                    System.out.println("Compared. Mismatch: "+mismatch+" of "+total);
                    NuUtils.inspectMap(problemTags);

                    // turn on debug
                    // Second pass: each mismatching track is read again with maximum debug output,
                    // then debug is switched off.
                    Transcoder.setMaxDebug(true);
                    int infoIndex = 0;
                    for(Track track : bad) {
                        String problems = info.get(infoIndex++);
                        try {
                            System.err.println(track.toString()+" Problems: "+problems);
                            // The file is read again with max debug on, only to produce verbose
                            // output for this track.
                            ToTrack.createTrack(track.sourceID, track.getFileExists());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Transcoder.setMaxDebug(false);

                }});

            addDebug("M3U Playlist",new Runnable() {
                public void run() {
                    // Uses the first selected playlist; the file listing is printed only for a
                    // local playlist.
                    Playlist playlist = getSelected().getFirstSelectedPlaylist();
                    if (playlist!=null && playlist.isLocal()) {
                        for(File file : playlist.getFiles())
                            System.err.println(file.getAbsolutePath());
                    }
                    File tempDir = Globals.getTempDir();
                    try {
                        // Writes the playlist as an M3U file into the application temp directory
                        // and prints where it went.
                        File f = M3UManager.instance.saveAsM3U(playlist, tempDir);
                        System.err.println(f.getAbsolutePath());

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }});
        }

        addDebug("PlaylistInspector",new Runnable() {
            public void run() {
                PlaylistInspector.show();
            }});

        addDebug("Show Unicode Tracks",new Runnable() {
            public void run() {
                // Looks up the tracks TrackManager reports as Unicode tracks; the count is logged
                // before they are shown.
                List<Track> list = TrackManager.instance.getUnicodeTracks();
                DebugLog.println("list="+list.size());
                EventManager.instance.showTracks(list);
            }});

        addDebug("Reset Bonjour",new Runnable() {
            public void run() {
                try {
                    SuperSync.instance.resetBonjour();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }});

        addDebug("Check-R",new Runnable() {
            public void run() {
                try {
                    // Any failure of the receipt check goes to the debug log instead of stderr.
                    StoreCheck.checkStoreReceipt();
                } catch (Exception e) {
                    DebugLog.report(e);
                }
            }});

        addDebug("Unicode Test",new Runnable() {
            public void run() {
                try {
                    File tempDir = Globals.getTempDir();
                    DebugLog.println("Testing unicode: "+tempDir);
                    // The test's output is captured in memory and then logged in a single entry,
                    // decoded with the platform default charset.
                    ByteArrayOutputStream bb = new ByteArrayOutputStream();
                     PrintStream ps = new PrintStream(bb);
                    TestListFiles.Test(tempDir,  ps);
                    DebugLog.println(new String(bb.toByteArray()));
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }});

        addDebug("Simple Unicode Test",new Runnable() {
            public void run() {
                try {
                    DebugLog.println("Starting Unicode Test");
                    // A name with non-ASCII characters, used to check that the file system keeps
                    // such names unchanged.
                    String fname = "Tú Qué.tmp";
                    File f = new File(Globals.getTempDir(),fname);
                    DebugLog.println("File:"+f.getAbsolutePath());
                    // A leftover file from an earlier run is deleted so the stream below creates
                    // the file afresh.
                    if (f.exists()) {
                        f.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(f);
                    // The file's content is the name itself, encoded with the platform default
                    // charset.
                    fos.write(fname.getBytes());
                    fos.close();
                    assert f.exists();
                    // The canonical name comes back from the file system, so a changed name shows
                    // a different normalisation or encoding of the same characters.
                    File cf = f.getCanonicalFile();
                    assert cf.getName().equals(f.getName());
                    // Success is logged only when the names match; a mismatch logs nothing here
                    // and fails the assertion above only when assertions are enabled.
                    if (cf.getName().equals(f.getName()))
                        DebugLog.println("Success:");

                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }});

        addDebug("Simple Unicode Test 2",new Runnable() {
            public void run() {
                try {
                    // Logs the Java version and the two encoding properties that decide how
                    // strings are turned into bytes and file names.
                    DebugLog.println("java.version:"+System.getProperty("java.version"));
                    DebugLog.println("file.encoding:"+System.getProperty("file.encoding"));
                    DebugLog.println("sun.jnu.encoding:"+System.getProperty("sun.jnu.encoding"));

                    // A relative name, resolved against the working directory; the file does not
                    // have to exist for its canonical form to be computed.
                    File f = new File("File-ä");
                    File cf = f.getCanonicalFile();
                    if (!f.getName().equals(cf.getName()))
                        DebugLog.println(f.getName()+" not equal to "+cf.getName());
                    else {
                        DebugLog.println("Success:");
                    }
                    assert f.getName().equals(f.getCanonicalFile().getName());
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }});

        addDebug("Scan Top Level",new Runnable() {
            public void run() {
                try {
                    for (MediaDirectory mediaDir : Source.getLocal().getMediaDirectories()) {
                        File dir = mediaDir.getDir();

                        DebugLog.println("Scanning top level of music directory:"+dir.getAbsolutePath());
                        if (!dir.exists()) {
                            // A missing directory ends the whole scan, because the exception is
                            // caught outside the loop over media directories.
                            throw new Exception("Missing files dir:"+dir.getAbsolutePath());
                        }

                        for(File f : NuFiles.list(dir)) {
                            // Only plain files at the top level are reported; subdirectories are
                            // skipped and not scanned.
                            if (f.isDirectory())
                                continue;

                            boolean exists = f.exists();
                            long len = f.length();
                            String name = f.getName();
                            // Each name is logged with its character dump, so names that look
                            // alike but use different characters can be told apart.
                            DebugLog.println(name+" ( "+ NuUtils.toCharDebug(name)+" )");
                            DebugLog.println(name+" exists="+exists+" length="+len);
                        }
                    }

                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }});

        addDebug("Create random playlists",new Runnable() {
            public void run() {
                Playlist parent = getSelected().getFirstSelectedPlaylist();
                // A selected playlist is used as parent only if it is a folder; otherwise the new
                // playlists go to the top level.
                if (parent != null && !parent.isFolder())
                    parent = null;
                // Always creates ten random playlists per click.
                for (int i = 0; i < 10; i++) {
                    PlaylistManager.instance.randomPlaylist(parent);
                }
            }});

        if (more) {
            appMenu.newSeparator(debugMenu);

            appMenu.newMItem(debugMenu, 121);

            addDebug("Randomize playcount, ratings",new Runnable() {
                public void run() {
                    // Seeded from the clock, so each run gives different values.
                    Random r = new Random();
                    r.setSeed(System.currentTimeMillis());
                    Collection<Track> selected = SelectedTracks.getInstance().getTracks();
                    for(Track track : selected) {
                        if (track.isRemote())
                            continue;
                        // Changes are made on a clone, so the update record can compare the old
                        // and new versions of the track.
                        Track newt = track.clone(1);
                        // Ratings are multiples of 20 from 0 to 80, for example 3 gives 60; the
                        // play count ranges from 0 to 499.
                        int rating = r.nextInt(5)*20;
                        newt.setRating(rating);
                        int playCount = r.nextInt(500);
                        newt.setPlayCount(playCount);
                        try {
                            TrackUpdateRecord rec = new TrackUpdateRecord(track, newt);
                            ITunesActionQueue.instance.updateTrackBlock(rec, null);
                            // The row is redrawn right after the update is handed to the iTunes
                            // queue.
                            TrackTable.instance.redrawItem(track);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }});

            addDebug("Test Meta Update",new Runnable() {
                public void run() {
                    testMetaUpdates();
                }});

            addDebug("Create local playlist from selection",new SWTRunnable() {
                public void run() {
                    EventManager.instance.createPlaylistFromSelection(0);
                }});

            addDebug("Inspect Playlist",new Runnable() {
                public void run() {
                    for(Playlist playlist : SuperSyncApp.instance.getSelected().getPlaylists()) {
                        System.err.println(playlist.inspect("\n", true));
                    }
                }});

            addDebug("Suggest Duplicate Removal",new Runnable() {
                public void run() {
                    Collection<Track> all = SuperSyncApp.instance.getSelected().getTracks();
                    DuplicateRemoval rem = new DuplicateRemoval(all);

                    Collection<RemoveDuplicateTodoItem> toRemove = rem.getToRemove();
                    // All suggested removals are flagged as in trash before the dialog opens, so
                    // they are visible while the user decides.
                    for(RemoveDuplicateTodoItem todo : toRemove) {
                        todo.track.setFlag(TrackFlag.kInTrash, true);
                    }
                    final boolean ok = RemoveDuplicatesDialog.show(toRemove);

                    if (ok) {
                        // After confirmation each track's trash flag is set to its own doit
                        // choice, so items the user deselected leave the trash again.
                        for(RemoveDuplicateTodoItem todo : toRemove) {
                            todo.track.setFlag(TrackFlag.kInTrash, todo.doit);
                        }
                    } else
                        return;
                }});

            addDebug("Trash Duplicates",new Runnable() {
                public void run() {
                    Collection<Track> all = SuperSyncApp.instance.getSelected().getTracks();
                    // An empty selection does nothing; a selection with no detected duplicates
                    // gets an explanatory message instead.
                    if (all.size()==0)
                        return;
                    DuplicateRemoval rem = new DuplicateRemoval(all);

                    ArrayList<Track> sorted = rem.getSorted();
                    Collection<Track> toRemove = rem.getTracksToRemove();
                    if (toRemove.size()==0) {
                        String msg = "No duplicates were detected. Select one or more tracks marked as duplicate and try again.";
                        MessageBoxFactory.showInfo(null, "No duplicates", msg);
                        return;
                    }
                    String msg = "";

                    // Message pluralisation: one track gives "1 track", three give "3 tracks".
                    msg += "SuperSync found "+toRemove.size()+" track";
                    if (toRemove.size()>1)
                        msg += "s";
                    msg += " that have been added to the trash.\n\n";
                    // Only the duplicate categories with a non-zero count are listed in the
                    // message.
                    if (rem.fileDups>0)
                        msg +="  File Duplicates:"+rem.fileDups+"\n";
                    if (rem.formatDups>0)
                        msg +="  Format Duplicates:"+rem.formatDups+"\n";
                    if (rem.possibleDups>0)
                        msg +="  Possible Duplicates:"+rem.possibleDups+" * These should be carefully reviewed!\n";

                    msg +="\n\nThese are suggested duplicates to be reviewed before emptying the trash.";
                    msg +="\n\nDo you want to keep them in the trash or undo the changes?";


                    // The tracks are trashed before the question is asked, and the tree and table
                    // are updated, so the user reviews the actual result.
                    TrackManager.instance.setFlags(toRemove, TrackFlag.kInTrash, true);
                    FilterTree.instance.needRefresh();
                    TrackTable.instance.displayTracksAsync(sorted);

                    String title = "Mark Duplicates for Trash?";
                    String buttons[] = { "Undo Changes", "Keep Changes"};
                    // Button 0 is "Undo Changes" and button 1, the default, is "Keep Changes";
                    // only a return of 0 reverts the flags.
                    int ret = MessageBoxFactory.doMessageDialogGUI(null, GUI.i18n.getTranslation(title), msg, MessageDialog.QUESTION,
                            buttons, 1 /* def button */);

                    if (ret==0) {
                        TrackManager.instance.setFlags(toRemove, TrackFlag.kInTrash, false);
                    }
                    // The tree is refreshed a second time so that it matches the final flags,
                    // whichever button was chosen.
                    FilterTree.instance.needRefresh();

                }});

            addDebug("Get Locale",new Runnable() {
                public void run() {
                    try {
                        String args[] = {"locale"};

                        // Runs the system "locale" command and logs its output.
                        String str = PlatformUtils.execCommand(args);
                        DebugLog.println(str);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }});

            addDebug("Set Locale",new Runnable() {
                public void run() {
                    try {
                        MacJNI.main(null);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }});

            addDebug("Compare Track File Paths",new Runnable() {
                public void run() {
                    try {
                        // Uses the first selected track; with an empty selection get(0) throws,
                        // and the outer catch reports it.
                        Track track = SelectedTracks.getInstance().getTracks().get(0);
                        // An empty path from iTunes means it has no file for the track, which is
                        // logged together with the stored location.
                        String itPath = ITunesActionQueue.instance.getPath(track);
                        DebugLog.println("Get Track Path returned: "+itPath);

                        if (itPath.length()>0) {
                            File itFile = new File(itPath);
                            File syncFile = track.getFile();

                            // Compares the iTunes path with the track's own file, then compares
                            // their parent directories when both exist.
                            DebugLog.println(FileShop.compareFilePaths(itFile, syncFile));
                            File itDir = itFile.getParentFile();
                            File syncDir = syncFile.getParentFile();

                            if (itDir!=null && syncDir!=null) {
                                DebugLog.println(FileShop.compareFilePaths(itDir, syncDir));
                            }

                            // Prefers the iTunes directory and the track's own file when they
                            // exist, falling back to the other side.
                            File dir = itDir.exists() ? itDir : syncDir;
                            File file = syncFile.exists() ? syncFile : itFile;

                            if (dir.exists() && file.exists()) {
                                // Each entry in the directory is compared with the chosen file,
                                // which shows which entry, if any, matches it.
                                for(File f : NuFiles.list(dir)) {
                                    DebugLog.println("f="+f.getName());
                                    DebugLog.println(FileShop.compareFilePaths(f, file));
                                }
                            }
                        } else {
                            DebugLog.println("iTunes returned no path."+track.getLocation());
                        }
                    } catch (Throwable t) {
                        DebugLog.report(t);
                    }
                }});

            addDebug("Quick Import",new Runnable() {
                public void run() {
                    ITunesSource imp = Source.getITunesSource();
                    // Quick import runs only when an iTunes source is configured.
                    if (imp != null)
                        imp.quickImport();
                }});

            addDebug("Check All",new Runnable() {
                public void run() {
                    try {
                        ITunesSource itunes = Source.getITunesSource();
                        itunes.setAllChecked(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }});

            addDebug("Compare File Paths",new Runnable() {
                public void run() {
                    int same = 0;
                    int diff = 0;
                    int nopath = 0;
                    int total = 0;
                    // Walks every synchronized track and compares its relative path with that of
                    // its first synchronized partner.
                    for(Track a : TrackManager.instance.getFlagTracks(TrackFlag.kSynchronized)) {
                        Track b = a.getFirstSynchronizedTrack();
                        String p1 = a.getMeta(TrackElement.kRelPath);
                        String p2 = b.getMeta(TrackElement.kRelPath);

                        // If either side has no relative path, the pair counts as noPath and is
                        // not compared.
                        if (p1.length()==0 || p2.length()==0)
                            nopath++;
                        else if (!p1.equals(p2)) {
                            System.err.println("p1="+p1+"\np2="+p2);
                            String n1 = p1;
                            String n2 = p2;
                            // Keeps only the part after the last '|', so "Music|Artist|Song.mp3"
                            // gives "Song.mp3"; with no '|' lastIndexOf is -1 and the whole string
                            // is kept.
                            int idx = p1.lastIndexOf('|');
                            n1 = p1.substring(idx+1);
                            idx = p2.lastIndexOf('|');
                            n2 = p2.substring(idx+1);
                            System.err.println(NuUtils.toCharDebug(n1));
                            System.err.println(NuUtils.toCharDebug(n2));
                            // Shows whether the differing paths at least agree on the final name,
                            // which separates folder differences from name differences.
                            System.err.println("Match: "+n1.equals(n2));
                            diff++;
                        } else
                            same++;
                        // total counts every synchronized track visited, so same + diff + noPath
                        // always equals total.
                        total++;
                    }
                    System.err.println("Same="+same+" diff="+diff+" noPath="+nopath+" total="+total);
                }});
        }

        return debugMenu;
    }

    public void testMetaUpdates() {
    }

    /**
     * Shorthand for the shared selection used by the playlist actions above.
     */
    private SelectedTracks getSelected() {
        return SelectedTracks.getInstance();
    }

}
