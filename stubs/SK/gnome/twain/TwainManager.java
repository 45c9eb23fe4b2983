// Stand-in for the TWAIN scanner (Morena's TwainManager): each sub-folder of the folder named by the
// system property twain.sources is a scanner, and the image files in it are the sheets in its feeder.
package SK.gnome.twain;

import java.io.File;
import java.util.Arrays;

import SK.gnome.morena.MorenaException;

public class TwainManager {

	public static TwainSource[] listSources() throws MorenaException {
		String folder = System.getProperty("twain.sources");
		File[] scanners = folder == null ? null : new File(folder).listFiles(File::isDirectory);
		if (scanners == null) {
			throw new MorenaException("no TWAIN: the system property twain.sources names no scanner folder");
		}
		Arrays.sort(scanners);
		TwainSource[] sources = new TwainSource[scanners.length];
		for (int i = 0; i < scanners.length; i++) {
			sources[i] = new TwainSource(scanners[i]);
		}
		return sources;
	}
}
