/*
 * Holds one bundle's status in either of two shapes. The first constructor sets the product name
 * and free-trial flag, the second sets the bundle, user-bundle and issue date strings, and the end
 * date is set separately. The static find filters a list by the second shape's ids.
 */
package com.evsanor.pressreader.android.core.catalog;

import java.util.ArrayList;
import java.util.List;

public class BundleStatus {
	private String mProductName;
	private boolean mIsFreeTrialBundle;
	private long mEndDate;
	private String mBundleId;
	private String mUserBundleId;
	private String mIssueStarDate;
	private String mIssueEndDate;

	public BundleStatus(String productName, boolean isFreeTrialBundle)
	{
		this.mProductName = productName;
		this.mIsFreeTrialBundle = isFreeTrialBundle;
	}

	public BundleStatus(String bundleId, String userBundleId, String issueStarDate, String issueEndDate) {
		this.mBundleId = bundleId;
		this.mUserBundleId = userBundleId;
		this.mIssueStarDate = issueStarDate;
		this.mIssueEndDate = issueEndDate;
	}

	public String getProductName()
	{
		return mProductName;
	}

	public boolean isFreeTrialBundle()
	{
		return mIsFreeTrialBundle;
	}

	public void setEndDate(long endDate)
	{
		this.mEndDate = endDate;
	}

	public long getEndDate()
	{
		return mEndDate;
	}

	public String getBundleId() {
		return mBundleId;
	}

	public String getUserBundleId() {
		return mUserBundleId;
	}

	public String getIssueStarDate() {
		return mIssueStarDate;
	}

	public String getIssueEndDate() {
		return mIssueEndDate;
	}

	/**
	 * Returns, in list order, every element whose bundle id and user bundle id both equal the
	 * arguments, or an empty list when none do. Each element's ids are dereferenced, so the list
	 * should hold elements built with the id constructor.
	 */
	public static List<BundleStatus> find(List<BundleStatus> list, String bundleId, String userBundleId) {
		List<BundleStatus> result = new ArrayList<>();
		for (BundleStatus b: list){
			if(b.getBundleId().equals(bundleId) && b.getUserBundleId().equals(userBundleId)){
				result.add(b);
			}
		}
		return result;
	}
}
