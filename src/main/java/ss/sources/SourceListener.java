package ss.sources;

/** Told by SourceManager when a source opens or closes. */
public interface SourceListener {
    void sourceOpened(Source s);
    void sourceOpening(Source s);
    void sourceClosed(Source s);
    void sourceClosing(Source s);
}
