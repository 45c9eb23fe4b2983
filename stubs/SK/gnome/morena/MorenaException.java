// Stand-in for the TWAIN scanner (Morena's API): an error of the scanner or of its driver.
package SK.gnome.morena;

public class MorenaException extends Exception {

	private static final long serialVersionUID = 1L;

	public MorenaException(String message) {
		super(message);
	}
}
