/*
 * Exposes the newspaper catalog to content resolver clients as read-only cursors under the package
 * name plus ".catalogprovider", plus one delete that deauthorizes the account. onCreate builds the
 * UriMatcher that query, getType and delete all switch on, so no request can be routed before
 * onCreate runs. query maps each matched URI to a private builder that copies newspapers,
 * countries or languages from the app's providers into an in-memory MatrixCursor. The column
 * arrays and the row builders must list fields in the same order.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;

import java.util.ArrayList;
import java.util.List;

public class CatalogContentProvider extends ContentProvider {

	public static final String NEWSPAPERS_MIME_TYPE = "vnd.android.cursor.dir/vnd.evsanor.newspapers";
	public static final String NEWSPAPER_MIME_TYPE = "vnd.android.cursor.item/vnd.evsanor.newspapers";
	public static final String NEWSPAPER_COUNTRIES_MIME_TYPE = "vnd.android.cursor.dir/vnd.evsanor.newspapers.countries";
	public static final String COUNTRIES_MIME_TYPE = "vnd.android.cursor.dir/vnd.evsanor.countries";
	public static final String COUNTRY_MIME_TYPE = "vnd.android.cursor.item/vnd.evsanor.countries";
	public static final String COUNTRY_NEWSPAPERS_MIME_TYPE = "vnd.android.cursor.dir/vnd.evsanor.countries.newspapers";
	public static final String LANGUAGES_MIME_TYPE = "vnd.android.cursor.dir/vnd.evsanor.languages";
	public static final String SERVICE_MIME_TYPE = "vnd.android.cursor.item/vnd.evsanor.service";

	/**
	 * Set in onCreate and only read afterwards; every request is routed through it.
	 */
	private UriMatcher mUriMatcher;
	private static final int NEWSPAPERS = 0;
	private static final int NEWSPAPER_CID = 1;
	private static final int NEWSPAPER_COUNTRIES = 2;
	private static final int COUNTRIES = 3;
	private static final int COUNTRY_ISO = 4;
	private static final int COUNTRY_NEWSPAPERS = 5;
	private static final int LANGUAGES = 6;
	private static final int SERVICE = 7;

	@Override
	public boolean onCreate() {
		String authority = this.getContext().getPackageName() + ".catalogprovider";
		mUriMatcher = buildUriMatcher(authority);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Each service's catalog is requested and the returned value discarded, so whatever this
		// call prepares has run before any data below is read.
		List<Service> services = ServiceManager.getServices();
		for (Service service : services) {
			Catalog.getCatalog(service);
		}
		Cursor cursor = null;
		int match = mUriMatcher.match(uri);
		// For a URI ending in newspapers/1234 this is "1234"; cases that take no parameter ignore
		// it.
		String param = uri.getLastPathSegment();

		switch (match) {
		case NEWSPAPERS:
			cursor = getNewspapers();
			break;
		case NEWSPAPER_CID:
			cursor = getNewspaper(param);
			break;
		case NEWSPAPER_COUNTRIES:
			cursor = getNewspaperCountries(param);
			break;
		case COUNTRIES:
			cursor = getCountries();
			break;
		case COUNTRY_ISO:
			cursor = getCountry(param);
			break;
		case COUNTRY_NEWSPAPERS:
			cursor = getCountryNewspapers(param);
			break;
		case LANGUAGES:
			cursor = getLanguages();
			break;
		// Unmatched URIs land here, and so does the service path, which only getType and delete
		// handle.
		default:
			throw new IllegalStateException("Unknown URL: " + uri);
		}
		if (cursor != null) {
			// Ties the cursor to the request URI, so a later change notification on that URI
			// reaches observers of this cursor.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		switch (mUriMatcher.match(uri)) {
		case NEWSPAPERS:
			type = NEWSPAPERS_MIME_TYPE;
			break;
		case NEWSPAPER_CID:
			type = NEWSPAPER_MIME_TYPE;
			break;
		case NEWSPAPER_COUNTRIES:
			type = NEWSPAPER_COUNTRIES_MIME_TYPE;
			break;
		case COUNTRIES:
			type = COUNTRIES_MIME_TYPE;
			break;
		case COUNTRY_ISO:
			type = COUNTRY_MIME_TYPE;
			break;
		case COUNTRY_NEWSPAPERS:
			type = COUNTRY_NEWSPAPERS_MIME_TYPE;
			break;
		case LANGUAGES:
			type = LANGUAGES_MIME_TYPE;
			break;
		case SERVICE:
			type = SERVICE_MIME_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URL: " + uri);
		}
		return type;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = mUriMatcher.match(uri);

		switch (match) {
		// Deauthorizes the primary service, then broadcasts the deauthorized action and reports
		// one affected row. The broadcast is sent only if deauthorization returned without
		// throwing.
		case SERVICE: {
			try {
				GApp.sInstance.getDeviceAuthorizationManager().deauthorize(ServiceManager.getPrimaryService());
				this.getContext().sendBroadcast(new Intent("com.evsanor.pressreader.android.USER_ACCOUNT_DEAUTHORIZED"));

				return 1;
			} catch (Exception e) {
				throw new IllegalStateException("IOException occurred while deauthorizing user account");
			}
		}
		default:
			throw new IllegalStateException("Unknown Delete URL: " + uri);
		}

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Insert and update always throw, so the provider changes nothing except through delete on
		// the service path.
		throw new UnsupportedOperationException("Invalid method: insert(Uri, ContentValues)");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Invalid method: update(Uri, ContentValues, String, String[])");
	}

	private UriMatcher buildUriMatcher(String authority) {
		// '#' matches one segment of digits and '*' one segment of any text, so newspapers/abc
		// matches nothing, while countries/ca gives COUNTRY_ISO with the code "ca". The
		// cross-lookups use the singular newspaper/ and country/ prefixes.
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(authority, "newspapers", NEWSPAPERS);
		matcher.addURI(authority, "newspapers/#", NEWSPAPER_CID);
		matcher.addURI(authority, "newspaper/countries/#", NEWSPAPER_COUNTRIES);
		matcher.addURI(authority, "countries", COUNTRIES);
		matcher.addURI(authority, "countries/*", COUNTRY_ISO);
		matcher.addURI(authority, "country/newspapers/*", COUNTRY_NEWSPAPERS);
		matcher.addURI(authority, "languages", LANGUAGES);
		matcher.addURI(authority, "service", SERVICE);
		return matcher;
	}

	/**
	 * Column order is positional: getNewspaperRow must add its twenty values in exactly this
	 * order, or values shift into the wrong columns.
	 */
	private static final String[] newspaperColumns = new String[] { "cid", "title", "parent_name", "reading_allowed", "printing_allowed", "export_allowed",
			"enable_smart", "background_color", "media", "is_right_to_left", "rate", "supplement_name", "schedule", "subscribed", "country_iso_code",
			"title_is_free", "title_is_favorite", "language", "parent_cid", "language_iso" };

	private Cursor getNewspapers() {
		MatrixCursor cursoredNewspapers = new MatrixCursor(newspaperColumns);
		// A filter with no fields set is passed here; the single-newspaper path below sets only
		// the cid.
		List<Newspaper> newspapers = GApp.sInstance.getNewspaperProvider().filter(new NewspaperFilter());
		for (Newspaper newspaper : newspapers) {
			List<Object> row = getNewspaperRow(newspaper);
			cursoredNewspapers.addRow(row);
		}
		return cursoredNewspapers;
	}

	private Cursor getNewspaper(String newspaperCid) {
		NewspaperFilter filter = new NewspaperFilter();
		// The cursor holds every newspaper the filter returns for this cid, which may be none.
		filter.cid = newspaperCid;
		MatrixCursor cursoredNewspapers = new MatrixCursor(newspaperColumns);
		List<Newspaper> newspapers = GApp.sInstance.getNewspaperProvider().filter(filter);
		for (Newspaper newspaper : newspapers) {
			List<Object> row = getNewspaperRow(newspaper);
			cursoredNewspapers.addRow(row);
		}
		return cursoredNewspapers;
	}

	private Cursor getCountryNewspapers(String countryIsoCode) {
		// Country-to-newspaper links come from the adapter keyed by ISO code, and the newspaper
		// provider turns that result into Newspaper objects.
		List<Newspaper> newspapers = GApp.sInstance.getNewspaperProvider().getNewspapers(
				GApp.sInstance.getNewspapersToCountriesDbAdapter().getNewspapers(null, countryIsoCode, null, false, null, null));
		MatrixCursor cursoredNewspapers = new MatrixCursor(newspaperColumns);
		for (Newspaper newspaper : newspapers) {
			List<Object> row = getNewspaperRow(newspaper);
			cursoredNewspapers.addRow(row);
		}
		return cursoredNewspapers;
	}
	/**
	 * Booleans are stored as 1 or 0 because cursors have no boolean type; a subscribed newspaper
	 * gives 1 in the subscribed column. The language column holds the language's display name,
	 * while language_iso holds its code.
	 */
	private List<Object> getNewspaperRow(Newspaper newspaper) {
		List<Object> list = new ArrayList<Object>();
		list.add(newspaper.getCid()); // "cid"
		list.add(newspaper.getTitle()); // "title"
		list.add(newspaper.getParentName());// "parent_name"
		list.add(newspaper.getReadingAllowed() ? 1 : 0);// "reading_allowed"
		list.add(newspaper.getPrintingAllowed() ? 1 : 0);// "printing_allowed"
		list.add(newspaper.getExportAllowed() ? 1 : 0);// "export_allowed"
		list.add(newspaper.getEnableSmart() ? 1 : 0); // "enable_smart"
		list.add(newspaper.getBackgroundColor());// "background_color"
		list.add(newspaper.getMedia()); // "media"
		list.add(newspaper.getIsRightToLeft() ? 1 : 0);// "is_right_to_left"
		list.add(newspaper.getRate()); // "rate"
		list.add(newspaper.getSupplementName()); // "supplement_name"
		list.add(newspaper.getSchedule()); // "schedule"
		list.add(newspaper.getSubscribed() ? 1 : 0); // "subscribed"
		list.add(newspaper.getCountryISOCode()); // "country_iso_code"
		list.add(newspaper.isFree() ? 1 : 0); // "title_is_free"
		list.add(newspaper.isFavorite() ? 1 : 0); // "title_is_favorite"
		list.add(newspaper.getLanguage().getName()); // "language"
		list.add(newspaper.getParentCid()); // "parent_cid"
		list.add(newspaper.getLanguageIso()); // "language_iso"
		return list;
	}

	/**
	 * Shared by all three country cursors; getCountryRow fills these two columns in this order.
	 */
	private static final String[] countryColumns = new String[] { "iso_code", "name" };

	private Cursor getCountries() {
		// Countries arrive already sorted by localized name from Country.getCountries.
		List<Country> countries = Country.getCountriesByServices(null);
		MatrixCursor result = new MatrixCursor(countryColumns);
		for (Country country : countries) {
			result.addRow(getCountryRow(country));
		}
		return result;
	}

	private Cursor getCountry(String isoCode) {
		// Looked up under the primary service only, and added as a single row.
		Country country = Country.getCountry(ServiceManager.getPrimaryService().getId(), isoCode);
		MatrixCursor result = new MatrixCursor(countryColumns);
		result.addRow(getCountryRow(country));
		return result;
	}

	private Cursor getNewspaperCountries(String newpaperCid) {
		// Countries linked to the newspaper cid for the primary service, sorted by name.
		List<Country> countries = Country.getCountries(GApp.sInstance.getNewspapersToCountriesDbAdapter().getCountries(ServiceManager.getPrimaryService().getId(),
				newpaperCid));
		MatrixCursor result = new MatrixCursor(countryColumns);
		for (Country country : countries) {
			result.addRow(getCountryRow(country));
		}
		return result;
	}

	private List<Object> getCountryRow(Country country) {
		List<Object> list = new ArrayList<Object>();
		list.add(country.getISOCode()); // "iso_code"
		list.add(country.getName());
		return list;
	}

	/**
	 * Upper-case names, unlike the other cursors' columns; clients must query these exact names.
	 */
	private String[] LANGUAGE_COLUMNS = { "ISO", "NAME" };

	private synchronized Cursor getLanguages() {
		// Each row pairs a language's ISO code with its name, in the order the provider returns
		// them.
		List<Language> languages = GApp.sInstance.getNewspaperProvider().getLanguages(new Long[0]);
		MatrixCursor result = new MatrixCursor(LANGUAGE_COLUMNS);
		List<Object> list;
		for (Language language : languages) {
			list = new ArrayList<Object>();
			list.add(language.getIsoName());
			list.add(language.getName());
			result.addRow(list);
		}
		return result;
	}

}
