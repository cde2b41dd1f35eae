/*
 * Models one issue stored in the user's library: its metadata, its download state as bit flags,
 * the files that make it up on disk, and its links to the catalog, the database adapters and the
 * download service. Downloading starts in download(), which sets STATE_DOWNLOADING and hands the
 * item id to the download service helper. Progress then arrives through updateDownloadProgress,
 * and updateState adds STATE_READY once the required bits are all present and saves the state.
 * correctState checks the files on disk again, deletes any that are broken, clears their bits and
 * works out readiness afresh. All file getters go through getDataDir, which picks a custom base
 * folder, the older per-issue folder or the "issues" folder.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.FileInfo;
import com.evsanor.pressreader.android.core.JsonRequestHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementPlasticBag;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.downloading.AdvertisementBagsDownloader;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.layout.trx.ExpungeDbAdapter;
import com.evsanor.pressreader.android.core.layout.trx.PageDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryStatsDbAdapter;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.core.utils.FilesCleaner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * A shallow Cloneable copy: clone() copies the object's references, so copies share mState,
 * mProgress, mZipFileInfo and mLicenseUrls with the original.
 */
public class MyLibraryItem implements Cloneable
{
	/**
	 * Called from updateDownloadProgress only when the stored progress goes up or the caller
	 * forces an update.
	 */
	public interface OnDownloadProgressListener
	{
		public void onDownloadProgress(int progress);
	}
	
	public interface OnLayoutLoadedListener
	{
		public void onLayoutLoaded();
	}
	
	/**
	 * Name of the shared subfolder; updateDirectory and makeDir build "issues/<issueId>" under the
	 * data directory.
	 */
	public static final String FOLDER = "issues";
	
	public String ActivationPassword;
	
	/**
	 * Each flag is its own power of two, so any mix can be ORed into mState and tested with a
	 * mask. STATE_PAUSED (256) is declared after STATE_HAS_INDEX (512) but keeps its own bit.
	 */
	protected static final int STATE_READY = 1;
	protected static final int STATE_DOWNLOADING = 2;
	protected static final int STATE_HAS_THUMBNAIL = 4;
	protected static final int STATE_HAS_LAYOUT = 8;
	protected static final int STATE_HAS_PAGES = 16;
	protected static final int STATE_HAS_ZOOMS = 32;
	protected static final int STATE_HAS_PAGES_INFO = 64;
	protected static final int STATE_HAS_PDF = 128;
	protected static final int STATE_HAS_INDEX = 512;
	protected static final int STATE_PAUSED = 256;
	protected static final int STATE_TEXT_SEARCH_READY = 1024;
	
	/**
	 * Composite masks that are set once in the static block below; which bits they hold depends on
	 * whether PDF is supported.
	 */
	private static int STATE_SEMIREADY;
	protected static int STATE_HAS_EVERYTHING;
	private static int STATE_HAS_EVERYTHING_BUT_LAYOUT;
	
	protected String mIssueId;
	protected String mTitle;
	protected long mId;
	
	protected boolean mIsRightToLeft;
	protected int mPagesCount;
	protected boolean mEnableSmart;
	
	protected boolean mIsAdvice;
	protected String mParentName;
	protected String mCountry;
	protected String mLanguage;
	protected boolean mBookmarksRestricted;
	protected boolean mPagePrintingDisabled;
	protected boolean mArticlePrintingDisabled;
	protected boolean mCommentsDisabled;
	protected boolean mArticleEmailSharingDisabled;
	protected boolean mDiggitDisabled;
	protected boolean mDeliciousDisabled;
	protected boolean mFacebookDisabled;
	protected boolean mTwitterDisabled;
	protected boolean mLivejournalDisabled;
	protected boolean mWordpressDisabled;
	protected boolean mEvernoteDisabled;
	protected boolean mInstapaperDisabled;
	protected boolean mVoteDisabled;
	protected boolean mCopyArticleDisabled;
	protected boolean mTranslationDisabled;
	/**
	 * Holds the OR of the STATE_* bits. Changes write get() combined with a bit back through
	 * set().
	 */
	protected AtomicInteger mState = new AtomicInteger( );
	
	protected String mExpungeVersion = "";
	protected String mSupplementName;
	protected long mSentTime;
	protected boolean mSmartFlowDisabled;
	protected int mSoundDisabled;
	protected int mLayoutVersion;
	/**
	 * Stays -1 until it is filled in; isRadioSupported requires exactly 1.
	 */
	protected int mIsLanguageSupported = -1;
	protected int mBackgroundColor = -1;
	protected boolean mOneNoteSharingDisabled;
	/**
	 * Starts at 1. setCurrentPageNumber treats any page above 1 as the reader having moved past
	 * the first page and records stats.
	 */
	protected int mCurrentPageNumber = 1;
	protected Date mIssueOpenDate;
	protected String mCertificateString;
	public int EncryptionType = 2;
	/**
	 * getLicenseUrlsString joins these with newlines.
	 */
	protected final List< String > mLicenseUrls = new ArrayList< String >( );
	
	/**
	 * Only goes up unless a caller forces it (see updateDownloadProgress); correctState resets it
	 * to 0.
	 */
	private final AtomicInteger mProgress = new AtomicInteger( );
	/**
	 * Cache keyed by the lower-cased absolute path. It holds a FileInfo for each zip that has
	 * already opened without error, so checkZipFileConsistency can skip opening it again while
	 * FileInfo.checkFile still passes.
	 */
	private final Hashtable< String, FileInfo > mZipFileInfo = new Hashtable<String, FileInfo>( );
	
	protected long mMessageDate;
	protected String mParentCid;
	protected Date mDownloadDate;
	private boolean mIsFree;
	protected Date mExpirationDate;
	protected boolean mIsOpened;
	/**
	 * Filled by loadLayout. setAsCurrent sets it back to null on the previous current item when
	 * another item becomes current.
	 */
	private Issue mLayout;
	private OnDownloadProgressListener mOnDownloadProgressListener;
	private String mCid;
	protected String mServiceName;
	private Date mIssueDate;
	protected long mMessageId;
	private String mTitleSimplied;
	private int mHeight;
	private int mWidth;
	private boolean mIsVirtual;
	private boolean mIsTracked;
	private Newspaper.NewspaperType mType;
	private boolean mDownloadAsAdvice;
	private AdvertisementPlasticBag mAdvertisementPlasticBag;
	private String mSchedule;
	
	protected boolean mPreventCleanUp;
	/**
	 * When not null, this folder replaces the default storage location for all issue files and for
	 * the cache; setCurrentBaseDir sets it.
	 */
	protected File mBaseDir;
	
	/**
	 * Runs once when the class loads, so GApp.sInstance must already exist. With PDF support the
	 * masks are SEMIREADY 128|4|64|16 = 212, EVERYTHING 128|4|16|8|512 = 668 and BUT_LAYOUT 148.
	 * Without it they are 64|4|16 = 84, 32|4|16|8|512 = 572 and 32|4|16 = 52.
	 */
	static
	{
		if (GApp.sInstance.isPDFSupported())
		{
			STATE_SEMIREADY = STATE_HAS_PDF | STATE_HAS_THUMBNAIL | STATE_HAS_PAGES_INFO | 
				STATE_HAS_PAGES;

			STATE_HAS_EVERYTHING = STATE_HAS_PDF | STATE_HAS_THUMBNAIL |
				STATE_HAS_PAGES | STATE_HAS_LAYOUT | STATE_HAS_INDEX;

			STATE_HAS_EVERYTHING_BUT_LAYOUT = STATE_HAS_PDF | STATE_HAS_THUMBNAIL |
				STATE_HAS_PAGES;
		}
		else
		{
			STATE_SEMIREADY = STATE_HAS_PAGES_INFO | STATE_HAS_THUMBNAIL | 
				STATE_HAS_PAGES;

			STATE_HAS_EVERYTHING = STATE_HAS_ZOOMS | STATE_HAS_THUMBNAIL |
				STATE_HAS_PAGES | STATE_HAS_LAYOUT | STATE_HAS_INDEX;

			STATE_HAS_EVERYTHING_BUT_LAYOUT = STATE_HAS_ZOOMS | STATE_HAS_THUMBNAIL |
				STATE_HAS_PAGES;
		}
	}
	
	public MyLibraryItem()
	{
	}
	
	/**
	 * Reads only the nested "Issue" object. optString and optLong fall back to an empty string and
	 * to 0 when a key is missing.
	 */
	public MyLibraryItem(JSONObject issueInfo)
	{
		JSONObject issueData = issueInfo.optJSONObject("Issue");
		
		mIssueId = issueData.optString("Id");
		mMessageId = issueData.optLong("mid");
		mTitle = issueData.optString("Title");
	}
	
	public long getId()
	{
		return mId;
	}
	
	public String getIssueId( )
	{
		return mIssueId;
	}
	
	public void setIssueId(String id)
	{
		mIssueId = id;
	}
	
	/**
	 * Cached on first use as the first four characters of the issue id. It stays null while the id
	 * is empty, and the id must have at least four characters.
	 */
	public String getCid()
	{
		if (mCid == null && !TextUtils.isEmpty(mIssueId))
		{
			mCid = mIssueId.substring(0, 4);
		}
		return mCid;
	}
	
	/**
	 * Parsed lazily. A null result is not cached, so a later call parses again.
	 */
	public Date getIssueDate()
	{
		if (mIssueDate == null)
		{
			mIssueDate = getDateFromIssue(mIssueId);
		}
		
		return mIssueDate;
	}
	
	public Date getExpirationDate()
	{
		return mExpirationDate;
	}

	public String getIssueDateString( )
	{
		return getDateStringFromIssue(mIssueId);
	}
	
	/**
	 * Returns characters 4 to 11 (eight characters, just after the four-character cid), or null
	 * for a null or empty id.
	 */
	public static String getDateStringFromIssue(String issue)
	{
		return !TextUtils.isEmpty(issue) ? issue.substring( 4, 12 ) : null;
	}
	
	/**
	 * A parse failure is printed and gives null, as does an empty id.
	 */
	public static Date getDateFromIssue(String issue)
	{
		String strDate = getDateStringFromIssue(issue);
		
		if (!TextUtils.isEmpty(strDate))
		{
			try
			{
				return new SimpleDateFormat("yyyyMMdd").parse(strDate);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}			
		}
		
		return null;
	}

	public String getIssueDateString( String format )
	{
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.format(getIssueDate());
	}
	
	public String getTitle()
	{
		return mTitle;
	}

	public void setTitle( String title )
	{
		this.mTitle = title;
	}
	
	public boolean isRightToLeft()
	{
		return mIsRightToLeft;
	}

	public int getPagesCount()
	{
		return mPagesCount;
	}
	
	public boolean getEnableSmart()
	{
		return mEnableSmart;
	}
	
	public String getParentName()
	{
		return mParentName;
	}

	public String getCountry()
	{
		return mCountry;
	}

	public String getLanguage()
	{
		return mLanguage;
	}
	
	public boolean isBookmarksRestricted()
	{
		return mBookmarksRestricted;
	}

	public boolean isPagePrintingDisabled()
	{
		return mPagePrintingDisabled;
	}

	public boolean isArticlePrintingDisabled()
	{
		return mArticlePrintingDisabled;
	}
	
	public boolean isCommentsDisabled( )
	{
		return mCommentsDisabled;
	}

	public boolean isArticleEmailSharingDisabled()
	{
		return mArticleEmailSharingDisabled;
	}

	public boolean isDiggitDisabled()
	{
		return mDiggitDisabled;
	}

	public boolean isDeliciousDisabled()
	{
		return mDeliciousDisabled;
	}

	public boolean isFacebookDisabled()
	{
		return mFacebookDisabled;
	}

	public boolean isTwitterDisabled()
	{
		return mTwitterDisabled;
	}

	public boolean isLivejournalDisabled()
	{
		return mLivejournalDisabled;
	}

	public boolean isWordpressDisabled()
	{
		return mWordpressDisabled;
	}

	public boolean isEvernoteDisabled( )
	{
		return mEvernoteDisabled;
	}

	public boolean isInstapaperDisabled()
	{
		return mInstapaperDisabled;
	}
	
	public boolean isTranslationDisabled()
	{
		return mTranslationDisabled;
	}
	
	public boolean isCopyArticleDisabled()
	{
		return mCopyArticleDisabled;
	}
	
	public boolean isVoteDisabled()
	{
		return mVoteDisabled;
	}
	
	public boolean isFree( )
	{
		return this.mIsFree;
	}
	
	public void setIsFree(boolean isFree)
	{
		this.mIsFree = isFree;
	}
	
	public int getState( )
	{
		return mState.get( );
	}
	
	public int getProgress( )
	{
		return mProgress.get( );
	}
	
	/**
	 * Advice items never count as ready, even when their READY bit is set.
	 */
	public boolean isReady( )
	{
		return !isAdvice( ) && ( ( getState( ) & STATE_READY ) != 0 );
	}

	public boolean hasThumbnail( )
	{
		return ( getState( ) & STATE_HAS_THUMBNAIL ) != 0;
	}

	public boolean hasPages( )
	{
		return ( getState( ) & STATE_HAS_PAGES ) != 0;
	}

	/**
	 * Returns true whenever PDF is supported, whatever the zooms bit holds.
	 */
	public boolean hasZooms( )
	{
	    return GApp.sInstance.isPDFSupported( ) || ( getState( ) & STATE_HAS_ZOOMS ) != 0;
	}

	public boolean hasLayout( )
	{
		return ( getState( ) & STATE_HAS_LAYOUT ) != 0;
	}

	public boolean hasPdf( )
	{
		return ( getState( ) & STATE_HAS_PDF ) != 0;
	}
	
	public boolean textSearchReady( )
	{
		return ( getState( ) & STATE_TEXT_SEARCH_READY ) != 0;
	}

	/**
	 * Ready, or every SEMIREADY bit set. For example, without PDF support, state 84 (pages info,
	 * thumbnail, pages) is semi-ready even with no zooms and no layout.
	 */
	public boolean isSemiReady( )
	{
		return !isAdvice( ) && ( isReady( ) || ( getState( ) & STATE_SEMIREADY ) == STATE_SEMIREADY );
	}

	public boolean hasSmartLayout( )
	{
		return isSemiReady( ) && hasLayout( );
	}

	public boolean isDownloading( )
	{
		return ( getState( ) & STATE_DOWNLOADING ) != 0;
	}
	
	public boolean isPaused( )
	{
		return ( getState( ) & STATE_PAUSED ) != 0;
	}
	
	/**
	 * Needs every bit of the mask; without PDF support that is 52 (zooms, thumbnail, pages).
	 */
	public boolean hasEverythingButLayout( )
	{
		return ( getState( ) & STATE_HAS_EVERYTHING_BUT_LAYOUT ) == STATE_HAS_EVERYTHING_BUT_LAYOUT;
	}

	public Date getIssueOpenDate( )
	{
		return mIssueOpenDate;
	}
	
	public int getCurrentPageNumber( )
	{
		return mCurrentPageNumber;
	}
	
	/**
	 * The field changes at once and the database write runs on the thread pool. A stats row is
	 * added only for page numbers above 1 while mIssueOpenDate is null.
	 */
	public void setCurrentPageNumber( final int currentPage )
	{
		mCurrentPageNumber = currentPage;
		GApp.sInstance.getThreadPool( ).execute( new ThreadPool.TagedRunnable( "MyLibraryItem setCurrentPageNumber" ) {
			
			@Override
			public void run( )
			{
				MyLibraryItemDbAdapter.updateCurrentPage( mId, currentPage );
				
				if ( currentPage > 1 && mIssueOpenDate == null )
				{
					MyLibraryStatsDbAdapter.insert( mIssueId, new Date( ) );
				}
			}
		} );
	}
	
	public String getCertificateString( )
	{
		return mCertificateString;
	}
	
	/**
	 * Joins the URLs with '\n' and adds no newline at the end; an empty list gives "".
	 */
	public String getLicenseUrlsString( )
	{
		StringBuilder res = new StringBuilder( );
		
		boolean first = true;
		for ( String licenseUrl : mLicenseUrls )
		{
			if ( first )
			{
				first = false;
			}
			else
			{
				res.append( '\n' );
			}
			
			res.append( licenseUrl );
		}
		
		return res.toString( );
	}
	
	/**
	 * The newsstand bag is used only when the caller asks for it, a bag is attached and that bag
	 * is marked custom.
	 */
	public File getAdvertisementBag(boolean useCustomNewstandBag)
	{
		File advertisementBag = null;
		if (useCustomNewstandBag && mAdvertisementPlasticBag != null &&mAdvertisementPlasticBag.isCustomNewstandBag())
		{
			advertisementBag = getAdvertisementNewstandBag();
			
			if (!advertisementBag.exists())
			{
				advertisementBag = getAdvertisementBag(); //if custom newstand bag doesn't exist - load usual
			}
		}
		else
		{
			advertisementBag = getAdvertisementBag();
		}
		
		return advertisementBag;
	}
	
	/**
	 * Like every file getter below, this calls getDataDir(true), so the issue folder is created as
	 * a side effect.
	 */
	public File getAdvertisementBag()
	{
		return new File( getDataDir( true ), "advertisement_bag" );
	}
	
	public File getAdvertisementAdviceBag()
	{
		return new File( getDataDir( true ), "advertisement_advice_bag" );
	}
	
	public File getAdvertisementUnreadBag()
	{
		return new File( getDataDir( true ), "advertisement_unread_bag" );
	}
	
	public File getAdvertisementNewstandBag()
	{
		return new File( getDataDir( true ), "advertisement_newstand_bag" );
	}
	
	public File getAdvertisementNewstandAdviceBag()
	{
		return new File( getDataDir( true ), "advertisement_newstand_advice_bag" );
	}
	
	public File getAdvertisementNewstandUnreadBag()
	{
		return new File( getDataDir( true ), "advertisement_newstand_unread_bag" );
	}
	
	public File getThumbnailFile( )
	{
		return new File( getDataDir( true ), "thumbnail" );
	}
	
	public File getLayoutFile( )
	{
		return new File( getDataDir( true ), "layout" );
	}
	
	public File getPagesFile( )
	{
		return new File( getDataDir( true ), "pages" );
	}
	
	public File getZoomsFile( )
	{
		return new File( getDataDir( true ), "zooms" );
	}

	public File getIndexFile( )
	{
		return new File( getDataDir( true ), "index" );
	}
	
	public File getPdfFile( )
	{
		return new File( getDataDir( true ), "pdf" );
	}
	
	/**
	 * Adds up File.length of the folder's direct entries only, without going into subfolders; a
	 * missing or empty folder gives 0.
	 */
	public long getSize( )
	{
		long size = 0;
		
		File contentFolder = getDataDir( true );
		if ( contentFolder != null )
		{
			File[] files = contentFolder.listFiles( );
			if ( files != null && files.length > 0 )
			{
				for ( File file : files )
				{
					size += file.length( );
				}
			}
		}
		
		return size;
	}
	
	/**
	 * An empty string stands for zero bytes, so items with no files show no size.
	 */
	public String getSizeFormatted( )
	{
		long size = getSize( );
		
		return ( size == 0 ) ? "" : FileUtil.formatBytes( size );
	} 
	
	/**
	 * Moves regular files from the older <data>/<issueId> folder into <data>/issues/<issueId>. A
	 * source file is deleted only when its copy exists. A failed copy deletes the partial
	 * destination and leaves the source in place. The listener is told once, before the move. The
	 * new folder is created and returned even when there was nothing to move, and mBaseDir is not
	 * consulted.
	 */
	public File updateDirectory( FilesCleaner.ProgressListener listener, int progress, int max ) 
	{
		File dataDir = DataStorageHelper.getDataDir( true );
		File packageContentFolder = new File( dataDir, getIssueId( ) );
		File gageContentFolderNew = new File( dataDir, FOLDER + '/' + getIssueId( ) );
		
		// move files from the old issue folder into the "issues" folder
		if ( packageContentFolder.exists( ) )
		{
			if ( listener != null )
			{
				listener.progress( progress, max );
			}
			
			File[] files = packageContentFolder.listFiles( );
			if ( files != null && files.length > 0 )
			{
				for ( File file : files )
				{
					if( file.isFile( ) )
					{
						gageContentFolderNew.mkdirs( );
						
						File destinationFile = new File( gageContentFolderNew, file.getName( ) );
						try
						{
							FileUtil.copyFile( file, destinationFile, true );
						}
						catch ( IOException e )
						{
							e.printStackTrace( );
							destinationFile.delete( );
						}
						if ( destinationFile.exists( ) )
						{
							file.delete( );
						}
					}
				}
			}
		}
		packageContentFolder = gageContentFolderNew;
		packageContentFolder.mkdirs( );
		
		return packageContentFolder;
	}
	
	/**
	 * Keeps the older <base>/<issueId> folder only if it holds at least one non-empty regular
	 * file; otherwise it returns <base>/issues/<issueId>. That folder is created only when
	 * updateNow is true.
	 */
	public File makeDir(File baseDir, boolean updateNow)
	{
		File packageContentFolder = new File(baseDir, this.getIssueId());
		File gageContentFolderNew = new File(baseDir, FOLDER + '/' + this.getIssueId());
		
		boolean usePreviousDir = false;
		
		// check if the old issue folder has files
		if (packageContentFolder.exists())
		{
			File[] files = packageContentFolder.listFiles();
			if (files != null && files.length > 0)
			{
				for (File file : files)
				{
					if (file.isFile() && file.length() > 0)
					{
						usePreviousDir = true;
						break;
					}
				}
			}
		}
		
		if (usePreviousDir)
		{
			return packageContentFolder;
		}

		packageContentFolder = gageContentFolderNew;
		

		if (updateNow)
		{
			packageContentFolder.mkdirs();
		}

		return packageContentFolder;
	}
	
	/**
	 * A set mBaseDir is used as it is, with no issue-id subfolder. Otherwise the folder is worked
	 * out under DataStorageHelper's data directory through makeDir, and createIfNotExists controls
	 * whether folders are made.
	 */
	public File getDataDir( boolean createIfNotExists )
	{		
		File contentFolder;
		
		if (mBaseDir != null)
		{
			if (createIfNotExists)
			{				
				mBaseDir.mkdirs();
			}
			contentFolder = mBaseDir;
		}	
		else
		{
			File baseDir = DataStorageHelper.getDataDir( createIfNotExists );
			contentFolder = makeDir(baseDir, createIfNotExists);
		}
		
		return contentFolder;
	}
	
	/**
	 * Starts only when not paused and when the item is not ready, is not already downloading, or
	 * this is a resume. Example: state 3 (READY|DOWNLOADING) does nothing unless isResume is true.
	 * The DOWNLOADING bit is set in memory only and is not saved here.
	 */
	public void download(boolean isResume)
	{
		if ( ( getState( ) & STATE_PAUSED ) == 0 && ( ( getState( ) & STATE_READY ) == 0 || ( getState( ) & STATE_DOWNLOADING ) == 0 || isResume ) )
		{
			mState.set( getState( ) | STATE_DOWNLOADING );
			GApp.sInstance.getDownloadServiceHelper( ).startDownloading( mId );
		}
	}
	
	public void licenseUpdate( )
	{
	}
	
	/**
	 * XOR clears the bit because the guard has just confirmed it is set; the new state is then
	 * saved.
	 */
	public void stopDownloading( )
	{
		if ( ( getState( ) & STATE_DOWNLOADING ) != 0 )
		{
			GApp.sInstance.getDownloadServiceHelper( ).stopDownloading( mId );
			mState.set( getState( ) ^ STATE_DOWNLOADING );
			MyLibraryItemDbAdapter.updateState( mId, getState( ) );
		}
	}
	
	/**
	 * PAUSED is set and saved before stopping, so the state that stopDownloading saves also
	 * carries PAUSED.
	 */
	public void pauseDownloading( )
	{
		mState.set( getState( ) | STATE_PAUSED );
		MyLibraryItemDbAdapter.updateState( mId, getState( ) );
		stopDownloading( );
	}
	
	/**
	 * Expects the item to be paused. XOR then clears PAUSED, which lets download(true) pass its
	 * pause check.
	 */
	public void resumeDownloading( )
	{
		mState.set( getState( ) ^ STATE_PAUSED );
		MyLibraryItemDbAdapter.updateState( mId, getState( ) );
		download( true );
	}
	
	public MyLibraryItem setOnDownloadProgressListener( OnDownloadProgressListener listener )
	{
		mOnDownloadProgressListener = listener;
		
		return this;
	}
	
	public void removeOnDownloadProgressListener( )
	{
		mOnDownloadProgressListener = null;
	}
	
	/**
	 * On the caller's thread it stops any download, clears the catalog's current item if it is
	 * this one, removes the item from the catalog and deletes its database row. Page, expunge,
	 * stats and search rows, the data folder and the cache folder are then removed on the thread
	 * pool.
	 */
	public void delete()
	{
		if ((getState() & STATE_DOWNLOADING) != 0)
		{
			stopDownloading();
		}	
		
		if (GApp.sInstance.getMyLibraryCatalog().getCurrent() == this)
		{
			GApp.sInstance.getMyLibraryCatalog().setCurrent(null);
		}
		
		GApp.sInstance.getMyLibraryCatalog().remove(this);
		
		MyLibraryItemDbAdapter.delete(this);
		
		final MyLibraryItem item = this;
		GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("MyLibraryItem delete"){
			@Override
			public void run()
			{
				PageDbAdapter.delete(item);
				
				ExpungeDbAdapter.delete(item);
				
				MyLibraryStatsDbAdapter.deleteReported( mIssueId );
				
				GApp.sInstance.getSearchDbAdapter( ).delete( item );
				
				cleanUpStorage();
				
				FileUtil.deleteDirectory(getRootCacheDir());
			}
		});
	}
	
	/**
	 * Drops the previous current item's layout before switching; the new item loads its own layout
	 * through loadLayout.
	 */
	public void setAsCurrent( )
	{
		if ( GApp.sInstance.getMyLibraryCatalog( ).getCurrent( ) != this )
		{
			if( GApp.sInstance.getMyLibraryCatalog( ).getCurrent( ) != null )
			{
				GApp.sInstance.getMyLibraryCatalog( ).getCurrent( ).mLayout = null;
			}
			
			GApp.sInstance.getMyLibraryCatalog( ).setCurrent( this );
		}
	}
	
	public Issue getLayout( )
	{
		return mLayout;
	}
	
	public void setLayout(Issue layout )
	{
		mLayout = layout;
	}
	
	/**
	 * Runs on the computation scheduler on each subscription. It sends the cached layout, or else
	 * the result of Issue.load, which may be null, and always completes. A freshly loaded layout
	 * also updates mPagesCount from its page list.
	 */
	public Observable loadLayout()
	{
		return Observable.create(new Observable.OnSubscribe< Object >( )
		{
			@Override
			public void call(Subscriber<? super Object> subscriber)
			{
				if (mLayout != null)
				{
					subscriber.onNext( mLayout );
					subscriber.onCompleted();
				}
				else
				{
					mLayout = Issue.load(MyLibraryItem.this);
					
					if (mLayout != null)
					{
						mPagesCount = mLayout.getPages().size();
					}
					
					subscriber.onNext( mLayout );
					subscriber.onCompleted();
				}
			}
		}).subscribeOn(Schedulers.computation());
	}
	
	/**
	 * Unboxes to int[] for the varargs overload and ignores its boolean result; a null element
	 * throws.
	 */
	public void loadCommentsCount( List< Integer > nums )
	{
		int[] pagesNumbers = new int[nums.size( )];
		for ( int i = 0; i < nums.size( ); i++ )
		{
			pagesNumbers[i] = nums.get( i );
		}
		
		loadCommentsCount( pagesNumbers );
	}
	
	/**
	 * Gives false when offline or when no layout is loaded. The query looks like
	 * "&issue=<id>&pagenumbers=1,2,5"; with no numbers the list is left empty. Each returned
	 * page's Articles are matched to layout articles by RegionId. mLayout is checked again for
	 * every article because setAsCurrent can clear it from another thread. Any parse error is
	 * caught and gives false, but articles already updated keep their new values.
	 */
	public boolean loadCommentsCount( int... numbers )
	{
		if ( !NetworkConnectionManager.isNetworkAvailable( ) || mLayout == null )
		{
			return false;
		}
		
		boolean commentsCountLoaded = false;
		
		StringBuilder serviceParams = new StringBuilder( );
		serviceParams.append( "&issue=" ).append( getIssueId( ) ).append( "&pagenumbers=" );
		if ( numbers != null && numbers.length > 0 )
		{
			for ( int i = 0; i < numbers.length; i++ )
			{
				if ( i > 0 )
				{
					serviceParams.append( "," );
				}
				serviceParams.append( numbers[ i ] );
			}
		}
		
		try
		{
			JsonElement e = new JsonRequestHelper( "pagesmetadata" )
				.setRequestParams( serviceParams.toString( ) )
				.sendRequest( ServiceManager.getByNameOrDefault( mServiceName ) );
			if ( e != null && e.isJsonArray( ) ) 
			{
				JsonArray pages =  e.getAsJsonArray( );
				for ( int i = 0; i < pages.size( ); i++ )
				{
					JsonElement pageElement = pages.get( i );
					JsonArray articles = pageElement.getAsJsonObject( ).getAsJsonArray( "Articles" );
					for ( int j = 0; j < articles.size( ); j++ )
					{
						if ( mLayout == null )
						{
							return commentsCountLoaded;
						}
						
						JsonObject articleElement = articles.get( j ).getAsJsonObject( );
						Article article = getLayout( ).getArticleById( articleElement.getAsJsonPrimitive( "RegionId" ).getAsString( ) );
						if ( article != null )
						{
							article.setLongArticleId( articleElement.getAsJsonPrimitive( "ArticleId" ).getAsString( ) );
							article.setCommentsCount( articleElement.getAsJsonPrimitive( "Comments" ).getAsInt( ) );
							article.updateVoteData( 0, articleElement.getAsJsonPrimitive( "LikeIt" ).getAsInt( ), articleElement.getAsJsonPrimitive( "HateIt" ).getAsInt( ) );
							if ( !articleElement.get( "BookmarkId" ).isJsonNull( ) )
							{
								article.setBookmarkId( articleElement.getAsJsonPrimitive( "BookmarkId" ).getAsString( ) );
							}
						}
					}
				}
				
				commentsCountLoaded =  true;
			}
		}
		catch ( Throwable t )
		{
			t.printStackTrace( );
		}
		
		return commentsCountLoaded;
	}
	
	/**
	 * A missing or empty file fails and its cache entry is removed. Otherwise a cached FileInfo
	 * that still matches is accepted. If not, the file is opened as a ZipFile to check it can be
	 * read as a zip; success caches a new FileInfo, and any failure gives false.
	 */
	protected boolean checkZipFileConsistency( File file )
	{
		boolean isConsistent = true;
		
		String absolutePath = file.getAbsolutePath( ).toLowerCase( );
		if ( !file.exists( ) || file.length( ) == 0 )
		{
			mZipFileInfo.remove( absolutePath );
			
			isConsistent = false;
		}
		else
		{
			FileInfo fi = mZipFileInfo.get( absolutePath );
			
			if ( fi == null || !fi.checkFile( file ) )
			{
				mZipFileInfo.remove( absolutePath );
				try
				{
					ZipFile zf = new ZipFile( file );
					zf.close( );	
					
					mZipFileInfo.put( absolutePath, new FileInfo( file ) );
				}
				catch ( Throwable e )
				{
					e.printStackTrace( );
					
					isConsistent = false;	
				}
			}
		}
		
		return isConsistent;
	}
	
	/**
	 * Writes a zip holding one empty "LOG" entry, and only when no layout file exists yet, so the
	 * layout zip check can pass.
	 */
	public void createFakeLayout( )
	{
		File file = getLayoutFile( );
		if ( !file.exists( ) )
		{
			try
			{
				ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( file ) );
				zip.putNextEntry( new ZipEntry( "LOG" ) );
				zip.closeEntry( );
				zip.flush( );
				zip.close( );
			}
			catch ( IOException e )
			{
				e.printStackTrace( );
			}
		}
	}
	
	/**
	 * The ternary binds more loosely than &&, so the PDF check runs only when the item has a PDF
	 * and PDF is supported; otherwise the zooms check runs. The remaining checks stop at the first
	 * failure.
	 */
	public boolean checkFilesConsistency( )
	{
		return (		hasPdf( ) && GApp.sInstance.isPDFSupported( ) ? 
						checkPdfFileConsistency( ) : 
						checkZoomsFileConsistency		( )
				)	&& 	getDataDir				( false ) != null
				&& 	checkThumbnailFileConsistency	( ) 
				&& 	checkPagesFileConsistency		( ) 
				&& 	checkLayoutFileConsistency		( );
	}
	
	/**
	 * Passes when the thumbnail bit is unset. Otherwise the file must decode as a bitmap; it is
	 * decoded at a quarter of its size, and the bitmap is not kept.
	 */
	public boolean checkThumbnailFileConsistency( )
	{
		boolean isConsistent = true;
		
		if ( hasThumbnail( ) )
		{
			if ( getDataDir( false ) == null )
			{
				isConsistent = false;
			}
			else
			{
				File file = getThumbnailFile( );
				BitmapFactory.Options options = new BitmapFactory.Options( );               
				options.inSampleSize = 4;
				if ( !file.exists( ) || BitmapFactory.decodeFile( file.getAbsolutePath( ), options ) == null )
				{
					isConsistent = false;
				}
			}
		}
		
		return isConsistent;
	}
	
	/**
	 * Passes when the pages bit is unset; otherwise the pages file must exist and pass the zip
	 * check.
	 */
	public boolean checkPagesFileConsistency( )
	{
		boolean isConsistent = true;
		
		if ( hasPages( ) )
		{
			if ( getDataDir( false ) == null )
			{
				isConsistent = false;
			}
			else
			{
				File file = getPagesFile( );
				
				if ( !file.exists( ) || !checkZipFileConsistency( file ) )
				{
					isConsistent = false;
				}
			}
		}
		
		return isConsistent;
	}
	
	/**
	 * Passes when the layout bit is unset; otherwise the layout file must exist and pass the zip
	 * check.
	 */
	public boolean checkLayoutFileConsistency( )
	{
		boolean isConsistent = true;
		
		if ( hasLayout( ) )
		{
			if ( getDataDir( false ) == null )
			{
				isConsistent = false;
			}
			else
			{
				File file = getLayoutFile( );
				
				if ( !file.exists( ) || !checkZipFileConsistency( file ) )
				{
					isConsistent = false;
				}
			}
		}
		
		return isConsistent;
	}
	
	/**
	 * Uses hasZooms, so with PDF support it always requires a valid zooms zip.
	 */
	public boolean checkZoomsFileConsistency( )
	{
		boolean isConsistent = true;
		
		if ( hasZooms( ) )
		{
			if ( getDataDir( false ) == null )
			{
				isConsistent = false;
			}
			else
			{
				File file = getZoomsFile( );
				
				if ( !file.exists( ) || !checkZipFileConsistency( file ) )
				{
					isConsistent = false;
				}					
			}
		}
		
		return isConsistent;
	}	
	
	/**
	 * Unlike the other checks, this one fails when the PDF bit is unset; with the bit set it only
	 * requires that the file exists.
	 */
	public boolean checkPdfFileConsistency( )
	{
		boolean isConsistent = false;
		
		if ( hasPdf( ) )
		{
			if ( getDataDir( false ) == null )
			{
				isConsistent = false;
			}
			else
			{
				File file = getPdfFile( );
				
				isConsistent = file.exists( );
			}
		}
		
		return isConsistent;
	}
	
	/**
	 * Progress only goes up unless forceProgress is set, and the listener gets the stored value.
	 * The download date is set and saved once, the first time the item is seen as ready, whether
	 * or not progress changed.
	 */
	protected void updateDownloadProgress( int progress, boolean forceProgress )
	{
		if ( progress > mProgress.get( ) || forceProgress )
		{
			mProgress.set( progress );
			
			if ( mOnDownloadProgressListener != null )
			{
				mOnDownloadProgressListener.onDownloadProgress( mProgress.get( ) );
			}
		}
		
		if ( isReady( ) && mDownloadDate == null )
		{
			mDownloadDate = new Date( );
			MyLibraryItemDbAdapter.updateDownloadDate( this );
		}
	}

	/**
	 * READY is added when all EVERYTHING bits are set, or when all BUT_LAYOUT bits are set and
	 * smart mode is off, or when an advice item has a thumbnail. Example, without PDF support and
	 * smart mode off: state 52 becomes 53. trackItemDownloaded runs on every call while the item
	 * is ready, and the saved state always leaves out DOWNLOADING.
	 */
	protected void updateState( )
	{
		if ( ( getState( ) & STATE_HAS_EVERYTHING ) == STATE_HAS_EVERYTHING || ( ( getState( ) & STATE_HAS_EVERYTHING_BUT_LAYOUT ) == STATE_HAS_EVERYTHING_BUT_LAYOUT && !getEnableSmart( ) ) || ( ( getState( ) & STATE_HAS_THUMBNAIL ) == STATE_HAS_THUMBNAIL && isAdvice( ) ) ) 
		{
			mState.set( getState( ) | STATE_READY );
			
		}
		
		if ( isReady( ) && !isAdvice( ) && !isVirtual( ) )
		{
			GApp.sInstance.trackItemDownloaded( this );	
		}
		
		MyLibraryItemDbAdapter.updateState( mId, getState( ) & ~STATE_DOWNLOADING );
	}
	
	/**
	 * Order matters: broken files clear their bits first, readiness is then worked out from what
	 * remains, and progress is reset last.
	 */
	public void correctState( )
	{
		correctDownloadProgress( );
		
		updateState( );
		
		mProgress.set( 0 );
	}
	
	/**
	 * Each failing file is deleted and its bit is cleared together with READY. Zooms are checked
	 * only without PDF support and the PDF file only with it. Because the PDF check fails when its
	 * bit is unset, in PDF mode a PDF file on disk without the bit is also deleted.
	 */
	private void correctDownloadProgress( )
	{
		if ( !checkThumbnailFileConsistency( ) )
		{
			File file = getThumbnailFile( );
			if ( file.exists( ) )
			{
				file.delete( );
			}
			mState.set( getState( ) & ~STATE_HAS_THUMBNAIL & ~STATE_READY );
		}
		
		if ( !checkPagesFileConsistency( ) )
		{
			File file = getPagesFile( );
			if ( file.exists( ) )
			{
				file.delete( );
			}
			mState.set( getState( ) & ~STATE_HAS_PAGES & ~STATE_READY );
		}
		
		if ( !checkLayoutFileConsistency( ) )
		{
			File file = getLayoutFile( );
			if ( file.exists( ) )
			{
				file.delete( );
			}
			mState.set( getState( ) & ~STATE_HAS_LAYOUT & ~STATE_READY );
		}
		
		if ( !GApp.sInstance.isPDFSupported( ) )
		{
			if ( !checkZoomsFileConsistency( ) )
			{
				File file = getZoomsFile( );
				if ( file.exists( ) )
				{
					file.delete( );
				}
				mState.set( getState( ) & ~STATE_HAS_ZOOMS & ~STATE_READY );
			}
		}
		else if ( !checkPdfFileConsistency( ) )
		{
			File file = getPdfFile( );
			if ( file.exists( ) )
			{
				file.delete( );
			}
			mState.set( getState( ) & ~STATE_HAS_PDF & ~STATE_READY );
		}
	}
	
	/**
	 * Deletes the whole issue folder, which is mBaseDir itself when one is set, and
	 * getDataDir(false) avoids creating it first.
	 */
	protected void cleanUpStorage()
	{
		File dataDir = getDataDir(false);
		
		if (dataDir != null && dataDir.exists())
		{
			FileUtil.deleteDirectory(dataDir);
		}
	}
	
	public boolean isAdvice()
	{
		return mIsAdvice;
	}
	
	public Long getMessageId()
	{
		return mMessageId;
	}
	
	public Date getDownloadDate()
	{
		return mDownloadDate;
	}
	
	public boolean isPreventCleanup()
	{
		return mPreventCleanUp;
	}	
	
	public void setPreventCleanup(boolean value)
	{
		mPreventCleanUp = value;
	}
	
	public String getServiceName()
	{
		return mServiceName;
	}
	
	/**
	 * Counts as opened when the flag is set or when an open date was recorded.
	 */
	public boolean isOpened( )
	{
		return mIsOpened || mIssueOpenDate != null;
	}
	
	/**
	 * Saves and notifies observers of MY_LIBRARY_CATALOG only when the value really changes.
	 */
	public void setIsOpened(boolean value)
	{
		if (value != mIsOpened)
		{
			mIsOpened = value;
			MyLibraryItemDbAdapter.update(this);
			
			GApp.sInstance.getContentResolver().notifyChange(MyLibraryCatalog.MY_LIBRARY_CATALOG, null);
		}
	}

	public boolean isSmartFlowDisabled( )
	{
		return mSmartFlowDisabled;
	}

	public int getSoundDisabled( )
	{
		return mSoundDisabled;
	}
	
	public int getLayoutVersion( )
	{
		return mLayoutVersion;
	}
	
	public int getIsLanguageSupported( )
	{
		return mIsLanguageSupported;
	}
	
	public int getBackgroundColor( )
	{
		return mBackgroundColor;
	}
	
	/**
	 * The local settings are checked first; because && short-circuits, the service reachability
	 * and network checks run only when those pass.
	 */
	public boolean isRadioSupported( )
	{
		boolean res = !GApp.sInstance.getAppConfiguration( ).isOfflineMode( ) &&
				getEnableSmart( ) &&
				getIsLanguageSupported( ) == 1 &&
				( getLayoutVersion( ) > 0 || isAdvice( ) ) &&
				getSoundDisabled( ) == 0;
		
		res = res && GApp.sInstance.getServiceReachability( ).isReachable( ServiceManager.getByNameOrDefault( mServiceName ) ) 
				&& !GApp.sInstance.getServiceReachability( ).isOfflineAvailable( ) 
				&& NetworkConnectionManager.isNetworkAvailable( );
		
		return res;
	}
	
	public List<Page> loadPagesFromDb( Issue layout )
	{
		return Page.loadFromDb( layout );
	}
	
	public void setDownloadAsAdvice( boolean downloadAsAdvice )
	{
		mDownloadAsAdvice = downloadAsAdvice;
	}
	
	public boolean isDownloadAsAdvice( )
	{
		return mDownloadAsAdvice;
	}
	
	/**
	 * Cached after the first non-empty title; a null result is worked out again on the next call.
	 */
	public String getTitleSimplified()
	{
		if (mTitleSimplied == null && !TextUtils.isEmpty(mTitle))
		{
			mTitleSimplied = Newspaper.simplifyTitle(mTitle);
		} 
		
		return mTitleSimplied;
	}
	
	/**
	 * Gives "#" when the first character of the simplified title is a digit and the character
	 * upper-cased otherwise, so "g..." gives "G"; with no title it gives "".
	 */
	public String getTitleFirstChar()
	{
		String firstChar = "";
		
		if (!TextUtils.isEmpty(getTitleSimplified()))
		{
			firstChar = "" + getTitleSimplified().charAt(0);
			
			if (TextUtils.isDigitsOnly(firstChar))
			{
				firstChar = "#";
			}
			else
			{
				firstChar = firstChar.toUpperCase();
			}
		}
		
		return firstChar;
	}
	
	public String getParentCid()
	{
		return mParentCid;
	}
	
	public String getSupplementName() 
	{
		return mSupplementName;
	}
	
	/**
	 * True when the four-character cid equals the parent cid; isSupplement is its negation.
	 */
	public boolean isMainTitle()
	{
		return getCid().equals(mParentCid);
	}	
	
	public int getWidth()
	{
		return mWidth;
	}
	
	public int getHeight()
	{
		return mHeight;
	}
	
	public void setWidth(int value)
	{
		mWidth = value;
	}
	
	public void setHeight(int value)
	{
		mHeight = value;
	}

	public boolean isVirtual() 
	{
		return mIsVirtual;
	}
	
	public void setVirtual(boolean isVirtual)
	{
		mIsVirtual = isVirtual;
	}
	
	public void setParentCid(String parentCid)
	{
		mParentCid = parentCid;
	}
	
	public void setSupplementName(String supplementName)
	{
		mSupplementName = supplementName;
	}
	
	public boolean isTracked() 
	{
		return mIsTracked;
	}
	
	/**
	 * Saves only when the value changes.
	 */
	public void setTracked(boolean isTracked)
	{
		if (mIsTracked != isTracked)
		{
			mIsTracked = isTracked;
			MyLibraryItemDbAdapter.update(this);
		}
	}
	
	public void setParentName(String parentName)
	{
		mParentName = parentName;
	}
	
	public boolean isSupplement()
	{
		return !getCid().equals(getParentCid());
	}
	
	public void setDownloadDate(Date downloadDate)
	{
		mDownloadDate = downloadDate;
	}
	
	public void setMessageId(Long messageId)
	{
		mMessageId = messageId;
	}

	public long getMessageDate()
	{
		return mMessageDate;
	}
	
	public String getExpungeVersion( )
	{
		return mExpungeVersion;
	}

	public long getSentTime( )
	{
		return mSentTime;
	}
	
	public boolean isOneNoteDisabled( )
	{
		return mOneNoteSharingDisabled;
	}
	
	public void setBaseDir(File baseDir)
	{
		mBaseDir = baseDir;
	}
	
	public File getBaseDir()
	{
		return mBaseDir;
	}

	public String getSchedule( )
	{
		return mSchedule;
	}

	public void setSchedule( String schedule )
	{
		this.mSchedule = schedule;
	}
	
	/**
	 * Works on the thread pool and needs a loaded layout. It extracts from the index zip only the
	 * files named in the layout's list that are missing on disk, and puts them in the folder of
	 * the first listed file, so all listed files are assumed to share that folder.
	 */
	public void unpackIndexFiles()
	{
		final File indexFile = getIndexFile();
		if (indexFile != null && indexFile.exists() && indexFile.length() > 0)
		{
			GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("MyLibraryItem unpackIndexFiles"){
				@Override
				public void run()
				{
					Issue issueLayot = getLayout();
					if (issueLayot != null)
					{
						final List<File> indexFileList = issueLayot.getIndexFileList();
						if (!indexFileList.isEmpty())
						{
							List<String> lackFilesNames = new ArrayList<String>();
							for (File lackFile : indexFileList)
							{
								if (!lackFile.exists())
								{
									lackFilesNames.add(lackFile.getName());
								}
							}
							
							if (!lackFilesNames.isEmpty())
							{
								try
								{
									FileUtil.unzip(getIndexFile().getAbsolutePath(), indexFileList.get(0).getParentFile().getAbsolutePath(), lackFilesNames);
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				}
			});
		}
	}
	
	public AdvertisementPlasticBag getAdvertisementPlasticBag()
	{
		return mAdvertisementPlasticBag;
	}
	
	public void attachAdvertisementPlasticBag(AdvertisementPlasticBag bag)
	{
		mAdvertisementPlasticBag = bag;
	}

	public void downloadAdvertisementBags()
	{
		AdvertisementBagsDownloader.getInstance().downloadAdvertisementBag( this );
	}
	
	/**
	 * With a base folder the cache lives inside it as "cache", so cleanUpStorage removes it too;
	 * otherwise DataStorageHelper gives a separate "issue/<issueId>" cache folder.
	 */
	public File getRootCacheDir( )
	{
		File rootCacheDir = null;
		
		if (mBaseDir != null)
		{
			rootCacheDir = new File(mBaseDir, "cache");
			rootCacheDir.mkdirs();
		}
		else
		{
			rootCacheDir = DataStorageHelper.getCacheDir( "issue/" + getIssueId( ) );
		}
		
		return rootCacheDir;
	}
	
	public File getCacheDir( String subDir )
	{
		File cd = new File( getRootCacheDir( ), subDir );
		cd.mkdirs();
		return cd;
	}
	
	public File getCacheThumbnail( boolean hq, int page, int width, int height )
	{
		return getCacheThumbnail( "thumbnail", hq, page, width, height );
	}
	
	public File getCacheThumbnailToc( boolean hq, int page, int width, int height )
	{
		return getCacheThumbnail( "thumbnail_toc", hq, page, width, height );
	}
	
	/**
	 * Example: a high-quality page 3 at 200x300 gives ".<issueId>_hq_pt_3_w200_h300.jpg". The
	 * leading dot hides the file on Unix-like file systems.
	 */
	private File getCacheThumbnail( String subDir, boolean hq, int page, int width, int height )
	{
		return new File( getCacheDir( subDir ), "." + getIssueId( ) + (  hq? "_hq": "" ) + "_pt_" + page + "_w" + width + "_h" + height + ".jpg" );
	}

	@Override
	public String toString()
	{
		return String.format("%s (%s)", getTitle(), getIssueId());
	}
	
	/**
	 * Progress shows until the item is ready or has everything but its layout, and a pause hides
	 * it only when checkPaused is true.
	 */
	public boolean needShowDownloadProgress( boolean checkPaused )
	{
		return !isReady( ) && !hasEverythingButLayout( ) && ( !checkPaused || !isPaused( ) );
	}
	
	public boolean needShowNewLabel( )
	{
		return isReady( ) && !isOpened( ) && !isAdvice( ) && !isPaused( );
	}
	
	/**
	 * Parses characters 18 and 19 of the issue id as an int; a shorter id throws.
	 */
	public int getIssueVersion( )
	{
		return Integer.parseInt( mIssueId.substring( 18, 20 ) );
	}
	
	public Newspaper.NewspaperType getType()
	{
		return mType;
	}
	
	public void setType(Newspaper.NewspaperType value)
	{
		mType = value;
	}
	
	/**
	 * The class implements Cloneable, so super.clone() does not throw here and the catch branch
	 * does not run.
	 */
	@Override
	public Object clone( )
	{
		Object clone = null;

		try
		{
			clone = super.clone( );
		}
		catch ( CloneNotSupportedException e )
		{
			e.printStackTrace( );
		}

		return clone;
	}
	
	/**
	 * mBaseDir is cleared first so that any failure leaves the default storage in use. The chosen
	 * folder must have the free space shown below, and makeDir may return an older per-issue
	 * folder inside it that still holds files.
	 */
	public void setCurrentBaseDir( )
	{
		setBaseDir( null );
		File folder = GApp.sInstance.getUserSettings( ).getSelectedDir( );
		if ( folder != null )
		{
			folder.mkdirs( );
			// require at least 100 MB of free space
			if ( DataStorageHelper.getAvailableSpaceBytes( folder ) >= 104857600L )
			{
				folder = makeDir( folder, true );
				if ( folder.exists( ) && folder.canRead( ) && folder.canWrite( ) )
				{
					setBaseDir( folder );
				}
			}
		}
	}
}
