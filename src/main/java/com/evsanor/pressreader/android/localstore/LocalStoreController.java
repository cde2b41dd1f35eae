/*
 * Holds local-store state shared by its users: the active service list and unlimited flag, a
 * day-keyed set of recently read issues, and the current MyLibraryController, which it destroys
 * when another is set.
 */
package com.evsanor.pressreader.android.localstore;

import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class LocalStoreController {
	
	private MyLibraryController mMyLibraryController;
	
	private boolean mUnlimitedMode;
	
	private List<Service> mServices;
	
	/**
	 * Keys are the cid followed by the date as eight digits, year then month then day, so one key
	 * matches one issue day.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	
	private HashSet<String> recentlyNewspapers = new HashSet<String>();
	
	public LocalStoreController() {
		mServices = GApp.sInstance.getServiceReachability().getOnlineServices(true);
	}
	
	/**
	 * True only for a non-empty cid and a non-null date whose key was in the last list given to
	 * setRecentlyNewspapers.
	 */
	public boolean isRecentlyRead(String cid, Date date) {
		return !TextUtils.isEmpty(cid) && date != null && recentlyNewspapers.contains(cid + dateFormat.format(date));
	}
	
	public void setRecentlyNewspapers(List<Newspaper> items) {
		// Replaced rather than merged, so only the latest list counts; newspapers without
		// latestIssueDate are skipped.
		recentlyNewspapers = new HashSet<String>();
		
		for(Newspaper item : items) {
			if(item.latestIssueDate != null) {
				recentlyNewspapers.add(item.getCid() + dateFormat.format(item.latestIssueDate));
			}
		}
	}
	
	public void setServices(List<Service> services, boolean unlimitedMode) {
		mServices = services;
		mUnlimitedMode = unlimitedMode;
	}
	
	public boolean isUnlimitedMode() {
		return mUnlimitedMode;
	}
	
	public List<Service> getServices() {
		// Returns a copy, so callers may sort or change it without touching the stored list.
		return new ArrayList<Service>(mServices);
	}
	
	/**
	 * Ids are sorted first, so the same services in any order give the same string. Ids 7 and 3
	 * with unlimited mode off give "UnlimitedMode false , 3, 7", because the buffer is never empty
	 * when the loop starts.
	 */
	public String getServicesHash() {
		List<Service> services = getServices();
		
		Collections.sort(services, new Comparator<Service>() {

			@Override
			public int compare(Service lhs, Service rhs) {
				return lhs.getId() == rhs.getId() ? 0 : (lhs.getId() > rhs.getId() ? 1 : -1);
			}
		});
		
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("UnlimitedMode " + mUnlimitedMode + " ");
		
		for(Service service : services) {
			if(buffer.length() > 0) {
				buffer.append(", ");
			}
			buffer.append(service.getId());
		}
		
		return buffer.toString();
	}
	
	public void setMyLibraryController(MyLibraryController myLibraryController) {
		
		// The previous controller is destroyed before it is replaced; setting the same instance
		// again leaves it as it is.
		if(mMyLibraryController != null && mMyLibraryController != myLibraryController) {
			mMyLibraryController.onDestroy();
		}
		
		mMyLibraryController = myLibraryController;
	}
	
	public MyLibraryController getMyLibraryController() {
		return mMyLibraryController;
	}
}
