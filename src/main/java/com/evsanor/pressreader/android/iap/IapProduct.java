/*
 * Describes a purchasable product: its name, SKU, subscription, non-consumable and renewable
 * flags, an optional subscription start date, and a price set after construction. The string
 * constructor turns a day count into a start date that many days before now. The Date constructor
 * stores the date as given and is what readFromParcel uses. writeToParcel and readFromParcel must
 * keep the same field order. The price is never written, so a product rebuilt from a Parcel has a
 * null price.
 */
package com.evsanor.pressreader.android.iap;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanor.pressreader.android.core.utils.Extensions;

import java.util.Calendar;
import java.util.Date;

public class IapProduct implements Parcelable {
    private String mName;
    private String mSku;
    private String mProductPrice;
    private boolean mIsSubscription;
    private boolean mNonConsumable;
    private boolean mRenewable;
    private Date mSubscriptionStartDate;

    public IapProduct(String name, String sku, boolean isSubscription, boolean isNoncunsumeable, boolean isRenewable, String daysBackString) {
        mName = name;
        mSku = sku;
        mIsSubscription = isSubscription;
        mNonConsumable = isNoncunsumeable;
        mRenewable = isRenewable;

        // A start date is set only for subscriptions whose day string parses; an unparsable string
        // yields -1 and leaves the date null. For example, "30" gives the current moment minus 30
        // days.
        if (mIsSubscription && !Extensions.isNullOrEmpty(daysBackString)) {
            int daysBack = Extensions.tryParse(daysBackString, -1);
            if (daysBack != -1) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, -daysBack);
                    mSubscriptionStartDate = calendar.getTime();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public IapProduct(String name, String sku, boolean isSubscription, boolean isNoncunsumeable, boolean isRenewable, Date date) {
        mName = name;
        mSku = sku;
        mIsSubscription = isSubscription;
        mNonConsumable = isNoncunsumeable;
        mRenewable = isRenewable;
        mSubscriptionStartDate = date;
    }

    public String getName() {
        return mName;
    }

    public String getSku() {
        return mSku;
    }

    public boolean isSubscription() {
        return mIsSubscription;
    }

    public boolean isNonConsumable() {
        return mNonConsumable;
    }

    public boolean isRenewable() {
        return mRenewable;
    }

    public Date getSubscriptionStartDate() {
        return mSubscriptionStartDate;
    }

    public String getProductPrice() {
        return mProductPrice;
    }

    public void setProductPrice(String productPrice) {
        this.mProductPrice = productPrice;
    }

    /**
     * -1 is the marker writeToParcel uses for a missing date, so it maps back to null.
     */
    private static Date readDateLong(long time) {
        return time == -1 ? null : new Date(time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mSku);
        dest.writeInt(mIsSubscription ? 1 : 0);
        dest.writeInt(mNonConsumable ? 1 : 0);
        dest.writeInt(mRenewable ? 1 : 0);
        // A null date is written as -1 and turned back into null by readDateLong.
        dest.writeLong(mSubscriptionStartDate == null ? -1 : mSubscriptionStartDate.getTime());
    }

    public static final Creator<IapProduct> CREATOR = new Creator<IapProduct>() {
        @Override
        public IapProduct createFromParcel(Parcel in) {
            return IapProduct.readFromParcel(in);
        }

        @Override
        public IapProduct[] newArray(int size) {
            return new IapProduct[size];
        }
    };

    /**
     * Reads in the exact order writeToParcel wrote: two strings, three 0/1 ints for the flags,
     * then the date in milliseconds.
     */
    public static IapProduct readFromParcel(Parcel source) {
        return new IapProduct(
                source.readString(),
                source.readString(),
                source.readInt() == 1,
                source.readInt() == 1,
                source.readInt() == 1,
                readDateLong(source.readLong())
        );
    }

    /**
     * The test product is not a subscription, so the "0" day string is ignored and its start date
     * stays null.
     */
    public static IapProduct createTestProduct(String sku) {
        return new IapProduct("Test product " + sku, sku, false, false, false, "0");
    }
}
