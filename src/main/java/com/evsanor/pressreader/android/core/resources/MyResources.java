/*
 * Replaces the app's string, text and string-array lookups with values read from XML files that
 * are unpacked from a zip stored on the device. The constructor loads the locale-specific file
 * into items and the default string.xml into itemsDefault. Each lookup maps a resource id to its
 * entry name, then tries items, then itemsDefault, and finally the packaged resources.
 * prepareResources installs a LayoutInflater factory that builds several widget types itself and
 * re-resolves their text, hint, prompt and entries through the application's getResources(), so
 * inflated layouts get the same lookups as code.
 */
package com.evsanor.pressreader.android.core.resources;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class MyResources extends Resources {
    private static final String TAG = "MyResources";
    /**
     * Strings and arrays from the locale-specific file; they take precedence over itemsDefault.
     */
    private final MyResourceItems items = new MyResourceItems();

    private static class MyResourceItem {
        public String tag;
    }

    private static class MyResourceItems {
        /**
         * The unpacked XML file to read; null means nothing is loaded and both maps stay empty.
         */
        public File file = null;
        public final Hashtable<String, String> hash = new Hashtable<String, String>();
        public final Hashtable<String, List<String> > hashArrays = new Hashtable<String, List<String> >();
    }

    /**
     * Strings and arrays from the default string.xml, used when items has no entry for a name.
     */
    private final MyResourceItems itemsDefault = new MyResourceItems();

    public MyResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
        items.file= getLanguageFile(false);
        readData(items);
        itemsDefault.file = getLanguageFile(true);
        // The default file is read again only when its path differs from the locale file's, or
        // when either file is missing.
        if(items.file == null || itemsDefault.file == null || !items.file.getAbsolutePath().equals(itemsDefault.file.getAbsolutePath())) {
            readData(itemsDefault);
        }
        // Runs after both maps are filled, since it walks items.hash.
        debugCheckValues();
    }

    /**
     * Parses an Android-style resources XML file into the given maps with android.sax listeners.
     * myResourceItem carries the current name attribute from a start listener to the matching end
     * listener, which works because parsing is sequential. Any parse error is caught and printed,
     * and entries parsed before the error stay in the maps.
     */
    private static void readData(final MyResourceItems items) {
        if(items.file != null) {
            final MyResourceItem myResourceItem = new MyResourceItem();
            RootElement root = new RootElement("resources");

            Element data = root.getChild("string");

            data.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    myResourceItem.tag = attributes.getValue("name");
                }
            });

            data.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    items.hash.put(myResourceItem.tag, getConvertedString(body));
                }
            });

            // For string-array, only the start element records the name; each nested item then
            // appends to that name's list in the listener below.
            data = root.getChild("string-array");
            data.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    myResourceItem.tag = attributes.getValue("name");
                }
            });

            data = data.getChild("item");
            data.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    // The list is created on the first item seen for a name, so array order
                    // follows document order.
                    List<String> list = items.hashArrays.get(myResourceItem.tag);
                    if(list == null) {
                        list = new ArrayList<String>();
                        items.hashArrays.put(myResourceItem.tag, list);
                    }
                    list.add(getConvertedString(body));
                }
            });

            InputStream xmlstream = null;
            try {
                xmlstream = new FileInputStream(items.file);
                Xml.parse(xmlstream, Xml.Encoding.UTF_8, root.getContentHandler());
            }
            catch(Throwable exception) {
                exception.printStackTrace();
            } finally {
                FileUtil.closeStream(xmlstream);
            }
        }
    }

    /**
     * Turns the two-character escapes backslash-n and backslash-t into a newline and a tab. For
     * example, the five characters a \ n b c become a, newline, b, c. A backslash before any other
     * character is dropped and that character is kept, so \' yields '. A backslash that is the
     * last character is kept as is.
     */
    private static String getConvertedString(String s) {
        StringBuilder buffer = new StringBuilder();
        for(int i = 0; i < s.length(); ++i) {
            char chs = s.charAt(i);
            if(chs == '\\' && i + 1 < s.length()) {
                chs = s.charAt(i + 1);
                if (chs == 'n') {
                    chs = '\n';
                    ++i;
                }
                else {
                    if(chs == 't') {
                        chs = '\t';
                        ++i;
                    }
                    else {
                        // a backslash before any other character is dropped
                        continue;
                    }
                }
            }
            buffer.append(chs);
        }
        return buffer.toString();
    }

    /**
     * Finds the wanted string XML inside the zip named by StringResourceUrl and unpacks it into
     * the "strings" cache directory, returning null when the zip is missing or empty or has no
     * matching entry. With defaultFile set it looks for string.xml; otherwise it builds names from
     * the current locale's language.
     */
    private File getLanguageFile(final boolean defaultFile) {
        ResourceUrl.StringResourceUrl resourceUrl = new ResourceUrl.StringResourceUrl();
        final File resourceFile = new File(resourceUrl.getDirectory(), resourceUrl.documentName);
        File resultFile = null;
        if(resourceFile.exists() && resourceFile.length() != 0 && resourceFile.isFile()) {
            final Hashtable<String, File> zipFiles = FileUtil.getZipRootFiles(resourceFile.getAbsolutePath());
            final File cacheDirectory = DataStorageHelper.getCacheDir("strings");
            if(defaultFile) {
                File zipEntry = zipFiles.get("string.xml");
                if(zipEntry == null) {
                    Logger.sInstance.e(TAG, "Unable to find default resource string.xml in file " + resourceFile.getAbsolutePath());
                }
                else {
                    resultFile = unpackStringResource(resourceUrl, cacheDirectory, zipEntry.getName());
                }
            }
            else {
                Locale locale = getConfiguration().locale;
                if(locale != null) {
                    String languageName = locale.getLanguage();
                    if(languageName != null && languageName.length() != 0) {
                        // The language is split on '-' and candidates are tried from the most
                        // tokens down to one; each is lower-cased into "string-<name>.xml", so a
                        // language of "en" gives string-en.xml.
                        String[] languageTokens = languageName.split("-");
                        for(int iLang = languageTokens.length - 1; iLang >= 0; --iLang) {
                            StringBuilder actualLanguageBuilder = new StringBuilder();
                            for(int index = 0; index <= iLang; ++index) {
                                if(actualLanguageBuilder.length() != 0) {
                                    actualLanguageBuilder.append("-");
                                }
                                actualLanguageBuilder.append(languageTokens[iLang]);
                            }
                            final String resourceName = ("string-" + actualLanguageBuilder.toString() + ".xml").toLowerCase();
                            final File zipEntry = zipFiles.get(resourceName);
                            if(zipEntry != null) {
                                resultFile = unpackStringResource(resourceUrl, cacheDirectory, resourceName);
                                // The first candidate that unpacks to a non-empty file wins; when
                                // an entry exists but fails to unpack, the next, shorter candidate
                                // is tried.
                                if(resultFile != null) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return resultFile;
    }

    /**
     * Extracts just the named entry from the zip into cacheDirectory and returns the extracted
     * file, or null when unzip throws or the result is missing, not a regular file, or empty.
     */
    private File unpackStringResource(ResourceUrl.StringResourceUrl resourceUrl,
                                      final File cacheDirectory,
                                      final String resourceName) {
        List<String> filesUnpack = new ArrayList<String>();
        filesUnpack.add(resourceName);
        final File unpackedFile = new File(cacheDirectory, resourceName);
        // Any earlier copy is deleted first so the existence check below can only succeed for a
        // file written by this extraction.
        unpackedFile.delete();
        boolean unpacked = true;
        try {
            FileUtil.unzip(new File(resourceUrl.getDirectory(), resourceUrl.documentName).getAbsolutePath(), cacheDirectory.getAbsolutePath(), filesUnpack);
        } catch (Throwable e) {
            unpacked = false;
            e.printStackTrace();
        }

        return unpacked && unpackedFile.exists() && unpackedFile.isFile() && unpackedFile.length() != 0 ? unpackedFile : null;
    }

    /**
     * Logs every name in the locale map that has no matching string resource in the app package,
     * and every value that differs from the packaged one. super.getString is called so the
     * comparison bypasses this class's own override.
     */
    private void debugCheckValues() {
        final Enumeration<String> enumeration = items.hash.keys();
        while(enumeration.hasMoreElements()) {
            String key= enumeration.nextElement();
            final int id = getIdentifier(key, "string", GApp.sInstance.getPackageName());
            if(id == 0 || id == -1)
                Logger.sInstance.e(TAG, "Unknown translation for " + key);
            else {
                final String value = items.hash.get(key);
                final String expectedValue = super.getString(id);
                if(!value.equals(expectedValue))
                    Logger.sInstance.e(TAG, "Key="+key+" Value: "+value + " Expected: " + expectedValue);
            }
        }
    }

    /**
     * Converts an id into its entry name, which is the same key readData stores from the XML name
     * attribute. It returns null for 0, for -1 and when the lookup throws, and callers then fall
     * back to the packaged resources.
     */
    private String getResourceIdentification(final int id) {
        String result = null;
        if(id != 0 && id != -1) {
            try {
                result= super.getResourceEntryName(id);
            }
            catch(Throwable exception) {
                exception.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The locale map wins over the default map, and an id with no entry in either goes to the
     * packaged resources.
     */
    @Override
    public String getString(int id) throws NotFoundException {
        String tag = getResourceIdentification(id);
        if(tag != null && tag.length() > 0) {
            if(items.hash.containsKey(tag)) {
                return(items.hash.get(tag));
            }
            if(itemsDefault.hash.containsKey(tag)) {
                return(itemsDefault.hash.get(tag));
            }
        }
        return super.getString(id);
    }

    /**
     * Overridden values are plain Strings, so any styling the packaged text has is lost for
     * entries that are overridden.
     */
    @Override
    public java.lang.CharSequence getText(int id) throws NotFoundException  {
        String tag = getResourceIdentification(id);
        if(tag != null && tag.length() > 0) {
            if(items.hash.containsKey(tag)) {
                return(items.hash.get(tag));
            }
            if(itemsDefault.hash.containsKey(tag)) {
                return(itemsDefault.hash.get(tag));
            }
        }
        return super.getText(id);
    }

    /**
     * A whole list from one map is used; lists are not merged item by item, so a locale array
     * fully replaces the default array of the same name. Each call returns a new array.
     */
    @Override
    public java.lang.String[] getStringArray(int id) throws NotFoundException {
        String tag = getResourceIdentification(id);
        if(tag != null && tag.length() > 0) {
            List<String> list = items.hashArrays.get(tag);
            if(list == null){
                list = itemsDefault.hashArrays.get(tag);
            }
            if(list != null){
                return(list.toArray(new String[list.size()]));
            }
        }
        return super.getStringArray(id);
    }

    /**
     * Linear scan that returns the first attribute whose name matches exactly, or -1 when none
     * does.
     */
    private static int getAttributeIndex(AttributeSet attrs, String name) {
        int result = -1;
        for(int i = 0; i < attrs.getAttributeCount(); ++i) {
            if(attrs.getAttributeName(i).equals(name)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Returns -1 both when the attribute is absent and when its value is not a resource reference,
     * so a literal string in the layout leaves the view's own text in place.
     */
    private static int getAttributeResourceValue(AttributeSet attrs, String name) {
        int index = getAttributeIndex(attrs, name);
        return(index != -1 ? attrs.getAttributeResourceValue(index, -1): -1);
    }


    /**
     * Must be called before layouts are inflated with this context, and the platform lets a
     * LayoutInflater accept a factory only once. Returning null for a name lets the inflater
     * create that view in its usual way.
     */
    public static void prepareResources(final Context context) {
        final LayoutInflater layoutInflanter= LayoutInflater.from(context);
        layoutInflanter.setFactory(
            new LayoutInflater.Factory() {
                @Override
                public View onCreateView(String name, Context context, AttributeSet attrs) {
                    View view = null;
                    if(name.equalsIgnoreCase("TextView") || name.equalsIgnoreCase("TitleView")) {
                        if (name.equalsIgnoreCase("TextView")) {
                            view = new TextView(context, attrs);
                            // The TextView is first built from attrs as usual; only a text given
                            // as a resource reference is then replaced by a fresh lookup.
                            int index = getAttributeResourceValue(attrs, "text");
                            if(index != -1) {
                                ((TextView)view).setText(GApp.sInstance.getResources().getString(index));
                            }
                        }

                    }
                    else if(name.equalsIgnoreCase("CheckBox")) {
                        view = new CheckBox(context, attrs);
                        int index = getAttributeResourceValue(attrs, "text");
                        if(index != -1) {
                            ((CheckBox)view).setText(GApp.sInstance.getResources().getString(index));
                        }
                    }
                    else if(name.equalsIgnoreCase("Button")) {
                        view = new Button(context, attrs);
                        int index = getAttributeResourceValue(attrs, "text");
                        if(index != -1) {
                            ((Button)view).setText(GApp.sInstance.getResources().getString(index));
                        }
                    }
                    else if(name.equalsIgnoreCase("EditText")) {
                        view = new EditText(context, attrs);
                        int index = getAttributeResourceValue(attrs, "text");
                        if(index != -1) {
                            ((EditText)view).setText(GApp.sInstance.getResources().getString(index));
                        }
                        // A hint is re-resolved in the same way as the text, independently of it.
                        index = getAttributeResourceValue(attrs, "hint");
                        if(index != -1) {
                            ((EditText)view).setHint(GApp.sInstance.getResources().getString(index));
                        }
                    }
                    else if(name.equalsIgnoreCase("Spinner")) {
                        Spinner spinner = new Spinner(context, attrs);
                        int index = getAttributeResourceValue(attrs, "prompt");
                        if(index != -1) {
                            spinner.setPrompt(GApp.sInstance.getResources().getString(index));
                        }
                        // Spinner entries are looked up through getStringArray, so overridden
                        // arrays apply, and they are shown with the platform's simple spinner item
                        // and drop-down layouts.
                        index = getAttributeResourceValue(attrs, "entries");
                        if(index != -1) {
                            String[] items = GApp.sInstance.getResources().getStringArray(index);
                            if(items != null) {
                                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item, items);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner.setAdapter(adapter);
                            }
                        }
                        view = spinner;
                    }

                    return view;
                }
            }
        );
    }
}
