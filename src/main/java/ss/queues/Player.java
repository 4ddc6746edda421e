/*
 * A daemon thread plays a copied array of tracks in order, each to its end before taking the next.
 * play and clearPlayList swap the list under this object's monitor and may set stopNow, which
 * breaks the current track's write loop so run moves on at once. The open output line is published
 * under the same monitor, so setVolume can change the gain of the track that is playing. A remote
 * track is first fetched into a temp file that is deleted after a normal finish. When no device
 * line opens, a PacedLine takes its place.
 */
package ss.queues;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import nosound.PacedLine;
import ss.net.Client;
import ss.sources.Source;
import ss.supersync.Globals;
import ss.supersync.SuperSync;
import ss.tracks.Track;
import ss.util.log.DebugLog;

/**
 * The play queue thread: plays the queued tracks' files through javax.sound.sampled (MP3 through
 * mp3spi), or through a paced stand-in line where no sound device exists. A remote track is fetched
 * from its server into the temp folder first.
 */
public class Player implements Runnable {
    private Thread thread;
    private volatile boolean quit = false;
    /**
     * Replaced as a whole and never changed in place; next is the index of the next track to
     * start.
     */
    private Track[] list = new Track[0];
    private int next = 0;
    private volatile boolean playing = false;
    /**
     * Checked once per buffer in playTrack's write loop.
     */
    private volatile boolean stopNow = false;
    private int volume = 100;
    private SourceDataLine line;

    public void start() {
        thread = new Thread(this, "Player");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void quit() {
        quit = true;
        stopNow = true;
        notifyAll();
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Plays the tracks from index first, in place of what plays now. */
    public synchronized void play(Track[] tracks, int first) {
        // Cloned so later changes to the caller's array leave the playing list alone.
        list = tracks.clone();
        next = first;
        // Only a track that is playing needs stopping; run then starts list[first]. A first past
        // the end leaves playing false.
        stopNow = playing;
        playing = next < list.length;
        notifyAll();
    }

    public synchronized void clearPlayList(boolean stop) {
        list = new Track[0];
        next = 0;
        // Without stop, the current track plays out and run then finds the empty list.
        if (stop) stopNow = true;
        notifyAll();
    }

    /** volume 0..100 */
    public synchronized void setVolume(int v, boolean save) {
        volume = v;
        // Takes effect at once on an open line; otherwise it is kept for the next track's line.
        applyVolume();
    }

    private void applyVolume() {
        if (line != null && line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            FloatControl g = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            // 20*log10(v/100): 100 gives 0 dB, 50 about -6.02 dB, 10 gives -20 dB; 0 or less uses
            // the minimum, since log10(0) is negative infinity. The result is clamped to the
            // control's range.
            float db = volume <= 0 ? g.getMinimum() : (float) (20 * Math.log10(volume / 100.0));
            g.setValue(Math.max(g.getMinimum(), Math.min(g.getMaximum(), db)));
        }
    }

    public void run() {
        while (!quit) {
            Track t;
            synchronized (this) {
                if (next >= list.length) {
                    playing = false;
                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                // next advances before playing, so a play() arriving meanwhile sets the following
                // track.
                t = list[next++];
                // Reset so a stop aimed at the previous track does not cut this one.
                stopNow = false;
                playing = true;
            }
            try {
                playTrack(t);
            } catch (Throwable th) {
                SuperSync.report(th, "Unable to play " + t);
            }
        }
        playing = false;
    }

    private void playTrack(Track t) throws Exception {
        // Remote files get a temp name from uid and extension; a local track's file may be null.
        File f = t.isRemote() ? new File(Globals.getTempDir(), "play_" + t.getUID() + "." + t.getExtension()) : t.getFileExists();
        if (f == null) throw new Exception("No file to play");
        if (t.isRemote())
            try (InputStream rin = Client.get(Source.getNetSource().getSite(), "cmd=file&uid=" + t.getUID())) {
                // REPLACE_EXISTING overwrites a file left from an earlier play.
                Files.copy(rin, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        AudioInputStream in = AudioSystem.getAudioInputStream(f);
        AudioFormat src = in.getFormat();
        DebugLog.println("Playing " + f + ": " + src);
        if (src.getEncoding() != AudioFormat.Encoding.PCM_SIGNED)
            in = AudioSystem.getAudioInputStream(new AudioFormat(src.getSampleRate(), 16, src.getChannels(), true, false), in);
        SourceDataLine l;
        try {
            l = AudioSystem.getSourceDataLine(in.getFormat());
            l.open(in.getFormat());
        } catch (Exception | Error e) {
            // Any exception or error opening a device line falls back to the paced line.
            l = new PacedLine(in.getFormat());
            l.open(in.getFormat());
        }
        synchronized (this) {
            line = l;
            applyVolume();
        }
        l.start();
        // 4410 frames, 0.1 s at 44.1 kHz; with 4-byte 16-bit stereo frames that is 17,640 bytes.
        byte[] buf = new byte[in.getFormat().getFrameSize() * 4410];
        for (int n; !stopNow && !quit && (n = in.read(buf)) > 0; )
            l.write(buf, 0, n);
        // A stop cuts off at once; a natural end first plays out the buffered audio.
        if (!stopNow) l.drain();
        l.close();
        in.close();
        if (t.isRemote()) f.delete();
        synchronized (this) {
            line = null;
        }
    }
}
