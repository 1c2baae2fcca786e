// Stand-in for com.android.billingclient:billing (the app store's billing: not served, and not
// rebuilt), class com.android.billingclient.api.BillingClient. Written from the plan page's calls
// (newBuilder(Context), Builder.setListener/build, launchBillingFlow). No store runs here: every
// purchase answers unpaid (BILLING_UNAVAILABLE), unless a test's own call to answerPaid(true) has
// made it answer paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/** The store's billing: a purchase flow whose result reaches the listener on the main thread. */
public class BillingClient {

	/** The answers of the store. */
	public static final class BillingResponse {
		public static final int OK = 0;
		public static final int BILLING_UNAVAILABLE = 3;
	}

	/** The kinds of product. */
	public static final class SkuType {
		public static final String SUBS = "subs";
	}

	private static boolean paid;
	private final PurchasesUpdatedListener listener;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	/** For a test's own call only: whether the purchases that follow are paid. */
	public static void answerPaid(boolean answer) {
		paid = answer;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	/** Starts the purchase of the product; the result reaches the listener later. */
	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		final boolean answer = paid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchasesUpdated(answer ? BillingResponse.OK : BillingResponse.BILLING_UNAVAILABLE,
						answer ? Collections.singletonList(new Purchase()) : null);
			}
		});
		return BillingResponse.OK;
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		/**
		 * Builds even when no listener was set here; the library's build() throws
		 * IllegalArgumentException without one.
		 */
		public BillingClient build() {
			return new BillingClient(listener);
		}
	}
}
