/*
 * Represents a catalog country, built from XML attributes or from database cursors via
 * CountryDbAdapter, with a localized display name. The constructor replaces the given name with a
 * localized one when the ISO code is the international code or a recognized country code.
 * getCountries turns a cursor into a name-sorted list and closes the cursor. Flag bitmaps are
 * shared across instances through a static cache keyed by ISO code.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.trx.CountryDbAdapter;
import com.evsanor.pressreader.android.core.utils.XmlNode;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class Country extends AbstractEntity implements Cloneable {
	
	public final static String INTERNATIONAL_ISO_CODE = "_i";
	
	private final String mISOCode;
	private String mName;
	private int mNewspaperCount = 0;
	private Bitmap mBitmap;

	/**
	 * Nothing in this class removes entries, so a bitmap set on one instance is found by any later
	 * instance with the same ISO code.
	 */
	private final static HashMap<String, Bitmap> sBitmapCache = new HashMap<String, Bitmap>();
	
	public Country(long serviceId, String name, String ISOCode) {
		// Arguments are reordered for the other constructor, and the newspaper count starts at
		// zero.
		this(ISOCode, name, 0);
		mServiceId = serviceId;
	}

	public Country(String iso, String name, int counter) {
		super();
		mName = name;
		mISOCode = iso;
		mNewspaperCount = counter;
		
		// The passed name is kept only when the code is empty or unrecognized: "_i" gives the
		// international string resource, and a code such as "fr" gives that country's name in the
		// device language.
		if(!TextUtils.isEmpty(mISOCode)) {
			if(INTERNATIONAL_ISO_CODE.equalsIgnoreCase(mISOCode)) {
				mName = GApp.sInstance.getResources().getString(R.string.international);
			}
			else if(Country.isValidIsoCode(iso)) {
				try {
					mName = new Locale(Locale.getDefault().getLanguage(), mISOCode).getDisplayCountry();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public Object clone() {
		Object newObj = null;
		
		try {
			newObj = super.clone();
		}
		catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		return newObj;
	}

	public static Country getDeviceCountry() {
		String countryCode;
		
		TelephonyManager telephoneManager = (TelephonyManager) GApp.sInstance.getSystemService(Context.TELEPHONY_SERVICE);
		// The network country from the telephony service is preferred, with the configured
		// locale's country as fallback; when neither gives a code, null is returned.
		countryCode = telephoneManager != null ? telephoneManager.getNetworkCountryIso() : "";
		if (TextUtils.isEmpty(countryCode)) {
			countryCode = GApp.sInstance.getResources().getConfiguration().locale.getCountry();
		}
		// "Unknown" survives only if the lower-cased code is not a recognized ISO country.
		return !TextUtils.isEmpty(countryCode) ? new Country(0L, "Unknown", countryCode.toLowerCase()) : null;
	}
	
	@Override
	public long getServiceId() {
		return mServiceId;
	}

	public String getISOCode() {
		return mISOCode;
	}

	public String getName() {
		return mName;
	}

	public int getNewspapersCount() {
		return mNewspaperCount;
	}

	public static List<Country> getCountriesByServices(Long[] serviceIds) {
		return getCountries(CountryDbAdapter.getCountries(serviceIds));
	}

	public static Country getCountry(Long serviceId, String countryISOCode) {

		List<Country> countries = getCountries(CountryDbAdapter.getCountry(serviceId, countryISOCode));
		return (countries != null && !countries.isEmpty() ? countries.get(0) : null);
	}

	public static List<Country> getCountries(Cursor cursor) {
		if (cursor == null) {
			return null;
		}

		List<Country> countries = new ArrayList<Country>();
		try {
			int serviceColumn = cursor.getColumnIndex("service_id");
			int isoCodeColumn = cursor.getColumnIndex("iso_code");
			int nameColumn = cursor.getColumnIndex("name");
			int counterColumn = cursor.getColumnIndex("news_count");
			// A missing service_id column gives service id -1, and the constructor then localizes
			// each country's name.
			while (cursor.moveToNext()) {
				Country country = new Country(serviceColumn >= 0 ? cursor.getLong(serviceColumn) : -1, cursor.getString(nameColumn), cursor.getString(isoCodeColumn));

				if (counterColumn > 0) {
					country.mNewspaperCount = cursor.getInt(counterColumn);
				}

				countries.add(country);
			}
		}
		finally {
			cursor.close();
		}

		// Secondary strength compares accents but not letter case, so "chile" and "Chile" sort as
		// equal.
		final Collator collator = Collator.getInstance();
		collator.setStrength(Collator.SECONDARY);
		Collections.sort(countries, new Comparator<Country>() {
			@Override
			public int compare(Country a, Country b) {
				return collator.compare(a.getName(), b.getName());
			}
		});

		return countries;
	}
	
	public static Country create(long serviceId, Attributes attributes) {
		// The regex strips at most one leading and one trailing whitespace character; for example,
		// "  Peru " becomes " Peru".
		return new Country(serviceId, attributes.getValue("name").replaceAll("(^\\s)|(\\s$)", ""), attributes.getValue("ISOCode"));
	}

	public static Country create(long serviceId, XmlNode attributes) {
		return new Country(serviceId, attributes.getAttribute("name").replaceAll("(^\\s)|(\\s$)", ""), attributes.getAttribute("ISOCode"));
	}
	
	public void setBitmap(Bitmap bitmap) {
		sBitmapCache.put(mISOCode, bitmap);
		mBitmap = bitmap;
	}

	/**
	 * Falls back to the static cache when no bitmap was set on this instance.
	 */
	public Bitmap getBitmap() {
		if (mBitmap == null)
			mBitmap = sBitmapCache.get(mISOCode);
		
		return mBitmap;
	}
	
	public static boolean isValidIsoCode(String isoCode) {
		boolean result = false;
		
		// Matches case-insensitively against Java's two-letter ISO country list; empty or null
		// codes give false.
		if(!TextUtils.isEmpty(isoCode)) {
        	String[] locales = Locale.getISOCountries();
        	
        	for (String locale : locales) {
    			if(isoCode.equalsIgnoreCase(locale)) {
    				result = true;
    				break;
    			}			
    		}
        }
		
		return result;
	}
	
	@Override
	public String toString() {
		return mName;
	}
	
	public boolean isIgnoreLoadImage() {
        return "xx".equals(getISOCode());
    }
}
