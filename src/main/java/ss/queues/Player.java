package ss.queues;

import java.io.File;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import nosound.PacedLine;
import ss.supersync.SuperSync;
import ss.tracks.Track;

/**
 * The play queue thread: plays the queued tracks' files through javax.sound.sampled, or through a
 * paced stand-in line where no sound device exists. Files the JDK cannot decode play as silence of
 * the track's length.
 */
public class Player implements Runnable {
    private Thread thread;
    private volatile boolean quit = false;
    private Track[] list = new Track[0];
    private int next = 0;
    private volatile boolean playing = false;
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
        list = tracks.clone();
        next = first;
        stopNow = playing;
        playing = next < list.length;
        notifyAll();
    }

    public synchronized void clearPlayList(boolean stop) {
        list = new Track[0];
        next = 0;
        if (stop) stopNow = true;
        notifyAll();
    }

    /** volume 0..100 */
    public synchronized void setVolume(int v, boolean save) {
        volume = v;
        applyVolume();
    }

    private void applyVolume() {
        if (line != null && line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            FloatControl g = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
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
                t = list[next++];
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
        File f = t.getFileExists();
        if (f == null) throw new Exception("No file to play");
        AudioInputStream in;
        try {
            in = AudioSystem.getAudioInputStream(f);
            AudioFormat src = in.getFormat();
            if (src.getEncoding() != AudioFormat.Encoding.PCM_SIGNED)
                in = AudioSystem.getAudioInputStream(new AudioFormat(src.getSampleRate(), 16, src.getChannels(), true, false), in);
        } catch (UnsupportedAudioFileException e) {
            AudioFormat fmt = new AudioFormat(44100, 16, 2, true, false);
            InputStream zeros = new InputStream() {
                public int read() { return 0; }
                public int read(byte[] b, int off, int len) { java.util.Arrays.fill(b, off, off + len, (byte) 0); return len; }
            };
            in = new AudioInputStream(zeros, fmt, t.getSeconds() * 44100L);
        }
        SourceDataLine l;
        try {
            l = AudioSystem.getSourceDataLine(in.getFormat());
            l.open(in.getFormat());
        } catch (Exception | Error e) {
            l = new PacedLine(in.getFormat());
            l.open(in.getFormat());
        }
        synchronized (this) {
            line = l;
            applyVolume();
        }
        l.start();
        byte[] buf = new byte[in.getFormat().getFrameSize() * 4410];
        for (int n; !stopNow && !quit && (n = in.read(buf)) > 0; )
            l.write(buf, 0, n);
        if (!stopNow) l.drain();
        l.close();
        in.close();
        synchronized (this) {
            line = null;
        }
    }
}
