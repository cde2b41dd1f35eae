/*
 * Validates the fields of a registration or payment form page and shows or clears per-field
 * errors, covering required values, email format, password confirmation, card expiry and card
 * number against the chosen card type. A field is checked only when its view id has an entry in
 * the RegistrationFieldData map. All validate overloads lead to the list-based one, which walks
 * the views in order and remembers earlier views for later checks. The class also fills the
 * expiry-date and country spinners, which may be plain Spinners or EditTextSpinners, and turns the
 * field map into billing values or name/value pairs.
 */
package com.evsanor.pressreader.android.registration;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.material.textfield.TextInputLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.view.EditTextSpinner;
import com.evsanor.pressreader.android.view.LabeledEditTextLayout;

import java.text.Collator;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Class for analyzing validation of views.
 * Also it is provide some helpful functionality for views settings(for example populate special controls as spinners or
 * set an error message on EditText view).
 */

public class RegistrationViewAnalyser {
    private static final String PATTERN_EMAIL = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(" +
            "\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";
    /**
     * Card patterns by prefix and length: Visa is 4 with 13 or 16 digits in all, MasterCard 51 to
     * 55 with 16, Amex 34 or 37 with 15, Diners Club 300 to 305, 36 or 38 with 14, Discover 6011
     * or 65 with 16, and JCB 2131 or 1800 with 15 or 35 with 16.
     */
    private static final String CC_PATTERN_VISA = "^4[0-9]{12}(?:[0-9]{3})?$";
    private static final String CC_PATTERN_MASTER = "^5[1-5][0-9]{14}$";
    private static final String CC_PATTERN_AMERICAN_EXPRESS = "^3[47][0-9]{13}$";
    private static final String CC_PATTERN_DINERS_CLUB = "^3(?:0[0-5]|[68][0-9])[0-9]{11}$";
    private static final String CC_PATTERN_DISCOVER = "^6(?:011|5[0-9]{2})[0-9]{12}$";
    private static final String CC_PATTERN_JCB = "^(?:2131|1800|35\\d{3})\\d{11}$";

    /**
     * View ids of the billing form fields; extractBillingData reads these plus three more ids from
     * the field map.
     */
    public static int[] sBillingInfoFields = new int[]{
            R.id.payment_credit_card_holder,
            R.id.payment_credit_card_number,
            R.id.payment_credit_cvv,
            R.id.payment_credit_card_expire_year,
            R.id.payment_credit_card_expire_month,
            R.id.payment_credit_card_street,
            R.id.payment_credit_card_city,
            R.id.payment_credit_card_state,
            R.id.payment_credit_card_zip,
            R.id.payment_credit_card_country
    };

    public static BillingInfoUiData extractBillingData(SparseArray<RegistrationFieldData> regMap) {
        // Three extra slots hold the card type and the two country fields; the payment country id
        // is already in sBillingInfoFields, so it is just written to the same key again.
        int[] fields = new int[sBillingInfoFields.length + 3];
        System.arraycopy(sBillingInfoFields, 0, fields, 0, sBillingInfoFields.length);
        fields[sBillingInfoFields.length] = R.id.payment_credit_card_type;
        fields[sBillingInfoFields.length + 1] = R.id.payment_credit_card_country;
        fields[sBillingInfoFields.length + 2] = R.id.user_credit_card_country;

        Map<Integer, String> billingInfo = new HashMap<Integer, String>();
        // A null map or an id with no field data adds no entry, so the result holds only mapped
        // ids; a mapped field whose value is null still gets a key with a null value.
        if (regMap != null) {
            for (int field : fields) {
                RegistrationFieldData regData = regMap.get(field);
                if (regData != null) {
                    billingInfo.put(field, regData.getXmlEntryValue());
                }
            }
        }

        return new BillingInfoUiData(billingInfo);
    }

    /**
     * Parcelable wrapper that carries the billing values keyed by view id, letting them be written
     * to and read from a Parcel.
     */
    public static class BillingInfoUiData implements Parcelable {
        public Map<Integer, String> billingInfoData;

        public BillingInfoUiData(Map<Integer, String> billingInfoData) {
            this.billingInfoData = billingInfoData;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The map is written as a whole, and readFromParcel reads it back into a new HashMap,
            // so the two must stay in step.
            dest.writeMap(billingInfoData);
        }

        public static BillingInfoUiData readFromParcel(Parcel source) {
            Map<Integer, String> billingInfoData = new HashMap<Integer, String>();
            source.readMap(billingInfoData, HashMap.class.getClassLoader());
            return new BillingInfoUiData(billingInfoData);
        }

        public static final Parcelable.Creator<BillingInfoUiData> CREATOR = new Parcelable.Creator<BillingInfoUiData>() {

            @Override
            public BillingInfoUiData createFromParcel(Parcel in) {
                return BillingInfoUiData.readFromParcel(in);
            }

            @Override
            public BillingInfoUiData[] newArray(int size) {
                return new BillingInfoUiData[size];
            }
        };
    }


    /**
     * Handle basic views validation (for empty fields)
     *
     * @param activity              activity
     * @param rootView              root view
     * @param flipper               flipper
     * @param registrationFieldsMap fields mapping
     * @return if fields validated (no errors)
     */
    public boolean validate(Activity activity, View rootView, ViewFlipper flipper,
                            SparseArray<RegistrationFieldData> registrationFieldsMap) {
        // Validates only the fields of the flipper's current page, as found by getPageFields.
        ArrayList<View> formFields = getPageFields(flipper);
        return validate(activity, rootView, formFields, registrationFieldsMap);

    }

    /**
     * Handle basic views validation (for empty fields)
     *
     * @param activity              activity
     * @param rootView              root view
     * @param fields                page fields
     * @param registrationFieldsMap fields mapping
     * @return if fields validated (no errors)
     */
    public boolean validate(Activity activity, View rootView, int[] fields, SparseArray<RegistrationFieldData>
            registrationFieldsMap) {
        // Ids with no view under rootView are dropped before validation.
        ArrayList<View> viewArray = new ArrayList<View>();
        for (int field : fields) {
            View v = rootView.findViewById(field);
            if (v != null) viewArray.add(v);
        }
        return validate(activity, rootView, viewArray, registrationFieldsMap);
    }

    /**
     * Handle basic views validation (for empty fields)
     *
     * @param activity              activity
     * @param rootView              root view
     * @param fields                page fields
     * @param registrationFieldsMap fields mapping
     * @return if fields validated (no errors)
     */
    public boolean validate(Activity activity, View rootView, ArrayList<View> fields,
                            SparseArray<RegistrationFieldData> registrationFieldsMap) {
        // Starts true and is only ever set to false, so the loop never stops early and every field
        // has its error shown or cleared.
        boolean result = true;

        EditText pwdText = null;
        EditText confrimPwdText = null;
        EditText emailText = null;
        String creditCardNumber = null;
        String creditCardType = null;
        Spinner creditCardTypeSpinner;

        for (View v : fields) {
            int vId = v.getId();

            // Views with no entry in the field map are skipped entirely, including the required,
            // email, password and card checks.
            RegistrationFieldData regFieldData = registrationFieldsMap.get(vId);

            if (regFieldData != null) {

                // These branches only remember the password, confirmation and email views and the
                // chosen card type; the checks that use them run further down, once the view has
                // been seen.
                if (vId == R.id.user_pwd) {
                    pwdText = (EditText) rootView.findViewById(R.id.user_pwd);

                } else if (vId == R.id.user_confrim_pwd) {
                    confrimPwdText = (EditText) rootView.findViewById(R.id.user_confrim_pwd);

                } else if (vId == R.id.user_email) {
                    emailText = (EditText) rootView.findViewById(R.id.user_email);
                } else if (vId == R.id.payment_credit_card_type) {
                    creditCardTypeSpinner = (Spinner) rootView.findViewById(R.id.payment_credit_card_type);
                    // The card type must come before the card number in the field order, since the
                    // number is checked only once a type has been read.
                    creditCardType = (String) creditCardTypeSpinner.getSelectedItem();

                } else if (vId == R.id.payment_credit_card_expire_month) {
                    // The year comes from the selected item's text and the month from the selected
                    // row, 0 for the first, which lines up with Calendar.MONTH also starting at 0.
                    int year;
                    int month;
                    View yearSpinner = rootView.findViewById(R.id.payment_credit_card_expire_year);
                    //spinners can be standard or EditTextSpinner
                    if (yearSpinner instanceof Spinner) {
                        Spinner spYear = (Spinner) yearSpinner;
                        year = Integer.parseInt(spYear.getSelectedItem().toString());
                    } else {
                        EditTextSpinner spYear = (EditTextSpinner) yearSpinner;
                        year = Integer.parseInt(spYear.getSelectedItem().toString());
                    }

                    View monthSpinner = rootView.findViewById(R.id.payment_credit_card_expire_month);
                    if (monthSpinner instanceof Spinner) {
                        Spinner spMonth = (Spinner) monthSpinner;
                        month = (int) spMonth.getSelectedItemId();
                    } else {
                        EditTextSpinner spMonth = (EditTextSpinner) monthSpinner;
                        month = spMonth.getSelectedItemPosition();
                    }
                    Calendar now = Calendar.getInstance();
                    View invalidExpirationDateErrorLabel = rootView.findViewById(R.id.invalid_expiration_date_error_label);
                    // The card counts as expired when its year is past, or when it is the current
                    // year and the selected month is earlier; with Calendar.MONTH at 5, row 4
                    // fails and row 5 passes.
                    if (now.get(Calendar.YEAR) > year || (now.get(Calendar.YEAR) == year && now.get(Calendar.MONTH) > month)) {
                        result = false;

                        // The error goes to the inline label when the layout has one, and
                        // otherwise into an alert dialog.
                        if (invalidExpirationDateErrorLabel != null) {
                            ((TextView) invalidExpirationDateErrorLabel).setText(R.string.error_expiration_date);

                        } else {
                            GApp.sInstance.getUserNotification().createAlertDialog(activity, GApp.sInstance.getString(R
                                    .string.error_dialog_title), GApp.sInstance.getString(R.string
                                    .error_expiration_date)).show();
                        }
                    } else {
                        if (invalidExpirationDateErrorLabel != null) {
                            ((TextView) invalidExpirationDateErrorLabel).setText(null);
                        }
                    }
                }

                // Fields flagged as required must not be empty; the field data's error code picks
                // the message, and 0 means the default required-field message.
                int errorCodeForEmptyValue = regFieldData.getErrorCode();
                if (regFieldData.isNotEmpty() && !validateEditTextNotEmpty(activity, rootView, vId,
                        errorCodeForEmptyValue)) result = false;

                // Once the email view has been seen, this check runs again for it on each later
                // mapped field, and its error is set or cleared each time.
                if (emailText != null && !Pattern.matches(PATTERN_EMAIL, emailText.getText().toString())) {
                    emailText.requestFocus();
                    setErrorMessage(emailText,
                            activity.getString(R.string.error_invalid_email));
                    result = false;
                } else if (emailText != null) {
                    setErrorMessage(emailText, null);
                }

                // The match is checked only after both views have been seen, so either field order
                // works; the error goes on the confirmation field.
                if (pwdText != null && confrimPwdText != null) {
                    if (!validatePasswordMatch(activity, pwdText, confrimPwdText)) result = false;
                }

                // The number is checked against the pattern of the chosen type; a type with no
                // pattern lets any number pass, as creditCardNumberValidation shows.
                if (vId == R.id.payment_credit_card_number && creditCardType != null) {
                    EditText creditCardNumberEdit = (EditText) rootView.findViewById(R.id.payment_credit_card_number);
                    creditCardNumber = creditCardNumberEdit.getText().toString();
                    if (!creditCardNumberValidation(creditCardType, creditCardNumber)) {
                        v = rootView.findViewById(R.id.payment_credit_card_number);
                        v.requestFocus();
                        setErrorMessage(creditCardNumberEdit,
                                activity.getString(R.string.error_credit_card_number_not_match));
                        result = false;
                    } else {
                        setErrorMessage(creditCardNumberEdit, null);
                    }

                }
            }
        }

        return result;
    }

    /**
     * Set an error message for EditText view, using correct method (depends on design support library)
     *
     * @param editTextView editText view
     * @param message      message
     */
    public void setErrorMessage(EditText editTextView, String message) {
        // Three layouts are handled: a TextInputLayout parent, a LabeledEditTextLayout
        // grandparent, or a bare EditText; a null message clears the error in each case.
        ViewParent viewParent = editTextView.getParent();
        if (viewParent instanceof TextInputLayout) {
            ((TextInputLayout) editTextView.getParent()).setErrorEnabled(false);
            ((TextInputLayout) editTextView.getParent()).setError(message);
        } else if (viewParent.getParent() != null && viewParent.getParent() instanceof LabeledEditTextLayout) {
            ((LabeledEditTextLayout) viewParent.getParent()).setError(message);
        } else {
            editTextView.setError(message);
        }

    }

    /**
     * Validate only it is non empty EditText
     *
     * @param activity              activity
     * @param rootView              root view
     * @param editTextViewId        text field view id
     * @param viewErrorCodeOrResult error string resource id, 0 for the default message
     * @return if validate success
     */
    private boolean validateEditTextNotEmpty(Activity activity, View rootView, int editTextViewId, int viewErrorCodeOrResult) {
        boolean result = true;
        // Precondition: the id must point at an EditText or at a LabeledEditTextLayout wrapping
        // one, since any other view type fails the cast below.
        View editTextView = rootView.findViewById(editTextViewId);
        EditText editText;
        if (editTextView instanceof EditText) {
            editText = (EditText) editTextView;
        } else {
            editText = ((LabeledEditTextLayout) editTextView).getTextView();
        }
        String value = editText.getText().toString();
        // Fields that are not VISIBLE always pass; whitespace counts as filled, since only an
        // empty string fails.
        if (editText.getVisibility() == View.VISIBLE && TextUtils.isEmpty(value)) {
            editText.requestFocus();
            setErrorMessage(editText, viewErrorCodeOrResult == 0 ? activity.getString(R.string
                    .error_empty_required) : activity.getString(viewErrorCodeOrResult));
            result = false;
        } else {
            setErrorMessage(editText, null);
        }
        return result;
    }

    /**
     * Validation for match passwords
     *
     * @param activity         activity
     * @param pwd              password field
     * @param confirmationText password confirmation field
     * @return if passwords is match
     */
    private boolean validatePasswordMatch(Activity activity, EditText pwd, EditText confirmationText) {
        boolean result = true;
        String pass1 = pwd.getText().toString();
        String pass2 = confirmationText.getText().toString();
        // Exact, case-sensitive comparison, so two empty fields count as a match.
        if (!pass1.equals(pass2)) {
            confirmationText.requestFocus();
            setErrorMessage(confirmationText,
                    activity.getString(R.string.error_passwords_not_match));
            result = false;
        } else {
            setErrorMessage(confirmationText, null);
        }
        return result;
    }

    /**
     * Guesses the card brand from the number alone: patterns are tried in this order, the first
     * match wins, and null comes back when none fits; for example a 16-digit number starting with
     * 4 gives "Visa".
     */
    public String matchCreditCardNumber(String creditCardNumber) {
        if (Pattern.matches(CC_PATTERN_VISA, creditCardNumber)) {
            return "Visa";
        } else if (Pattern.matches(CC_PATTERN_MASTER, creditCardNumber)) {
            return "MasterCard";
        } else if (Pattern.matches(CC_PATTERN_AMERICAN_EXPRESS, creditCardNumber)) {
            return "Amex";
        } else if (Pattern.matches(CC_PATTERN_DINERS_CLUB, creditCardNumber)) {
            return "Diners Club";
        } else if (Pattern.matches(CC_PATTERN_DISCOVER, creditCardNumber)) {
            return "Discover";
        } else if (Pattern.matches(CC_PATTERN_JCB, creditCardNumber)) {
            return "JCB";
        }
        return null;
    }

    /**
     * Uses the same brand names that matchCreditCardNumber returns; a null or unlisted type
     * returns true, so the number then goes unchecked.
     */
    private boolean creditCardNumberValidation(String creditCardType, String creditCardNumber) {
        if ("Visa".equals(creditCardType)) {
            return Pattern.matches(CC_PATTERN_VISA, creditCardNumber);
        } else if ("MasterCard".equals(creditCardType)) {
            return Pattern.matches(CC_PATTERN_MASTER, creditCardNumber);
        } else if ("Amex".equals(creditCardType)) {
            return Pattern.matches(CC_PATTERN_AMERICAN_EXPRESS, creditCardNumber);
        } else if ("Diners Club".equals(creditCardType)) {
            return Pattern.matches(CC_PATTERN_DINERS_CLUB, creditCardNumber);
        } else if ("Discover".equals(creditCardType)) {
            return Pattern.matches(CC_PATTERN_DISCOVER, creditCardNumber);
        } else if ("JCB".equals(creditCardType)) {
            return Pattern.matches(CC_PATTERN_JCB, creditCardNumber);
        }
        return true;
    }

    /**
     * Get field views of the current page, in purpose to validate them and to extract update data
     *
     * @param flipper flipper
     * @return field views
     */
    public ArrayList<View> getPageFields(ViewFlipper flipper) {
        // Each page must wrap its fields in one container as its first child; a ListView page
        // counts as a single field.
        ArrayList<View> fields = new ArrayList<View>();

        try {
            if (flipper.getCurrentView() instanceof ListView) {
                fields.add(flipper.getCurrentView());
            } else {
                ViewGroup viewGroup = (ViewGroup) flipper.getCurrentView();
                viewGroup = (ViewGroup) viewGroup.getChildAt(0);
                for (int i = 0; i < viewGroup.getChildCount(); i++)
                    fields.add(viewGroup.getChildAt(i));
            }
        } catch (Exception wutEx) {
            // When the page has another shape, so a cast or a missing child throws, the page view
            // itself becomes the only field.
            fields.clear();
            fields.add(flipper.getCurrentView());
        }
        return fields;
    }

    /**
     * init default date settings
     *
     * @param activity activity
     * @param rootView root view
     */
    public void initDateSpinners(Activity activity, View rootView) {
        // A year of -1 matches no entry, so the first entry, the current year, is selected.
        initDateSpinners(activity, rootView, -1, -1);
    }

    public void initDateSpinners(Activity activity, View rootView, int selectYear, int selectMonth) {
        ArrayList<Integer> yearRange = new ArrayList<Integer>();
        final int year = Calendar.getInstance().get(Calendar.YEAR);
        int selectedItemPosition = 0;
        // Thirty years from the current one: for a current year Y the list runs from Y to Y+29,
        // and selectYear picks its index, otherwise index 0.
        for (int i = year, j = 0; i < year + 30; ++i, ++j) {
            yearRange.add(i);
            if (i == selectYear) selectedItemPosition = j;
        }
        Locale locale = Locale.getDefault();
        DateFormatSymbols dfs = new DateFormatSymbols(locale);
        ArrayList<String> months = new ArrayList<String>();
        int i = 1;
        for (String m : dfs.getMonths()) {
            // getMonths can include an empty thirteenth name, which is skipped so only real months
            // are numbered.
            if (TextUtils.isEmpty(m)) continue;
            // some locales give month numbers instead of names; use the localized names then
            try {
                if (i == Integer.parseInt(m.trim())) {
                    m = GApp.sInstance.getResources().getStringArray(R.array.months)[i - 1];
                }
            } catch (Throwable wtf) {
            }
            // Each entry reads like "03 - March", with i counting up from 1, so a row's position
            // is its month number minus one.
            months.add(String.format("%02d - %s", i++, m));
        }

        View spinnerView = rootView.findViewById(R.id.payment_credit_card_expire_year);
        //spinners can be standard or EditTextSpinner
        if (spinnerView instanceof Spinner) {
            Spinner spYear = (Spinner) spinnerView;
            ArrayAdapter<Integer> yearsAdapter = new ArrayAdapter<Integer>(activity, android.R.layout
                    .simple_spinner_item, yearRange);
            yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spYear.setAdapter(yearsAdapter);
            spYear.setSelection(selectedItemPosition);
        } else {
            EditTextSpinner spYear = (EditTextSpinner) spinnerView;
            spYear.setItems(yearRange);
            spYear.setSelection(selectedItemPosition);
        }

        spinnerView = rootView.findViewById(R.id.payment_credit_card_expire_month);
        if (spinnerView instanceof Spinner) {
            Spinner spMonth = (Spinner) spinnerView;
            ArrayAdapter<String> monthsAdapter = new ArrayAdapter<String>(activity, android.R.layout
                    .simple_spinner_item, months);
            monthsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spMonth.setAdapter(monthsAdapter);
            // selectMonth is 1-based, so month 3 selects row 2.
            spMonth.setSelection(selectMonth - 1);
        } else {
            EditTextSpinner spMonth = (EditTextSpinner) spinnerView;
            spMonth.setItems(months);
            spMonth.setSelection(selectMonth - 1);
        }
    }


    public void initCountrySpinner(Activity activity, View rootView, int countrySpinnerId) {
        View spinnerView = rootView.findViewById(countrySpinnerId);
        // A plain Spinner that already has an adapter is left as it is, keeping its list and
        // current selection.
        if (spinnerView instanceof Spinner) {
            Spinner spinner = (Spinner) rootView.findViewById(countrySpinnerId);
            if (spinner.getAdapter() != null)
                return;
        }
        final List<Country> countries = getCountryList();
        // Plain spinners use the spinner item layout, and EditTextSpinner uses the simple list
        // row.
        ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(activity, spinnerView instanceof Spinner ? android
                .R.layout
                .simple_spinner_item : android.R.layout.simple_list_item_1, countries) {

            @Override
            public Country getItem(int position) {
                return countries.get(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setText(getItem(position).getName());
                textView.setEllipsize(TextUtils.TruncateAt.END);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setText(getItem(position).getName());
                textView.setEllipsize(TextUtils.TruncateAt.END);
                return view;
            }
        };
        if (spinnerView instanceof Spinner) {
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner countrySpinner = (Spinner) spinnerView;
            countrySpinner.setAdapter(adapter);
        } else {
            EditTextSpinner countrySpinner = (EditTextSpinner) spinnerView;
            // EditTextSpinner also receives the country list itself along with the adapter.
            countrySpinner.setAdapter(adapter, countries);
        }
    }

    public static List<Country> getCountryList() {
        // One Country per ISO two-letter country code known to the JVM, each built from -1L and
        // the code passed twice.
        String[] isoCountries = Locale.getISOCountries();
        List<Country> result = new ArrayList<Country>(isoCountries.length);
        for (String isocode : isoCountries) {
            result.add(new Country(-1L, isocode, isocode));
        }

        // Sorted by getName() with the default locale's collator at SECONDARY strength, so accents
        // count but letter case does not.
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY);
        Collections.sort(result, new Comparator<Country>() {
            @Override
            public int compare(Country country, Country t1) {
                return collator.compare(country.getName(), t1.getName());
            }
        });
        return result;
    }

    /**
     * Extract all non-empty update data from registration fields mapping
     *
     * @param registrationFieldsMap fields mapping
     * @return name/value pairs of the filled fields
     */
    public List<Pair<String, String>> extractAllUpdateData
    (SparseArray<RegistrationFieldData> registrationFieldsMap) {
        List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();

        // SparseArray iteration runs in ascending key order, so the pairs come out sorted by view
        // id; null or empty values are left out.
        for (int i = 0; i < registrationFieldsMap.size(); ++i) {
            RegistrationFieldData data = registrationFieldsMap.valueAt(i);
            if (!Extensions.isNullOrEmpty(data.getXmlEntryValue())) {
                result.add(new Pair<String, String>(data.getXmlEntryName(), data.getXmlEntryValue()));
            }
        }
        return result;
    }

    public static String extractCountryIso(String name) {
        //value may have the form "country name;country iso"
        if (!TextUtils.isEmpty(name) && name.contains(";")) {
            // For "Canada;CA" this returns "CA"; a value without ";" comes back unchanged.
            String countryName[] = name.split(";");
            name = countryName[1];
        }
        return name;
    }

    /**
     * Counterpart to extractCountryIso that keeps the part before ";", so "Canada;CA" gives
     * "Canada".
     */
    public static String extractCountryName(String name) {
        if (!TextUtils.isEmpty(name) && name.contains(";")) {
            String countryName[] = name.split(";");
            name = countryName[0];
        }
        return name;
    }


}
