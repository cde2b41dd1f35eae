/*
 * Publishes the app's library catalog, held in GApp, to other apps as a ContentProvider under the
 * authority "<package>.mylibraryprovider". onCreate builds the URIs and the URI matcher that every
 * other method relies on. Queries build MatrixCursors in memory from MyLibraryItem and Service
 * objects rather than reading a table. delete removes items through MyLibraryItem.delete, and
 * update pulls changes from the primary service when a network is available. Both notify observers
 * and send a MY_LIBRARY_CHANGED broadcast. openFile serves an item's thumbnail file. Queries
 * return null while no service is registered.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyLibraryContentProvider extends ContentProvider {

	/**
	 * Sent after every successful delete and every online update so that receivers can reload the
	 * library.
	 */
	private static final String ACTION_MY_LIBRARY_CHANGED = "com.evsanor.pressreader.android.MY_LIBRARY_CHANGED";

	/**
	 * These fields stay null until onCreate runs.
	 */
	private UriMatcher mUriMatcher;
	private Uri mIssuesUri;
	private Uri mIssueThumbnailUri;
	public static final String ISSUES_MIME_TYPE = "vnd.android.cursor.dir/vnd.evsanor.issues";
	public static final String ISSUE_MIME_TYPE = "vnd.android.cursor.item/vnd.evsanor.issues";

	/**
	 * These codes are what mUriMatcher returns. They are only compared for equality.
	 */
	private static final int ISSUES = 0;
	private static final int ISSUE_ID = 1;
	private static final int PURCHASE_ADVICES = 2;
	private static final int ISSUE_THUMBNAIL = 3;
	private static final int ACTIVATIONS = 4;
	public static final String ACTIVATIONS_MIME_TYPE = "vnd.android.cursor.dir/vnd.evsanor.activations";

	@Override
	public boolean onCreate() {
		String authority = getContext().getPackageName() + ".mylibraryprovider";
		mIssuesUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority + "/issues");
		mIssueThumbnailUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority + "/issues/thumbnails");
		mUriMatcher = buildUriMatcher(authority);
		return true;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		Cursor c = null;
		// When ServiceManager reports zero services, every query returns null whatever the URI is.
		if (checkDeviceAuthorization()) {
			String lastSegment = uri.getLastPathSegment();

			switch (mUriMatcher.match(uri)) {

				case ISSUES:
					c = getIssues(projection);
					if (c != null) {
						// Registering the issues URI lets observers of this cursor hear the
						// notifyChange calls made by delete and update.
						c.setNotificationUri(getContext().getContentResolver(), uri);
					}
					break;

				case ISSUE_ID:
					if (lastSegment != null) {
						// The "#" pattern guarantees a numeric segment, so for …/issues/42 the
						// lookup is for item 42. An unknown id yields an empty cursor rather than
						// null.
						c = getIssue(projection, Long.parseLong(lastSegment));
					} else {
						throw new IllegalArgumentException("Invalid uri format: " + uri);
					}
					break;

				case PURCHASE_ADVICES:
					// Purchase advices match a URI pattern, but the query leaves the cursor null.
					break;

				case ACTIVATIONS:
					c = getActivations();
					break;

				// Thumbnail URIs match a pattern, yet querying one throws. Their content is
				// reached through openFile instead.
				case ISSUE_THUMBNAIL:
				default:
					throw new IllegalStateException("Unknown URL: " + uri);
			}
		}
		return c;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		int rc;

		switch (mUriMatcher.match(uri)) {
			case ISSUES:
				rc = deleteIssues();
				break;
			case ISSUE_ID:
				String lastSegment = uri.getLastPathSegment();
				if (lastSegment != null) {
					deleteIssue(Long.parseLong(lastSegment));
					// rc is 1 whether or not an item with that id existed, because deleteIssue
					// returns nothing.
					rc = 1;
				} else {
					throw new IllegalArgumentException("Invalid uri format: " + uri);
				}
				break;
			default:
				throw new IllegalStateException("Unknown URL: " + uri);
		}

		// The broadcast is reached only after a matched URI. Unknown URIs throw before it.
		getContext().sendBroadcast(new Intent(ACTION_MY_LIBRARY_CHANGED));

		return rc;
	}

	@Override
	public String getType(final Uri uri) {
		String ret;
		// MIME types are reported only for the issues list and single-issue URIs. Every other URI,
		// including activations and thumbnails, throws.
		switch (mUriMatcher.match(uri)) {
			case ISSUES:
				ret = ISSUES_MIME_TYPE;
				break;

			case ISSUE_ID:
				ret = ISSUE_MIME_TYPE;
				break;

			default:
				throw new IllegalArgumentException("Unknown URL: " + uri);
		}
		return ret;
	}

	private UriMatcher buildUriMatcher(final String authority) {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(authority, "issues", ISSUES);
		// "#" matches only a numeric segment. "issues/thumbnails/#" has three segments, so it
		// never collides with "issues/#".
		matcher.addURI(authority, "issues/#", ISSUE_ID);
		matcher.addURI(authority, "purchaseadvices", PURCHASE_ADVICES);
		matcher.addURI(authority, "issues/thumbnails/#", ISSUE_THUMBNAIL);
		matcher.addURI(authority, "activations", ACTIVATIONS);
		return matcher;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// This method is not supported
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues, String selection, String[] selectionArgs) {
		// Only the issues-list URI is accepted. The values and the selection are ignored.
		if (mUriMatcher.match(uri) != ISSUES) {
			throw new IllegalArgumentException("Unknown URL: " + uri);
		}

		// -1 is returned when there is no network, so a caller can tell "offline" apart from
		// "nothing changed" (0).
		int updatesCount = -1;

		if (NetworkConnectionManager.isNetworkAvailable()) {
			List<MyLibraryItem> creates = new ArrayList<MyLibraryItem>();
			List<MyLibraryItem> updates = new ArrayList<MyLibraryItem>();

			// getMessages fills the two lists passed in with items created and items updated on
			// the primary service.
			GApp.sInstance.getMyLibraryCatalog().getMessages(ServiceManager.getPrimaryService(), creates, updates);

			// The list URI is notified once for all changes. Per-item URIs are notified only for
			// updated items, while created items are covered by the list notification alone.
			getContext().getContentResolver().notifyChange(mIssuesUri, null);

			for (MyLibraryItem issue : updates) {
				getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(mIssuesUri, issue.getId()), null);
			}

			getContext().sendBroadcast(new Intent(ACTION_MY_LIBRARY_CHANGED));

			// For example, 2 created items and 3 updated items give a return value of 5.
			updatesCount = creates.size() + updates.size();
		}

		return updatesCount;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ParcelFileDescriptor openFile = null;
		String lastSegment = uri.getLastPathSegment();
		if (lastSegment != null) {
			long itemId = Long.parseLong(lastSegment);
			final MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItemById(itemId);
			if (item != null && item.hasThumbnail()) {
				openFile = ParcelFileDescriptor.open(item.getThumbnailFile(), ParcelFileDescriptor.MODE_READ_ONLY);
			}
		}
		return openFile;
	}

	private boolean checkDeviceAuthorization() {
		// The device counts as authorized when at least one service is registered.
		return ServiceManager.getServicesCount() > 0;
	}

	private Cursor getIssues(final String[] projection) {
		// A null projection expands to every name in Columns.map. Because that list comes from a
		// HashMap key set, the column order is not fixed, so clients should look columns up by
		// name.
		String[] fullProjection = projection == null ? Columns.getFullProjection() : projection;

		List<MyLibraryItem> items = GApp.sInstance.getMyLibraryCatalog().getItems();
		MatrixCursor cursor = new MatrixCursor(fullProjection);
		for (MyLibraryItem item : items) {
			cursor.addRow(getIssueRow(fullProjection, item));
		}
		return cursor;
	}

	private Cursor getIssue(final String[] projection, long issueId) {
		String[] fullProjection = projection == null ? Columns.getFullProjection() : projection;

		MatrixCursor cursor = new MatrixCursor(fullProjection);
		MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItemById(issueId);
		if (item != null) {
			cursor.addRow(getIssueRow(fullProjection, item));
		}

		return cursor;
	}

	/**
	 * Each requested column name is turned into its mask through Columns.map, and the matching
	 * item value is appended in projection order. Booleans become 1 or 0. Names must be keys of
	 * the map: for any other name, get returns null and unboxing it throws NullPointerException.
	 */
	private List<Object> getIssueRow(final String[] projection, MyLibraryItem item) {
		List<Object> row = new ArrayList<Object>();
		for (String columnName : projection) {
			int mask = Columns.map.get(columnName);
			switch (mask) {
				case Columns.ID:
					row.add(item.getId());
					break;
				case Columns.TITLE:
					row.add(item.getTitle());
					break;
				case Columns.PAGES_COUNT:
					row.add(item.getPagesCount());
					break;
				case Columns.ENABLE_SMART:
					row.add(item.getEnableSmart() ? 1 : 0);
					break;
				case Columns.IS_RIGHT_TO_LEFT:
					row.add(item.isRightToLeft() ? 1 : 0);
					break;
				case Columns.PARENT_NAME:
					row.add(item.getParentName());
					break;
				case Columns.COUNTRY:
					row.add(item.getCountry());
					break;
				case Columns.LANGUAGE:
					row.add(item.getLanguage());
					break;
				case Columns.STATE:
					row.add(item.getState());
					break;
				case Columns.CURRENT_PAGE_NUMBER:
					row.add(item.getCurrentPageNumber());
					break;
				case Columns.THUMBNAIL:
					// The thumbnail column holds a URI such as …/issues/thumbnails/42, which
					// clients open through openFile.
					row.add(ContentUris.withAppendedId(mIssueThumbnailUri, item.getId()).toString());
					break;
				case Columns.ISSUE_DATE:
					row.add(item.getIssueDateString());
					break;
				case Columns.CID:
					row.add(item.getCid());
					break;
				case Columns.ADVICE:
					row.add(item.isAdvice() ? 1 : 0);
					break;
			}
		}
		return row;
	}

	private synchronized Cursor getActivations() {
		// Each registered service becomes one row of id, user name and service name. The
		// projection argument of query is not applied here.
		MatrixCursor cursor = new MatrixCursor(new String[] { "_ID", "USER_NAME", "SERVICE_NAME" });
		for (Service service : ServiceManager.getServices()) {
			List<Object> row = new ArrayList<Object>();
			row.add(service.getId());
			row.add(service.getUserName());
			row.add(service.getName());
			cursor.addRow(row);
		}
		return cursor;
	}

	private synchronized int deleteIssues() {
		List<MyLibraryItem> items = GApp.sInstance.getMyLibraryCatalog().getItems();
		// The count is taken before anything is deleted and becomes delete's return value. The
		// list URI is notified only when there was something to remove.
		int ret = items.size();
		if (ret > 0) {
			getContext().getContentResolver().notifyChange(mIssuesUri, null);
		}

		for (MyLibraryItem item : items) {
			item.delete();
			// Each per-item notification follows its own delete, so observers of a single issue
			// hear about it after it is gone.
			getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(mIssuesUri, item.getId()), null);
		}

		return ret;
	}

	private synchronized void deleteIssue(long issueId) {
		MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItemById(issueId);
		// An id with no matching item is ignored silently, and no notification is sent.
		if (item != null) {
			item.delete();
			getContext().getContentResolver().notifyChange(mIssuesUri, null);
			getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(mIssuesUri, issueId), null);
		}
	}

	/**
	 * The masks are distinct powers of two, but here they serve only as switch keys, never
	 * combined as bits.
	 */
	private static class Columns {
		private final static int ID = 0x0001;
		private final static int TITLE = 0x0002;
		private final static int PAGES_COUNT = 0x0004;
		private final static int ENABLE_SMART = 0x0008;
		private final static int PARENT_NAME = 0x0010;
		private final static int COUNTRY = 0x0020;
		private final static int LANGUAGE = 0x0040;
		private final static int STATE = 0x0080;
		private final static int CURRENT_PAGE_NUMBER = 0x0100;
		private final static int THUMBNAIL = 0x0200;
		private final static int ISSUE_DATE = 0x0400;
		private final static int CID = 0x0800;
		private final static int ADVICE = 0x1000;
		private final static int IS_RIGHT_TO_LEFT = 0x2000;

		private final static Map<String, Integer> map = new HashMap<String, Integer>();
		static {
			map.put("_ID", ID);
			map.put("TITLE", TITLE);
			map.put("PAGES_COUNT", PAGES_COUNT);
			map.put("ENABLE_SMART", ENABLE_SMART);
			map.put("PARENT_NAME", PARENT_NAME);
			map.put("COUNTRY", COUNTRY);
			map.put("LANGUAGE", LANGUAGE);
			map.put("STATE", STATE);
			map.put("CURRENT_PAGE_NUMBER", CURRENT_PAGE_NUMBER);
			map.put("THUMBNAIL", THUMBNAIL);
			map.put("ISSUE_DATE", ISSUE_DATE);
			map.put("CID", CID);
			map.put("ADVICE", ADVICE);
			map.put("IS_RIGHT_TO_LEFT", IS_RIGHT_TO_LEFT);
		}

		/**
		 * The result holds every known column name in HashMap key order.
		 */
		private static String[] getFullProjection() {
			Set<String> columns = map.keySet();
			return columns.toArray(new String[columns.size()]);
		}
	}
}
