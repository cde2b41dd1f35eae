package com.evsanor.pressreader.android.core.catalog;

/**
 * Answer of a bundle purchase or price lookup: the server status text and the price to pay.
 */
public abstract class BundlePurchaseStatus {
	protected String mStatus;
	/**
	 * Subclasses fill the price. The flexible status stores its adjusted price here.
	 */
	protected String mPrice;

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		mStatus = status;
	}

	public String getPrice() {
		return mPrice;
	}
}
