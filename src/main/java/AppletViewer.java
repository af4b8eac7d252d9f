// Stands in for the browser's Java plug-in, which no browser here has:
// it reads the <APPLET> tags of an HTML page and shows each applet in a
// window of its own, with its <PARAM> values and a status bar.
//
//     java -cp target/classes AppletViewer examples/charts.html

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the HTML file named as the first argument, finds every applet tag with regular
 * expressions, and for each one creates the named class, hands it the tag's parameters and opens
 * it in a frame with a status label beneath. One AppletViewer object exists per applet and serves
 * as both its stub and its context, so the applet's calls for parameters, base URLs, resizing and
 * status all come back to that object's fields. The constructor sets the fields before setStub and
 * builds the frame before appletResize and init, because appletResize uses the frame and init may
 * already call getParameter or showStatus. Closing the window runs stop, destroy and dispose in
 * that order.
 */
public class AppletViewer implements AppletStub, AppletContext {

    /**
     * Group 1 is the attribute text up to the first '>' and group 2 the body up to the nearest
     * closing tag; DOTALL lets the body span lines and CASE_INSENSITIVE accepts APPLET as well as
     * applet.
     */
    final static Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    final static Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    /**
     * A name of word characters, dots or hyphens, then a value in double quotes (group 2), single
     * quotes (group 3) or bare up to whitespace, a quote or '>' (group 4); width=400 gives 400
     * through group 4.
     */
    final static Pattern ATTRIBUTE = Pattern.compile("([\\w.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

    Applet applet;
    Frame frame;
    Label status;
    /**
     * Parameter values keyed by lower-cased name, built by main before the constructor runs.
     */
    Hashtable params;
    URL documentBase;
    /**
     * The raw codebase attribute, null when the tag has none; getCodeBase resolves it against the
     * page.
     */
    String codeBase;

    public static void main(String args[]) throws Exception {
        File page = new File(args[0]);
        String html = new String(Files.readAllBytes(page.toPath()));
        Matcher applets = APPLET.matcher(html);
        // Each match opens one window; a page without applet tags opens nothing.
        while (applets.find()) {
            Hashtable attributes = attributes(applets.group(1));
            Hashtable params = new Hashtable();
            Matcher tags = PARAM.matcher(applets.group(2));
            while (tags.find()) {
                Hashtable param = attributes(tags.group(1));
                // A param without both name and value is skipped, and a later param with the same
                // name replaces an earlier one.
                if (param.get("name") != null && param.get("value") != null)
                    params.put(((String) param.get("name")).toLowerCase(), param.get("value"));
            }
            String code = (String) attributes.get("code");
            // Class.forName needs Chart rather than Chart.class; a code without the suffix is kept
            // as it is.
            if (code.endsWith(".class")) code = code.substring(0, code.length() - 6);
            // Width and height must be decimal integers, or parseInt throws and main stops before
            // any later tag; the document base is the page file's own URL.
            new AppletViewer(code, Integer.parseInt((String) attributes.get("width")),
                             Integer.parseInt((String) attributes.get("height")), params, page.toURI().toURL(),
                             (String) attributes.get("codebase"));
        }
    }

    // the attributes of a tag, names in lower case, values quoted or not
    static Hashtable attributes(String tag) {
        Hashtable attributes = new Hashtable();
        Matcher m = ATTRIBUTE.matcher(tag);
        while (m.find()) {
            // Only the group of the alternative that matched is set, so this picks the value
            // whichever quoting was used.
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            // For a repeated attribute name the last value wins.
            attributes.put(m.group(1).toLowerCase(), value);
        }
        return attributes;
    }

    AppletViewer(String code, int width, int height, Hashtable params, URL documentBase, String codeBase) throws Exception {
        this.params = params;
        this.documentBase = documentBase;
        this.codeBase = codeBase;
        // The class is loaded by name from the viewer's class path through its no-argument
        // constructor, and must extend Applet or the cast fails.
        applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        frame = new Frame(code);
        status = new Label();
        // In the frame's BorderLayout the applet is component 0 and the label component 1, the
        // order ChartsTest relies on.
        frame.add("Center", applet);
        frame.add("South", status);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                frame.dispose();
            }
        });
        // The tag's size becomes the applet's preferred size, and pack then fits the frame around
        // applet and label.
        appletResize(width, height);
        applet.init();
        applet.start();
        frame.show(); // only now, as a browser shows an applet once it has started
    }

    // AppletStub

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    // the page's folder, or the folder that the tag's codebase names from it
    public URL getCodeBase() {
        try {
            if (codeBase == null) return new URL(documentBase, ".");
            return new URL(documentBase, codeBase.endsWith("/") ? codeBase : codeBase + "/");
        } catch (Exception e) {
            return documentBase;
        }
    }

    public String getParameter(String name) {
        // Lower-casing matches the keys main stored, so any case of a name finds its value; an
        // unknown name gives null.
        return (String) params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        // The context is this same object, so an applet's showStatus reaches its own window's
        // label.
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setPreferredSize(new Dimension(width, height));
        frame.pack();
    }

    // AppletContext: the charts only show their status

    public void showStatus(String text) {
        status.setText(text);
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration getApplets() {
        return null;
    }

    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator getStreamKeys() {
        return null;
    }
}
