// Stand-in for com.google.firebase:firebase-messaging (not served), class
// com.google.firebase.messaging.RemoteMessage. Written from the app's call (getData()); a run
// builds one with RemoteMessage.Builder or from a Bundle of extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message: the key/value pairs of its data payload, plus the service keys that came with
 * it (sender, message id...), which are not part of the data.
 */
public final class RemoteMessage {

	/** Builds a message addressed to a destination, with data pairs. */
	public static class Builder {
		private final Bundle bundle = new Bundle();

		public Builder(String to) {
			bundle.putString("google.to", to);
		}

		public Builder addData(String key, String value) {
			bundle.putString(key, value);
			return this;
		}

		public Builder setData(Map<String, String> data) {
			for (Map.Entry<String, String> e : data.entrySet()) {
				bundle.putString(e.getKey(), e.getValue());
			}
			return this;
		}

		public RemoteMessage build() {
			return new RemoteMessage(bundle);
		}
	}

	private final Bundle bundle;
	private Map<String, String> data;

	/**
	 * @param bundle the message as delivered: its string extras; keys starting with "google." or
	 *               "gcm." and the keys from, message_type and collapse_key are not data
	 */
	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle == null ? new Bundle() : new Bundle(bundle);
	}

	public Map<String, String> getData() {
		if (data == null) {
			Map<String, String> map = new HashMap<>();
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				if (!(value instanceof String) || isServiceKey(key)) continue;
				map.put(key, (String) value);
			}
			data = Collections.unmodifiableMap(map);
		}
		return data;
	}

	private static boolean isServiceKey(String key) {
		return key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
				|| key.equals("message_type") || key.equals("collapse_key");
	}
}
