package com.evsanor.pressreader.android.core.mylibrary;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryStatsDbAdapter;
import com.evsanor.pressreader.android.core.utils.XmlNode;
import com.evsanor.pressreader.android.mylibrary.MyLibrarySorter;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The library of issues on the device: every downloaded, downloading and purchase-advice item,
 * loaded from my_library_items when the catalog is created. New items arrive as messages of the
 * delivery queue (get-messages); each message is turned into an item, stored, and then deleted
 * from the queue (delete-messages). Changes are announced on MY_LIBRARY_CATALOG, and item state
 * changes that only need a redraw on MY_LIBRARY_CATALOG_UPDATE.
 */
public class MyLibraryCatalog {

	/**
	 * The two URIs are siblings, not parent and child, so a change posted to one never reaches
	 * observers of the other.
	 */
	public static final Uri MY_LIBRARY_CATALOG = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + GApp.sInstance.getPackageName() + ".mylibraryprovider/catalog");
	public static final Uri MY_LIBRARY_CATALOG_UPDATE = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + GApp.sInstance.getPackageName() + ".mylibraryprovider/catalog_update");

	private static final String MESSAGE = "message";
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Guarded by itself; every list handed out is a copy.
	 */
	private final List<MyLibraryItem> mItems = new ArrayList<MyLibraryItem>();
	private volatile MyLibraryItem mCurrent;
	/**
	 * One message fetch at a time, so a message is never turned into two items.
	 */
	private final Object mMessagesLock = new Object();

	private boolean mLoaded;

	/**
	 * The items, read from the database at their first use and not in a constructor: GApp creates the
	 * catalog under its own lock, and a catalog load may hold the database while it waits for that lock.
	 */
	private List<MyLibraryItem> items() {
		synchronized (mItems) {
			if (mLoaded) {
				return mItems;
			}
		}
		Cursor cursor = MyLibraryItemDbAdapter.getItems();
		List<MyLibraryItem> items = new ArrayList<MyLibraryItem>();
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					items.add(readItem(cursor));
				}
			} finally {
				cursor.close();
			}
		}

		synchronized (mItems) {
			if (!mLoaded) {
				mItems.addAll(items);
				mLoaded = true;
			}
		}
		return mItems;
	}

	/**
	 * Builds an item from one row of MyLibraryItemDbAdapter.getItems(). A NULL in a nullable
	 * column leaves the item's default.
	 */
	private static MyLibraryItem readItem(Cursor c) {
		MyLibraryItem item = new MyLibraryItem();
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);

		// SQLite names the selected ROWID column "rowid", and the cursor looks names up case-sensitively.
		item.mId = c.getLong(c.getColumnIndex("rowid"));
		item.mIssueId = getString(c, MyLibraryItemDbAdapter.Columns.ISSUE_ID);
		item.mTitle = getString(c, MyLibraryItemDbAdapter.Columns.TITLE);
		item.mPagesCount = getInt(c, MyLibraryItemDbAdapter.Columns.PAGES_COUNT, 0);
		item.mEnableSmart = getInt(c, MyLibraryItemDbAdapter.Columns.ENABLE_SMART, 0) != 0;
		item.mParentName = getString(c, MyLibraryItemDbAdapter.Columns.PARENT_NAME);
		item.mCountry = getString(c, MyLibraryItemDbAdapter.Columns.COUNTRY);
		item.mLanguage = getString(c, MyLibraryItemDbAdapter.Columns.LANGUAGE);
		item.mState.set(getInt(c, MyLibraryItemDbAdapter.Columns.STATE, 0));

		String licenseUrls = getString(c, MyLibraryItemDbAdapter.Columns.LICENSE_URLS);
		if (!TextUtils.isEmpty(licenseUrls)) {
			// Stored one per line by getLicenseUrlsString.
			for (String url : licenseUrls.split("\n")) {
				if (!TextUtils.isEmpty(url)) {
					item.mLicenseUrls.add(url);
				}
			}
		}

		item.mCurrentPageNumber = getInt(c, MyLibraryItemDbAdapter.Columns.CURRENT_PAGE_NUMBER, 1);
		item.mCertificateString = getString(c, MyLibraryItemDbAdapter.Columns.CERTIFICATE);
		item.mIsAdvice = getInt(c, MyLibraryItemDbAdapter.Columns.ADVICE, 0) != 0;
		item.mIsRightToLeft = getInt(c, MyLibraryItemDbAdapter.Columns.IS_RIGHT_TO_LEFT, 0) != 0;
		item.mMessageId = getLong(c, MyLibraryItemDbAdapter.Columns.MESSAGE_ID, 0);
		item.mDownloadDate = getDate(c, MyLibraryItemDbAdapter.Columns.DOWNLOAD_DATE, dateFormat);
		item.mExpirationDate = getDate(c, MyLibraryItemDbAdapter.Columns.EXPIRATION_DATE, dateFormat);
		item.mPreventCleanUp = getInt(c, MyLibraryItemDbAdapter.Columns.PREVENT_CLEANUP, 0) != 0;
		item.mServiceName = getString(c, MyLibraryItemDbAdapter.Columns.SERVICE_NAME);
		item.mSoundDisabled = getInt(c, MyLibraryItemDbAdapter.Columns.SOUND_DISABLED, 0);
		item.mLayoutVersion = getInt(c, MyLibraryItemDbAdapter.Columns.LAYOUT_VERSION, 0);
		item.mIsLanguageSupported = getInt(c, MyLibraryItemDbAdapter.Columns.IS_LANGUAGE_SUPPORTED, -1);
		item.mIsOpened = getInt(c, MyLibraryItemDbAdapter.Columns.IS_OPENED, 0) != 0;
		item.mSmartFlowDisabled = getInt(c, MyLibraryItemDbAdapter.Columns.IS_SMARTFLOW_DISABLED, 0) != 0;
		item.mBookmarksRestricted = getInt(c, MyLibraryItemDbAdapter.Columns.IS_BOOKMARKS_RESTRICTED, 0) != 0;
		item.mPagePrintingDisabled = getInt(c, MyLibraryItemDbAdapter.Columns.IS_PAGE_PRINTING_DISABLED, 0) != 0;
		item.mArticlePrintingDisabled = getInt(c, MyLibraryItemDbAdapter.Columns.IS_ARTICLE_PRINTING_DISABLED, 0) != 0;
		item.mCommentsDisabled = getInt(c, MyLibraryItemDbAdapter.Columns.IS_COMMENTS_DISABLED, 0) != 0;
		item.mArticleEmailSharingDisabled = getInt(c, MyLibraryItemDbAdapter.Columns.IS_ARTICLE_EMAIL_SHARING_DISABLED, 0) != 0;
		item.mDiggitDisabled = getInt(c, MyLibraryItemDbAdapter.Columns.IS_DIGGIT_DISABLED, 0) != 0;
		item.mDeliciousDisabled = getInt(c, MyLibraryItemDbAdapter.Columns.IS_DELICIOUS_DISABLED, 0) != 0;
		item.mFacebookDisabled = getInt(c, MyLibraryItemDbAdapter.Columns.IS_FACEBOOK_DISABLED, 0) != 0;
		item.mTwitterDisabled = getInt(c, MyLibraryItemDbAdapter.Columns.IS_TWITTER_DISABLED, 0) != 0;
		item.mLivejournalDisabled = getInt(c, MyLibraryItemDbAdapter.Columns.IS_LIVEJOURNAL_DISABLED, 0) != 0;
		item.mWordpressDisabled = getInt(c, MyLibraryItemDbAdapter.Columns.IS_WORDPRESS_DISABLED, 0) != 0;
		item.mEvernoteDisabled = getInt(c, MyLibraryItemDbAdapter.Columns.IS_EVERNOTE_DISABLED, 0) != 0;
		item.mInstapaperDisabled = getInt(c, MyLibraryItemDbAdapter.Columns.IS_INSTAPAPER_DISABLED, 0) != 0;
		item.mOneNoteSharingDisabled = getInt(c, MyLibraryItemDbAdapter.Columns.IS_ONENOTE_DISABLED, 0) != 0;
		item.mTranslationDisabled = getInt(c, MyLibraryItemDbAdapter.Columns.IS_TRANSLATION_DISABLED, 0) != 0;
		item.mCopyArticleDisabled = getInt(c, MyLibraryItemDbAdapter.Columns.IS_COPY_ARTICLE_DISABLED, 0) != 0;
		item.mVoteDisabled = getInt(c, MyLibraryItemDbAdapter.Columns.IS_VOTE_DISABLED, 0) != 0;
		item.EncryptionType = getInt(c, MyLibraryItemDbAdapter.Columns.ENCRYPTION_TYPE, 2);
		item.mParentCid = getString(c, MyLibraryItemDbAdapter.Columns.PARENT_CID);
		item.mSupplementName = getString(c, MyLibraryItemDbAdapter.Columns.SUPPLEMENT_NAME);
		item.mBackgroundColor = getInt(c, MyLibraryItemDbAdapter.Columns.BACKGROUND_COLOR, -1);
		item.setWidth(getInt(c, MyLibraryItemDbAdapter.Columns.WIDTH, 0));
		item.setHeight(getInt(c, MyLibraryItemDbAdapter.Columns.HEIGHT, 0));
		item.mMessageDate = getLong(c, MyLibraryItemDbAdapter.Columns.MESSAGE_DATE, 0);
		item.mExpungeVersion = getString(c, MyLibraryItemDbAdapter.Columns.EXPUNGE_VERSION);
		item.mSentTime = getLong(c, MyLibraryItemDbAdapter.Columns.SENT_TIME, 0);

		int type = getInt(c, MyLibraryItemDbAdapter.Columns.TYPE, -1);
		if (type >= 0 && type < Newspaper.NewspaperType.values().length) {
			item.setType(Newspaper.NewspaperType.values()[type]);
		}

		String baseDir = getString(c, MyLibraryItemDbAdapter.Columns.BASE_DIR);
		if (!TextUtils.isEmpty(baseDir)) {
			item.mBaseDir = new File(baseDir);
		}

		item.setSchedule(getString(c, MyLibraryItemDbAdapter.Columns.SCHEDULE));

		// The first open of the issue is kept in the statistics table.
		if (!TextUtils.isEmpty(item.mIssueId)) {
			item.mIssueOpenDate = MyLibraryStatsDbAdapter.getItemOpenDate(item.mIssueId);
		}

		// Set last: setTracked writes the whole row when the value changes, so every other field
		// must already hold its stored value.
		item.setTracked(getInt(c, MyLibraryItemDbAdapter.Columns.IS_TRACKED, 0) != 0);

		return item;
	}

	private static String getString(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		return index < 0 || c.isNull(index) ? null : c.getString(index);
	}

	private static int getInt(Cursor c, String column, int defaultValue) {
		int index = c.getColumnIndex(column);
		return index < 0 || c.isNull(index) ? defaultValue : c.getInt(index);
	}

	private static long getLong(Cursor c, String column, long defaultValue) {
		int index = c.getColumnIndex(column);
		return index < 0 || c.isNull(index) ? defaultValue : c.getLong(index);
	}

	private static Date getDate(Cursor c, String column, SimpleDateFormat format) {
		String value = getString(c, column);
		if (!TextUtils.isEmpty(value)) {
			try {
				return format.parse(value);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Look-ups
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * The item of the given issue id, or null.
	 */
	public MyLibraryItem findItem(String issueId) {
		if (TextUtils.isEmpty(issueId)) {
			return null;
		}

		synchronized (items()) {
			for (MyLibraryItem item : mItems) {
				if (issueId.equals(item.getIssueId())) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * The item of the title's issue of that day (the time of day is ignored), or null.
	 */
	public MyLibraryItem findItem(String cid, Date issueDate) {
		if (TextUtils.isEmpty(cid) || issueDate == null) {
			return null;
		}

		String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(issueDate);
		synchronized (items()) {
			for (MyLibraryItem item : mItems) {
				if (cid.equals(item.getCid()) && date.equals(item.getIssueDateString())) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * The item with that database row id, or null.
	 */
	public MyLibraryItem findItemById(long id) {
		synchronized (items()) {
			for (MyLibraryItem item : mItems) {
				if (item.getId() == id) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * A message for an issue that is already in the library updates that item, provided it came
	 * through the same service.
	 */
	private MyLibraryItem findItem(String issueId, Service service) {
		synchronized (items()) {
			for (MyLibraryItem item : mItems) {
				if (issueId.equals(item.getIssueId()) && service.getName().equals(item.getServiceName())) {
					return item;
				}
			}
		}
		return null;
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Current item
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * The item open in the reader, or null.
	 */
	public MyLibraryItem getCurrent() {
		return mCurrent;
	}

	public void setCurrent(MyLibraryItem item) {
		mCurrent = item;
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Lists
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Every item; a new list that the caller may sort or change.
	 */
	public List<MyLibraryItem> getItems() {
		synchronized (items()) {
			return new ArrayList<MyLibraryItem>(mItems);
		}
	}

	/**
	 * Issues owned by the user (everything but purchase advices); a new list.
	 */
	public List<MyLibraryItem> getRealItems() {
		List<MyLibraryItem> result = new ArrayList<MyLibraryItem>();
		synchronized (items()) {
			for (MyLibraryItem item : mItems) {
				if (!item.isAdvice()) {
					result.add(item);
				}
			}
		}
		return result;
	}

	/**
	 * Issues suggested for purchase; a new list.
	 */
	public List<MyLibraryItem> getPurchaseAdvices() {
		List<MyLibraryItem> result = new ArrayList<MyLibraryItem>();
		synchronized (items()) {
			for (MyLibraryItem item : mItems) {
				if (item.isAdvice()) {
					result.add(item);
				}
			}
		}
		return result;
	}

	/**
	 * Owned issues that have a cover to show, oldest first, so the last one is the newest.
	 */
	public List<MyLibraryItem> getForWidgetItems() {
		List<MyLibraryItem> result = new ArrayList<MyLibraryItem>();
		for (MyLibraryItem item : getRealItems()) {
			if (item.hasThumbnail()) {
				result.add(item);
			}
		}
		// The comparator orders newest first.
		Collections.sort(result, Collections.reverseOrder(new MyLibrarySorter.MessageIdComparator()));
		return result;
	}

	public int getItemsCount(boolean includeAdvices) {
		return includeAdvices ? getItems().size() : getRealItems().size();
	}

	/**
	 * Takes the item out of the catalog only; the caller deletes its row and files.
	 */
	public void remove(MyLibraryItem item) {
		boolean removed;
		synchronized (items()) {
			removed = mItems.remove(item);
		}

		if (removed) {
			notifyChanged(MY_LIBRARY_CATALOG);
		}
	}

	/**
	 * A virtual purchase advice for the latest issue of the title the filter selects (filter.cid),
	 * as known to the store catalog of the filter's services; null when the catalog has no date
	 * for it. The item is not added to the library.
	 */
	public static MyLibraryItem createVirtualParentLastDateItem(NewspaperFilter filter) {
		Newspaper latest = null;
		for (Newspaper newspaper : GApp.sInstance.getNewspaperProvider().filter(filter)) {
			Newspaper candidate = newspaper.getNewspaperMaxIssueDate();
			if (candidate.latestIssueDate != null && (latest == null || candidate.latestIssueDate.after(latest.latestIssueDate))) {
				latest = candidate;
			}
		}

		if (latest == null) {
			return null;
		}

		Service service = ServiceManager.getById(latest.getServiceId());

		MyLibraryItem item = new MyLibraryItem();
		// The issue id starts with the cid and the issue date, which is all a virtual item needs.
		item.mIssueId = latest.getCid() + new SimpleDateFormat("yyyyMMdd", Locale.US).format(latest.latestIssueDate);
		item.mTitle = latest.getTitle();
		item.mServiceName = service != null ? service.getName() : null;
		item.mParentCid = latest.getParentCid();
		item.mParentName = latest.getParentName();
		item.mSupplementName = latest.getSupplementName();
		item.mIsRightToLeft = latest.getIsRightToLeft();
		item.mEnableSmart = latest.getEnableSmart();
		item.setType(latest.getType());
		item.setSchedule(latest.getSchedule());
		item.setIsFree(latest.isFree());
		item.setWidth(latest.getPreviewWidth());
		item.setHeight(latest.getPreviewHeight());
		// Opening a virtual item orders it, like any purchase advice.
		item.mIsAdvice = true;
		item.setVirtual(true);
		return item;
	}

	// -----------------------------------------------------------------------------------------------------------------
	// State
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Stores the item's current state (never the downloading flag, as updateState does) and
	 * announces it: with notifyCatalogChanged on MY_LIBRARY_CATALOG, so lists and counters are
	 * rebuilt, otherwise on MY_LIBRARY_CATALOG_UPDATE, so covers are only redrawn.
	 */
	public void forceSyncItemState(MyLibraryItem item, boolean notifyCatalogChanged) {
		if (item == null) {
			return;
		}

		MyLibraryItemDbAdapter.updateState(item.getId(), item.getState() & ~MyLibraryItem.STATE_DOWNLOADING);
		notifyChanged(notifyCatalogChanged ? MY_LIBRARY_CATALOG : MY_LIBRARY_CATALOG_UPDATE);
	}

	/**
	 * Deletes, on the pool, the items downloaded more than the configured number of days ago (see
	 * UserSettings.getAutoCleanUp; -1 keeps everything). Items marked to keep and the item open in
	 * the reader are never deleted.
	 */
	public void autoCleanUp() {
		final int days = GApp.sInstance.getUserSettings().getAutoCleanUp();
		if (days <= 0) {
			return;
		}

		GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("MyLibraryCatalog autoCleanUp") {
			@Override
			public void run() {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DAY_OF_MONTH, -days);
				Date limit = calendar.getTime();

				for (MyLibraryItem item : getItems()) {
					if (!item.isPreventCleanup() && item != getCurrent()
							&& item.getDownloadDate() != null && item.getDownloadDate().before(limit)) {
						item.delete();
					}
				}
			}
		});
	}

	private void notifyChanged(Uri uri) {
		GApp.sInstance.getContentResolver().notifyChange(uri, null);
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Messages
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Fetches the messages of every service on the pool.
	 */
	public void getMessagesAsync() {
		GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("MyLibraryCatalog getMessagesAsync") {
			@Override
			public void run() {
				for (Service service : ServiceManager.getServices()) {
					getMessages(service);
				}
			}
		});
	}

	public void getMessages(Service service) {
		getMessages(service, new ArrayList<MyLibraryItem>(), new ArrayList<MyLibraryItem>());
	}

	/**
	 * Fetches the service's delivery queue on the calling thread. Each message becomes a new item
	 * (added to creates) or refreshes the item of the same issue (added to updates); the handled
	 * messages are then deleted from the queue. A failed request changes nothing.
	 *
	 * The response holds one {@code <message id="...">} element per queued issue, whose child
	 * elements are named after the my_library_items columns with '-' for '_' (issue-id, title,
	 * advice, enable-smart, country, language, ...), plus {@code <type>} (Newspaper or Magazine) and
	 * {@code <license-urls>} with one {@code <url>} per license address.
	 */
	public void getMessages(Service service, List<MyLibraryItem> creates, List<MyLibraryItem> updates) {
		if (service == null) {
			return;
		}

		synchronized (mMessagesLock) {
			HttpRequestHelper request = new HttpRequestHelper("get-messages", false, true);
			try {
				request.sendRequest(service);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			XmlNode response = request.getResponseNode();
			if (response == null) {
				return;
			}

			List<Long> handled = new ArrayList<Long>();
			for (XmlNode message : response.getChildren()) {
				if (!MESSAGE.equals(message.getName())) {
					continue;
				}

				long messageId;
				try {
					messageId = Long.parseLong(message.getAttribute("id"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					continue;
				}

				String issueId = message.getChildValue("issue-id");
				// A message without an issue cannot become an item; it is still removed from the
				// queue so it does not come back.
				if (TextUtils.isEmpty(issueId)) {
					handled.add(messageId);
					continue;
				}

				MyLibraryItem item = findItem(issueId, service);
				if (item == null) {
					item = new MyLibraryItem();
					item.mIssueId = issueId;
					item.mServiceName = service.getName();
					item.mMessageId = messageId;
					readMessage(item, message);
					// New issues go to the storage folder the user picked, when it is usable.
					item.setCurrentBaseDir();

					item.mId = MyLibraryItemDbAdapter.insert(item);
					if (item.mId == -1) {
						// Not stored, so the message stays queued and is fetched again.
						continue;
					}

					synchronized (items()) {
						mItems.add(item);
					}
					creates.add(item);
				} else {
					boolean wasAdvice = item.isAdvice();
					// A new message id gets a new downloader, so the item's new license is read.
					item.mMessageId = messageId;
					readMessage(item, message);
					// An advice that has been bought is downloaded in full: its ready flag only
					// meant the cover was there.
					if (wasAdvice && !item.isAdvice()) {
						item.mState.set(item.getState() & ~MyLibraryItem.STATE_READY);
					}
					MyLibraryItemDbAdapter.update(item);
					updates.add(item);
				}

				handled.add(messageId);
			}

			response.clear();

			try {
				PRRequests.deleteMessages(service, handled);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (!creates.isEmpty() || !updates.isEmpty()) {
			notifyChanged(MY_LIBRARY_CATALOG);
		}

		// The library just grew, so old issues may now be due for clean-up.
		if (!creates.isEmpty()) {
			autoCleanUp();
		}
	}

	/**
	 * Copies the message fields onto the item; fields the message leaves out keep their value.
	 */
	private static void readMessage(MyLibraryItem item, XmlNode message) {
		String value;

		if ((value = message.getChildValue("title")) != null) item.mTitle = value;
		if ((value = message.getChildValue("pages-count")) != null) item.mPagesCount = parseInt(value, item.mPagesCount);
		if ((value = message.getChildValue("enable-smart")) != null) item.mEnableSmart = parseBoolean(value);
		if ((value = message.getChildValue("parent-name")) != null) item.mParentName = value;
		if ((value = message.getChildValue("parent-cid")) != null) item.mParentCid = value;
		if ((value = message.getChildValue("supplement-name")) != null) item.mSupplementName = value;
		// Whitespace anywhere in the codes is removed, as in queued message files.
		if ((value = message.getChildValue("country")) != null) item.mCountry = value.replaceAll("\\s", "");
		if ((value = message.getChildValue("language")) != null) item.mLanguage = value.replaceAll("\\s", "");
		if ((value = message.getChildValue("advice")) != null) item.mIsAdvice = parseBoolean(value);
		if ((value = message.getChildValue("is-right-to-left")) != null) item.mIsRightToLeft = parseBoolean(value);
		if ((value = message.getChildValue("message-date")) != null) item.mMessageDate = parseLong(value, item.mMessageDate);
		if ((value = message.getChildValue("sent-time")) != null) item.mSentTime = parseLong(value, item.mSentTime);
		if ((value = message.getChildValue("sound-disabled")) != null) item.mSoundDisabled = parseInt(value, item.mSoundDisabled);
		if ((value = message.getChildValue("layout-version")) != null) item.mLayoutVersion = parseInt(value, item.mLayoutVersion);
		if ((value = message.getChildValue("language-support")) != null) item.mIsLanguageSupported = parseInt(value, item.mIsLanguageSupported);
		if ((value = message.getChildValue("background-color")) != null) item.mBackgroundColor = parseInt(value, item.mBackgroundColor);
		if ((value = message.getChildValue("expunge-version")) != null) item.mExpungeVersion = value;
		if ((value = message.getChildValue("width")) != null) item.setWidth(parseInt(value, item.getWidth()));
		if ((value = message.getChildValue("height")) != null) item.setHeight(parseInt(value, item.getHeight()));
		if ((value = message.getChildValue("schedule")) != null) item.setSchedule(value);
		if ((value = message.getChildValue("type")) != null) item.setType(Newspaper.NewspaperType.parse(value));
		if ((value = message.getChildValue("is-smartflow-disabled")) != null) item.mSmartFlowDisabled = parseBoolean(value);
		if ((value = message.getChildValue("is-bookmarks-restricted")) != null) item.mBookmarksRestricted = parseBoolean(value);
		if ((value = message.getChildValue("is-page-printing-disabled")) != null) item.mPagePrintingDisabled = parseBoolean(value);
		if ((value = message.getChildValue("is-article-printing-disabled")) != null) item.mArticlePrintingDisabled = parseBoolean(value);
		if ((value = message.getChildValue("is-comments-disabled")) != null) item.mCommentsDisabled = parseBoolean(value);
		if ((value = message.getChildValue("is-article-email-sharing-disabled")) != null) item.mArticleEmailSharingDisabled = parseBoolean(value);
		if ((value = message.getChildValue("is-diggit-disabled")) != null) item.mDiggitDisabled = parseBoolean(value);
		if ((value = message.getChildValue("is-delicious-disabled")) != null) item.mDeliciousDisabled = parseBoolean(value);
		if ((value = message.getChildValue("is-facebook-disabled")) != null) item.mFacebookDisabled = parseBoolean(value);
		if ((value = message.getChildValue("is-twitter-disabled")) != null) item.mTwitterDisabled = parseBoolean(value);
		if ((value = message.getChildValue("is-livejournal-disabled")) != null) item.mLivejournalDisabled = parseBoolean(value);
		if ((value = message.getChildValue("is-wordpress-disabled")) != null) item.mWordpressDisabled = parseBoolean(value);
		if ((value = message.getChildValue("is-evernote-disabled")) != null) item.mEvernoteDisabled = parseBoolean(value);
		if ((value = message.getChildValue("is-instapaper-disabled")) != null) item.mInstapaperDisabled = parseBoolean(value);
		if ((value = message.getChildValue("is-onenote-disabled")) != null) item.mOneNoteSharingDisabled = parseBoolean(value);
		if ((value = message.getChildValue("is-translation-disabled")) != null) item.mTranslationDisabled = parseBoolean(value);
		if ((value = message.getChildValue("is-copy-article-disabled")) != null) item.mCopyArticleDisabled = parseBoolean(value);
		if ((value = message.getChildValue("is-vote-disabled")) != null) item.mVoteDisabled = parseBoolean(value);

		XmlNode licenseUrls = message.getChild("license-urls");
		if (licenseUrls != null) {
			item.mLicenseUrls.clear();
			for (XmlNode url : licenseUrls.getChildren()) {
				if ("url".equals(url.getName()) && !TextUtils.isEmpty(url.getValue())) {
					item.mLicenseUrls.add(url.getValue().trim());
				}
			}
		}
	}

	/**
	 * "1" and "true" (any case) are true.
	 */
	private static boolean parseBoolean(String value) {
		String text = value.trim();
		return "1".equals(text) || "true".equalsIgnoreCase(text);
	}

	private static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static long parseLong(String value, long defaultValue) {
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
