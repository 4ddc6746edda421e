package ss.gui;

/** Font constants of the GUI: the user's font size choice. */
public interface FontConstants {
    /** User font size choice. */
    public static enum FontSizeChoice {
        Normal;
    }
}
