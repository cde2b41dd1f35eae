/*
 * Holds one subscription plan as raw strings and builds the plan list by sending a
 * "get-subscriptions-list" request whose XML reply is parsed with android.sax listeners. Each
 * subscription start tag creates a plan, appends it to the result and stores it in a shared
 * NDWrapper holder. Every child end-text listener writes into whichever plan that holder points to
 * at that moment. Price text also updates the static currency. The print flag either counts print
 * plans in a static counter or drops the plan, depending on app configuration. Plans can be
 * ordered so print plans come last, and they travel through a Parcel.
 */
package com.evsanor.pressreader.android.registration;

import android.os.Parcel;
import android.os.Parcelable;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.utils.Extensions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xml.sax.Attributes;

import rx.Observable;
import rx.Subscriber;

public class SubscriptionPlan implements Parcelable
{

	private String mId;
	private String mName;
	private String mPrice;
	private String mAdditionalIssuesPrice;
	private String mIssueBalance;
	private String mArchivedIssuesPrice;
	private String mOffineStorageDays;
	private String mAlerts;
	private String mBackIssues;
	private String mAutoDownloads;
	private String mReadingMap;
	/**
	 * The currency of the last parsed price, shared by every plan.
	 */
	private static String sCurrency;
	private boolean mIsPrintSubscription;
	/**
	 * Public, and incremented by each getList parse for every plan carrying a print flag while
	 * print subscriptions are enabled, so repeated calls add up.
	 */
	public static int sPrintSubscriptionCount;
	
	/**
	 * Instances come only from getList parsing or from a Parcel.
	 */
	private SubscriptionPlan()
	{
	}
	
	/**
	 * Blocks until the request finishes. If sending or parsing throws, the stack trace is printed
	 * and the plans parsed so far are returned, possibly none.
	 */
	public static List<SubscriptionPlan> getList()
	{
		final List<SubscriptionPlan> result = new ArrayList<>();
		
		HttpRequestHelper helper = new HttpRequestHelper("get-subscriptions-list");

		final NDWrapper<SubscriptionPlan> plan = new NDWrapper<>();
		
		Element newspaperElm = helper.getResponseElement().getChild("subscription");
		newspaperElm.setStartElementListener(new StartElementListener(){
			@Override
			public void start(Attributes attributes) {
				// The plan is added to the list at once, so the child listeners that fire later
				// fill it in place.
				plan.value = new SubscriptionPlan();
				result.add(plan.value);				
			}				
		});
		
		// product id
		newspaperElm.getChild("product-id").setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) 
			{
				plan.value.mId = body;
			}						
		});
		
		// prices
		newspaperElm.getChild("price").setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) 
			{
				plan.value.mPrice = body;
                // For example, "$9.99" yields "$". sCurrency is replaced only when the result
                // differs from it.
                String currency = extractCurrency(body);
				if (currency != null && !currency.equals(sCurrency))
					sCurrency = currency;
			}						
		});
		newspaperElm.getChild("additional-issue-price").setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) 
			{
				plan.value.mAdditionalIssuesPrice = body;
			}						
		});
		newspaperElm.getChild("archive-issue-price").setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) 
			{
				plan.value.mArchivedIssuesPrice = body;
			}						
		});
		newspaperElm.getChild("issue-balance").setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) 
			{
				plan.value.mIssueBalance = body;
			}						
		});		
		newspaperElm.getChild("subscription-name").setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) 
			{
				plan.value.mName = body;
			}						
		});		
		newspaperElm.getChild("offline-storage-days").setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) 
			{
				plan.value.mOffineStorageDays = body;
			}						
		});
		// features info
		newspaperElm.getChild("max-monitoring-alerts").setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) 
			{
				plan.value.mAlerts = body;
			}						
		});
		newspaperElm.getChild("back-issues").setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) 
			{
				plan.value.mBackIssues = body;
			}						
		});
		newspaperElm.getChild("max-auto-downloads").setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) 
			{
				plan.value.mAutoDownloads = body;
			}						
		});
		newspaperElm.getChild("reading-map-option").setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) 
			{
				plan.value.mReadingMap = body;
			}						
		});

		newspaperElm.getChild("is-print-subscription").setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body)
			{
				// With print subscriptions enabled, the plan is counted whatever its flag value
				// is, and only "1" marks it as print. Otherwise the plan is removed. This removal
				// happens only for plans whose reply includes this element.
				if (GApp.sInstance.getAppConfiguration().isEnablePrintSubscriptions()) {
					plan.value.mIsPrintSubscription = "1".equals(body);
					sPrintSubscriptionCount++;
				}
				else
					result.remove(plan.value);
			}
		});

		try {
			// Sending the request runs the SAX parse, which fires the listeners registered above.
			helper.sendRequest(ServiceManager.getPrimaryService());
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return result;
	}

	public static Observable<List<SubscriptionPlan>> getListObservable() {
		// Emits one list and completes. Because getList blocks, the network work runs on whatever
		// thread subscribes.
		return Observable.create(new Observable.OnSubscribe<List<SubscriptionPlan>>() {
			@Override
			public void call(Subscriber<? super List<SubscriptionPlan>> subscriber) {
				subscriber.onNext(getList());
				subscriber.onCompleted();
			}
		});
	}
	
	public String getId()
	{
		return mId;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public String getPrice()
	{
		return mPrice;
	}
	public String getIssueBalance()
	{
		return mIssueBalance;
	}
	
	public String getAdditionalIssuesPrice()
	{
		return mAdditionalIssuesPrice;
	}
	
	public String getArchivedIssuesPrice()
	{
		return mArchivedIssuesPrice;
	}
	
	public String getOffineStorageDays()
	{
		return mOffineStorageDays;
	}
	
	public String getAlerts()
	{
		return mAlerts;
	}
	
	public String getBackIssues()
	{
		return mBackIssues;
	}
	
	public String getAutoDownloads()
	{
		return mAutoDownloads;
	}
	
	public String getReadingMap()
	{
		return mReadingMap;
	}

    public static String extractCurrency(String priceString) {
        // Strips every run of digits, dots and commas and keeps the rest; for example, "$1,299.00"
        // becomes "$".
        return priceString.replaceAll("[\\d.,]+", "");
    }
	
	public static String getCurrency() {
		return sCurrency; 
	}
	
	public boolean isPrintSubscription() {
		return mIsPrintSubscription;
	}

    public boolean isFreeSubscription() {
        // Only a numeric part equal to zero counts as free. For example, "$0.00" reduces to
        // "0.00", which parses as 0. An unparseable price falls back to -1.0 and is not free.
        return parsePrice(mPrice) == 0;
    }
	
	public boolean isPayAsYouGo() {
		// A plan is pay-as-you-go when its base price is zero but each additional issue costs more
		// than zero.
		return isFreeSubscription() && parsePrice(mAdditionalIssuesPrice) > 0f;
	}
	
	public boolean isDefaultPersonalSubscription() {
		return mId.equals("pressdisplay_personal_201208(Subscriptions)");
	}

    private double parsePrice(String price) {
        // Keeps only digits and dots before parsing, so "$1,299.00" becomes "1299.00". -1.0 is
        // passed as the fallback.
        return Extensions.tryParse(price.replaceAll("[^\\d.]+", ""), -1.0);
    }
    
	public static int getsPrintSubscriptionCount() {
		return sPrintSubscriptionCount;
	}
    
    public static List<SubscriptionPlan> sortSubscriptions(List<SubscriptionPlan> allSubscriptions) {
		// Sorts the given list in place, and only when at least one print plan was counted; either
		// way it returns the same list.
		if (sPrintSubscriptionCount != 0)
			Collections.sort(allSubscriptions, sComparator);
		
		return allSubscriptions;
	}
	
	private static Comparator<SubscriptionPlan> sComparator = new Comparator<SubscriptionPlan>() {

		@Override
		public int compare(SubscriptionPlan lhs, SubscriptionPlan rhs) {
			boolean lhsIsPrint = lhs.isPrintSubscription();
			boolean rhsIsPrint = rhs.isPrintSubscription();
			// Non-print plans go before print plans. Collections.sort is stable, so order within
			// each group is kept.
			return lhsIsPrint == rhsIsPrint ? 0
					: lhsIsPrint ? 1 : -1;
		}
	};


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// The write order must match the read order in the Parcel constructor field for field.
		parcel.writeString(mId);
		parcel.writeString(mName);
		parcel.writeString(mPrice);
		parcel.writeString(mAdditionalIssuesPrice);
		parcel.writeString(mIssueBalance);
		parcel.writeString(mArchivedIssuesPrice);
		parcel.writeString(mOffineStorageDays);
		parcel.writeString(mAlerts);
		parcel.writeString(mBackIssues);
		parcel.writeString(mAutoDownloads);
		parcel.writeString(mReadingMap);
		parcel.writeInt(mIsPrintSubscription ? 1 : 0);
	}
	
	public static final Parcelable.Creator<SubscriptionPlan> CREATOR = new Parcelable.Creator<SubscriptionPlan>() {
		public SubscriptionPlan createFromParcel(Parcel in) {
			return new SubscriptionPlan(in);
		}

		public SubscriptionPlan[] newArray(int size) {
			return new SubscriptionPlan[size];
		}
	};
	
	/**
	 * Reads the fields in exactly the order writeToParcel wrote them.
	 */
	private SubscriptionPlan(Parcel in) {
		mId = in.readString();
		mName = in.readString();
		mPrice = in.readString();
		mAdditionalIssuesPrice = in.readString();
		mIssueBalance = in.readString();
		mArchivedIssuesPrice = in.readString();
		mOffineStorageDays = in.readString();
		mAlerts = in.readString();
		mBackIssues = in.readString();
		mAutoDownloads = in.readString();
		mReadingMap = in.readString();
		mIsPrintSubscription = in.readInt() != 0;
	}
}
