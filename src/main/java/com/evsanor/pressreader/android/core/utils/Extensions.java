package com.evsanor.pressreader.android.core.utils;

import com.evsanor.pressreader.android.GApp;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Small general helpers: empty and equality checks, parsing with a fallback value, resource look-up
 * by name and running observables off the main thread.
 */
public class Extensions {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Null-safe equality; two nulls are equal.
     */
    public static boolean areEqual(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean containsIgnoreCase(String text, String part) {
        return text != null && part != null && text.toLowerCase().contains(part.toLowerCase());
    }

    /**
     * An empty values list gives false.
     */
    public static boolean oneOf(int value, int... values) {
        for (int item : values) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean objOneOf(Object value, Object... values) {
        for (Object item : values) {
            // equals is called on the list item, never on value; a null item matches only a null
            // value.
            if (item == null ? value == null : item.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The number, or defaultValue when the text is null or not an integer.
     */
    public static int tryParse(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // Surrounding whitespace is ignored, so " 42 " gives 42. "4.2" and numbers outside the
            // int range give defaultValue.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The number, or defaultValue when the text is null or not a number.
     */
    public static double tryParse(String value, double defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // Double.parseDouble also accepts "NaN", "Infinity" and hex forms such as "0x1p3";
            // these are returned, not defaultValue.
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * "true" or "false" in any case; anything else, null included, gives defaultValue.
     */
    public static boolean tryParse(String value, boolean defaultValue) {
        if (value != null) {
            final String text = value.trim();
            if ("true".equalsIgnoreCase(text)) {
                return true;
            }
            if ("false".equalsIgnoreCase(text)) {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * Id of the app resource of the given type ("id", "string", ...) and name, 0 when there is none;
     * -1 when no name is given (callers test a dependency field id against -1).
     */
    public static int getResourcesId(String type, String name) {
        if (isNullOrEmpty(name)) {
            // -1 keeps "no name given" apart from the 0 getIdentifier returns for an unknown name.
            return -1;
        }
        return GApp.sInstance.getResources().getIdentifier(name, type, GApp.sInstance.getPackageName());
    }

    /**
     * Subscribes the observable on the I/O scheduler; callers choose where to observe.
     */
    public static <T> Observable<T> asyncIo(Observable<T> observable) {
        // Only subscribeOn is set, so unless the caller adds observeOn, results arrive on an I/O
        // thread.
        return observable.subscribeOn(Schedulers.io());
    }
}
