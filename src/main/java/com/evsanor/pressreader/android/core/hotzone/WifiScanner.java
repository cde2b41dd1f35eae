/*
 * Runs a Wi-Fi scan and reports only access points whose BSSID passes a Bloom filter. bind
 * registers this receiver for scan-result broadcasts and starts a scan unless one is in progress.
 * onReceive filters the latest results and hands them to the listener. unbind drops the listener
 * and unregisters the receiver, so it must follow bind.
 */
package com.evsanor.pressreader.android.core.hotzone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.evsanor.pressreader.android.core.hotzone.bloomfilter.BloomFilter;

import java.util.ArrayList;
import java.util.List;

class WifiScanner extends BroadcastReceiver {

	private final WifiManager mWifiManager;
	private boolean mIsScaning;
	private final BloomFilter mBloomFilter;
	private final Context mContext;

	public WifiScanner(Context context, BloomFilter bloomFilter) {
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		mContext = context;
		// Handed in loaded: nothing can be added to a new filter, so one made here would reject
		// every access point.
		mBloomFilter = bloomFilter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Clearing the flag lets the next bind start a new scan.
		mIsScaning = false;

		List<ScanResult> wifiScanResult = new ArrayList<ScanResult>(1);
		for (ScanResult result : mWifiManager.getScanResults()) {
			// The filter is queried with the BSSID text exactly as the scan reports it, colons
			// included.
			if (mBloomFilter.contains(result.BSSID)) {
				wifiScanResult.add(result);
			}
		}

		// An empty list is still delivered when nothing matches.
		if (mListener != null) {
			mListener.onScan(wifiScanResult);
		}
	}

	public void bind(final WifiScanReceiverListener listener) {
		mListener = listener;
		mContext.registerReceiver(this, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		if (!mIsScaning) {
			mIsScaning = true;
			mWifiManager.startScan();
		}
	}

	public void unbind() {
		mListener = null;
		mContext.unregisterReceiver(this);
	}

	private List<ScanResult> mWifiScanResult;
	private WifiScanReceiverListener mListener;

	public interface WifiScanReceiverListener {
		void onScan(List<ScanResult> list);
	}

}
