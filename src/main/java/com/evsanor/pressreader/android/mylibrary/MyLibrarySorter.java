/*
 * Filters and orders library items. filter first fills in missing parent information on each item,
 * writing the change to the database, then keeps the items matching the filter's cid.
 * MessageIdComparator orders items newest first.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class MyLibrarySorter {
	
	/**
	 * Null or empty input gives a new empty list. With no cid, the passed list itself is returned,
	 * not a copy.
	 */
	public static List<MyLibraryItem> filter(MyLibraryFilter filter, List<MyLibraryItem> plain) {
		
		List<MyLibraryItem> items;
		
		if (plain != null && !plain.isEmpty()){			

			fixMissingParentCid(plain);
			items = filterByCid(plain, filter.cid);
			
		}
		else {
			items = new ArrayList<MyLibraryItem>();
		}
		
		return items;
	}
	
	public static List<MyLibraryItem> filterMainTitleOnly(List<MyLibraryItem> plain) {
		final List<MyLibraryItem> result = new LinkedList<MyLibraryItem>();
		for (MyLibraryItem item: plain){
			if (item.isMainTitle()){
				result.add(item);
			}
		}
		return result;
	}
	
	/**
	 * Looks up the newspaper by service id (null when the service name is unknown) and cid. If no
	 * parent cid results, the item becomes its own parent with no parent name. Each item is
	 * written even if unchanged, so later calls skip it.
	 */
	private static void fixMissingParentCid(List<MyLibraryItem> plain) {
		for (MyLibraryItem item : plain) {
			if (TextUtils.isEmpty(item.getParentCid())) {
				final Service service = ServiceManager.getByName(item.getServiceName());
				final Newspaper newspaper = GApp.sInstance.getNewspaperProvider()						
						.getNewspaper(service != null ? service.getId() : null, item.getCid());				
				if (newspaper != null) {
					item.setParentCid(newspaper.getParentCid());
					item.setSupplementName(newspaper.getSupplementName());
					item.setParentName(newspaper.getParentName());
				}
				if (TextUtils.isEmpty(item.getParentCid())) {
					item.setParentCid(item.getCid());
					item.setParentName(null);
				}
				MyLibraryItemDbAdapter.update(item);
			}
		}
	}
	
	/**
	 * Uses an exact equals match; an empty cid returns the input list.
	 */
	private static List<MyLibraryItem> filterByCid(List<MyLibraryItem> plain, String cid) {
		
		List<MyLibraryItem> items;
		
		if (!TextUtils.isEmpty(cid)) {
			items = new LinkedList<MyLibraryItem>();
			for (MyLibraryItem item : plain) {
				if (item.getCid().equals(cid)) {
					items.add(item);				
				}
	    	}
		}
		else {
			items = plain;
		}
			
		return items;
	}
	
	/**
	 * Orders by descending sent time. Ties with a non-zero sent time fall to descending message
	 * id, then to descending message date (or message id when that date is <= 0), then to
	 * descending issue date.
	 */
	public static final class MessageIdComparator implements Comparator<MyLibraryItem> {
		
		@Override
		public int compare(MyLibraryItem item1, MyLibraryItem item2) {
			
			int result = 0;
			
			Long sentDate1 = item1.getSentTime();
			Long sentDate2 = item2.getSentTime();
			result = sentDate2.compareTo(sentDate1);			
			if (result == 0 && (sentDate1 != 0  || sentDate2 != 0)) {			
				result = item2.getMessageId().compareTo(item1.getMessageId());
			}
			
			if (result == 0){
				Date date1 = item1.getIssueDate();
				Long id1 = getMessageId(item1);
				Date date2 = item2.getIssueDate();
				Long id2 = getMessageId(item2);
				result = id2.compareTo(id1);						
				if (result == 0){
					result = date2.compareTo(date1);															
				}
			}
			
			return result;
		}
		
		private Long getMessageId(MyLibraryItem item){
			Long id = item.getMessageDate();
			if (id <= 0){
				id = item.getMessageId();
			}			
			return id;
		}
	}
	
}
