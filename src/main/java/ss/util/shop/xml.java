package ss.util.shop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ss.dao.WindowSettings;
import ss.util.log.DebugLog;

/**
 * Preferences store: an XML file whose root element holds one child element per key (text = value)
 * and sections (elements holding their own key elements). Nothing reaches disk until save().
 */
public class xml {
    private static final String kSash = "sashWeights";
    private final File file;
    private final Document doc;
    private final Element root;

    /** Reads f when it exists; a missing or unreadable file starts an empty store. */
    public xml(File f) {
        file = f;
        Document d = null;
        try {
            if (f.isFile() && f.length() > 0) {
                d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
                stripBlank(d.getDocumentElement());
            }
        } catch (Exception e) {
            DebugLog.report(e, "Unreadable preferences, starting empty: " + f);
            d = null;
        }
        if (d == null) {
            try {
                d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            d.appendChild(d.createElement("preferences"));
        }
        doc = d;
        root = d.getDocumentElement();
    }

    /** Removes whitespace-only text so that save() indents cleanly again. */
    private static void stripBlank(Element e) {
        Node n = e.getFirstChild();
        while (n != null) {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE && n.getTextContent().trim().isEmpty() && e.getElementsByTagName("*").getLength() > 0)
                e.removeChild(n);
            else if (n instanceof Element)
                stripBlank((Element) n);
            n = next;
        }
    }

    /** "1,2,3" to ints; null for null, "" or a malformed list. */
    public static int[] intsFromString(String s) {
        if (s == null || s.trim().length() == 0)
            return null;
        String[] p = s.split(",");
        int[] r = new int[p.length];
        try {
            for (int i = 0; i < p.length; i++)
                r[i] = Integer.parseInt(p[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return r;
    }

    /** ints to "1,2,3"; null gives "". */
    public static String intsToString(int[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; a != null && i < a.length; i++)
            sb.append(i > 0 ? "," : "").append(a[i]);
        return sb.toString();
    }

    private static Element find(Element parent, String key) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element) n).getTagName().equals(key))
                return (Element) n;
        return null;
    }

    private static String text(Element parent, String key) {
        Element e = find(parent, key);
        return e == null ? null : e.getTextContent();
    }

    /** Sets key's text under parent; null removes the key. */
    private void put(Element parent, String key, String value) {
        Element e = find(parent, key);
        if (value == null) {
            if (e != null)
                parent.removeChild(e);
            return;
        }
        if (e == null) {
            e = doc.createElement(key);
            parent.appendChild(e);
        }
        e.setTextContent(value);
    }

    /** The stored value, or "" when there is none. */
    public String get(String key) {
        return getValue(key, "");
    }

    public String getValue(String key, String def) {
        String v = text(root, key);
        return v == null ? def : v;
    }

    public boolean getBoolean(String key, boolean def) {
        return getBoolean(key, def, root);
    }

    public boolean getBoolean(String key, boolean def, Element section) {
        String v = text(section, key);
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }

    /** The stored int, or def when missing or not a number. */
    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(text(root, key).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public long getLong(String key, long def) {
        try {
            return Long.parseLong(text(root, key).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** A colour stored as "r,g,b"; def when missing or malformed. */
    public RGB loadColor(String key, RGB def) {
        int[] c = intsFromString(text(root, key));
        return c != null && c.length == 3 ? new RGB(c[0], c[1], c[2]) : def;
    }

    /** A new, empty section under the root, replacing any section of that name. */
    public Element newElement(String name) {
        Element old = find(root, name);
        if (old != null)
            root.removeChild(old);
        Element e = doc.createElement(name);
        root.appendChild(e);
        return e;
    }

    /** The section of that name, or null. */
    public Element getChild(String name) {
        return find(root, name);
    }

    public void save(String key, String value) {
        put(root, key, value);
    }

    public void saveValue(String key, String value) {
        put(root, key, value);
    }

    public void saveString(String key, String value) {
        put(root, key, value);
    }

    public void saveString(String key, String value, Element section) {
        put(section, key, value);
    }

    public void saveBoolean(String key, boolean value) {
        put(root, key, String.valueOf(value));
    }

    public void saveBoolean(String key, boolean value, Element section) {
        put(section, key, String.valueOf(value));
    }

    public void saveInt(String key, int value) {
        put(root, key, String.valueOf(value));
    }

    public void saveInt(String key, int value, Element section) {
        put(section, key, String.valueOf(value));
    }

    public void saveLong(String key, long value) {
        put(root, key, String.valueOf(value));
    }

    /** "x,y,width,height,maximized,visible" (flags as 0/1) back to settings; null when malformed. */
    public WindowSettings windowSettingsFromString(String s) {
        int[] v = intsFromString(s);
        if (v == null || v.length != 6)
            return null;
        WindowSettings w = new WindowSettings(new Rectangle(v[0], v[1], v[2], v[3]), v[4] != 0);
        w.visible = v[5] != 0;
        return w;
    }

    /** The form windowSettingsFromString reads; "" for null or settings without bounds. */
    public String windowSettingsToString(WindowSettings w) {
        if (w == null || w.bounds == null)
            return "";
        Rectangle r = w.bounds;
        return intsToString(new int[] { r.x, r.y, r.width, r.height, w.maximized ? 1 : 0, w.visible ? 1 : 0 });
    }

    /** The sash weights by name; empty when none are stored. */
    public Hashtable<String, int[]> loadSashWeights() {
        Hashtable<String, int[]> h = new Hashtable<String, int[]>();
        Element sec = getChild(kSash);
        for (Node n = sec == null ? null : sec.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                int[] w = intsFromString(n.getTextContent());
                if (w != null)
                    h.put(((Element) n).getAttribute("name"), w);
            }
        }
        return h;
    }

    /** Replaces the stored sash weights (one &lt;sash name="…"&gt; element each). */
    public void saveSashWeights(Hashtable<String, int[]> weights) {
        Element sec = newElement(kSash);
        if (weights == null)
            return;
        for (String k : weights.keySet()) {
            Element e = doc.createElement("sash");
            e.setAttribute("name", k);
            e.setTextContent(intsToString(weights.get(k)));
            sec.appendChild(e);
        }
    }

    /** Writes the store to its file (through a temporary file). */
    public void save() {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            t.transform(new DOMSource(doc), new StreamResult(out));
            FileShop.writeFile(file, out.toByteArray(), true);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to save " + file + ": " + e, e);
        }
    }
}
