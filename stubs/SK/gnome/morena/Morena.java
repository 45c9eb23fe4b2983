// Stand-in for the TWAIN scanner (Morena's API): the stand-in holds no driver, so close has nothing
// to release.
package SK.gnome.morena;

public class Morena {

	public static void close() throws MorenaException {
	}
}
