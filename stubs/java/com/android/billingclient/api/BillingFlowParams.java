// Stand-in for com.android.billingclient:billing (not served), class
// com.android.billingclient.api.BillingFlowParams: the product a purchase flow buys. Written from
// the plan page's calls (newBuilder(), setSku, setType, build). No store runs here, so the product
// is not looked at.
package com.android.billingclient.api;

public class BillingFlowParams {

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {

		/**
		 * The sku is dropped here; the library passes it on to the purchase flow.
		 */
		public Builder setSku(String sku) {
			return this;
		}

		public Builder setType(String type) {
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams();
		}
	}
}
