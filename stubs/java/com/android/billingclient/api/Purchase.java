// Stand-in for com.android.billingclient:billing (not served), class
// com.android.billingclient.api.Purchase: a product bought. The app reads none of its members.
package com.android.billingclient.api;

/**
 * Empty here; the library's Purchase carries the order's JSON and its signature.
 */
public class Purchase {
}
