// Page host example: does the browser's and the page's part for the CUFWebScan applet. It loads the
// applet with the code base given, shows it in a window and answers the applet's calls to the page.
// Start: WebScanPage CODE_BASE_URL PAGE_CONFIG [scan|scanners], with -Dtwain.sources=SCANNER_FOLDER.

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import com.talrarex.applets.CUFWebScan;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Serves as the page window itself: the constructor registers it with JSObject.setWindow, so
 * getWindow for the applet returns this object and calls on that window reach call and getMember.
 */
public class WebScanPage extends JSObject {

	final CUFWebScan applet = new CUFWebScan();
	private final Properties config;
	/**
	 * Unbounded, so call never blocks on add; awaitAnswer takes the argument arrays one per wait,
	 * in the order they arrived.
	 */
	private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();

	/** Loads the applet as the browser does: stub, page window, a place on the page, init() and start(). */
	WebScanPage(URL codeBase, Properties config) {
		this.config = config;
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		// Must come before init() and start(), because JSObject.getWindow throws a JSException for
		// an applet with no window registered.
		JSObject.setWindow(applet, this);
		JFrame frame = new JFrame("CUFWebScan");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		applet.init();
		applet.start();
		frame.setSize(320, 120);
		frame.setVisible(true);
	}

	/** The page's functions that the applet calls. */
	@Override
	public Object call(String name, Object... args) {
		switch (name) {
		case "CUF_getWebScanConfig":
			// Reads config afresh on every getMember, so properties changed after the page is
			// built show in later reads; any function called on this object throws.
			return new JSObject() {
				public Object call(String function, Object... ignored) {
					throw new JSException(function + " is not a function");
				}

				/** sX members are strings, bX booleans, iX integers; an absent one is null. */
				public Object getMember(String member) {
					String value = config.getProperty(member);
					if (value == null) return null;
					// Only the first letter decides the type: Boolean.valueOf gives true for
					// "true" in any case and false for anything else, while Integer.valueOf throws
					// NumberFormatException on a non-number, an empty value included.
					if (member.startsWith("b")) return Boolean.valueOf(value);
					if (member.startsWith("i")) return Integer.valueOf(value);
					return value;
				}
			};
		case "CUF_appletLog":
		case "CUF_webScanResults":
		case "CUF_showAvailableScanners":
			System.out.println(name + " " + Arrays.toString(args));
			// All three are printed, but only the two result calls are queued, so a log line never
			// ends awaitAnswer's wait.
			if (!name.equals("CUF_appletLog")) answers.add(args);
			return null;
		default:
			throw new JSException(name + " is not a function");
		}
	}

	@Override
	public Object getMember(String name) {
		throw new JSException("the page has no member " + name);
	}

	/** The arguments of the next CUF_webScanResults or CUF_showAvailableScanners call, or null after the wait. */
	Object[] awaitAnswer(long seconds) throws InterruptedException {
		return answers.poll(seconds, TimeUnit.SECONDS);
	}

	public static void main(String[] args) throws Exception {
		// && binds tighter than ||, so two arguments pass, or more whose third is exactly scan or
		// scanners; arguments after the third are ignored.
		if (args.length < 2 || args.length > 2 && !args[2].matches("scan|scanners")) {
			System.err.println("usage: WebScanPage CODE_BASE_URL PAGE_CONFIG [scan|scanners]");
			System.exit(2);
		}
		Properties config = new Properties();
		// Files.newBufferedReader decodes UTF-8, so non-ASCII values need no escapes, unlike
		// Properties.load(InputStream), which reads ISO-8859-1.
		try (Reader in = Files.newBufferedReader(Paths.get(args[1]))) {
			config.load(in);
		}
		WebScanPage page = new WebScanPage(new URL(args[0]), config);
		if (args.length > 2) {
			if (args[2].equals("scan")) {
				page.applet.process();
			} else {
				page.applet.findScanners();
			}
			// Status is 0 when a result call arrives within 120 seconds, whatever it reports, and
			// 1 on timeout.
			System.exit(page.awaitAnswer(120) == null ? 1 : 0);
		}
	}
}
