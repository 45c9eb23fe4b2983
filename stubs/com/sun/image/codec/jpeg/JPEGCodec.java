// Stand-in for Sun's old JPEG codec (com.sun.image.codec.jpeg), which the JDK dropped: it hands on to
// the JDK's ImageIO JPEG writer.
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream destination) {
		return new JPEGImageEncoder(destination);
	}
}
