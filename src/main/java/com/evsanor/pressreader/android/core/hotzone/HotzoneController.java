/*
 * Polls the server for the device's hotspot sponsorship status and passes each result to
 * registered observers. The constructor fetches a Bloom filter off the main thread, stores it on
 * the main thread and starts a poll. getState runs on the thread pool: it sends the router MAC,
 * the nearby Wi-Fi BSSIDs that pass the filter and the ranged beacons, then parses the reply into
 * a Status and a delay for the next poll. RELOAD messages on the main looper rerun getState only
 * while observers exist, and network or reachability changes schedule a reload 250 ms later. The
 * beacon scanner is bound when the first observer registers and unbound when the last one leaves.
 */
package com.evsanor.pressreader.android.core.hotzone;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ServiceReachability;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.hotzone.bloomfilter.BinAscii;
import com.evsanor.pressreader.android.core.hotzone.bloomfilter.BloomFilter;
import com.evsanor.pressreader.android.core.utils.Extensions;

import java.io.InvalidObjectException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.xml.sax.Attributes;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class HotzoneController implements BeaconScanner.BeaconScannerListener {

	public interface HotzoneObserver {
		/**
		 * isStatusChanged is true when a poll saw a status different from the last one; on
		 * registration it carries mNotifyAsChanged instead.
		 */
		void onChanged(Status status, boolean isStatusChanged);
	}

	/**
	 * Server sponsorship codes map 0 to NotAvailable, 1 to Active, 2 and 3 to Busy, and 4 to
	 * Disabled.
	 */
	public enum Status {
		NotAvailable, Active, Disabled, Busy
	}

	private final HotzoneObservable mObservable = new HotzoneObservable();

	/**
	 * Set before the poll is queued and cleared at the end of run, so getState calls made
	 * meanwhile are dropped, not queued.
	 */
	private volatile boolean mRunning;
	private volatile Status mLastStatus = Status.NotAvailable;
	private volatile String mLastNetwork;
	/**
	 * Start time of the last poll; registration compares it with mLastDelay to decide whether the
	 * cached status is still fresh.
	 */
	private volatile long mLastCall;
	/**
	 * Poll interval in milliseconds taken from the server's call-interval; it stays 0 until one is
	 * parsed, so every registration refetches before that.
	 */
	private volatile int mLastDelay;
	/**
	 * True when a status change happened while no observer was attached, so the next registrant is
	 * told it changed.
	 */
	private volatile boolean mNotifyAsChanged;
	private volatile long mRadiantExpiration;
	private volatile String mCurrentCountry;
	private BloomFilter bloomFilter;
	private BeaconScanner mBeaconScanner;

	/**
	 * Also used as the lock that keeps run from reading the beacon list while setRangeBeacons
	 * swaps it.
	 */
	private BeaconInfo beacon = new BeaconInfo();

	private static final int RELOAD = 1;
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RELOAD:
				// Pending reloads still fire after the last observer leaves, but they do nothing,
				// which stops the polling.
				if (!mObservable.isEmpty()) {
					getState();
				}
				break;
			}
			super.handleMessage(msg);
		};
	};
	private final ServiceReachability.Listener mReachabilityListener = new ServiceReachability.Listener() {
		@Override
		public void onReachableChanged() {
			if (!mObservable.isEmpty()) {
				// Removing before sending collapses a burst of changes into one reload 250 ms
				// after the last change.
				mHandler.removeMessages(RELOAD);
				mHandler.sendEmptyMessageDelayed(RELOAD, 250);
			}
		}
	};

	public HotzoneController() {
		GApp.sInstance.getServiceReachability().addListener(
				mReachabilityListener);

		NetworkConnectionManager
				.addListener(new NetworkConnectionManager.NetworkConnectionListener() {

					@Override
					public void onChanged(boolean connected) {
						if (!mObservable.isEmpty()) {
							mHandler.removeMessages(RELOAD);
							mHandler.sendEmptyMessageDelayed(RELOAD, 250);
						}
					}
				});

		// The smart edition skips the filter download, and getState and registration do nothing
		// there either.
		if (!GApp.sInstance.getAppConfiguration().isSmartEdition()) {

			rx.Observable.create(new rx.Observable.OnSubscribe<BloomFilter>() {

				@Override
				public void call(final Subscriber<? super BloomFilter> subscriber) {
					HttpRequestHelper request = new HttpRequestHelper(
							"get-bloom-filter")
							.setAppendAuthInfo(false);
					request.getResponseElement().getChild("bf")
							.setEndTextElementListener(new EndTextElementListener() {
								@Override
								public void end(String body) {
									try {
										// The element text is hex that is decoded to bytes and
										// loaded as the filter; data that cannot be loaded goes to
										// onError.
										subscriber.onNext(BloomFilter
												.load(BinAscii.unhexlify(body)));
									} catch (InvalidObjectException e) {
										subscriber.onError(e);
									}
								}
							});

					try {
						request.sendRequest(ServiceManager.getPrimaryService());
					} catch (Exception e) {
						subscriber.onError(e);
					}
					subscriber.onCompleted();
				}
			}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Subscriber<BloomFilter>() {
			@Override
			public void onCompleted() {
				unsubscribe();
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
			}

			@Override
			public void onNext(BloomFilter bloomFilter) {
				// Assigned on the main thread, then a poll is started so hotspot MACs can be sent;
				// until then isValidMacAddress rejects every BSSID.
				HotzoneController.this.bloomFilter = bloomFilter;
				HotzoneController.this.getState();
			}
		});

		}

		if (BeaconScanner.isSupported()) {

			mBeaconScanner = new BeaconScanner(GApp.sInstance);
		}
	}

	public void getState() {
		if (!mRunning && !GApp.sInstance.getAppConfiguration().isSmartEdition()) {
			mRunning = true;
			GApp.sInstance.getThreadPool().execute(
					new ThreadPool.TagedRunnable("HotzoneController RELOAD") {

						private boolean isValidMacAddress(BigInteger macBigInteger)
						{
							if (bloomFilter == null)
								return false;

							// The filter is keyed by the MAC's decimal string, for example
							// "00:00:00:00:01:0A" becomes hex 10A, which is looked up as "266".
							return bloomFilter.contains(String.valueOf(macBigInteger));
						}

						private BigInteger convertMacToBigInteger(String aMacString)
						{
							// Only colons are stripped, so a null, empty or unparsable address
							// yields 0.
							BigInteger bigInt = new BigInteger("0");

							if (!TextUtils.isEmpty(aMacString)) {
								try {
									String temp = aMacString.replace(":", "");
									bigInt = new BigInteger(temp, 16);
								} catch (Throwable e) {
									e.printStackTrace();
								}
							}

							return bigInt;
						}

						@Override
						public void run() {
							final NDWrapper<Status> status = new NDWrapper<Status>(
									Status.NotAvailable);

							Service service = GApp.sInstance
									.getServiceReachability()
									.getPreferredOnlineService(null);
							// Recorded before the request, so a registration made during the poll
							// already counts as fresh.
							mLastNetwork = NetworkConnectionManager.getNetworkId();

							mLastCall = System.currentTimeMillis();
							StringBuilder sb;

				/*Extended param*/
							StringBuilder additionalParameters = new StringBuilder();

				/*Adding Router Mac*/
							String deviceMac = NetworkConnectionManager.getWifiMacRouterAddress();
							BigInteger aDeviceInt = convertMacToBigInteger(deviceMac);

							String routerMac = String.format("<CurrentMACAddress>%s</CurrentMACAddress>", aDeviceInt);
							additionalParameters.append(routerMac);

				/*Adding Wifi Mac*/
							sb = new StringBuilder();
							List<ScanResult> list = NetworkConnectionManager.getWifiAvailableFiltered();
							// Matching BSSIDs are joined with commas in decimal form, and the
							// element is left out when none match.
							for (ScanResult item: list) {
								BigInteger result = convertMacToBigInteger(item.BSSID);
								if (isValidMacAddress(result)) {
									if (sb.length() != 0) {
										sb.append(",");
									}
									sb.append(result);
								}
							}

							if (sb.length() != 0) {
								additionalParameters.append("<HotSpotMACAddresses>").append(sb).append("</HotSpotMACAddresses>");
							}

							synchronized (beacon) {
								for (Beacon bBeacon : beacon.list) {
									String beaconStr = String.format("<Beacon uid=\"%s\" major=\"%s\" minor=\"%s\" mac=\"%s\" />",
											bBeacon.getId1(), bBeacon.getId2(), bBeacon.getId3(),
											convertMacToBigInteger(bBeacon.getBluetoothAddress()));
									additionalParameters.append(beaconStr);
								}
							}

							final StringBuilder notificationText = new StringBuilder();
							final StringBuilder notificationTitle = new StringBuilder();

							// The collected fragments go into the authenticated request body for
							// the chosen service.
							HttpRequestHelper request = new HttpRequestHelper(
									"get-hotspot-status").setExtendedAuthRequestBody(service, additionalParameters.toString());

							request.getResponseElement()
									.getChild("account-status")
									.setStartElementListener(
											new StartElementListener() {
												@Override
												public void start(
														Attributes attrs) {
													// Any code other than 0 to 4 keeps the NotAvailable
													// default set when status was created.
													switch (Integer
															.parseInt(attrs
																	.getValue("sponsorship"))) {
													case 0:
														status.value = Status.NotAvailable;
														break;
													case 1:
														status.value = Status.Active;
														break;
													case 2:
														status.value = Status.Busy;
														break;
													case 3:
														status.value = Status.Busy;
														break;
													case 4:
														status.value = Status.Disabled;
														break;
													}

													// Overwritten on every reply, so it becomes null if
													// the attribute is absent; an unparsable expiration
													// keeps the previous value.
													mCurrentCountry = attrs.getValue("current-country");

													try {
														mRadiantExpiration = Long.parseLong(attrs.getValue("radiant-expiration"));
													} catch (Exception e) {
													}
												}
											});

							request.getResponseElement()
									.getChild("call-interval")
									.setEndTextElementListener(
											new EndTextElementListener() {
												@Override
												public void end(String body) {
													// Seconds become milliseconds, so "300" gives
													// 300000, and the next reload replaces any pending
													// one.
													mLastDelay = Integer.valueOf(body)*1000;
													mHandler.removeMessages(RELOAD);
													mHandler.sendEmptyMessageDelayed(RELOAD, mLastDelay);
												}
											});


							// On a failed request, status keeps its NotAvailable default and is
							// compared below like a real reply.
							try {
								request.sendRequest(service);
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Without a parsed call-interval, keep polling at the last known interval.
							if (mLastDelay > 0 && !mHandler.hasMessages(RELOAD)) {
								mHandler.sendEmptyMessageDelayed(RELOAD, mLastDelay);
							}

							boolean isStatusChanged = mLastStatus != status.value;

							if (isStatusChanged) {
								// The request cache is cleared on every status change.
								PRRequests.clearCache();
								mLastStatus = status.value;
								mNotifyAsChanged = mObservable.isEmpty();
								// Observers are called here on the pool thread, not on the main
								// thread.
								mObservable.onChangedAll(mLastStatus, isStatusChanged);
								if (notificationText.length() > 0 && mObservable.isEmpty()) {
									GApp.sInstance.getUserNotification().createNotification(GApp.sInstance, null, notificationTitle.toString(), notificationText.toString());
								}
							}

							mRunning = false;
						}
					});
		}
	}

	/**
	 * When the network is the same and the last poll is younger than mLastDelay, the cached status
	 * is replayed at once. For example, a 300000 ms interval and a poll 100 s ago mean no new
	 * request. Otherwise a reload is scheduled.
	 */
	public void registerDataSetObserver(HotzoneObserver observer) {
		if (!GApp.sInstance.getAppConfiguration().isSmartEdition()) {
			// registerObserver throws IllegalStateException for an observer already registered; it
			// is swallowed, so a duplicate gets no replay.
			try {
				if (mObservable.isEmpty()) {
					GApp.sInstance.getServiceReachability().addListener(
							mReachabilityListener);
					if (mBeaconScanner != null)
						mBeaconScanner.bind(this);
				}
				mObservable.registerObserver(observer);

				if (!Extensions.areEqual(mLastNetwork, NetworkConnectionManager.getNetworkId())
						|| System.currentTimeMillis() - mLastCall > mLastDelay) {
					mHandler.removeMessages(RELOAD);
					mHandler.sendEmptyMessageDelayed(RELOAD, 250);
				} else {
					observer.onChanged(mLastStatus, mNotifyAsChanged);
					// Only the first registrant after an unobserved change receives true.
					mNotifyAsChanged = false;
				}
			} catch (final IllegalStateException e) {
			}
		}
	}

	/**
	 * Unregistering an unknown observer throws IllegalStateException, which is swallowed.
	 */
	public void unregisterDataSetObserver(HotzoneObserver observer) {
		try {
			mObservable.unregisterObserver(observer);
			if (mObservable.isEmpty()) {
				GApp.sInstance.getServiceReachability().removeListener(
						mReachabilityListener);
				if (mBeaconScanner != null)
					mBeaconScanner.unbind();
			}
		} catch (final IllegalStateException e) {
		}
	}

	/**
	 * Runs synchronously on the caller's thread; returns null if the request throws, and fields
	 * stay 0 or null when their elements are absent.
	 */
	public HotzoneInfo getHotZoneInfo(Service service) {
		final HotzoneInfo info = new HotzoneInfo();
		HttpRequestHelper helper = new HttpRequestHelper(
				"get-hotzone-info");
		helper.getResponseElement().getChild("sponsorship")
				.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						info.shonsopShip = Integer.valueOf(body);
					}
				});
		helper.getResponseElement().getChild("hotzone-logo")
				.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						info.logo = body;
					}
				});
		try {
			helper.sendRequest(service);
			return info;
		} catch (Exception e) {
			return null;
		}
	}

	private class HotzoneObservable extends android.database.Observable<HotzoneObserver> {
		public void onChangedAll(Status status,boolean isStatusChanged) {
			// Notification holds the observer list's lock, and an exception from one observer is
			// printed so the rest are still called.
			synchronized (mObservers) {
				for (HotzoneObserver observer : mObservers) {
					try {
						observer.onChanged(status, isStatusChanged);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		public boolean isEmpty() {
			return mObservers.isEmpty();
		}
	}

	public Status getLastStatus() {
		return mLastStatus;
	}

	public String getCurrentCountry() {
		return mCurrentCountry;
	}

	public long getRadiantExpiration() {
		return mRadiantExpiration;
	}

	@Override
	public void setRangeBeacons(List<Beacon> list, Region region) {
		boolean hasChanges = false;
		synchronized (beacon) {
			hasChanges = beacon.setData(list, region);
		}

		if (hasChanges) {
			getState();
		}
	}

	private class BeaconInfo {
		List<Beacon> list = new ArrayList<>();
		Region region;
		private String hash = "";

		/**
		 * The new hash is always stored, and the result reports whether it differs from the
		 * previous one.
		 */
		public boolean setData(List<Beacon> list, Region region) {
			this.list = list;
			this.region = region;
			String currentHash = getHash();

			boolean changed;
			try {
				changed = !currentHash.equals(hash);
			} finally {
				hash = currentHash;
			}
			return changed;
		}

		private String getHash()
		{
			// Sorting makes the hash independent of beacon order; Bluetooth addresses are left
			// out, and a missing region counts as "null region".
			List<String> daya = new ArrayList<>();

			for (Beacon i : this.list)
				daya.add(i.getId1() + " " + i.getId2() + i.getId3());

			String regionId = region == null ? "null region" : region.getUniqueId();
			daya.add(regionId);

			Collections.sort(daya);

			return TextUtils.join(",", daya);
		}
	}
}
