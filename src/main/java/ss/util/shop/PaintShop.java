package ss.util.shop;

import java.io.InputStream;
import java.util.HashMap;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

import ss.util.log.DebugLog;

/**
 * Image and color cache. Images come from the classpath: a name starting with '/' as it is,
 * any other under /resources/ (e.g. icons16/radio_on.png).
 */
public class PaintShop {
    /** The application icon(s), set by getAppIconList. */
    public static Image[] appIcon;

    static final HashMap<String, Image> images = new HashMap<String, Image>();
    static final HashMap<Integer, Color> colors = new HashMap<Integer, Color>();

    public static synchronized Color newColor(int r, int g, int b) {
        Integer key = (r << 16) | (g << 8) | b;
        Color c = colors.get(key);
        if (c == null) colors.put(key, c = new Color(r, g, b));
        return c;
    }

    /** The image at that path, or null when there is none. */
    public static synchronized Image getImage(String name) {
        if (name == null || name.length() == 0) return null;
        String path = name.startsWith("/") ? name : "/resources/" + name;
        if (images.containsKey(path)) return images.get(path);
        Image img = null;
        try (InputStream is = PaintShop.class.getResourceAsStream(path)) {
            if (is != null) img = new Image(Display.getDefault(), is);
            else DebugLog.println("Image not found: " + path);
        } catch (Exception e) {
            DebugLog.report(e, "Unable to load image " + path);
        }
        images.put(path, img);
        return img;
    }

    /** The image drawn in the middle of a w x h image (as it is when it already has that size). */
    public static synchronized Image getImageCentered(String name, int w, int h) {
        Image img = getImage(name);
        if (img == null) return null;
        Rectangle b = img.getBounds();
        if (b.width == w && b.height == h) return img;
        String key = name + "@" + w + "x" + h;
        Image out = images.get(key);
        if (out == null) {
            out = new Image(Display.getDefault(), w, h);
            GC gc = new GC(out);
            gc.drawImage(img, (w - b.width) / 2, (h - b.height) / 2);
            gc.dispose();
            images.put(key, out);
        }
        return out;
    }

    public static Image getSystemImage(int id) {
        return Display.getDefault().getSystemImage(id);
    }

    /** The application icons (one image, /resources/icon.png). */
    public static synchronized Image[] getAppIconList() {
        if (appIcon == null) {
            Image i = getImage("icon.png");
            appIcon = i == null ? new Image[0] : new Image[] {i};
        }
        return appIcon;
    }
}
