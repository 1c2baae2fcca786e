// Stand-in for com.android.billingclient:billing (not served), interface
// com.android.billingclient.api.PurchasesUpdatedListener, which the plan page implements.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

	/** The store's answer to a purchase flow: OK with the purchases made, or why none was made. */
	void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
