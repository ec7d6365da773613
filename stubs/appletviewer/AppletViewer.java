// Stand-in for a browser's applet viewer: no viewer that works with this JDK is served by a
// registry. It hosts one applet in a Frame, serves images and sounds from the code base, and
// leaves the rest of AppletStub and AppletContext plain.
package appletviewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

public class AppletViewer extends Frame implements AppletStub, AppletContext {
	final Applet applet;

	final URL codeBase;

	public AppletViewer(Applet applet, URL codeBase) {
		super("Applet");
		this.applet = applet;
		this.codeBase = codeBase;
		applet.setPreferredSize(new Dimension(485, 330));
		add(applet);
		pack();
		setResizable(false);
		setVisible(true);
		applet.setStub(this);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				AppletViewer.this.applet.stop();
				dispose();
			}
		});
		applet.init();
		applet.start();
	}

	public static void main(String[] args) throws Exception {
		URL base = bramezo.Lobby.class.getProtectionDomain().getCodeSource().getLocation();
		new AppletViewer(new bramezo.Lobby(), base).addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
	}

	/**
	 * Always true in this stub, whereas an applet stub normally reports false once the applet's
	 * stop has begun.
	 */
	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	/**
	 * Always null in this stub, whereas a browser returns the value given in the applet tag.
	 */
	public String getParameter(String name) {
		return null;
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void showStatus(String status) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
