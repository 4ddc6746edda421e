/*
 * Stand-in for a sound device: a SourceDataLine that takes the audio written to it at the playing
 * pace (as a real line would) and discards it. Used by the Player where no sound device exists.
 */
package nosound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

public class PacedLine implements SourceDataLine {
    AudioFormat format;
    long frames;
    boolean open, running;

    public PacedLine(AudioFormat format) {
        this.format = format;
    }

    public void open(AudioFormat f, int bufferSize) { open(f); }
    public void open(AudioFormat f) { format = f; open = true; }
    public void open() { open = true; }

    /** Sleeps as long as the bytes take to play. */
    public int write(byte[] b, int off, int len) {
        int n = len / format.getFrameSize();
        frames += n;
        try {
            // Write sleeps for the whole playing time of the frames, even when the line is not
            // started. It also accepts a byte count that is not a whole number of frames and
            // returns it all, where a real SourceDataLine throws IllegalArgumentException.
            Thread.sleep((long) (n * 1000.0 / format.getFrameRate()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return len;
    }

    public void drain() { }
    public void flush() { }
    public void start() { running = true; }
    public void stop() { running = false; }
    public boolean isRunning() { return running; }
    public boolean isActive() { return running; }
    public AudioFormat getFormat() { return format; }
    public int getBufferSize() { return format.getFrameSize() * (int) format.getFrameRate(); }
    public int available() { return getBufferSize(); }
    public int getFramePosition() { return (int) frames; }
    public long getLongFramePosition() { return frames; }
    public long getMicrosecondPosition() { return (long) (frames * 1e6 / format.getFrameRate()); }
    public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    public Line.Info getLineInfo() { return new Line.Info(SourceDataLine.class); }
    public void close() { open = false; running = false; }
    public boolean isOpen() { return open; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type t) { return false; }
    public Control getControl(Control.Type t) { throw new IllegalArgumentException("No controls: " + t); }
    public void addLineListener(LineListener l) { }
    public void removeLineListener(LineListener l) { }
}
