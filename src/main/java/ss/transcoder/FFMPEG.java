package ss.transcoder;

/** Where the ffmpeg program is (FFMPEG in supersync.config, or found beside the app); null when unknown. */
public class FFMPEG {
    public static String FFMPEGPath;
}
