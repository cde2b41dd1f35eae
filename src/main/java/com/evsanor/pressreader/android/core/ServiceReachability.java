/*
 * Keeps a cached list of services whose servers answered a reachability probe, plus a separate
 * flag for whether the main PressReader server answers. Every refresh goes through start, which
 * queues a job on a one-thread pool, so refreshes run one at a time in submission order. The job
 * probes servers, replaces mServices under its lock when the set's hash changes, then calls the
 * listeners. Construction, network changes while listeners exist, the first listener, and the add,
 * remove and query methods all trigger refreshes; shutdown stops the network callback and the
 * pool.
 */
package com.evsanor.pressreader.android.core;

import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.trx.ServiceDbAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServiceReachability {
	/**
	 * Per-server probe timeout in milliseconds that the background job passes to
	 * isServerReachable.
	 */
	private static final int TIMEOUT = 3000;//default - 3 seconds
	/**
	 * A cached reachable time younger than this skips the probe in checkCollection, and check
	 * refreshes only when the last run is older than this.
	 */
	private static final long LAST_CHECK = 300000;//5 min
	/**
	 * Minimum age of the PressReader server result before checkPressReader probes it again, unless
	 * forced.
	 */
	private static final long CHECK_INTERVAL = 300000;//5 min
	
	/**
	 * Zero until the first background run, which uses the zero to seed mServices from
	 * ServiceManager.
	 */
	private long mLastTimeChecked;
	private boolean mPressReaderServiceOnline;
	private long mPressReaderServiceOnlineTime;
	/**
	 * Guarded by its own monitor; readers copy or test it under that lock because the background
	 * job replaces its contents.
	 */
	private final List<Service> mServices = new ArrayList<Service>();
	private final List<Listener> mListener = new ArrayList<Listener>();
	
	private final ThreadPool mExecutor = new ThreadPool("ServiceReachability", 1, 1);
	/**
	 * Registered at construction; a network change restarts a check only while someone is
	 * listening, so an unobserved instance does no network work on changes.
	 */
	private final NetworkConnectionManager.NetworkConnectionListener mNetworkReceiver = NetworkConnectionManager.addListener(new NetworkConnectionManager.NetworkConnectionListener() {
		
		@Override
		public void onChanged(boolean isAvailable) {
			if (!mListener.isEmpty()) {
				start();
			}			
		}
	});

	public interface Listener {
		void onReachableChanged();
	}

	public ServiceReachability() {
		start();
	}
	
	/**
	 * Clearing the timestamp and passing force makes the next run probe every server group and the
	 * PressReader server, ignoring cached reachable times.
	 */
	public void force() {
		mPressReaderServiceOnlineTime = 0;
		start(true);
	}
	
	public void check() {
		// Math.abs also triggers a refresh if the clock moved backwards by more than five minutes.
		if (Math.abs(System.currentTimeMillis() - mLastTimeChecked) > LAST_CHECK) {
			start();
		}
	}
	
	public boolean pressReaderOnline() {
		// Starts true so that, with the network up but no known services, the answer is online.
		boolean result = true;
		if (NetworkConnectionManager.isNetworkAvailable()) {
			List<Service> services = getOnlineServices();
			for (Service s : services) {
				if (!s.isOffline()) {
					return true;
				}
			}
			// Falls back to the PressReader server flag only when services exist but no cached one
			// is non-offline; e.g. network up, cache holding only offline services, three known
			// services: returns mPressReaderServiceOnline.
			if (!ServiceManager.getServices().isEmpty()) {
				result = mPressReaderServiceOnline;
			}
		} else {
			result = false;
		}
		return result;
	}

	private void start() {
		start(false);
	}
	
	private void start(final boolean force) {
		mExecutor.execute(new ThreadPool.TagedRunnable("ServiceReachable") {		
			@Override
			public void run() {
				// First run only: seeding makes the hash below compare against all known services,
				// so a first result listing every service raises no change event.
				if (mLastTimeChecked == 0) {
					mServices.addAll(ServiceManager.getServices());
				}	
				mLastTimeChecked = System.currentTimeMillis();
				long hash;
				synchronized (mServices) {
					hash = ServiceManager.getHash(mServices);
				}
				if (force) {
					mPressReaderServiceOnlineTime = 0;
				}
				List<Service> services = getReachableServices(TIMEOUT, force);
				long hashNew = ServiceManager.getHash(services);
				// Listeners hear only when the reachable set changes as measured by
				// ServiceManager.getHash; a change also re-probes the PressReader server at once.
				if (hash != hashNew) {
					checkPressReader(true);
					synchronized (mServices) {
						mServices.clear();
						mServices.addAll(services);	
						// Listeners are called on the pool thread while mServices is locked.
						notifyChanged();
					}
				}
				
				// Offline services without an online view URL get one fetched and saved; any
				// failure is swallowed, and because the URL stays empty it is tried again on a
				// later run.
				for (Service service : services) {
					if (service.isOffline()) {
						if (TextUtils.isEmpty(service.getOnlineViewUrl())) {
							try {
								service.setOnlineViewUrl(PRRequests.getOnlineViewUrl(service));
								ServiceDbAdapter.update(service);
								
							} catch (Throwable e) {
							}
						}	
					}
				}
				
				checkPressReader(false);			
			}	
			
			private void checkPressReader(boolean force) {
				if (force || Math.abs(System.currentTimeMillis() - mPressReaderServiceOnlineTime) > CHECK_INTERVAL) {
					if (NetworkConnectionManager.isNetworkAvailable()) {
						// Uses a fixed 10 second timeout, longer than the per-service probe.
						mPressReaderServiceOnline = PRRequests.isServerReachable(null, 10000);
					} else {
						mPressReaderServiceOnline = false;
					}
					mPressReaderServiceOnlineTime = System.currentTimeMillis();
				}		
			}
		});		
	}
	
	/**
	 * Buckets services by server URL so each server is probed once and all its services share that
	 * result.
	 */
	private List<Service> getReachableServices(int timeout, boolean force) {
		List<Service> result = new ArrayList<Service>();
		List<Service> services = ServiceManager.getServices();
		
		Map<String, List<Service>> onlineReachableCol = new HashMap<String, List<Service>>();
		Map<String, List<Service>> offlineNotReachableCol = new HashMap<String, List<Service>>();
		Map<String, List<Service>> onlineNotReachableCol = new HashMap<String, List<Service>>();
		
		if (NetworkConnectionManager.isNetworkAvailable()) {
			// Without a primary service, device authorization is tried and the service list
			// re-read if it returns non-null; a bad response is only logged.
			if (ServiceManager.getPrimaryService() == null) {
				try {
					if (GApp.sInstance.getDeviceAuthorizationManager().authorize() != null) {
						services = ServiceManager.getServices();
					}
				} catch (HttpRequestHelper.InvalidResponseException e) {
					e.printStackTrace();
				}
			}
			
			for (Service service : services) {
				final String serverUrl = HttpRequestHelper.getServerUrl(service);
				// Non-offline services go to onlineReachableCol, offline opt-out ones to
				// onlineNotReachableCol, all other offline ones to offlineNotReachableCol.
				if (!service.isOffline()) {
					addMapping(onlineReachableCol, serverUrl, service);

				} else if (service.isOptOut()) {
					addMapping(onlineNotReachableCol, serverUrl, service);
					
				} else {
					addMapping(offlineNotReachableCol, serverUrl, service);
				}
			}
			
			// Priority order: reachable offline servers win; non-offline servers are probed only
			// if no offline one answered, and opt-out offline servers only if nothing else did.
			// With no network the result is empty.
			checkCollection(timeout, result, offlineNotReachableCol, force);
			
			if (result.isEmpty()) {
				checkCollection(timeout, result, onlineReachableCol, force);
			}
			
			if (result.isEmpty()) {
				checkCollection(timeout, result, onlineNotReachableCol, force);
			}
		}
		return result;
	}

	private void checkCollection(int timeout, List<Service> result, Map<String, List<Service>> col, boolean force) {
		// Only the first service of each group is checked, and the whole group is added or skipped
		// with it.
		for (List<Service> list : col.values()) {
			Service service = list.get(0);
			// Forced runs always probe. Otherwise a group is kept without a probe when its
			// reachable time lies within five minutes of now; an older time triggers a probe, and
			// the group is dropped only if that probe fails.
			if (force) {				
				if (PRRequests.isServerReachable(service, timeout)) {
					result.addAll(list);
				}
			} else if (Math.abs(service.getReachableTime() - System.currentTimeMillis()) > LAST_CHECK 
					&& !PRRequests.isServerReachable(service, timeout)) {
				continue;
			} else {
				result.addAll(list);
			} 
		}
	}

	private void addMapping(Map<String, List<Service>> col, final String key, Service value) {
		// Invalid services never enter any bucket, so they never become reachable here.
		if (value.isValid()) {
			if (col.get(key) == null) {
				col.put(key, new LinkedList<Service>());
			}
			col.get(key).add(value);
		}
	}
	
	private void notifyChanged() {
		// A throwing listener is logged and stops the remaining listeners for this event.
		try {
			synchronized (mListener) {
				for (Listener listener : mListener) {
					listener.onReachableChanged();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void addListener(Listener listener) {
		synchronized (mListener) {
			// The first listener triggers a staleness check, since network changes were ignored
			// while there were none.
			if (mListener.isEmpty()) {
				check();
			}
			// Null and duplicate listeners are ignored.
			if (listener != null && !mListener.contains(listener)) {
				mListener.add(listener);
			} 
		}
	}
	
	public void removeListener(Listener listener) {
		synchronized (mListener) {
			mListener.remove(listener);
		}
	}
	
	public void shutdown() {
		synchronized (mListener) {
			mListener.clear();
		}
		NetworkConnectionManager.removeListener(mNetworkReceiver);
		mExecutor.shutdown();
	}
	
	/**
	 * The service is marked reachable at once and listeners told; a background run then confirms
	 * or replaces the list.
	 */
	public void addOnlineService(Service service) {
		if (service != null) {
			boolean changed = false;
			synchronized(mServices) {
				if (!mServices.contains(service)) {
					changed = true;
					mServices.add(service);
				}
			}
			if (changed) {
				notifyChanged();
			}			
		}
		start();
	}
	
	public void removeService(Service service) {
		if (service != null) {
			boolean changed = false;
			synchronized(mServices) {
				changed = mServices.remove(service);
			}
			if (changed) {
				notifyChanged();
			}
			start();
		}		
	}
	
	public boolean isReachable(Service service) {
		synchronized(mServices) {
			return mServices.contains(service);
		}	
	}
	
	public List<Service> getOnlineServices() {
		return getOnlineServices(false, false);
	}
	
	public List<Service> getOnlineServices(boolean offlineIsPrimary) {
		return getOnlineServices(offlineIsPrimary, false);
	}
	
	/**
	 * Copies the cache and drops services ServiceManager no longer lists; a drop triggers a
	 * staleness check, and with forceCheckIfEmpty an empty cache triggers a full run. The caller
	 * gets its own copy.
	 */
	public List<Service> getOnlineServices(boolean offlineIsPrimary, boolean forceCheckIfEmpty) {
		List<Service> result;
		synchronized(mServices) {
			result = new ArrayList<Service>(mServices);
		}
		List<Service> services = ServiceManager.getServices();
		boolean changed = false;
		boolean hasOfflineServices = false;
		for (int i = 0; i < result.size(); ) {
			Service service = result.get(i);
			if (!services.contains(service)) {
				changed = true;
				result.remove(i);
				continue;
			}
			hasOfflineServices |= service.isOffline();
			i++;			
		}
		
		if (forceCheckIfEmpty && mServices.isEmpty()) {
			start();
		} else if (changed) {
			check();
		}
		
		// With offlineIsPrimary, if any offline service is reachable, only offline services are
		// returned; e.g. cache {A online, B offline} gives [B].
		if (offlineIsPrimary && hasOfflineServices && !result.isEmpty()) {
			for (int i = 0; i < result.size(); ) {
				Service service = result.get(i);
				if (!service.isOffline()) {
					result.remove(i);
				} else {
					i++;
				}
			}
		}
		return result;
	}
	
	/**
	 * Sorts the given list in place and returns it; a missing primary is appended first.
	 */
	public List<Service> sortServices(List<Service> services, Service primary) {
		final List<Service> onlineServices = getOnlineServices();
		if (primary != null && !services.contains(primary)) {
			services.add(primary);
		} 
		Collections.sort(services, new Comparator<Service>() {

			@Override
			public int compare(Service lhs, Service rhs) {
				boolean lOnline = onlineServices.contains(lhs);
				boolean rOnline = onlineServices.contains(rhs);
				if (lOnline == rOnline) {
					return 0;
				} else if (lOnline) {
					return 1;
				} else {
					return -1;
				}
			}
		});	
		if (primary != null) {
			// A reachable primary moves to the front; an unreachable one stays where the sort put
			// it.
			if (onlineServices.contains(primary)) {
				services.remove(primary);
				services.add(0, primary);
			}
		}		
		return services;
	}

	public boolean isOfflineAvailable() {
		for (Service service : ServiceManager.getServices()) {
			if (service.isOffline() && isReachable(service)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A non-null argument is returned as is. Otherwise: first reachable offline service, else the
	 * primary if reachable, else the last used service if reachable, else the first reachable
	 * service; with nothing reachable, the primary or, lacking one, the last service, which may be
	 * null.
	 */
	public Service getPreferredOnlineService(Service searchInService) {
		Service service = null;
		if (searchInService != null) {
			// Search in service if exist
			service = searchInService;
		} else {
			// First pick any online offline service
			List<Service> onlineSerivces = GApp.sInstance.getServiceReachability().getOnlineServices(true);
			if (GApp.sInstance.getServiceReachability().isOfflineAvailable()) {
				for (Service s : onlineSerivces) {
					if (s.isOffline()) {
						service = s;
						break;
					}
				}
			}
			
			if (service == null) {
				// Search in primary service
				service = ServiceManager.getPrimaryService();
				
				// Search in last service
				Service lastService = ServiceManager.getLastService();
				
				if (!onlineSerivces.isEmpty()) {
					if (!onlineSerivces.contains(service)) {
						// primary is not reachable - try last service if it is reachable, otherwise - use first reachable one
						service = onlineSerivces.contains(lastService) ? lastService : onlineSerivces.get(0);					
					}
				} else if (service == null) {
					// nothing reachable and no primary - last is better than nothing
					service = lastService;
				}
			}			
		}
		
		return service;
	}	
}
