package com.evsanor.pressreader.android.core.hotzone;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;

import com.evsanor.pressreader.android.GApp;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Ranges Bluetooth LE beacons (iBeacon layout: uuid, major, minor) in a region that matches any
 * beacon, and passes each ranging result to the bound listener.
 */
public class BeaconScanner implements BeaconConsumer, RangeNotifier {

	public interface BeaconScannerListener {
		/**
		 * Called on the beacon library's thread after every ranging cycle, also with an empty list.
		 */
		void setRangeBeacons(List<Beacon> list, Region region);
	}

	private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

	private final Context mContext;
	private final BeaconManager mBeaconManager;
	/**
	 * Null identifiers match every beacon. The "hotzone" unique id is what identifies the region
	 * when ranging is stopped.
	 */
	private final Region mRegion = new Region("hotzone", null, null, null);
	/**
	 * Volatile because bind and unbind write it on the caller's thread while ranging callbacks
	 * read it on the library's thread.
	 */
	private volatile BeaconScannerListener mListener;

	public BeaconScanner(Context context) {
		mContext = context.getApplicationContext();
		mBeaconManager = BeaconManager.getInstanceForApplication(mContext);
		// BeaconManager is one instance per application. Each new scanner therefore adds another
		// parser to the same shared list.
		mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));
	}

	/**
	 * Bluetooth LE exists from API 18 on and only on devices that declare the feature.
	 */
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
				&& GApp.sInstance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Connects to the beacon service; ranging starts once it is connected.
	 */
	public void bind(BeaconScannerListener listener) {
		// Set before binding so the first ranging result already finds the listener.
		mListener = listener;
		mBeaconManager.bind(this);
	}

	public void unbind() {
		// Cleared first, so a ranging result that arrives during unbind is dropped.
		mListener = null;
		try {
			// Stopping when ranging never started only logs the RemoteException.
			mBeaconManager.stopRangingBeaconsInRegion(mRegion);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		mBeaconManager.removeRangeNotifier(this);
		mBeaconManager.unbind(this);
	}

	@Override
	public void onBeaconServiceConnect() {
		// The notifier is registered before ranging starts so the first cycle is not missed.
		mBeaconManager.addRangeNotifier(this);
		try {
			mBeaconManager.startRangingBeaconsInRegion(mRegion);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
		// Read once into a local so an unbind between the check and the call cannot null it.
		BeaconScannerListener listener = mListener;
		if (listener != null) {
			// A copy, so the listener holds a list independent of the library's collection.
			listener.setRangeBeacons(new ArrayList<Beacon>(beacons), region);
		}
	}

	@Override
	public Context getApplicationContext() {
		return mContext;
	}

	/**
	 * The beacon service is bound through the application context, so the binding does not depend
	 * on any activity.
	 */
	@Override
	public void unbindService(ServiceConnection serviceConnection) {
		mContext.unbindService(serviceConnection);
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
		return mContext.bindService(intent, serviceConnection, flags);
	}
}
