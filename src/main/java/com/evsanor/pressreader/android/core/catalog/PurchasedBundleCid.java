package com.evsanor.pressreader.android.core.catalog;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;

/**
 * A title owned through a purchased bundle, with the purchase status and the range of issue dates
 * it covers ("yyyy-MM-dd" strings as the server sends them).
 */
public class PurchasedBundleCid {
	/**
	 * Cid and status are fixed at construction. The product name and issue dates are filled in
	 * later.
	 */
	private final String mCid;
	private final String mStatus;
	private String mProductName;
	private String mIssueStartDate;
	private String mIssueEndDate;

	public PurchasedBundleCid(String cid, String status) {
		mCid = cid;
		mStatus = status;
	}

	/**
	 * Returns the first pair whose cid equals the given one, or null.
	 */
	public static Pair<String, Date> find(ArrayList<Pair<String, Date>> list, String cid) {
		// Linear scan in list order. The list must not be null. Pairs with a null cid are skipped,
		// and a null cid argument matches nothing.
		for (Pair<String, Date> pair : list) {
			if (pair.first != null && pair.first.equals(cid)) {
				return pair;
			}
		}
		return null;
	}

	public String getCid() {
		return mCid;
	}

	public void setProductName(String productName) {
		mProductName = productName;
	}

	public void setIssueDates(String issueStartDate, String issueEndDate) {
		mIssueStartDate = issueStartDate;
		mIssueEndDate = issueEndDate;
	}

	public String getIssueStartDate() {
		return mIssueStartDate;
	}

	public String getIssueEndDate() {
		return mIssueEndDate;
	}
}
