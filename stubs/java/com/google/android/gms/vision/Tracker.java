// Stand-in for com.google.android.gms:play-services-vision (not served), class
// com.google.android.gms.vision.Tracker: follows one detected item across frames (used through
// MultiProcessor.Factory by the app's barcode result processor).
package com.google.android.gms.vision;

/**
 * Callbacks about one item: first seen, seen again, missing from a frame, gone. All do nothing
 * unless overridden.
 */
public class Tracker<T> {

	public void onNewItem(int id, T item) {
	}

	public void onUpdate(Detector.Detections<T> detections, T item) {
	}

	public void onMissing(Detector.Detections<T> detections) {
	}

	public void onDone() {
	}
}
