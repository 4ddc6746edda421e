package ss.sources;

import ss.sources.rescan.IRescanner;
import ss.sources.rescan.RescanOptions;
import java.io.*;
import java.util.*;

/** The headless server's local library: media folders from supersync.config, kept in its own index file. */
public class HeadlessSource extends LocalDirectorySource {
    public String transcodeAudioDir = "";

    public HeadlessSource(int srcID) {
        super(srcID);
    }

    @Override
    public boolean isHeadless() { return true; }

    /** Starts the rescan a server start asks for (RESCAN): new files added, links to gone files removed. */
    public void startRescan() {
        RescanOptions o = new RescanOptions();
        o.add = o.remove = true;
        startRescan(o, new IRescanner.LogProgress());
    }
}
