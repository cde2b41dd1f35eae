/*
 * Represents a catalog language by ISO code, replacing the given name with its display name in the
 * device language when the code is a known ISO language. A static set of lower-cased ISO language
 * codes, built once at class load, backs that check.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Locale;

public class Language implements Cloneable {
	private String mName;
	private int mNewspaperCount;
	private final String mIso;

	private final static HashSet<String> sHashISOLanguages = new HashSet<String>();

	static {
		String[] isoLanguages = Locale.getISOLanguages();
		for (String lang : isoLanguages) {
			if (!TextUtils.isEmpty(lang)) {
				sHashISOLanguages.add(lang.toLowerCase());
			}
		}
	}

	/** Loads the class so the ISO language set gets built. */
	public static void init() {
	};

	public Language(String name, String iso) {
		mName = name;
		mIso = iso;

		// The lookup ignores case, so "FR" and "fr" both get the localized name, while unknown
		// codes keep the passed name.
		if (!TextUtils.isEmpty(iso) && sHashISOLanguages.contains(iso.toLowerCase())) {
			try {
				mName = new Locale(iso).getDisplayLanguage(Locale.getDefault());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Language(String name, String iso, int countOfNewspapers) {
		this(name, iso);
		mNewspaperCount = countOfNewspapers;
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

	public String getName() {
		return mName;
	}

	public String getIsoName() {
		return mIso;
	}

	public int getNewspaperCount() {
		return mNewspaperCount;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash code both rest on the ISO code alone, so names and counts do not
		// affect set or map membership.
		if (o == null || !(o instanceof Language))
			return false;
		return this.mIso.equals(((Language) o).mIso);
	}

	@Override
	public int hashCode() {
		return mIso.hashCode();
	}

	/** ISO codes are not the same in Java and .NET. */
	public static String convertIsoJava2Net(String java) {
		if ("iw".equals(java)) {
			return "he";
		}
		return java;
	}

}
