package com.evsanor.pressreader.android.core.catalog;

/**
 * Status of a fixed-price bundle, whose price is known without asking the server.
 */
public class NonFlexibleBundlePurchaseStatus extends BundlePurchaseStatus {

	/**
	 * Status and price stay null until set.
	 */
	public NonFlexibleBundlePurchaseStatus() {
	}

	public NonFlexibleBundlePurchaseStatus(String status, String price) {
		mStatus = status;
		mPrice = price;
	}

	public void setPrice(String price) {
		mPrice = price;
	}
}
