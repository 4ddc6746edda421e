package ss.dao;

import org.eclipse.swt.graphics.Rectangle;

/** Saved window bounds, maximized and visible state. */
public class WindowSettings implements Cloneable {
    public Rectangle bounds;
    public boolean maximized;
    public boolean visible;

    public WindowSettings(Rectangle bounds, boolean maximized) {
        this.bounds = bounds;
        this.maximized = maximized;
    }

    /** A copy with its own Rectangle. */
    @Override
    public Object clone() {
        WindowSettings w = new WindowSettings(bounds == null ? null : new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height), maximized);
        w.visible = visible;
        return w;
    }
}
