package ss.websearch;

/** Web search manager singleton (no search providers are configured). */
public class WebSearchManager {
    private static WebSearchManager instance;

    public static synchronized WebSearchManager getInstance() {
        if (instance == null)
            instance = new WebSearchManager();
        return instance;
    }
}
