// Stand-in for com.google.firebase:firebase-iid (not served), class
// com.google.firebase.iid.FirebaseInstanceId. Written from the app's calls (getInstance(),
// getToken()).
package com.google.firebase.iid;

import java.security.SecureRandom;

/**
 * This app instance's push identity. The token is made on first request, random, and kept for
 * the life of the process.
 */
public class FirebaseInstanceId {

	private static FirebaseInstanceId instance;
	private String token;

	private FirebaseInstanceId() {
	}

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) instance = new FirebaseInstanceId();
		return instance;
	}

	/**
	 * @return the push token of this instance
	 */
	public synchronized String getToken() {
		// Never null here. The library's getToken() can return null until a token has been
		// fetched.
		if (token == null) {
			byte[] bytes = new byte[24];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
			token = sb.toString();
		}
		return token;
	}
}
