// Stand-in for the TWAIN scanner (Morena's API): one sheet scanned from a source's feeder, produced
// as an image on request.
package SK.gnome.morena;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

import SK.gnome.twain.TwainSource;

public class MorenaImage implements ImageProducer {

	private final ImageProducer producer;

	/** Scans the source's next sheet; a MorenaException when none is left or it can't be read. */
	public MorenaImage(TwainSource source) throws MorenaException {
		producer = source.scanNextSheet().getSource();
	}

	public void addConsumer(ImageConsumer consumer) {
		producer.addConsumer(consumer);
	}

	public boolean isConsumer(ImageConsumer consumer) {
		return producer.isConsumer(consumer);
	}

	public void removeConsumer(ImageConsumer consumer) {
		producer.removeConsumer(consumer);
	}

	public void startProduction(ImageConsumer consumer) {
		producer.startProduction(consumer);
	}

	public void requestTopDownLeftRightResend(ImageConsumer consumer) {
		producer.requestTopDownLeftRightResend(consumer);
	}
}
