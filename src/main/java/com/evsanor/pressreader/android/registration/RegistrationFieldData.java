/*
 * Describes one registration form field built from an XML element. The element gives the layout
 * view id and the error message resource, both resolved by name. It also gives whether the field
 * is required, the entry name used when building a request, an optional preset value, the id of a
 * field it depends on, and a billing flag. readFieldValue turns the field's current widget state
 * into a string according to the widget type, and readAndSetFieldValue stores that string as the
 * entry value. getBillingFields then gathers name and value pairs for the billing-flagged fields,
 * so values must be read or set before it runs.
 */
package com.evsanor.pressreader.android.registration;

import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.view.EditTextSpinner;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class RegistrationFieldData {
    private int mId;
    private String mLayoutIdString;
    private int mErrorCode = 0;
    private boolean mNotEmpty;
    private boolean mIsForceSet;
    private String mXmlEntryName;
    private String mXmlEntryValue;
    private int mDependsOnId;
    private boolean mIsBillingInfoField;

    public RegistrationFieldData(Element filedNode) {
        String viewId = filedNode.getAttribute("layout_id");
        String dependsOnId = filedNode.getAttribute("depends_on");
        // parseBoolean is true only for "true", ignoring case; any other value, including an
        // absent attribute, is false, so a field is required unless marked optional="true".
        boolean isOptional = Boolean.parseBoolean(filedNode.getAttribute("optional"));
        String viewErrorCodeStr = filedNode.getAttribute("error_str");
        String viewXmlId = filedNode.getAttribute("xml_id");
        String viewDefaultValueString = filedNode.getAttribute("default_value");
        boolean isBillingInfoField = Boolean.parseBoolean(filedNode.getAttribute("billing_info"));

        construct(Extensions.getResourcesId("id", viewId),
                viewId,
                Extensions.getResourcesId("string", viewErrorCodeStr),
                !isOptional,
                viewXmlId,
                viewDefaultValueString,
                Extensions.getResourcesId("id", dependsOnId), isBillingInfoField);
    }

    private void construct(int id, String string, int errorCode, boolean notEmpty,
                           String xmlEntryName, String xmlEntryValue, int dependsOnId, boolean isBillingInfoField) {
        mId = id;
        mLayoutIdString = string;
        mErrorCode = errorCode;
        mNotEmpty = notEmpty;
        mXmlEntryName = xmlEntryName;

        // A supplied default value becomes the entry value and marks the field as force-set.
        if (xmlEntryValue != null) {
            mXmlEntryValue = xmlEntryValue;
            mIsForceSet = true;
        }

        mDependsOnId = dependsOnId;

        mIsBillingInfoField = isBillingInfoField;
        // An error code of 0 means no message resource was resolved; a required field in that
        // state is only logged, not rejected.
        if (notEmpty && errorCode == 0) {
            Logger.sInstance.e("RegistrationFieldData", "Unknown error code for " + xmlEntryName);
        }
    }

    public int getId() {
        return mId;
    }

    public boolean isPaymentField() {
        // Decided by the layout id name alone: any id name containing "payment" counts.
        return mLayoutIdString.contains("payment");
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public boolean isNotEmpty() {
        return mNotEmpty;
    }

    public String getXmlEntryName() {
        return mXmlEntryName;
    }

    public void readAndSetFieldValue(View v) {
        mXmlEntryValue = readFieldValue(v);
    }

    /**
     * Looks the field up inside the given view by its resolved id. It returns null when the view
     * is missing, is of an unhandled type, or is the confirm-password EditText.
     */
    public String readFieldValue(View v) {
        View fieldView = v.findViewById(mId);
        String fieldValue = null;

        if (fieldView instanceof EditText) {
            if (mId != R.id.user_confrim_pwd) {
                fieldValue = ((EditText) fieldView).getText().toString();
            }
        } else if (fieldView instanceof Spinner) {
            // A country is returned as its name and ISO code joined by a semicolon.
            if (mId == R.id.user_credit_card_country || mId == R.id.payment_credit_card_country) {
                Country selectedCountry = (Country) ((Spinner) fieldView).getSelectedItem();
                fieldValue = selectedCountry.getName() + ";" + selectedCountry.getISOCode();
            } else if (mId == R.id.payment_credit_card_expire_month) {
                // The month comes from the zero-based selected item id, so the first entry gives
                // "1".
                fieldValue = String.valueOf((int) ((Spinner) fieldView).getSelectedItemId() + 1);
            } else if (((Spinner) fieldView).getSelectedItem() != null) {
                fieldValue = ((Spinner) fieldView).getSelectedItem().toString();
            }
        } else if (fieldView instanceof EditTextSpinner) {
            if (mId == R.id.user_credit_card_country || mId == R.id.payment_credit_card_country) {
                Country selectedCountry = (Country) ((EditTextSpinner) fieldView).getSelectedItem();
                fieldValue = selectedCountry.getName() + ";" + selectedCountry.getISOCode();
            } else if (mId == R.id.payment_credit_card_expire_month) {
                // Uses the selected position plus one, so the first month gives "1".
                fieldValue = String.valueOf(((EditTextSpinner) fieldView).getSelectedItemPosition() + 1);
            } else {
                fieldValue = ((EditTextSpinner) fieldView).getSelectedItem().toString();
            }
        } else if (fieldView instanceof CheckBox) {
            // A check box is sent as "1" when checked and "0" otherwise.
            fieldValue = ((CheckBox) fieldView).isChecked() ? "1" : "0";
        } else if (fieldView instanceof RadioGroup) {
            RadioGroup radioGroup = (RadioGroup) fieldView;
            View radioButton = v.findViewById(radioGroup.getCheckedRadioButtonId());
            // The value is the tag set on the checked radio button.
            fieldValue = (String) radioButton.getTag();
        } else if (fieldView instanceof DatePicker) {
            DatePicker datePicker = (DatePicker) fieldView;
            // DatePicker months are zero-based and no zero padding is applied, so month index 0
            // and day 7 end in "-1-7".
            fieldValue = String.format("%s-%s-%s", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
        }

        return fieldValue;
    }

    public void setXmlEntryValue(String xmlEntryValue) {
        mXmlEntryValue = xmlEntryValue;
    }

    public String getXmlEntryValue() {
        return mXmlEntryValue;
    }

    public boolean isForceSet() {
        return mIsForceSet;
    }

    public int getDependsOnId() {
        return mDependsOnId;
    }

    public boolean isIsBillingInfoField() {
        return mIsBillingInfoField;
    }

    /**
     * Walks the SparseArray by index, in ascending key order. It pairs each billing-flagged
     * field's entry name with its stored value, not with what is on screen now.
     */
    public static List<Pair<String, String>> getBillingFields(SparseArray<RegistrationFieldData> requiredFields) {
        List<Pair<String, String>> billingFields = new ArrayList<>();
        for (int i = 0; i < requiredFields.size(); i++) {
            RegistrationFieldData fieldData = requiredFields.valueAt(i);
            if (fieldData.isIsBillingInfoField()) {
                billingFields.add(new Pair<>(fieldData.getXmlEntryName(), fieldData.getXmlEntryValue()));
            }
        }

        return billingFields;
    }
}
