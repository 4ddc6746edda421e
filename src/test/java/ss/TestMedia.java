package ss;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/** Writes small tagged MP3 files for tests: silent MPEG-1 Layer III frames with an ID3 tag. */
public class TestMedia {
  /** a file of the given number of 128 kbit/s frames (about 26 ms each), tagged with title, artist, album, genre */
  public static File mp3(File file, String title, String artist, String album, String genre, int frames) throws Exception {
    file.getParentFile().mkdirs();
    byte[] frame = new byte[417];
    frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x64;
    // a different payload per title, so the files' contents (and CRCs) differ
    byte[] seed = title.getBytes("UTF-8");
    for (int i = 0; i < seed.length && 40 + i < frame.length; i++) frame[40 + i] = seed[i];
    try (FileOutputStream out = new FileOutputStream(file)) {
      for (int i = 0; i < frames; i++) out.write(frame);
    }
    AudioFile af = AudioFileIO.read(file);
    Tag tag = af.getTagOrCreateAndSetDefault();
    tag.setField(FieldKey.TITLE, title);
    tag.setField(FieldKey.ARTIST, artist);
    tag.setField(FieldKey.ALBUM, album);
    tag.setField(FieldKey.GENRE, genre);
    af.commit();
    return file;
  }

  public static File mp3(File file, String title) throws Exception {
    return mp3(file, title, "Artist", "Album", "Rock", 40);
  }

  /** a free TCP port on this machine */
  public static int freePort() throws IOException {
    try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { return s.getLocalPort(); }
  }
}
