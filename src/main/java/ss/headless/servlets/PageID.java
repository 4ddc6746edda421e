package ss.headless.servlets;

/** Identifier of a headless admin page: its url and title. */
public class PageID {
    public String url;
    public String title;

    public PageID(String url, String title) {
        this.url = url;
        this.title = title;
    }
}
