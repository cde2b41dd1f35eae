/*
 * Keeps the user's subscriptions in a local database table and syncs them with each service's
 * server over XML requests. Reads go through loadCursor, which turns cursor rows into objects; a
 * server refresh replaces each service's rows inside a transaction and then compares before and
 * after lists to switch auto delivery. manageSubscriptions runs delete and create on a background
 * thread, snapshotting the table first so syncAutoDelivery sees the state from before the change,
 * and reports to the listener on the main thread.
 */
package com.evsanor.pressreader.android.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.trx.SubscriptionDbAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class Subscription {

	private long mId;
	private String mCid;
	private String mTitle;
	private String mCountry;
	private String mLanguage;
	private String mServiceName;
	
	public void setId(long id) {
		mId = id;
	}

	public long getId() {
		return mId;
	}

	public String getServiceName() {
		return mServiceName;
	}

	public void setServiceName(String ServiceName) {
		mServiceName = ServiceName;
	}

	public void setCid(String cid) {
		mCid = cid;
	}

	public String getCid() {
		return mCid;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setCountry(String country) {
		mCountry = country;
	}

	public String getCountry() {
		return mCountry;
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}

	public String getLanguage() {
		return mLanguage;
	}

	/**
	 * Returns the first matching row, or null when the cursor is null or has no rows.
	 */
	public static Subscription getByCid(String cid, Service service) {
		Subscription result = null;
		Cursor cursor = SubscriptionDbAdapter.getByCid(cid, service);
		List<Subscription> subscriptions = loadCursor(cursor);
		if (subscriptions != null && subscriptions.size() > 0) {
			result = subscriptions.get(0);
		}
		return result;
	}
	
	public static List<Subscription> loadSubscriptionsFromDb() {
		Cursor cursor = SubscriptionDbAdapter.getSubscriptions();
		List<Subscription> subscriptions = loadCursor(cursor);
		return subscriptions;
	}
	
	/**
	 * Returns null, not an empty list, for a null cursor; otherwise the cursor is closed even if a
	 * read throws.
	 */
	private static List<Subscription> loadCursor(Cursor cursor) {
		List<Subscription> list = null;

		if (cursor != null) {
			try {
				// Indexes are looked up once by column name before iterating rows.
				int iId = cursor.getColumnIndex("id");
				int iName = cursor.getColumnIndex("service_name");
				int iCid = cursor.getColumnIndex("cid");
				int iTitle = cursor.getColumnIndex("title");
				int iCountry = cursor.getColumnIndex("country");
				int iLanguage = cursor.getColumnIndex("language");

				list = new ArrayList<Subscription>();
				while (cursor.moveToNext()) {
					Subscription subscription = new Subscription();
					subscription.mId = cursor.getLong(iId);
					subscription.mServiceName = cursor.getString(iName);
					subscription.mCid = cursor.getString(iCid);
					subscription.mTitle = cursor.getString(iTitle);
					subscription.mCountry = cursor.getString(iCountry);
					subscription.mLanguage = cursor.getString(iLanguage);
					list.add(subscription);
				}
			} finally {
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * Each subscription element's attributes become one object tagged with this service's name,
	 * appended to result while sendRequest parses the response; a missing or non-numeric item-id
	 * makes Long.parseLong throw.
	 */
	private static void loadSubscriptionFromServer(final Service service, final List<Subscription> result) throws Exception {
		HttpRequestHelper helper = new HttpRequestHelper("get-subscriptions");
		helper.setRequestBody("<subscription-type>All</subscription-type>");
		helper.getResponseElement().getChild("subscription").setStartElementListener(
			new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					Subscription s = new Subscription();
					s.setId(Long.parseLong(attributes.getValue("item-id")));
					s.setServiceName(service.getName());
					s.setCid(attributes.getValue("cid"));
					s.setTitle(attributes.getValue("title"));
					s.setCountry(attributes.getValue("country"));
					s.setLanguage(attributes.getValue("language"));

					result.add(s);
				}
			}
		);
		helper.sendRequest(service);
	}
	
	/**
	 * Services are refreshed independently: a failed request or database error is logged, that
	 * service keeps its old rows, and the rest are still updated.
	 */
	public static List<Subscription> loadSubscriptionsFromServer() {		
		List<Subscription> subscriptionOld = loadSubscriptionsFromDb();
		
		for (Service service : ServiceManager.getServices()) {
			try {
				List<Subscription> result = new ArrayList<Subscription>();
				loadSubscriptionFromServer(service, result);
				
				SQLiteDatabase db = DatabaseHelper.getDatabase();
				if (db != null) {
					try {
						// Delete and insert share a transaction, so without
						// setTransactionSuccessful both roll back and the old rows survive.
						db.beginTransaction();
						
						SubscriptionDbAdapter.deleteByService(db, service);
						SubscriptionDbAdapter.insert(db, result);
						
						db.setTransactionSuccessful();
						
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						db.endTransaction();					
					}
				}								
				
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}	
		// Reread from the table so the result also holds rows of services whose refresh failed.
		List<Subscription> subscriptionNew = loadSubscriptionsFromDb();
		syncAutoDelivery(subscriptionOld, subscriptionNew);
		return subscriptionNew;
	}
	
	public boolean deleteSubscription(boolean includeSupplements, boolean keepParent) {
		return delete(includeSupplements, keepParent);
	}
	
	private boolean delete(boolean includeSupplements, boolean keepParent) {
		HttpRequestHelper helper = new HttpRequestHelper("delete-order");		
		// e.g. id 42, cid "abc", both flags true gives "<item-id>42</item-id> <CID>abc</CID>
		// <include-supplements>1</include-supplements> <keep-parent>1</keep-parent>"; keepParent
		// has effect only with includeSupplements.
		String body = "<item-id>" + mId + "</item-id>";
		if (includeSupplements) {
			body += " <CID>" + mCid + "</CID> <include-supplements>1</include-supplements>";
			if (keepParent) {
				body += " <keep-parent>1</keep-parent>";
			}			 
		}
		helper.setRequestBody(body);
		boolean result = false;
		try {
			helper.sendRequest(ServiceManager.getByName(mServiceName));

			// The local row goes only after the request returned without an exception; when the
			// request also names supplements, the whole table is reloaded from the server instead.
			SubscriptionDbAdapter.delete(this);
			
			if (includeSupplements) {
				loadSubscriptionsFromServer();
			}	
			
			result = true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return result;
	}
	
	/**
	 * Orders run from today for one calendar year, with supplements as requested, zero print
	 * copies and every weekday scheduled. Success needs the response status text to equal
	 * "AddOrder OK"; any other failure surfaces as a ResponseException, other exceptions being
	 * wrapped with message "Failed", and only success reloads the table.
	 */
	private static void create(final String cid, boolean includeSupplements, Service service) throws HttpRequestHelper.ResponseException {
		try {
			Calendar calendar = Calendar.getInstance();
			final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
			final NDWrapper<String> status = new NDWrapper<String>();
			String requestBody = "<activation-id>" + service.getActivationId() + "</activation-id>";
			requestBody += "<CID>" + cid + "</CID>";
			requestBody += "<subscribe-only>" + "1" +  "</subscribe-only>";
			requestBody += "<start-date>" + sdf.format(calendar.getTime()) + "</start-date>";
			calendar.add(Calendar.YEAR, 1);
			requestBody += "<end-date>" + sdf.format(calendar.getTime()) + "</end-date>";
			
			requestBody += String.format(Locale.US, "<include-supplements>%s</include-supplements>", includeSupplements ? "1" : "0");
			requestBody += "<print-copies>0</print-copies><schedule-Mon>1</schedule-Mon><schedule-Tue>1</schedule-Tue><schedule-Wed>1</schedule-Wed><schedule-Thu>1</schedule-Thu><schedule-Fri>1</schedule-Fri><schedule-Sat>1</schedule-Sat><schedule-Sun>1</schedule-Sun>";			
			
			HttpRequestHelper helper = new HttpRequestHelper("create-order2");
			helper.getResponseElement().getChild("status").setEndTextElementListener(new EndTextElementListener(){

				@Override
				public void end(String body) {
					status.value = body;				
				}
			});
			helper.setRequestBody(requestBody);
			helper.sendRequest(service);
			if (!"AddOrder OK".equals(status.value)) {
				throw new HttpRequestHelper.ResponseException(-1, "Failed");
			}
		} catch (HttpRequestHelper.ResponseException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new HttpRequestHelper.ResponseException(-1, "Failed");
		}
		loadSubscriptionsFromServer();
	}
	
	public static interface OnSubscriptionProcessedListener {
		void onError(String message);
		void onSubscriptionProcessed();
	}	
	
	public static void manageSubscriptions(final String cid, 
			final boolean deleteSupplements, final boolean keepParent,
			final boolean doCreate, final boolean createSupplements,
			final Service service,
			final OnSubscriptionProcessedListener listener) {
		
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {				
				List<Subscription> subscriptionOld = loadSubscriptionsFromDb();				
				
				// An existing subscription for this cid is deleted first, so creating acts as a
				// replace; the delete result is ignored.
				Subscription s = getByCid(cid, service);
				if (s != null) {
					s.delete(deleteSupplements, keepParent);
				}	
				
				if (doCreate) {								
					try {
						create(cid, createSupplements, service);
					} catch (HttpRequestHelper.ResponseException e) {
						// The exception message becomes the error, and auto delivery is not synced
						// on this path.
						return e.getMessage();
					}
				}
				
				List<Subscription> subscriptionNew = loadSubscriptionsFromDb();
				syncAutoDelivery(subscriptionOld, subscriptionNew);
				
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				// A null result means success; this runs on the main thread.
				if (result == null) {
					listener.onSubscriptionProcessed();
				} else {
					listener.onError(result);
				}				
			};
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Turns auto delivery off when no subscriptions remain and on when the first one appears; e.g.
	 * old empty, new two rows: enabled. Any other transition leaves the setting unchanged.
	 */
	private static void syncAutoDelivery(List<Subscription> subscriptionOld, List<Subscription> subscriptionNew) {
		if (subscriptionNew.isEmpty()) {
			GApp.sInstance.getUserSettings().setAutoDelivery(false, false);
		} else if (subscriptionOld.isEmpty() && !subscriptionNew.isEmpty()) {
			GApp.sInstance.getUserSettings().setAutoDelivery(true, false);
		}
	}
}
