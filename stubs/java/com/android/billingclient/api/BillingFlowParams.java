// Stand-in for com.android.billingclient:billing (not served), class
// com.android.billingclient.api.BillingFlowParams: the product a purchase flow buys. Written from
// the plan page's calls (newBuilder(), setSku, setType, build).
package com.android.billingclient.api;

public class BillingFlowParams {

	private String sku;
	private String type;

	public static Builder newBuilder() {
		return new Builder();
	}

	String getSku() {
		return sku;
	}

	public static final class Builder {
		private final BillingFlowParams params = new BillingFlowParams();

		public Builder setSku(String sku) {
			params.sku = sku;
			return this;
		}

		public Builder setType(String type) {
			params.type = type;
			return this;
		}

		public BillingFlowParams build() {
			return params;
		}
	}
}
