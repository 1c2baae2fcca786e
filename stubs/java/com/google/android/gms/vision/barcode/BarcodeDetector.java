// Stand-in for com.google.android.gms:play-services-vision (not served), class
// com.google.android.gms.vision.barcode.BarcodeDetector. Written from the app's calls
// (new BarcodeDetector.Builder(context).build(), setProcessor). Detection is done with the served
// zxing core: the frame's luminance is decoded as a QR code.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Finds a QR code in a frame. The same value keeps the same id for the detector's lifetime, so a
 * MultiProcessor follows it as one item across frames.
 */
public final class BarcodeDetector extends Detector<Barcode> {

	public static class Builder {
		private final Context context;
		private int formats = Barcode.ALL_FORMATS;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * @param formats Barcode.QR_CODE or Barcode.ALL_FORMATS (only QR codes are read either way)
		 */
		public Builder setBarcodeFormats(int formats) {
			this.formats = formats;
			return this;
		}

		public BarcodeDetector build() {
			return new BarcodeDetector(formats);
		}
	}

	private final int formats;
	private final Map<String, Integer> idByValue = new HashMap<>();

	private BarcodeDetector(int formats) {
		this.formats = formats;
	}

	@Override
	public SparseArray<Barcode> detect(Frame frame) {
		SparseArray<Barcode> found = new SparseArray<>();
		if (formats != Barcode.ALL_FORMATS && (formats & Barcode.QR_CODE) == 0) {
			return found;
		}
		int width = frame.getMetadata().getWidth();
		int height = frame.getMetadata().getHeight();
		ByteBuffer gray = frame.getGrayscaleImageData();
		byte[] luminance = new byte[width * height];
		gray.get(luminance);
		LuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);

		Result result = decode(new BinaryBitmap(new HybridBinarizer(source)), DecodeHintType.TRY_HARDER);
		if (result == null) {
			result = decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), DecodeHintType.TRY_HARDER);
		}
		if (result == null) {
			// zxing's finder-pattern search misses some sharp, upright codes; read those as a
			// lone code on a plain background.
			result = decode(new BinaryBitmap(new HybridBinarizer(source)), DecodeHintType.PURE_BARCODE);
		}
		if (result == null) {
			return found;
		}
		// Returns at most one QR code per frame. The library's detector can return every barcode
		// it finds in the frame.
		Barcode barcode = toBarcode(result);
		found.append(idOf(barcode.rawValue), barcode);
		return found;
	}

	private static Result decode(BinaryBitmap bitmap, DecodeHintType hint) {
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(hint, Boolean.TRUE);
		try {
			return new QRCodeReader().decode(bitmap, hints);
		} catch (ReaderException e) {
			return null;
		}
	}

	private static Barcode toBarcode(Result result) {
		Barcode barcode = new Barcode();
		barcode.format = Barcode.QR_CODE;
		barcode.rawValue = result.getText();
		barcode.displayValue = result.getText();
		String lower = result.getText().toLowerCase(Locale.ROOT);
		// Only URL or TEXT is set here. The library also reports other value formats, such as
		// EMAIL, PHONE or WIFI.
		barcode.valueFormat = lower.startsWith("http://") || lower.startsWith("https://") ? Barcode.URL : Barcode.TEXT;
		ResultPoint[] points = result.getResultPoints();
		barcode.cornerPoints = new Point[points == null ? 0 : points.length];
		for (int i = 0; i < barcode.cornerPoints.length; i++) {
			barcode.cornerPoints[i] = new Point(Math.round(points[i].getX()), Math.round(points[i].getY()));
		}
		return barcode;
	}

	private synchronized int idOf(String value) {
		Integer id = idByValue.get(value);
		if (id == null) {
			id = idByValue.size();
			idByValue.put(value, id);
		}
		return id;
	}
}
