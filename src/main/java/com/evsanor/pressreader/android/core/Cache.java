/*
 * Thread-safe LRU cache of values keyed by string, where each entry carries an absolute expiry
 * time in milliseconds and expired entries are dropped when read.
 */
package com.evsanor.pressreader.android.core;

import androidx.collection.LruCache;

import java.util.Date;

public class Cache<T>
{
	private class Entry
	{
		public final T data;
		public final long expires;
		
		public Entry(long expires, T data)
		{
			this.expires = expires;
			this.data = data;
		}
	}
	
	private final LruCache<String, Entry> mHashResponse;
	
	public Cache(int cacheSize)
	{
		mHashResponse = new LruCache<String, Entry>(cacheSize);
	}
	
	public T get(String aHash)
	{
		synchronized(mHashResponse)
		{
			Entry result = mHashResponse.get(aHash);
			
			// An expiry of zero or less means the entry never expires; an entry added with expires
			// set to one millisecond ago is removed here and null is returned.
			if(result != null && result.expires > 0 && result.expires < new Date().getTime())	
				mHashResponse.remove(aHash);
			else if(result != null)
				return result.data;
			else
				return null;
		}				
		
		return null;
	}
	
	public void add(String aHash, long expires, T data)
	{		
		synchronized(mHashResponse)
		{
			mHashResponse.put(aHash, new Entry(expires, data));
		}
	}
	
	public void invalidate(String aHash)
	{
		mHashResponse.remove(aHash);
	}
	
	public void clear()
	{
		mHashResponse.evictAll();
	}
}
