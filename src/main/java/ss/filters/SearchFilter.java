package ss.filters;

import ss.tracks.Track;

/** A text search over tracks: title, artist, album, genre or file path contain the text, ignoring case. */
public class SearchFilter {
    private final String text;

    public SearchFilter(String text) {
        this.text = text.toLowerCase();
    }

    public boolean find(Track t) {
        String[] fields = { t.getTitle(), t.getArtist(), t.getAlbum(), t.getGenre(), t.getAbsoluteFilePath() };
        for (String f : fields) {
            if (f.toLowerCase().contains(text))
                return true;
        }
        return false;
    }
}
