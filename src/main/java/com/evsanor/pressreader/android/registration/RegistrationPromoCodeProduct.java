/*
 * Holds one product offered with a promo code during registration: its id, name, prices, discount
 * and currency as given, plus a type code mapped from a text label. The flexible cids list starts
 * empty, and the getter returns that same list, so changes made through it are kept in the object.
 */
package com.evsanor.pressreader.android.registration;

import java.util.ArrayList;

public class RegistrationPromoCodeProduct {
	public static final int UNKNOWN = 0;
	public static final int SUBSCRIPTION = 1;
	public static final int BUNDLE = 2;
	
	private String mId;
	private String mName;
	private String mFullPrice;
	private String mDiscount;
	private String mAdjustedPrice;
	private String mCurrency;
	private int mType;
	/**
	 * Flexible Cids list
	 */
	private ArrayList<String> mFlexibleCids;
	
	public RegistrationPromoCodeProduct(String id, String name, String type, String fullPrice, String discount, String adjustedPrice, String currency) {
		mId = id;
		mName = name;
		mFullPrice = fullPrice;
		mDiscount = discount;
		mAdjustedPrice = adjustedPrice;
		mCurrency = currency;
		// Matching is exact and case sensitive: "Bundle" gives BUNDLE, "Subscription" gives
		// SUBSCRIPTION, and anything else gives UNKNOWN; a null type throws here.
		if (type.equals("Bundle"))
			mType = BUNDLE;
		else
		if (type.equals("Subscription"))
			mType = SUBSCRIPTION;
		else
			mType = UNKNOWN;
		mFlexibleCids = new ArrayList<String>();
	}
	
	public String getId() {
		return mId;
	}
	
	public String getTitle() {
		return mName;
	}
	
	public int getType() {
		return mType;
	}
	
	public String getFullPrice() {
		return mFullPrice;
	}
	
	public String getDiscount() {
		return mDiscount;
	}
	
	public String getAdjustedPrice() {
		return mAdjustedPrice;
	}
	
	public ArrayList<String> getFlexibleCids() {
		return mFlexibleCids;
	}
	
	public String getCurrency() {
		return mCurrency;
	}
}
