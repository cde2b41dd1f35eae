/*
 * Loads per-field registration settings from an XML raw resource into a map keyed by view id. It
 * also copies what the user has typed in each mapped view back into that field's data.
 */
package com.evsanor.pressreader.android.registration;

import android.content.res.Resources;
import android.util.SparseArray;
import android.view.View;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.utils.Extensions;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helper methods for registration process
 */
public class RegistrationUtils {

    /**
     * Read registration fields mapping from xml config file
     *
     * @param registrationFieldsMapping where config will be mapped
     * @param configId                  raw resource id of the config
     */
    public static void readConfig(SparseArray<RegistrationFieldData> registrationFieldsMapping, int configId) {
        // An id of 0 means there is no config, so the map is left untouched.
        if (configId != 0) {
            try {
                Resources res = GApp.sInstance.getResources();
                InputStream configStream = res.openRawResource(configId);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(configStream);
                doc.getDocumentElement().normalize();

                // Every item element anywhere in the document becomes one entry; its layout_id
                // attribute names a view id resource, and a later item with the same id replaces
                // the earlier one.
                NodeList nodeList = doc.getElementsByTagName("item");
                int length = nodeList.getLength();
                for (int i = 0; i < length; i++) {
                    Element node = (Element) nodeList.item(i);
                    registrationFieldsMapping.put(Extensions.getResourcesId("id", node.getAttribute("layout_id")),
                            new RegistrationFieldData(node));
                }
            } catch (Exception e) {
                // Any failure, such as a missing resource or malformed XML, is only logged;
                // entries added before the failure stay in the map.
                Logger.sInstance.d("RegistrationActivity", "no extra registration config");
                e.printStackTrace();
            }
        }
    }

    /**
     * Perform update fields
     * <p/>
     * read text from UI fields and write it to registrationFieldsMapping
     *
     * @param registrationFieldsMapping field mapping
     * @param rootView                  root view
     */
    public static void preserveCurrentFields(HashMap<Integer, RegistrationFieldData> registrationFieldsMapping,
                                             View rootView) {
        if (registrationFieldsMapping != null) {

            for (Integer key : registrationFieldsMapping.keySet()) {
                final RegistrationFieldData regField = registrationFieldsMapping.get(key);
                // A null reading leaves the stored value as it was, so a field that gives no value
                // keeps its earlier entry.
                String val = regField.readFieldValue(rootView);
                if (val != null) {
                    regField.setXmlEntryValue(val);
                }
            }
        }
    }

}
