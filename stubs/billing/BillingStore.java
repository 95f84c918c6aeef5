/*
 * Stand-in for the store's billing service, the side of the app store that sells the pro version
 * as an in-app product and tells whether the user has paid for it: no billing library is served
 * by a package registry. It answers unpaid: a purchase ends without payment and every product
 * stays unpaid. Only a test's own call to setPaidForTest changes that answer; the app never calls it.
 */
package billing;

import java.util.HashSet;
import java.util.Set;

public final class BillingStore {
	private static final Set<String> sPaid = new HashSet<String>();

	private BillingStore() {}

	/** The store's answer: the user has paid for this product. */
	public static synchronized boolean isPurchased(String productId) {
		return sPaid.contains(productId);
	}

	/**
	 * The purchase flow for this product. No payment can be made here, so it ends unpaid; returns
	 * the store's answer afterwards.
	 */
	public static synchronized boolean purchase(String productId) {
		return isPurchased(productId);
	}

	/** For tests only: marks the product paid or unpaid. */
	public static synchronized void setPaidForTest(String productId, boolean paid) {
		if (paid) sPaid.add(productId);
		else sPaid.remove(productId);
	}
}
