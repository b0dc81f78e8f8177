package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import mypack.zzz;

/**
 * STAND-IN for the web page and the Java plug-in. It sets the applet's parameters and code base
 * (in quick mode also the document base; the code base is then its part before "online"), gives
 * it this stub and context, calls init() and start(), then reads lines "method arg..." from
 * standard input and calls the applet's public method of that name, as the page's JavaScript
 * does, printing each result on one line; stop() and destroy() at the end. The last argument
 * takes the rest of the line; an earlier one with spaces is written in single quotes. showDocument
 * prints the URL (javascript: URLs are accepted, as in the plug-in).
 * Usage: java host.AppletHost &lt;typeApplet&gt; &lt;version&gt; &lt;updateurl&gt; &lt;id&gt; &lt;base url&gt; [callJS library]
 */
public class AppletHost implements AppletStub, AppletContext {

	private static boolean javascriptUrls;

	private final Applet applet;

	private AppletHost(Applet applet) {
		this.applet = applet;
	}

	public static synchronized zzz start(String typeApplet, String version, String updateurl, String id, String base) {
		if (!javascriptUrls) {
			URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null : new URLStreamHandler() {
				protected URLConnection openConnection(URL url) throws IOException {
					throw new IOException("javascript: is run by the page");
				}
			});
			javascriptUrls = true;
		}
		zzz applet = new zzz();
		applet.setParameter("typeApplet", typeApplet);
		applet.setParameter("version", version);
		applet.setParameter("updateurl", updateurl);
		applet.setParameter("id", id);
		if ("quickapplet".equals(typeApplet)) {
			applet.setDocumentBase(base);
			applet.setCodeBase(base.substring(0, base.indexOf("online")));
		} else {
			applet.setCodeBase(base);
		}
		applet.setStub(new AppletHost(applet));
		applet.init();
		applet.start();
		return applet;
	}

	/** Calls the public method named by the line's first word with the rest as its arguments. */
	public static Object call(Object target, String line) throws Exception {
		String[] words = line.trim().split("\\s+", 2);
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(words[0])) {
				Class<?>[] types = method.getParameterTypes();
				String rest = words.length > 1 ? words[1] : "";
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					String arg;
					if (i == types.length - 1) {
						arg = rest.length() > 1 && rest.startsWith("'") && rest.endsWith("'") ? rest.substring(1, rest.length() - 1) : rest;
					} else {
						int end = rest.startsWith("'") ? rest.indexOf('\'', 1) + 1 : rest.indexOf(' ');
						arg = rest.substring(rest.startsWith("'") ? 1 : 0, rest.startsWith("'") ? end - 1 : end);
						rest = rest.substring(end).trim();
					}
					args[i] = convert(types[i], arg);
				}
				try {
					return method.invoke(target, args);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(words[0]);
	}

	private static Object convert(Class<?> type, String arg) {
		if (type == int.class) {
			return Integer.valueOf(arg);
		} else if (type == long.class) {
			return Long.valueOf(arg);
		} else if (type == boolean.class) {
			return Boolean.valueOf(arg);
		}
		return arg;
	}

	public static void main(String[] args) throws IOException {
		if (args.length > 5) {
			System.load(new java.io.File(args[5]).getAbsolutePath());
		}
		zzz applet = start(args[0], args[1], args[2], args[3], args[4]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().length() == 0) {
				continue;
			}
			try {
				System.out.println(call(applet, line));
			} catch (Throwable e) {
				System.out.println("error: " + e);
			}
		}
		applet.stop();
		applet.destroy();
		System.exit(0);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return applet.getDocumentBase();
	}

	public URL getCodeBase() {
		return applet.getCodeBase();
	}

	public String getParameter(String name) {
		return applet.getParameter(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return applet;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		System.out.println("showDocument: " + url);
	}

	public void showDocument(URL url, String target) {
		showDocument(url);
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
