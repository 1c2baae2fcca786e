// Stand-in for com.google.android.gms:play-services-vision (not served), class
// com.google.android.gms.vision.Detector. Written from the app's calls (setProcessor) and what a
// camera source feeds a detector (receiveFrame, release, isOperational).
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Finds items of type T in frames. receiveFrame runs detect and hands the result to the
 * processor set with setProcessor.
 */
public abstract class Detector<T> {

	/** Receives what the detector found in each frame. */
	public interface Processor<T> {
		void receiveDetections(Detections<T> detections);

		void release();
	}

	/** The items found in one frame, keyed by item id. */
	public static class Detections<T> {
		private final SparseArray<T> items;
		private final Frame.Metadata metadata;
		private final boolean operational;

		public Detections(SparseArray<T> items, Frame.Metadata metadata, boolean operational) {
			this.items = items;
			this.metadata = metadata;
			this.operational = operational;
		}

		public SparseArray<T> getDetectedItems() {
			return items;
		}

		public Frame.Metadata getFrameMetadata() {
			return metadata;
		}

		public boolean detectorIsOperational() {
			return operational;
		}
	}

	private final Object processorLock = new Object();
	private Processor<T> processor;

	/**
	 * @return the items found in the frame, keyed by item id
	 */
	public abstract SparseArray<T> detect(Frame frame);

	public boolean isOperational() {
		return true;
	}

	public void setProcessor(Processor<T> processor) {
		synchronized (processorLock) {
			if (this.processor != null) this.processor.release();
			this.processor = processor;
		}
	}

	public void receiveFrame(Frame frame) {
		SparseArray<T> items = detect(frame);
		Detections<T> detections = new Detections<>(items, frame.getMetadata(), isOperational());
		synchronized (processorLock) {
			if (processor == null) throw new IllegalStateException("Detector processor must first be set with setProcessor in order to receive detection results.");
			processor.receiveDetections(detections);
		}
	}

	public void release() {
		synchronized (processorLock) {
			if (processor != null) {
				processor.release();
				processor = null;
			}
		}
	}
}
