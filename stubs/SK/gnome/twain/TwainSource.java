// Stand-in for the TWAIN scanner (Morena's TwainSource): a scanner folder whose image files, in name
// order, are the sheets in its feeder. Each sheet is scanned as an A4-wide page.
package SK.gnome.twain;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import javax.imageio.ImageIO;

import SK.gnome.morena.MorenaException;

public class TwainSource {

	private final String name;
	private final Deque<File> sheets;
	private int resolution = 300;
	private boolean grayScale;

	TwainSource(File folder) {
		name = folder.getName();
		File[] files = folder.listFiles(file -> {
			int dot = file.getName().lastIndexOf('.');
			return file.isFile() && dot > 0 && ImageIO.getImageReadersBySuffix(file.getName().substring(dot + 1)).hasNext();
		});
		Arrays.sort(files);
		sheets = new ArrayDeque<>(Arrays.asList(files));
	}

	@Override
	public String toString() {
		return name;
	}

	public boolean hasMoreImages() {
		return !sheets.isEmpty();
	}

	public void setResolution(int dpi) {
		resolution = dpi;
	}

	public void setColorMode() {
		grayScale = false;
	}

	public void setGrayScaleMode() {
		grayScale = true;
	}

	/**
	 * Ignored in this stub, unlike Morena, where it decides whether the driver's own dialog is
	 * shown.
	 */
	public void setVisible(boolean visible) {
	}

	/**
	 * Ignored in this stub, unlike Morena, which turns on duplex scanning in the driver.
	 */
	public void setDuplexEnabled(boolean duplex) {
	}

	/** Takes the next sheet from the feeder: 210 mm wide at the set resolution, in grey in grey mode. */
	public BufferedImage scanNextSheet() throws MorenaException {
		File sheet = sheets.poll();
		if (sheet == null) {
			throw new MorenaException("no sheet left in " + name);
		}
		BufferedImage image;
		try {
			image = ImageIO.read(sheet);
		} catch (IOException e) {
			image = null;
		}
		if (image == null) {
			throw new MorenaException("can't read the sheet " + sheet);
		}
		int width = (int) Math.round(resolution * 210 / 25.4);
		int height = (int) Math.round((double) width * image.getHeight() / image.getWidth());
		BufferedImage scanned = new BufferedImage(width, height, grayScale ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = scanned.createGraphics();
		graphics.drawImage(image, 0, 0, width, height, null);
		graphics.dispose();
		return scanned;
	}
}
