/*
 * Keeps the process-wide registry of services, keyed by name, and answers lookups over it. The map
 * is filled once in the static initializer from the database cursor, with server URL and opt-out
 * read from the "services" preferences. After that, Service.create adds entries and Service.delete
 * removes them directly. Lookups read or scan this shared map, and getServices returns a copy so
 * callers can iterate while it changes.
 */
package com.evsanor.pressreader.android.core;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.trx.ServiceDbAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ServiceManager 
{
    /**
     * Plain HashMap keyed by service name; its iteration order is unspecified, so the scanning
     * lookups return whichever match they reach first.
     */
    static final HashMap<String, Service> sServices;
    
    // Loads the stored services from the database
    static 
    {
    	// Built locally and assigned once at the end; a null cursor leaves it empty.
    	HashMap<String, Service> services = new HashMap<String, Service>();
        Cursor cursor = ServiceDbAdapter.getServices();
        if (cursor != null) 
        {
            try
            {
            	int idxId = cursor.getColumnIndex("id");
            	int idxName = cursor.getColumnIndex("name");
            	int idxClientName = cursor.getColumnIndex("client_name");
            	int idxUrl = cursor.getColumnIndex("url");
            	int idxApplicationUrl = cursor.getColumnIndex("application_url");
            	int idxUserName = cursor.getColumnIndex("user_name");
            	int idxActivationNumber = cursor.getColumnIndex("activation_number");
            	int idxActivationType = cursor.getColumnIndex("activation_type");
            	int idxActivationId = cursor.getColumnIndex("activation_id");
            	int idxOnlineViewUrl = cursor.getColumnIndex("online_view_url");
            	int idxLogonName = cursor.getColumnIndex("logon_name");
            	int idxFullName = cursor.getColumnIndex("full_name");
            	int idxProfilePhotoUrl = cursor.getColumnIndex("photo_url");
        		
        		while (cursor.moveToNext()) 
        		{
        		    Service service = new Service();    		    
                    service.mId = cursor.getLong(idxId);
                    service.mName = cursor.getString(idxName);
                    service.mClientName = cursor.getString(idxClientName);
                    service.mUrl = cursor.getString(idxUrl);
                    service.mApplicationUrl = cursor.getString(idxApplicationUrl);
                    service.mUserName = cursor.getString(idxUserName);
                    service.mActivationNumber = cursor.getString(idxActivationNumber);
                    // A stored 1 means RegisteredUser and any other value means DeviceAccount,
                    // which is not the enum ordinal used for parcels.
                    service.mActivationType = cursor.getInt(idxActivationType) == 1 ? 
                    	Service.ActivationTypes.RegisteredUser : 
                    	Service.ActivationTypes.DeviceAccount;
                    service.mActivationId = cursor.getString(idxActivationId);
                    service.mOnlineViewUrl = cursor.getString(idxOnlineViewUrl);   
                    // Server URL and opt-out come from preferences, not the table, under the
                    // name-based keys that Service's setters write.
                    service.mServerUrl = GApp.sInstance.getSharedPreferences("services", Context.MODE_PRIVATE)
                    		.getString(String.format("%s_url", service.mName), null);
                    service.mIsOptOut = GApp.sInstance.getSharedPreferences("services", Context.MODE_PRIVATE)
                    		.getBoolean(String.format("%s_optout", service.mName), false);
                    service.mLogonName = cursor.getString(idxLogonName);
                    service.mFullName = cursor.getString(idxFullName);
                    // Goes through the setter, so each row with a photo URL queues an avatar load
                    // during class initialisation.
                    service.setProfilePhotoUrl(cursor.getString(idxProfilePhotoUrl));
                    // Rows that share a name overwrite each other, and the last one read wins.
                    services.put(service.mName, service);
        		}
        	} 
            finally 
            {
        		// Closed in finally so the cursor is released even if reading a row throws.
        		cursor.close();
        	}
        }
    	
        sServices = services; 
    }
    
    public static List<Service> getServices() 
    {
		// A snapshot copy in map order, not id order.
		return new ArrayList<Service>(sServices.values());
	}

	public static int getServicesCount() 
	{
		return sServices.size();
	}
	
	public static Service getByName(String name) 
	{
		return !TextUtils.isEmpty(name) ? sServices.get(name) : null;
	}
	
	/**
	 * Linear scan that unboxes the Long for the comparison; a null id returns null without
	 * scanning.
	 */
	public static Service getById(Long id) 
	{
	    if (id != null)
	    {
    		for (Service service : sServices.values()) 
    		{
    			if (id == service.getId()) 
    			{
    				return service;
    			}
    		}
	    }
		
		return null;
	}
	
	public static Service getByUrl(String url) 
	{
		// Exact, case-sensitive match on the server URL.
		if (!TextUtils.isEmpty(url)) 
		{
			for (Service service : sServices.values()) 
			{
				if (url.equals(service.getServerUrl())) 
				{
					return service;
				}
			}
		}
		
		return null;
	}
	
	public static Service getPrimaryService()
	{
		// Null when no stored service has the configured primary name.
		Service service = ServiceManager.getByName(GApp.sInstance.getGeneralInfo().getServiceName());
		return service;
	}
	
	public static Service getByNameOrDefault(String name)
	{
		Service service = getByName(name);
		if (service == null)
		{
			service = getPrimaryService();
		}
		
		return service;
	}

	/**
	 * Returns the service with the largest id, or null when there are none; with equal ids, the
	 * first one seen is kept.
	 */
	public static Service getLastService() 
	{
		Service service = null;
		for (Service current : ServiceManager.getServices()) 
		{
			if (service == null || service.getId() < current.getId()) 
			{
				service = current;
			}
		}
		
		return service;
	}

	public static List<Service> getOfflineServices() 
	{
		List<Service> services = new ArrayList<Service>();
		for (Service service : ServiceManager.getServices()) 
		{
			if (service.isOffline()) 
			{
				services.add(service);
			}
		}
		
		return services;
	}

	/**
	 * True when the list has the same size and the same id sum as the registry, and false for a
	 * null list; for example, ids 3 and 7 give 10 on each side.
	 */
	public static boolean equalServices(List<Service> services) 
	{
		List<Service> allServices = getServices();
		return services != null && 
				services.size() == allServices.size() &&
				getHash(services) == getHash(allServices);
	}

	/**
	 * Sum of the ids; an empty list gives 0.
	 */
	public static long getHash(List<Service> services)
	{
		long hash = 0;
		for (Service service : services) 
		{
			hash += service.getId();	
		}
		
		return hash;
	}
}
