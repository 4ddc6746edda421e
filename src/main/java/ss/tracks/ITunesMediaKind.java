package ss.tracks;

/** The iTunes media kinds a track may carry (kITunesMediaKind), with the number of tracks of each kind per source. */
public enum ITunesMediaKind {
    kMusic("Music"), kMovie("Movie"), kPodcast("Podcast"), kAudiobook("Audiobook"), kTVShow("TV Show"),
    kMusicVideo("Music Video"), kVoiceMemo("Voice Memo"), kRingtone("Ringtone"), kITunesU("iTunes U");

    private final String displayName;
    private final int[] counts = new int[2];

    ITunesMediaKind(String displayName) {
        this.displayName = displayName;
    }

    public String getName() {
        return displayName;
    }

    public synchronized int getCount(int src) {
        return counts[src];
    }

    public synchronized void clear(int src) {
        counts[src] = 0;
    }

    public synchronized void incrementCount(int src) {
        counts[src]++;
    }

    public synchronized void decrementCount(int src) {
        counts[src]--;
    }

    public synchronized int getTotal() {
        return counts[0] + counts[1];
    }
}
