package com.evsanor.pressreader.android.core.catalog;

/**
 * Price breakdown of a flexible bundle: the full price of the selected titles, the discount, and
 * the adjusted price that is actually paid (returned by getPrice).
 */
public class FlexibleBundlePurchaseStatus extends BundlePurchaseStatus {
	private String mFullPrice;
	private String mDiscount;

	public String getFullPrice() {
		return mFullPrice;
	}

	public void setFullPrice(String fullPrice) {
		mFullPrice = fullPrice;
	}

	public String getDiscount() {
		return mDiscount;
	}

	public void setDiscount(String discount) {
		mDiscount = discount;
	}

	/**
	 * The adjusted price goes into the shared field, so getPrice returns it rather than the full
	 * price.
	 */
	public void setAdjustedPrice(String adjustedPrice) {
		mPrice = adjustedPrice;
	}
}
