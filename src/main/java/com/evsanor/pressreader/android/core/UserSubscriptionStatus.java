package com.evsanor.pressreader.android.core;

import com.evsanor.pressreader.android.core.catalog.BundleStatus;

import java.util.ArrayList;
import java.util.Date;

/**
 * Account status returned by get-subscription-status: the subscription plan and its state, the
 * issue credits left, and the bundles on the account.
 */
public class UserSubscriptionStatus {

	private String mSubscriptionPlan;
	private String mSubscriptionPlanId;
	/**
	 * 1 is an active subscription; any other value is inactive.
	 */
	private int mSubscriptionStatus;
	private int mRemainingCredits;
	/**
	 * isTrial only returns the value set here; isFreeTrial is computed from the bundles, and the
	 * two are independent.
	 */
	private boolean mIsTrial;
	private Date mExpirationDate;
	private boolean mIsUnlimited;
	private ArrayList<BundleStatus> mAccountBundles;

	public void setSubscriptionPlan(String subscriptionPlan) {
		mSubscriptionPlan = subscriptionPlan;
	}

	public String getSubscriptionPlanId() {
		return mSubscriptionPlanId;
	}

	public void setSubscriptionPlanId(String subscriptionPlanId) {
		mSubscriptionPlanId = subscriptionPlanId;
	}

	public int getSubscriptionStatus() {
		return mSubscriptionStatus;
	}

	public void setSubscriptionStatus(int subscriptionStatus) {
		mSubscriptionStatus = subscriptionStatus;
	}

	public int getRemainigCredits() {
		return mRemainingCredits;
	}

	public void setRemainingCredits(int remainingCredits) {
		mRemainingCredits = remainingCredits;
	}

	public boolean isTrial() {
		return mIsTrial;
	}

	public void setIsTrial(boolean isTrial) {
		mIsTrial = isTrial;
	}

	public void setExpirationDate(Date expirationDate) {
		mExpirationDate = expirationDate;
	}

	public boolean isUnlimited() {
		return mIsUnlimited;
	}

	public void setUnlimited(boolean isUnlimited) {
		mIsUnlimited = isUnlimited;
	}

	/**
	 * Null until the first bundle is added.
	 */
	public ArrayList<BundleStatus> getAccountBundles() {
		return mAccountBundles;
	}

	public void setAccountBundles(ArrayList<BundleStatus> accountBundles) {
		mAccountBundles = accountBundles;
	}

	/**
	 * True while the account holds a free-trial bundle that has not ended. Bundle end dates are
	 * already shifted to the device clock, so they are compared with the current device time.
	 */
	public boolean isFreeTrial() {
		if (mAccountBundles != null) {
			// Read once so that every bundle is compared with the same moment.
			long now = System.currentTimeMillis();
			for (BundleStatus bundle : mAccountBundles) {
				// The comparison is strict: a bundle that ends exactly now no longer counts.
				if (bundle.isFreeTrialBundle() && bundle.getEndDate() > now) {
					return true;
				}
			}
		}
		return false;
	}
}
