// Stand-in for the browser Java Plug-in's page bridge: an error raised by the page's JavaScript.
package netscape.javascript;

public class JSException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JSException(String message) {
		super(message);
	}
}
