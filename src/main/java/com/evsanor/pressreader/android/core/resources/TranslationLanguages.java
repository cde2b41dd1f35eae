package com.evsanor.pressreader.android.core.resources;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Article auto-translation settings: on/off, the target language, and the source languages that
 * are never translated. Values live in the user preferences, so every instance sees the same
 * settings; getAll, getCurrent and setCurrent work on this instance's own list of languages.
 */
public class TranslationLanguages {

    private static final String PREF_ENABLED = "translation_enabled";
    private static final String PREF_LANGUAGE = "translation_language";
    private static final String PREF_IGNORE = "translation_ignore";

    /**
     * ISO 639-1 codes of the languages articles can be translated to, in the server's spelling
     * (Hebrew is "he").
     */
    private static final String[] LANGUAGES = {
            "ar", "bg", "ca", "cs", "da", "de", "el", "en", "es", "et", "fa", "fi", "fr", "he",
            "hi", "hr", "hu", "id", "it", "ja", "ko", "lt", "lv", "ms", "nl", "no", "pl", "pt",
            "ro", "ru", "sk", "sl", "sr", "sv", "th", "tr", "uk", "vi", "zh"
    };

    private static final String DEFAULT_LANGUAGE = "en";

    public static class Translation {
        public final String name2ISO;
        public final String displayName;
        /**
         * Working flag for the ignore list editor; the stored list is changed only through
         * setIgnoreLanguage.
         */
        public boolean mIsIgnored;

        Translation(String iso) {
            name2ISO = iso;
            // The name is taken in the device language when the instance is built; a later locale
            // change neither renames nor re-sorts this instance's list.
            displayName = new Locale(iso).getDisplayLanguage(Locale.getDefault());
        }
    }

    private final SharedPreferences mPreferences;
    private final List<Translation> mAll = new ArrayList<Translation>();

    public TranslationLanguages() {
        mPreferences = GApp.sInstance.getUserSettings().getCustom();

        for (String iso : LANGUAGES) {
            mAll.add(new Translation(iso));
        }
        // listed by name in the device language
        Collections.sort(mAll, new Comparator<Translation>() {
            @Override
            public int compare(Translation lhs, Translation rhs) {
                return lhs.displayName.compareToIgnoreCase(rhs.displayName);
            }
        });
    }

    public boolean isEnabled() {
        return mPreferences.getBoolean(PREF_ENABLED, false);
    }

    public void setEnabled(boolean value) {
        mPreferences.edit().putBoolean(PREF_ENABLED, value).apply();
    }

    public List<Translation> getAll() {
        return mAll;
    }

    /**
     * The stored target language; until one is chosen, the device language when it is in the
     * list, otherwise English. Always an element of getAll().
     */
    public Translation getCurrent() {
        String iso = mPreferences.getString(PREF_LANGUAGE, null);
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getLanguage();
            // Locale can report Hebrew as "iw" while the list spells it "he"; without this mapping
            // a Hebrew device would fall back to English.
            if ("iw".equals(iso)) {
                iso = "he";
            }
        }

        // A stored code that is not in the list, or a device language outside it, falls back to
        // "en". "en" is in LANGUAGES, so the result is never null.
        Translation current = find(iso);
        if (current == null) {
            current = find(DEFAULT_LANGUAGE);
        }
        return current;
    }

    public void setCurrent(Translation translation) {
        // The code is stored as given; if it is not in the list, getCurrent falls back as above.
        mPreferences.edit().putString(PREF_LANGUAGE, translation.name2ISO).apply();
    }

    /**
     * ISO codes of the languages that are never translated; empty when none.
     */
    public List<String> getIgnoreLanguageList() {
        String value = mPreferences.getString(PREF_IGNORE, "");
        // "".split(",") gives [""], so an empty stored value has to be caught here to come back as
        // an empty list.
        if (TextUtils.isEmpty(value)) {
            return new ArrayList<String>();
        }
        // Codes are stored joined by commas by setIgnoreLanguage and contain no commas, so
        // splitting gives them back. The result is a new list; changing it leaves the stored value
        // alone.
        return new ArrayList<String>(Arrays.asList(value.split(",")));
    }

    /**
     * Replaces the stored ignore list with the codes of the given languages.
     */
    public void setIgnoreLanguage(List<Translation> languages) {
        List<String> codes = new ArrayList<String>();
        for (Translation translation : languages) {
            codes.add(translation.name2ISO);
        }
        mPreferences.edit().putString(PREF_IGNORE, TextUtils.join(",", codes)).apply();
    }

    private Translation find(String iso) {
        for (Translation translation : mAll) {
            if (translation.name2ISO.equals(iso)) {
                return translation;
            }
        }
        return null;
    }
}
