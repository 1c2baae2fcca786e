// Stand-in for com.google.android.gms:play-services-vision (not served), class
// com.google.android.gms.vision.Frame: the image a camera source hands a Detector (a bitmap, or
// camera preview bytes whose first width*height bytes are the luminance plane, as in NV21).
package com.google.android.gms.vision;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * One image with its metadata.
 */
public class Frame {

	public static final int ROTATION_0 = 0;
	public static final int ROTATION_90 = 1;
	public static final int ROTATION_180 = 2;
	public static final int ROTATION_270 = 3;

	/** Size, id, time and rotation of a frame. */
	public static class Metadata {
		private int width;
		private int height;
		private int id;
		private long timestampMillis;
		private int rotation;
		private int format = -1;

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public int getId() {
			return id;
		}

		public long getTimestampMillis() {
			return timestampMillis;
		}

		public int getRotation() {
			return rotation;
		}

		public int getFormat() {
			return format;
		}
	}

	public static class Builder {
		private final Frame frame = new Frame();

		public Builder setBitmap(Bitmap bitmap) {
			frame.bitmap = bitmap;
			frame.data = null;
			frame.metadata.width = bitmap.getWidth();
			frame.metadata.height = bitmap.getHeight();
			return this;
		}

		/**
		 * @param format an android.graphics.ImageFormat (NV16, NV21 or YV12): the luminance plane
		 *               comes first in each
		 */
		public Builder setImageData(ByteBuffer data, int width, int height, int format) {
			if (data == null) throw new IllegalArgumentException("Null image data supplied.");
			if (data.capacity() < width * height) throw new IllegalArgumentException("Invalid image data size.");
			frame.data = data;
			frame.bitmap = null;
			frame.metadata.width = width;
			frame.metadata.height = height;
			frame.metadata.format = format;
			return this;
		}

		public Builder setId(int id) {
			frame.metadata.id = id;
			return this;
		}

		public Builder setTimestampMillis(long timestampMillis) {
			frame.metadata.timestampMillis = timestampMillis;
			return this;
		}

		public Builder setRotation(int rotation) {
			frame.metadata.rotation = rotation;
			return this;
		}

		public Frame build() {
			if (frame.bitmap == null && frame.data == null) throw new IllegalStateException("Missing image data.  Call either setBitmap or setImageData to specify the image");
			return frame;
		}
	}

	private final Metadata metadata = new Metadata();
	private Bitmap bitmap;
	private ByteBuffer data;

	private Frame() {
	}

	public Metadata getMetadata() {
		return metadata;
	}

	/** @return the bitmap this frame was built with, or null */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * @return the luminance plane, width*height bytes, one per pixel
	 */
	public ByteBuffer getGrayscaleImageData() {
		int w = metadata.width;
		int h = metadata.height;
		byte[] gray = new byte[w * h];
		if (data != null) {
			ByteBuffer d = data.duplicate();
			d.rewind();
			d.get(gray, 0, gray.length);
		} else {
			int[] argb = new int[w * h];
			bitmap.getPixels(argb, 0, w, 0, 0, w, h);
			for (int i = 0; i < argb.length; i++) {
				int c = argb[i];
				int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				gray[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
			}
		}
		return ByteBuffer.wrap(gray);
	}
}
