// Stand-in for com.google.android.gms:play-services-vision (not served), class
// com.google.android.gms.vision.MultiProcessor. Written from the app's calls:
// new MultiProcessor.Builder(factory).build(), given to Detector.setProcessor.
package com.google.android.gms.vision;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One Tracker per detected item id, made by the factory the first time the id is seen: onNewItem
 * then onUpdate for each frame with the item; onMissing for a frame without it; onDone once it has
 * been missing for more than the max gap (3 frames by default) or on release.
 */
public class MultiProcessor<T> implements Detector.Processor<T> {

	/** Makes the tracker of a newly seen item. */
	public interface Factory<T> {
		Tracker<T> create(T item);
	}

	public static class Builder<T> {
		private final MultiProcessor<T> processor;

		public Builder(Factory<T> factory) {
			if (factory == null) throw new IllegalArgumentException("No factory supplied.");
			processor = new MultiProcessor<>(factory);
		}

		public Builder<T> setMaxGapFrames(int maxGapFrames) {
			if (maxGapFrames < 0) throw new IllegalArgumentException("Invalid max gap: " + maxGapFrames);
			processor.maxGapFrames = maxGapFrames;
			return this;
		}

		public MultiProcessor<T> build() {
			return processor;
		}
	}

	private static final class Tracked<T> {
		final Tracker<T> tracker;
		int missing;

		Tracked(Tracker<T> tracker) {
			this.tracker = tracker;
		}
	}

	private final Factory<T> factory;
	private final Map<Integer, Tracked<T>> tracked = new HashMap<>();
	private int maxGapFrames = 3;

	private MultiProcessor(Factory<T> factory) {
		this.factory = factory;
	}

	@Override
	public void receiveDetections(Detector.Detections<T> detections) {
		SparseArray<T> items = detections.getDetectedItems();
		for (int i = 0; i < items.size(); i++) {
			int id = items.keyAt(i);
			T item = items.valueAt(i);
			Tracked<T> t = tracked.get(id);
			if (t == null) {
				Tracker<T> tracker = factory.create(item);
				if (tracker == null) continue;
				t = new Tracked<>(tracker);
				tracked.put(id, t);
				tracker.onNewItem(id, item);
			}
			t.missing = 0;
			t.tracker.onUpdate(detections, item);
		}
		for (Iterator<Map.Entry<Integer, Tracked<T>>> it = tracked.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Integer, Tracked<T>> e = it.next();
			if (items.indexOfKey(e.getKey()) >= 0) continue;
			Tracked<T> t = e.getValue();
			t.missing++;
			if (t.missing > maxGapFrames) {
				t.tracker.onDone();
				it.remove();
			} else {
				t.tracker.onMissing(detections);
			}
		}
	}

	@Override
	public void release() {
		for (Tracked<T> t : tracked.values()) {
			t.tracker.onDone();
		}
		tracked.clear();
	}
}
