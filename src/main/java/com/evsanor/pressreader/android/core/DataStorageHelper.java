/*
 * Static helper that decides where the app keeps its data and cache files and tracks whether
 * external storage is usable. create() registers a receiver for media mount and unmount
 * broadcasts; each one refreshes two static availability flags and passes them to every registered
 * listener. getStorageDir and getDataDir combine those flags with user settings to choose between
 * the external storage root, the app's external files directory and internal storage, always
 * appending the data folder name. Other helpers move and delete files, age out cache files on the
 * thread pool, and report total and free space with the StatFs calls suited to the API level.
 */
package com.evsanor.pressreader.android.core;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

public class DataStorageHelper
{
	public abstract interface OnExternalStorageStateChangedListener
	{
		public void onExternalStorageStateChanged(boolean isAvailable, boolean isWriteable);	
	}
	
	/**
	 * Compared exactly against Build.MODEL by isNookColor.
	 */
	private static final String[] NOOK_COLOR = {"NookColor", "NOOKColor", "LogicPD Zoom2"};
	/**
	 * Read from the app configuration at class load; used as the leaf folder name under every
	 * storage root.
	 */
	public static final String DATA_DIR_NAME = GApp.sInstance.getAppConfiguration().getDatabaseName();
	private static final String NOOK_DATA_DIR_NAME = "media";
	private static final int BUFFER_LENGTH = 32768; 

	/**
	 * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604800000, the age past which
	 * deleteOldCacheFile removes a file.
	 */
	private static final long CACHE_MAX_TIME = 604800000; //1 week 

	private static BroadcastReceiver mExternalStorageReceiver;
	/**
	 * Both flags stay false until create() runs the first state update.
	 */
	private static boolean mExternalStorageAvailable = false;
	private static boolean mExternalStorageWriteable = false;
	private static final List<OnExternalStorageStateChangedListener> mOnExternalStorageStateChangedListeners = new LinkedList<OnExternalStorageStateChangedListener>();

	private static void dumpDb()
	{
		try 
		{
			FileUtil.copyFile(GApp.sInstance.getDatabasePath(DATA_DIR_NAME), new File("/mnt/sdcard/mydb_07_02_2014.db"), true);
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	public static boolean isExternalStorageAvailable()
	{
		return mExternalStorageAvailable;
	}
	
	public static boolean isExternalStorageWriteable()
	{
		return mExternalStorageWriteable;
	}
	
	/**
	 * Returns the same listener so callers can keep it for later removal; adding it twice means it
	 * is notified twice.
	 */
	public static OnExternalStorageStateChangedListener addOnExternalStorageStateChangedListener(OnExternalStorageStateChangedListener aOnExternalStorageStateChangedListener)
	{		  
		mOnExternalStorageStateChangedListeners.add(aOnExternalStorageStateChangedListener);
		return aOnExternalStorageStateChangedListener;
	}
	
	public static void removeOnExternalStorageStateChangedListener(OnExternalStorageStateChangedListener aOnExternalStorageStateChangedListener)
	{		  
		mOnExternalStorageStateChangedListeners.remove(aOnExternalStorageStateChangedListener);
	}	
	
	public static void create()
	{
		startWatchingExternalStorage();
	}
	
	/**
	 * Resets the device identifier through general info and clears user settings; no files on disk
	 * are touched.
	 */
	public static void clearAll()
	{
		GApp.sInstance.getGeneralInfo().initDeviceId();
		GApp.sInstance.getGeneralInfo().resetDeviceId();
		
		GApp.sInstance.getUserSettings().clear(); // clear accounts		
	}
	
	private static void startWatchingExternalStorage()
	{
		mExternalStorageReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				updateExternalStorageState();
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media mount intents carry file-scheme data, so the filter would not match them without
		// this scheme.
		filter.addDataScheme("file");
		
		GApp.sInstance.registerReceiver(mExternalStorageReceiver, filter);
		// Reads the current state at once, since the receiver only fires on later changes.
		updateExternalStorageState();
	}
	
	public static void stopWatchingExternalStorage()
	{
		GApp.sInstance.unregisterReceiver(mExternalStorageReceiver);
	}
	
	/**
	 * Joins each known card folder name with /mnt/ and /storage/, checks all /mnt/ candidates
	 * before any /storage/ one, and returns the absolute path of the first that exists, or null
	 * when none does.
	 */
	public static String getExternalStorage()
	{
		Observable<String> sdCardNames = Observable.from( Arrays.asList("ext_card", "external_sd", "ext_sd", "external", "extSdCard", "externalSdCard"));
		Observable<File> mnt = sdCardNames.map(new Func1<String,File>()
		{
			@Override
			public File call(String sdCard)
			{
				return  new File("/mnt/",sdCard);
			}
		});
		Observable<File> storage = sdCardNames.map(new Func1<String,File>()
		{
			@Override
			public File call(String sdCard)
			{
				return  new File("/storage/",sdCard);
			}
		});
		
		// Its value field carries the result out of the callback; the chain runs synchronously, so
		// it is set before subscribe returns.
		final NDWrapper<String> sdCard= new NDWrapper<String>();
		Subscription subscription = Observable.merge(mnt, storage)
			.filter(new Func1<File, Boolean>()
			{
				@Override
				public Boolean call(File file)
				{
					return file.exists();
				}
			})
			.firstOrDefault(null)
			.subscribe(new Action1<File>()
			{
				@Override
				public void call(File file)
				{
					if (file != null)
					{
						sdCard.value =file.getAbsolutePath();
					}
				}
			});
		subscription.unsubscribe();
		return sdCard.value;
	}
	
	/**
	 * Mounted means readable and writable, read-only mounted means readable only, and any other
	 * state clears both flags.
	 */
	private static void updateExternalStorageState()
	{
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) 
		{
			mExternalStorageWriteable = true;
			mExternalStorageAvailable = true;			
		} 
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		{
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} 
		else 
		{
			mExternalStorageWriteable = false;
			mExternalStorageAvailable = false;
		}
		
		for(OnExternalStorageStateChangedListener listener: mOnExternalStorageStateChangedListeners) 
		{
			listener.onExternalStorageStateChanged(mExternalStorageAvailable, mExternalStorageWriteable);
		}
	}
	
	private static boolean isNookColor()
	{
		return Arrays.asList(NOOK_COLOR).contains(android.os.Build.MODEL);
	}
	
	/**
	 * On the listed device models data goes under a media folder in the system root directory;
	 * elsewhere the app's private files directory is used.
	 */
	public static File getInternalDir()
	{
		File result;
		if (isNookColor())
		{			
			result = new File(Environment.getRootDirectory(), NOOK_DATA_DIR_NAME);
		}
		else
		{
			result = GApp.sInstance.getFilesDir();                       
		}
		
		return result;
	}
	
	public static File getStorageDir(boolean aWriteable) 
	{
		return getStorageDir(aWriteable, true);
	}
	
	public static void cleanupOldStorageDir(final long aDelay)
	{
		// Runs off the calling thread; the optional delay postpones deleting the data folder left
		// directly in the external storage root, and an interrupt during the wait cancels the
		// deletion.
		GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("DataStorageHelper cleanupOldStorageDir")
		{			
			@Override
			public void run()
			{
				File storageDir = Environment.getExternalStorageDirectory();
				if(storageDir != null)
				{
					File oldDataDir = new File(storageDir, DATA_DIR_NAME);
					
					if(oldDataDir.exists())
					{
						if(aDelay > 0)
						{
							try
							{
								Thread.sleep(aDelay);
							}
							catch(InterruptedException e)
							{
								return;
							}
						}
						
						FileUtil.deleteDirectory(oldDataDir);
					}
				}
			}
		});
	}
	
	/**
	 * External storage is chosen when the wanted access is available, or when settings mark
	 * internal storage unavailable even if nothing is mounted. If aCheckOldDataDir survives the
	 * settings check, the external root is kept only when it already holds the data folder;
	 * otherwise the app's external files directory is used, with the root as fallback when that is
	 * null. Example: writeable requested, external unmounted, internal allowed, gives
	 * getInternalDir.
	 */
	public static File getStorageDir(boolean aWriteable, boolean aCheckOldDataDir)
	{
		File result = null;
		if(aCheckOldDataDir)
			aCheckOldDataDir = GApp.sInstance.getUserSettings().isCheckOldDataDir();
		
		if((aWriteable && mExternalStorageWriteable) || (!aWriteable && mExternalStorageAvailable) || !GApp.sInstance.getUserSettings().isInternalStorageAvailable()) 
		{
			
			result = Environment.getExternalStorageDirectory();
			if (aCheckOldDataDir)
			{				
				if (!new File(result, DATA_DIR_NAME).exists())
				{					
					result = GApp.sInstance.getExternalFilesDir(null);
				}
			}
			else
			{				
				result = GApp.sInstance.getExternalFilesDir(null);
			}
						
			if(result == null)
			{				
				result = Environment.getExternalStorageDirectory();				
			}
		} 
		else 
		{			
			result = getInternalDir();
		}
		
		return new File(result, DATA_DIR_NAME);
	}
		
	/**
	 * Creates the folder only for writeable requests; read-only callers may get a path that does
	 * not exist yet.
	 */
	public static File getDataDir(boolean aWriteable) 
	{		
		File result = getStorageDir(aWriteable);
		
		if(result != null && aWriteable)
		{
			if(!result.exists())
				result.mkdirs();
		}
		
		return result;
	}
	
	/**
	 * A null or empty name gives the base cache directory itself; otherwise a named subfolder is
	 * created on demand.
	 */
	public static File getCacheDir(String uniqueName)
	{
		File result;
		if(uniqueName == null || uniqueName.length() == 0)
			result = getCacheDir();
		else
		{
			result = new File(getCacheDir(), uniqueName);
			result.mkdirs();
		}
		
		return result;
	}
	
	/**
	 * From API 8 the external cache is used if it exists, with any error from that call caught;
	 * otherwise the internal cache directory.
	 */
	private static File getCacheDir()
	{
		File result = null;
		if(android.os.Build.VERSION.SDK_INT >= 8) 
		{
			try
			{
				result = GApp.sInstance.getExternalCacheDir();
				if(result != null && result.exists())
					return result;
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
		}

		result = GApp.sInstance.getCacheDir();
		
		return result;
	}
	
	public static File getInternalDataDir() 
	{
		return new File(getInternalDir(), DataStorageHelper.DATA_DIR_NAME);
	}
	
	/**
	 * True only when settings allow internal storage and the internal data folder holds at least
	 * one entry.
	 */
	public static boolean isInternalContentAvailable()
	{
		boolean result = false;		
		
		if(GApp.sInstance.getUserSettings().isInternalStorageAvailable())
		{
			File dataDir = DataStorageHelper.getInternalDataDir();
			
			if(dataDir != null && dataDir.exists())
			{
				result = dataDir.list().length > 0;
			}
		}
		
		return result;
	}
	
	/**
	 * Before API 18 block counts are ints, so one factor is cast to long before multiplying:
	 * 3000000 blocks × 4096 bytes = 12288000000, past the int range. A missing directory gives 0.
	 */
	public static long getTotalSpaceBytes(File aDirectory)
	{
		if(Build.VERSION.SDK_INT >= 18)
			return getTotalSpaceBytes18(aDirectory);
		else
		{
			long result = 0;
			
			if(aDirectory.exists())
			{			
				StatFs stat = new StatFs(aDirectory.getPath());					
				result = (long) stat.getBlockCount() * stat.getBlockSize();
			}
			
			return result;
		}
	}
	
	public static long getAvailableSpaceBytes(File aDirectory)
	{
		if(Build.VERSION.SDK_INT >= 18)			
			return getAvailableSpaceBytes18(aDirectory);
		else
		{
			long result = 0;
			
			if(aDirectory.exists())
			{
				StatFs stat = new StatFs(aDirectory.getPath());					
				result = (long) stat.getAvailableBlocks() * stat.getBlockSize();
			}		
			
			return result;
		}
	}

	@TargetApi(18)
    private static long getTotalSpaceBytes18(File aDirectory)
    {
		long result = 0;
		
		if(aDirectory.exists())
		{
			StatFs stat = new StatFs(aDirectory.getPath());
			result = stat.getBlockCountLong() * stat.getBlockSizeLong();
		}
		return result;
    }
	
	@TargetApi(18)
	private static long getAvailableSpaceBytes18(File aDirectory)
	{
		long result = 0;
		
		if(aDirectory.exists())
		{
			StatFs stat = new StatFs(aDirectory.getPath());			
			result = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		}
		return result;
	}

	/**
	 * Moves by copying then deleting; directories recurse entry by entry and a failed file copy
	 * returns false. Results of nested calls are ignored, so the return value reflects only the
	 * top level.
	 */
	public static boolean moveData(File aFrom, File aTo) 
	{		
		if(!aFrom.exists())
			return false;
		
		if(aFrom.isDirectory())
		{			
			if(!aTo.exists())
				aTo.mkdir();
			
			String[] fileList = aFrom.list();
			
			if(fileList != null)
			{
				for(String s1: fileList)
					moveData(new File(aFrom, s1), new File(aTo, s1));
			}
		}
		else
		{			
			InputStream in = null;
			OutputStream out = null;

			try 
			{
				in = new FileInputStream(aFrom);
				out = new FileOutputStream(aTo);

				// Transfer bytes from in to out
				byte[] buf = new byte[BUFFER_LENGTH];
				int len;
				while ((len = in.read(buf)) > 0) 
				{
					out.write(buf, 0, len);
				}
			}				
			catch (IOException e) 
			{
				e.printStackTrace();
				// Keep the source when the copy failed
				return false;
			} 
			finally 
			{
				if (in != null) 
				{
					try {
						in.close();
					} catch (IOException e) {}
				}
				
				if (out != null) 
				{
					try {
						out.close();
					} catch (IOException e) {}
				}
			}
		}
		
		// Runs for files and directories alike; a directory whose children were not all moved
		// stays, since delete refuses non-empty folders.
		aFrom.delete();	
		
		return true;
	}
	
	/**
	 * Children are deleted before the folder itself because a non-empty folder cannot be deleted.
	 */
	public static void clearData(File aData)
	{
		if(aData.isDirectory())
		{
			for(String s: aData.list())
			{
				clearData(new File(aData, s));			
			}
		}
		
		aData.delete();
	}	
	
	/**
	 * After the optional delay, deletes every plain file directly in the cache root regardless of
	 * age, then ages out nested files through cleanupDirectory.
	 */
	public static void clearCache(final long aDelay)
	{
		GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("DataStorageHelper clearCache")
		{			
			@Override
			public void run()
			{
				if(aDelay > 0)
				{
					try
					{
						Thread.sleep(aDelay);
					}
					catch(InterruptedException e)
					{
						return;
					}
				}
				
				final File mainCacheDir = DataStorageHelper.getCacheDir();
				File[] mainCacheFiles = mainCacheDir.listFiles();
				if (mainCacheFiles != null)
				{
					for (File f : mainCacheFiles)
					{
						if (f.isFile())
						{
							f.delete();
						}
					}
				}
				cleanupDirectory(mainCacheDir);
			}
		});
	}
	
	/**
	 * Recursively deletes files older than CACHE_MAX_TIME, then removes each directory left empty,
	 * including the root passed in.
	 */
	private static void cleanupDirectory(File aRootDir)
	{
		if (aRootDir == null || !aRootDir.exists() )
		{
			return;
		}
				
		if (aRootDir.isFile())
		{
			deleteOldCacheFile(aRootDir);
		}
		else
		{
			// Now check each file in the RootDir
			File[] rootFileList = aRootDir.listFiles();
			if (rootFileList != null && rootFileList.length > 0)
			{
				for (File f : rootFileList)
				{
					if (f.isDirectory())
					{
						cleanupDirectory(f);
					}
					else
					{
						deleteOldCacheFile(f);
					}
				}
			}
		}
		
		if (aRootDir.exists() && aRootDir.isDirectory())
		{
			// If we have no more files delete the directory
			File[] remainingFiles = aRootDir.listFiles();
			if (remainingFiles == null || remainingFiles.length == 0)
			{
				aRootDir.delete();
			}
		}
	}
	
	private static void deleteOldCacheFile(File aFile)
	{
		if (aFile.isFile())
		{
			long lastMod = aFile.lastModified();
			
			// Absolute difference, so a timestamp more than a week in the future also counts as
			// old.
			if (Math.abs(System.currentTimeMillis() - lastMod) > CACHE_MAX_TIME)
			{
				aFile.delete();
			}
		}
	}
	
	/**
	 * Recreates an empty hidden folder in the external storage root named after the package,
	 * wiping whatever it held before.
	 */
	public static File createAttachmentDirectory()
	{
		File result = new File(Environment.getExternalStorageDirectory(), ".Attachment" + GApp.sInstance.getPackageName());
		FileUtil.deleteDirectory(result);
		result.mkdirs();
		return result;
	}
}
