/*
 * Acts as both AppletStub and AppletContext for one applet. The constructor stores the parameters,
 * attaches itself as stub and shows the applet in an undecorated frame of the given size. The
 * applet reads its parameters and document base through the stub and reports through the context.
 * There, showStatus keeps only the latest message and showDocument records "url target" strings
 * for the tests to compare. Services the applet does not use return null or empty.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The host's part in the tests, as IcedTea-Web plays it: the applet in a frame of its size, its
 * parameters and document base handed out, status messages and opened documents recorded.
 */
class TestHost implements AppletStub, AppletContext {
    /**
     * A later pair with the same name overwrites an earlier one, and tests may also put values
     * directly before init().
     */
    final Map<String, String> params = new HashMap<>();
    /**
     * Synchronized so that documents opened from any applet thread can be read safely by the test
     * thread.
     */
    final List<String> documents = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile because the applet may report from its own thread while the test reads.
     */
    volatile String status;
    final URL documentBase;
    final Frame frame = new Frame();
    final DS_VoxelMenu applet = new DS_VoxelMenu();

    TestHost(String documentBase, int width, int height, String... nameValues) throws Exception {
        this.documentBase = new URL(documentBase);
        // An odd number of entries throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2) params.put(nameValues[i], nameValues[i + 1]);
        // The stub is attached before init() can run, so getParameter has an answer.
        applet.setStub(this);
        frame.setUndecorated(true);
        frame.add(applet);
        frame.setSize(width, height);
        // Once the frame is visible the applet is displayable, so getGraphics(), which frame()
        // paints with, returns non-null.
        frame.setVisible(true);
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return documentBase; }
    public URL getCodeBase() { return documentBase; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    /**
     * The one-argument form is recorded with the "_self" target.
     */
    public void showDocument(URL url) { showDocument(url, "_self"); }
    public void showDocument(URL url, String target) { documents.add(url + " " + target); }
    public void showStatus(String status) { this.status = status; }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
