// Stand-in for the browser Java Plug-in's page bridge: a page window or JavaScript object, as the
// applet sees it. The page host registers the window of each applet's page with setWindow.
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class JSObject {

	private static final Map<Applet, JSObject> windows = new ConcurrentHashMap<>();

	/**
	 * Only call and getMember here; the real class also has eval, setMember, removeMember, getSlot
	 * and setSlot.
	 */
	public abstract Object call(String methodName, Object... args);

	public abstract Object getMember(String name);

	/** The page host's part: makes window the one that getWindow returns for applet. */
	public static void setWindow(Applet applet, JSObject window) {
		windows.put(applet, window);
	}

	public static JSObject getWindow(Applet applet) {
		JSObject window = windows.get(applet);
		if (window == null) {
			throw new JSException("no page window for the applet");
		}
		return window;
	}
}
