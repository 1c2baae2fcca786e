// Stand-in for com.google.android.gms:play-services-vision (not served), class
// com.google.android.gms.vision.barcode.Barcode. Written from the app's use (the rawValue field)
// and what BarcodeDetector fills in.
package com.google.android.gms.vision.barcode;

import android.graphics.Point;

/**
 * One decoded barcode.
 */
public class Barcode {

	public static final int ALL_FORMATS = 0;
	public static final int QR_CODE = 256;

	/** valueFormat of a value that is plain text. */
	public static final int TEXT = 7;
	/** valueFormat of a value that is a web address. */
	public static final int URL = 8;

	/** The barcode format, e.g. QR_CODE. */
	public int format;
	/** The value as encoded in the barcode. */
	public String rawValue;
	/** The value in a form to show the user. */
	public String displayValue;
	/** What the value is, e.g. TEXT or URL. */
	public int valueFormat;
	/** The corners found in the image (for a QR code: the finder patterns). */
	public Point[] cornerPoints;

	public Barcode() {
	}
}
