// Stand-in for Sun's old JPEG codec (com.sun.image.codec.jpeg): the settings of one encoding.
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

	float quality = 0.75f;

	/** ImageIO's JPEG writer writes baseline JPEG, so forceBaseline changes nothing. */
	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = quality;
	}
}
