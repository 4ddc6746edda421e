package ss.sources;

import ss.platform.IProgress;
import ss.tracks.Track;
import java.io.*;
import java.util.*;

/** A library kept by iTunes. There is no iTunes on this platform: its checks answer that iTunes is not available. */
public class ITunesSource extends LocalDirectorySource {
    static final String NOT_AVAILABLE = "iTunes is not available on this system.";

    public ITunesSource(int srcID) {
        super(srcID);
    }

    public void updateChangedTrack(Track t, IProgress p) { }
    public void quickImport() { }
    public void setAllChecked(IProgress p) { }
    public String checkTooOld() { return NOT_AVAILABLE; }
    public String checkITunesConnection(IProgress p, boolean a, boolean b, boolean c) { return NOT_AVAILABLE; }
}
