package ss.server;

/** Upload filter flags, one per media kind the server accepts as uploads; saved in the preferences. */
public class UploadFilter implements Cloneable {
    private static final String[] kNames = { "uploadMusic", "uploadVideo", "uploadFlac", "uploadTVShows", "uploadAudioBooks" };
    private boolean[] filters = new boolean[kNames.length];

    public UploadFilter() {
        for (int x = 0; x < kNames.length; x++)
            filters[x] = getDefault(x);
    }

    public static int numFilters() {
        return kNames.length;
    }

    public static String xmlName(int i) {
        return kNames[i];
    }

    /** Every kind is accepted by default. */
    public static boolean getDefault(int i) {
        return true;
    }

    public boolean getFilter(int i) {
        return filters[i];
    }

    public void setFilter(int i, boolean v) {
        filters[i] = v;
    }

    @Override
    public Object clone() {
        try {
            UploadFilter u = (UploadFilter) super.clone();
            u.filters = filters.clone();
            return u;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
