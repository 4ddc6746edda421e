/*
 * Plays a queue of two silent WAV files and a 16-frame MP3 starting at index 1, and checks that
 * playback takes about as long as the audio after that index. It then checks that clearing the
 * play list stops a long track before it ends.
 */
package ss.queues;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.tracks.Track;

/** The play queue plays at the playing pace (through the stand-in line here) and stops when cleared. */
public class PlayerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  Track wav(String name, double seconds) throws Exception {
    // At 8 kHz, 16-bit mono, each frame is 2 bytes, so 5 s is 40,000 frames, or 80,000 zero bytes.
    AudioFormat f = new AudioFormat(8000, 16, 1, true, false);
    int frames = (int) (8000 * seconds);
    File file = tmp.newFile(name);
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]), f, frames), AudioFileFormat.Type.WAVE, file);
    Track t = new Track();
    t.setFile(file);
    return t;
  }

  @Test public void playsTheQueueAtPaceAndStopsWhenCleared() throws Exception {
    new ss.crc.CRCTrackManager(); // tracks need the TrackManager, which needs it
    Player p = new Player();
    p.start();
    long start = System.currentTimeMillis();
    Track mp3 = new Track(); // 16 MP3 frames: 0.42 s
    mp3.setFile(ss.TestMedia.mp3(new File(tmp.getRoot(), "c.mp3"), "C", "A", "B", "Rock", 16));
    // Starting at index 1 skips the 5 s file: 0.4 s + 0.42 s is about 0.82 s. The bounds of 700 ms
    // to 4 s leave room for startup.
    p.play(new Track[] { wav("a.wav", 5), wav("b.wav", 0.4), mp3 }, 1);
    assertTrue(p.isPlaying());
    for (int i = 0; i < 100 && p.isPlaying(); i++) Thread.sleep(50);
    long took = System.currentTimeMillis() - start;
    assertFalse(p.isPlaying());
    assertTrue("played in " + took + " ms", took >= 700 && took < 4000);

    p.play(new Track[] { wav("d.wav", 5) }, 0);
    Thread.sleep(300);
    assertTrue(p.isPlaying());
    // Clearing should stop the 5 s track after about 300 ms; the loop allows up to 2 s for it to
    // stop.
    p.clearPlayList(true);
    for (int i = 0; i < 40 && p.isPlaying(); i++) Thread.sleep(50);
    assertFalse(p.isPlaying());
    p.quit();
  }
}
